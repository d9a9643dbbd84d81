/*
 * Plays one song over a scrolling lyric view and takes notes from a Bluetooth device. The song,
 * its sibling difficulty list and the selected index come from the launching intent. The views are
 * built before the subclass's initData runs. The first time the window gains focus, the song file
 * loads on a background thread, and a loading dialog is fed through the shared loadingText array
 * and the main-thread handler. When loading ends, onLoadFinished builds sections, syncs the side
 * drawer and calls initPlayer. isPlaying and playerMode are shared by the play button, the drawer,
 * the lifecycle methods and the device listener, which plays and counts incoming notes for the
 * statistics reported in onDestroy.
 */
package com.renralin.music.ui;

import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renralin.music.R;
import com.renralin.music.audio.player.AutoPlayer;
import com.renralin.music.bean.BaseBean;
import com.renralin.music.bean.LoginTypeEnum;
import com.renralin.music.bean.PlayerModeEnum;
import com.renralin.music.bean.SongItemBean;
import com.renralin.music.bean.UserActionEnum;
import com.renralin.music.http.HttpClient;
import com.renralin.music.http.callback.JsonCallback;
import com.renralin.music.http.model.Response;
import com.renralin.music.http.request.PostRequest;
import com.renralin.music.device.DeviceManager;
import com.renralin.music.util.CommandBuilder;
import com.renralin.music.util.DeviceListener;
import com.renralin.music.util.PlayRecorder;
import com.renralin.music.util.Logger;
import com.renralin.music.util.PrefsUtils;
import com.renralin.music.util.ToastUtil;
import com.renralin.music.view.DrawerSideLayout;
import com.renralin.music.view.LyricView;
import com.renralin.music.view.MyScrollView;
import com.renralin.music.view.SectionView;
import com.renralin.music.view.SoundRecordLayout;
import com.renralin.music.view.statusbar.StatusBarUtils;
import com.renralin.music.view.LoadingDialog2;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses supply initData, which runs at the end of onCreate before any song is loaded, and
 * initPlayer, which runs only after the song has loaded and the drawer switches have been synced.
 */
public abstract class MusicPlayActivity extends BaseAppCompatActivity implements View.OnClickListener {


    protected DrawerLayout drawerLayout;
    protected DrawerSideLayout sideLayout;
    protected LyricView lyricView;
    /**
     * Read from the intent in onCreate; initViews reads its name and favorite flag right away, so
     * the extra must be present.
     */
    protected SongItemBean songBean;
    protected RelativeLayout bottomLayout;
    protected SoundRecordLayout soundRecordLayout;
    protected RelativeLayout contentFrame;
    private ImageView collectImage, playImage;
    private ImageView bgImage;

    /**
     * Mirrors the server-side favorite state and flips only inside a successful request callback,
     * so a failed request leaves the icon unchanged.
     */
    private boolean collected = false;
    /**
     * Set in onCreate and subtracted in reportStatistics to get the time spent on this screen.
     */
    private long startTime;
    /**
     * Incremented once per note received from the device while playing.
     */
    private int playCount;
    protected int playerMode = PlayerModeEnum.TIME_LINE.model;
    /**
     * Starts true, so the first drawer open or onPause toggles playback into the paused state.
     */
    protected boolean isPlaying = true;
    private LoadingDialog2 loadingDialog;
    /**
     * Chooses the background pair below; any value other than 1 or 2 falls back to the same images
     * as 0.
     */
    private int currentIndex;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarUtils.setLightStatusBar(this,true);
        setContentView(R.layout.activity_music_play);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        songBean = (SongItemBean) getIntent().getSerializableExtra("songBean");
        songList = getIntent().getStringArrayListExtra("songList");
        currentIndex = getIntent().getIntExtra("currentIndex", 0);

        initViews();
        switch (currentIndex) {
            case 0:
                bgImage.setImageDrawable(getResources().getDrawable(R.drawable.music_simple_bg));
                sideLayout.setBackground(getResources().getDrawable(R.drawable.music_side_simple_bg));
                break;
            case 1:
                bgImage.setImageDrawable(getResources().getDrawable(R.drawable.music_medium_bg));
                sideLayout.setBackground(getResources().getDrawable(R.drawable.music_side_medium_bg));
                break;
            case 2:
                bgImage.setImageDrawable(getResources().getDrawable(R.drawable.music_difficult_bg));
                sideLayout.setBackground(getResources().getDrawable(R.drawable.music_side_difficult_bg));
                break;
            default:
                bgImage.setImageDrawable(getResources().getDrawable(R.drawable.music_simple_bg));
                sideLayout.setBackground(getResources().getDrawable(R.drawable.music_side_simple_bg));
                break;
        }

        // Sends two zero bytes to the device only when it is already connected; the connect
        // attempt happens later in onResume.
        if (DeviceManager.getInstance() != null && DeviceManager.getInstance().getState() == BluetoothProfile.STATE_CONNECTED) {
            DeviceManager.getInstance().send((byte) 0, (byte) 0);
        }

        // The flag is static, so it affects every SectionView; onModelSelected turns it off only
        // for expert mode.
        SectionView.animationEnabled = true;

        // The timer starts before initData and before loading, so loading time counts toward the
        // reported duration.
        startTime = System.currentTimeMillis();

        initData();
    }


    private void initViews() {
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        collectImage = (ImageView) findViewById(R.id.music_collect);
        playImage = (ImageView) findViewById(R.id.music_play_img);
        sideLayout = (DrawerSideLayout) findViewById(R.id.content_slide_left);
        bgImage = (ImageView) findViewById(R.id.music_bg);

        soundRecordLayout = (SoundRecordLayout) findViewById(R.id.sound_record_layout);
        contentFrame = (RelativeLayout) findViewById(R.id.content_frame);
        bottomLayout = (RelativeLayout) findViewById(R.id.music_bottom);

        findViewById(R.id.back).setOnClickListener(this);


        findViewById(R.id.music_teach_img).setOnClickListener(this);
        findViewById(R.id.music_top_img).setOnClickListener(this);
        findViewById(R.id.music_record_img).setOnClickListener(this);
        findViewById(R.id.music_setting_img).setOnClickListener(this);
        playImage.setOnClickListener(this);
        collectImage.setOnClickListener(this);

        ((TextView) findViewById(R.id.song_name)).setText(songBean.name);

        lyricView = (LyricView) findViewById(R.id.lyric_view);
        lyricView.setActivity(this);
        lyricView.setPlayModel(playerMode);
        sideLayout.setDrawerLayout(drawerLayout);
        // Pauses playback while the drawer is open and resumes it on close, keyed on isPlaying.
        // Closing therefore also resumes a song that was already paused when the drawer opened.
        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this, drawerLayout,
                R.string.drawer_layout_open, R.string.drawer_layout_close) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                contentFrame.setEnabled(true);
                if (!isPlaying) {
                    playClick();
                }
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // The content frame stays disabled while the drawer covers it.
                contentFrame.setEnabled(false);
                if (isPlaying) {
                    playClick();
                }
            }
        };
        // A transparent scrim keeps the song visible behind the open drawer.
        drawerLayout.setScrimColor(getResources().getColor(R.color.transparent));
        drawerLayout.addDrawerListener(drawerToggle);

        collected = songBean.favorite;

        if (collected) {
            collectImage.setImageResource(R.drawable.music_collect_red);
        } else {
            collectImage.setImageResource(R.drawable.music_collect_white);
        }

        // Only the play icon changes during a manual scroll; isPlaying and the AutoPlayer are left
        // untouched.
        lyricView.setOnScorllChangedListener(new MyScrollView.ScrollListener() {
            @Override
            public void onScrollBegin() {
                playImage.setImageResource(R.drawable.music_play);
            }

            @Override
            public void onScrollEnd() {
                playImage.setImageResource(R.drawable.music_stop);
            }

            @Override
            public void onScrolled(MyScrollView scrollView, int x, int y, int oldx, int oldy) {

            }
        });
    }

    /**
     * A one-element holder shared by the loader thread and updateLoadingTask: a non-null value
     * becomes the dialog message, and null closes the dialog.
     */
    private String[] loadingText = new String[1];
    private ArrayList<String> songList = new ArrayList<>();

    /**
     * onWindowFocusChanged fires every time focus changes, so this flag limits the song load to
     * the first focus gain.
     */
    private boolean focusHandled = false;

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (focusHandled) {
            return;
        }
        if (hasFocus) {
            focusHandled = true;
            loadSong(getIntent().getStringExtra("songPath"));
        }
    }

    abstract void initData();

    /**
     * An empty or null path shows a toast and closes the screen. Otherwise the file is parsed off
     * the UI thread, and lyricView.loadLyric gets loadingText plus updateLoadingTask so it can
     * post progress messages.
     */
    private void loadSong(final String path) {
        if (TextUtils.isEmpty(path)) {
            ToastUtil.show(this, "歌曲文件未找到");
            finish();
            return;
        }

        loadingText[0] = getString(R.string.activity_freedomplay_easy_song_loading);
        loadingDialog = LoadingDialog2.show(this, loadingText[0], false, null);

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    lyricView.loadLyric(path, loadingText, updateLoadingTask);
                    // The completion step goes through the main-thread handler because
                    // onLoadFinished touches views.
                    handler.postDelayed(finishLoadingTask, 10);
                } catch (Exception e) {
                    e.printStackTrace();
                    // On failure, the exception message is formatted into the dialog for five
                    // seconds. Setting loadingText to null then closes the dialog, and the screen
                    // finishes.
                    loadingText[0] = String.format(
                            getString(R.string.activity_freedomplay_easy_load_failed),
                            e.getMessage());
                    runOnUiThread(updateLoadingTask);
                    sleepQuietly(5000);
                    loadingText[0] = null;
                    runOnUiThread(updateLoadingTask);
                    finish();
                }
            }
        }).start();
    }

    /**
     * These mirror the AutoPlayer's main-chord and accompaniment switches so the drawer can be
     * initialised and updated.
     */
    private boolean mainChordOn = true, accompanyOn = false;
    boolean ready = false;
    /**
     * Created while the activity is constructed on the main thread, so it binds to the main looper
     * and runs posted tasks on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Must run on the UI thread; the non-null branch assumes loadSong has already created the
     * dialog.
     */
    private Runnable updateLoadingTask = new Runnable() {
        @Override
        public void run() {
            if (loadingText[0] == null) {
                if (loadingDialog != null) {
                    loadingDialog.cancel();
                }
            } else {
                loadingDialog.setMessage(loadingText[0]);
            }
        }
    };

    private Runnable finishLoadingTask = new Runnable() {
        @Override
        public void run() {
            onLoadFinished();
        }
    };

    /**
     * Sections are built first, because the AutoPlayer flags read next and initPlayer depend on
     * the loaded song. The drawer listener is attached last, so its callbacks only arrive once
     * everything is set up.
     */
    private void onLoadFinished() {
        loadingDialog.setMessage(getString(R.string.activity_freedomplay_easy_load_ok));
        loadingDialog.cancel();

        lyricView.buildSections();

        ready = false;

        mainChordOn = lyricView.getSoundAutoPlay().isMainChord();
        accompanyOn = lyricView.getSoundAutoPlay().isAccompany();

        sideLayout.setMainChord(mainChordOn);
        sideLayout.setAccompany(accompanyOn);
        sideLayout.setDifficultList(songList, getIntent().getIntExtra("currentIndex", 0));


        initPlayer();



        sideLayout.setSwitchChangeListener(new DrawerSideLayout.SwitchChangeListener() {
            @Override
            public void onSwitchChanged(int mode, boolean isOn) {
                // Mode 1 is the main-chord switch and mode 2 is accompaniment; each updates both
                // the local mirror and the AutoPlayer, and other values are ignored.
                switch (mode) {
                    case 1:
                        mainChordOn = isOn;
                        lyricView.getSoundAutoPlay().setMainChord(isOn);
                        break;
                    case 2:
                        accompanyOn = isOn;
                        lyricView.getSoundAutoPlay().setAccompany(isOn);
                        break;
                }
            }

            @Override
            public void onModelSelected(String simple, int infoModel) {
                if (infoModel == PlayerModeEnum.TIME_LINE.model) {
                    playerMode = PlayerModeEnum.TIME_LINE.model;
                    SectionView.animationEnabled = true;
                    if (DeviceManager.getInstance().getState() == BluetoothProfile.STATE_CONNECTED) {
                        DeviceManager.getInstance().send(CommandBuilder.build(1, 11, 1));
                    }
                    lyricView.setPlayModel(playerMode);
                    applyPlayMode();
                    lyricView.reset();
                } else if (infoModel == PlayerModeEnum.PLAY.model) {
                    playerMode = PlayerModeEnum.PLAY.model;
                    SectionView.animationEnabled = true;
                    if (DeviceManager.getInstance().getState() == BluetoothProfile.STATE_CONNECTED) {
                        DeviceManager.getInstance().send(CommandBuilder.build(1, 11, 1));
                    }
                    lyricView.setPlayModel(playerMode);
                    applyPlayMode();
                    lyricView.reset();

                } else if (infoModel == PlayerModeEnum.EXPERT.model) {
                    playerMode = PlayerModeEnum.EXPERT.model;
                    SectionView.animationEnabled = false;
                    if (DeviceManager.getInstance().getState() == BluetoothProfile.STATE_CONNECTED) {
                        DeviceManager.getInstance().send(CommandBuilder.build(1, 11, 2));
                    }
                    lyricView.setPlayModel(playerMode);
                    applyPlayMode();
                    lyricView.reset();
                } else if (infoModel == PlayerModeEnum.AUDITION.model) {
                    playerMode = PlayerModeEnum.AUDITION.model;
                    SectionView.animationEnabled = true;
                    lyricView.setPlayModel(0);
                    applyPlayMode();
                    lyricView.reset();
                    // applyPlayMode has just cleared audition, because the lyric model is 0 here
                    // and not 3, so it is switched on again after the reset.
                    lyricView.setAudition(true);
                }
            }

            @Override
            public void onDifficultSelected(String name, int position) {
                Logger.d("name：" + name + " position: " + position);
                Logger.d("path: " + songList.get(position));
                Intent intent = new Intent(MusicPlayActivity.this, MusicPlaySoundActivity.class);
                intent.putExtra("songPath", songList.get(position));
                intent.putExtra("songBean", songBean);
                intent.putExtra("currentIndex", position);
                intent.putStringArrayListExtra("songList", songList);
                startActivity(intent);
                finish();
            }
        });
    }

    abstract void initPlayer();

    /**
     * Forces the playing state after a mode change. For example, when the lyric model is 3,
     * audition follows isPlaying and becomes true; for any other model it is cleared.
     */
    private void applyPlayMode() {
        playImage.setImageResource(R.drawable.music_stop);
        isPlaying = true;
        if (lyricView.getSoundAutoPlay() != null) {
            lyricView.getSoundAutoPlay().setPaused(!isPlaying);
        }
        if (lyricView.getPlayModel() == 3) {
            lyricView.setAudition(isPlaying);
        } else {
            lyricView.setAudition(false);
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.music_play_img:
                playClick();
                break;
            case R.id.music_top_img:
                lyricView.reset();
                break;
            case R.id.music_teach_img:
                VideoPlayActivity.startVideoPlay(MusicPlayActivity.this, "http://video.music-app.example/d5c9209b614019.mp4", "教学");
                break;
            case R.id.music_collect:
                // Without a login the login screen opens instead; onActivityResult retries
                // collectClick when requestCode 11 comes back with the LOGIN_COLLECT type.
                if (!PrefsUtils.getInstance().isLogin()) {
                    LoginActivity.start(this, LoginTypeEnum.LOGIN_COLLECT);
                    return;
                }
                collectClick();
                break;
            case R.id.music_record_img:
                // Swaps the bottom bar for the recording panel; the bottom bar stays hidden until
                // some other code shows it again.
                soundRecordLayout.setVisibility(View.VISIBLE);
                bottomLayout.setVisibility(View.GONE);
                break;
            case R.id.music_setting_img:
                // Opening or closing here triggers the drawer listener, which pauses or resumes
                // playback.
                if (drawerLayout.isDrawerOpen(sideLayout)) {
                    drawerLayout.closeDrawer(sideLayout);
                } else {
                    drawerLayout.openDrawer(sideLayout);
                }
                break;
        }
    }

    @Override
    public void onPause() {
        if (isPlaying) {
            playClick();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        // The listener is added on every resume, and a connection is started if the device is not
        // connected.
        DeviceManager.getInstance().addListener(soundListener);
        if (DeviceManager.getInstance().getState() != BluetoothProfile.STATE_CONNECTED) {
            DeviceManager.getInstance().connect(true);
        }
        super.onResume();
    }

    /**
     * Toggles isPlaying and keeps the icon and the AutoPlayer's paused flag (always the inverse)
     * in step. Audition follows isPlaying only for lyric model 3. In audition player mode the
     * lyric model is 0, so the else-if leaves the audition flag as it was.
     */
    public void playClick() {
        if (isPlaying) {
            isPlaying = false;
            playImage.setImageResource(R.drawable.music_play);
        } else {
            isPlaying = true;
            playImage.setImageResource(R.drawable.music_stop);
        }
        if (lyricView.getSoundAutoPlay() != null) {
            lyricView.getSoundAutoPlay().setPaused(!isPlaying);
        }

        if (lyricView.getPlayModel() == 3) {
            lyricView.setAudition(isPlaying);
        } else if(playerMode != PlayerModeEnum.AUDITION.model){
            lyricView.setAudition(false);
        }
    }

    /**
     * A one-way version of playClick that does nothing when playback is already paused.
     */
    public void stopPlayback() {
        if (isPlaying) {
            isPlaying = false;
            playImage.setImageResource(R.drawable.music_play);
            if (lyricView.getSoundAutoPlay() != null) {
                lyricView.getSoundAutoPlay().setPaused(!isPlaying);
            }

            if (lyricView.getPlayModel() == 3) {
                lyricView.setAudition(isPlaying);
            } else if(playerMode != PlayerModeEnum.AUDITION.model){
                lyricView.setAudition(false);
            }
        }
    }

    public void collectClick() {
        if (collected) {
            cancelCollect();
        } else {
            addCollect();
        }
    }

    /**
     * The request body names the user, the song and the collection action. The flag, icon, toast
     * and bean are updated only in onSuccess.
     */
    private void addCollect() {
        JSONObject object = new JSONObject();
        try {
            object.put("action_type", UserActionEnum.COLLECTION.type);
            object.put("src_user_id", PrefsUtils.getInstance().getUserId());
            object.put("source_id", songBean.getId());
            object.put("media_type", 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        PostRequest<BaseBean> request = HttpClient.<BaseBean>post("http://api.music-app.example/app_api/media/user_action/post/").upJson(object);
        request.execute(new JsonCallback<BaseBean>() {
            @Override
            public void onSuccess(Response<BaseBean> response) {
                collected = true;
                collectImage.setImageResource(R.drawable.music_collect_red);
                ToastUtil.show(MusicPlayActivity.this, getString(R.string.activity_freedomplay_easy_collect_ok));
                songBean.favorite = true;
            }
        });
    }

    /**
     * Same request shape as addCollect with the un-collect action; on success the bean's collect
     * count is also zeroed.
     */
    private void cancelCollect() {
        JSONObject object = new JSONObject();
        try {
            object.put("media_type", 1);
            object.put("src_user_id", PrefsUtils.getInstance().getUserId());
            object.put("source_id", songBean.getId());
            object.put("action_type", UserActionEnum.UN_COLLECTION.type);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        PostRequest<BaseBean> request = HttpClient.<BaseBean>post("http://api.music-app.example/app_api/media/user_action/post/").upJson(object);
        request.execute(new JsonCallback<BaseBean>() {
            @Override
            public void onSuccess(Response<BaseBean> response) {
                collected = false;
                collectImage.setImageResource(R.drawable.music_collect_white);
                ToastUtil.show(MusicPlayActivity.this, getString(R.string.activity_freedomplay_easy_collect_cancel));
                songBean.collect = 0;
                songBean.favorite = false;
            }
        });
    }


    /**
     * Plays the notes received from the device and counts them.
     */
    DeviceListener soundListener = new DeviceListener(MusicPlayActivity.this) {
        @Override
        public void onStatus(int status) {

        }

        @Override
        public void onConnected() {

        }

        @Override
        public void onVolume(int volume) {

        }

        @Override
        public void onNote(int pitch, int velocity) {
            // Notes are dropped while paused or in audition mode, so they are neither played nor
            // counted.
            if (!isPlaying || playerMode == PlayerModeEnum.AUDITION.model) {
                return;
            }
            AutoPlayer soundAutoPlay = lyricView.getSoundAutoPlay();
            if (playerMode == PlayerModeEnum.EXPERT.model) {
                // Both branches play the pitch through the AutoPlayer the same way.
                soundAutoPlay.playNote(pitch);
            } else {
                soundAutoPlay.playNote(pitch);
            }
            playCount++;
        }

        @Override
        public void onPosition(int id, int current, int len) {

        }

        @Override
        public void onMode(int mode) {

        }
    };

    @Override
    protected void onDestroy() {
        // The closing device command is sent before statistics are reported and the lyric view is
        // released.
        if (DeviceManager.getInstance() != null && DeviceManager.getInstance().getState() == BluetoothProfile.STATE_CONNECTED) {
            DeviceManager.getInstance().send(CommandBuilder.build(1, 12));
        }
        reportStatistics();

        /**
         * 释放资源
         * 关闭音频开关
         * */
        lyricView.release();
        // Wrapped so that an exception while stopping the AutoPlayer still lets super.onDestroy
        // run.
        try {
            lyricView.getSoundAutoPlay().running = false;
        } catch (Exception e) {
            e.printStackTrace();

        }

        super.onDestroy();
        System.gc();
    }

    /**
     * Records the author, the song name, the note count and the elapsed milliseconds; for example,
     * a screen opened at 1 000 ms and destroyed at 61 000 ms records 60 000.
     */
    private void reportStatistics() {
        PlayRecorder.record(MusicPlayActivity.this, songBean.author, songBean.name,
                playCount, System.currentTimeMillis() - startTime);
    }

    /**
     * Called on the loader thread; an interruption is logged and ends the wait early.
     */
    private void sleepQuietly(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Resumes the collect action that was interrupted by the login prompt in onClick.
        if (requestCode == 11 && resultCode == LoginTypeEnum.LOGIN_COLLECT.type) {
            collectClick();
        }
    }

}
