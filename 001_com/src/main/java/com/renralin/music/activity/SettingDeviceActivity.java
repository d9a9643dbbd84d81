/*
 * Edits six device sensitivity sliders and a vibration switch. onCreate builds the views and shows
 * a non-cancelable progress dialog, and 100 ms later it loads saved values from PrefsUtils, which
 * become the baseline that hasChanges compares against. The vibration switch is sent to the device
 * on every change and rows 0 and 1 on slider release. All values are sent by saveSettings when
 * connected, or by the two test buttons. Leaving by back or home asks to save only when something
 * differs from the loaded values, and while open any device input vibrates the phone for 200 ms.
 */
package com.renralin.music.activity;

import android.app.ProgressDialog;
import android.app.Service;
import android.bluetooth.BluetoothProfile;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.renralin.music.R;
import com.renralin.music.device.DeviceManager;
import com.renralin.music.device.DeviceSession;
import com.renralin.music.ui.BaseAppCompatActivity;
import com.renralin.music.util.DeviceListener;
import com.renralin.music.util.PrefsUtils;
import com.renralin.music.util.ToastUtil;

public class SettingDeviceActivity extends BaseAppCompatActivity {
	
	/**
	 * Pairs a slider with its number label; the listener set here only keeps the label in step,
	 * and the delayed load replaces it on every slider.
	 */
	private class SeekBarRow {
		SeekBar seekBar;
		TextView valueText;
		
		public SeekBarRow(int seekBarId, int valueTextId) {
			seekBar = (SeekBar)findViewById(seekBarId);
			valueText = (TextView)findViewById(valueTextId);
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
				
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}
				
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					valueText.setText("" + progress);
				}
			});
		}
	}
	
	ProgressDialog progressDialog;
	
	Switch vibrationSwitch;
	
	/**
	 * progressValues and vibrationOn hold what was loaded from prefs and are not updated as the
	 * user edits, so hasChanges compares against them.
	 */
	int[] progressValues = new int[6];
	boolean vibrationOn = true;
	
	SeekBarRow[] seekBarRows = new SeekBarRow[6];
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_device);
		
		vibrationSwitch = (Switch)findViewById(R.id.switch1);
		
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
			actionBar.setDisplayHomeAsUpEnabled(true);
		
		vibrationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Also runs when the delayed load's setChecked changes the state, so loading
				// itself can send this write. The second byte is inverted: checked sends 0,
				// unchecked sends 1.
				buttonView.setText("空气拨片振动开关" + (isChecked ? "(开)" : "(关)"));
				// 写入震动
				DeviceManager.getInstance().write(new byte[]{(byte) 0xb0, (byte) (isChecked ? 0 : 1)});
			}
		});

		seekBarRows[0] = new SeekBarRow(R.id.seekBar, R.id.textView);
		seekBarRows[1] = new SeekBarRow(R.id.seekBar2, R.id.textView2);
		seekBarRows[2] = new SeekBarRow(R.id.seekBar3, R.id.textView3);
		seekBarRows[3] = new SeekBarRow(R.id.seekBar4, R.id.textView4);
		seekBarRows[4] = new SeekBarRow(R.id.seekBar5, R.id.textView5);
		seekBarRows[5] = new SeekBarRow(R.id.seekBar6, R.id.textView6);
		
		// 读取已保存的设置
		showProgress("正在读取设置...", true);
		
		// The load is posted 100 ms later on a Handler created on the main thread, so it runs
		// there after onCreate returns, while the progress dialog is showing.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				// Each row's label follows its slider. Whichever slider is released, only rows 0
				// and 1 are sent live. Rows 2–5 reach the device only through saveSettings or
				// test2Click.
				SeekBar.OnSeekBarChangeListener onSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
					
					// The (byte) cast keeps only the low 8 bits of each progress value, the same
					// as in every writeSetting call here.
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						// 灵敏度写入硬件
						DeviceManager.getInstance().writeSetting((byte)0, (byte)0, (byte)0, (byte) seekBarRows[0].seekBar.getProgress());
						DeviceManager.getInstance().writeSetting((byte)0, (byte)0, (byte)1, (byte) seekBarRows[1].seekBar.getProgress());
					}
					
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}
					
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						for (SeekBarRow row : seekBarRows) {
							if (row.seekBar == seekBar) {
								row.valueText.setText("" + progress);
							}
						}
					}
				};
				
				for (int i = 0; i < progressValues.length; i++) {
					// Keys are the prefix plus the row index 0 to 5, and a missing key yields 5.
					// setProgress runs before the new listener is attached, so the row's own
					// listener updates the label.
					progressValues[i] = PrefsUtils.getInstance().getInt("SettingDeviceActivity:progress:" + i, 5);
					seekBarRows[i].seekBar.setProgress(progressValues[i]);
					seekBarRows[i].seekBar.setOnSeekBarChangeListener(onSeekBarChangeListener);
				}
				
				
				// 读取保存的震动设置
				vibrationOn = PrefsUtils.getInstance().getBoolean("SettingDeviceActivity:progress:checked", true);
				// A missing key means on. The text is set here as well because setChecked fires
				// the listener only when the state actually changes.
				vibrationSwitch.setText("空气拨片振动开关" + (vibrationOn ? "(开)" : "(关)"));
				vibrationSwitch.setChecked(vibrationOn);
				
				// A null text keeps the loading message, and false hides the dialog.
				showProgress(null, false);
			}
		}, 100);
		
		final Vibrator vibrator = (Vibrator)getSystemService(Service.VIBRATOR_SERVICE);
		// Registered on the DeviceManager singleton; every onInput overload vibrates for 200 ms,
		// while onReset, onStateChanged and onValueChanged do nothing.
		DeviceManager.getInstance().setListener(new DeviceListener(this) {
			@Override
			public void onInput(int i, int j) {
				vibrator.vibrate(200);
			}
			
			@Override
			public void onInput(int i, int j, int k) {
				vibrator.vibrate(200);
			}
			
			@Override
			public void onInput(int j) {
				vibrator.vibrate(200);
			}
			
			@Override
			public void onReset() {
			}
			
			@Override
			public void onStateChanged(int j) {
			}
			
			@Override
			public void onValueChanged(int j) {
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_save, menu);
		return true;
	};
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			handleBack();
			return true;
		}
		if (id == R.id.menu_ok) {
			// The save button stores unconditionally, without comparing against the loaded values.
			saveSettings();
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			handleBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	private boolean hasChanges() {
		// Returns true at the first difference from the loaded switch state or any slider.
		// Example: a slider loaded at 5 and moved to 7 makes this true, and moving it back to 5
		// makes it false again.
		if (vibrationOn != vibrationSwitch.isChecked())
			return true;
		for (int i = 0; i < progressValues.length; i++) {
			if (progressValues[i] != seekBarRows[i].seekBar.getProgress())
				return true;
		}
		return false;
	}
	
	private void handleBack() {
		if (hasChanges()) {
			showUnsavedDialog();
		} else {
			// Only this unchanged path calls DeviceSession.end; the dialog and save-menu paths
			// finish without it.
			DeviceSession.end();
			finish();
		}
	}
	
	/**
	 * Prefs are always written. The device is written only while connected, so otherwise
	 * the new values are stored only locally.
	 */
	private void saveSettings() {
		for (int i = 0; i < progressValues.length; i++) {
			PrefsUtils.getInstance().putInt("SettingDeviceActivity:progress:" + i, seekBarRows[i].seekBar.getProgress());
		}
		PrefsUtils.getInstance().putBoolean("SettingDeviceActivity:progress:checked", vibrationSwitch.isChecked());
		// Sends the same commands as test1Click and test2Click combined, with the vibration byte
		// inverted from the switch in the same way.
		if (DeviceManager.getInstance().getState() == BluetoothProfile.STATE_CONNECTED) {
			// 将震动和灵敏度设置写入硬件
			DeviceManager.getInstance().write(new byte[]{(byte) 0xb0, (byte) (vibrationSwitch.isChecked() ? 0 : 1)});
			DeviceManager.getInstance().writeSetting((byte)0, (byte)0, (byte)0, (byte) seekBarRows[0].seekBar.getProgress());
			DeviceManager.getInstance().writeSetting((byte)0, (byte)0, (byte)1, (byte) seekBarRows[1].seekBar.getProgress());
			DeviceManager.getInstance().writeSetting((byte)0, (byte)2, (byte)1, (byte) seekBarRows[2].seekBar.getProgress());
			DeviceManager.getInstance().writeSetting((byte)0, (byte)2, (byte)2, (byte) seekBarRows[3].seekBar.getProgress());
			DeviceManager.getInstance().writeSetting((byte)0, (byte)2, (byte)4, (byte) seekBarRows[4].seekBar.getProgress());
			DeviceManager.getInstance().writeSetting((byte)0, (byte)2, (byte)8, (byte) seekBarRows[5].seekBar.getProgress());
		}
	}
	
	private void showUnsavedDialog() {
		new AlertDialog.Builder(this)
			.setTitle("提示")
			.setMessage("设置已更改,是否保存？")
			.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Positive saves, then finishes. Negative finishes without touching prefs, but
					// the device keeps whatever the switch or sliders 0 and 1 already sent live.
					saveSettings();
					finish();
				}
			}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			}).create().show();
	}
	
	private void showProgress(String text, boolean show) {
		// One dialog is created lazily and reused, so the hide call in the delayed load acts on
		// the dialog shown in onCreate.
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(this);
		}
		progressDialog.setTitle("提示");
		if (text != null)
			progressDialog.setMessage(text);
		// Not cancelable, so back cannot dismiss it while settings load.
		progressDialog.setCancelable(false);
		if (show) {
			if (!progressDialog.isShowing())
				progressDialog.show();
		} else {
			if (progressDialog.isShowing())
				progressDialog.cancel();
		}
	}

	public void test1Click(View v) {
		// Unlike saveSettings, the test buttons write without checking the connection state and do
		// not store to prefs.
		DeviceManager.getInstance().write(new byte[]{(byte) 0xb0, (byte) (vibrationSwitch.isChecked() ? 0 : 1)});
		DeviceManager.getInstance().writeSetting((byte)0, (byte)0, (byte)0, (byte) seekBarRows[0].seekBar.getProgress());
		DeviceManager.getInstance().writeSetting((byte)0, (byte)0, (byte)1, (byte) seekBarRows[1].seekBar.getProgress());
		ToastUtil.show(this, "请测试吉他灵敏度是否合适");
	}
	
	public void test2Click(View v) {
		DeviceManager.getInstance().write(new byte[]{(byte) 0xb0, (byte) (vibrationSwitch.isChecked() ? 0 : 1)});
		DeviceManager.getInstance().writeSetting((byte)0, (byte)2, (byte)1, (byte) seekBarRows[2].seekBar.getProgress());
		DeviceManager.getInstance().writeSetting((byte)0, (byte)2, (byte)2, (byte) seekBarRows[3].seekBar.getProgress());
		DeviceManager.getInstance().writeSetting((byte)0, (byte)2, (byte)4, (byte) seekBarRows[4].seekBar.getProgress());
		DeviceManager.getInstance().writeSetting((byte)0, (byte)2, (byte)8, (byte) seekBarRows[5].seekBar.getProgress());
		ToastUtil.show(this, "请测试架子鼓灵敏度是否合适");
	}
	
}
