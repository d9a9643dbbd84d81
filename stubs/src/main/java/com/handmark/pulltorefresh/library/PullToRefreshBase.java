/*
 * Stand-in for the PullToRefresh library 2.1.1 (com.handmark.pulltorefresh.library), which no
 * Maven repository serves: a vertical layout holding the refreshable view and a header. A refresh
 * starts when the user drags down from the top of the content, or on demand with setRefreshing();
 * it calls the OnRefreshListener, and lasts until onRefreshComplete(). Only the members the app
 * calls, plus setRefreshing() and isRefreshing().
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    public interface OnRefreshListener<V extends View> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    /**
     * The header only ever shows these two fixed texts; the library takes its pull, release and
     * refreshing labels from its own string resources.
     */
    private static final String LABEL_PULL = "下拉刷新…";
    private static final String LABEL_REFRESHING = "正在刷新…";
    /** How far, in dp, a drag from the top must go to start a refresh. */
    private static final int PULL_DISTANCE_DP = 60;

    private final T mRefreshableView;
    private final LoadingLayout mHeaderLayout;
    private OnRefreshListener<T> mOnRefreshListener;
    private boolean mRefreshing = false;
    private boolean mScrollingWhileRefreshingEnabled = true;
    private float mDownY;
    private boolean mPullArmed = false;

    public PullToRefreshBase(Context context) {
        this(context, null);
    }

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mHeaderLayout = new LoadingLayout(context);
        mRefreshableView = createRefreshableView(context, attrs);
        addRefreshableView(mRefreshableView, mHeaderLayout);
    }

    /** Makes the view that the header refreshes. */
    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    /** Whether the content is scrolled to its top, so a drag down is a pull. */
    protected abstract boolean isReadyForPull();

    /** Places the header above the refreshable view. */
    protected void addRefreshableView(T refreshableView, View header) {
        // The header here is always laid out in view above the content, while the library keeps it
        // hidden until the user pulls.
        addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public final T getRefreshableView() {
        return mRefreshableView;
    }

    public final ILoadingLayout getLoadingLayoutProxy() {
        return mHeaderLayout;
    }

    public final void setOnRefreshListener(OnRefreshListener<T> listener) {
        mOnRefreshListener = listener;
    }

    /** With false, touches do not reach the content while a refresh runs. */
    public final void setScrollingWhileRefreshingEnabled(boolean allowScrollingWhileRefreshing) {
        mScrollingWhileRefreshingEnabled = allowScrollingWhileRefreshing;
    }

    public final boolean isRefreshing() {
        return mRefreshing;
    }

    /** Starts a refresh: the header shows it and the listener is called. Ignored during a refresh. */
    public final void setRefreshing() {
        if (mRefreshing) {
            return;
        }
        mRefreshing = true;
        mHeaderLayout.setText(LABEL_REFRESHING);
        if (mOnRefreshListener != null) {
            mOnRefreshListener.onRefresh(this);
        }
    }

    /** Ends the refresh. Harmless when none runs. */
    public final void onRefreshComplete() {
        mRefreshing = false;
        mHeaderLayout.setText(LABEL_PULL);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (mRefreshing && !mScrollingWhileRefreshingEnabled) {
            return true;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = event.getY();
                mPullArmed = !mRefreshing && isReadyForPull();
                break;
            case MotionEvent.ACTION_MOVE:
                float pullDistance = PULL_DISTANCE_DP * getResources().getDisplayMetrics().density;
                // A refresh starts as soon as the drag passes this distance, with the finger still
                // down; the library waits for the finger to lift after pulling past the header.
                if (mPullArmed && event.getY() - mDownY > pullDistance) {
                    mPullArmed = false;
                    setRefreshing();
                }
                break;
            default:
                break;
        }
        return super.dispatchTouchEvent(event);
    }

    /** The header: the state text, with the last-updated label under it once one is set. */
    private static class LoadingLayout extends LinearLayout implements ILoadingLayout {
        private final TextView mHeaderText;
        private final TextView mSubHeaderText;

        LoadingLayout(Context context) {
            super(context);
            setOrientation(VERTICAL);
            setGravity(Gravity.CENTER_HORIZONTAL);
            int padding = (int) (8 * context.getResources().getDisplayMetrics().density);
            setPadding(padding, padding, padding, padding);
            mHeaderText = new TextView(context);
            mHeaderText.setText(LABEL_PULL);
            addView(mHeaderText);
            mSubHeaderText = new TextView(context);
            mSubHeaderText.setVisibility(GONE);
            addView(mSubHeaderText);
        }

        void setText(CharSequence text) {
            mHeaderText.setText(text);
        }

        @Override
        public void setLastUpdatedLabel(CharSequence label) {
            mSubHeaderText.setText(label);
            mSubHeaderText.setVisibility(label == null || label.length() == 0 ? GONE : VISIBLE);
        }
    }
}
