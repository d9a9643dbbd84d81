/*
 * Plays the song file named by the "songPath" extra in a LyricView, in one of four modes picked
 * from a popup menu, while a connected Bluetooth device feeds values to the view's AutoPlayer.
 * Loading starts on the first window focus, on a worker thread. Status text passes through the
 * one-slot songStatus array to statusUpdater, and postLoadTask finishes setup on the UI thread.
 * The playing and playMode fields are shared by the click handlers, onPause and the device
 * listener. Points from the player add up in score and are shown through scoreUpdater.
 */
package com.renralin.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.renralin.fragment.LocalSongListFragment2;
import com.renralin.fragment.NetSongListFragment2;
import com.renralin.music.R;
import com.renralin.player.AutoPlayer;
import com.renralin.server.BluetoothService;
import com.renralin.util.CollectTools;
import com.renralin.util.CommonUtils;
import com.renralin.util.PacketHandler;
import com.renralin.util.PacketProtocol;
import com.renralin.util.SettingsStore;
import com.renralin.util.net.StatReporter;
import com.renralin.view.LoadingDialog;
import com.renralin.view.LyricView;
import com.renralin.view.SectionView;

import org.json.JSONException;
import org.json.JSONObject;

public class FreedomPlayEasyActivity extends Activity {

	private final Context context = this;

    private final String logTag = "FreedomPlayEasyActivity:";

    PopupWindow modelMenu;
    private final String[] modelNames = new String[3];
    private Button modelButton;
	
	private final Handler handler = new Handler();
	
	private LyricView lyricView;
	/**
	 * One slot, so loadLyric can write status text that statusUpdater then reads; null means
	 * loading has ended.
	 */
	String[] songStatus = new String[1];
	boolean songLoaded = false;
	/**
	 * Shows the current text in the loading dialog, and also as a toast once songLoaded is set;
	 * null cancels the dialog instead.
	 */
	private final Runnable statusUpdater = new Runnable() {
		
		@Override
		public void run() {
			
			if (songStatus[0] == null) {
				if (loadingDialog != null) loadingDialog.cancel();
				return;
			}
			
			loadingDialog.updateMessage(songStatus[0]);
			if (songLoaded) {
				CommonUtils.showToast(context, songStatus[0]);
			}
		}
	};
	LoadingDialog loadingDialog;
	boolean loading = false;
	
	
	private boolean melodyOn = true, playing = true, drumOn = false;

	/**
	 * Posted 10 ms after loadLyric returns. It shows the success text first, then clears it so
	 * that the second statusUpdater call closes the dialog.
	 */
	private final Runnable postLoadTask = new Runnable() {
		@Override
		public void run() {
			songLoaded = true;
			songStatus[0] = getString(R.string.activity_freedomplay_easy_load_ok);
			statusUpdater.run();
			songStatus[0] = null;
			statusUpdater.run();

			lyricView.buildSections();
			loading = false;
            //添加自动演奏部分
            //演奏相关的控制函数
			
            melodyOn = lyricView.getSoundAutoPlay().isFirstTrackEnabled();
            drumOn = lyricView.getSoundAutoPlay().isSecondTrackEnabled();
            Button melodyButton = (Button) findViewById(R.id.melody_button);
            Button drumButton = (Button) findViewById(R.id.drum_button);


            if (melodyOn)
                melodyButton.setCompoundDrawables(null, CommonUtils.loadDrawable(context, R.drawable.freedom_play_easy2_rhythm1), null, null);
            else
                melodyButton.setCompoundDrawables(null, CommonUtils.loadDrawable(context, R.drawable.freedom_play_easy2_rhythm0), null, null);
            if (drumOn)
                drumButton.setCompoundDrawables(null, CommonUtils.loadDrawable(context, R.drawable.freedom_play_easy2_drum1), null, null);
            else
                drumButton.setCompoundDrawables(null, CommonUtils.loadDrawable(context, R.drawable.freedom_play_easy2_drum0), null, null);

            // A track that starts off leaves its button disabled, so that track cannot be switched
            // on from this screen.
            melodyButton.setEnabled(melodyOn);
            drumButton.setEnabled(drumOn);

            showHelpIfFirstTime();
		}
	}; 
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        CommonUtils.enterImmersiveMode(this);

        setContentView(R.layout.activity_freedom_play_easy2);

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        initViews();
        
        // Sends (0, 0) only when the shared service reports a connection.
        if (BluetoothService.getInstance() != null && BluetoothService.getInstance().getState() == BluetoothService.STATE_CONNECTED) {
			BluetoothService.getInstance().write((byte) 0, (byte) 0);
        }
		SectionView.animationEnabled = true;
    }

    private void initViews() {
    	
		modelNames[0] = getString(R.string.activity_freedomplay_easy_easy_model);
		modelNames[1] = getString(R.string.activity_freedomplay_easy_standard_model);
		modelNames[2] = getString(R.string.activity_freedomplay_easy_god_model);
    	
		titleText = (TextView) findViewById(R.id.title);
		songInfoText = (TextView) findViewById(R.id.songInfo);
		scoreText = (TextView) findViewById(R.id.songScore);

        lyricView = (LyricView) findViewById(R.id.lyric);
		lyricView.setActivity(this);
        lyricView.setPlayModel(playMode);
        
        
        
        String songPath = getIntent().getStringExtra("songPath");
        if (songPath == null) {
	        finish();
        }
        // The file name is split on "-": "Song-Artist" sets the title to "Song" and the info to
        // "Artist"; any further parts are ignored.
        String[] songInfo = CommonUtils.fileNameOf(songPath, false).split("-");
        if (songInfo.length > 0) {
	        titleText.setText(songInfo[0]);
        }
        if (songInfo.length > 1) {
	        songInfoText.setText(songInfo[1]);
        }
        View collect = findViewById(R.id.collect);
		collected = CollectTools.getInstance().isHaveCollected(songPath);
		if (collected) {
			((ImageView) collect).setImageResource(R.drawable.song_list_item_heart_red);
		} else {
			((ImageView) collect).setImageResource(R.drawable.song_list_item_heart_white);
		}

		initModelMenu();
	}
    
    public void drumClick(View view) {
    	// If the player call throws, the exception is printed and the flag and icon keep their new
    	// state.
    	drumOn = !drumOn;
		if (drumOn) {
			((Button) view).setCompoundDrawables(null, CommonUtils.loadDrawable(context, R.drawable.freedom_play_easy2_drum1), null, null);
		} else {
			((Button) view).setCompoundDrawables(null, CommonUtils.loadDrawable(context, R.drawable.freedom_play_easy2_drum0), null, null);
		}
    	
    	try {
			lyricView.getSoundAutoPlay().setSecondTrackEnabled(drumOn);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
    
    public void melodyClick(View view) {
    	melodyOn = !melodyOn;
    	if (melodyOn) {
    		((Button) view).setCompoundDrawables(null, CommonUtils.loadDrawable(context, R.drawable.freedom_play_easy2_rhythm1), null, null);
    	} else {
    		((Button) view).setCompoundDrawables(null, CommonUtils.loadDrawable(context, R.drawable.freedom_play_easy2_rhythm0), null, null);
    	}
    	
    	try {
			lyricView.getSoundAutoPlay().setFirstTrackEnabled(melodyOn);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
    
    public void playClick(View view) {
		// Passes !playing to setRestartRequested. Audition follows playing in LyricView model 3,
		// is left alone in mode 4 (where LyricView holds model 0), and is otherwise turned off.
		if (playing) {
			playing = false;
			((Button) view).setBackgroundResource(R.drawable.freedom_play_easy2_play);
		} else {
			playing = true;
			((Button) view).setBackgroundResource(R.drawable.freedom_play_easy2_pause);
		}
		if (lyricView.getSoundAutoPlay() != null) lyricView.getSoundAutoPlay().setRestartRequested(!playing);

		if (lyricView.getPlayModel() == 3) {
			lyricView.setAudition(playing);
		} else if (playMode != 4) {
			lyricView.setAudition(false);
		}
	}
	
	public void replayClick(View view) {
		lyricView.reset();
	}
    
	public void modelSwitchClick(View view) {
		// The menu opens only from here, so modelButton is set before any menu choice renames it.
		if (modelButton == null) {
			modelButton = (Button) view; 
		}
		showModelMenu(view);
	}
	
	private boolean collected = false;
	/**
	 * Marks both song lists for refresh. On adding, the "id" from the "songJson" extra is
	 * reported, and a JSON error skips only the report; commit runs in both cases.
	 */
	public void collectClick(View view) {
		NetSongListFragment2.needRefresh = true;
		LocalSongListFragment2.needRefresh = true;
		collected = !collected;
		if (collected) {
			((ImageView) view).setImageResource(R.drawable.song_list_item_heart_red);
			CommonUtils.showToast(context, getString(R.string.activity_freedomplay_easy_collect_ok));
			CollectTools.getInstance().addCollect(getIntent().getStringExtra("songPath"),getIntent().getStringExtra("songJson"));
			try {
				JSONObject songJson = new JSONObject(getIntent().getStringExtra("songJson"));
				StatReporter.getInstance().reportSongCollectAsync(songJson.getInt("id"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			((ImageView) view).setImageResource(R.drawable.song_list_item_heart_white);
			CommonUtils.showToast(context, getString(R.string.activity_freedomplay_easy_collect_cancel));
			CollectTools.getInstance().removeCollect(getIntent().getStringExtra("songPath"));
		}

		try {
			CollectTools.getInstance().commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
    @Override
    protected void onPause() {
        // Pauses through playClick so the icon, the player and audition change together.
        if (playing) playClick(findViewById(R.id.play_button));
        super.onPause();
    }
    
    @Override
    protected void onResume() {
        BluetoothService.getInstance().setValueListener(deviceListener);
        if (BluetoothService.getInstance().getState() != BluetoothService.STATE_CONNECTED) {
			// The toast appears only when autoConnect reports that a search began.
			if (BluetoothService.getInstance().autoConnect(true)) {
                CommonUtils.showToast(context, getString(R.string.device_searching));
            }
        }
        super.onResume();
    }

	private void sleepQuietly(long time) {
		try {
			Thread.sleep(time);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Lets the load below run only on the first focus gain.
	 */
	boolean windowFocusHandled = false;
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (windowFocusHandled) return;
		if (!hasFocus) return;
		
		windowFocusHandled = true;
		
    	loadingDialog = LoadingDialog.show(context, getString(R.string.activity_freedomplay_easy_song_loading), false, null);
    	
    	new Thread(new Runnable() {
			@Override
			public void run() {
		    	String songPath = getIntent().getStringExtra("songPath");
		    	
		    	try {
					// Runs on the worker thread; loadLyric reports progress through statusUpdater.
					// The score listener is attached only after postLoadTask is queued.
					lyricView.loadLyric(songPath, songStatus, statusUpdater);

					handler.postDelayed(postLoadTask, 10);

					lyricView.getSoundAutoPlay().scoreListener = new AutoPlayer.ScoreListener() {

	                    @Override
	                    public void onScore(int score) {
							addScore(score);

	                    }

	                };
		    	} catch (Exception e) {
		    		// songLoaded makes the error also show as a toast. It stays for 5 s, then the
		    		// dialog closes and the screen finishes.
		    		e.printStackTrace();
		    		songLoaded = true;
		    		songStatus[0] = String.format(getString(R.string.activity_freedomplay_easy_load_failed), e.getMessage());
		    		runOnUiThread(statusUpdater);
		    		sleepQuietly(5000);
		    		songStatus[0] = null;
		    		runOnUiThread(statusUpdater);
                    finish();
		    	}
			}
		}).start();
		
	}

	public void finishClick(View view) {
		finish();
	}
	
	/**
	 * Only onPairValue acts; the other callbacks are empty.
	 */
	private PacketHandler deviceListener = new PacketHandler(this) {
		
		@Override
		public void onStatus(int status) {

		}
		
		@Override
		public void onSignal(int signal) {

		}
		
		@Override
		public void onPairValue(int channel, int value) {
			// Pair values are ignored while paused and in mode 4. Only channel is used, as the stop
			// type, and both branches do the same.
			if (playing && playMode != 4) {
                AutoPlayer autoPlayer = lyricView.getSoundAutoPlay();
                if (playMode == 2) {
                    autoPlayer.setStopType(channel);
                }
                else {
                    autoPlayer.setStopType(channel);
                }
                return;
			}
		}
		
		@Override
		public void onTripleValue(int channel, int alt, int timer) {

		}
		
		@Override
		public void onLevel(int level) {

		}
        @Override
        public void onDeviceReset() {

        }
    };
    
	
	@Override
	protected void onDestroy() {
		
		if (BluetoothService.getInstance() != null && BluetoothService.getInstance().getState() == BluetoothService.STATE_CONNECTED) {
			// Sends (1, 12) on exit when connected, then stops playback and clears the player's
			// running flag; an exception from the player is ignored.
			BluetoothService.getInstance().write(PacketProtocol.buildPacket(1, 12));
		}
		
		lyricView.stopPlayback();
		
		try {
			lyricView.getSoundAutoPlay().running = false;
		} catch (Exception e) {
		}
		
		super.onDestroy();
		
		System.gc();
	}
	
	/**
	 * The flag defaults to true and is cleared before help opens, so help appears once. The
	 * highlight is {x − 5, y, width + 20, height}: a switch at x = 100 that is 80 wide gives {95,
	 * y, 100, h}.
	 */
	private void showHelpIfFirstTime() {
		if (SettingsStore.getInstance().getBoolean("FreedomPlayEasyHelpActivity2", true)) {
			SettingsStore.getInstance().putBoolean("FreedomPlayEasyHelpActivity2", false);
			
			View modelSwitch = findViewById(R.id.model_switch);
			int[] modelSwitchXY = new int[2];
			modelSwitch.getLocationOnScreen(modelSwitchXY);
			int[] modelSwitchRect = {modelSwitchXY[0] - 5, modelSwitchXY[1], modelSwitch.getWidth() + 10 + 10, modelSwitch.getHeight()};
			
			Intent intent = new Intent(FreedomPlayEasyActivity.this, FreedomPlayEasyHelpActivity2.class);
			intent.putExtra("view1", modelSwitchRect);
			
			startActivity(intent);
		}
	}

    //标志当前是哪个播放模式，默认为正式打击的普通模式
    private int playMode = 0;
    //这里一些与播放器相关的常用控件
	private TextView titleText,songInfoText, scoreText;

    /**
     * Like playClick's resume branch, but audition is forced off for every mode except LyricView
     * model 3, which includes mode 4; the mode-4 menu case turns it back on afterwards.
     */
    private void resetPlayState() {
        findViewById(R.id.play_button).setBackgroundResource(R.drawable.freedom_play_easy2_pause);
        playing = true;

        if (lyricView.getSoundAutoPlay() != null) lyricView.getSoundAutoPlay().setRestartRequested(!playing);

        if (lyricView.getPlayModel() == 3) {
            lyricView.setAudition(playing);
        } else {
            lyricView.setAudition(false);
        }

    }

	// 游戏模式下拉菜单
	private void initModelMenu() {
		// button1 → mode 3 (name 0), button2 → mode 0 (name 1), button3 → mode 2 (name 2, section
		// animation off, packet (1, 11, 2) instead of (1, 11, 1)), button4 → mode 4 with no
		// packet. Picking the current mode skips the reset but still closes the menu.
		try {
			View view = getLayoutInflater().inflate(R.layout.activity_freedom_play_easy2_menu, new LinearLayout(context), false);
			
			modelMenu = new PopupWindow(view, CommonUtils.dpToPx(context, 100), ViewGroup.LayoutParams.WRAP_CONTENT, true);
			modelMenu.setAnimationStyle(R.style.popMenu);
			modelMenu.setBackgroundDrawable(getResources().getDrawable(R.drawable.common_touming));

			View.OnClickListener onClickListener = new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					switch (v.getId()) {
					case R.id.button1:
                        if (playMode != 3) {
                            playMode = 3;
                            modelButton.setText(modelNames[0]);
                            SectionView.animationEnabled = true;
                            if (BluetoothService.getInstance().getState() == BluetoothService.STATE_CONNECTED) {
								BluetoothService.getInstance().write(PacketProtocol.buildPacket(1, 11, 1));
                            }
                        } else {
                            break;
                        }

                        lyricView.setPlayModel(playMode);
                        resetPlayState();
                        lyricView.reset();

                        break;
					case R.id.button2:
                        if (playMode != 0) {
                            playMode = 0;
                            modelButton.setText(modelNames[1]);
                            SectionView.animationEnabled = true;
                            if (BluetoothService.getInstance().getState() == BluetoothService.STATE_CONNECTED) {
								BluetoothService.getInstance().write(PacketProtocol.buildPacket(1, 11, 1));
                            }
                        } else {
                            break;
                        }

                        lyricView.setPlayModel(playMode);
                        resetPlayState();
                        lyricView.reset();

                        break;
					case R.id.button3:
                        if (playMode != 2) {
                            playMode = 2;
                            modelButton.setText(modelNames[2]);
                            SectionView.animationEnabled = false;
                            if (BluetoothService.getInstance().getState() == BluetoothService.STATE_CONNECTED) {
								BluetoothService.getInstance().write(PacketProtocol.buildPacket(1, 11, 2));
                            }
                        } else {
                            break;
                        }

                        lyricView.setPlayModel(playMode);
                        resetPlayState();
                        lyricView.reset();

                        break;
					case R.id.button4:
                        if (playMode != 4) {
                            playMode = 4;
                            modelButton.setText("试听");
                            SectionView.animationEnabled = true;

                        }else {
						    break ;
					    }
                        // Mode 4 runs LyricView as model 0 with audition on; only the playMode
                        // field tells it apart, which is why playClick and onPairValue test that
                        // field.
                        lyricView.setPlayModel(0);
                        resetPlayState();
                    	lyricView.reset();

						lyricView.setAudition(true);

						break;
					}


					modelMenu.dismiss();
				}
			};
			view.findViewById(R.id.button1).setOnClickListener(onClickListener);
			view.findViewById(R.id.button2).setOnClickListener(onClickListener);
			view.findViewById(R.id.button3).setOnClickListener(onClickListener);
			view.findViewById(R.id.button4).setOnClickListener(onClickListener);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void showModelMenu(View v) {
		if (modelMenu != null) {
			modelMenu.update();
			// Drops the menu 2 dp below the button.
			modelMenu.showAsDropDown(v, 0, CommonUtils.dpToPx(context, 2));
		}
	}
	
	private int score = 0;
	
	/**
	 * Adds to the total and posts the label update with runOnUiThread, so the update reaches the
	 * view on the UI thread whichever thread calls this.
	 */
	private void addScore(int scoreToAdd) {
		score += scoreToAdd;
		runOnUiThread(scoreUpdater);
	}
	
	private Runnable scoreUpdater = new Runnable() {
		@Override
		public void run() {
        	scoreText.setText("得分：" + score);
		}
	};
}
