/*
 * Plays a song's score on a LyricView while notes come in from a Bluetooth device through
 * DeviceManager. The first time the window gains focus, a background thread loads the song behind
 * a loading dialog. The afterLoad runnable then runs on the UI thread: it builds the sections,
 * syncs the melody and drum buttons and may start a one-time guide. While playing is true,
 * deviceListener hands each incoming note to the LyricView's AutoPlayer and counts it, and
 * AutoPlayer score callbacks add to the on-screen score. A popup menu switches the play model.
 * onDestroy reports the counted notes and the elapsed time.
 */
package com.renralin.music.activity;

import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.renralin.music.R;
import com.renralin.music.audio.player.AutoPlayer;
import com.renralin.music.bean.SongItemBean;
import com.renralin.music.data.dao.CollectDao;
import com.renralin.music.device.DeviceManager;
import com.renralin.music.ui.VideoPlayActivity;
import com.renralin.music.util.CommandBuilder;
import com.renralin.music.util.DeviceListener;
import com.renralin.music.util.PlayRecorder;
import com.renralin.music.util.PrefsUtils;
import com.renralin.music.util.ToastUtil;
import com.renralin.music.util.ble.BleService;
import com.renralin.music.view.LoadingDialog2;
import com.renralin.music.view.LyricView;
import com.renralin.music.view.SectionView;

@Deprecated
public class FreedomPlayEasyActivity extends BaseActivity {
    private final Context context = this;

    LoadingDialog2 loadingDialog;
    PopupWindow popupWindow;

    private TextView titleText;
    private TextView songInfoText;
    private LyricView lyricView;
    private SongItemBean songBean;
    /**
     * Counts notes from the device that reached the AutoPlayer, which excludes notes that arrive
     * while paused or in playModel 4. reportPlay sends the count.
     */
    private int playedNotes;
    /**
     * Set in onCreate; reportPlay subtracts it from the current time to get the play duration in
     * milliseconds.
     */
    private long startTime;

    /**
     * Only the value before loading finishes; afterLoad overwrites both melodyOn and drumOn from
     * the AutoPlayer.
     */
    private boolean melodyOn = true;

    private boolean drumOn;
    /**
     * Starts true, so the first playClick pauses; onPause also turns it false through playClick.
     */
    private boolean playing = true;
    /**
     * Values set in this class are 0, 2, 3 and 4, starting at 0. For 4 the LyricView is given
     * model 0 with audition on, so lyricView.getPlayModel() and this field can differ.
     */
    private int playModel;
    private boolean collected;
    /**
     * Null until the first modelSwitchClick; the popup listener writes the chosen model's name
     * into it.
     */
    private Button modelSwitchButton;
    /**
     * Prefix for the preference key that records whether the video guide has been shown.
     */
    private final String prefPrefix = "FreedomPlayEasyActivity:";
    private final String[] modelNames = new String[3];
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it,
     * such as afterLoad from the loader thread, run on the UI thread.
     */
    private final Handler handler = new Handler();
    private TextView scoreText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_freedom_play_easy2);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        initViews();
        // Two zero bytes go to the device only when one is already connected; otherwise nothing is
        // sent here.
        if (DeviceManager.getInstance() != null && DeviceManager.getInstance().getConnectionState() == BluetoothProfile.STATE_CONNECTED) {
            DeviceManager.getInstance().sendBytes((byte) 0, (byte) 0);
        }
        // SectionView.animationEnabled is a static flag shared with SectionView; the model menu
        // turns it off only for playModel 2.
        SectionView.animationEnabled = true;
        startTime = System.currentTimeMillis();
    }

    private void initViews() {
        modelNames[0] = getString(R.string.activity_freedomplay_easy_easy_model);
        modelNames[1] = getString(R.string.activity_freedomplay_easy_standard_model);
        modelNames[2] = getString(R.string.activity_freedomplay_easy_god_model);
        titleText = (TextView) findViewById(R.id.title);
        songInfoText = (TextView) findViewById(R.id.songInfo);
        scoreText = (TextView) findViewById(R.id.songScore);
        lyricView = (LyricView) findViewById(R.id.lyric);
        lyricView.setActivity(FreedomPlayEasyActivity.this);
        // playModel is still its default 0 at this point, so the LyricView starts in that model.
        lyricView.setPlayModel(playModel);
        String songPath = FreedomPlayEasyActivity.this.getIntent().getStringExtra("songPath");
        songBean = (SongItemBean) getIntent().getSerializableExtra("songBean");
        if (songPath == null) {
            finish();
        }
        // The song name is split on "-": for example "Title-Singer" gives "Title" as the title and
        // "Singer" as the info line, and any parts after the second are not shown.
        String songName = ToastUtil.getSongName(songPath, false);
        String[] arr = songName.split("-");
        if (arr.length > 0) {
            titleText.setText(arr[0]);
        }
        if (arr.length > 1) {
            songInfoText.setText(arr[1]);
        }

        View collect = findViewById(R.id.collect);
        // The boolean returned by updateCollect becomes the collected flag and picks the red or
        // white heart.
        collected = CollectDao.getInstance().updateCollect(songBean);
        if (collected) {
            ((ImageView) collect).setImageResource(R.drawable.song_list_item_heart_red);
        } else {
            ((ImageView) collect).setImageResource(R.drawable.song_list_item_heart_white);
        }

        // The popup is built once here and only shown later by showMenu.
        initPopupMenu();

        Animation animation = AnimationUtils.loadAnimation(this, R.anim.video_icon_anim);
        View videoIcon = findViewById(R.id.video_icon);
        videoIcon.startAnimation(animation);

    }


    public void drumClick(View v) {
        drumOn = !drumOn;
        if (drumOn) {
            ((Button) v).setCompoundDrawables(null, ToastUtil.getDrawable(context, R.drawable.freedom_play_easy2_drum1), null, null);
        } else {
            ((Button) v).setCompoundDrawables(null, ToastUtil.getDrawable(context, R.drawable.freedom_play_easy2_drum0), null, null);
        }
        // The AutoPlayer is reached through LyricView; any exception is printed and the button
        // keeps its new icon and flag.
        try {
            lyricView.getSoundAutoPlay().setDrumEnabled(drumOn);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void melodyClick(View v) {
        melodyOn = !melodyOn;
        if (melodyOn) {
            ((Button) v).setCompoundDrawables(null, ToastUtil.getDrawable(context, R.drawable.freedom_play_easy2_rhythm1), null, null);
        } else {
            ((Button) v).setCompoundDrawables(null, ToastUtil.getDrawable(context, R.drawable.freedom_play_easy2_rhythm0), null, null);
        }
        try {
            lyricView.getSoundAutoPlay().setMelodyEnabled(melodyOn);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The icon shows the action the next tap will take: the play image while paused, the pause
     * image while playing.
     */
    public void playClick(View v) {
        if (playing) {
            playing = false;
            ((Button) v).setBackgroundResource(R.drawable.freedom_play_easy2_play);
        } else {
            playing = true;
            ((Button) v).setBackgroundResource(R.drawable.freedom_play_easy2_pause);
        }
        //播放控制是否播放音乐
        if (lyricView.getSoundAutoPlay() != null) {
            lyricView.getSoundAutoPlay().setPaused(!playing);
        }
        // When the LyricView itself is in model 3, audition follows playing. For other models
        // audition is cleared, except in playModel 4, where it is left as it is.
        if (lyricView.getPlayModel() == 3) {
            lyricView.setAudition(playing);
        } else if (playModel != 4) {
            lyricView.setAudition(false);
        }
    }

    public void replayClick(View v) {
        lyricView.reset();
    }

    /**
     * The first clicked view is cached so the menu listener can later set its text.
     */
    public void modelSwitchClick(View v) {
        if (modelSwitchButton == null) {
            modelSwitchButton = (Button) v;
        }
        showMenu(v);
    }

    public void collectClick(View v) {
        collected = !collected;
        if (collected) {
            ((ImageView) v).setImageResource(R.drawable.song_list_item_heart_red);
            ToastUtil.showToast(context, getString(R.string.activity_freedomplay_easy_collect_ok));
            songBean.collect = 1;
            CollectDao.getInstance().updateCollect(songBean);
            // Only collecting notifies BleService; the uncollect branch updates the database
            // alone.
            BleService.getInstance().addCollect(songBean.id);
        } else {
            ((ImageView) v).setImageResource(R.drawable.song_list_item_heart_white);
            ToastUtil.showToast(context, getString(R.string.activity_freedomplay_easy_collect_cancel));
            songBean.collect = 0;
            CollectDao.getInstance().updateCollect(songBean);
        }
    }

    @Override
    public void onPause() {
        // Reusing playClick with the play button pauses the AutoPlayer, switches the icon and
        // updates audition together. Nothing restarts playback on resume.
        if (playing) {
            playClick(findViewById(R.id.play_button));
        }
        super.onPause();
    }
    @Override
    public void onResume() {
        // Registered on every resume so notes reach this screen. A search starts only when the
        // device is not connected, and the toast appears only if startSearch returns true.
        DeviceManager.getInstance().setListener(deviceListener);
        if (DeviceManager.getInstance().getConnectionState() != BluetoothProfile.STATE_CONNECTED) {
            if (DeviceManager.getInstance().startSearch(true)) {
                ToastUtil.showToast(context, context.getString(R.string.device_searching));
            }
        }
        super.onResume();
    }

    /**
     * Blocks the calling thread; used only on the loader thread after a load failure.
     */
    private void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    /**
     * One-element array shared by the loader thread, showLoadMessage and afterLoad: a non-null
     * message is shown in the dialog, and null closes it.
     */
    String loadMessage[] = new String[1];
    /**
     * Once true, showLoadMessage also shows each message as a toast.
     */
    boolean loadDone;

    boolean busy;

    /**
     * Makes the song load run only on the first focus gain, so returning from the help or guide
     * screens does not reload.
     */
    boolean windowFocusHandled;

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (windowFocusHandled) {
            return;
        }
        if (hasFocus) {
            windowFocusHandled = true;
            // The dialog is shown on the UI thread before the loader thread starts.
            loadingDialog = LoadingDialog2.show(context, getString(R.string.activity_freedomplay_easy_song_loading), false, null);
            new Thread(new Runnable() {
                public void run() {
                    String songPath = FreedomPlayEasyActivity.this.getIntent().getStringExtra("songPath");
                    try {
                        // Runs on the background thread; loadLyric is passed the shared message
                        // array and the showLoadMessage runnable.
                        lyricView.loadLyric(songPath, loadMessage, showLoadMessage);
                        // afterLoad is posted 10 ms ahead; the score listener below is attached on
                        // this thread after the post is queued.
                        handler.postDelayed(afterLoad, 10);
                        lyricView.getSoundAutoPlay().scoreListener = new AutoPlayer.ProgressListener() {
                            @Override
                            public void onScore(int score) {
                                addScore(score);
                            }
                        };
                    } catch (Exception e) {
                        // On failure the message goes into both the dialog and a toast, because
                        // loadDone is set first. It stays for 5 seconds, then the dialog is closed
                        // and the activity finishes.
                        e.printStackTrace();
                        loadDone = true;
                        loadMessage[0] = String.format(FreedomPlayEasyActivity.this.getString(R.string.activity_freedomplay_easy_load_failed), e.getMessage());
                        runOnUiThread(showLoadMessage);
                        sleep(5000);
                        loadMessage[0] = null;
                        runOnUiThread(showLoadMessage);
                        finish();
                    }
                }
            }).start();
        }
    }

    /**
     * Runs on the UI thread. A null message cancels the dialog if one exists; otherwise the dialog
     * text is replaced.
     */
    private final Runnable showLoadMessage = new Runnable() {
        public void run() {
            if (loadMessage[0] == null) {
                if (loadingDialog != null) {
                    loadingDialog.cancel();
                }
                return;
            }
            loadingDialog.setMessage(loadMessage[0]);
            if (loadDone) {
                ToastUtil.showToast(context, loadMessage[0]);
            }
        }
    };

    /**
     * Runs on the UI thread once loading succeeds.
     */
    private final Runnable afterLoad = new Runnable() {
        public void run() {
            loadDone = true;
            loadMessage[0] = getString(R.string.activity_freedomplay_easy_load_ok);
            // The success message is shown as a toast (loadDone is true) and the dialog is then
            // closed by the second run with a null message.
            showLoadMessage.run();
            loadMessage[0] = null;
            showLoadMessage.run();
            // Sections are built only after the dialog is gone and the song is loaded.
            lyricView.buildSections();
            busy = false;
            // The buttons follow whatever parts the loaded AutoPlayer reports, not the activity's
            // initial defaults.
            melodyOn = lyricView.getSoundAutoPlay().isMelodyEnabled();
            drumOn = lyricView.getSoundAutoPlay().isDrumEnabled();
            Button melodyButton = (Button) findViewById(R.id.melody_button);
            Button drumButton = (Button) findViewById(R.id.drum_button);
            if (melodyOn) {
                melodyButton.setCompoundDrawables(null, ToastUtil.getDrawable(context, R.drawable.freedom_play_easy2_rhythm1), null, null);
            } else {
                melodyButton.setCompoundDrawables(null, ToastUtil.getDrawable(context, R.drawable.freedom_play_easy2_rhythm0), null, null);
            }
            if (drumOn) {
                drumButton.setCompoundDrawables(null, ToastUtil.getDrawable(context, R.drawable.freedom_play_easy2_drum1), null, null);
            } else {
                drumButton.setCompoundDrawables(null, ToastUtil.getDrawable(context, R.drawable.freedom_play_easy2_drum0), null, null);
            }
            // A part that is off after loading leaves its button disabled, so it cannot be
            // switched on from this screen.
            melodyButton.setEnabled(melodyOn);
            drumButton.setEnabled(drumOn);
            // At most one guide starts per load: the model help wins, and the video guide waits
            // for a load where the help is already done.
            if (!showModelHelp()) {
                showVideoGuide();
            }
        }
    };

    public void finishClick(View v) {
        finish();
    }

    /**
     * Order matters: send the command while connected, record the play before LyricView is
     * released, then stop the AutoPlayer. A failure there is ignored so super.onDestroy still
     * runs.
     */
    protected void onDestroy() {
        if (DeviceManager.getInstance() != null && DeviceManager.getInstance().getConnectionState() == BluetoothProfile.STATE_CONNECTED) {
            DeviceManager.getInstance().sendCommand(CommandBuilder.buildCommand(1, 12));
        }
        reportPlay();
        lyricView.release();
        try {
            lyricView.getSoundAutoPlay().running = false;
        } catch (Exception e) {
        }
        super.onDestroy();
        System.gc();
    }


    /**
     * The preference is flipped to false before launching, so the help appears once per install
     * unless the preference is reset.
     */
    private boolean showModelHelp() {
        if (PrefsUtils.getInstance().getBoolean("FreedomPlayEasyHelpActivity2", true)) {
            PrefsUtils.getInstance().putBoolean("FreedomPlayEasyHelpActivity2", false);
            View view1 = findViewById(R.id.model_switch);
            int[] location1 = new int[2];
            view1.getLocationOnScreen(location1);
            int[] bounds1 = new int[4];
            // The box is moved 5 px left and widened by 20 px: a button at x 300 with width 80
            // gives {295, y, 100, height}. FreedomPlayEasyHelpActivity2 reads the four values as
            // x, y, width and height.
            bounds1[0] = location1[0] - 5;
            bounds1[1] = location1[1];
            bounds1[2] = view1.getWidth() + 10 * 2;
            bounds1[3] = view1.getHeight();
            Intent intent = new Intent(this, FreedomPlayEasyHelpActivity2.class);
            intent.putExtra("view1", bounds1);
            startActivity(intent);
            return true;
        }
        return false;
    }

    /**
     * Shown once, like showModelHelp, under its own prefixed key.
     */
    private boolean showVideoGuide() {
        if (PrefsUtils.getInstance().getBoolean(prefPrefix + "isGuideFirst", true)) {
            PrefsUtils.getInstance().putBoolean(prefPrefix + "isGuideFirst", false);
            View view1 = findViewById(R.id.video_icon);
            int[] location1 = new int[2];
            view1.getLocationOnScreen(location1);
            // Unlike the help bounds, these are the icon's exact screen position and size; type 1
            // selects the video layout in GuideActivityPrectice.
            int[] bounds1 = new int[4];
            bounds1[0] = location1[0];
            bounds1[1] = location1[1];
            bounds1[2] = view1.getWidth();
            bounds1[3] = view1.getHeight();
            Intent intent = new Intent(this, GuideActivityPrectice.class);
            intent.putExtra("type", 1);
            intent.putExtra("bounds", bounds1);
            // Request code 1 is what onActivityResult checks to start the video.
            startActivityForResult(intent, 1);
            return true;
        }
        return false;
    }

    /**
     * Forces the playing state whatever it was before, so a model switch always starts unpaused.
     */
    private void resetPlayState() {
        findViewById(R.id.play_button).setBackgroundResource(R.drawable.freedom_play_easy2_pause);
        playing = true;
        if (lyricView.getSoundAutoPlay() != null) {
            lyricView.getSoundAutoPlay().setPaused(!playing);
        }
        if (lyricView.getPlayModel() == 3) {
            lyricView.setAudition(playing);
        } else {
            lyricView.setAudition(false);
        }
    }

    /**
     * The popup is 100dp wide with height WRAP_CONTENT and is focusable. A choice does
     * nothing if it is already the current model. Otherwise it sets the LyricView model, resets
     * the play state, then resets LyricView. modelSwitchButton is assigned in modelSwitchClick,
     * the only caller of showMenu.
     */
    private void initPopupMenu() {
        try {
            View menuView = getLayoutInflater().inflate(R.layout.activity_freedom_play_easy2_menu, new LinearLayout(context), false);
            popupWindow = new PopupWindow(menuView, ToastUtil.dp2px(context, 100), ViewGroup.LayoutParams.WRAP_CONTENT, true);
            popupWindow.setAnimationStyle(R.style.popMenu);
            popupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.common_touming));
            View.OnClickListener onClickListener = new View.OnClickListener() {
                public void onClick(View v) {
                    switch (v.getId()) {
                        // Mapping of menu choice to model: button1 gives playModel 3 and name 0,
                        // button2 gives 0 and name 1, button3 gives 2 and name 2, button4 gives 4.
                        case R.id.button1:
                            if (playModel != 3) {
                                playModel = 3;
                                modelSwitchButton.setText(modelNames[0]);
                                SectionView.animationEnabled = true;
                                if (DeviceManager.getInstance().getConnectionState() == BluetoothProfile.STATE_CONNECTED) {
                                    DeviceManager.getInstance().sendCommand(CommandBuilder.buildCommandWithArg(1, 11, 1));
                                }
                                lyricView.setPlayModel(playModel);
                                resetPlayState();
                                lyricView.reset();
                            }
                            break;
                        case R.id.button2:
                            if (playModel != 0) {
                                playModel = 0;
                                modelSwitchButton.setText(modelNames[1]);
                                SectionView.animationEnabled = true;
                                if (DeviceManager.getInstance().getConnectionState() == BluetoothProfile.STATE_CONNECTED) {
                                    DeviceManager.getInstance().sendCommand(CommandBuilder.buildCommandWithArg(1, 11, 1));
                                }
                                lyricView.setPlayModel(playModel);
                                resetPlayState();
                                lyricView.reset();
                            }
                            break;
                        // The only model that turns section animation off and sends argument 2
                        // instead of 1 to the device.
                        case R.id.button3:
                            if (playModel != 2) {
                                playModel = 2;
                                modelSwitchButton.setText(modelNames[2]);
                                SectionView.animationEnabled = false;
                                if (DeviceManager.getInstance().getConnectionState() == BluetoothProfile.STATE_CONNECTED) {
                                    DeviceManager.getInstance().sendCommand(CommandBuilder.buildCommandWithArg(1, 11, 2));
                                }
                                lyricView.setPlayModel(playModel);
                                resetPlayState();
                                lyricView.reset();
                            }
                            break;
                        // No device command is sent for this choice, and the LyricView runs model
                        // 0 while this field records 4.
                        case R.id.button4:
                            if (playModel != 4) {
                                playModel = 4;
                                modelSwitchButton.setText("试听");
                                SectionView.animationEnabled = true;
                                lyricView.setPlayModel(0);
                                resetPlayState();
                                lyricView.reset();
                                // Audition is switched on last, after resetPlayState and reset
                                // have run.
                                lyricView.setAudition(true);
                            }
                            break;
                        default:
                            break;
                    }
                    // Dismissed after every tap, including a tap on the model already in use.
                    popupWindow.dismiss();
                }
            };
            menuView.findViewById(R.id.button1).setOnClickListener(onClickListener);
            menuView.findViewById(R.id.button2).setOnClickListener(onClickListener);
            menuView.findViewById(R.id.button3).setOnClickListener(onClickListener);
            menuView.findViewById(R.id.button4).setOnClickListener(onClickListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * popupWindow stays null if initPopupMenu threw, and then nothing is shown; otherwise it drops
     * 2 dp below the anchor.
     */
    private void showMenu(View anchor) {
        if (popupWindow != null) {
            popupWindow.update();
            popupWindow.showAsDropDown(anchor, 0, ToastUtil.dp2px(context, 2));
        }
    }

    /**
     * Installed on DeviceManager in each onResume; the callbacks other than onNote ignore their
     * input.
     */
    DeviceListener deviceListener = new DeviceListener(this) {
        public void onStart() {
        }

        public void onStatus(int status) {
        }

        public void onNote(int note, int d2) {
            // Notes are ignored while paused, so they are neither played nor counted.
            if (!playing) {
                return;
            }
            //非试听模式
            if (!(playModel == 4)) {
                // Every model except 4 passes the note to the AutoPlayer and counts it.
                final AutoPlayer autoPlayer = lyricView.getSoundAutoPlay();
                if (playModel == 2) {
                    autoPlayer.playNote(note);
                } else {
                    autoPlayer.playNote(note);
                }
                playedNotes++;
            }
        }

        public void onData(int a1, int a2, int a3) {
        }

        public void onKey(int key) {
        }

        public void onRecorderStatus(int recorderStatus) {
        }


    };

    /**
     * Running total of onScore points; it is never reset in this class, including on replay or a
     * model switch.
     */
    private int score = 0;
    private Runnable updateScore = new Runnable() {
        public void run() {
            scoreText.setText("得分：" + score);
        }
    };

    /**
     * The score listener may call this from any thread; runOnUiThread makes the text update happen
     * on the UI thread.
     */
    private void addScore(int scoreToAdd) {
        score += scoreToAdd;
        runOnUiThread(updateScore);

    }

    /**
     * Called from onDestroy; a missing songBean skips reporting, and any exception is printed so
     * destruction continues.
     */
    private void reportPlay() {
        try {
            if (songBean != null) {
                // The duration is the time since onCreate: started at 1000 ms and destroyed at
                // 61000 ms reports 60000.
                PlayRecorder.record(FreedomPlayEasyActivity.this, songBean.author, songBean.name, playedNotes, System.currentTimeMillis() - startTime);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens a fixed teaching video; v is not read, which lets onActivityResult pass null.
     */
    public void videoClick(View v) {
        VideoPlayActivity.startVideoPlay(FreedomPlayEasyActivity.this, "http://video.example/e5f67825503741.mp4", "教学");
    }

    /**
     * Request 1 comes from showVideoGuide, and RESULT_OK only from the guide's okClick, so the
     * video starts only when the user confirms.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1 && resultCode == RESULT_OK) {
            videoClick(null);
        }
    }
}
