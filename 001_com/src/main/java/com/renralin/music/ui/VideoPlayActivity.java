/*
 * Plays one video from a URL in an embedded player under a title bar. startVideoPlay packs the URL
 * and title as extras; onCreate reads them back, sets up the player, starts playback at once by
 * clicking its start button and hides the player's bottom controls.
 */
package com.renralin.music.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.renralin.music.R;
import com.renralin.music.video.JCVideoPlayer;
import com.renralin.music.video.JCVideoPlayerStandard;

public class VideoPlayActivity extends BaseAppCompatActivity {

    public static void startVideoPlay(Context context, String videoUrl, String title) {
        Intent intent = new Intent(context, VideoPlayActivity.class);
        intent.putExtra("videoUrl", videoUrl);
        intent.putExtra("title", title);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.acitvity_video_play);

        // These keys must match the ones written in startVideoPlay.
        String title = getIntent().getStringExtra("title");
        String videoUrl = getIntent().getStringExtra("videoUrl");

        TextView titleView = findViewById(R.id.video_title);
        // A null or empty title leaves the layout's own text in place.
        if (!TextUtils.isEmpty(title)) {
            titleView.setText(title);
        }

        JCVideoPlayerStandard videoPlayerStandard = findViewById(R.id.video_player);
        videoPlayerStandard.setUp(videoUrl, 0, new Object[0]);
        videoPlayerStandard.startButton.performClick();
        videoPlayerStandard.bottomContainer.setVisibility(View.GONE);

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
