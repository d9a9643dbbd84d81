/*
 * Shows the about screen from its layout and closes it when the layout's finish handler is called.
 */
package com.renralin.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.renralin.music.R;

public class AboutActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
    }

    public void finishClick(View view) {
        finish();
    }
}
