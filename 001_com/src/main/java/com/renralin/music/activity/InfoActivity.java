/*
 * Shows a hint screen with two click handlers: one opens app settings through AppSettingsOpener,
 * the other moves on to BondDeviceActivity and closes this screen.
 */
package com.renralin.music.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.renralin.music.R;
import com.renralin.music.ui.BaseAppCompatActivity;
import com.renralin.music.util.AppSettingsOpener;

public class InfoActivity extends BaseAppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_layout_search_hint);
    }

    public void setClick(View v){
        AppSettingsOpener aso = new AppSettingsOpener(this);
        aso.open();
    }

    public void finishClick(View v){
        Intent i = new Intent(this, BondDeviceActivity.class);
        this.startActivity(i);
        // Finishing after the start takes this screen off the back stack, so going back from the
        // bond screen skips it.
        finish();
    }

}
