/*
 * Runs three phases that hand off in a chain: startSearch scans and keeps the strongest matching
 * device, its timer calls startLink once an address is set, and the link timer calls startBond
 * once DeviceManager reports STATE_CONNECTED. The bonded flag, set through bondCallback, ends the
 * bond phase by saving the device and finishing. While the screen is open, toasts and auto-connect
 * are switched off and the current link is dropped; onDestroy stops every timer and the scan and
 * turns both back on.
 */
package com.renralin.music.ui;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import b.a.a.b.a_2;
import b.a.c.c_2;
import b.a.f.g;

import com.renralin.music.R;
import com.renralin.music.activity.LinkDeviceActivity;
import com.renralin.music.device.DeviceManager;
import com.renralin.music.util.DeviceListener;
import com.renralin.music.util.DialogUtils;
import com.renralin.music.util.ImageLoader;
import com.renralin.music.util.Logger;
import com.renralin.music.util.PrefsUtils;
import com.renralin.music.util.ToastUtil;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.concurrent.TimeUnit;

/**
 * Searches for an RenraLin device, connects, waits for bonding, then saves it for auto-connect.
 * Each phase is polled by its own timer and falls back to a new search after about 50 ticks.
 */
public class BluetoothSearchActivity extends BaseAppCompatActivity implements View.OnClickListener{

    private TextView statusText;
    /**
     * Set by the scan callback; null means no device yet, and startSearch resets it so the search
     * timer waits for a new result.
     */
    private String deviceAddress;
    private String deviceName;
    /**
     * Signal strength of the kept device; a later scan result replaces it only with a strictly
     * higher value.
     */
    private int deviceRssi;
    private ImageView deviceIcon;
    private BluetoothAdapter bluetoothAdapter;
    private c_2 searchTimer;
    private c_2 linkTimer;
    private c_2 bondTimer;
    private BluetoothDevice foundDevice;
    /**
     * When true, onDestroy sets LinkDeviceActivity.keepLinking back to true; initViews sets it
     * false when keepLinking was unset on entry.
     */
    private boolean restoreLinkOnExit = true;
    /**
     * Set from bondCallback.onBonded and read by the bond timer.
     */
    private boolean bonded;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bluetooth_search);
        initViews();

    }

    private void initViews() {
        statusText = (TextView) findViewById(R.id.blue_tips);
        deviceIcon = (ImageView) findViewById(R.id.blue_device_first);
        SimpleDraweeView connectAnim = (SimpleDraweeView) findViewById(R.id.connect_anim);
        ImageLoader.loadAnimatedResource(connectAnim, R.drawable.blue_tooth_connect);
        findViewById(R.id.back).setOnClickListener(this);
        // Toasts are muted for this screen; onDestroy turns them back on.
        ToastUtil.enabled = false;
        // A set keepLinking flag is cleared for the stay and restored on exit; an unset one stays
        // unset.
        if(LinkDeviceActivity.keepLinking) {
            LinkDeviceActivity.keepLinking = false;
        }else {
            restoreLinkOnExit = false;
        }
        checkAdapter();

    }

    private void checkAdapter() {
            //检查连接服务
            Intent intent = getIntent();
            // With the UartService extra set the screen closes before the adapter is fetched,
            // which is why onDestroy checks bluetoothAdapter for null.
            if(intent.getBooleanExtra("UartService", false)) {
                finish();
                return;
            }else {
                BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                bluetoothAdapter = manager.getAdapter();
                if (bluetoothAdapter == null) {
                    ToastUtil.show(this, getString(R.string.activity_welcome_ble_not_support));
                    finish();
                    return;
                }
            }
            // Auto-connect is turned off and the current link dropped before scanning; onDestroy
            // turns auto-connect back on.
            if(DeviceManager.getInstance() != null) {
                DeviceManager.getInstance().setAutoConnect(false);
                DeviceManager.getInstance().disconnect();
            }

            startSearch();


    }

    @Override
    public void onResume() {
        super.onResume();
    }


    private void startSearch() {
        // Clearing the address first lets the search timer tell a fresh result from the previous
        // round.
        deviceAddress = null;
        disposeSubscription(searchTimer);
        DeviceManager.getInstance().disconnect();
        statusText.setText(getString(R.string.activity_bond_device_searching_hint));
        bluetoothAdapter.startLeScan(leScanCallback);
        searchTimer = b.a.ab.a(0L, 200L, TimeUnit.MILLISECONDS).a(a_2.a()).j(new g() {
            @Override
            public void accept(Object o) throws Exception {
                onTick((Long) o);
            }

            public void onTick(Long tick) throws Exception {
                Logger.log("blue search ui accept " + tick);
                // A found address ends the search: the scan stops, linking starts, and this timer
                // is disposed.
                if(!TextUtils.isEmpty(deviceAddress)) {
                    bluetoothAdapter.stopLeScan(leScanCallback);
                    startLink();
                    disposeSubscription(searchTimer);
                }else {
                    // Ticks 0 to 49 keep searching; at tick 50 with no device the timer is
                    // disposed and a retry dialog offers a new search.
                    if(tick < 50) {
                        statusText.setText(getString(R.string.activity_bond_device_search_result));
                    }else {
                        disposeSubscription(searchTimer);
                        DialogUtils.showRetryDialog(BluetoothSearchActivity.this, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                               startSearch();
                            }
                        });
                    }
                }
            }
        });
    }

    private final BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {

        @Override
        public void onLeScan(final BluetoothDevice bluetoothDevice, final int rssi, byte[] scanRecord) {
            // Only devices whose name contains "RenraLin" count; unnamed ones are skipped.
            if(TextUtils.isEmpty(bluetoothDevice.getName()) || !bluetoothDevice.getName().contains("RenraLin")) {
                return;
            }
            // Scan results are handed to the UI thread, so the device fields and icon are only
            // changed there.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The first match is kept; a later one replaces it only with a stronger
                    // signal, e.g. -70 then -60 switches, while -60 then -60 keeps the first.
                    if(deviceAddress == null) {
                        foundDevice = bluetoothDevice;
                        deviceAddress = bluetoothDevice.getAddress();
                        deviceName = bluetoothDevice.getName();
                        deviceRssi = rssi;
                        deviceIcon.setVisibility(View.VISIBLE);
                    } else if(rssi > deviceRssi) {
                        foundDevice = bluetoothDevice;
                        deviceAddress = bluetoothDevice.getAddress();
                        deviceName = bluetoothDevice.getName();
                        deviceRssi = rssi;
                        deviceIcon.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    };

    private void startLink() {
        disposeSubscription(linkTimer);
        // bondCallback is installed before connecting, and the other listener is cleared for this
        // screen.
        DeviceManager.getInstance().setDeviceListener(bondCallback);
        DeviceManager.getInstance().setListener(null);
        DeviceManager.getInstance().connect(foundDevice, false);
        // Waits for STATE_CONNECTED, then moves to bonding; after tick 50 the search starts over.
        linkTimer = b.a.ab.a(0L, 200L, TimeUnit.MILLISECONDS).a(a_2.a()).j(new g() {
            @Override
            public void accept(Object o) throws Exception {
                onTick((Long) o);
            }

            public void onTick(Long tick) throws Exception {
                Logger.log("blue link ui accept " + tick);
                if(DeviceManager.getInstance().getState() == BluetoothProfile.STATE_CONNECTED) {
                    startBond();
                    disposeSubscription(linkTimer);
                }else {
                    // The link gets ticks 0 to 50; the 51st unconnected tick drops back to a fresh
                    // search.
                    if(tick > 50) {
                        disposeSubscription(linkTimer);
                        startSearch();
                    }else {
                        // Integer countdown: tick 0 shows 10, tick 7 shows 10 - 1400/1000 = 9,
                        // tick 50 shows 0.
                        statusText.setText("正在连接（" + (10 - tick * 200 / 1000 ) +"s)...");
                    }
                }
            }
        });
    }

    /**
     * Only onBonded acts here, setting the flag before super.onBonded runs; the other events are
     * ignored.
     */
    private DeviceListener bondCallback = new DeviceListener(this){

        @Override
        public void onConnected() {

        }

        @Override
        public void onBonded() {
            bonded = true;
            super.onBonded();
        }

        @Override
        public void onRssi(int rssi) {

        }

        @Override
        public void onData(int first, int second, int third) {

        }

        @Override
        public void onVoltage(int voltage, int fromVoltage) {

        }

        @Override
        public void onProgress(int completePercent) {

        }

        @Override
        public void onDistance(int distance) {

        }
    };

    private void startBond() {
        disposeSubscription(bondTimer);
        bondTimer = b.a.ab.a(0L, 200L, TimeUnit.MILLISECONDS).a(a_2.a()).j(new g() {
            @Override
            public void accept(Object o) throws Exception {
                onTick((Long) o);
            }

            public void onTick(Long tick) throws Exception {
                Logger.log("blue bond ui accept " + tick);

                // Bonding saves address and name, re-enables auto-connect, sends a local broadcast
                // with action "17", and closes the screen.
                if(bonded) {
                    disposeSubscription(bondTimer);
                    PrefsUtils.getInstance().saveDeviceAddress(deviceAddress);
                    PrefsUtils.getInstance().saveDeviceName(deviceName);
                    DeviceManager.getInstance().setAutoConnect(true);
                    Logger.log("发送广播");
                    Intent intent = new Intent("17");
                    LocalBroadcastManager.getInstance(BluetoothSearchActivity.this).sendBroadcast(intent);
                    ToastUtil.show(BluetoothSearchActivity.this, "下次打开拨片将自动连接");
                    finish();
                }
                else {
                    // Same limit and countdown as the link phase; the 51st unbonded tick restarts
                    // the search.
                    if(tick > 50) {
                        disposeSubscription(bondTimer);
                        startSearch();
                    }else {
                        statusText.setText("单击拨片（" + (10 - tick * 200 / 1000 ) +"s)...");
                    }
                }

            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
        }
    }

    /**
     * Null or already disposed subscriptions are skipped, so each phase can call this before
     * starting its own timer.
     */
    private void disposeSubscription(c_2 subscription) {
        if (subscription != null && !subscription.isDisposed()) {
            subscription.dispose();
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        disposeSubscription(linkTimer);
        disposeSubscription(searchTimer);
        disposeSubscription(bondTimer);
        // the scan keeps running otherwise when leaving before a device is found
        if (bluetoothAdapter != null) {
            bluetoothAdapter.stopLeScan(leScanCallback);
        }
        // Auto-connect and toasts are restored whether or not a device was bonded.
        DeviceManager.getInstance().setAutoConnect(true);
        ToastUtil.enabled = true;

        if (restoreLinkOnExit) {
            LinkDeviceActivity.keepLinking = true;
        }
    }
}
