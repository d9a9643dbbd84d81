/*
 * Shows a crash log passed in the "logDetail" extra and lets the user send it as plain text
 * through a share chooser. Without that extra, the text view keeps its layout text and logDetail
 * stays empty.
 */
package com.renralin.music.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.renralin.music.R;

public class SendCrashActivity extends BaseActivity {
  private final Context hostContext = this;

  String logDetail = "";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_send_crash);

    Intent recv = getIntent();
    String log = recv.getStringExtra("logDetail");
    if (log != null) {
      logDetail = log;
      TextView tv = (TextView) findViewById(R.id.textView1);
      tv.setText(logDetail);
    }
  }

  /**
   * Builds an ACTION_SEND intent whose body is logDetail, wraps it in a chooser titled for
   * sending, and then finishes this screen, so it is gone from the back stack when the user
   * returns.
   */
  public void buttonClick(View view) {
    Intent intent = new Intent(Intent.ACTION_SEND);
    intent.setType("text/plain");
    intent.putExtra(Intent.EXTRA_SUBJECT, "软件错误报告");
    intent.putExtra(Intent.EXTRA_TEXT, logDetail);
    intent.putExtra(Intent.EXTRA_TITLE, "软件错误报告");
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

    startActivity(Intent.createChooser(intent, "发送至"));
    finish();
  }
}
