/*
 * Plays one course video from a URL passed in the intent. The dialogType extra chooses between a
 * player inside a container layout and a separate full-screen player view. start() builds the
 * intent, onCreate reads the extras, and initViews shows one player, hides the other and sets up
 * the visible one with the URL. onPause and onBackPressed call static methods of JCVideoPlayer,
 * and back closes the activity only when that check returns false.
 */
package com.renralin.music.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.renralin.music.R;
import com.renralin.music.video.JCVideoPlayer;
import com.renralin.music.video.JCVideoPlayerStandard;

public class CourseVideoActivity extends BaseAppCompatActivity {

    private JCVideoPlayerStandard courseVideoPlayer;
    private JCVideoPlayerStandard fullscreenVideoPlayer;
    private ImageView closeButton;
    private String videoUrl;
    private LinearLayout videoContainer;
    private int dialogType = 0;

    /**
     * fullscreen is stored as the dialogType extra: 0 selects the container player and any other
     * value the full-screen one.
     */
    public static void start(Context context, int fullscreen, String url) {
        context.startActivity(
                new Intent(context, CourseVideoActivity.class)
                        .putExtra("videoUrl", url)
                        .putExtra("dialogType", fullscreen)
        );
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_course_video);

        dialogType = getIntent().getIntExtra("dialogType", 0);
        videoUrl = getIntent().getStringExtra("videoUrl");
        initViews();
    }

    private void initViews() {
        closeButton = (ImageView) findViewById(R.id.course_dialog_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        courseVideoPlayer = (JCVideoPlayerStandard) findViewById(R.id.course_video_player);
        videoContainer = (LinearLayout) findViewById(R.id.linear_dialog_video);
        fullscreenVideoPlayer = (JCVideoPlayerStandard) findViewById(R.id.fullscreen_video_player);
        // Both branches make the same two calls on their own player with the URL, differing only
        // in the second argument passed. The player that is not chosen stays hidden and gets no
        // URL.
        if (dialogType == 0) {
            videoContainer.setVisibility(View.VISIBLE);
            fullscreenVideoPlayer.setVisibility(View.GONE);
            courseVideoPlayer.a(videoUrl, 0);
            courseVideoPlayer.F.performClick();
        } else {
            videoContainer.setVisibility(View.GONE);
            fullscreenVideoPlayer.setVisibility(View.VISIBLE);
            fullscreenVideoPlayer.a(videoUrl, 300);
            fullscreenVideoPlayer.F.performClick();
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        JCVideoPlayer.w();
    }

    @Override
    public void onBackPressed() {
        //用于判断视频播放情况
        if (JCVideoPlayer.p()) {
            return;
        }
        super.onBackPressed();
    }
}
