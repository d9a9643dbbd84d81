/*
 * Draws a guide overlay: a half-transparent black layer with a confirm image near the bottom, plus
 * a hand arrow, tip text and index image placed around a point given to showAt. Nothing is drawn
 * until showAt sets visible and requests a redraw. The bitmaps are decoded from resources, either
 * in the constructor or through the setters, and are read again on every draw. viewWidth and
 * viewHeight are captured in onDraw and reused by onTouchEvent to hit-test the confirm image,
 * which reports a tap through OnMissListener.
 */
package com.renralin.music.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.renralin.music.R;
import com.renralin.music.util.Logger;

import java.util.Objects;

/**
 * 弹窗引导
 */
public class DialogView extends View {

    private int viewWidth;
    private int viewHeight;
    /**
     * X/Y坐标
     */
    private int arrowX = 0;
    private int arrowY = 0;

    /**
     * Stays false until showAt is called; nothing here sets it back to false.
     */
    private boolean visible;

    /**
     * 索引图片
     */
    private Bitmap bmpIndex;
    /**
     * 引导文字图片
     */
    private Bitmap bmpGuideTip;

    /**
     * 引导弹窗资源图
     */
    private Bitmap guideArrowBmp;
    private Bitmap guideConfirmBmp;

    private Context context;

    private int dialogType;
    /**
     * The confirm image's top sits this many image heights above the bottom edge. onTouchEvent
     * uses the same factor, so both must change together.
     */
    private int guideOffsetFactor = 2;

    private OnMissListener missListener;

    public DialogView(Context context) {
        super(context);

        initResources(context);
    }

    public DialogView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initResources(context);
    }

    public DialogView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initResources(context);
    }

    /**
     * 引导类型定义
     */
    public enum GuideType {
        /**
         * The type values are compared with the int passed to setDialogType; only GUIDE_SLIDE
         * changes the drawing here.
         */
        GUIDE_SLIDE (1, "引导侧滑"), // 提示侧滑
        GUIDE_DIFFICULT_EXPAND (2, "侧滑难度展开"), // 侧滑难度展开
        GUIDE_DIFFICULT (3, "侧滑难度"),
        GUIDE_MODEL_EXPAND (4, "侧滑模式展开"),
        GUIDE_MODEL (5, "侧滑模式"),
        ;

        public int type;
        public String desc;

        GuideType(int type, String desc) {
            this.type = type;
            this.desc = desc;
        }
    }

    /**
     * Keeps the context so that the later setters can decode further resources.
     */
    private void initResources(Context context) {
        this.context = context;

        Resources res = context.getResources();

        guideConfirmBmp = BitmapFactory.decodeResource(res, R.drawable.dialog_guide_confirm);
        guideArrowBmp = BitmapFactory.decodeResource(res, R.drawable.dialog_guide_arrow);

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // These sizes are stored even when nothing is drawn, because the touch hit-test relies on
        // them. Before the first draw they are 0.
        viewWidth = this.getWidth();
        viewHeight = this.getHeight();

        if (!visible) {
            return;
        }

        // A full-size overlay bitmap filled with 0x80000000, black at about half alpha, is created
        // on every draw.
        Bitmap bm = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_4444);
        Canvas cas = new Canvas(bm);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(0x80000000);
        cas.drawRect(0, 0, viewWidth, viewHeight, paint);

        Paint p = new Paint();

        PorterDuffXfermode mode = new PorterDuffXfermode(PorterDuff.Mode.DST_ATOP);
        // Later drawing goes into a separate layer, so the blend mode set below combines the index
        // image only with what is already in this layer.
        canvas.saveLayer(0, 0, this.getWidth(), this.getHeight(), null, Canvas.MATRIX_SAVE_FLAG | Canvas.CLIP_SAVE_FLAG | Canvas.HAS_ALPHA_LAYER_SAVE_FLAG | Canvas.FULL_COLOR_LAYER_SAVE_FLAG | Canvas.CLIP_TO_LAYER_SAVE_FLAG);
        canvas.drawBitmap(bm, 0, 0, p);

        // 确认图
        canvas.drawBitmap(guideConfirmBmp, viewWidth / 2 - guideConfirmBmp.getWidth() / 2, viewHeight - guideOffsetFactor * guideConfirmBmp.getHeight(), p);

        Logger.log("设置的Type: " + dialogType);

        // For the slide guide the tip is centred and the method returns, so the arrow and index
        // image are skipped. If no tip bitmap is set, drawing falls through to the arrow layout.
        if (Objects.equals(dialogType, GuideType.GUIDE_SLIDE.type)
                && bmpGuideTip != null) { // 引导侧滑

            // 引导文字居中
            canvas.drawBitmap(bmpGuideTip, viewWidth / 2 - bmpGuideTip.getWidth() / 2,
                    viewHeight / 2 - bmpGuideTip.getHeight() / 2, p);

            return;
        }

        //手势图片
        canvas.drawBitmap(guideArrowBmp, arrowX - guideArrowBmp.getWidth() * 2 / 3,
                arrowY - guideArrowBmp.getHeight() * 4 / 5, p);

        // 引导文字
        if (bmpGuideTip != null) {
            // The tip's left edge is one fifth of its width left of the point, and its top is two
            // tip heights above it.
            canvas.drawBitmap(bmpGuideTip, arrowX - bmpGuideTip.getWidth() / 5,
                    arrowY - bmpGuideTip.getHeight() * 2, p);
        }

        // 设置混合模式
        p.setXfermode(mode);
        //索引
        if (bmpIndex != null) {
            // The index image has its top-left corner at the point and is drawn last with
            // DST_ATOP, so it blends with the overlay already in the layer.
            canvas.drawBitmap(bmpIndex, arrowX, arrowY, p);
        }
    }

    /**
     * postInvalidate queues a redraw and may be called from outside the UI thread. The setters
     * below do not redraw, so call them before this method.
     */
    public void showAt(int x, int y) {
        visible = true;
        arrowX = x;
        arrowY = y;

        postInvalidate();
    }

    /**
     * 设置索引图片
     * @param resourceId 图片资源id
     */
    public void setBmpIndex(int resourceId){
        // This needs the context stored by initResources.
        bmpIndex = BitmapFactory.decodeResource(context.getResources(), resourceId);
    }

    /**
     * 设置引导文字图片
     */
    public void setBmpGuideTip(int resource) {
        bmpGuideTip = BitmapFactory.decodeResource(context.getResources(), resource);
    }

    /**
     * 设置弹窗类型
     */
    public void setDialogType(int type) {
        // Takes a GuideType.type value; onDraw reads it on the next redraw.
        dialogType = type;
    }

    /**
     * 弹窗点击事件
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            final float x = event.getX();
            final float y = event.getY();

            // The hit box is the confirm image's drawn rectangle, with open bounds. Example:
            // height 1000 and an image 100 tall give a y range of 800 to 900.
            if (x > (viewWidth/2 - guideConfirmBmp.getWidth()/2  // 点在了确认图标
                    && x < viewWidth/2 + guideConfirmBmp.getWidth()/2
                    && y > viewHeight - guideOffsetFactor * guideConfirmBmp.getHeight()
                    && y < viewHeight - (guideOffsetFactor -1) * guideConfirmBmp.getHeight()))  {

                if(missListener != null){
                    missListener.onMiss();
                }


            }
        }

        // The listener is called only on ACTION_DOWN inside the box. Whether the event counts as
        // consumed is left to the default View handling.
        return super.onTouchEvent(event);
    }

    /**
     * 点击事件监听器
     */
    public interface OnMissListener{
        void onMiss();
    }

    public void setDialogViewOnMissListener(OnMissListener listener){
        missListener = listener;
    }
}
