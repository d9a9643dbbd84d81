/*
 * Warns about the paired device's battery using the level in the battery extra, where 0 means the
 * device has already shut down. Both handlers write a command only while the Bluetooth service
 * reports a connection, then close the screen.
 */
package com.renralin.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.renralin.music.R;
import com.renralin.server.BluetoothService;

public class DialogActivity extends AppCompatActivity {

    private TextView batteryText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dialog);
		batteryText = (TextView) findViewById(R.id.textView1);
		int battery = getIntent().getIntExtra("battery", 0);
		// A missing extra also reads as 0, so it gets the shut-down text and button1 is hidden.
		if (battery == 0) {
			batteryText.setText("AeroBand空气拨片电量不足，已自动关机");
			findViewById(R.id.button1).setVisibility(View.INVISIBLE);
			
		} else {
			batteryText.setText("AeroBand空气拨片电量低:" + battery+ "%\n是否关闭震动，进入省电模式？");
		}
	}

	public void noClick(View view) {
		// The command is written only while connected; the screen closes either
		// way.
		if(BluetoothService.getInstance().getConnectionState()==BluetoothService.STATE_CONNECTED)
			BluetoothService.getInstance().write((byte) -80, (byte) 0);
		finish();
	}

	public void yesClick(View view) {
		int battery = getIntent().getIntExtra("battery", 0);
		// With battery 0 no command is sent, even if this handler is reached.
		if (battery > 0 && BluetoothService.getInstance().getConnectionState()==BluetoothService.STATE_CONNECTED) {
			BluetoothService.getInstance().write((byte) -80, (byte) 1);
		}
		finish();
	}
	
	
}
