/*
 * Scans over Bluetooth LE for a device named "Aero_DFU", then passes the firmware file from the
 * launching intent to the Nordic DFU service and shows that service's progress callbacks on
 * screen. startScan sets a five-second timeout. A matching scan result cancels the timeout and
 * goes through startUpdateFromIntent to startDfu, which works out the bootloader address and
 * starts the transfer. After a DFU error the scan runs again while retryCount is above zero;
 * otherwise the retry button appears.
 */
package com.renralin.activity;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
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
import com.renralin.server.BluetoothService;
import com.renralin.server.DfuService;

import no.nordicsemi.android.dfu.DfuBaseService;
import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuServiceController;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

/**
 * 固件升级
 * Aero_DFU
 */
public class FirmwareUpdateActivity extends Activity implements DfuProgressListener {

	private TextView progressText;
	private TextView statusText;
	private ProgressBar progressBar;

	private BluetoothAdapter bluetoothAdapter;
	private BluetoothAdapter.LeScanCallback scanCallback;
	private BluetoothGatt gatt;

	/**
	 * startScan decrements this first, so the scan from onCreate leaves 1. The first error then
	 * rescans and leaves 0, and a second error shows the button instead.
	 */
	int retryCount = 2;
	Handler timeoutHandler = new Handler();
	/**
	 * Runs only if no "Aero_DFU" result arrives within the 5000 ms delay; onLeScan removes it on a
	 * match.
	 */
	Runnable scanTimeoutTask = new Runnable() {
		@Override
		public void run() {
			bluetoothAdapter.stopLeScan(scanCallback);
			findViewById(R.id.button).setVisibility(View.VISIBLE);
			statusText.setText("扫描不到设备");
		}
	};

	private String deviceAddress;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_firmware_update);

		progressText = (TextView) findViewById(R.id.textView);
		statusText = (TextView) findViewById(R.id.textView2);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);

		setFinishOnTouchOutside(false);
		startScan();
		
	}

	private void startScan() {
		retryCount --;
		// 首先检查是否为Aero_DFU设备
		bluetoothAdapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		
		// Kept in a field so the timeout task and onDestroy stop the same callback that was
		// started.
		scanCallback = new BluetoothAdapter.LeScanCallback() {
			@Override
			public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
				if ("Aero_DFU".equals(device.getName())) {
					timeoutHandler.removeCallbacks(scanTimeoutTask);
					statusText.setText("正在连接...");
					bluetoothAdapter.stopLeScan(scanCallback);
					startUpdateFromIntent();
				}
			}
		};
		bluetoothAdapter.startLeScan(scanCallback);
		statusText.setText("正在扫描...");
		
		timeoutHandler.postDelayed(scanTimeoutTask, 5000);

	}
	
	private void startUpdateFromIntent() {
		// 开始升级
		Intent intent = getIntent();
		String name = intent.getStringExtra("name");
		String address = intent.getStringExtra("address");
		String mInitFilePath = intent.getStringExtra("mInitFilePath");
		// The name may be missing and gets a default below, but the address and file path are
		// required.
		if (address == null || mInitFilePath == null) {
			// 参数传输不正确，就不需要继续
			finish();
			return;
		}
		if (name == null) {
			name = "AeroDFU";
		}

		startDfu(name, address, mInitFilePath);
	}

	private void startDfu(String name, String address, String filePath) {

		// Drops the app's own link to the device before the DFU service connects.
		BluetoothService.getInstance().disconnect();

		// 固件升级地址为设备地址末字节减1，小于0时取FF
		int lastDeviceNum = Integer.parseInt(address.substring(15, 17), 16) - 1;
		if (lastDeviceNum < 0) lastDeviceNum = 0xFF;
		deviceAddress = address.substring(0, 14) + ":" + String.format("%02X", lastDeviceNum);


		DfuServiceInitiator starter = new DfuServiceInitiator(deviceAddress)
				.setDeviceName(name)
				.setKeepBond(false);

		starter.setDisableNotification(true);

		starter.setBinOrHex(DfuBaseService.TYPE_APPLICATION, filePath);

		// The listener is registered before start so that no callback is missed; the returned
		// controller is what cancelClick aborts.
		DfuServiceListenerHelper.registerProgressListener(this, this);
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
		progressText.setText(percent + "%");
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
		finish();
	}

	@Override
	public void onDfuAborted(String deviceAddress) {

	}

	@Override
	public void onError(String deviceAddress, int error, int errorType, String message) {
		statusText.setText("设备升级错误：" + error + ":" + errorType + ":" + message);
		// A retry goes back to scanning rather than calling startDfu directly.
		if (retryCount > 0) {
			startScan();
		} else {
			findViewById(R.id.button).setVisibility(View.VISIBLE);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Swallows the back key, so the screen closes only through cancelClick or on completion.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	DfuServiceController dfuController = null;
	/**
	 * Aborts only if startDfu has run; before that it just closes the screen.
	 */
	public void cancelClick(View view) {
		if (dfuController != null) {
			dfuController.abort();
		}
		finish();
	}

	@Override
	protected void onDestroy() {
		bluetoothAdapter.stopLeScan(scanCallback);
		try {
			gatt.close();
		} catch (Exception ignored) {}
		super.onDestroy();
	}
}
