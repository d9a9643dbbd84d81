/*
 * Shows a help overlay that frames the model-switch button, using the screen bounds passed in the
 * "view1" int-array extra. Positions are set on the first focus gain, when the layout has real
 * sizes. The back key and finishClick both close the overlay without a transition animation.
 */
package com.renralin.music.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsoluteLayout;

import com.renralin.music.R;

@Deprecated
public class FreedomPlayEasyHelpActivity2 extends BaseActivity {
	private View view1;
	private View view2;
	private View view3;
	private View layout;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_freedom_play_easy2_help);
		view1 = findViewById(R.id.view1);
		view2 = findViewById(R.id.view2);
		view3 = findViewById(R.id.view3);
		layout = findViewById(R.id.layout);
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			// view3 is centered horizontally and placed 3/5 down the free height: a 1080×1920
			// layout with a 600×400 view3 gives x 240 and y 912.
			AbsoluteLayout.LayoutParams params3 = (AbsoluteLayout.LayoutParams) view3.getLayoutParams();
			params3.x = (layout.getWidth() - view3.getWidth()) / 2;
			params3.y = (layout.getHeight() - view3.getHeight()) * 3 / 5;
			view3.setLayoutParams(params3);
			
			// Reads x, y, width and height in the order showModelHelp writes them; the extra must
			// hold at least four values.
			int x = getIntent().getIntArrayExtra("view1")[0];
			int y = getIntent().getIntArrayExtra("view1")[1];
			int width = getIntent().getIntArrayExtra("view1")[2];
			int height = getIntent().getIntArrayExtra("view1")[3];
			
			AbsoluteLayout.LayoutParams params1 = (android.widget.AbsoluteLayout.LayoutParams) view1.getLayoutParams();
			params1.x = x;
			params1.y = y;
			params1.width = width;
			params1.height = height;
			view1.setLayoutParams(params1);
			
			AbsoluteLayout.LayoutParams params2 = (AbsoluteLayout.LayoutParams) view2.getLayoutParams();
			// view2 sits 10 px left of the framed box and directly below it: box x 295 with view2
			// width 200 gives x 85.
			params2.x = x - view2.getWidth() - 10;
			params2.y = y + height;
			view2.setLayoutParams(params2);
			
			// view1 and view3 both use animation3.
			Animation animation3 = AnimationUtils.loadAnimation(this, R.anim.translate_to_right_appear_anim);
			Animation animation2 = AnimationUtils.loadAnimation(this, R.anim.translate_to_left_appear_anim);
			view1.startAnimation(animation3);
			view2.startAnimation(animation2);
			view3.startAnimation(animation3);
		}
	}
	
	public void finishClick(View v) {
		finish();
		// Setting both transition animations to 0 removes the closing animation.
		overridePendingTransition(0, 0);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed here so it closes the overlay the same way as a tap.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(0, 0);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
