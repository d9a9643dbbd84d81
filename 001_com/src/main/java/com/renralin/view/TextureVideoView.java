/*
 * Plays a video through a MediaPlayer that renders into this TextureView's surface, and keeps
 * optional caller-supplied widgets (time texts, play and pause buttons, a bottom progress bar, a
 * seek bar) in step. The player is created and bound in onSurfaceTextureAvailable, so prepare,
 * play and the playback methods need the surface to have appeared first. A PlayState field,
 * written both by the public methods and by the player callbacks, decides how stop tears the
 * player down and which events reach the StateListener. Progress is polled every 500 ms by a
 * self-rescheduling Runnable on a Handler; stop does its teardown on a new thread and posts back
 * to end that polling.
 */
package com.renralin.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * 基于TextureView的视频播放控件
 */
@SuppressLint("NewApi")
public class TextureVideoView extends android.view.TextureView implements
        TextureView.SurfaceTextureListener, SeekBar.OnSeekBarChangeListener  {

    private final int version = 0;

    /**
     * INIT after a reset, PREPARING during prepareAsync, PLAYING once started, PAUSE when paused
     * or after a non-looping completion.
     */
    public enum PlayState {
        INIT, PREPARING, PLAYING, PAUSE, RELEASE
    }

    public interface StateListener {
        void onPreparing();

        void onReady();

        void onCompletion();

        void onBuffering();

        void onSurfaceDestroyed(SurfaceTexture surfaceTexture);

        void onSurfaceAvailable();

        /**
         * Both values come straight from MediaPlayer, in milliseconds.
         */
        void onProgress(int duration, int currentPosition);

        void onStop();

        void onPause();
    }

    public TextView timeText;
    public TextView totalTimeText;
    public View playButton;
    public View pauseButton;
    public ProgressBar loadingBar;// 最底部进度条显示
    /**
     * If a caller sets this to false before the surface is recreated, onSurfaceTextureDestroyed
     * does nothing and onSurfaceTextureAvailable keeps the current player state; this class only
     * ever sets it back to true.
     */
    public boolean surfaceReady = true;
    /**
     * Has no initializer, so it stays null until the first surface callback.
     */
    PlayState state;

    private MediaPlayer mediaPlayer;// 播放

    StateListener stateListener;// 状态监听

    /**
     * Set after a reported completion; it stops onProgress reports until playback starts again.
     */
    boolean completed = false;
    
    private SeekBar seekBar;// 滚动条

    public TextureVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);

        registerListeners();
    }

    public MediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }

    public void setOnStateChangeListener(StateListener stateListener) {
        this.stateListener = stateListener;
    }

    private MediaPlayer.OnInfoListener infoListener = new MediaPlayer.OnInfoListener() {
        @Override
        public boolean onInfo(MediaPlayer mp, int what, int extra) {
            // Ignored while paused. onReady is sent for every info event first, so a buffering
            // start yields onReady and then onBuffering. Returning false tells MediaPlayer the
            // info was not handled.
            if (stateListener != null && state != PlayState.PAUSE) {
                stateListener.onReady();
                switch (what) {
                    case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                        stateListener.onBuffering();
                        break;
                    case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                        stateListener.onReady();
                        break;
                    default:
                        break;
                }
            }
            return false;
        }
    };
        private MediaPlayer.OnBufferingUpdateListener bufferingListener = new MediaPlayer.OnBufferingUpdateListener() {
        @Override
        public void onBufferingUpdate(MediaPlayer mp, int percent) {
            // Without a listener nothing is done, not even the seek bar update. Secondary progress
            // is in seek-bar units: a max of 200 at 45% gives 90.
            if (stateListener != null) {
                if (seekBar != null) {
                    seekBar.setSecondaryProgress(seekBar.getMax() * percent / 100);
                }
                // Full buffering while not paused forces PLAYING and reports onReady.
                if (percent == 100 && state != PlayState.PAUSE) {//停在最后一帧
                    state = PlayState.PLAYING;
                    if (stateListener != null) {
                        stateListener.onReady();
                    }
                }
                if (state == PlayState.PLAYING) {
                    if (completed) return;
                    stateListener.onProgress(mediaPlayer.getDuration(), mediaPlayer.getCurrentPosition());
                }
            }
        }
    };
    
    // seekbar
    private boolean seeking = false;
    /**
     * Created with the default constructor, so it runs callbacks on the Looper of the thread that
     * built the view.
     */
    private Handler handler = new Handler();// 进度条
    /**
     * Counts 500 ms polling ticks during playback; stop, prepare, pause, resume and user drags on
     * the seek bar reset it.
     */
    private int idleCount = 0;// 超过10次(500ms*10)后滚动条隐藏

    private Runnable progressUpdater = new Runnable() {// 进度条
        @Override
        public void run() { //每500毫秒更新秒数[3:23]
            // Updates only while the player is playing, but always reschedules itself, so polling
            // goes on until removeCallbacks is called.
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                if (!seeking) {
                    // Whole seconds, shown as two minute digits and two second digits: 203 s gives
                    // 03:23.
                    int progress = mediaPlayer.getCurrentPosition() / 1000;
                    if (timeText != null) {
                        timeText.setText("" + (progress / 60 / 10) + (progress / 60 % 10) + ":" + (progress % 60 / 10)
                                + (progress % 60 % 10));
                    }
                    if (seekBar != null) seekBar.setProgress(progress);
                    if (loadingBar != null) loadingBar.setProgress(progress);
                }
                idleCount++;
                if (!seeking) {
	                // After more than 10 ticks, over 5 s, the controls are hidden; nothing is
	                // toggled while the user drags.
	                if (idleCount > 10) {
	                    setSeekVisibility(View.GONE);
	                } else {
	                    setSeekVisibility(View.VISIBLE);
	                }
                }
            }
            handler.postDelayed(progressUpdater, 500);//定时器
        }
    };

    /**
     * Receives message 0 from stop's worker thread, so the polling is removed and onStop fires on
     * this Handler's thread.
     */
    Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {//stop终止
                handler.removeCallbacks(progressUpdater);
                if (stateListener != null) stateListener.onStop();
            }
        }
    };

    private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            // Returning false makes MediaPlayer also call the completion listener, which then
            // finds state INIT.
            mediaPlayer.reset();
            state = PlayState.INIT;
            if (stateListener != null) stateListener.onStop();//终止
            return false;
        }
    };

    private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(final MediaPlayer mediaPlayer) {
            // Playback starts as soon as preparation finishes. The bar maxima are in seconds,
            // matching the per-second progress the polling sets.
            completed = false;
            mediaPlayer.start();
            state = PlayState.PLAYING;
            if (seekBar != null) {
                seekBar.setMax(mediaPlayer.getDuration() / 1000);
            }
            if (loadingBar != null) {
                loadingBar.setMax(mediaPlayer.getDuration() / 1000);
            }
            int duration = mediaPlayer.getDuration() / 1000;
            if (totalTimeText != null) {
                totalTimeText.setText("" + (duration / 60 / 10) + (duration / 60 % 10) + ":" + (duration % 60 / 10)
                        + (duration % 60 % 10));
            }
            if (playButton != null) playButton.setVisibility(View.INVISIBLE);
            if (pauseButton != null) pauseButton.setVisibility(View.VISIBLE);

            // A direct call starts the 500 ms polling chain.
            progressUpdater.run();//进度条更新
        }
    };
    private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            onPlaybackEnded(mp, false);
        }
    };

    public void registerListeners() {
        setSurfaceTextureListener(this);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        // Each new SurfaceTexture gets a new Surface, while the player is created once and kept;
        // all listeners are rebound every time.
        Surface surface = new Surface(surfaceTexture);
        if (mediaPlayer == null) mediaPlayer = new MediaPlayer();

        mediaPlayer.setOnPreparedListener(preparedListener);//MediaPlayer.OnPreparedListener
        mediaPlayer.setOnInfoListener(infoListener);
        mediaPlayer.setOnBufferingUpdateListener(bufferingListener);
        mediaPlayer.setOnCompletionListener(completionListener);
        mediaPlayer.setOnErrorListener(errorListener);
        mediaPlayer.setSurface(surface);

        // With surfaceReady false, the state is read from the player rather than reset.
        if (!surfaceReady) {
            if (mediaPlayer.isPlaying()) {
                state = PlayState.PLAYING;
            } else {
                state = PlayState.PAUSE;
            }
            surfaceReady = true;
        } else {
            state = PlayState.INIT;
        }

        if (stateListener != null) {
            stateListener.onSurfaceAvailable();
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
    }

    public void stop() {
        // The buttons and bottom bar are hidden at once, but the teardown runs off the calling
        // thread, so the state changes after stop returns.
        idleCount = 0;
        // 播放，加载都隐藏掉，在定时器中重现
        if (playButton != null) playButton.setVisibility(View.INVISIBLE);
        if (pauseButton != null) pauseButton.setVisibility(View.INVISIBLE);
        if (loadingBar != null) loadingBar.setVisibility(View.GONE);// 底部显示加载

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The teardown depends on state: PLAYING pauses, stops and resets; PAUSE stops
                    // and resets; PREPARING only resets. Any exception still resets to INIT.
                    if (state == PlayState.INIT) {
                        return;
                    } else if (state == PlayState.PREPARING) {
                        mediaPlayer.reset();// 重置为刚实例化的状态
                        state = PlayState.INIT;
                    } else if (state == PlayState.PAUSE) {
                        mediaPlayer.stop();
                        mediaPlayer.reset();
                        state = PlayState.INIT;
                    } else if (state == PlayState.PLAYING) {
                        mediaPlayer.pause();
                        mediaPlayer.stop();
                        mediaPlayer.reset();
                        state = PlayState.INIT;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (mediaPlayer != null) mediaPlayer.reset();
                    state = PlayState.INIT;
                } finally {
                    // Runs on every path, including the early return for INIT, so each stop call
                    // ends the polling.
                    Message.obtain(messageHandler, 0).sendToTarget();//通知停止
                }
            }
        }).start();
    }

    public void play(String url) {
        prepare(url, false);
    }

    /**
     * If a preparation is pending, this only stops it and does not load url, so the caller must
     * call again. Otherwise the player is reset and loaded asynchronously, and preparedListener
     * starts it. A failing data source resets to INIT without telling the listener.
     */
    public void prepare(String url, boolean isLooping) {
        idleCount = 0;
        if (state == PlayState.PREPARING) {
            stop();//停止
        } else {
            mediaPlayer.reset();
            //循环播放
            mediaPlayer.setLooping(isLooping);
            try {
                mediaPlayer.setDataSource(url);//多媒体播放
                mediaPlayer.prepareAsync();//准备
                if (stateListener != null) stateListener.onPreparing();
                state = PlayState.PREPARING;
            } catch (Exception e) {
                mediaPlayer.reset();
                state = PlayState.INIT;
            }
        }
    }

    /**
     * Same start steps as preparedListener, for a player that is already prepared.
     */
    public void startPlayback() {
        completed = false;
        mediaPlayer.start();
        state = PlayState.PLAYING;//准备完成，播放
        if (seekBar != null) seekBar.setMax(mediaPlayer.getDuration() / 1000);
        if (loadingBar != null) loadingBar.setMax(mediaPlayer.getDuration() / 1000);
        
        int duration = mediaPlayer.getDuration() / 1000;
        if (totalTimeText != null) {
            totalTimeText.setText("" + (duration / 60 / 10) + (duration / 60 % 10) + ":" + (duration % 60 / 10)
                    + (duration % 60 % 10));
        }
        if (playButton != null) playButton.setVisibility(View.INVISIBLE);
        if (pauseButton != null) pauseButton.setVisibility(View.VISIBLE);

        progressUpdater.run();//开始进度条
    }

    /**
     * Polling keeps running, but skips its updates while the player is not playing.
     */
    public void pausePlayback() {
        idleCount = 0;
        setSeekVisibility(View.VISIBLE);
        mediaPlayer.pause();
        state = PlayState.PAUSE;
        if (stateListener != null) stateListener.onPause();
    }

    /**
     * Unlike pausePlayback, sends no listener callback.
     */
    public void resumePlayback() {
        idleCount = 0;
        setSeekVisibility(View.VISIBLE);
        completed = false;
        mediaPlayer.start();
        state = PlayState.PLAYING;
    }

    /**
     * Always stops polling. With a listener set, only a PLAYING state is handled, so any other
     * state returns unchanged; a handled end hides both buttons, reports onCompletion and sets
     * completed. Then playInLoop resets to INIT, otherwise the state becomes PAUSE on the last
     * frame. The completion listener passes false.
     */
    public void onPlaybackEnded(MediaPlayer mp, boolean playInLoop) {
        handler.removeCallbacks(progressUpdater);//停止 
        if (stateListener != null) {
            if (state != PlayState.PLAYING) return;
            //播放，加载都隐藏掉，在定时器中重现
            if (playButton != null) playButton.setVisibility(View.INVISIBLE);
            if (pauseButton != null) pauseButton.setVisibility(View.INVISIBLE);
            stateListener.onCompletion();
            completed = true;//停止状态
        }
        if (playInLoop) {
            mp.reset();
            state = PlayState.INIT;
        } else {
            state = PlayState.PAUSE;//最后一帧
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        // With surfaceReady false, nothing is done, so the polling and controls survive a surface
        // swap. Returning false means TextureView does not release the SurfaceTexture itself.
        if (surfaceReady) {
            // 播放，加载都隐藏掉，在定时器中重现
            if (playButton != null) playButton.setVisibility(View.INVISIBLE);
            if (pauseButton != null) pauseButton.setVisibility(View.INVISIBLE);
            if (loadingBar != null) loadingBar.setVisibility(View.GONE);// 底部显示加载

            if (stateListener != null && surfaceReady) {
                stateListener.onSurfaceDestroyed(surfaceTexture);
            }
            handler.removeCallbacks(progressUpdater);
        }
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }

    public PlayState getState() {
        return state;
    }

    public SeekBar getSeekBar() {
        return seekBar;
    }

    public void setSeekBar(SeekBar seekBar) {
        // A null argument only clears the field.
        this.seekBar = seekBar;
        if (seekBar == null) return;
        seekBar.setOnSeekBarChangeListener(this);
    }


    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // The time text follows every progress change, whether from the user or from polling, but
        // only user drags reset idleCount.
        if (fromUser) {
            idleCount = 0;
        }
        if (timeText != null) timeText.setText("" + (progress / 60 / 10) + (progress / 60 % 10) + ":" + (progress % 60 / 10) + (progress % 60 % 10));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // While true, polling leaves the bar, the time text and the control visibility alone.
        seeking = true;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        seeking = false;
        if (mediaPlayer != null) {
            // Progress is in seconds, so 90 seeks to 90000 ms; a target past the duration is
            // ignored.
            if (mediaPlayer.getDuration() >= seekBar.getProgress() * 1000) {
                mediaPlayer.seekTo(seekBar.getProgress() * 1000);
            }
        }
    }

    //播放隐藏
    private void setSeekVisibility(int visibility) {
        // The two cases are inverse: VISIBLE shows the play button and hides the bottom bar, and
        // any other value hides the button and shows the bar. pauseButton is not touched.
        if (visibility == View.VISIBLE) {
            if (playButton != null) playButton.setVisibility(View.VISIBLE);
            if (loadingBar != null) loadingBar.setVisibility(View.GONE);
        } else {//View.GONE消失
            if (playButton != null) playButton.setVisibility(View.INVISIBLE);
            if (loadingBar != null) loadingBar.setVisibility(View.VISIBLE);
        }
    }
}
