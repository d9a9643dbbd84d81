/*
 * Runs the startup screen's setup on a background thread, then opens the song list. The steps are:
 * turn Bluetooth on and wait for BluetoothService to appear, copy the UnRAR assets and create the
 * base folders when needed, then compare the server's resource list with a cached id list and
 * download and extract any new set before opening SongListActivity. Worker-thread steps reach the
 * UI only through showToast, showStatus and updateProgress. Each of these stores a value in a
 * field and posts a Runnable that reads it on the UI thread. Keys stay blocked unless a step
 * fails.
 */
package com.renralin.activity;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.renralin.music.R;
import com.renralin.server.BluetoothService;
import com.renralin.util.CommonUtils;
import com.renralin.util.SettingsStore;
import com.renralin.util.StoragePaths;
import com.renralin.util.net.SqlApiClient;
import com.renralin.util.net.StatReporter;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WelcomeActivity extends PermissionActivity {

	private final Context context = this;
	private ProgressBar initProgress;
	private TextView initText;
	String message;
	boolean initStarted = false;   //是否已开始初始化

	/**
	 * Text such as "2/3" shown after the percentage, set per resource by the download and extract
	 * loops.
	 */
	private String progressCount;
	/**
	 * Label for the resource now being downloaded or extracted, set by downloadResource and
	 * unrarResource before any progress report arrives.
	 */
	private String currentTask;
	/**
	 * Set by confirmMobileData before the dialog is shown and cleared by either dialog button; the
	 * worker thread polls it to know when the user has answered.
	 */
	private boolean awaitingConfirm = false;
	private boolean confirmed = false;
	private BluetoothAdapter bluetoothAdapter;

	/**
	 * Passed to downloadFile and extractRar as a progress callback rather than attached to a
	 * visible SeekBar; each report redraws the status line and the bar, for example "<currentTask>
	 * 42%  2/3".
	 */
	SeekBar.OnSeekBarChangeListener progressListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			showStatus(currentTask + "  " + progress + "%  " + progressCount);
			updateProgress(progress);
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {

		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {

		}

	};

	/**
	 * Reads the shared message field when it runs on the UI thread, not when it is posted, so it
	 * shows whatever was last stored before it ran.
	 */
	Runnable messageTask = new Runnable() {
		@Override
		public void run() {
			CommonUtils.showToast(WelcomeActivity.this, message);
		}

	};
	private int progress = 0;

	Runnable progressTask = new Runnable() {

		@Override
		public void run() {
			initProgress.setProgress(progress);
		}
	};

	Runnable textTask = new Runnable() {

		@Override
		public void run() {
			initText.setText(message);

		}
	};
	/**
	 * While true, onKeyDown consumes every key, back included; failure paths set it false so the
	 * user can leave the screen.
	 */
	private boolean backBlocked =true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CommonUtils.enterImmersiveMode(this);
		setContentView(R.layout.activity_welcome);
		initText = (TextView) findViewById(R.id.init_text);
		initProgress = (ProgressBar) findViewById(R.id.init_progress);
		Log.d("WelcomeActivity", "onCreate: ");
	}

	/**
	 * Everything in this Runnable runs off the UI thread, which is why the polling loops, sleeps
	 * and downloads may block here.
	 */
	private void startInitThread() {
		new Thread(new Runnable() {
			@Override
			public void run() {

				/*
				*加载蓝牙设备
				* */
				final BluetoothManager bluetoothManager =
						(BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);

				 bluetoothAdapter = bluetoothManager.getAdapter();

				//判断是否支持蓝牙
				if(bluetoothAdapter ==null){
					// Without a Bluetooth adapter every later step, including resource checks, is
					// skipped and the song list opens directly.
					showToast(getString(R.string.activity_welcome_ble_not_support));

					startSongList();
					return;
				}

				//打开蓝牙
				bluetoothAdapter.enable();

				long startTime = System.currentTimeMillis();

				updateProgress(0);

				/*
				*如果蓝牙管理器长时间为空，
				* */
				while (BluetoothService.getInstance() == null) {
					// Gives the service 10 seconds to appear; on timeout the activity closes
					// without opening the song list.
					if (System.currentTimeMillis() - startTime > 10 * 1000){
						showToast(getString(R.string.activity_welcome_ble_start_timeout));
						finish();
						return;
					}
					// Shows elapsed time as a share of the timeout, e.g. 2500 ms elapsed gives
					// 2500 / 10000 * 100 = 25.
					updateProgress((int) ((System.currentTimeMillis() - startTime)
							/ (10 * 1000f) * 100));
					sleepMillis(200);
				}

				updateProgress(100);

				showToast(getString(R.string.activity_welcome_ble_start_ok));

				// An existing UnRAR folder under the download directory marks the assets as
				// already copied; when it is missing, the folders are created first so the copy
				// has a target.
				File file =new File(StoragePaths.getDownloadDir()+"/UnRAR");

				if(!file.exists()) {
					createDirs();

					try {
						CommonUtils.copyAssets(context, "UnRAR", StoragePaths.getDownloadDir()+"/UnRAR");

					} catch (Exception e) {
						e.printStackTrace();
						showStatus("初始化失败："+e.getMessage());
						// A failed copy leaves the error on screen and unblocks keys, and setup
						// stops here.
						backBlocked = false;
						return;
					}
				}

				// On first launch the folders are created even when the UnRAR folder already
				// existed, and the flag is cleared so this happens once.
				if(SettingsStore.getInstance().isFirst())
				{
					createDirs();
					SettingsStore.getInstance().markNotFirst();
				}
				// When this fails, ensureResources has already put an error in the status line;
				// keys are unblocked so the user can exit.
				if (!ensureResources()) {
					backBlocked =  false;
					return;
				}
				showStatus("正在进行初始化，马上完成...");

				startSongList();
			}
		}).start();

	}

	@Override
    public void onResume()
    {
		super.onResume();

    }

	/**
	 * Setup starts only once permissions are reported ready; startInitOnce keeps repeated
	 * callbacks from starting a second worker thread.
	 */
	@Override
	public void onPermissionsReady() {
		startInitOnce();
	}

	/**
	 * Dialogs must be built on the UI thread, so the worker posts this one. It is not cancelable,
	 * so only a button press can clear awaitingConfirm and release the waiting thread.
	 */
	private void showConfirmDialog(final String message) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				new AlertDialog.Builder(context)
						.setTitle(R.string.activity_welcome_dialog_download_title)
						.setMessage(message)
						.setCancelable(false)
						.setPositiveButton(R.string.activity_welcome_dialog_button_yes, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								awaitingConfirm = false;
								confirmed = true;
							}
						})
						.setNegativeButton(R.string.activity_welcome_dialog_button_no, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								awaitingConfirm = false;
								confirmed = false;
							}
						})
						.create()
						.show();
			}
		});
	}


	private void startInitOnce() {
		if(initStarted)
			return;
		initStarted = true;
		startInitThread();
	}

	/**
	 * Returns true at once when Wi-Fi is enabled. Otherwise it lists each resource's comment
	 * between two hint strings, shows the dialog and sleeps in 1 ms steps until a button is
	 * pressed. A No answer closes the activity and returns false.
	 */
	private boolean confirmMobileData(JSONArray resources) throws InterruptedException, JSONException {
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		if (wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED)
			return true;
		awaitingConfirm = true;
		String message=getString(R.string.activity_welcome_res_hint1);
		for(int i=0;i<resources.length();i++){
			JSONObject resource=resources.getJSONObject(i);
			message+=resource.getString("comment")+"\n";
		}
		message+=getString(R.string.activity_welcome_res_hint2);
		showConfirmDialog(message);
		while(awaitingConfirm)
			Thread.sleep(1);
		if(!confirmed) {
			finish();
			return false;
		}
		return true;
	}

	/**
	 * Returns true when there is nothing to fetch. That happens with no server reply, where a
	 * toast reports no network and startup continues, or with a cached id array holding the same
	 * ids in the same order. For example, server ids [3,5] against cache [3,5] skip the download,
	 * while [3,6] or [3,5,7] start a full one. Any exception while reading or casting the cache is
	 * swallowed and also leads to a full download.
	 */
	private boolean ensureResources() {
		try {
			String resJson= SqlApiClient.getInstance().getInitRes();
			if(resJson==null){
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(WelcomeActivity.this,"无法连接网络",Toast.LENGTH_LONG).show();
					}
				});
				return true;
			}
			JSONArray resources=new JSONArray(resJson);
			try {
				int[] cached = (int[])SqlApiClient.readData("ResConfig.cache");
				if(resources.length()==cached.length){
					int i;
					for(i = 0; i<resources.length(); i++)
						if(resources.getJSONObject(i).getInt("id")!=cached[i])
							break;
					if(i==cached.length)
						return true;
				}
			} catch (Exception e) {
			}

			if(!downloadAllResources(resources))
				return false;
		} catch (Exception e) {
			e.printStackTrace();
			showStatus(getString(R.string.activity_welcome_res_download_failed));
			return false;
		}
		return true;
	}

	/**
	 * Downloads every archive before extracting any. The id list is stored only after every
	 * extraction succeeds, so an interrupted run keeps the old cache and the next start downloads
	 * the whole set again.
	 */
	private boolean downloadAllResources(JSONArray resources){
		try {
			int[] cached = new int[resources.length()];
			if(!confirmMobileData(resources))
				return false;
			for(int i=0; i<resources.length(); i++){
				progressCount = (i + 1) + "/" + resources.length();
				JSONObject resource = resources.getJSONObject(i);
				cached[i]=resource.getInt("id");
				if(!downloadResource(resource))
					return false;
			}
			for(int i=0; i<resources.length(); i++){
				progressCount=(i+1)+"/"+resources.length();
				if(!unrarResource(resources.getJSONObject(i)))
					return false;
			}
			SqlApiClient.storeData(cached, "ResConfig.cache");
		} catch (Exception e) {
			e.printStackTrace();
			showStatus(getString(R.string.activity_welcome_res_download_failed));
			return false;
		}
		return true;
	}

	/**
	 * Saves the archive as <download dir>/<id>.rar; errMsg is a one-element out-parameter whose
	 * first element is appended to the failure status.
	 */
	private boolean downloadResource(JSONObject resource) throws JSONException {
		String url = resource.getString("url");
		int id = resource.getInt("id");
		currentTask = getString(R.string.activity_welcome_res_downloading)
				+ resource.getString("comment");
		showStatus(getString(R.string.activity_welcome_res_download_begin));
		updateProgress(0);
		String[] errMsg=new String[1];
		if (!CommonUtils.downloadFile(url, StoragePaths.getDownloadDir()+"/" + id
				+ ".rar", progressListener, errMsg)) {
			showStatus(getString(R.string.activity_welcome_res_download_failed)+"\n"+errMsg[0]);
			return false;
		}
		return true;
	}

	/**
	 * Extracts into the root directory and then deletes the archive; exceptions from extraction
	 * propagate to downloadAllResources, which shows them as a download failure.
	 */
	private boolean unrarResource(JSONObject resource) throws Exception {
		int id = resource.getInt("id");
		currentTask = getString(R.string.activity_welcome_res_unraring) + resource.getString("comment");
		showStatus(getString(R.string.activity_welcome_res_unrar_begin));
		updateProgress(0);
		CommonUtils.extractRar(StoragePaths.getDownloadDir()+"/"+id+".rar", StoragePaths.getRootDir(), progressListener);
		new File(StoragePaths.getDownloadDir()+"/"+ id+".rar").delete();
		return true;
	}

	private void showToast(String message) {
		this.message = message;
		runOnUiThread(messageTask);

	}

	/**
	 * Creates the root, download and data folders whenever a path is missing or is not a
	 * directory.
	 */
	private void createDirs() {
		File rootDir = new File(StoragePaths.getRootDir());
		//判断 也有路径存在
		if (!rootDir.exists() || !rootDir.isDirectory())
			rootDir.mkdirs();

		File downloadDir = new File(StoragePaths.getDownloadDir());
		//判断 也有路径存在
		if (!downloadDir.exists() || !downloadDir.isDirectory())
			downloadDir.mkdirs();


		File dataDir= new File(StoragePaths.getDataDir());
		//判断 也有路径存在
		if (!dataDir.exists() || !dataDir.isDirectory())
			dataDir.mkdirs();

	}


	private void updateProgress(int progress) {
		this.progress = progress;
		runOnUiThread(progressTask);
	}

	private void sleepMillis(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	private void showStatus(String message) {
		this.message = message;
		runOnUiThread(textTask);
	}

	/**
	 * Returning true marks the key as handled, so back does not close the activity while setup
	 * runs.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(backBlocked)
			return backBlocked;
		else
			return super.onKeyDown(keyCode, event);
	}

	/**
	 * Finishing right after starting the song list keeps this screen out of the back stack.
	 */
	private void startSongList() {
		StatReporter.getInstance().reportUserAsync();
		startActivity(new Intent(this, SongListActivity.class));
		finish();
	}
}
