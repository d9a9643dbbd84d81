/*
 * A bottom-sheet style menu of four buttons whose labels come from the launching intent. A tap
 * returns the button's index as the result and closes the menu with a slide-out animation. Every
 * close path goes through closeMenu, which plays the exit animation once and finishes shortly
 * after.
 */
package com.renralin.music.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;

import com.renralin.music.R;
import com.renralin.music.util.AppUtil;

public class MenuActivity extends BaseActivity implements View.OnClickListener {

    private Button[] menuButtons = new Button[4];

    public MenuActivity() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtil.initWindow(this);
        setContentView(R.layout.activity_menu2);
        findViewById(R.id.menu_layout).startAnimation(AnimationUtils.loadAnimation(this, R.anim.appear_anim_form_bottom));
        this.menuButtons[0] = ((Button) findViewById(R.id.button1));
        this.menuButtons[1] = ((Button) findViewById(R.id.button2));
        this.menuButtons[2] = ((Button) findViewById(R.id.button3));
        this.menuButtons[3] = ((Button) findViewById(R.id.button4));
        for (int i = 0; i < this.menuButtons.length; i++) {
            // The index replaces the layout id, so onClick can return 0 to 3 directly as the
            // chosen item.
            this.menuButtons[i].setId(i);
            this.menuButtons[i].setOnClickListener(this);
        }
        String[] buttonNames = getIntent().getStringArrayExtra("buttonName");
        if (buttonNames != null) {
            // Labels beyond the fourth are ignored, a null array keeps the layout's own texts, and
            // fewer labels leave the remaining buttons unchanged.
            for (int i = 0; i < buttonNames.length; i++) {
                if (i < this.menuButtons.length) {
                    this.menuButtons[i].setText(buttonNames[i]);
                }
            }
        }

    }

    /**
     * Stops a second close from starting another animation and finish while the first is still
     * pending.
     */
    boolean closing = false;

    private void closeMenu() {
        if (closing) return;
        closing = true;
        findViewById(R.id.menu_layout).startAnimation(AnimationUtils.loadAnimation(this, R.anim.appear_anim_form_bottom2));
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
                // Turns off the default window transition, since the slide-out animation has
                // already played.
                overridePendingTransition(0,0);
            }
        }, 80);
    }

    public void finishClick(View v) {
        closeMenu();
    }

    public void finishClick2(View v){
        closeMenu();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            closeMenu();
        }
        // Every key is reported as handled, so only back does anything here.
        return true;
    }


    public void onClick(View v) {
        Intent intent = new Intent();
        intent.putExtra("id", v.getId());
        // The result is set before closing, so the caller gets the id even though finish runs 80
        // ms later.
        setResult(RESULT_OK, intent);
        closeMenu();
    }
}
