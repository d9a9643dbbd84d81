/*
 * Extends ScrollView with timed smooth scrolls driven by its own Scroller, flings at half the
 * usual speed, and one listener. The listener is told each offset change, a touch-down as the
 * start of a scroll, and a lift or cancel as its end. A fling keeps producing onScrolled calls
 * after onScrollEnd has already fired.
 */
package com.renralin.music.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;
import android.widget.Scroller;

public class MyScrollView extends ScrollView{
    private Scroller scroller;
    private ScrollListener scrollListener=null;
    public MyScrollView(Context context)
    {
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
        this.scroller = new Scroller(context);
    }

    /**
     * smooth scroll to destination
     */
    public void smoothScrollTo(int destX,int destY,int duration)
    {

        // Turns the absolute target into a distance from the current offset, e.g. scrollY 300 to
        // destY 480 gives deltaY 180.
        int scrollX=this.getScrollX();
        int scrollY=this.getScrollY();

        int deltaX=destX-scrollX;
        int deltaY=destY-scrollY;
        startScroll(deltaX,deltaY,duration);
    }

    public void startScroll(int deltaX,int deltaY,int duration)
    {
        // Starts from the live offset and only invalidates the view; the movement itself happens
        // in computeScroll on the following frames.
        scroller.startScroll(this.getScrollX(),this.getScrollY(),deltaX,
                deltaY,duration);
        invalidate();
    }

    @Override
    public void computeScroll() {
        // Applies the Scroller's position each frame and asks for another frame until the
        // animation ends.
        if(scroller.computeScrollOffset())
        {
            this.scrollTo(scroller.getCurrX(), scroller.getCurrY());
            postInvalidate();
        }
        super.computeScroll();
    }

    @Override
    public void fling(int velocityY)
    {
        // Halves the velocity, so a 4000 px/s fling moves as if it were 2000 px/s.
        super.fling(velocityY/2);
    }


    public void setOnScrollChangedListener(ScrollListener scrollListener) {
        this.scrollListener = scrollListener;
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldX, int oldY) {
        super.onScrollChanged(x, y, oldX, oldY);
        if(scrollListener!=null)
        scrollListener.onScrolled(this,x,y,oldX,oldY);
    }
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The superclass handles the event first, so the scroll state is already updated when the
        // listener hears about it.
        boolean ret=super.onTouchEvent(ev);
        if(ev.getAction()== MotionEvent.ACTION_DOWN){
            if(scrollListener!=null){
                scrollListener.onScrollBegin();
            }
        }
        if(ev.getAction()== MotionEvent.ACTION_UP||ev.getAction()== MotionEvent.ACTION_CANCEL){
            // A lift or cancel counts as a click for accessibility and as the end of the scroll.
            performClick();
            if(scrollListener!=null){
                scrollListener.onScrollEnd();
            }
        }
        return ret;
    }

    /***
     * 该对象定义一些滚动监听所获取值用于自动滚动控制。实现此接口，滚动对象必须调用setOnScrollChangedListener(ScrollListener scrollListener) 才能有效。
     */
    public interface ScrollListener{
        void onScrollBegin();
        void onScrolled(MyScrollView scrollView, int x, int y, int oldX, int oldY);
        void onScrollEnd();
    }
}
