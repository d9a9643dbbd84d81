/*
 * Opens a screen with a LyricView that loads a fixed lyric file from the app's data directory and
 * splits it into sections. Tapping the button turns on audition mode.
 */
package com.renralin.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.renralin.music.R;
import com.renralin.util.StoragePaths;
import com.renralin.view.LyricView;

public class TestActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_test);
        final LyricView lyricView = (LyricView) findViewById(R.id.lyric);
        lyricView.setActivity(this);


        // A failed load is only logged; buildSections still runs on whatever the view holds.
        try {
            String fName = StoragePaths.getDataDir()+"/测试歌曲.txt";
            lyricView.load(fName);
        } catch (Exception e) {
            e.printStackTrace();
        }

        lyricView.buildSections();

        findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lyricView.setAudition(true);
            }
        });

    }
}
