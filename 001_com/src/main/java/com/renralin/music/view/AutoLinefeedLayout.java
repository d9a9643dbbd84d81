/*
 * Lays out visible children left to right in rows and starts a new row whenever the next child is
 * wider than the width left on the current row. Each row is as tall as its tallest child.
 * onMeasure measures every child first, and when the height is not fixed it asks measureHeight for
 * the total height of all rows. onLayout then walks the children with the same wrapping rule as
 * measureHeight, so the measured height matches what is placed. Child margins play no part; only
 * measured widths, heights and this layout's padding are used.
 */
package com.renralin.music.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * 自动换行布局,
 * 此布局的高度根据宽度自适应
 */

public class AutoLinefeedLayout extends ViewGroup {

    public AutoLinefeedLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public AutoLinefeedLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AutoLinefeedLayout(Context context) {
        this(context, null);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        layoutChildren();// 开始为孩子布局
    }

    private void layoutChildren() {
        int count = getChildCount();
        View child = null;
        // 此布局的所有子view可用的宽度
        int lineWidth = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        // 孩子的起始坐标
        int startY = getPaddingTop();
        int startX = getPaddingLeft();
        // 换行时，上一行的最大高度
        int lastLineMaxHeight = 0;
        for (int i = 0; i < count; i++) {
            child = getChildAt(i);
            // GONE children take no space and do not move the x position, so they never cause a
            // row to wrap.
            if (null == child || child.getVisibility() == View.GONE) continue;


            // 获取孩子的宽高
            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();
            // 如果lineWidth容不下当前孩子,则需要换行
            if (lineWidth < childWidth) {
                // Wrapping starts a fresh row at the left padding, one previous-row height lower.
                // A child wider than the whole row still goes at the row start and runs past the
                // right edge. When the very first child is too wide, lastLineMaxHeight is still 0,
                // so no empty row is inserted.
                lineWidth = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
                startY = startY + lastLineMaxHeight;
                startX = getPaddingLeft();
                lastLineMaxHeight = 0;
            }
            // 孩子布局
            layoutChild(child, startX, startY, childWidth, childHeight);

            // Example with 300 px of usable width and children 120×40, 120×50 and 120×30: the
            // first two sit at x 0 and 120, which leaves 60 px. The third then wraps to x 0, y 50.
            startX += childWidth;
            lineWidth -= childWidth;

            // 保存最大高度
            lastLineMaxHeight = Math.max(lastLineMaxHeight, childHeight);
        }

    }

    /**
     * 孩子布局
     */
    private void layoutChild(View v, int startX, int startY, int childWidth, int childHeight) {
        v.layout(startX, startY, startX + childWidth, startY + childHeight);
    }

    // 为了保持此布局的高度自适应，需要重写onMeasure方法
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 此布局的测量模式
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        // 测量每一个child
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            // Children are measured against this layout's own specs, and measureChild subtracts
            // the padding, so the widths used below already fit inside the padding.
            measureChild(getChildAt(i), widthMeasureSpec, heightMeasureSpec);
        }

        // When the height is not fixed, it is computed from the rows at the given width and then
        // passed to super as an EXACTLY spec.
        if (heightMode == MeasureSpec.AT_MOST || heightMode == MeasureSpec.UNSPECIFIED) {
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(measureHeight(MeasureSpec.getSize(widthMeasureSpec)), MeasureSpec.EXACTLY));
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

    }

    // 测量自己的高度
    private int measureHeight(int width) {
        // 测量自己的高度，需要知道每个孩子总体的宽高
        // 测量自己的高度，需要通过系统给与自己的宽度进行判断
        int lineWidth = width - getPaddingLeft() - getPaddingRight();
        // 可用宽度
        int remainWidth = lineWidth;
        int totalHeight = getPaddingTop() + getPaddingBottom();
        // 每一行的最大高度
        //此布局的高度==所有行高度之和
        int lastLineMaxHeight = 0;

        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == View.GONE) continue;

            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();

            // This is the same wrap test as in layoutChildren; if the two differ, the measured
            // height stops matching the placed rows.
            if (remainWidth < childWidth) {
                // 换行
                totalHeight += lastLineMaxHeight;
                remainWidth = lineWidth;  //一个新行，可用宽度恢复为整行宽度
                lastLineMaxHeight = 0; //新行高度归0
            }
            remainWidth -= childWidth;
            lastLineMaxHeight = Math.max(childHeight, lastLineMaxHeight);
        }
        // The last row is added after the loop. For the 120×40/50/30 example the result is padding
        // + 50 + 30.
        return totalHeight + lastLineMaxHeight;
    }


}
