/*
 * Drives a firmware update of a Bluetooth LE device through the Nordic DFU library, showing
 * progress as status text, a percentage and a progress bar. On creation it starts an LE scan. When
 * a device advertising the DFU name is seen, the scan and its timeout are cancelled. The update
 * then starts from the launching intent's name, address and file path extras. The activity
 * registers itself as the DFU progress listener, so library events update the views, finish the
 * screen on success and rescan on error while retries remain.
 */
package com.renralin.music.activity;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.renralin.music.R;
import com.renralin.music.device.DeviceManager;
import com.renralin.music.device.DfuService;

import no.nordicsemi.android.dfu.DfuBaseService;
import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuServiceController;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

public class FirmwareUpdateActivity extends Activity implements DfuProgressListener {
    private BluetoothAdapter.LeScanCallback leScanCallback;
    private BluetoothAdapter bluetoothAdapter;
    private TextView percentText;
    private TextView statusText;
    private ProgressBar progressBar;
    private BluetoothGatt bluetoothGatt;

    /**
     * Counts the remaining scan attempts. startScan decrements it first, so the scan from onCreate
     * leaves 1, the first onError rescans once and leaves 0, and any later error only reveals the
     * button.
     */
    int retryCount = 2;
    private String deviceAddress;

    Handler handler = new Handler();

    /**
     * Runs five seconds after a scan starts unless a matching advertisement removes it first. It
     * stops the scan and shows the button with a not-found message; it does not retry.
     */
    Runnable scanTimeoutTask = new Runnable()
    {
        @Override
        public void run() {
            bluetoothAdapter.stopLeScan(leScanCallback);
            findViewById(R.id.button).setVisibility(View.VISIBLE);
            statusText.setText("扫描不到设备");
        }
    };

    /**
     * Stays null until startUpdate launches the service, so cancelClick aborts only an update that
     * has begun.
     */
    DfuServiceController dfuController = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_firmware_update);

        percentText = (TextView) findViewById(R.id.textView);
        statusText = (TextView) findViewById(R.id.textView2);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        // Touches outside the window do not finish the activity while scanning or updating.
        setFinishOnTouchOutside(false);

        startScan();
    }

    private void startScan() {
        // Decrementing on entry means every scan, first or retry, uses up one attempt.
        retryCount --;
        // Initializes Bluetooth adapter.
        final BluetoothManager bluetoothManager =
                (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();

        // Device scan callback.
        leScanCallback =

            new BluetoothAdapter.LeScanCallback() {

                @Override
                public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
                    // Matching is by advertised name only. The found device itself is not passed
                    // on, because the target address comes from the intent extras. The timeout is
                    // removed first so it cannot stop the scan or show the button after a match.
                    if ("Aero_DFU".equals(device.getName())){
                        handler.removeCallbacks(scanTimeoutTask);
                        statusText.setText("正在连接...");

                        bluetoothAdapter.stopLeScan(leScanCallback);

                        startUpdateFromIntent();
                    }
                }
            };

        // A new callback object is built on each call, so the field refers to the one registered
        // last, which is the one stopped later.
        bluetoothAdapter.startLeScan(leScanCallback);
        statusText.setText("正在扫描...");
        handler.postDelayed(scanTimeoutTask,5000L);
    }

    public void connectToDevice(BluetoothDevice device) {
        // Connects with autoConnect off. A successful connection requests service discovery, and a
        // successful discovery goes into startUpdateFromIntent, the same entry the scan callback
        // uses. Any non-success status only sets a failure message.
        bluetoothGatt = device.connectGatt(this, false, new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    if (newState == BluetoothProfile.STATE_CONNECTED) {
                        if (bluetoothGatt.discoverServices()) {
                            statusText.setText("发现服务中...");
                        } else {
                            statusText.setText("启动发现服务失败");
                        }
                    } else {
                        statusText.setText("断开连接");
                    }
                } else {
                    statusText.setText("连接失败");
                }
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    statusText.setText("开始升级...");
                    startUpdateFromIntent();
                } else {
                    statusText.setText("发现服务失败");
                }
            }
        });
    }


    private void startUpdateFromIntent() {

        Intent intent = getIntent();

        String name = intent.getStringExtra("name");
        String address = intent.getStringExtra("address");

        String mInitFilePath = intent.getStringExtra("mInitFilePath");

        // A missing address or file path ends the activity silently, while a missing name falls
        // back to a default below.
        if (null == address || null == mInitFilePath) {
            finish();
            return;
        }

        if (null == name) name = "AeroDFU";


        startUpdate(name,address,mInitFilePath);

    }


    private void startUpdate(String name, String address, String mInitFilePath){
        // Drops the app's regular device connection before the DFU service connects to the target.
        DeviceManager.getInstance().disconnect();

        // The DFU target advertises with the last address byte decremented by one
        int lastByte = Integer.parseInt(address.substring(15,17),16) - 1;
        if (lastByte < 0) lastByte = 0xff; //00-1 wraps to FF
        // Expects a 17-character colon-separated address: characters 15 to 17 hold the last byte
        // and 0 to 14 the prefix. For example, AA:BB:CC:DD:EE:10 becomes AA:BB:CC:DD:EE:0F, and
        // %02X keeps two uppercase hex digits.
        address = address.substring(0, 14) + ":" +String.format("%02X", lastByte);
        deviceAddress = address;

        final DfuServiceInitiator starter = new DfuServiceInitiator(address)
                .setDeviceName(name)
                .setKeepBond(false);

        starter.setDisableNotification(true);
        // Sends the file as an application image, with the library's notification turned off.
        starter.setBinOrHex(DfuBaseService.TYPE_APPLICATION, mInitFilePath);


        // Registering before start lets this activity receive the earliest connection events.
        DfuServiceListenerHelper.registerProgressListener(this, this);


        // The returned controller is what cancelClick uses to abort.
        dfuController = starter.start(this, DfuService.class);


    }

    @Override
    public void onDeviceConnecting(String deviceAddress) {
        statusText.setText("设备正在连接...");
    }

    @Override
    public void onDeviceConnected(String deviceAddress) {
        statusText.setText("设备已连接");
    }

    @Override
    public void onDfuProcessStarting(String deviceAddress) {
        statusText.setText("升级开始");
    }

    @Override
    public void onDfuProcessStarted(String deviceAddress) {
        statusText.setText("升级准备完成");
    }

    @Override
    public void onEnablingDfuMode(String deviceAddress) {

    }

    @Override
    public void onProgressChanged(String deviceAddress, int percent, float speed, float avgSpeed, int currentPart, int partsTotal) {
        statusText.setText("正在升级...");
        percentText.setText(percent + "%");
        progressBar.setProgress(percent);
    }

    @Override
    public void onFirmwareValidating(String deviceAddress) {

    }

    @Override
    public void onDeviceDisconnecting(String deviceAddress) {
        statusText.setText("设备断开连接中...");
    }

    @Override
    public void onDeviceDisconnected(String deviceAddress) {
        statusText.setText("设备已断开连接");
    }

    @Override
    public void onDfuCompleted(String deviceAddress) {
        Toast.makeText(this, "设备升级成功", Toast.LENGTH_LONG).show();
        statusText.setText("设备升级成功");
        // The long toast stays on screen after the activity closes.
        finish();
    }

    @Override
    public void onDfuAborted(String deviceAddress) {

    }

    @Override
    public void onError(String deviceAddress, int error, int errorType, String message) {
        statusText.setText("设备升级错误：" + error + ":" + errorType + ":" + message);

        // A retry starts a full rescan rather than restarting the DFU service directly.
        if (retryCount > 0) {
            startScan();
        } else {
            findViewById(R.id.button).setVisibility(View.VISIBLE);
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Disable back button
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Consuming the back key means the screen is left only through cancelClick,
            // completion, or a missing extra; other keys take the default path.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void cancelClick(View v) {
        if (dfuController != null) {
            // Aborting asks the running DFU service to stop before the screen closes.
            dfuController.abort();
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        // Stops the most recently registered scan in case the activity is destroyed before a match
        // or timeout.
        bluetoothAdapter.stopLeScan(leScanCallback);
        try{
            // Any exception from close is ignored, which also covers the case where no GATT link
            // was opened and the field is still null.
            bluetoothGatt.close();
        }catch (Exception e){}

        super.onDestroy();
    }
}
