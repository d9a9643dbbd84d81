/*
 * Drives a device-link status screen from an integer "DeviceState" extra, read at creation and
 * again in onNewIntent so one instance follows later states. handleIntent maps each code to
 * startSearch, showConnecting or showConnected. Those methods only store text, phase and arrow
 * state in fields, and updateUiTask then applies them to the labels, pictures and arrows. A
 * connected state closes the screen by itself after 500 ms.
 */
package com.renralin.music.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.renralin.music.R;
import com.renralin.music.ui.BaseAppCompatActivity;
import com.renralin.music.ui.VideoPlayActivity;

public class LinkDeviceActivity extends BaseAppCompatActivity {

	/**
	 * Static, so every instance shares it; nothing in this class sets it back to true.
	 */
	public static boolean keepLinking = true;
	
	private TextView titleText;
	private TextView subtitleText;
	
	private ImageView leftArrow;
	private ImageView rightArrow;
	
	// 0为搜索动画，1为连接动画（左箭头旋转180度）
	private int arrowState = 0;
	/**
	 * Starts at -1 so the first updateArrows call, whatever arrowState is, always sets the
	 * rotation and starts an animation.
	 */
	private int lastArrowState = -1;
	
	private String title;
	private Spanned titleHtml;
	private String subtitle;
	
	private Animation searchAnim;
	private Animation linkedAnim;

	private Handler handler;

	private final Context context = this;
	
	private View bondButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_link_device);
		
		titleText = (TextView)findViewById(R.id.textView1);
		subtitleText = (TextView)findViewById(R.id.textView2);
		
		pictures[0] = findViewById(R.id.pic1);
		pictures[1] = findViewById(R.id.pic2);
		pictures[2] = findViewById(R.id.pic3);
		
		leftArrow = (ImageView)findViewById(R.id.arrow1);
		rightArrow = (ImageView)findViewById(R.id.arrow2);
		
		bondButton = findViewById(R.id.button_bond);
		
		searchAnim = AnimationUtils.loadAnimation(context, R.anim.bond_arrow_anim_search);
		linkedAnim = AnimationUtils.loadAnimation(context, R.anim.bond_arrow_anim_linked);

		handler = new Handler();

		handleIntent(getIntent());

		// Nothing else here sets a result, so a caller always receives RESULT_CANCELED.
		setResult(Activity.RESULT_CANCELED);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		handleIntent(intent);
	}
	
	private void handleIntent(Intent intent) {
		// 根据连接状态来显示界面
		int devState = intent.getIntExtra("DeviceState", 34);
		// The bond button is shown only for code 3; because this runs before the switch, the
		// button is also hidden for codes that finish.
		if (devState == 3) {
			bondButton.setVisibility(View.VISIBLE);
		} else {
			bondButton.setVisibility(View.GONE);
		}
		// Codes not listed here change nothing but the bond button's visibility.
		switch (devState) {
			case 34:
				finish();
				return;
			case 51:
				startSearch(true);
				return;
			case 17:
				// 提示用户连接成功
				showConnected();
				return;
			case 119:
				// 提示用户正在连接
				showConnecting();
				return;
			case 3:
				startSearch(false);
				return;
		}
	}
	
	private void updateArrows() {
		// Skipping an unchanged state stops each refresh from restarting the running animation.
		if (arrowState != lastArrowState) {
			lastArrowState = arrowState;
			if (arrowState == 0) {
				leftArrow.setRotation(0);
				leftArrow.startAnimation(searchAnim);
				rightArrow.startAnimation(searchAnim);
			} else {
				leftArrow.setRotation(180);
				leftArrow.startAnimation(linkedAnim);
				rightArrow.startAnimation(searchAnim);
			}
		}
	}

	private final Runnable updateUiTask = new Runnable() {

		@Override
		public void run() {
			updateArrows();
			// Only phases 0, 1, 2 and 4 are handled; other values leave the views as they were.
			// Phase 4 shows the same picture as phase 0 but ignores titleHtml.
			switch (phase) {
				case 0:
					if (title != null)
						titleText.setText(title);
					// When both are set the styled titleHtml wins, but startSearch always nulls
					// one of them, so only one applies.
					if (titleHtml != null)
						titleText.setText(titleHtml);
					subtitleText.setText(subtitle);
					pictures[0].setVisibility(View.VISIBLE);
					pictures[1].setVisibility(View.GONE);
					pictures[2].setVisibility(View.GONE);
					break;
				case 1:
					titleText.setText(title);
					subtitleText.setText(subtitle);
					pictures[0].setVisibility(View.GONE);
					pictures[1].setVisibility(View.VISIBLE);
					pictures[2].setVisibility(View.GONE);
					break;
				case 2:
					titleText.setText(title);
					subtitleText.setText(subtitle);
					pictures[0].setVisibility(View.GONE);
					pictures[1].setVisibility(View.GONE);
					pictures[2].setVisibility(View.VISIBLE);
					break;
				case 4:
					titleText.setText(title);
					subtitleText.setText(subtitle);
					pictures[0].setVisibility(View.VISIBLE);
					pictures[1].setVisibility(View.GONE);
					pictures[2].setVisibility(View.GONE);
					break;
			}
		}
	};
	
	private View[] pictures = new View[3];
	private int phase = 0;
	
	/**
	 * failed picks the plain search-result text used for code 51; otherwise it uses the styled
	 * HTML title used for code 3. Both reset the arrows to the searching animation.
	 */
	private void startSearch(boolean failed) {
		arrowState = 0;
		phase = 0;
		if (failed) {
			title = getString(R.string.activity_bond_device_searched);
			titleHtml = null;
			subtitle = getString(R.string.activity_bond_device_search_result);
			runOnUiThread(updateUiTask);
		} else {
			title = null;
			titleHtml = Html.fromHtml("正在搜索<font color='#E73B74'><big>已绑定的</big></font>拨片");
			subtitle = getResources().getString(R.string.activity_bond_device_searching_hint);
			runOnUiThread(updateUiTask);
		}
	}

	private void showConnecting() {
		arrowState = 1;
		phase = 4;
		title = "正在连接...";
		subtitle = "";
		runOnUiThread(updateUiTask);
	}
	
	private void showConnected() {
		arrowState = 1;
		title = "成功连接空气拨片";
		subtitle = "";
		phase = 2;
		runOnUiThread(updateUiTask);
		// finishTask goes on the Handler built in onCreate, so it runs on the main thread 500 ms
		// later unless onDestroy removes it first.
		handler.postDelayed(finishTask, 500);
	}
	
	private final Runnable finishTask = new Runnable() {
		
		@Override
		public void run() {
			finish();
		}
	};
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		handler.removeCallbacks(finishTask);
	}
	
	/**
	 * Unlike finishClick and the back key, this leaves keepLinking unchanged.
	 */
	public void close(View v) {
		finish();
	}
	
	public void finishClick(View v) {
		LinkDeviceActivity.keepLinking = false;
		finish();
	}
	
	public void videoClick(View v) {
		VideoPlayActivity.startVideoPlay(this, "http://videos.example/d5c9209b614019.mp4", "教学");
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			LinkDeviceActivity.keepLinking = false;
	    	close(null);
	    	return true;
	    }
		return super.onKeyDown(keyCode, event);
	}

	public void bondClick(View v) {
		// Clears keepLinking and finishes first; the activity can still start BondDeviceActivity
		// afterwards.
		finishClick(null);
		Intent intent = new Intent(this, BondDeviceActivity.class);
		startActivity(intent);
	}

}
