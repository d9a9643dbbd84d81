/*
 * Edits device sensitivity: six sliders and a vibration switch, loaded from SettingsStore and
 * written to the device through BluetoothService. Loading waits 100 ms behind a modal progress
 * dialog. The loaded values are kept as a baseline, and on exit hasChanges compares the controls
 * with them to choose between asking to save and leaving at once. Saving persists all seven values
 * and, when connected, writes them to the device. The two test buttons write values without
 * storing them. Packets from the device make the phone vibrate while this screen is registered as
 * the listener.
 */
package com.renralin.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.renralin.music.R;
import com.renralin.server.BluetoothService;
import com.renralin.server.DeviceSettingsSender;
import com.renralin.util.CommonUtils;
import com.renralin.util.PacketHandler;
import com.renralin.util.SettingsStore;

public class SettingDeviceActivity extends AppCompatActivity {

    @BindView(R.id.switch1) Switch switch1;

    /**
     * Values as loaded from storage; hasChanges compares against these. Index i matches slider i
     * and the stored key suffix i.
     */
    int[] progressValues = new int[6];
    /**
     * Switch state as loaded. It is the baseline used to decide whether the switch was changed.
     */
    boolean switchChecked = true;

    SeekBarHolder seekBarHolders[] = new SeekBarHolder[6];

    ProgressDialog progressDialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_device);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        ButterKnife.bind(this);

        // Each change of the switch writes its state to the device straight away. The setChecked
        // during loading fires this too, but only when the stored value differs from the switch's
        // current state.
        switch1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                button.setText("空气拨片振动开关" + (isChecked ? "(开)" : "(关)"));
                BluetoothService.getInstance().write(new byte[]{(byte) 0xb0, (byte) (isChecked ? 0 : 1)});
            }
        });

        // Slot order sets which device setting each slider drives in saveSettings and the test
        // buttons.
        seekBarHolders[0] = new SeekBarHolder(R.id.seekBar, R.id.textView);
        seekBarHolders[1] = new SeekBarHolder(R.id.seekBar2, R.id.textView2);
        seekBarHolders[2] = new SeekBarHolder(R.id.seekBar3, R.id.textView3);
        seekBarHolders[3] = new SeekBarHolder(R.id.seekBar4, R.id.textView4);
        seekBarHolders[4] = new SeekBarHolder(R.id.seekBar5, R.id.textView5);
        seekBarHolders[5] = new SeekBarHolder(R.id.seekBar6, R.id.textView6);

        showProgress("正在读取设置...", true);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Shared listener that keeps each slider's label and sends only sliders 0 and 1
                // on release, using the same arguments as saveSettings. Sliders 2 to 5 reach the
                // device only through saveSettings or test2Click.
                SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        for (SeekBarHolder holder : seekBarHolders) {
                            if (holder.seekBar == seekBar) {
                                holder.label.setText(progress + "");
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        BluetoothService.getInstance().writeSetting((byte) 0x00, (byte) 0x00, (byte) 0, (byte) seekBarHolders[0].seekBar.getProgress());
                        BluetoothService.getInstance().writeSetting((byte) 0x00, (byte) 0x00, (byte) 1, (byte) seekBarHolders[1].seekBar.getProgress());
                    }
                };

                for (int i = 0; i < progressValues.length; i++) {
                    // A missing key gives 5. setProgress runs while the holder's own listener is
                    // still attached, so loading updates the labels and sends nothing. Only after
                    // that does the shared listener replace it.
                    progressValues[i] = SettingsStore.getInstance().getInt("SettingDeviceActivity:progress:" + i, 5);
                    seekBarHolders[i].seekBar.setProgress(progressValues[i]);
                    seekBarHolders[i].seekBar.setOnSeekBarChangeListener(listener);
                }
                switchChecked = SettingsStore.getInstance().getBoolean("SettingDeviceActivity:progress:checked", true);
                switch1.setText("空气拨片振动开关" + (switchChecked ? "(开)" : "(关)"));
                switch1.setChecked(switchChecked);
                // Closes the modal dialog opened before the delay. Nothing can be edited until the
                // stored values are in place.
                showProgress(null, false);
            }
        }, 100);

        final Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        // Registered once in onCreate with this activity. Pair, triple and status packets each
        // vibrate for 200 ms; signal, level and reset packets are ignored.
        BluetoothService.getInstance().setValueListener(new PacketHandler(this) {
            @Override
            public void onSignal(int value) {

            }

            @Override
            public void onLevel(int value) {

            }

            @Override
            public void onPairValue(int value1, int value2) {
                vibrator.vibrate(200);
            }

            @Override
            public void onTripleValue(int value1, int value2, int value3) {
                vibrator.vibrate(200);
            }

            @Override
            public void onStatus(int value1) {
                vibrator.vibrate(200);
            }

            @Override
            public void onDeviceReset() {

            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_save, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Up navigation goes through the same confirm path as the back key.
        if (id == android.R.id.home) {
            exitWithConfirm();
            return true;
        }

        // The save action persists and writes without a prompt, then closes.
        if (id == R.id.menu_ok) {
            saveSettings();
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the back key, so the screen closes only through exitWithConfirm.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exitWithConfirm();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * True as soon as the switch or any slider differs from the loaded value. Values sent by the
     * test buttons but never saved still count as changes.
     */
    private boolean hasChanges() {
        if (switchChecked != switch1.isChecked()) {
            return true;
        }
        for (int i = 0; i < progressValues.length; i++) {
            if (progressValues[i] != seekBarHolders[i].seekBar.getProgress()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Pairs a slider with its number label. Its constructor attaches a listener that only updates
     * the label; the delayed load later replaces it.
     */
    private class SeekBarHolder {
        SeekBar seekBar;
        TextView label;

        public SeekBarHolder(int seekBarId, int labelId) {
            seekBar = (SeekBar) findViewById(seekBarId);
            label = (TextView) findViewById(labelId);
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    label.setText(progress + "");
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });
        }
    }

    /**
     * When nothing changed, DeviceSettingsSender.sendSettings() runs before closing. The dialog
     * paths close without that call.
     */
    private void exitWithConfirm() {
        if (hasChanges()) {
            showSaveDialog();
        } else {
            DeviceSettingsSender.sendSettings();
            finish();
        }
    }

    /**
     * Values are always persisted. The device is written only while connected: first the
     * switch, then sliders 0 and 1, then 2 to 5. The (byte) cast keeps the low 8 bits, so a
     * progress of 200 is sent as 0xC8.
     */
    private void saveSettings() {
        for (int i = 0; i < progressValues.length; i++) {
            SettingsStore.getInstance().putInt("SettingDeviceActivity:progress:" + i, seekBarHolders[i].seekBar.getProgress());
        }
        SettingsStore.getInstance().putBoolean("SettingDeviceActivity:progress:checked", switch1.isChecked());

        if (BluetoothService.getInstance().getConnectionState() == BluetoothService.STATE_CONNECTED) {
            BluetoothService.getInstance().write(new byte[]{(byte) 0xb0, (byte) (switch1.isChecked() ? 0 : 1)});
            BluetoothService.getInstance().writeSetting((byte) 0x00, (byte) 0x00, (byte) 0, (byte) seekBarHolders[0].seekBar.getProgress());
            BluetoothService.getInstance().writeSetting((byte) 0x00, (byte) 0x00, (byte) 1, (byte) seekBarHolders[1].seekBar.getProgress());

            // Sliders 2 to 5 share the second argument 0x02 and differ only in the third, 0x01,
            // 0x02, 0x04 and 0x08.
            BluetoothService.getInstance().writeSetting((byte) 0, (byte) 0x02, (byte) 0x01, (byte) seekBarHolders[2].seekBar.getProgress());
            BluetoothService.getInstance().writeSetting((byte) 0, (byte) 0x02, (byte) 0x02, (byte) seekBarHolders[3].seekBar.getProgress());
            BluetoothService.getInstance().writeSetting((byte) 0, (byte) 0x02, (byte) 0x04, (byte) seekBarHolders[4].seekBar.getProgress());
            BluetoothService.getInstance().writeSetting((byte) 0, (byte) 0x02, (byte) 0x08, (byte) seekBarHolders[5].seekBar.getProgress());
        }
    }

    /**
     * Confirm saves and closes. Cancel closes without storing, leaving the stored values and the
     * baseline as they were.
     */
    private void showSaveDialog() {
        new AlertDialog.Builder(SettingDeviceActivity.this)
                .setTitle("提示")
                .setMessage("设置已更改,是否保存？")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        saveSettings();
                        finish();
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .create().show();
    }

    /**
     * Reuses one dialog, created on first use. A null text keeps the previous message. It cannot
     * be cancelled by the user, and the show and hide checks make repeated calls harmless.
     */
    private void showProgress(String text, boolean show) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
        }
        progressDialog.setTitle("提示");
        if (text != null) {
            progressDialog.setMessage(text);
        }
        progressDialog.setCancelable(false);
        if (show) {
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
        } else {
            if (progressDialog.isShowing()) {
                progressDialog.cancel();
            }
        }
    }

    /**
     * Sends the switch and sliders 0 and 1 with no connection check and without persisting them,
     * so the user can try them before saving.
     */
    public void test1Click(View view) {

        BluetoothService.getInstance().write(new byte[]{(byte) 0xb0, (byte) (switch1.isChecked() ? 0 : 1)});
        BluetoothService.getInstance().writeSetting((byte) 0x00, (byte) 0x00, (byte) 0, (byte) seekBarHolders[0].seekBar.getProgress());
        BluetoothService.getInstance().writeSetting((byte) 0x00, (byte) 0x00, (byte) 1, (byte) seekBarHolders[1].seekBar.getProgress());
        CommonUtils.showToast(this, "请测试吉他灵敏度是否合适");
    }

    /**
     * Same as test1Click, but for sliders 2 to 5, using the arguments saveSettings uses for them.
     */
    public void test2Click(View view) {

        BluetoothService.getInstance().write(new byte[]{(byte) 0xb0, (byte) (switch1.isChecked() ? 0 : 1)});
        BluetoothService.getInstance().writeSetting((byte) 0, (byte) 0x02, (byte) 0x01, (byte) seekBarHolders[2].seekBar.getProgress());
        BluetoothService.getInstance().writeSetting((byte) 0, (byte) 0x02, (byte) 0x02, (byte) seekBarHolders[3].seekBar.getProgress());
        BluetoothService.getInstance().writeSetting((byte) 0, (byte) 0x02, (byte) 0x04, (byte) seekBarHolders[4].seekBar.getProgress());
        BluetoothService.getInstance().writeSetting((byte) 0, (byte) 0x02, (byte) 0x08, (byte) seekBarHolders[5].seekBar.getProgress());
        CommonUtils.showToast(this, "请测试架子鼓灵敏度是否合适");

    }

}
