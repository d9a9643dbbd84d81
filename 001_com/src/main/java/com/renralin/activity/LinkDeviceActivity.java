/*
 * Animates a device linking flow, driven entirely by the int "DeviceState" extra of the launching
 * intent or any later one. handleIntent maps each code to a show method. That method sets state
 * (arrow style), stage (which picture is visible) and the title strings, then runs
 * updateViewsRunnable to redraw. The connected code closes the screen after half a second, and
 * code 34 or a missing extra closes it at once. The result is always RESULT_CANCELED, and the
 * static running flag is cleared when the user leaves by back or finishClick.
 */
package com.renralin.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.renralin.music.R;

/**
 * 连接过程的动画界面
 */
public class LinkDeviceActivity extends AppCompatActivity {

    /**
     * 0 while searching and 1 while connecting or connected; it selects the arrow animation.
     */
    private int state = 0;
    /**
     * Starts at -1 so the first updateArrows call always starts an animation.
     */
    private int lastState = -1;
    private TextView titleText, subtitleText;
    private ImageView arrowLeft, arrowRight;
    private final Context context = this;
    private View[] pictures=new View[3];
    private Animation searchAnimation, linkedAnimation;
    /**
     * Picks the visible picture: 0, 1 and 2 show that picture, and 4 shows picture 0 again with
     * the connecting text.
     */
    private int stage = 0;
    private Handler handler;

    /**
     * Reads stage, titleString and subtitleString when it runs, so callers set them first; any
     * other stage only refreshes the arrows.
     */
    private final Runnable updateViewsRunnable = new Runnable() {
        @Override
        public void run() {
            updateArrows();
            switch (stage) {
                case 0:
                    titleText.setText(titleString);
                    subtitleText.setText(subtitleString);
                    pictures[0].setVisibility(View.VISIBLE);
                    pictures[1].setVisibility(View.GONE);
                    pictures[2].setVisibility(View.GONE);
                    break;
                case 1:
                    titleText.setText(titleString);
                    subtitleText.setText(subtitleString);
                    pictures[0].setVisibility(View.GONE);
                    pictures[1].setVisibility(View.VISIBLE);
                    pictures[2].setVisibility(View.GONE);
                    break;
                case 2:
                    titleText.setText(titleString);
                    subtitleText.setText(subtitleString);
                    pictures[0].setVisibility(View.GONE);
                    pictures[1].setVisibility(View.GONE);
                    pictures[2].setVisibility(View.VISIBLE);
                    break;
                case 4:
                    titleText.setText(titleString);
                    subtitleText.setText(subtitleString);
                    pictures[0].setVisibility(View.VISIBLE);
                    pictures[1].setVisibility(View.GONE);
                    pictures[2].setVisibility(View.GONE);
                    break;
            }
        }
    };


    /**
     * Written by the show methods and read by updateViewsRunnable.
     */
    private String subtitleString;
    private String titleString;

    /**
     * 展示界面方法用的运行的布尔值
     */
    public static boolean running = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_link_device);
        titleText = (TextView) findViewById(R.id.textView1);
        subtitleText = (TextView) findViewById(R.id.textView2);
        pictures[0]=findViewById(R.id.pic1);
        pictures[1]=findViewById(R.id.pic2);
        pictures[2]=findViewById(R.id.pic3);
        arrowLeft = (ImageView) findViewById(R.id.arrow1);
        arrowRight = (ImageView) findViewById(R.id.arrow2);
        searchAnimation = AnimationUtils.loadAnimation(context, R.anim.bond_arrow_anim_search);
        linkedAnimation = AnimationUtils.loadAnimation(context, R.anim.bond_arrow_anim_linked);
        // Created on the main thread, so the delayed finish runs there.
        handler = new Handler();
        // Shares its handling with onNewIntent, so a relaunch carrying a new state updates the
        // existing instance.
        handleIntent(getIntent());
        // Set up front; nothing here sets a success result, so the caller always gets cancelled.
        this.setResult(Activity.RESULT_CANCELED);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        // The default of 34 means an intent without the extra closes the screen; codes not listed
        // are ignored and leave the current display.
        int deviceState = intent.getIntExtra("DeviceState", 34);
        switch (deviceState) {
            case 34:
                finish();
                break;
            case 3:
                showSearchState(false);
                break;
            case 51:
                showSearchState(true);
                break;
            case 17:
                showConnected();
                break;
            case 119:
                showConnecting();
                break;
        }
    }

    private void updateArrows() {
        // Skips restarting the animations while the arrow style is unchanged, so repeated updates
        // in one state don't restart them from the start.
        if (state == lastState) return;
        lastState = state;
        if (state == 0) {
            arrowLeft.setRotation(0);
            arrowLeft.startAnimation(searchAnimation);
            arrowRight.startAnimation(searchAnimation);
        } else {
            // The left arrow is turned 180 degrees for the linked animation, while the right arrow
            // keeps the search animation in both styles.
            arrowLeft.setRotation(180);
            arrowLeft.startAnimation(linkedAnimation);
            arrowRight.startAnimation(searchAnimation);
        }
    }

    /**
     * true shows the found texts and false the still-searching texts; both use picture 0 and the
     * search arrows.
     */
    private void showSearchState(boolean searched) {
        state = 0;
        stage = 0;
        if (searched) {
            titleString = getString(R.string.activity_bond_device_searched);
            subtitleString = getString(R.string.activity_bond_device_search_result);
            runOnUiThread(updateViewsRunnable);
        } else {
            titleString = getResources().getString(R.string.activity_bond_device_searching);
            subtitleString = getResources().getString(R.string.activity_bond_device_searching_hint);
            runOnUiThread(updateViewsRunnable);
        }
    }
    private void showConnecting() {
        state = 1;
        // Stage 4 reuses picture 0 while the arrows switch to the linked style.
        stage = 4;
        titleString = "正在连接...";
        subtitleString = "";
        runOnUiThread(updateViewsRunnable);
    }

    private void showConnected() {
        state = 1;
        titleString = "成功连接空气拨片";
        subtitleString = "";
        stage = 2;
        runOnUiThread(updateViewsRunnable);
        // Keeps the success view on screen for 500 ms before closing; onDestroy removes the
        // callback if the screen closes first.
        handler.postDelayed(finishRunnable, 500);

    }

    private final Runnable finishRunnable = new Runnable() {
        @Override
        public void run() {
            finish();
        }

    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the delayed finish from running after the activity is destroyed.
        handler.removeCallbacks(finishRunnable);
    }

    public void close(View v) {
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // running is cleared only on user exits; the automatic finish after connecting leaves
            // it unchanged.
            running = false;
            close(null);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void finishClick(View v){
        running=false;
        finish();
    }
}
