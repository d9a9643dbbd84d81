/*
 * Shows a guide overlay whose layout is picked by the "type" extra. Type 0 sizes a top strip and
 * places text below it; type 1 frames the bounds passed in and puts text to their left. The result
 * is RESULT_OK only after okClick, and every finish clears the static active flag.
 */
package com.renralin.music.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.renralin.music.R;

@Deprecated
public class GuideActivityPrectice extends Activity {
	public static boolean active = true;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Any type other than 0 or 1 sets no content view.
		int type = getIntent().getIntExtra("type", 0);
		if (type == 0) {
			setContentView(R.layout.activity_guide_prectice);
			View view1 = findViewById(R.id.view1);
			View linear1 = findViewById(R.id.linear1);
			FrameLayout.LayoutParams params1 = (android.widget.FrameLayout.LayoutParams) view1.getLayoutParams();
			// Both extras default to 60, so with no extras linear1's top margin is 60 + 60 = 120.
			params1.height = getIntent().getIntExtra("offsetY", 60);
			int y = params1.height;
			view1.setLayoutParams(params1);
			
			FrameLayout.LayoutParams params2 = (android.widget.FrameLayout.LayoutParams) linear1.getLayoutParams();
			params2.topMargin = getIntent().getIntExtra("height", 60) + y;
			linear1.setLayoutParams(params2);
		}
		if (type == 1) {
			setContentView(R.layout.activity_guide_freedom_play_video);
			
			View image = findViewById(R.id.imageView);
			View linear = findViewById(R.id.linear);
			
			// Without bounds there is nothing to frame, so the activity closes at once.
			int[] bounds = getIntent().getIntArrayExtra("bounds");
			if (bounds == null) {
				finish();
				return;
			}
			int length = getResources().getDisplayMetrics().widthPixels;
			ViewGroup.MarginLayoutParams params1 = (ViewGroup.MarginLayoutParams) image.getLayoutParams();
			params1.leftMargin = bounds[0];
			params1.topMargin = bounds[1];
			params1.width = bounds[2];
			params1.height = bounds[3];
			image.setLayoutParams(params1);
			
			ViewGroup.MarginLayoutParams params2 = (ViewGroup.MarginLayoutParams) linear.getLayoutParams();
			// The right margin ends the text at the target's left edge: screen width 1080 and x
			// 900 give 180.
			params2.rightMargin = length - bounds[0];
			// The text starts a third of the way down the target: y 100 and height 90 give 130.
			params2.topMargin = bounds[1] + bounds[3]/3;
			linear.setLayoutParams(params2);
		}
		// Only okClick returns RESULT_OK.
		setResult(RESULT_CANCELED);
	}
	
	@Override
	public void finish() {
		super.finish();
		// Cleared on every finish, including okClick.
		active = false;
	}
	
	public void finishClick(View v) {
		finish();
	}
	
	public void okClick(View v) {
		setResult(RESULT_OK);
		finish();
	}
}
