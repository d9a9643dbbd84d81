/*
 * bondThread runs the pairing steps. It writes the shared fields state, stage, statusMessage and
 * hintMessage, then posts updateUiRunnable so the UI thread redraws them. Connects and disconnects
 * are posted to the UI thread as runnables, and the bond thread spins on the done flag until they
 * finish. The scanning flag is the stop signal: clearing it ends the scan, connect and click wait
 * loops and the outer retry loop. The scan callback and the packet listener feed the thread
 * through deviceAddress and linked.
 */
package com.renralin.activity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.renralin.music.R;
import com.renralin.server.BluetoothService;
import com.renralin.util.CommonUtils;
import com.renralin.util.PacketHandler;
import com.renralin.util.SettingsStore;

/**
 * Pairing screen. A background thread scans for the strongest "RenraLin" device, connects, waits
 * for a click on it, then stores its address and name. Any failed step restarts from scanning
 * until scanning is cleared.
 */
public class BondDeviceActivity extends AppCompatActivity {

	String deviceAddress; // 穿带蓝牙设备地址.
	String deviceName; // 设备名称
	private TextView titleText;
	private TextView hintText;

	private BluetoothAdapter bluetoothAdapter;
	private ImageView arrow1;
	private ImageView arrow2;

	// Animation
	private Animation searchAnimation;
	private Animation linkedAnimation;

	private String hintMessage;
	private String statusMessage;
	private BluetoothDevice device;
	/**
	 * Signal strength of the chosen device; the first match is taken regardless of it, and only
	 * later matches are compared against it.
	 */
	int bestRssi = 0;
	boolean linked = false;

	private int state = 0; // 0 = scanning . 1 = linked.
	/**
	 * Starts at -1 so the first refreshUi call always sees a change and starts the arrow
	 * animations.
	 */
	private int lastState = -1;

	private final Context context = this;

	private View[] pictures = new View[3];

	/**
	 * Remembers whether LinkDeviceActivity was marked running at creation, so onDestroy can set
	 * that flag back.
	 */
	private boolean fromLink = true;

	// which picture the UI runnable shows
	private int stage = 0;
	/**
	 * Posted from the bond thread. Stages 0 and 4 show the first picture, 1 the second and 2 the
	 * third; any other stage only refreshes the arrows.
	 */
	private final Runnable updateUiRunnable = new Runnable() {
		@Override
		public void run() {
			refreshUi();
			switch (stage) {
			case 0:
				titleText.setText(statusMessage);
				hintText.setText(hintMessage);
				pictures[0].setVisibility(View.VISIBLE);
				pictures[1].setVisibility(View.GONE);
				pictures[2].setVisibility(View.GONE);
				break;
			case 1:
				titleText.setText(statusMessage);
				hintText.setText(hintMessage);
				pictures[0].setVisibility(View.GONE);
				pictures[1].setVisibility(View.VISIBLE);
				pictures[2].setVisibility(View.GONE);
				break;
			case 2:
				titleText.setText(statusMessage);
				hintText.setText(hintMessage);
				pictures[0].setVisibility(View.GONE);
				pictures[1].setVisibility(View.GONE);
				pictures[2].setVisibility(View.VISIBLE);
				break;
			case 4:
				titleText.setText(statusMessage);
				hintText.setText(hintMessage);
				pictures[0].setVisibility(View.VISIBLE);
				pictures[1].setVisibility(View.GONE);
				pictures[2].setVisibility(View.GONE);
				break;

			}

		}

	};

	private boolean connected = false;
	/**
	 * Handshake flag: cleared before a runnable is posted and set at its end, while waitForDone
	 * polls it from the bond thread.
	 */
	private boolean done = false;
	private final Runnable connectRunnable = new Runnable() { // 连接设备
		@Override
		public void run() {
			// Read by connectDevice after waitForDone returns.
			connected = BluetoothService.getInstance().connect(device, false);
			refreshUi();
			done = true;
		}
	};

	private final Runnable disconnectRunnable = new Runnable() {
		@Override
		public void run() {
			BluetoothService.getInstance().disconnect(); // 断开连接
			refreshUi();
			done = true;
		}
	};

	private boolean scanning = true;
	int scanCount = 0;
	int connectCount = 0;
	/**
	 * Set as the service's value listener in connectDevice. Only a device button click matters
	 * here: it sets linked, which ends waitForClick.
	 */
	private PacketHandler listener = new PacketHandler(this) {

		@Override
		public void onStatus(int status) {

		}

		@Override
		public void onDeviceReset() {

		}

		@Override
		public void buttonClick() {
			linked = true;
			super.buttonClick();
		}

		@Override
		public void onPairValue(int indexWhat, int indexWhich) {

		}

		@Override
		public void onTripleValue(int indexWhat, int indexWhich, int value3) {

		}

		@Override
		public void onSignal(int id) {

		}

		@Override
		public void onLevel(int id) {

		}
	};

	private final Thread bondThread = new Thread(new Runnable() {

		@Override
		public void run() {
			// The do-while(false) lets any failed step break out to this loop, which starts again
			// from scanning while scanning is still true.
			while (scanning) {
				do {
					if (!scanForDevice())
						break;

					if (!connectDevice())
						break;

					if (!waitForClick())
						break;

					onBondSuccess();

					// Returning right after skips the disconnect and broadcast below, so the
					// connection made while bonding is not torn down here.
					scanning = false;

					finish();
					return;
				} while (false);
			}

			// Reached only when the scan timeout or onDestroy cleared scanning, so the unfinished
			// pairing is dropped and the broadcast is sent.
			BluetoothService.getInstance().disconnect();
			LocalBroadcastManager.getInstance(BondDeviceActivity.this).sendBroadcast(new Intent("34"));
			Log.i(getClass().getName(), "Bond Thread Stoped!");

		}
	});

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bond_device); // 顶部的绑定穿戴设备
		// Toasts stay off while pairing; onDestroy turns them back on.
		CommonUtils.toastEnabled = false;
		// The flag is cleared while this screen is up and restored in onDestroy only if it was set
		// here.
		if (LinkDeviceActivity.running) {
			LinkDeviceActivity.running = false;

		} else
			fromLink = false;

		titleText = (TextView) findViewById(R.id.textView1);
		hintText = (TextView) findViewById(R.id.textView2);

		pictures[0] = findViewById(R.id.pic1);
		pictures[1] = findViewById(R.id.pic2);
		pictures[2] = findViewById(R.id.pic3);

		//两个箭头
		arrow1 = (ImageView) findViewById(R.id.arrow1);
		arrow2 = (ImageView) findViewById(R.id.arrow2);

		// Load animations.
		searchAnimation = AnimationUtils.loadAnimation(context, R.anim.bond_arrow_anim_search);
		linkedAnimation = AnimationUtils.loadAnimation(context, R.anim.bond_arrow_anim_linked);

		init();
	}

	/**
	 * 检测蓝牙
	 */
	private void init()
	{
		// close immediately when launched with the UartService flag
		if(getIntent().getBooleanExtra("UartService", false))
		{
			finish();
			return;
		}

		BluetoothManager btManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
		bluetoothAdapter = btManager.getAdapter();

		// Checks if Bluetooth is supported on the device.
		if (bluetoothAdapter == null) {
			Toast.makeText(this, getString(R.string.activity_welcome_ble_not_support), Toast.LENGTH_SHORT).show();

			finish();
			return;
		}

		// Auto-reconnect is turned off and any current link is dropped before the bond thread
		// starts, so pairing begins unconnected. onBondSuccess and onDestroy turn auto-reconnect
		// back on.
		if(BluetoothService.getInstance()!=null)
		{
			BluetoothService.getInstance().setAutoReconnect(false);
			BluetoothService.getInstance().disconnect();
		}

		bondThread.setName("空气拨片绑定线程");
		bondThread.start();

		state = 0;
		this.refreshUi();
		// Run directly because init runs on the UI thread.
		this.updateUiRunnable.run();
	}

	private void refreshUi() {
		// only restart the arrow animations when the state changed
		if (this.state != this.lastState) {
			this.lastState = state;
			switch (state) {
			case 0:
				// scanning
				arrow1.setRotation(0f);
				arrow1.startAnimation(searchAnimation);
				arrow2.startAnimation(searchAnimation);
				break;
			default:
				// linked
				arrow1.setRotation(180f);
				arrow1.startAnimation(linkedAnimation);
				arrow2.startAnimation(searchAnimation);
				break;
			}
		}
	}

	void waitForDone() {
		// Polls every millisecond with no timeout and ignores interrupts, so it returns only once
		// the posted runnable has run.
		while (!done) {
			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
			}
		}
	}

	void sleepMillis(long time) {
		try {
			Thread.sleep(time);
		} catch (InterruptedException e) {
		}
	}

	void connectAndWait() {
		done = false;
		runOnUiThread(this.connectRunnable);
		waitForDone();
	}

	boolean scanForDevice() {

		// When not connected, the disconnect runs on the UI thread and is awaited. The direct
		// disconnect below runs in either case.
		if (BluetoothService.getInstance().getConnectionState() != BluetoothService.STATE_CONNECTED) {
			done = false;
			runOnUiThread(this.disconnectRunnable);
			waitForDone();
		}

		BluetoothService.getInstance().disconnect();

		this.scanCount = 0;
		// Cleared so the scan callback takes the first match afresh. bestRssi is not reset, but a
		// null address makes the callback ignore it.
		this.deviceAddress = null;
		this.state = 0;
		this.stage = 0;
		this.statusMessage = getResources().getString(R.string.activity_bond_device_searching); // wait
		// for
		// sanning.

		this.hintMessage = getResources().getString(R.string.activity_bond_device_searching_hint); // wait
		// for
		// scanning.
		this.runOnUiThread(this.updateUiRunnable);
		// Scan for devices now.

		//开启蓝牙扫描  连接蓝牙的方式
		this.bluetoothAdapter.startLeScan(scanCallback);

		// Counts 200 ms ticks with no device found; it is reset whenever one is found.
		int failCount = 0;

		while (scanning) {
			if (deviceAddress != null) {
				statusMessage = getString(R.string.activity_bond_device_searched);
				hintMessage = getString(R.string.activity_bond_device_search_result);
				this.runOnUiThread(updateUiRunnable);
				scanCount++;
				failCount = 0;
			} else {
				failCount++;
				// After more than 50 empty ticks, pairing stops for good: scanning is cleared so
				// the bond thread exits too, and InfoActivity opens.
				if (failCount > 1000 / 20) // about 10 seconds.
				{
					scanning = false;
					// 不做任何连接和查找的操作 启动第二个页面
					startActivity(new Intent(this, InfoActivity.class));
					finish();
					break;
				} //
			}
			sleepMillis(200);
			// scanCount grows only on ticks after a device was found, so scanning runs 25 more
			// ticks, letting a stronger device replace the first.
			if (scanCount >= (5 * 1000) / 200)
				break; // search for 5 seconds.
		}

		// stop Scan.
		this.bluetoothAdapter.stopLeScan(this.scanCallback);
		// False only when the timeout or onDestroy cleared scanning, which makes the bond thread
		// leave its retry loop.
		return scanning;
	}

	boolean connectDevice() {
		this.connectCount = 0;
		// Routes device packets to listener so a button click can set linked during waitForClick.
		BluetoothService.getInstance().setValueListener(this.listener);
		BluetoothService.getInstance().setListener(null);
		connectAndWait();
		if (connected == false)
			return false;

		this.state = 1;
		this.stage = 4;

		// Wait until the service reports the connected state.
		while (BluetoothService.getInstance().getConnectionState() != BluetoothService.STATE_CONNECTED) {
			this.connectCount++;
			// Counts down from 10 at five 200 ms ticks per second; for example, connectCount 7
			// gives 10 - 7/5 = 9 s.
			this.statusMessage = "正在连接(" + (10 - this.connectCount / 5) + "s)...";
			this.hintMessage = "";
			this.runOnUiThread(this.updateUiRunnable);
			sleepMillis(200);
			// 50 ticks without the connected state fails this attempt, and the bond thread
			// rescans.
			if (this.connectCount >= (10 * 1000) / 200)
				return false;

			if (!scanning)
				return false;

		}

		return true;
	}

	boolean waitForClick() {

		// Reset so a click seen while connecting does not count.
		this.linked = false;
		this.connectCount = 0;
		while (!this.linked) {
			this.state = 1;
			this.statusMessage = "单击拨片(" + (10 - this.connectCount / 5) + "s)...";
			this.hintMessage = "";
			this.stage = 1;
			this.runOnUiThread(this.updateUiRunnable);
			this.connectCount++;
			sleepMillis(200);
			if (this.connectCount >= (10 * 1000) / 200)
				return false;

			// Losing the connection or a cleared scanning flag also ends the wait, sending the
			// bond thread back to scanning or out of its loop.
			if (BluetoothService.getInstance().getConnectionState() != BluetoothService.STATE_CONNECTED)
				return false;

			if (!scanning)
				return false;
		}
		return true;
	}

	void onBondSuccess() {
		this.state = 1;
		this.statusMessage = getResources().getString(R.string.activity_bond_device_ok); // done.
		this.hintMessage = "";
		this.stage = 2;
		this.runOnUiThread(this.updateUiRunnable);
		SettingsStore.getInstance().putString("DEVICE_ADDRESS", deviceAddress);
		SettingsStore.getInstance().putString("DEVICE_NAME", deviceName);
		BluetoothService.getInstance().setAutoReconnect(true);
		// Pauses so the done picture stays visible before the broadcast and before the bond thread
		// finishes the screen.
		sleepMillis(500);
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("17"));
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Toast.makeText(BondDeviceActivity.this, "下次打开拨片将自动连接", Toast.LENGTH_LONG).show();
			}
		});

	}

	@Override
	protected void onDestroy() {
		// Cleared first so the bond thread's wait loops end and it exits through its disconnect
		// path.
		scanning = false;
		super.onDestroy();
		BluetoothService.getInstance().setAutoReconnect(true);
		CommonUtils.toastEnabled = true;
		if (fromLink)
			LinkDeviceActivity.running = true;

	}

	private final BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {

		@Override
		public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
			// Only names containing "RenraLin" count. The first match is always taken, and later
			// ones replace it only with a higher RSSI.
			if (device.getName() != null && device.getName().contains("RenraLin")) {

				if (deviceAddress == null)// 刚刚打开的时候 为null的
				{

					BondDeviceActivity.this.device = device;
					deviceAddress = device.getAddress();
					deviceName = device.getName();
					bestRssi = rssi;
				} else if (rssi > bestRssi) {

					BondDeviceActivity.this.device = device;
					deviceAddress = device.getAddress();
					deviceName = device.getName();
					bestRssi = rssi;
				}
			}
		}

	};

	/**
	 * 点击返回按钮
	 * 
	 * @param view
	 */
	public void close(View view) {
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back goes through close, which finishes the screen and, through onDestroy, stops the
			// bond thread.
			close(null);
			return true;
		default:
			return super.onKeyDown(keyCode, event);
		}
	}

	public void finishClick(View view) {
		finish();
	}

}
