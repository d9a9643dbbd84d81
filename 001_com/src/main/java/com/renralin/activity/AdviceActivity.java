/*
 * Collects free-text feedback and sends it from a background thread, so the network call stays off
 * the UI thread. A text watcher greys the submit label while the field is empty and turns it white
 * otherwise. Both send handlers also refuse an empty field. sendClick goes through SqlApiClient
 * and closes the screen whatever the outcome. sendClick2 goes through AdviceSender, closes only on
 * success and re-enables the tapped view on failure so the user can try again.
 */
package com.renralin.activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.renralin.music.R;
import com.renralin.util.CommonUtils;
import com.renralin.util.net.AdviceSender;
import com.renralin.util.net.Label;
import com.renralin.util.net.SqlApiClient;

import java.util.Random;

public class AdviceActivity extends Activity {

	EditText editText;
	private TextView submitButton;
	private Context con = this;
	/**
	 * Passed to AdviceSender.send; after a successful send, its text field is what the toast
	 * shows.
	 */
	Label adviceData = new Label();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CommonUtils.enterImmersiveMode(this);
		setContentView(R.layout.activity_advice2);
		 editText = ((EditText)findViewById(R.id.editText1));
		
		  submitButton = ((TextView)findViewById(R.id.submit));
		  // Starts grey because the field is empty at creation; the watcher keeps the colour in
		  // step with the text.
		  submitButton.setTextColor(Color.GRAY);
		  editText.addTextChangedListener(new TextWatcher()
		  {

		    public void afterTextChanged(Editable s)
		    {
		      if ("".equals(s.toString()))
		      {
		    	  submitButton.setTextColor(Color.GRAY);
		        return;
		      }
		      submitButton.setTextColor(Color.WHITE);
		    }

		    public void beforeTextChanged(CharSequence s, int start, int count, int after)
		    {
		    }

		    public void onTextChanged(CharSequence s, int start, int before, int count)
		    {
		    }
		  });
	}

	public void finishClick(View view) {
		finish();
	}
	
	public void sendClick(View view){
		 if ("".equals(editText.getText().toString()))
		      return;
		// Disabled before the thread starts so repeated taps cannot start duplicate sends.
		view.setEnabled(false);
	
					
		 new Thread(new Runnable(){

			@Override
			public void run() {
				 try
				    {
				      // Any exception from this call lands in the catch and shows the failure
				      // toast instead of the success one.
				      SqlApiClient.getInstance().sendAdvice(editText.getText().toString(), 0, CommonUtils.deviceUuid(con), 1, "");
				      runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								 CommonUtils. showToast(con, getString(R.string.activity_advice_ok));
							}
						});
				    }
				    catch (Exception e)
				    {
				    	e.printStackTrace();
				    	runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								 CommonUtils. showToast(con, getString(R.string.activity_advice_failed));
							}
						});
				    }
				 
				    // Reached after either toast is posted, so the screen closes on success and on
				    // failure alike.
				    finish();
			}}).start();
		
	}
	public void sendClick2(final View view){
		 if ("".equals(editText.getText().toString()))
		      return;
		view.setEnabled(false);
	
					
		 new Thread(new Runnable(){

			@Override
			public void run() {
				
				
					// A fresh random int is passed as the first argument on every call; on false
					// the view is re-enabled below.
					if (AdviceSender.send(new Random().nextInt(), editText.getText().toString(), adviceData))
				      runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								 CommonUtils. showToast(con, adviceData.text);
								 finish();
							}
						});
					else
						 runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								 CommonUtils. showToast(con, getString(R.string.activity_advice_failed));
								  view.setEnabled(true);
							}
						});
				
				 
				    
			}}).start();
		
	}
	
	
	
}
