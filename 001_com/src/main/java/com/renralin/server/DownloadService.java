/*
 * Foreground service that downloads one file per start request on a background thread and shows
 * progress in a custom notification. onCreate builds the notification and registers a receiver for
 * the cancel button's broadcast; onStartCommand reads the URL and type and starts the download.
 * Type 0 installs the file as an APK. Type 1 saves firmware and, if the BLE link is connected,
 * sends a packet, waits, and opens FirmwareUpdateActivity with the saved device address. The
 * service stops itself after every download attempt, whether it succeeded or not.
 */
package com.renralin.server;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.widget.RemoteViews;
import android.widget.SeekBar;

import com.renralin.activity.FirmwareUpdateActivity;
import com.renralin.music.R;
import com.renralin.util.CommonUtils;
import com.renralin.util.PacketProtocol;
import com.renralin.util.SettingsStore;
import com.renralin.util.StoragePaths;

public class DownloadService extends Service {

	private String downloadUrl = "";
	/**
	 * 0 selects the APK path and 1 the firmware path; any other value downloads nothing.
	 */
	private int urlType = 0;
	private NotificationManager notificationManager;
	private Notification notification;
	
	private Handler handler = new Handler();
	/**
	 * Answers the notification's cancel button by showing a toast; the download thread is not
	 * touched here.
	 */
	private final BroadcastReceiver cancelReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("STATUS_BAR_COVER_CLICK_ACTION")) {
				//通知用户 取消下载
				CommonUtils.showToast(getApplicationContext(), "停止下载");
			}
		}
	};
	@Override
	public IBinder onBind(Intent intent) {
		// Start-only service; binding returns null.
		return null;
	}
	

	@Override
	public void onCreate() {
		super.onCreate();
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		
		Intent i = new Intent();
		
		PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(),
				 0,i, PendingIntent.FLAG_UPDATE_CURRENT);
		
		//初始化Notification
		notification = new Notification();
		notification.tickerText = "正在下载新版本";
		notification.contentView = new RemoteViews(getPackageName(), R.layout.notification_layout);
		//点击取消下载，会发出这个通知
		Intent cancelIntent = new Intent();	
		cancelIntent.setAction("STATUS_BAR_COVER_CLICK_ACTION");
		// The notification's button fires this broadcast, which the receiver registered just below
		// picks up; it stays registered until onDestroy.
		PendingIntent pendingCancelIntent = PendingIntent.getBroadcast(getApplication(), 0, cancelIntent,PendingIntent.FLAG_UPDATE_CURRENT);
		IntentFilter cancelFilter = new IntentFilter();
		cancelFilter.addAction("STATUS_BAR_COVER_CLICK_ACTION");
		registerReceiver(cancelReceiver, cancelFilter);
		
		//这句的意思 就是点击右边的按钮 跳转到 按钮的点击事件广播
		notification.contentView.setOnClickPendingIntent(R.id.button1,pendingCancelIntent);
		notification.contentIntent = contentIntent;
		//点击了通知之后，通知不会消失
		notification.flags = Notification.FLAG_ONLY_ALERT_ONCE | Notification.FLAG_NO_CLEAR;
		// 这个地方必须设置应用程序的ICON 否则失败
		notification.icon = R.drawable.renralin;
		// FLAG_NO_CLEAR keeps the notification from being swiped away, and FLAG_ONLY_ALERT_ONCE
		// stops progress updates from alerting again. Id 136 is reused by notify in the progress
		// listener, so updates replace this foreground notification instead of adding new ones.
		startForeground(136, notification);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A missing URL skips the download, and no stopSelf runs in that case.
		// START_REDELIVER_INTENT has the system resend this intent if the process is killed before
		// the start completes.
		downloadUrl = intent.getStringExtra("downloadUrl");
		urlType = intent.getIntExtra("urlType", 0);
		
		if (downloadUrl != null) {
			startDownload();
		}
		return Service.START_REDELIVER_INTENT;
	}

	private void startDownload() {
		// Network and file work run off the main thread; each start request spawns its own thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Passed to downloadFile to report progress. Each update sets the bar (max 100)
				// and the percent text, then posts notification 136 again; the touch callbacks are
				// unused.
				SeekBar.OnSeekBarChangeListener progressListener = new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged (SeekBar seekBar, int progress, boolean fromUser) {
						notification.contentView.setProgressBar(R.id.progressBar1, 100, progress, false);
						notification.contentView.setTextViewText(R.id.textView1, progress + "%");
						notificationManager.notify(136, notification);
					}

					@Override
					public void onStartTrackingTouch (SeekBar seekBar) { }

					@Override
					public void onStopTrackingTouch (SeekBar seekBar) { }
				};
				if (urlType == 0) {
					if (CommonUtils.downloadFile(downloadUrl, StoragePaths.getApkPath(), progressListener)) {
						CommonUtils.installApk(getApplicationContext(), StoragePaths.getApkPath());
					}
				} else if (urlType == 1) {
					if (CommonUtils.downloadFile(downloadUrl,StoragePaths.getFirmwarePath(), progressListener)) {
						// The firmware step continues only while the BLE link is fully connected;
						// otherwise the file stays on disk and nothing more happens.
						if(BluetoothService.getInstance().getConnectionState() == BluetoothService.STATE_CONNECTED)
						{
							BluetoothService.getInstance().write(PacketProtocol.buildPacket(1, 223));
							
							try {
								// Gives the device one second to act on the packet before the
								// update screen starts.
								Thread.sleep(1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							
							String address = SettingsStore.getInstance().getString("DEVICE_ADDRESS", "");
							Intent updateIntent = new Intent(getApplicationContext(), FirmwareUpdateActivity.class);
							updateIntent.putExtra("name", "AeroDFU");
					        updateIntent.putExtra("address", address);
							updateIntent.putExtra("mInitFilePath", StoragePaths.getFirmwarePath());
							// NEW_TASK is needed because the activity is started from a Service
							// context rather than an Activity.
							updateIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						    startActivity(updateIntent);
						}
					}
				}
				
				// Reached on every path after a download, failed or not, so each run ends the
				// service; onDestroy then unregisters the receiver.
				stopSelf();
			}
		}).start();
	}

	@Override
	public void onDestroy() {
		// Pairs with registerReceiver in onCreate.
		unregisterReceiver(cancelReceiver);
		super.onDestroy();
	}
}
