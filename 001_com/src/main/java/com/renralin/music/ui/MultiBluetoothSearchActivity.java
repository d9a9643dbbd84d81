/*
 * Scans for Bluetooth LE devices whose advertised name contains a fixed marker, shows up to two
 * matches as tappable buttons, and hands the tapped device to DeviceManager while saving its
 * address and name in preferences. Scan results can arrive off the main thread, so they are posted
 * to the UI thread before foundDevices is touched, and the set is only ever changed there.
 * Connection progress arrives as local broadcasts with numeric action strings. The receiver is
 * registered before the scan starts and unregistered in onDestroy, and the "17" action closes the
 * screen.
 */
package com.renralin.music.ui;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.renralin.music.R;
import com.renralin.music.device.DeviceManager;
import com.renralin.music.util.ImageLoader;
import com.renralin.music.util.Logger;
import com.renralin.music.util.PrefsUtils;
import com.renralin.music.util.ToastUtil;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.HashSet;
import java.util.Iterator;

public class MultiBluetoothSearchActivity extends BaseAppCompatActivity implements View.OnClickListener {

    private TextView tipsView;
    private ImageView firstDeviceView;
    private ImageView secondDeviceView;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * A set, so repeated advertisements from the same device add no duplicates, since
     * BluetoothDevice equality is by address.
     */
    private HashSet<BluetoothDevice> foundDevices;
    /**
     * Set after the first non-empty update, so the "found" toast appears once per screen.
     */
    private boolean tipShown;

    private BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord) {
            // The name is checked for emptiness first because devices that advertise no name
            // report null.
            if (!TextUtils.isEmpty(bluetoothDevice.getName()) && bluetoothDevice.getName().contains("SmartPick")) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        foundDevices.add(bluetoothDevice);
                        updateDeviceList();
                    }
                });
            }
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bluetooth_search);
        initViews();
    }

    private void initViews() {
        tipsView = (TextView) findViewById(R.id.blue_tips);
        firstDeviceView = (ImageView) findViewById(R.id.blue_device_first);
        secondDeviceView = (ImageView) findViewById(R.id.blue_device_second);
        SimpleDraweeView draweeView = (SimpleDraweeView) findViewById(R.id.connect_anim);
        ImageLoader.loadResource(draweeView, R.drawable.blue_tooth_connect);
        findViewById(R.id.back).setOnClickListener(this);
        firstDeviceView.setOnClickListener(this);
        secondDeviceView.setOnClickListener(this);
        foundDevices = new HashSet<>();
        // The receiver is registered before startScan, which may finish() at once; onDestroy
        // unregisters it either way.
        LocalBroadcastManager.getInstance(this).registerReceiver(stateReceiver, createIntentFilter());
        startScan();
    }

    private BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Compares against the same literal codes that createIntentFilter registers. Several
            // codes have empty branches and produce no visible effect.
            if (action.equals("119")) {
                ToastUtil.show(context, getString(R.string.device_state_linking));

            } else if (action.equals("17")) {
                ToastUtil.show(context, getString(R.string.device_state_linked));
                finish();

            } else if (action.equals("34")) {
                ToastUtil.show(context, getString(R.string.device_state_linked_loss));

            } else if (action.equals("51")) {

            } else if (action.equals("68")) {

            } else if (action.equals("102")) {

            } else if (action.equals("3")) {


            }
        }
    };

    /**
     * 开始扫描设备
     */
    private void startScan() {
        //当已经有uartService之后就不扫描了
        if (getIntent().getBooleanExtra("UartService", false)) {
            finish();
            return;
        }
        ToastUtil.show(this, "开始搜索蓝牙设备");
        bluetoothAdapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // A null adapter means the device has no Bluetooth, so the screen shows a message and
        // closes.
        if (bluetoothAdapter == null) {
            ToastUtil.show(this, getString(R.string.activity_welcome_ble_not_support));
            finish();
            return;
        }
        tipsView.setText(getString(R.string.activity_bond_device_searching_hint));
        tipsView.setContentDescription(getString(R.string.activity_bond_device_searching_hint));
        bluetoothAdapter.startLeScan(scanCallback);
    }

    /**
     * Rebuilds the buttons from the whole set on every match. With three or more matches, only the
     * first two in the set's iteration order get a button, and that order can change between
     * updates.
     */
    private void updateDeviceList() {
        // Scan results always add to the set before calling here, so this branch only matters if
        // the method is called with nothing found.
        if (foundDevices.isEmpty()) {
            tipsView.setText(getString(R.string.activity_bond_device_searching_hint));
            tipsView.setContentDescription(getString(R.string.activity_bond_device_searching_hint));
            return;
        }
        if (!tipShown) {
            ToastUtil.show(this, "蓝牙设备已找到，点击上面白色按钮即可连接");
            tipShown = !tipShown;
        }
        tipsView.setText("点击上面的任意一个拨片进行连接");
        tipsView.setContentDescription("点击上面的任意一个拨片进行连接");
        // Buttons are only ever made visible, never hidden again, because the set only grows.
        if (foundDevices.size() == 1) {
            firstDeviceView.setVisibility(View.VISIBLE);
            Iterator<BluetoothDevice> iterator = foundDevices.iterator();
            // The tag carries the device so onClick can pass it to connectDevice.
            firstDeviceView.setTag(iterator.next());
        } else {
            firstDeviceView.setVisibility(View.VISIBLE);
            secondDeviceView.setVisibility(View.VISIBLE);
            Iterator<BluetoothDevice> iterator = foundDevices.iterator();
            firstDeviceView.setTag(iterator.next());
            secondDeviceView.setTag(iterator.next());
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.blue_device_first:
                connectDevice((BluetoothDevice) firstDeviceView.getTag());
                break;
            case R.id.blue_device_second:
                connectDevice((BluetoothDevice) secondDeviceView.getTag());
                break;
            case R.id.back:
                finish();
                break;
            default:
                break;
        }
    }

    private void connectDevice(BluetoothDevice device) {
        // Scanning stops before connecting. The screen stays open until the linked broadcast
        // arrives, and pressing back finishes it.
        bluetoothAdapter.stopLeScan(scanCallback);
        DeviceManager.getInstance().connect(device, true);
        PrefsUtils.getInstance().setDeviceAddress(device.getAddress());
        PrefsUtils.getInstance().setDeviceName(device.getName());
        Logger.debug("连接蓝牙的地址 " + device.getAddress());
        DeviceManager.getInstance().setListener(null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (bluetoothAdapter != null) {
            bluetoothAdapter.stopLeScan(scanCallback);
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(stateReceiver);
    }


    /**
     * These action strings must match those compared in stateReceiver. The receiver is registered
     * through LocalBroadcastManager, so only broadcasts sent that way within the app reach it.
     */
    private IntentFilter createIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("119");
        intentFilter.addAction("17");
        intentFilter.addAction("34");
        intentFilter.addAction("51");
        intentFilter.addAction("68");
        intentFilter.addAction("102");
        intentFilter.addAction("3");
        return intentFilter;
    }
}
