/*
 * Shows a search hint dialog with two actions. One runs an AppInitializer on this activity. The
 * other opens BondDeviceActivity and closes the hint, so back does not return here.
 */
package com.renralin.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.renralin.music.R;
import com.renralin.util.AppInitializer;

/**
 * 搜索提示界面
 */
public class InfoActivity extends AppCompatActivity {

    public InfoActivity() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_layout_search_hint);
    }

    public void setClick(View v) {
        // A new AppInitializer is built on every tap, and the hint stays open.
        new AppInitializer(this).start();
    }

    public void finishClick(View v) {
        this.startActivity(new Intent(this,BondDeviceActivity.class));
        this.finish();
    }
}
