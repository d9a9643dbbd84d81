/*
 * Hosts the main two-page screen (songs and videos) and a header showing the bound device's
 * Bluetooth and battery state. On creation it builds the pager and starts an app and firmware
 * update check on a worker thread. On each resume it reattaches deviceCallback to the
 * DeviceConnection singleton, then either tries to reconnect, opens the bonding screen, or, when
 * already connected, starts a polling thread whose results arrive through deviceCallback. UI work
 * from callbacks is handed to runOnUiThread. Static view fields and activeInstance let the static
 * updateDeviceState redraw the header, and onDestroy clears them.
 */
package com.renralin.music.activity;

import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.renralin.music.InitApplication;
import com.renralin.music.R;
import com.renralin.music.adapter.MyFragmentPagerAdapter;
import com.renralin.music.observer.ConnectionObserver;
import com.renralin.music.fragment.NetSongListFragment2;
import com.renralin.music.fragment.VideoListFragment;
import com.renralin.music.server.DeviceConnection;
import com.renralin.music.server.DownloadService;
import com.renralin.music.util.AppCleaner;
import com.renralin.music.util.AppUtil;
import com.renralin.music.util.CommandBuilder;
import com.renralin.music.util.DrumCallback;
import com.renralin.music.util.PrefsManager;
import com.renralin.music.util.TouchHandler;
import com.renralin.music.util.net.AdviceSender;
import com.renralin.music.util.net.AdviceUploader;
import com.renralin.music.view.ConfirmDialog;

import java.util.ArrayList;

import org.common.app.util.version.AppVersionInfo;
import org.json.JSONArray;
import org.json.JSONException;

public class SongListActivity extends BaseAppCompatActivity implements ViewPager.OnPageChangeListener, View.OnClickListener {
    private ViewPager viewPager;
    private ArrayList<Fragment> fragments;
    private Button tabButtonSongs;
    private Button tabButtonVideos;
    private Fragment netSongListFragment;
    private Fragment videoListFragment;
    /**
     * Kept as a field so the anonymous listeners and worker threads can use the activity as a
     * Context.
     */
    private Context context = this;
    /**
     * Static so the static updateDeviceState can reach the header views; nulled in onDestroy,
     * after which updateDeviceState does nothing.
     */
    private static TextView deviceStateText;
    private static TextView batteryText;
    /**
     * The chosen icons persist in statics between battery updates and connection-state changes,
     * and updateDeviceState always draws both together.
     */
    private static int batteryIconRes = R.drawable.ic_battery_unknown_black_24dp;
    private static int bluetoothIconRes = R.drawable.ic_bluetooth_disabled_black_24dp;
    /**
     * Used by updateDeviceState to resolve drawables; set at the start of onCreate and cleared in
     * onDestroy.
     */
    private static SongListActivity activeInstance;
    /**
     * Written by deviceCallback and by the polling thread, and read by batteryUiUpdater; -1 means
     * no report yet, because onBatteryLevel clamps real reports to 0..100.
     */
    private int batteryLevel = 0;
    private boolean paused = false;
    private ConnectionObserver connectionListener;

    /**
     * The first element holds the firmware image's version, comment and url; it is filled by
     * checkForUpdate's worker thread and read by onFirmwareVersion and promptBinUpdate.
     */
    private JSONArray updateBinInfo;
    /**
     * Created lazily by showConfirmDialog and shared by both update prompts.
     */
    private ConfirmDialog confirmDialog;
    //检测设备事件回调
    DrumCallback deviceCallback = new DrumCallback(this) {

        @Override
        public void onPresetChanged(int preId) {

        }

        @Override
        public void onBatteryLevel(int level) {
            // Clamps into 0..100, so a report of 120 shows 100% and a report of -5 shows 0%.
            batteryLevel = level;
            if (batteryLevel < 0) {
                batteryLevel = 0;
            }
            if (batteryLevel > 100) {
                batteryLevel = 100;
            }

            // Text and icon changes are posted to the UI thread.
            runOnUiThread(batteryUiUpdater);

        }

        @Override
        public void onSensorData(int acr, int accel, int gravity) {

        }

        @Override
        public void onReady() {

        }

        @Override
        public void onNote(int ch, int midi) {

        }

        @Override
        public void onFirmwareVersion(int version) {
            // Only the first firmware report per activity instance is compared; the same flag also
            // lets the polling thread leave its first phase early.
            if (updateChecked) {
                return;
            }
            updateChecked = true;
            //检测更新bin文件
            if (updateBinInfo != null) {
                try {
                    //读取版本号
                    int binVer = Integer.valueOf(updateBinInfo.getJSONObject(0).getString("version"));
                    if (binVer > version) {
                        //弹窗提示更新
                        promptBinUpdate();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Shows the firmware prompt; Yes starts DownloadService with the bin url and urlType 1, and No
     * just closes the dialog.
     */
    private void promptBinUpdate() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    showConfirmDialog(String.format(getString(R.string.update_bin_msg), updateBinInfo.getJSONObject(0).getString("comment")), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                Intent intent = new Intent(context, DownloadService.class);
                                intent.putExtra("downloadUrl", updateBinInfo.getJSONObject(0).getString("url"));
                                intent.putExtra("urlType", 1);
                                // The toast appears only when startService resolved the service
                                // component.
                                if (startService(intent) != null) {
                                    AppUtil.showToast(context, getString(R.string.downloading));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            confirmDialog.getDialog().cancel();
                        }
                    }, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            confirmDialog.getDialog().cancel();
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Picks the icon by lower bound: 0–19 alert, 20–29 the 20 icon, 30–49 the 30 icon, and so on
     * up to 100 full, so 45 shows the 30 icon; each branch then redraws the header.
     */
    Runnable batteryUiUpdater = new Runnable() {
        @Override
        public void run() {
            batteryText.setText(batteryLevel + "%");
            if (batteryLevel < 20) {
                batteryIconRes = R.drawable.ic_battery_alert_black_24dp;
                updateDeviceState();
            } else if (batteryLevel < 30) {
                batteryIconRes = R.drawable.ic_battery_20_black_24dp;
                updateDeviceState();
            } else if (batteryLevel < 50) {
                batteryIconRes = R.drawable.ic_battery_30_black_24dp;
                updateDeviceState();
            } else if (batteryLevel < 60) {
                batteryIconRes = R.drawable.ic_battery_50_black_24dp;
                updateDeviceState();
            } else if (batteryLevel < 80) {
                batteryIconRes = R.drawable.ic_battery_60_black_24dp;
                updateDeviceState();
            } else if (batteryLevel < 90) {
                batteryIconRes = R.drawable.ic_battery_80_black_24dp;
                updateDeviceState();
            } else if (batteryLevel < 100) {
                batteryIconRes = R.drawable.ic_battery_90_black_24dp;
                updateDeviceState();
            } else if (batteryLevel == 100) {
                batteryIconRes = R.drawable.ic_battery_full_black_24dp;
                updateDeviceState();
            }
        }
    };

    /**
     * Redraws the header from the static icon choices. An empty stored DEVICE_ADDRESS means
     * nothing is bound, so it shows the bind prompt and clears the percentage instead of drawing
     * icons.
     */
    public static void updateDeviceState() {
        if (deviceStateText != null) {
            if ("".equals(PrefsManager.getInstance().getString("DEVICE_ADDRESS", ""))) {
                deviceStateText.setText("点击绑定");
                batteryText.setText("");
                deviceStateText.setCompoundDrawables(null, null, null, null);
            } else {
                deviceStateText.setText("");
                // Puts the Bluetooth icon on the left and the battery icon on the right, with the
                // state text cleared.
                deviceStateText.setCompoundDrawablesWithIntrinsicBounds(activeInstance.getResources().getDrawable(bluetoothIconRes)
                        , null
                        , activeInstance.getResources().getDrawable(batteryIconRes)
                        , null
                );
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before any other setup so updateDeviceState can resolve drawables as soon as the
        // views exist.
        activeInstance = this;
        super.onCreate(savedInstanceState);
        AppUtil.initActivity(this);
        if (savedInstanceState != null) {
            Log.d("SongListActivity", "onCreate has savedInstanceState!");
        }
        setContentView(R.layout.activity_song_list);
        initViews();
        ((InitApplication) getApplication()).initialize();
        ((InitApplication) getApplication()).prepare();
        //检测更新
        checkForUpdate();
        // Forwards connection changes to the song-list page; it is registered in onResume and
        // unregistered in onPause, so only a visible activity receives them.
        connectionListener = new ConnectionObserver() {
            @Override
            public void onConnectionChanged(boolean connected, int bondState) {
                ((NetSongListFragment2) netSongListFragment).onConnectionChanged(connected, bondState);
            }
        };
    }

    private void initViews() {
        tabButtonSongs = (Button) findViewById(R.id.tap_1);
        tabButtonVideos = (Button) findViewById(R.id.tap_3);
        viewPager = (ViewPager) findViewById(R.id.vPager);
        deviceStateText = (TextView) findViewById(R.id.text_device_state);
        batteryText = (TextView) findViewById(R.id.text_bat_num);
        //为viewpager添加fragments
        fragments = new ArrayList<Fragment>();
        netSongListFragment = new NetSongListFragment2();
        fragments.add(netSongListFragment);
        videoListFragment = new VideoListFragment();
        fragments.add(videoListFragment);
        // Page 0 is the song list and page 1 the videos; onPageSelected and onClick rely on this
        // order.
        viewPager.setAdapter(new MyFragmentPagerAdapter(getSupportFragmentManager(), fragments));
        //设置viewPager的监听事件
        viewPager.setOnPageChangeListener(this);
        // The limit exceeds the page count, which keeps both fragments alive so the casts to their
        // concrete types keep reaching the same instances.
        viewPager.setOffscreenPageLimit(3);
        viewPager.setCurrentItem(0);
        tabButtonSongs.setOnClickListener(this);
        tabButtonVideos.setOnClickListener(this);
        deviceStateText.setOnTouchListener(touchListener);
        // Both views share one TouchHandler instance.
        findViewById(R.id.searchButton).setOnTouchListener(touchListener);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int index) {
        // Swaps the tab icons to mark the selected page; returning to the songs page also
        // refreshes the video list.
        if (index == 0) {
            tabButtonSongs.setCompoundDrawables(null, AppUtil.getBoundedDrawable(this, R.drawable.song_list_tap_12), null, null);
            tabButtonVideos.setCompoundDrawables(null, AppUtil.getBoundedDrawable(this, R.drawable.song_list_tap_31), null, null);
            ((VideoListFragment) videoListFragment).refresh();
        } else if (index == 1) {
            tabButtonSongs.setCompoundDrawables(null, AppUtil.getBoundedDrawable(this, R.drawable.song_list_tap_11), null, null);
            tabButtonVideos.setCompoundDrawables(null, AppUtil.getBoundedDrawable(this, R.drawable.song_list_tap_32), null, null);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    public void settingClick(View v) {
        Intent intent = new Intent(this, SettingActivity.class);
        startActivity(intent);
    }

    public void searchClick(View v) {
        Intent intent = new Intent(this, SearchActivity.class);
        startActivity(intent);
    }

    /**
     * Makes onResume open the bonding screen at most once per activity instance.
     */
    boolean bondRequested = false;

    //计时器，退出时要使用
    long tempTime = 0L;
    //是否强制退出，主要防止重复点击
    boolean exitRequested = false;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 监听单机返回键事件
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            // Once an exit has started, further back presses are swallowed until finish runs.
            if (exitRequested) {
                return true;
            }
            //连按两次为退出
            if (System.currentTimeMillis() - tempTime < 1500) {
                exitRequested = true;
                // The same command is sent to the device twice before closing.
                DeviceConnection.getInstance().send(CommandBuilder.build(1, 0x0F));
                DeviceConnection.getInstance().send(CommandBuilder.build(1, 0x0F));
                AppUtil.showToast(context, getString(R.string.app_exit));
                // finish runs 500 ms later on the main thread, and onDestroy then disconnects the
                // device.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                }, 500);
            } else {
                //提示一下
                AppUtil.showToast(context, getString(R.string.app_exit_hint));
                tempTime = System.currentTimeMillis();
            }
            return true; //拦截
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {
        // The tab buttons tap_1 and tap_3 map to pages 0 and 1 respectively.
        switch (v.getId()) {
            case R.id.tap_1:
                viewPager.setCurrentItem(0, true);
                break;
            case R.id.tap_3:
                viewPager.setCurrentItem(1, true);
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Disconnects before super.onDestroy and before the statics are cleared; once
        // deviceStateText is null, updateDeviceState does nothing.
        batteryCheckRunning = false;
        DeviceConnection.getInstance().setEnabled(false);
        DeviceConnection.getInstance().disconnect();
        super.onDestroy();
        deviceStateText = null;
        batteryText = null;
        activeInstance = null;
        AppCleaner.clean(getApplicationContext());
        AdviceUploader.clearCache();//清除运行时缓存
    }

    TouchHandler touchListener = new TouchHandler();

    @Override
    public void onPause() {
        // Stops connection-change delivery while the activity is hidden; onResume registers the
        // listener again.
        paused = true;
        super.onPause();
        ConnectionObserver.unregister(this, connectionListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        paused = false;
        //更新界面各种状态
        if (DeviceConnection.getInstance() != null) {
            // The callback is reattached on every resume, so whichever activity resumed last
            // receives device events.
            DeviceConnection.getInstance().setCallback(deviceCallback);
            int connectionState = DeviceConnection.getInstance().getState();
            if (connectionState != BluetoothProfile.STATE_CONNECTED) {
                // When not connected, it tries a bonded device. A false result means there is no
                // bond record, so the bonding screen opens once; otherwise a searching toast is
                // shown.
                if (!DeviceConnection.getInstance().searchBondedDevice(true)) {
                    //没有配对记录，去搜索设备
                    if (!bondRequested) {
                        bondRequested = true;
                        startActivity(new Intent(this, BondDeviceActivity.class));
                    }
                } else {
                    AppUtil.showToast(context, getString(R.string.device_searching));
                }
            }
            // Battery polling starts only when the device is already connected at resume time.
            if (connectionState == BluetoothProfile.STATE_CONNECTED) {
                startBatteryCheck();
            }
            // The values follow BluetoothProfile: 0 disconnected, 1 connecting, 2 connected. Any
            // other state leaves the icon unchanged.
            switch (connectionState) {
                case 0: //未连接
                    bluetoothIconRes = R.drawable.ic_bluetooth_disabled_black_24dp;
                    updateDeviceState();
                    break;
                case 1: //搜索中
                    bluetoothIconRes = R.drawable.ic_bluetooth_searching_black_24dp;
                    updateDeviceState();
                    break;
                case 2: //已连接
                    bluetoothIconRes = R.drawable.ic_bluetooth_connected_black_24dp;
                    updateDeviceState();
                    break;
            }
        }
        //注册连接状态回掉
        ConnectionObserver.register(this, connectionListener);
    }

    Thread batteryThread;
    boolean batteryCheckRunning = true;

    /**
     * Runs at most one polling thread; a call while that thread is still alive starts nothing new.
     */
    public void startBatteryCheck() {
        batteryCheckRunning = true;
        if (batteryThread == null || !batteryThread.isAlive()) {
            batteryThread = new Thread(
                    new Runnable() {
                        private void pause(long time) {
                            try {
                                Thread.sleep(time);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }

                        public void run() {
                            DeviceConnection conn = DeviceConnection.getInstance();
                            // Reset to -1 so the second phase can tell when a real report has
                            // arrived through onBatteryLevel.
                            batteryLevel = -1;
                            if (conn.getState() != BluetoothProfile.STATE_CONNECTED) {
                                return;
                            }

                            //先获取当前电压
                            final byte[] command = CommandBuilder.build(1, 0xcc);

                            // First phase: sends the command built from 0xcc up to three times,
                            // 200 ms apart, or only once if updateChecked is already true.
                            pause(200);
                            int iCount = 0;
                            //开始获取电压检测数据
                            while (conn.getState() == BluetoothProfile.STATE_CONNECTED) {
                                if (conn.send(command)) {
                                    //结果会通过回调返回
                                    pause(200);
                                }
                                iCount++;
                                // iCount reaches 3 after the third send, so with updateChecked
                                // false the loop sends three times before moving on.
                                if (updateChecked || iCount > 2) {
                                    //再发送0xcb命令，直到收到电量或超过重试次数
                                    final byte[] stopCommand = CommandBuilder.build(1, 0xcb);
                                    int iCount2 = 0;
                                    // Second phase: sends the command built from 0xcb every 200 ms
                                    // until batteryLevel is no longer -1 or three sends have gone
                                    // out, then both loops end; a lost connection ends them too.
                                    while (conn.getState() == BluetoothProfile.STATE_CONNECTED) {
                                        if (conn.send(stopCommand)) {
                                            //结果会通过回调返回
                                            pause(200);
                                        }

                                        iCount2++;
                                        if (batteryLevel != -1 || iCount2 > 2) {
                                            batteryCheckRunning = false;
                                            break;
                                        }
                                    }
                                    break;
                                }
                            }

                        }
                    });
            batteryThread.setName("电量检测线程");
            batteryThread.start();

        }

    }


    ////////////////////下面是为了更新功能设置的
    private void showConfirmDialog(String message, View.OnClickListener positiveListener, View.OnClickListener negativeListener) {
        // Builds the dialog once; later calls reuse it and replace the message and both listeners.
        if (confirmDialog == null) {
            confirmDialog = new ConfirmDialog(context)
                .setTitle(getString(R.string.activity_welcome_dialog_download_title))
                .setMessage(message)
                .setPositiveButton(getString(R.string.activity_welcome_dialog_button_yes), positiveListener)
                .setNegativeButton(getString(R.string.activity_welcome_dialog_button_no), negativeListener);
        }
        confirmDialog.setMessage(message).setPositiveButton(null, positiveListener).setNegativeButton(null, negativeListener);
        confirmDialog.show();
    }

    /**
     * Set by the first firmware report and also read by the polling thread on another thread.
     */
    boolean updateChecked = false;

    /**
     * Runs the network requests off the main thread; any exception, including a failed request or
     * malformed JSON, shows the failure toast.
     */
    private void checkForUpdate() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    //获取升级信息
                    final String apkUpdateInfo = AdviceSender.getInstance().getUpdateApk();
                    final String binUpdateInfo = AdviceSender.getInstance().getUpdateHex();
                    //读取JSON
                    final JSONArray versionArray = new JSONArray(apkUpdateInfo);
                    // Kept for onFirmwareVersion, which compares it once the device reports its
                    // firmware.
                    updateBinInfo = new JSONArray(binUpdateInfo);
                    //获取当前版本号
                    int currentVer = AppVersionInfo.getVersionCode(context);
                    String currentVerStr = AppVersionInfo.getVersionName(context);
                    //获取新版本号
                    String verStr = versionArray.getJSONObject(0).getString("version");
                    int verInt = 0;
                    try {
                        verInt = Integer.valueOf(verStr);
                    } catch (NumberFormatException ignored) {
                    }
                    //新版本号与当前版本号做比较
                    if (verInt > currentVer || verInt == 0 && verStr.compareTo(currentVerStr) > 0) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                //弹出对话框提示
                                try {
                                    showConfirmDialog(String.format(getString(R.string.update_msg), versionArray.getJSONObject(0).getString("comment")), new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            try {
                                                Intent intent = new Intent(context, DownloadService.class);
                                                // Unlike the firmware prompt, this intent carries no
                                                // urlType extra.
                                                intent.putExtra("downloadUrl", versionArray.getJSONObject(0).getString("url"));
                                                if (startService(intent) != null) {
                                                    AppUtil.showToast(context, getString(R.string.downloading));
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                            confirmDialog.getDialog().cancel();
                                        }
                                    }, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            confirmDialog.getDialog().cancel();
                                        }
                                    });
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                //提示无需更新
                                AppUtil.showToast(context, getString(R.string.version_check_latest));
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            //版本信息检查失败
                            AppUtil.showToast(context, getString(R.string.version_check_failed));                        }
                    });
                }
            }
        }).start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results go straight to the song-list fragment without calling super.
        netSongListFragment.onActivityResult(requestCode, resultCode, data);
    }

    public void bondClick(View v) {
        // With no stored address the bonding screen opens; otherwise the rebond dialog from
        // SettingActivity is shown.
        String address = PrefsManager.getInstance().getString("DEVICE_ADDRESS", "");
        if (address.equals("")) {
            startActivity(new Intent(this, BondDeviceActivity.class));
        } else {
            SettingActivity.showRebondDialog(this);
        }
    }
}
