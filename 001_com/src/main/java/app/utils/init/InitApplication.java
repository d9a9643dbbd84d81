/*
 * Keeps a persistent status-bar notification in step with a device's connection state and starts
 * the app's shared services when the process starts. Connection-state actions arrive as local
 * broadcasts and go to statusReceiver, which rewrites the notification and passes a state code to
 * SongListActivity. Taps on the notification's two buttons come back as a global broadcast to
 * linkClickReceiver, which either starts an automatic connect or opens BondDeviceActivity.
 * statusReceiver uses the notification object, so showNotification must have built it before any
 * status broadcast is handled.
 */
package app.utils.init;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.renralin.activity.BondDeviceActivity;
import com.renralin.activity.SongListActivity;
import com.renralin.music.R;
import com.renralin.server.BluetoothService;
import com.renralin.util.CommonUtils;
import com.renralin.util.SettingsStore;
import com.renralin.util.StoragePaths;
import com.renralin.util.net.StatReporter;
import com.facebook.drawee.backends.pipeline.Fresco;

public class InitApplication extends Application{

	/**
	 * Guards showNotification so the click receiver is registered and the notification is built
	 * only once; unregisterStatusReceiver sets it back to false.
	 */
	private boolean notificationShown = false;
	private Notification notification;
	private NotificationManager notificationManager;
	/**
	 * Maps action strings to a state code for SongListActivity: "119" gives 1, "17" gives 2, "34"
	 * gives 0 and "3" gives 3. The actions "51", "68" and "102" are accepted by the filter but do
	 * nothing here.
	 */
	private final BroadcastReceiver statusReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if(action.equals("119"))
			{
				CommonUtils.showToast(context, getString(R.string.device_state_linking));
				notification.tickerText = getString(R.string.device_state_linking);
				notification.contentView.setTextViewText(R.id.textView1, notification.tickerText);
				// The first button is hidden while linking or linked, so it is offered only after
				// the link is lost.
				notification.contentView.setViewVisibility(R.id.button1, View.GONE);
				// Edits to contentView appear only once the notification is posted again.
				onNotificationUpdated();
				SongListActivity.setDeviceState(0x01);
			}else if(action.equals("17"))
			{
				CommonUtils.showToast(context, getString(R.string.device_state_linked));
				notification.tickerText = getString(R.string.device_state_linked);
				notification.contentView.setTextViewText(R.id.textView1, notification.tickerText);
				notification.contentView.setViewVisibility(R.id.button1, View.GONE);
				onNotificationUpdated();
				SongListActivity.setDeviceState(0x02);
			}else if(action.equals("34"))
			{
				CommonUtils.showToast(context, getString(R.string.device_state_linked_loss));
				notification.tickerText = getString(R.string.device_state_dislink);
				notification.contentView.setTextViewText(R.id.textView1, notification.tickerText);
				notification.contentView.setViewVisibility(R.id.button1, View.VISIBLE);
				onNotificationUpdated();
				SongListActivity.setDeviceState(0x00);
			}
			else if(action.equals("51"))
			{

			}else if(action.equals("68"))
			{

			}else if(action.equals("102"))
			{

			}
			else if(action.equals("3"))
			{
				SongListActivity.setDeviceState(0x03);
			}
		}
	};

    private final BroadcastReceiver linkClickReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(action.equals("RENRALIN_LINK_CLICK_ACTION"))
            {
                // A missing extra gives 0, which falls through to the else branch and opens the
                // device picker, just as button 2 does.
                int buttonID = intent.getIntExtra("ButtonID", 0);
                if(buttonID == 1)
                {
                    // A search is started only when not connected; otherwise the click does
                    // nothing.
                    if(BluetoothService.getInstance().getState() != BluetoothService.STATE_CONNECTED)
                    {
                        boolean started = BluetoothService.getInstance().autoConnect(true);
                        // When autoConnect returns false, the device picker screen is opened
                        // instead.
                        if(!started)
                        {
                            // go to the connection activity
                            Intent searchIntent = new Intent(InitApplication.this, BondDeviceActivity.class);
                            // Needed because the activity is started from the application context,
                            // not from an activity.
                            searchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(searchIntent);
                            CommonUtils.collapseStatusBar(context);
                        }
                        else
                        {
                            CommonUtils.showToast(context, getString(R.string.device_searching));
                        }
                    }
                }
                else {
                    //scan and choose one device
                    Intent searchIntent = new Intent(InitApplication.this, BondDeviceActivity.class);
                    searchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(searchIntent);
                    CommonUtils.collapseStatusBar(context);
                }
            }
        }
    };

	@Override
	public void onCreate() {
		super.onCreate();
        // Set first, so code that reads the shared context finds it during the steps below.
        InitAppValue.setAppContext(this);
        // The receiver is registered before showNotification runs, but local broadcasts are
        // delivered later on the main thread, so the notification exists by the time one is
        // handled.
        registerStatusReceiver();
        showNotification();
        // Initialize Fresco
        Fresco.initialize(this);

        SettingsStore.getInstance().init(getApplicationContext());
        BluetoothService.getInstance().init(getApplicationContext());
        StoragePaths.init(getApplicationContext());

        StatReporter.getInstance().setContext(getApplicationContext());

        
        Log.d("InitApplication", "onCreate: ");
	}
	
	/**
	 * Builds a notification from a custom layout in which both buttons send the same broadcast
	 * action and differ only by the ButtonID extra.
	 */
	public void showNotification()
	{
	    if(notificationShown){
	     return;
	    }
	    notificationShown=true;
        IntentFilter f = new IntentFilter();
        f.addAction("RENRALIN_LINK_CLICK_ACTION");
        registerReceiver(linkClickReceiver, f);

	    notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

	    PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT);

	    notification = new Notification();
	    notification.tickerText = "BeatPad";
        notification.contentView = new RemoteViews(getPackageName(),R.layout.notification_layout2);
        notification.contentView.setTextViewText(R.id.textView1, "BeatPad" + ":" + getString(R.string.device_state_dislink));
        Intent deviceIntent = new Intent("RENRALIN_LINK_CLICK_ACTION");
        deviceIntent.putExtra("ButtonID", 1);
        // Extras do not count when PendingIntents are compared, so distinct request codes (0 here,
        // 1 below) keep the two buttons from sharing one PendingIntent under FLAG_UPDATE_CURRENT.
        PendingIntent deviceUIIntent = PendingIntent.getBroadcast(this, 0, deviceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        notification.contentView.setOnClickPendingIntent(R.id.button1, deviceUIIntent);
        Intent bondIntent = new Intent("RENRALIN_LINK_CLICK_ACTION");
        bondIntent.putExtra("ButtonID", 2);
        PendingIntent bondUIIntent = PendingIntent.getBroadcast(this, 1, bondIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        notification.contentView.setOnClickPendingIntent(R.id.button2, bondUIIntent);
	    notification.contentIntent = contentIntent;
	    // Plain assignment replaces any earlier flags. FLAG_NO_CLEAR keeps the notification from
	    // being removed by clear-all.
	    notification.flags = Notification.FLAG_NO_CLEAR;
	    notification.icon = R.drawable.icon3;
	    notification.defaults |= Notification.DEFAULT_LIGHTS;
	    notification.defaults |= Notification.DEFAULT_SOUND;
	    onNotificationUpdated();
	}
	
	/**
	 * Reposting under the fixed id 153 replaces the current notification. unregisterStatusReceiver
	 * cancels the same id.
	 */
	public void onNotificationUpdated(){
		notificationManager.notify(153, notification);
	}


    private void registerStatusReceiver() {
        LocalBroadcastManager.getInstance(this).registerReceiver(statusReceiver, createStatusFilter());
    }

    /**
     * These actions must match the branches in statusReceiver. An action left out here never
     * reaches it.
     */
    private static IntentFilter createStatusFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("119");
        filter.addAction("17");
        filter.addAction("34");
        filter.addAction("51");
        filter.addAction("68");
        filter.addAction("102");
        filter.addAction("3");
        return filter;
    }
	
	/**
	 * Stops status updates and removes the notification, and lets showNotification run again.
	 * linkClickReceiver stays registered.
	 */
	public void unregisterStatusReceiver()
	{
		LocalBroadcastManager.getInstance(this).unregisterReceiver(statusReceiver);

		notificationManager.cancel(153);
		notificationShown=false;
	}
}
