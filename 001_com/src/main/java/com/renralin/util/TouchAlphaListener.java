/*
 * Halves a touched view's alpha on the first finger down and restores it to 1 when the gesture
 * ends or is cancelled. All other actions pass through unchanged.
 */
package com.renralin.util;

import android.view.MotionEvent;
import android.view.View;

/**
 * Dims a view while it is pressed. It never consumes the touch, so the view's click listener
 * still fires. One instance can serve many views.
 */
public class TouchAlphaListener implements View.OnTouchListener {

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                v.setAlpha(0.5f);
                break;
            case MotionEvent.ACTION_UP:
            // Cancel also restores the alpha, so a press that a parent takes over does not leave
            // the view dim.
            case MotionEvent.ACTION_CANCEL:
                v.setAlpha(1f);
                break;
            default:
                break;
        }
        return false;
    }
}
