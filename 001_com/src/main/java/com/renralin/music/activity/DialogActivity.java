/*
 * Shows a low-battery prompt for the connected device, turns the user's answer into a device
 * command, and then closes.
 */
package com.renralin.music.activity;

import android.bluetooth.BluetoothProfile;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.renralin.music.R;
import com.renralin.music.server.DeviceConnection;

public class DialogActivity extends BaseAppCompatActivity {
    private TextView messageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dialog);
        messageView = (TextView) findViewById(R.id.textView1);
        // A missing extra reads as 0 and is treated as a depleted device that has already shut
        // down, so only the dismiss button stays visible.
        int battery = getIntent().getIntExtra("battery", 0);
        if (battery == 0) {
            messageView.setText("Plectra空气拨片电量不足，已自动关机");
            findViewById(R.id.button1).setVisibility(View.INVISIBLE);
        } else {
            messageView.setText("Plectra空气拨片电量低:" + battery + "%\n是否关闭震动，进入省电模式？");
        }
    }

    public void noClick(View v) {
        // The command is sent only while the Bluetooth link is connected; otherwise the dialog
        // just closes.
        if (DeviceConnection.getInstance().getState() == BluetoothProfile.STATE_CONNECTED) {
            DeviceConnection.getInstance().sendCommand((byte) -80, (byte) 0);
        }
        finish();
    }

    public void yesClick(View v) {
        int battery = getIntent().getIntExtra("battery", 0);
        // With a battery of 0 the prompt is only informational, so no command is sent even if this
        // button is reached.
        if (battery > 0) {
            if (DeviceConnection.getInstance().getState() == BluetoothProfile.STATE_CONNECTED) {
                DeviceConnection.getInstance().sendCommand((byte) -80, (byte) 1);
            }
        }
        finish();
    }
}
