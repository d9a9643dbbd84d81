/*
 * Grid that shows all of its rows at full height and ignores drag gestures, so that it can sit
 * inside a scrolling parent.
 */
package com.renralin.music.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

/**
 * 不需要滚动的GridView，适用于在scrollView中的GridView
 */
public class NoScrollGridView extends GridView {
    public NoScrollGridView(Context context) {
        super(context);
    }

    public NoScrollGridView(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // AT_MOST with a very large size lets every row be measured; MAX_VALUE >> 2 is the largest
        // size that fits in a MeasureSpec.
        int expandSpec = View.MeasureSpec.makeMeasureSpec(
                Integer.MAX_VALUE >> 2, View.MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);

    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent nev) {
        // Consuming every move event without passing it on stops the grid from scrolling, while
        // down and up still reach the items as taps.
        if (nev.getAction() == MotionEvent.ACTION_MOVE) {//禁止掉滚动
            return true;
        }
        return super.dispatchTouchEvent(nev);
    }
}
