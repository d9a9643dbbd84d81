/*
 * Collects free-text feedback and submits it on a background thread, reporting the outcome through
 * toasts posted back to the UI thread. The text watcher only recolours the submit label, and each
 * send handler repeats the empty-text check itself, so an empty box is never sent. sendClick and
 * sendClick2 are two separate submit paths: the first finishes whatever the outcome, while the
 * second finishes only on success and re-enables the button after a failure.
 */
package com.renralin.music.activity;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.renralin.music.R;
import com.renralin.music.util.AppUtil;
import com.renralin.music.util.net.AdviceResult;
import com.renralin.music.util.net.AdviceSender;
import com.renralin.music.util.net.AdviceUploader;

import java.util.Random;

public class AdviceActivity extends BaseActivity {
	/**
	 * Held so the worker threads can pass the activity to the toasts and to the version lookup.
	 */
	private Context context;
	EditText adviceInput;
	/**
	 * Filled in by AdviceUploader.upload and read back for the success message in sendClick2.
	 */
	AdviceResult adviceResult;
	private TextView submitView;

	public AdviceActivity() {
		context = this;
		adviceResult = new AdviceResult();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppUtil.initWindow(this);
		setContentView(R.layout.activity_advice2);
		adviceInput = ((EditText) findViewById(R.id.editText1));
		this.submitView = ((TextView) findViewById(R.id.submit));
		this.submitView.setTextColor(Color.GRAY);
		this.adviceInput.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start,
					int before, int count) {
			}

			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			public void afterTextChanged(Editable s) {
				// Grey marks the label as inactive for empty text and white marks it as ready, but
				// clicks still arrive either way.
				if ("".equals(s.toString())) {
					AdviceActivity.this.submitView.setTextColor(Color.GRAY);
				} else {
					AdviceActivity.this.submitView.setTextColor(Color.WHITE);
				}
			}
		});
	}

	public void finishClick(View view) {
		finish();
	}

	public void sendClick(final View view) {
		if ("".equals(adviceInput.getText().toString())) {
			return;
		}
		// Disabled before the thread starts, so a second tap cannot send the same text twice.
		view.setEnabled(false);
		new Thread(new Runnable() {
			public void run() {
				try {
					AdviceSender.getInstance().sendAdvice(adviceInput.getText().toString(),0,AppUtil.getAppVersion(context),1,"");
					runOnUiThread(new Runnable() {
						public void run() {
							AppUtil.showToast(context,getString(R.string.activity_advice_ok));
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
					runOnUiThread(new Runnable() {
						public void run() {
							AppUtil.showToast(context,getString(R.string.activity_advice_failed));
						}
					});
				}
				finish();
			}
		}).start();
	}

	public void sendClick2(final View view) {
		if ("".equals(adviceInput.getText().toString())) {
			return;
		}
		view.setEnabled(false);
		new Thread(new Runnable() {
			public void run() {
				// A fresh random int is drawn on each attempt, so a retry after a failure passes a
				// different value.
				boolean isOk = AdviceUploader.upload(new Random().nextInt(),
						adviceInput.getText().toString(), adviceResult);
				if (isOk) {
					runOnUiThread(new Runnable() {
						public void run() {
							// The upload has already returned before this runnable is posted, so
							// adviceResult holds its reply.
							AppUtil.showToast(context, adviceResult.message);
							finish();
						}
					});
				} else {
					runOnUiThread(new Runnable() {
						public void run() {
							AppUtil.showToast(context, getString(R.string.activity_advice_failed));
							view.setEnabled(true);
						}
					});
				}
			}
		}).start();
	}
}
