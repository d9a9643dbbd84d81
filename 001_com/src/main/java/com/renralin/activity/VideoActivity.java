/*
 * Plays a MediaPlayer held in a static field onto a TextureView, with tap-to-toggle playback, a
 * seek bar, time labels and a control layout that hides itself. Code outside this activity
 * supplies the player through the static field. Once the texture surface is ready,
 * onSurfaceTextureAvailable registers this activity for the player's prepared, info, buffering,
 * completion and error events, attaches the surface and starts progressUpdater. The updater runs
 * every 500 ms on the main-thread handler. It moves the seek bar and clock and counts idleTicks,
 * which decides when the full controls give way to a thin progress bar. The tap handler and the
 * player callbacks all read and change the state field.
 */
package com.renralin.activity;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.renralin.music.R;
import com.renralin.view.TextureVideoView;

public class VideoActivity extends Activity implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, TextureView.SurfaceTextureListener, MediaPlayer.OnInfoListener {

    // 播放状态
    public enum PlaybackState {
        INIT, PREPARING, PLAYING, PAUSE, RELEASE
    }

    private TextureView textureView;

    private View playBtn;

    private View layoutView;

    private TextView tvTitle;

    /**
     * Static so that other code can hand in the player before the surface appears. While it is
     * null, onSurfaceTextureAvailable does nothing; onDestroy clears it.
     */
    public static MediaPlayer player;
    /**
     * When set, it is told that playback has ended. onDestroy clears it together with player.
     */
    public static TextureVideoView textureVideoView;

    private Handler handler = new Handler();

    private PlaybackState state = PlaybackState.INIT;

    private SeekBar seekBar;

    private ProgressBar progressBar;

    private TextView mDurationTextView;

    private View waitingView;

    /**
     * Counts 500 ms updater ticks since the last user touch. Above 10 the controls hide, so they
     * vanish about 5.5 s after the last tap or drag.
     */
    private int idleTicks = 0;

    private TextView currentTime;
    /**
     * True while a finger is on the seek bar, so the updater leaves the bar, clock and control
     * visibility alone instead of fighting the drag.
     */
    private boolean isDraging = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);
        initViews();
    }

    private void initViews() {
        textureView = (TextureView) findViewById(R.id.textureview);
        layoutView = findViewById(R.id.layout);
        tvTitle = (TextView) findViewById(R.id.title);
        currentTime = (TextView) findViewById(R.id.time1);
        mDurationTextView = (TextView) findViewById(R.id.time2);
        seekBar = (SeekBar) findViewById(R.id.seekBar1);
        progressBar = (ProgressBar) findViewById(R.id.progress_progressbar);
        waitingView = findViewById(R.id.pb_waiting);
        playBtn = findViewById(R.id.imv_video_play);
        // 初始化TextureView
        textureView.setSurfaceTextureListener(this);

        // 点击画面切换播放/暂停
        textureView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Before a player is attached there is nothing to toggle, so taps in these states
                // are ignored.
                if (state == PlaybackState.INIT || state == PlaybackState.RELEASE) {
                } else if (state == PlaybackState.PAUSE) {
                    // Each tap resets the hide countdown and brings the full controls back.
                    idleTicks = 0;
                    setControlsVisible(View.VISIBLE);
                    player.start();
                    state = PlaybackState.PLAYING;
                    waitingView.setVisibility(View.GONE);
                    playBtn.setVisibility(View.GONE);
                } else if (state == PlaybackState.PLAYING) {
                    idleTicks = 0;
                    setControlsVisible(View.VISIBLE);
                    player.pause();
                    state = PlaybackState.PAUSE;
                    waitingView.setVisibility(View.GONE);
                    playBtn.setVisibility(View.VISIBLE);
                } else if (state == PlaybackState.PREPARING) {
                    // While preparing, a tap only swaps the waiting indicator for the play button
                    // and does not touch playback.
                    waitingView.setVisibility(View.GONE);
                    playBtn.setVisibility(View.VISIBLE);
                }
            }
        });
        //动态更新控制条
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar seekBar) {
                isDraging = false;
                // The bar counts whole seconds, so progress 90 seeks to 90000 ms. A target past
                // the player's duration is dropped.
                if (player != null && player.getDuration() >= seekBar.getProgress() * 1000) {
                    player.seekTo(seekBar.getProgress() * 1000);
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
                isDraging = true;
            }

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags reset the countdown, because the updater's own setProgress calls
                // also arrive here.
                if (fromUser) {
                    idleTicks = 0;
                }
                // Formats seconds as mm:ss digit by digit. For example, progress 125 gives 2
                // minutes and 5 seconds, shown as 02:05. Minutes above 99 print three digits.
                if (currentTime != null)
                    currentTime
                            .setText("" + (progress / 60) / 10 + "" + (progress / 60) % 10 + ":" + (progress % 60) / 10
                                    + "" + (progress % 60) % 10);

            }
        });

    }

    public void returnClick(View view) {
        finish();
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // The surface can arrive before any player is set. In that case nothing is bound and the
        // updater is not started.
        if (player == null)
            return;

        // Wraps the texture so the player can render into it. Because the listeners are only set
        // here, player callbacks reach this activity only after the surface exists.
        Surface s = new Surface(surface);
        player.setOnPreparedListener(this);
        player.setOnInfoListener(this);
        player.setOnBufferingUpdateListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setSurface(s);
        state = PlaybackState.INIT;
        // Bar maxima are in whole seconds, matching the getCurrentPosition()/1000 values the
        // updater writes.
        if (seekBar != null)
            seekBar.setMax(player.getDuration() / 1000);
        if (progressBar != null)
            progressBar.setMax(player.getDuration() / 1000);
        int duration = player.getDuration() / 1000;
        if (mDurationTextView != null)
            mDurationTextView.setText("" + ((duration / 60) / 10) + "" + ((duration / 60) % 10) + ":" + (duration % 60) / 10
                    + "" + (duration % 60) % 10);
        // The progress loop starts either way. Any player that is not running is treated as
        // paused, so a tap on the picture starts it.
        progressUpdater.run();
        // A player that is already running keeps going. Otherwise the play button is shown, and a
        // tap will start playback.
        if (player.isPlaying()) {
            state = PlaybackState.PLAYING;
            playBtn.setVisibility(View.GONE);
        } else {
            state = PlaybackState.PAUSE;
            playBtn.setVisibility(View.VISIBLE);
        }
    }

    public void setControlsVisible(int visible) {
        // GONE hides the full control layout and leaves the thin progressBar as the only progress
        // display. Any other value does the reverse.
        if (visible == View.GONE) {
            layoutView.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
        } else {
            layoutView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning true lets the system release the SurfaceTexture after this call.
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Playback starts as soon as the player is prepared. The same maxima and duration label as
        // in onSurfaceTextureAvailable are then set again.
        player.start();
        state = PlaybackState.PLAYING;
        if (seekBar != null)
            seekBar.setMax(player.getDuration() / 1000);
        if (progressBar != null)
            progressBar.setMax(player.getDuration() / 1000);
        int duration = player.getDuration() / 1000;
        if (mDurationTextView != null)
            mDurationTextView.setText("" + ((duration / 60) / 10) + "" + ((duration / 60) % 10) + ":" + (duration % 60) / 10
                    + "" + (duration % 60) % 10);
        // Calling run() again does not start a second loop, because run() removes any pending post
        // before it posts itself.
        progressUpdater.run();
    }

    // 更新播放进度
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            // 判断是否处于播放状态，保证在播放状态更新播放进度
            if (player != null && player.isPlaying()) {
                if (!isDraging) {
                    // The position is read in milliseconds and cut to whole seconds for the bar
                    // and clock.
                    int currentPosition = player.getCurrentPosition() / 1000;
                    if (currentTime != null)
                        currentTime.setText(
                                "" + ((currentPosition / 60) / 10) + "" + ((currentPosition / 60) % 10) + ":"
                                        + (currentPosition % 60) / 10 + "" + (currentPosition % 60) % 10);
                    if (seekBar != null)
                        seekBar.setProgress(currentPosition);
                    if (progressBar != null)
                        progressBar.setProgress(currentPosition);
                }

                // The countdown only runs while playing, so a paused picture keeps whatever
                // control visibility it had.
                idleTicks++;
                if (!isDraging) {
                    if (idleTicks > 10) {
                        //投影ui消失
                        setControlsVisible(View.GONE);
                    } else {
                        //投影ui出现
                        setControlsVisible(View.VISIBLE);
                    }
                }
            }
            // 循环执行更新，延时更新为：500
            handler.removeCallbacks(progressUpdater);
            // The updater reposts itself even when nothing is playing, so it keeps polling until
            // onDestroy removes it.
            handler.postDelayed(progressUpdater, 500);
        }
    };

    @Override
    public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
        // Buffering events are ignored while paused, so the play button the user is looking at
        // stays visible.
        if (state != PlaybackState.PAUSE) {
            waitingView.setVisibility(View.GONE);
            playBtn.setVisibility(View.GONE);
            if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                // 开始进入缓冲，显示等待框，关闭播放按钮
                waitingView.setVisibility(View.VISIBLE);
                playBtn.setVisibility(View.GONE);
            } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                // 缓冲完毕，隐藏等待框
                waitingView.setVisibility(View.GONE);
                playBtn.setVisibility(View.GONE);
            }
        }
        return false;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        if (seekBar != null)
            seekBar.setSecondaryProgress(seekBar.getMax() * percent / 100);
        // A fully buffered stream also clears the waiting indicator, unless the user has paused.
        if (percent == 100 && state != PlaybackState.PAUSE) {
            state = PlaybackState.PLAYING;
            waitingView.setVisibility(View.GONE);
            playBtn.setVisibility(View.GONE);
        }
    }


    @Override
    public void onCompletion(final MediaPlayer mp) {
        idleTicks = 0;
        layoutView.setVisibility(View.VISIBLE);
        // Shows the full controls and marks the state PAUSE, so the next tap calls start() again.
        state = PlaybackState.PAUSE;
        waitingView.setVisibility(View.GONE);
        playBtn.setVisibility(View.VISIBLE);
        if (textureVideoView != null) {
            textureVideoView.onPlaybackEnded(mp, false);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (player != null) {
            // After reset the player is idle, so the state returns to INIT and taps are ignored.
            // Returning false lets MediaPlayer go on to call onCompletion.
            player.reset();
            state = PlaybackState.INIT;
        }
        return false;
    }

    @Override
    protected void onDestroy() {
        // Clearing the statics drops this activity's hold on the player and the ended listener.
        // Removing the updater stops the 500 ms loop, which would otherwise keep reposting.
        player = null;
        textureVideoView = null;
        handler.removeCallbacks(progressUpdater);
        super.onDestroy();
    }

}
