/*
 * Runs the main screen: a two-page pager (song list at index 0, video list at 1) with tab buttons,
 * and a header showing the paired device's Bluetooth link and battery. Static fields hold the
 * instance, the header views and the chosen icon ids, so setDeviceState and refreshDeviceState can
 * be called statically; onCreate sets them and onDestroy clears them. onResume registers
 * batteryListener with BluetoothService and then starts auto-connect or opens the bond screen.
 * While connected, checkBattery's thread writes query packets and polls fields that the listener
 * fills: onLevel sets updateChecked and checks the firmware info fetched by checkUpdate, and
 * onSignal stores the battery level. A double back press exits.
 */
package com.renralin.activity;

import app.utils.init.InitApplication;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.renralin.adapter.MyFragmentPagerAdapter;
import com.renralin.fragment.NetSongListFragment2;
import com.renralin.fragment.VideoListFragment;
import com.renralin.music.R;
import com.renralin.server.BluetoothService;
import com.renralin.server.DownloadService;
import com.renralin.util.CommonUtils;
import com.renralin.util.PacketHandler;
import com.renralin.util.PacketProtocol;
import com.renralin.util.SettingsStore;
import com.renralin.util.TouchAlphaListener;
import com.renralin.util.net.SqlApiClient;

import java.util.ArrayList;

import org.common.app.util.version.AppVersionInfo;
import org.json.JSONArray;
import org.json.JSONException;

public class SongListActivity extends AppCompatActivity implements ViewPager.OnPageChangeListener, View.OnClickListener {

    private Button tab1Button, tab3Button ;
    private ViewPager viewPager;
    private Fragment songListFragment;
    private Fragment videoListFragment;
    private ArrayList<Fragment> fragments;
    private Context context = this;
    /**
     * Static so the static methods can update the header; set in initViews and set to null in
     * onDestroy, after which setDeviceState and refreshDeviceState do nothing.
     */
    private static TextView deviceStateView;
    private static TextView batteryText;
    /**
     * Written by onSignal, clamped to 0..100, and set to -1 by the battery thread, which treats
     * any other value as a received reading.
     */
    private int batteryLevel = 0;
    /**
     * Assigned at the start of onCreate, before deviceStateView, and cleared with it in onDestroy,
     * so a non-null deviceStateView means instance can be used.
     */
    private static SongListActivity instance;
    /**
     * Icon choices persist between calls; batteryRunnable, setDeviceState and onResume change
     * them, and refreshDeviceState draws whatever they hold.
     */
    private static int batteryIconRes = R.drawable.ic_battery_unknown_black_24dp;
    private static int bluetoothIconRes = R.drawable.ic_bluetooth_disabled_black_24dp;
    Thread batteryThread;
    private boolean paused = false;
    TouchAlphaListener touchListener = new TouchAlphaListener();
    /**
     * Time of the last back press that showed the exit hint; it starts at 0, so the first press
     * only shows the hint.
     */
    long lastBackPressTime = 0;
    /**
     * Once set, further back presses are swallowed during the 500 ms before finish.
     */
    boolean exiting = false;

    /**
     * Keeps onResume from opening the bond screen more than once for this activity instance.
     */
    boolean bondDialogShown = false;


    /**
     * Registered with BluetoothService in onResume; only onSignal and onLevel act, and the other
     * callbacks ignore their input.
     */
    PacketHandler batteryListener = new PacketHandler(SongListActivity.this) {
        @Override
        public void onSignal(int level) {
            // Clamps the reading so batteryRunnable always hits a branch: 120 becomes 100 and -5
            // becomes 0. It also replaces the thread's -1 marker, which ends the thread's battery
            // loop.
            batteryLevel = level;
            if (batteryLevel < 0)
                batteryLevel = 0;
            if (batteryLevel > 100)
                batteryLevel = 100;
            // The update touches views, so it is handed to the UI thread.
            runOnUiThread(batteryRunnable);

        }

        @Override
        public void onPairValue(int type, int value) {

        }

        @Override
        public void onTripleValue(int c1, int c2, int c3) {

        }

        @Override
        public void onLevel(int level) {
            // Only the first call per activity instance does anything; setting updateChecked also
            // lets the battery thread move from its first query to the battery query.
            if (updateChecked) {
                return;
            }
            updateChecked = true;
            // If checkUpdate has not yet parsed the firmware info, no comparison happens, and the
            // flag keeps later calls from trying again.
            if (updateInfo != null) {
                try {
                    // The server's version string must parse as an int: "12" against a reported 10
                    // shows the firmware dialog, while a non-numeric string throws and is only
                    // logged.
                    int verBin = Integer.valueOf(updateInfo.getJSONObject(0).getString("version"));
                    if (verBin > level) {
                        showBinUpdateDialog();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }

        @Override
        public void onDeviceReset() {

        }

        @Override
        public void onStatus(int code) {

        }
    };

    /**
     * Maps the level to an icon by lower bounds: 0-19 gives the alert icon, 20-29 the 20 icon,
     * 30-49 the 30 icon, and so on up to exactly 100 for full. For example, 45 picks the 30 icon.
     * Because onSignal clamps, every value lands in a branch.
     */
    Runnable batteryRunnable = new Runnable() {
        @Override
        public void run() {
            batteryText.setText(batteryLevel + "%");
            if (batteryLevel < 20) {
                batteryIconRes = R.drawable.ic_battery_alert_black_24dp;
                refreshDeviceState();
            } else if (batteryLevel < 30) {
                batteryIconRes = R.drawable.ic_battery_20_black_24dp;
                refreshDeviceState();
            } else if (batteryLevel < 50) {
                batteryIconRes = R.drawable.ic_battery_30_black_24dp;
                refreshDeviceState();
            } else if (batteryLevel < 60) {
                batteryIconRes = R.drawable.ic_battery_50_black_24dp;
                refreshDeviceState();
            } else if (batteryLevel < 80) {
                batteryIconRes = R.drawable.ic_battery_60_black_24dp;
                refreshDeviceState();
            } else if (batteryLevel < 90) {
                batteryIconRes = R.drawable.ic_battery_80_black_24dp;
                refreshDeviceState();
            } else if (batteryLevel < 100) {
                batteryIconRes = R.drawable.ic_battery_90_black_24dp;
                refreshDeviceState();
            } else if (batteryLevel == 100) {
                batteryIconRes = R.drawable.ic_battery_full_black_24dp;
                refreshDeviceState();
            }
        }
    };
    boolean running = true;
    /**
     * Set by onLevel and read by the battery thread, which uses it to end its first query loop.
     */
    boolean updateChecked = false;

    /**
     * With no saved device address, it shows the bind prompt and clears the battery text and the
     * icons. Otherwise it clears the text and draws the Bluetooth icon on the left and the battery
     * icon on the right.
     */
    public static void refreshDeviceState() {
        if (deviceStateView != null) {
            if ("".equals(SettingsStore.getInstance().getString("DEVICE_ADDRESS", ""))) {
                deviceStateView.setText("点击绑定");
                batteryText.setText("");
                deviceStateView.setCompoundDrawables(null, null, null, null);
            } else {
                deviceStateView.setText("");
                deviceStateView.setCompoundDrawablesWithIntrinsicBounds(
                        instance.getResources().getDrawable(bluetoothIconRes), null,
                        instance.getResources().getDrawable(batteryIconRes), null);
            }
        }
    }

    /**
     * Returns early while no header view exists, which also guards the uses of instance. Each
     * handled state resets the battery text and icon to unknown before redrawing. States 1 and 3
     * show the searching icon and open the link screen; state 2 shows the connected icon, starts
     * the battery check and opens the link screen. Other values are ignored.
     */
    public static void setDeviceState(int state) {
        if (null == deviceStateView)
            return;

        switch (state) {
            case 0:
                batteryText.setText("——");
                bluetoothIconRes = R.drawable.ic_bluetooth_disabled_black_24dp;
                batteryIconRes = R.drawable.ic_battery_unknown_black_24dp;
                refreshDeviceState();
                break;
            case 1:
                batteryText.setText("——");
                bluetoothIconRes = R.drawable.ic_bluetooth_searching_black_24dp;
                batteryIconRes = R.drawable.ic_battery_unknown_black_24dp;
                refreshDeviceState();
                instance.startLinkDevice(119, true);
                break;
            case 2:
                batteryText.setText("——");
                bluetoothIconRes = R.drawable.ic_bluetooth_connected_black_24dp;
                batteryIconRes = R.drawable.ic_battery_unknown_black_24dp;
                refreshDeviceState();
                // checkBattery starts its own thread, so this returns at once.
                instance.checkBattery();
                instance.startLinkDevice(17, false);
                break;
            case 3:
                batteryText.setText("——");
                bluetoothIconRes = R.drawable.ic_bluetooth_searching_black_24dp;
                batteryIconRes = R.drawable.ic_battery_unknown_black_24dp;
                refreshDeviceState();
                instance.startLinkDevice(3, true);
                break;
            default:
                break;
        }
    }

    /**
     * instance is set first, but static callers still do nothing until initViews assigns
     * deviceStateView.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        instance = this;
        super.onCreate(savedInstanceState);

        CommonUtils.enterImmersiveMode(this);

        if (savedInstanceState != null) {
            Log.d("SongListActivity", "onCreate has savedInstanceState!");
        }

        setContentView(R.layout.activity_song_list);

        // Must run before any header update, because the static methods need the views it assigns.
        initViews();
        ((InitApplication)getApplication()).showNotification();
        ((InitApplication)getApplication()).onNotificationUpdated();

        // Starts the update fetch on its own thread; its results come back later through
        // runOnUiThread.
        checkUpdate();

        // The guide opens on every launch while the setting is true, which is also the default
        // when the setting is absent.
        if (SettingsStore.getInstance().getBoolean("GuideActivityShow", true))
        {
            startActivity(new Intent(this, GuideActivity.class));
        }

    }

    private void initViews() {


        tab1Button = (Button) findViewById(R.id.tap_1);
        tab3Button = (Button) findViewById(R.id.tap_3);
        viewPager = (ViewPager) findViewById(R.id.vPager);
        deviceStateView = (TextView) findViewById(R.id.text_device_state);
        batteryText = (TextView) findViewById(R.id.text_bat_num);


        // Page indexes follow the add order here: 0 is the song list and 1 the video list.
        // onPageSelected, onClick and the VideoListFragment cast rely on this.
        fragments = new ArrayList<>();
        songListFragment = new NetSongListFragment2();
        fragments.add(songListFragment);
        videoListFragment = new VideoListFragment();
        fragments.add(videoListFragment);


        MyFragmentPagerAdapter myFragmentPagerAdapter = new MyFragmentPagerAdapter(getSupportFragmentManager(), fragments);
        viewPager.setAdapter(myFragmentPagerAdapter);
        viewPager.setOnPageChangeListener(this);
        // The limit of 3 exceeds the two pages, so both fragments stay alive. onPageSelected
        // relies on this when it calls pauseCurrent on the video fragment.
        viewPager.setOffscreenPageLimit(3);
        viewPager.setCurrentItem(0);


        tab1Button.setOnClickListener(this);
        tab3Button.setOnClickListener(this);


        deviceStateView .setOnTouchListener(touchListener);
        findViewById(R.id.searchButton).setOnTouchListener(touchListener);


    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Swaps both tabs' icons by position; only the switch to page 0 calls into the video
        // fragment.
        if (position == 0) {
            //update tab selected status
            tab1Button.setCompoundDrawables(null,CommonUtils.loadDrawable(this,R.drawable.song_list_tap_12),null,null);
            tab3Button.setCompoundDrawables(null,CommonUtils.loadDrawable(this,R.drawable.song_list_tap_31),null,null);
            ((VideoListFragment) videoListFragment).pauseCurrent();
        } else if (position == 1) {
            //update tab selected status
            tab1Button.setCompoundDrawables(null,CommonUtils.loadDrawable(this,R.drawable.song_list_tap_11),null,null);
            tab3Button.setCompoundDrawables(null,CommonUtils.loadDrawable(this,R.drawable.song_list_tap_32),null,null);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    public void settingClick(View view){

        Intent intent = new Intent(this,SettingActivity.class);
        startActivity(intent);
    }

    public void searchClick(View view){
        Intent intent = new Intent(this,SearchActivity.class);
        startActivity(intent);
    }

    /**
     * Back needs two presses within 1500 ms. A press at 0 ms shows the hint and a second press at
     * 1000 ms starts exiting, while a second press at 2000 ms only shows the hint again and
     * restarts the window. Other keys go to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (exiting)
                return true;
            if (System.currentTimeMillis() - lastBackPressTime < 1500) {
                exiting = true;

                // The same packet is written twice before exiting, and the results of the writes
                // are not checked.
                BluetoothService.getInstance().write(PacketProtocol.buildPacket(1, 15));
                BluetoothService.getInstance().write(PacketProtocol.buildPacket(1, 15));

                CommonUtils.showToast(context, getString(R.string.app_exit));
                // finish runs 500 ms later, and onDestroy then ends the process.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        SongListActivity.this.finish();
                    }
                }, 500);//让handler将线程推迟一段时间执行

            } else {
                CommonUtils.showToast(context, getString(R.string.app_exit_hint));
                lastBackPressTime = System.currentTimeMillis();
            }

            // Back is always consumed, so the default back handling never runs.
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tap_1:
                // Animated switch; onPageSelected then updates the tab icons.
                viewPager.setCurrentItem(0, true);
                break;
            case R.id.tap_3:
                viewPager.setCurrentItem(1, true);
                break;
            default:
                break;
        }
    }

    /**
     * Tears down in order: first the status receiver, then auto-reconnect, then the Bluetooth
     * link. It then clears the statics so later static calls do nothing.
     */
    @Override
    protected void onDestroy() {
        running = false;
        ((InitApplication)getApplication()).unregisterStatusReceiver();
        BluetoothService.getInstance().setAutoReconnect(false);
        BluetoothService.getInstance().disconnect();
        super.onDestroy();
        deviceStateView = null;
        batteryText = null;
        instance = null;

        // Ends the whole app process, so nothing after this call runs.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    protected void onPause() {
        paused = true;
        super.onPause();
    }

    /**
     * Runs on every return to this screen. It re-registers the listener, tries auto-connect when
     * not connected and starts the battery check when connected. It then sets the Bluetooth icon
     * from the service state.
     */
    @Override
    protected void onResume() {
        super.onResume();

        paused = false;

        if (BluetoothService.getInstance() != null) {

            BluetoothService.getInstance().setValueListener(batteryListener);
            int serviceState = BluetoothService.getInstance().getState();
            if (serviceState != BluetoothService.STATE_CONNECTED) {
                // When auto-connect cannot start, the bond screen opens, but only the first time;
                // when it can start, a searching toast appears.
                if (!BluetoothService.getInstance().autoConnect(true)) {
                    if (!bondDialogShown) {
                        bondDialogShown = true;
                        startActivity(new Intent(this, BondDeviceActivity.class));
                    }
                } else {
                    CommonUtils.showToast(context, getString(R.string.device_searching));
                }
            }
            if (serviceState == BluetoothService.STATE_CONNECTED) {
                checkBattery();
            }
            // States other than 0, 1 and 2 leave the Bluetooth icon unchanged.
            switch (serviceState) {
                case 0:
                    bluetoothIconRes = R.drawable.ic_bluetooth_disabled_black_24dp;
                    refreshDeviceState();
                    break;
                case 1:
                    bluetoothIconRes = R.drawable.ic_bluetooth_searching_black_24dp;
                    refreshDeviceState();
                    break;
                case 2:
                    bluetoothIconRes = R.drawable.ic_bluetooth_connected_black_24dp;
                    refreshDeviceState();
                    break;
            }

        }
    }

    /**
     * Keeps one checker thread: a call while one is alive returns at once. The thread writes
     * packet 204 until updateChecked is set or three tries pass. It then writes packet 203 until a
     * battery level arrives or three more tries pass, waiting 200 ms after each successful write.
     * With no answers that takes about 200 + 6 × 200 = 1400 ms, and a lost connection ends either
     * loop.
     */
    public void checkBattery() {
        running = true;
        if (batteryThread != null && batteryThread.isAlive()) {
            return;
        }

        batteryThread = new Thread(new Runnable() {
            private void sleepMillis(long millis) {
                try {
                    Thread.sleep(millis);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void run() {
                BluetoothService service = BluetoothService.getInstance();
                // Marks the level as unknown so the loop below can tell when onSignal has
                // answered.
                batteryLevel = -1;
                if (service.getState() != BluetoothService.STATE_CONNECTED) {
                    return;
                }
                int tries = 0;
                byte[] cmd = PacketProtocol.buildPacket(1, 204);
                sleepMillis(200);
                while (service.getState() == BluetoothService.STATE_CONNECTED) {
                    boolean ok = service.write(cmd);
                    if (ok) {
                        sleepMillis(200);
                    }
                    // A failed write skips the wait but still uses up a try.
                    if (updateChecked || (++tries) > 2) {
                        // then query the battery level until it is known or the tries run out
                        int batteryTries = 0;
                        byte[] batteryCmd = PacketProtocol.buildPacket(1, 203);
                        while (service.getState() == BluetoothService.STATE_CONNECTED) {
                            boolean sent = service.write(batteryCmd);
                            if (sent) {
                                sleepMillis(200);
                            }
                            if (batteryLevel != -1 || (++batteryTries) > 2) {
                                running = false;
                                return;
                            }
                        }
                        return;
                    }
                }
            }
        });
        batteryThread.setName("电量检测线程");
        batteryThread.start();

    }

    /**
     * Built once on first use and reused by both update paths.
     */
    private com.renralin.view.MessageDialog updateDialog;

    /**
     * One dialog is shared by app and firmware updates. The title is fixed when it is first built;
     * each call sets the message and the button listeners.
     */
    private void showUpdateDialog(String info, View.OnClickListener positive, View.OnClickListener negative) {
        if (updateDialog == null) {
            updateDialog = new com.renralin.view.MessageDialog(context).setTitle(getString(R.string.activity_welcome_dialog_download_title)).setMessage(info)
                    .setPositiveButton(getString(R.string.activity_welcome_dialog_button_yes), positive).setNegativeButton(getString(R.string.activity_welcome_dialog_button_no), negative);
        }
        // Runs on every call, including the first, so the dialog carries the latest message and
        // listeners.
        updateDialog.setMessage(info).setPositiveButton(null, positive).setNegativeButton(null, negative);
        updateDialog.show();
    }

    /**
     * Firmware update entries, of which only element 0 is used. Written by checkUpdate's thread
     * and read in onLevel and showBinUpdateDialog; stays null until the firmware response parses.
     */
    private JSONArray updateInfo;

    /**
     * Fetches the app and firmware update info off the UI thread. Any exception, whether from the
     * requests, the JSON parsing or a missing field, ends in the failure toast. The firmware array
     * is stored before the app version is checked, so it stays available even if later steps
     * throw.
     */
    private void checkUpdate() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String strUpdate = SqlApiClient.getInstance().getUpdateApk();
                    String strUpdateBin = SqlApiClient.getInstance().getUpdateHex();
                    final JSONArray jsonArray = new JSONArray(strUpdate);
                    updateInfo = new JSONArray(strUpdateBin);
                    int ver = AppVersionInfo.getVersionCode(SongListActivity.this.context);

                    int newVer = 0;
                    // Only the first entry of the app array is read.
                    String newName = jsonArray.getJSONObject(0).getString("version");

                    String oldName = AppVersionInfo.getVersionName(SongListActivity.this.context);
                    try {
                        newVer = Integer.valueOf(newName);
                    } catch (NumberFormatException e) {
                    }

                    // No update is offered when the code is not newer. A name that does not parse
                    // leaves newVer at 0, so the string comparison decides. For example, "2.0"
                    // against "1.9" compares greater, so the dialog shows.
                    if (newVer <= ver && (newVer != 0 || newName.compareTo(oldName) <= 0)) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                CommonUtils.showToast(context, getString(R.string.version_check_latest));
                            }
                        });
                    } else {

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Accepting starts DownloadService with the entry's url and
                                    // shows the downloading toast only when startService returns a
                                    // component. Either button closes the dialog.
                                    showUpdateDialog(String.format(getString(R.string.update_msg), jsonArray.getJSONObject(0).getString("comment")), new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            try {
                                                Intent intent = new Intent(context, DownloadService.class);
                                                intent.putExtra("downloadUrl", jsonArray.getJSONObject(0).getString("url"));
                                                if (startService(intent) != null) {
                                                    CommonUtils.showToast(context, getString(R.string.downloading));
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                            // Closes the dialog even when reading the url failed.
                                            updateDialog.getDialog().cancel();
                                        }
                                    }, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            updateDialog.getDialog().cancel();
                                        }
                                    });
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            CommonUtils.showToast(context, getString(R.string.version_check_failed));
                        }
                    });
                }

            }
        }).start();

    }

    /**
     * Follows the same flow as the app-update dialog, but reads updateInfo and adds urlType 1 to
     * the service intent. It posts to the UI thread because onLevel calls it from the listener.
     */
    private void showBinUpdateDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    showUpdateDialog(String.format(getString(R.string.update_bin_msg), updateInfo.getJSONObject(0).getString("comment")), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                Intent intent = new Intent(context, DownloadService.class);
                                intent.putExtra("downloadUrl", updateInfo.getJSONObject(0).getString("url"));
                                intent.putExtra("urlType", 1);
                                if (startService(intent) != null) {
                                    CommonUtils.showToast(context, getString(R.string.downloading));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            updateDialog.getDialog().cancel();
                        }
                    }, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            updateDialog.getDialog().cancel();
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Passes every result to the song list fragment only; super is not called.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        songListFragment.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Opens the link screen with the given state only while LinkDeviceActivity.running is true;
     * otherwise it returns without doing anything.
     */
    public void startLinkDevice(int deviceState, boolean reset) {

        if (!LinkDeviceActivity.running) {
            return;
        }
        Intent intent = new Intent(this, LinkDeviceActivity.class);
        intent.putExtra("DeviceState", deviceState);
        startActivity(intent);
    }

    /**
     * Without a saved address the bond screen opens; with one, SettingActivity's rebond dialog is
     * shown.
     */
    public void bondClick(View view) {
        if (SettingsStore.getInstance().getString("DEVICE_ADDRESS", "").equals("")) {
            startActivity(new Intent(this, BondDeviceActivity.class));
        } else {
            SettingActivity.showRebondDialog(this);
        }
    }
}
