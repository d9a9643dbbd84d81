/*
 * Plays the video named by the intent's uri extra in a stock VideoView with a MediaController. The
 * view is sized to the full screen width, and its height follows the video's aspect ratio. That
 * size is set once in the prepared callback and again on orientation change. On orientation
 * change, the player is read out of the VideoView by reflection. When the activity is destroyed,
 * an optional activity extra names a class to open next.
 */
package com.renralin.music.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.renralin.music.R;
import com.renralin.music.util.ReflectUtil;
import com.renralin.music.util.AppUtil;
import com.renralin.music.util.PlayReport;

public class VideoActivity2 extends Activity {
    VideoView videoView;
    TextView messageView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video2);
        messageView = (TextView) findViewById(R.id.textView);
        String uriStr = getIntent().getStringExtra("uri");
        // Without a uri extra there is nothing to play, so the activity closes before it touches
        // the VideoView.
        if (uriStr == null) {
            finish();
            return;
        }
        Uri uri = Uri.parse(uriStr);
        videoView = (VideoView) findViewById(R.id.video);
        videoView.setMediaController(new MediaController(this));
        videoView.setOnCompletionListener(new CompletionToastListener());
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                messageView.setVisibility(View.GONE);
                // A zero video width gives no aspect ratio and would divide by zero below, so the
                // layout is left unchanged.
                if (mediaPlayer.getVideoWidth() == 0) return;
                int wxp = getResources().getDisplayMetrics().widthPixels;
                // For example, a 1080 px wide screen and a 1280x720 video give a height of
                // 1080*720/1280 = 607 px after integer division.
                int hxp = wxp * mediaPlayer.getVideoHeight() / mediaPlayer.getVideoWidth();
                ViewGroup.LayoutParams lp = videoView.getLayoutParams();
                lp.height = hxp;
                lp.width = wxp;
                videoView.setLayoutParams(lp);
            }
        });

        videoView.setVideoURI(uri);
        videoView.start();
        // The report is made once per creation, right after playback is requested.
        PlayReport.report(this);
    }

    public void finishClick(View view) {
        videoView.stopPlayback();
        finish();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Resizes only when the view's current width differs from the new screen width in pixels,
        // so no layout change happens when it already fits.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE && videoView.getWidth() != AppUtil.dpToPx(this, newConfig.screenWidthDp)) {
            MediaPlayer mp = null;
            try {
                // Reads the player from the VideoView's field named mMediaPlayer. If the lookup
                // fails, the exception is printed, mp stays null and no resize happens.
                mp = (MediaPlayer) ReflectUtil
                        .getFieldValue(videoView, "mMediaPlayer");
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
            if (mp != null && mp.getVideoWidth() != 0) {
                // Width becomes the new screen width and height follows it by the video's aspect
                // ratio.
                int width = AppUtil.dpToPx(this, newConfig.screenWidthDp);
                int height = width * mp.getVideoHeight() / mp.getVideoWidth();
                ViewGroup.LayoutParams lp = videoView.getLayoutParams();
                lp.height = height;
                lp.width = width;
                videoView.setLayoutParams(lp);
            }
        }
        // The same resize as the landscape branch, run when the device turns to portrait.
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT && videoView.getWidth() != AppUtil.dpToPx(this, newConfig.screenWidthDp)) {
            MediaPlayer mp = null;
            try {
                mp = (MediaPlayer) ReflectUtil
                        .getFieldValue(videoView, "mMediaPlayer");
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
            if (mp != null && mp.getVideoWidth() != 0) {
                int width = AppUtil.dpToPx(this, newConfig.screenWidthDp);
                int height = width * mp.getVideoHeight() / mp.getVideoWidth();
                ViewGroup.LayoutParams lp = videoView.getLayoutParams();
                lp.height = height;
                lp.width = width;
                videoView.setLayoutParams(lp);
            }
        }

    }

    class CompletionToastListener implements MediaPlayer.OnCompletionListener {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            Toast.makeText(VideoActivity2.this, "播放完毕", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The optional activity extra holds a class name to launch after this one closes. An
        // unknown name or a failed start is printed and ignored.
        String activity = getIntent().getStringExtra("activity");
        if (activity != null) {
            try {
                Intent intent = new Intent(this, Class.forName(activity));
                startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
