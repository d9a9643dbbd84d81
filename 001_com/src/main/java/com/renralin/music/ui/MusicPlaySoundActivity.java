/*
 * Drives the record-along screen for a song. It wires the record panel's buttons to a
 * RecordController and tracks wired-headset plugging through a broadcast receiver. On stop it asks
 * for a file name and saves a copy of the recording as a local record. Clicks flow through
 * startRecording and stopRecording, where the controller's status decides what each click does,
 * and updateRecordButton and updateEarButton mirror that status in the UI. initData must run
 * before any click or broadcast because it creates the controller, and onDestroy undoes its
 * receiver registration.
 */
package com.renralin.music.ui;

import android.Manifest;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.renralin.music.R;
import com.renralin.music.audio.record.RecordController;
import com.renralin.music.callback.listener.InputCallback;
import com.renralin.music.bean.LocalRecordBean;
import com.renralin.music.bean.LoginTypeEnum;
import com.renralin.music.net.local.LocalRecordManager;
import com.renralin.music.net.utils.FileCacheUtils;
import com.renralin.music.util.DialogUtils;
import com.renralin.music.util.ImageLoader;
import com.renralin.music.util.Logger;
import com.renralin.music.util.MediaUtils;
import com.renralin.music.util.PrefsUtils;
import com.renralin.music.util.StorageUtils;
import com.renralin.music.util.ToastUtil;
import com.renralin.music.view.DialogView;
import com.facebook.drawee.view.SimpleDraweeView;

import java.text.SimpleDateFormat;
import java.util.Date;

public class MusicPlaySoundActivity extends MusicPlayActivity implements View.OnClickListener {

    private TextView repeatButton;          //重复
    private TextView fretButton;            //节拍
    private TextView earButton;             //耳机模式
    private TextView stopButton;            //停止键
    private SimpleDraweeView startButton;   //录制键

    private HeadsetReceiver headsetReceiver;   //耳机广播
    /**
     * Gate for the ear-return toggle: read from AudioManager at start, then kept current by
     * HEADSET_PLUG broadcasts.
     */
    private boolean headsetPlugged;            //耳机插入标志
    /**
     * Ear-return state. It is forced back to false on unplug and on stop, so each new recording
     * begins with it off.
     */
    private boolean earOpen;                   //耳机模式开启

    private RecordController recordController;     //录音控制器

    private AudioManager audioManager;
    /**
     * Base name of the raw file the controller writes, set only when a fresh recording starts; the
     * save and delete paths in stopRecording rebuild the .mp3 path from it.
     */
    private String recordName; //录音名字
    private Dialog nameDialog; //命名窗口

    @Override
    void initData() {
        // bindViews must come first because it creates recordController, which the receiver
        // registered just below calls on every plug event.
        bindViews(soundRecordLayout);

        //初始化广播
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.HEADSET_PLUG");
        headsetReceiver = new HeadsetReceiver();
        registerReceiver(headsetReceiver, filter);

        // The current plug state is read directly so the ear toggle works before any broadcast has
        // been received.
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (audioManager.isWiredHeadsetOn()) {
            headsetPlugged = true;
        } else {
            headsetPlugged = false;
        }
    }

    @Override
    void initPlayer() {
        // The guide chain is shown once. The flag is cleared right after the first guide is shown,
        // not when the chain ends, so leaving midway still suppresses it next time.
        if (PrefsUtils.getInstance().getBoolean("showSideGuideLeft", true)) {
            DialogUtils.showGuide(this, DialogView.GuideType.GUIDE_SLIDE.type, 0, 0, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each guide's click shows the next one, in this order: drawer opened with
                    // both sections expanded, difficulty expanded, difficulty collapsed, model
                    // expanded, model collapsed, then the drawer closes. Drawer width and section
                    // heights are measured after expanding and passed as position arguments,
                    // shifted up by 50 or 40 dp.
                    drawerLayout.openDrawer(Gravity.END);

                    sideLayout.expandModelLayout();
                    sideLayout.expandDifficultLayout();
                    Logger.info("height: " + sideLayout.getDifficultLayoutHeight());
                    Logger.info("width: " + sideLayout.getDrawerLayoutWidth());

                    DialogUtils.showGuide(MusicPlaySoundActivity.this, DialogView.GuideType.GUIDE_DIFFICULT_EXPAND.type,
                            sideLayout.getDrawerLayoutWidth(), sideLayout.getDifficultLayoutHeight(), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    sideLayout.collapseDifficultLayout();
                                    DialogUtils.showGuide(MusicPlaySoundActivity.this, DialogView.GuideType.GUIDE_DIFFICULT.type,
                                            sideLayout.getDrawerLayoutWidth(), sideLayout.getDifficultLayoutHeight() - ToastUtil.dpToPx(MusicPlaySoundActivity.this, 50), new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    DialogUtils.showGuide(MusicPlaySoundActivity.this, DialogView.GuideType.GUIDE_MODEL_EXPAND.type,
                                                            sideLayout.getDrawerLayoutWidth(), sideLayout.getModelLayoutHeight() - ToastUtil.dpToPx(MusicPlaySoundActivity.this, 40), new View.OnClickListener() {
                                                                @Override
                                                                public void onClick(View v) {
                                                                    sideLayout.collapseModelLayout();
                                                                    DialogUtils.showGuide(MusicPlaySoundActivity.this, DialogView.GuideType.GUIDE_MODEL.type,
                                                                            sideLayout.getDrawerLayoutWidth(), sideLayout.getModelLayoutHeight() - ToastUtil.dpToPx(MusicPlaySoundActivity.this, 50), new View.OnClickListener() {
                                                                                @Override
                                                                                public void onClick(View v) {
                                                                                    drawerLayout.closeDrawer(Gravity.END);
                                                                                }
                                                                            });

                                                                }});

                                                }});

                                }});

                }});

            PrefsUtils.getInstance().putBoolean("showSideGuideLeft", false);
        }

    }


    //绑定控件
    private void bindViews(View view) {
        repeatButton = (TextView) view.findViewById(R.id.record_repeat);
        fretButton = (TextView) view.findViewById(R.id.record_fret);
        startButton = (SimpleDraweeView) view.findViewById(R.id.record_start);
        stopButton = (TextView) view.findViewById(R.id.record_stop);
        earButton = (TextView) view.findViewById(R.id.record_ear);

        repeatButton.setOnClickListener(this);
        startButton.setOnClickListener(this);
        fretButton.setOnClickListener(this);
        stopButton.setOnClickListener(this);
        earButton.setOnClickListener(this);

        ImageLoader.showImage(startButton, R.drawable.music_record_ready);
        recordController = new RecordController();
    }


    @Override
    public void onClick(View v) {
        // The parent's click handling runs first; the cases below handle only the record panel's
        // own buttons.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.record_repeat:
                // Lyrics are reset even when the status check below then returns without
                // restarting.
                lyricView.reset();

                //未准备录音不执行任何动作
                if (recordController.getStatus() == RecordController.RecordStatus.STATUS_NO_READY
                        || recordController.getStatus() == RecordController.RecordStatus.STATUS_READY) {
                    return;
                }

                // A restart happens only after recording has begun, that is, when the status is
                // neither NO_READY nor READY.
                recordController.restart();

                updateRecordButton();
                break;

            case R.id.record_start:

                //检查音频录制权限
                if (ContextCompat.checkSelfPermission(MusicPlaySoundActivity.this,
                        Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    // Request code 1 is matched in onRequestPermissionsResult, which starts
                    // recording once permission is granted, so the user doesn't tap again.
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, 1);
                    return;
                }
                startRecording();
                break;

            case R.id.record_stop:
                stopRecording();
                break;

            case R.id.record_ear:
                // Ear return can only be toggled while a wired headset is plugged in.
                if (!headsetPlugged) {
                    ToastUtil.show(this, "请插入耳机");
                    return;
                }
                earOpen = !earOpen;
                recordController.setEarReturn(earOpen);

                updateEarButton();

                break;

            case R.id.record_fret:

                ToastUtil.show(this, "功能暂未开放，敬请期待");

                break;
        }
    }

    //录音开关
    private void startRecording() {
        // NO_READY means no file name yet, so a fresh timestamped name is set before start. READY
        // starts with the name already set. Any other status leaves the controller alone and only
        // refreshes the button.
        if (recordController.getStatus() == RecordController.RecordStatus.STATUS_NO_READY) {

            prepareRecordName();
            recordController.start();

        } else if (recordController.getStatus() == RecordController.RecordStatus.STATUS_READY) {
            recordController.start();
        }

        updateRecordButton();
    }

    //停止录音并弹出保存窗口
    private void stopRecording() {

        // The save flow runs only after recording has begun; otherwise the method just swaps the
        // record panel back to the bottom bar.
        if ((recordController.getStatus() != RecordController.RecordStatus.STATUS_NO_READY) && (recordController.getStatus() != RecordController.RecordStatus.STATUS_READY)) {

            // Playback and ear return are shut off first. The controller is then paused and
            // stopped, in that order, before the file is offered for saving.
            stopPlayback();
            recordController.setEarReturn(false);
            earOpen = false;
            updateEarButton();

            recordController.pause();
            recordController.stop();       // 停止录音

            updateRecordButton();         //反馈状态

            // The dialog is prefilled with recordName, so confirming without edits saves under the
            // generated name.
            nameDialog = DialogUtils.showInputDialog(this, "请输入文件名", recordName, "请输入文件名",
                    new InputCallback() {
                        @Override
                        public void onConfirm(String fileName) {
                            // Without a login the dialog stays open, the login screen starts and
                            // nothing is saved.
                            if (!PrefsUtils.getInstance().isLogin()) {
                                LoginActivity.start(MusicPlaySoundActivity.this, LoginTypeEnum.LOGIN_NORMAL);
                                ToastUtil.show(MusicPlaySoundActivity.this, "请先登录");
                                return;
                            }

                            // An empty name does nothing and leaves the dialog open. Slashes are
                            // stripped so the name cannot reach into a subfolder; for example
                            // "a/b" becomes "ab" and is saved as ab.mp3 in the record dir.
                            if (!TextUtils.isEmpty(fileName)) {
                                fileName = fileName.replaceAll("/", "");

                                // The raw recording is copied, not renamed, to the chosen name,
                                // and the duration is then measured on the copy.
                                String srcPath = StorageUtils.getRecordDir() + "/" + recordName + ".mp3";
                                String dstName = StorageUtils.getRecordDir() + "/" + fileName;
                                //拷贝一份
                                FileCacheUtils.copyFile(srcPath, dstName + ".mp3");

                                // The local record takes the song's details plus the copy's path,
                                // the entered name and its measured length.
                                LocalRecordBean bean = new LocalRecordBean();
                                bean.copySongBean(songBean);
                                bean.file_path = dstName + ".mp3";
                                bean.file_name = fileName;
                                bean.time = MediaUtils.getDuration(bean.file_path);
                                Logger.info("录制时长为： " + bean.time);
                                LocalRecordManager.getInstance().addRecord(bean);

                                if (null != nameDialog)
                                    nameDialog.dismiss();

                                ToastUtil.show(MusicPlaySoundActivity.this, "文件已保存到" + dstName);
                            }
                        }
                    }, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The second listener deletes the raw recording named after
                            // recordName.
                            FileCacheUtils.deleteFile(StorageUtils.getRecordDir() + "/" + recordName + ".mp3");
                        }
                    });
        }

        // This runs on every call, so the record panel always closes on stop.
        soundRecordLayout.setVisibility(View.GONE);
        bottomLayout.setVisibility(View.VISIBLE);
    }

    //耳机模式
    private void updateEarButton() {
        if (earOpen) {
            earButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.music_record_ear_open), null, null);
            earButton.setTextColor(getResources().getColor(R.color.common_yellow));
        } else {
            earButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.music_record_ear_close), null, null);
            earButton.setTextColor(getResources().getColor(R.color.white));
        }
    }

    private void prepareRecordName() {
        // The name joins song name, author and a second-resolution timestamp with hyphens. Two
        // fresh recordings of the same song started within the same second get the same name.
        recordName = songBean.name + "-" + songBean.author + "-" + currentTimestamp();
        recordController.setFileName(recordName);
    }

    //反馈录制状态
    private void updateRecordButton() {
        // Only STATUS_START shows the animation; every other status shows the static ready image.
        if (recordController.getStatus() == RecordController.RecordStatus.STATUS_START) { //录音开启
            ImageLoader.showAnimation(startButton, R.drawable.music_record_anim);
        } else {
            ImageLoader.showImage(startButton, R.drawable.music_record_ready);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Leaving the screen while recording goes through the full stop-and-save flow, so the name
        // dialog is waiting when the user returns; otherwise only playback stops.
        if (recordController.getStatus() != RecordController.RecordStatus.STATUS_NO_READY && recordController.getStatus() != RecordController.RecordStatus.STATUS_READY) {
            stopRecording(); //停止录音
        } else {
            stopPlayback();  //练习普通模式下停止播放
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with registerReceiver in initData. An open name dialog is dismissed so it is not
        // left on a destroyed activity.
        recordController.stop();
        unregisterReceiver(headsetReceiver);
        if (null != nameDialog)
            nameDialog.dismiss();
    }

    public static String currentTimestamp() {
        Date date = new Date();
        // The pattern gives hyphen-separated fields with no spaces or colons, so the result can go
        // straight into a file name.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
        return sdf.format(date);
    }


    /**
     * Reads the "state" extra of HEADSET_PLUG, where 0 means unplugged and 1 plugged. Unplugging
     * also turns ear mode off in the UI. The controller gets the current flag whenever the extra
     * is present, even when the value changed nothing.
     */
    public class HeadsetReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra("state")) {
                if (intent.getIntExtra("state", 0) == 0) {
                    headsetPlugged = false;

                    earOpen = false;
                    updateEarButton();
                } else if (1 == intent.getIntExtra("state", 0)) {
                    // headset connected
                    headsetPlugged = true;
                }
                recordController.setHeadsetPlugged(headsetPlugged);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Recording starts only for request code 1 with the first result granted; every other case
        // shows the permission toast. The super call still runs afterwards in both branches.
        if (requestCode == 1 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startRecording();
        } else {
            ToastUtil.show(this, "录音权限未开启，请打开录音权限");
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
