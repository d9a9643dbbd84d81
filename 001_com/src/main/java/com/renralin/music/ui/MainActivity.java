/*
 * The main screen: a radio group switches between a song tab and a video tab through a tab
 * adapter, and a title bar holds the avatar, search and battery views. On resume it gives a device
 * listener to the DeviceManager singleton and reconnects if needed. Once connected,
 * startConnectPolling sends a short command sequence and then hands off to startBatteryPolling.
 * Battery and firmware reports come back through the listener and are posted to a Handler that
 * updates the views. Two version requests run at creation: the app one may prompt at once, while
 * the second is kept in pendingUpdate and compared with the firmware version the device reports.
 */
package com.renralin.music.ui;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import b.a.a.b.a_2;
import b.a.ab;
import b.a.ad;
import b.a.ae;
import b.a.c.c_2;
import b.a.f.g;
import b.a.m.b_2;

import com.renralin.music.R;
import com.renralin.music.activity.LinkDeviceActivity;
import com.renralin.music.bean.AllSongBean;
import com.renralin.music.bean.BaseBean;
import com.renralin.music.bean.LoginTypeEnum;
import com.renralin.music.bean.SongItemBean;
import com.renralin.music.bean.UpdateBean;
import com.renralin.music.http.HttpClient;
import com.renralin.music.http.callback.JsonCallback;
import com.renralin.music.http.db.CollectDao;
import com.renralin.music.http.db.SongDao;
import com.renralin.music.http.model.Response;
import com.renralin.music.http.request.PostRequest;
import com.renralin.music.device.DeviceManager;
import com.renralin.music.device.DownloadService;
import com.renralin.music.ui.adapter.FragmentTabAdapter;
import com.renralin.music.ui.fragment.IndexFragment;
import com.renralin.music.ui.fragment.IndexVideoFragment;
import com.renralin.music.util.AppCleaner;
import com.renralin.music.util.AppInfo;
import com.renralin.music.util.BatteryIndicator;
import com.renralin.music.util.CommandBuilder;
import com.renralin.music.util.DeviceListener;
import com.renralin.music.util.DialogUtils;
import com.renralin.music.util.ImageLoader;
import com.renralin.music.util.Logger;
import com.renralin.music.util.PrefsUtils;
import com.renralin.music.util.ToastUtil;
import com.facebook.drawee.view.SimpleDraweeView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends OpenSongActivity implements View.OnClickListener {
    private RadioGroup tabGroup;
    private FragmentTabAdapter tabAdapter;
    /**
     * Fragment order must match the radio buttons' child order and the icon arrays, because tab
     * changes index all three by the same position.
     */
    public List<Fragment> fragments = new ArrayList<>();
    /**
     * Updated by the tab listener and by onNewIntent. Its value when initViews runs becomes the
     * adapter's starting tab.
     */
    public int currentTab = 0;

    private RelativeLayout titleLayout;

    /**
     * Indexed by tab position, so each array needs one entry per fragment in the same order.
     */
    private int[] selectedIcons = {R.drawable.index_song_select, R.drawable.index_video_select};
    private int[] unselectedIcons = {R.drawable.index_song_un_select, R.drawable.index_video_un_select};


    private ImageView batteryImage;
    private TextView batteryText;
    private SimpleDraweeView userAvatar;
    private BatteryIndicator batteryController;
    /**
     * Stays null until the second version request succeeds. onFirmwareVersion only compares
     * against it if it has arrived by the first firmware report.
     */
    private UpdateBean pendingUpdate;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        initViews();
        // The flag defaults to true and is set to false right after the guide is shown, so the
        // guide appears once per install.
        if (PrefsUtils.getInstance().getBoolean("showIndexGuide", true)) {
            DialogUtils.showGuide(this, R.drawable.guide_index_device, null);
            PrefsUtils.getInstance().putBoolean("showIndexGuide", false);
        }
    }

    // 不保存任何状态
    @SuppressLint("MissingSuperCall")
    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    private void initViews() {
        tabGroup = (RadioGroup) findViewById(R.id.main_tabs_rg);
        titleLayout = (RelativeLayout) findViewById(R.id.main_title);
        // 将两个页面(Fragment)存入到集合中
        fragments.add(Fragment.instantiate(this, IndexFragment.class.getName()));
        fragments.add(Fragment.instantiate(this, IndexVideoFragment.class.getName()));
        tabAdapter = new FragmentTabAdapter(this, fragments, R.id.tab_content, tabGroup, currentTab);
        //切换tab时更新图标和文字颜色
        tabAdapter.setOnRgsExtraCheckedChangedListener(new FragmentTabAdapter.OnRgsExtraCheckedChangedListener() {
            @Override
            public void onExtraCheckedChanged(RadioGroup radioGroup, int checkedId, int checkedIndex,
                          int oldcheckedIndex) {
                // The new button is found by id and the old one by child index, which relies on
                // the group's children being exactly the tab buttons in fragment order.
                RadioButton checkNew = (RadioButton) radioGroup.findViewById(checkedId);
                RadioButton checkOld = (RadioButton) radioGroup.getChildAt(oldcheckedIndex);
                currentTab = checkedIndex;
                // Example: moving from songs to videos gives checkedIndex 1 and oldcheckedIndex 0.
                // The video button gets index_video_select and white text, and the song button
                // gets index_song_un_select and white_33 text.
                checkNew.setCompoundDrawablesWithIntrinsicBounds(null,
                        getResources().getDrawable(selectedIcons[checkedIndex]), null, null);
                checkOld.setCompoundDrawablesWithIntrinsicBounds(null,
                        getResources().getDrawable(unselectedIcons[oldcheckedIndex]), null, null);
                checkOld.setTextColor(getResources().getColor(R.color.white_33));
                checkNew.setTextColor(getResources().getColor(R.color.white));
            }
        });


        userAvatar = (SimpleDraweeView) findViewById(R.id.index_user);
        batteryImage = (ImageView) findViewById(R.id.battery_img);
        batteryText = (TextView) findViewById(R.id.battery_num);
        findViewById(R.id.search_layout).setOnClickListener(this);
        userAvatar.setOnClickListener(this);
        batteryImage.setOnClickListener(this);
        batteryController = new BatteryIndicator(this, batteryImage, batteryText);
        // Runs once per creation, after the views it relies on are bound, so both version requests
        // start from onCreate.
        checkForUpdates();
    }

    @Override
    public void onResume() {
        super.onResume();
        //显示fragment
        if (null != tabAdapter) {
            try {
                // Lifecycle calls are forwarded by hand to the fragment in the adapter's current
                // tab. Any exception is printed and swallowed, so the device steps below still
                // run.
                fragments.get(tabAdapter.getCurrentTab()).onResume();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Without a DeviceManager instance, the listener, reconnect, battery and avatar steps are
        // all skipped.
        if (DeviceManager.getInstance() == null) {
            return;
        }
        DeviceManager.getInstance().setListener(deviceListener);
        // The state is read once. If not connected, a reconnect is requested and polling waits for
        // onDeviceState to report STATE_CONNECTED. If already connected, polling starts here.
        int deviceState = DeviceManager.getInstance().getState();
        if (deviceState != BluetoothProfile.STATE_CONNECTED)
            DeviceManager.getInstance().reconnect(true);

        if (deviceState == BluetoothProfile.STATE_CONNECTED) {
            startConnectPolling();
        }
        batteryController.showState(deviceState);

        // The avatar loads only when a stored path exists; the path is appended to the fixed media
        // host.
        if (!TextUtils.isEmpty(PrefsUtils.getInstance().getAvatar())) {

            ImageLoader.load(userAvatar, "http://media.example/" + PrefsUtils.getInstance().getAvatar());
        }

    }

    /**
     * Shared by both polling methods. Each writes it on its tick 0, so the battery command
     * replaces the connect command once the hand-off happens.
     */
    private byte[] commandBytes;
    private c_2 connectPollTask;

    /**
     * 初始化连接
     */
    private void startConnectPolling() {
        // Disposing the previous handle first keeps only one sequence alive when both onResume and
        // onDeviceState start it.
        disposeTask(connectPollTask);
        connectPollTask = ab
                .a(0L, 200L, TimeUnit.MILLISECONDS)
                .g(new g<Long>() {

                    @Override
                    public void accept(Long tick) throws Exception {
                        Logger.debug("accept: " + tick);
                        // Tick 0 only builds the command, and only if connected. Ticks 1 and 2
                        // send it while connected and hand off to battery polling once
                        // updateChecked is true, or at once if the link is down. Tick 3 or later
                        // always hands off, so at most two sends happen.
                        if (tick == 0) {
                            if (DeviceManager.getInstance().getState() != BluetoothProfile.STATE_CONNECTED)
                                return;
                            commandBytes = CommandBuilder.build(1, 204);
                        } else if (tick < 3) {
                            if (DeviceManager.getInstance().getState() == BluetoothProfile.STATE_CONNECTED) {
                                DeviceManager.getInstance().send(commandBytes);
                                if (updateChecked) {
                                    startBatteryPolling();
                                    // Battery polling starts before this handle is disposed, so
                                    // the hand-off happens even though dispose ends this callback
                                    // sequence.
                                    disposeTask(connectPollTask);
                                }
                            } else {
                                startBatteryPolling();
                                disposeTask(connectPollTask);
                            }
                        } else {
                            startBatteryPolling();
                            disposeTask(connectPollTask);
                        }
                    }
                })
                .c(b_2.b())
                .a(a_2.a())
                .j(new g<Long>() {
                    @Override
                    public void accept(Long tick) throws Exception {
                        Logger.debug("ui accept " + tick);
                        // A second check on the same ticks: any tick above 3 reaching this
                        // callback also forces the hand-off and disposal.
                        if (tick > 3) {
                            startBatteryPolling();
                            disposeTask(connectPollTask);
                        }
                    }
                });
    }

    private c_2 batteryPollTask;

    /**
     * 初始化电池
     */
    private void startBatteryPolling() {
        // Same shape as startConnectPolling, but with a different command and no hand-off at the
        // end.
        disposeTask(batteryPollTask);
        batteryPollTask = ab
                .a(0L, 200L, TimeUnit.MILLISECONDS)
                .g(new g<Long>() {

                    @Override
                    public void accept(Long tick) throws Exception {
                        Logger.debug(" battery accept: " + tick);
                        if (tick == 0) {
                            if (DeviceManager.getInstance().getState() != BluetoothProfile.STATE_CONNECTED)
                                return;
                            commandBytes = CommandBuilder.build(1, 203);
                        } else if (tick < 3) {
                            if (DeviceManager.getInstance().getState() == BluetoothProfile.STATE_CONNECTED) {
                                DeviceManager.getInstance().send(commandBytes);
                                // Stops after a send whenever batteryLevel differs from -1.
                                // batteryLevel starts at 0 and only onBatteryLevel changes it, so
                                // this holds unless the device reported -1.
                                if (batteryLevel != -1) {
                                    disposeTask(batteryPollTask);
                                }
                            } else {
                                disposeTask(batteryPollTask);
                            }
                        } else {
                            // From tick 3 on the sequence always ends, which caps it at two sends.
                            disposeTask(batteryPollTask);
                        }
                    }
                }).c(b_2.b())
                .a(a_2.a())
                .j(new g<Long>() {
                    @Override
                    public void accept(Long tick) throws Exception {
                        Logger.debug("ui battery  accept " + tick);
                        if (tick > 3) {
                            disposeTask(batteryPollTask);
                        }
                    }
                });
    }

    @Override
    public void onClick(View v) {
        // The avatar opens the profile when logged in and the login screen otherwise. The battery
        // icon opens the Bluetooth search, and the search bar opens search.
        switch (v.getId()) {
            case R.id.index_user:
                if (PrefsUtils.getInstance().isLogin()) {
                    startActivity(new Intent(this, MineActivity.class));
                    return;
                }
                LoginActivity.start(this, LoginTypeEnum.LOGIN_NORMAL);
                break;
            case R.id.battery_img:
                startActivity(new Intent(this, MultiBluetoothSearchActivity.class));
                break;
            case R.id.search_layout:
                startActivity(new Intent(this, SearchActivity.class));
                break;
            default:
                break;
        }
    }

    //检查是否需要升级
    private void checkForUpdates() {
        final JSONObject object = new JSONObject();
        try {
            // os_type 1 asks for the app package; its result is checked here against the installed
            // version.
            object.put("os_type", 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ((PostRequest) HttpClient.post("http://api.example/api/app/package/get_version/").upJson(object))
                .execute(new JsonCallback<BaseBean<UpdateBean>>() {
                    @Override
                    public void onSuccess(Response<BaseBean<UpdateBean>> response) {
                        if (response.body() == null || response.body().data == null)
                            return;
                        final UpdateBean update = response.body().data;
                        int versionCode = AppInfo.getVersionCode(MainActivity.this);
                        String version = AppInfo.getVersionName(MainActivity.this);
                        int latestVersion;
                        try {
                            // If the server version is not an integer, latestVersion becomes 0 and
                            // the string comparison below decides instead.
                            latestVersion = Integer.valueOf(update.getVersion());
                        } catch (NumberFormatException e1) {
                            latestVersion = 0;
                        }
                        // && binds tighter than ||. Example: server "25" with versionCode 24
                        // prompts. Server "1.2.0" fails to parse, and
                        // "1.2.0".compareTo(versionName "1.1.9") > 0 also prompts. Server "24"
                        // with versionCode 24 does not.
                        if (latestVersion > versionCode || latestVersion == 0 && update.getVersion().compareTo(version) > 0) {
                            DialogUtils.showConfirm(MainActivity.this, String.format(MainActivity.this.getString(R.string.update_msg), update.getComment()), new View.OnClickListener() {
                                @Override
                                public void onClick(View realUpdateView) {
                                    Intent it = new Intent(MainActivity.this, DownloadService.class);
                                    it.putExtra("downloadUrl", update.getUrl());

                                    // The toast shows only when startService returns a component
                                    // name, i.e. the download service was found.
                                    if (startService(it) != null) {
                                        ToastUtil.show(MainActivity.this, getString(R.string.downloading));
                                    }

                                }
                            });
                        }
                    }
                });
        final JSONObject deviceObject = new JSONObject();
        try {
            // os_type 3 is the second package. Its result is only stored, because the decision
            // waits for the device's firmware version in onFirmwareVersion.
            deviceObject.put("os_type", 3);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ((PostRequest) HttpClient.post("http://api.example/api/app/package/get_version/").upJson(deviceObject))
                .execute(new JsonCallback<BaseBean<UpdateBean>>() {
                    @Override
                    public void onSuccess(Response<BaseBean<UpdateBean>> response) {
                        if (response.body() == null
                                || response.body().data == null)
                            return;
                        pendingUpdate = response.body().data;
                    }
                });
    }

    private void showUpdateDialog() {
        // Only reached through message 2, which is sent only after pendingUpdate has been checked
        // to be non-null.
        DialogUtils.showConfirm(this, String.format(getString(R.string.update_msg), pendingUpdate.getComment()), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(MainActivity.this, DownloadService.class);
                it.putExtra("downloadUrl", pendingUpdate.getUrl());
                // The urlType extra is set only for this download, which lets the service tell it
                // apart from the app download, which sends none.
                it.putExtra("urlType", 1);

                if (startService(it) != null) {
                    ToastUtil.show(MainActivity.this, getString(R.string.downloading));
                }
            }
        });

    }


    @Override
    public void onPause() {
        super.onPause();
        if (null != tabAdapter) {
            try {
                // Mirrors onResume so the visible fragment also gets the pause.
                fragments.get(tabAdapter.getCurrentTab()).onPause();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /****************
     * Public Method
     *************************/

    //切换tab
    public void selectTab(int index) {
        // performClick checks the button through the RadioGroup, so the adapter's listener runs
        // and updates currentTab and the icons. The index must be below the child count.
        tabGroup.getChildAt(index).performClick();
    }

    //获取当前的tab
    public int getCurrentTab() {
        // Matches the checked id against each child's id. It returns 0 when no button is checked.
        for (int i = 0; i < tabGroup.getChildCount(); i++) {
            if (tabGroup.getChildAt(i).getId() == tabGroup.getCheckedRadioButtonId()) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Starts at 0, so the first back press always lands in the toast branch.
     */
    private long lastBackPressTime;
    private int batteryLevel = 0;
    /**
     * Set once, by the first firmware report. Until then, connect polling keeps sending on its
     * ticks instead of handing off early.
     */
    boolean updateChecked = false;
    /**
     * Built on the main thread during field initialisation, so messages from the listener update
     * the views on that thread. what 1 carries the battery level in arg1; what 2 opens the update
     * dialog.
     */
    private Handler messageHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    batteryController.showBattery(msg.arg1);
                    break;
                case 2:
                    showUpdateDialog();
                    break;
            }
            return false;
        }
    });
    DeviceListener deviceListener = new DeviceListener(this) {
        @Override
        public void onDeviceReady() {
        }

        @Override
        public void onBatteryLevel(int level) {
            // The level is stored for startBatteryPolling's stop check and then posted, rather
            // than touching views from the callback.
            batteryLevel = level;
            Message msg = new Message();
            msg.what = 1;
            msg.arg1 = batteryLevel;
            messageHandler.sendMessage(msg);
        }

        @Override
        public void onDeviceInfo(int type, int value) {

        }

        @Override
        public void onPlayState(int song, int playlist, int playMode) {

        }

        @Override
        public void onVersionInfo(int version) {

        }


        @Override
        public void onFirmwareVersion(int version) {
            // Only the first report per activity counts, even when pendingUpdate is still null
            // then. A non-numeric pendingUpdate version throws, is caught, and shows nothing.
            // Example: pending "12" with device version 11 sends message 2.
            if (updateChecked)
                return;
            updateChecked = true;
            if (pendingUpdate != null) {
                try {
                    if (Integer.valueOf(pendingUpdate.getVersion()) > version) {
                        messageHandler.sendEmptyMessage(2);
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        }

    };


    /**
     * 设备连接状态变化时调用
     */
    public void onDeviceState(int state) {
        // Returns early while batteryController is still null, i.e. before initViews has run.
        if (batteryController == null)
            return;
        batteryController.updateState(state);
        switch (state) {

            // Only a connected state restarts the polling sequence; other states only update the
            // indicator.
            case BluetoothProfile.STATE_CONNECTED:
                Logger.debug("STATE_CONNECTED");
                startConnectPolling();
                break;
        }
    }
    boolean connectedFlag = false;

    @Override
    protected void onNewIntent(Intent data) {
        super.onNewIntent(data);
        // The planIndex extra picks the tab; without it the current tab is kept and clicked again.
        currentTab = data.getIntExtra("planIndex", currentTab);
        selectTab(currentTab);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK &&
                event.getAction() == KeyEvent.ACTION_DOWN) {

            // Example: a press at 0 ms shows the toast and stores the time. A second press at 1500
            // ms (≤ 2000) exits, while one at 2500 ms only shows the toast again.
            if (System.currentTimeMillis() - lastBackPressTime > 2 * 1000) {
                ToastUtil.show(this, "再按一次退出程序");
                lastBackPressTime = System.currentTimeMillis();
            } else {
                // On exit the same built command is sent twice, the analytics agent is told the
                // process is ending, and the process is then killed.
                DeviceManager.getInstance().send(CommandBuilder.build(1, 15));
                DeviceManager.getInstance().send(CommandBuilder.build(1, 15));
                MobclickAgent.onKillProcess(this);
                System.exit(0);
            }
            // Returning true consumes the back key, so the default finish never runs for it.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void disposeTask(c_2 task) {
        // Accepts null handles and ones that are already disposed, so callers can dispose without
        // checking.
        if (task != null && !task.isDisposed()) {
            task.dispose();
        }
    }

    public void openLinkDevice(int deviceType, boolean secondaryMode) {
        // Returns at once unless LinkDeviceActivity.is_opened is true. The device type travels as
        // the DeviceState extra.
        if (!LinkDeviceActivity.is_opened) {
            return;
        }
        Intent intent = new Intent(this, LinkDeviceActivity.class);
        intent.putExtra("DeviceState", deviceType);
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        // Auto connect is switched off before release, and clean-up runs last with the application
        // context because this activity is going away.
        DeviceManager.getInstance().setAutoConnect(false);
        DeviceManager.getInstance().release();
        super.onDestroy();
        AppCleaner.cleanUp(getApplicationContext());
    }

    private c_2 songSaveTask;

    private void loadSongList() {
        HttpClient.get("http://api.example:5000/api/common/song/tag/*").execute(new JsonCallback<BaseBean<AllSongBean>>(){

            @Override
            public void onSuccess(Response<BaseBean<AllSongBean>> response) {
                if(response.body()==null||response.body().data==null)
                    return;
                // Missing bodies, missing data or an empty song list leave storage untouched.
                if(response.body().data.getData().isEmpty())
                    return;
                MainActivity.this.saveSongs(response.body().data.getData());
            }
        });
    }

    private void saveSongs(final List<SongItemBean> songs) {
        // The subscribe body saves every song through SongDao and emits one item. The consumer
        // then disposes the handle, so it runs once per emission.
        songSaveTask = ab.a(new ae<Object>() {
            @Override
            public void a(ad<Object> emitter) throws Exception {
                SongDao.getInstance().saveAll(songs);
                emitter.onNext(new Object());

            }
        }).a(b_2.b())
                .c(a_2.a())
                .j(new g<Object>() {
                    @Override
                    public void accept(Object o) throws Exception {
                        songSaveTask.dispose();
                        // Reads back the stored row whose id is 3083, sets its collect to 0, saves
                        // it to CollectDao, and then logs every collected row with sid > 0.
                        SongItemBean song = SongDao.getInstance().query("id=?",new String[]{"3083"}).get(0);
                        Logger.debug(song.toString());
                        song.collect = 0;
                        CollectDao.getInstance().save(song);
                        List<SongItemBean> collectSongs = CollectDao.getInstance().query("sid>0", new String[0]);
                        for (SongItemBean sb : collectSongs) {
                            Logger.debug("collect: " +sb.toString());
                        }
                    }
                });

    }
}
