/*
 * A ScrollView whose programmatic scrolls are animated by its own Scroller over a chosen duration
 * and whose flings travel at half velocity. startScrollTo turns an absolute target into a delta
 * for startScrollBy, which starts the Scroller and invalidates; computeScroll then applies the
 * Scroller's position each frame until it finishes. One ScrollListener receives every scroll
 * change, touch-down as a scroll begin, and touch-up or cancel as a scroll end.
 */
package com.renralin.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;
import android.widget.Scroller;

/**
 * 重新设计的scrollview，实现滚动速度均匀，效果更平缓；
 */
public class MyScrollView extends ScrollView {
	// scroll每次滚动将进行动画过渡
	private Scroller scroller;

	public interface ScrollListener {
		void onScrolled(MyScrollView scrollView, int x, int y, int oldx, int oldy);
		void onScrollBegin();
		void onScrollEnd();
	}

	private ScrollListener scrollListener = null;

	public MyScrollView(Context context) {
		super(context);
		initScroller(context);
	}

	public MyScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initScroller(context);
	}

	public MyScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initScroller(context);
	}

	private void initScroller(Context context) {
		scroller = new Scroller(context);
	}

	public void startScrollTo(int destX, int destY, int duration) {
		int dx = destX - getScrollX();
		int dy = destY - getScrollY();
		startScrollBy(dx, dy, duration);
	}

	public void startScrollBy(int dx, int dy, int duration) {
		scroller.startScroll(getScrollX(), getScrollY(), dx, dy, duration);
		invalidate();
	}

	/** 
     * 产生动画过渡效果
     */  
	@Override
	public void computeScroll() {
		// While the Scroller is running, each frame jumps to its current position and schedules
		// another redraw, which calls back here.
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), scroller.getCurrY());
			postInvalidate();
		}
		super.computeScroll();
	}

	/** 
     * 滑动时速度减半
     */  
	@Override
	public void fling(int velocityY) {
		super.fling(velocityY / 2);
	}

	/**
	 * 滚动位置监听接口
	 * 
	 * @param l
	 */
	public void setOnScrollChangedListener(ScrollListener l) {
		scrollListener = l;
	}

	@Override
	protected void onScrollChanged(int x, int y, int oldx, int oldy) {
		super.onScrollChanged(x, y, oldx, oldy);

		if (scrollListener != null) {
			scrollListener.onScrolled(this, x, y, oldx, oldy);
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// The superclass handles the touch first so scrolling works unchanged; the listener
		// callbacks are added on top and do not alter the returned value.
		final boolean superResult = super.onTouchEvent(ev);
		
		if (ev.getAction() == MotionEvent.ACTION_DOWN && scrollListener != null) {
			scrollListener.onScrollBegin();
		}
		
		if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
			performClick();
			
			if (scrollListener != null) {
				scrollListener.onScrollEnd();
			}
		}
		
		return superResult;
	}

}
