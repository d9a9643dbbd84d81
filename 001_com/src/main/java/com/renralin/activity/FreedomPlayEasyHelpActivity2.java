/*
 * Shows a guide overlay for free-play mode that frames one view of the calling screen. onCreate
 * only looks up the views, and placement waits for onWindowFocusChanged because view widths and
 * heights are zero until layout has run. The caller passes the framed view's box as an int array
 * extra named "view1". The overlay sizes a highlight to that box, puts the tip below it and to its
 * left, centres the hint, then slides all three in. Back or finishClick close it with no exit
 * transition.
 */
package com.renralin.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsoluteLayout;

import com.renralin.music.R;

/**
 * 自由模式新手引导
 */
public class FreedomPlayEasyHelpActivity2 extends Activity {

    private View highlightView;
    private View tipView;
    private View hintView;
    private View container;

    public FreedomPlayEasyHelpActivity2() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_freedom_play_easy2_help);
        highlightView = findViewById(R.id.view1);
        tipView = findViewById(R.id.view2);
        hintView = findViewById(R.id.view3);
        container = findViewById(R.id.layout);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Runs on every focus gain, so coming back to the window places and animates the views
        // again.
        if (hasFocus) {
            AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams) hintView.getLayoutParams();
            // The hint is centred horizontally and placed three fifths of the free height down: a
            // container 1000 tall and a hint 200 tall give y = 800 * 3 / 5 = 480.
            lp.x = (container.getWidth() - hintView.getWidth()) / 2;
            lp.y = (container.getHeight() - hintView.getHeight()) * 3 / 5;
            hintView.setLayoutParams(lp);

            // The array must hold at least four ints in the order x, y, width, height, used as
            // AbsoluteLayout coordinates in the container.
            int viewX = getIntent().getIntArrayExtra("view1")[0];
            int viewY = getIntent().getIntArrayExtra("view1")[1];
            int viewWidth = getIntent().getIntArrayExtra("view1")[2];
            int viewHeight = getIntent().getIntArrayExtra("view1")[3];
            lp = (AbsoluteLayout.LayoutParams) highlightView.getLayoutParams();
            lp.x = viewX;
            lp.y = viewY;
            lp.width = viewWidth;
            lp.height = viewHeight;
            highlightView.setLayoutParams(lp);
            lp = (AbsoluteLayout.LayoutParams) tipView.getLayoutParams();
            // The tip's right edge sits 10 pixels left of the highlight and its top at the
            // highlight's bottom: viewX 300 and a tip width of 120 give x = 300 - 120 - 10 = 170.
            lp.x = viewX - tipView.getWidth() - 10;
            lp.y = viewY + viewHeight;
            tipView.setLayoutParams(lp);
            Animation right2right = AnimationUtils.loadAnimation(this, R.anim.translate_to_right_appear_anim);
            Animation right2left = AnimationUtils.loadAnimation(this, R.anim.translate_to_left_appear_anim);
            // One Animation instance drives the highlight and the hint together.
            highlightView.startAnimation(right2right);
            tipView.startAnimation(right2left);
            hintView.startAnimation(right2right);
        }
    }

    public void finishClick(View v) {
        this.finish();
        // Passing 0, 0 removes the closing transition.
        overridePendingTransition(0, 0);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            this.finish();
            overridePendingTransition(0, 0);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
