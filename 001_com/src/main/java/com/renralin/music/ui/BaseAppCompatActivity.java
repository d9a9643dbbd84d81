/*
 * Common base for these screens: on create it tints the status bar, and above API 21 the
 * navigation bar, with common_bg_color and registers the activity with ActivityStack, which
 * onDestroy undoes. Resume and pause are reported to MobclickAgent.
 */
package com.renralin.music.ui;

import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;

import com.renralin.music.R;
import com.renralin.music.app.ActivityStack;
import com.renralin.music.view.statusbar.StatusBarUtils;
import com.umeng.analytics.MobclickAgent;

public class BaseAppCompatActivity extends AppCompatActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarUtils.setColor(this, getResources().getColor(
                R.color.common_bg_color));
        // The comparison is strictly greater, so API 21 itself keeps its default navigation bar
        // color.
        if(Build.VERSION.SDK_INT>Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.setNavigationBarColor(getResources().getColor(
                    R.color.common_bg_color));
        }
        ActivityStack.getInstance().addActivity(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        getClass().getSimpleName();
    }


    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        getClass().getSimpleName();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityStack.getInstance().removeActivity(this);
    }
}
