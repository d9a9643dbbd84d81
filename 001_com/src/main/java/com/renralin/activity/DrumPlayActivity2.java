/*
 * Turns nine on-screen pads into a drum kit that plays from taps or from status packets sent by
 * the Bluetooth device. onCreate sends a start packet. A worker thread then loads the sounds,
 * writes a second command and only then registers the packet listener, so device hits arrive only
 * once the player exists. Taps and device hits share one index from 0 to 8 into the buttons, their
 * animations and the player's sounds. onDestroy writes a closing packet before releasing the
 * player.
 */
package com.renralin.activity;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;

import com.renralin.music.R;
import com.renralin.player.SoundPlayer;
import com.renralin.server.BluetoothService;
import com.renralin.util.CommonUtils;
import com.renralin.util.PacketHandler;
import com.renralin.util.PacketProtocol;

public class DrumPlayActivity2 extends Activity {

	private SoundPlayer player;
    /**
     * This order maps pad index to layout id, so index 0 is button7 and index 8 is button5; the
     * index, not the id, picks the sound.
     */
    private final int[] buttonIds = {R.id.button7, R.id.button8, R.id.button9, R.id.button4, R.id.button1, R.id.button2, R.id.button3, R.id.button6, R.id.button5};

    private final int[] drumImages = {R.mipmap.drum_type1_2, R.mipmap.drum_type2_2, R.mipmap.drum_type3_2,
            R.mipmap.drum_type4_2, R.mipmap.drum_type5_2, R.mipmap.drum_type6_2,
            R.mipmap.drum_type7_2, R.mipmap.drum_type8_2, R.mipmap.drum_type9_2};

	private Button[] buttons = new Button[buttonIds.length];
	private int[] keyMapping = {5, 6, 7, 4, 9, 8, 1, 2, 3};
	boolean started = false;
	private Animation[] buttonAnimations = new Animation[buttons.length];
    ObjectAnimator[] pulseAnimators = new ObjectAnimator[4];
	PacketHandler listener = new PacketHandler(this) {

		@Override
		public void onStatus(int status) {
			// Status 1 to 9 maps to pad 0 to 8; for example, status 3 plays sound 2 and animates
			// buttons[2], which is button9.
			final int index = status - 1;
            player.playSound(index);

			// 进行播放的按钮 对应图片还是上下闪动
			runOnUiThread(new Runnable() {
				public void run() {
					buttons[index].startAnimation(buttonAnimations[index]);

				}
			});

		}

		@Override
		public void onDeviceReset() {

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

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CommonUtils.enterImmersiveMode(this);
		setContentView(R.layout.activity_drum_play2);
		bindButtons();

		BluetoothService.getInstance().write(
				PacketProtocol.buildPacket(1, 11, 0));
		CommonUtils.showToast(this, getString(R.string.activity_drum_play_init));

		new Thread(new Runnable() {

			@Override
			public void run() {
				DrumPlayActivity2.this.player = new SoundPlayer(); // 声音初始化。
				player.loadSounds();
				BluetoothService.getInstance().write((byte) 0, (byte) 2);
				BluetoothService.getInstance().setValueListener(listener);

				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						CommonUtils.showToast(DrumPlayActivity2.this,
								getString(R.string.activity_drum_play_init_ok));
					}
				});

			}
		}).start();

	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus && started == false) {

			started = true;

		}
	}

	private void bindButtons() {

		View.OnClickListener clickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// getId returns the pad index set in bindButtons, not the layout id.
				v.startAnimation(buttonAnimations[v.getId()]);

				// Null until the worker thread in onCreate builds it, so taps before then only
				// animate.
				if (player != null) {
					player.playSound(v.getId());
				}

			}
		};
		
		for (int i = 0; i < buttons.length; i++) {
			buttons[i] = (Button) findViewById(buttonIds[i]);
			// Replaces the layout id with the index after the lookup. From then on, findViewById
			// with the original id no longer finds this button, and the click handler relies on
			// the index.
			buttons[i].setId(i);
			buttons[i].setOnClickListener(clickListener);
			// Each pad gets its own Animation instance so pads can animate independently.
			buttonAnimations[i] = AnimationUtils.loadAnimation(this, R.anim.drum_button_anim);
		}

	}

	public void finishClick(View view) {
		finish();
	}

	@Override
	protected void onDestroy() {
		// Sent before the player is released; player can still be null if the screen closes before
		// the worker thread assigns it.
		BluetoothService.getInstance().write(
				PacketProtocol.buildPacket(1, 0, 71));
		if (player != null) {
			player.release();
		}
		super.onDestroy();
	}
}
