/*
 * Full-screen player: startHorizontalVideoPlay packs the URL and title as extras, and onCreate
 * removes the title bar and status bar before inflating the layout, then sets up the player from
 * the URL extra and starts playback at once.
 */
package com.renralin.music.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.renralin.music.R;
import com.renralin.music.video.JCVideoPlayer;
import com.renralin.music.video.JCVideoPlayerStandard;

public class VideoPlayHorizontalActivity extends BaseAppCompatActivity {

    public static void startHorizontalVideoPlay(Context context, String videoUrl, String title) {
        Intent intent = new Intent(context, VideoPlayHorizontalActivity.class);
        intent.putExtra("videoUrl", videoUrl);
        intent.putExtra("title", title);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView; Android throws once content has
        // been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_video_paly_horizontal);

        String title = getIntent().getStringExtra("title");
        String videoUrl = getIntent().getStringExtra("videoUrl");

        JCVideoPlayerStandard videoPlayerStandard = findViewById(R.id.video_player);
        // Unlike the embedded screen, the player's bottom controls stay visible here.
        videoPlayerStandard.setUp(videoUrl, 0, new Object[0]);
        videoPlayerStandard.startButton.performClick();

        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Releasing every player on pause stops playback once the screen leaves the foreground.
        JCVideoPlayer.releaseAllVideos();
    }

    @Override
    public void onBackPressed() {
        // backPress returns true when the player has handled the key itself; only otherwise does
        // the activity close.
        if (JCVideoPlayer.backPress()) {
            return;
        }
        super.onBackPressed();
    }
}
