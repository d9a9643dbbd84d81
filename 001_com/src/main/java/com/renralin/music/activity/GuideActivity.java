/*
 * Streams a tutorial video with playback controls and lets the user dismiss the guide, which
 * clears the GuideActivityShow preference.
 */
package com.renralin.music.activity;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.MediaController;
import android.widget.VideoView;

import com.renralin.music.R;
import com.renralin.music.util.AppUtil;
import com.renralin.music.util.PrefsManager;

public class GuideActivity extends BaseAppCompatActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);
        VideoView vv=(VideoView)findViewById(R.id.videoView2);
        vv.setVideoURI(Uri.parse("http://videos.example/e5f67825503741.mp4"));
        vv.setMediaController(new MediaController(this));
        vv.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // The text overlay stays visible while the stream loads and is hidden once the
                // player is ready.
                findViewById(R.id.videoText).setVisibility(View.INVISIBLE);
            }
        });
        vv.start();
    }

    public void beginClick(View v){
        // Stored as false before finishing, and the toast tells the user the tutorial stays
        // available from settings.
        PrefsManager.getInstance().setBoolean("GuideActivityShow",false);
        AppUtil.showToast(this,"使用教程稍后可以在设置中查看");
        finish();
    }
}
