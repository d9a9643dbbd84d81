/*
 * Stand-in for the PullToRefresh library 2.1.1 (com.handmark.pulltorefresh.library), which no
 * Maven repository serves: a ListView with the refresh header as its first header row, so list
 * positions count the header (position 1 is the adapter's item 0), as in the library. Only the
 * members the app calls; getAdapter() is not in the library, the app calls it to get back the
 * adapter it set.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

public class PullToRefreshListView extends PullToRefreshBase<ListView> {

    private ListAdapter mAdapter;

    public PullToRefreshListView(Context context) {
        super(context);
    }

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ListView createRefreshableView(Context context, AttributeSet attrs) {
        ListView listView = new ListView(context, attrs);
        // The attributes carry this view's id; the inner list must not share it.
        listView.setId(android.R.id.list);
        return listView;
    }

    @Override
    protected void addRefreshableView(ListView listView, View header) {
        listView.addHeaderView(header, null, false);
        addView(listView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    @Override
    protected boolean isReadyForPull() {
        ListView listView = getRefreshableView();
        if (listView.getChildCount() == 0) {
            return true;
        }
        return listView.getFirstVisiblePosition() == 0
                && listView.getChildAt(0).getTop() >= listView.getPaddingTop();
    }

    public void setAdapter(ListAdapter adapter) {
        mAdapter = adapter;
        getRefreshableView().setAdapter(adapter);
    }

    /** The adapter given to setAdapter (the list itself holds it wrapped with the header). */
    public ListAdapter getAdapter() {
        return mAdapter;
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        getRefreshableView().setOnItemClickListener(listener);
    }

    public void setOnScrollListener(AbsListView.OnScrollListener listener) {
        getRefreshableView().setOnScrollListener(listener);
    }
}
