/*
 * Plays a tutorial video streamed from a fixed remote address with standard media controls, and
 * hides the loading text once the player is prepared. Tapping begin stores false under
 * "GuideActivityShow" in SettingsStore, shows a toast saying the tutorial can be viewed later in
 * settings, and closes the screen.
 */
package com.renralin.activity;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.MediaController;
import android.widget.VideoView;

import com.renralin.music.R;
import com.renralin.util.CommonUtils;
import com.renralin.util.SettingsStore;

/**
 * app使用教程界面
 */
public class GuideActivity extends AppCompatActivity {

    public GuideActivity() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);

        VideoView videoView = (VideoView) this.findViewById(R.id.videoView2);
        videoView.setVideoURI(Uri.parse("http://media.example/d5c9209b614019.mp4"));

        MediaController mediaController = new MediaController(this);
        videoView.setMediaController(mediaController);
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // The placeholder text stays visible until playback is ready, so it covers the
                // buffering time.
                findViewById(R.id.videoText).setVisibility(View.INVISIBLE);
            }
        });
        videoView.start();
    }

    public void beginClick(View v) {
        SettingsStore.getInstance().putBoolean("GuideActivityShow",false);
        CommonUtils.showToast(this,"使用教程稍后可以在设置中查看");
        this.finish();
    }

}
