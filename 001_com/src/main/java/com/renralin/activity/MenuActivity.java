/*
 * Shows a pop-up menu of four buttons that slides in from the bottom and returns the index of the
 * tapped button to the caller. Button labels come from an optional "buttonName" string array
 * extra. Every exit goes through exitWithAnimation, which plays the slide-out, finishes 80 ms
 * later without a transition, and ignores repeat calls.
 */
package com.renralin.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;

import com.renralin.music.R;
import com.renralin.util.CommonUtils;

/**
 * 弹出菜单界面
 */
public class MenuActivity extends Activity implements View.OnClickListener {

    private Button[] buttons = new Button[4];

    public MenuActivity() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CommonUtils.enterImmersiveMode(this);
        setContentView(R.layout.activity_menu2);
        findViewById(R.id.menu_layout).startAnimation(AnimationUtils.loadAnimation(MenuActivity.this, R.anim.appear_anim_form_bottom));
        buttons[0] = (Button) findViewById(R.id.button1);
        buttons[1] = (Button) findViewById(R.id.button2);
        buttons[2] = (Button) findViewById(R.id.button3);
        buttons[3] = (Button) findViewById(R.id.button4);
        for (int i = 0; i < buttons.length; i++) {
            // Replaces each button's layout id with its index 0 to 3, and onClick sends that index
            // back as the "id" extra; after this the R.id values no longer find these buttons.
            buttons[i].setId(i);
            buttons[i].setOnClickListener(this);
        }

        /**
         * 默认的按钮文本有四个，如果传入的String数组个数小于4，则按照1234的顺序映射到前n个按钮上
         * 如果计划使用多个按钮，请保持数组顺序与上面的对应
         */
        String[] buttonName = getIntent().getStringArrayExtra("buttonName");
        // Labels beyond the fourth are ignored; with fewer than four labels, the remaining buttons
        // keep their layout text.
        if (buttonName != null) {
            for (int i = 0; i < buttonName.length; i++) {
                if (i < buttons.length) {
                    buttons[i].setText(buttonName[i]);
                }
            }
        }
    }

    /**
     * Set once and never reset, because the activity is finishing.
     */
    boolean exiting = false;

    /**
     * 带动画退出界面
     */
    private void exitWithAnimation() {
        if (exiting) {//防止多次触发退出事件
            return;
        }
        exiting = true;
        View menuLayout = findViewById(R.id.menu_layout);
        menuLayout.startAnimation(AnimationUtils.loadAnimation(MenuActivity.this, R.anim.appear_anim_form_bottom2));
            // finish waits 80 ms after the slide-out starts, so the slide-out shows before the
            // window closes.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    MenuActivity.this.finish();
                    overridePendingTransition(0, 0);
                }
            }, 80);
    }

    public void finishClick(View v) {
        exitWithAnimation();
    }

    public void finishClick2(View v) {
        exitWithAnimation();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exitWithAnimation();
        }
        // Returns true for every key, so no key reaches default handling; only back triggers the
        // animated exit.
        return true;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent();
        intent.putExtra("id", v.getId());
        // The result is set before the exit so it is in place when finish runs; back and the
        // finish clicks set none, so the caller gets RESULT_CANCELED.
        this.setResult(Activity.RESULT_OK, intent);
        exitWithAnimation();
    }
}
