/*
 * Displays a crash log passed in the "logDetail" extra. On a button press it offers the log as
 * plain text with a fixed subject through the system share chooser, then closes. Without the
 * extra, the log to send stays empty and the text view keeps its layout text.
 */
package com.renralin.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.renralin.music.R;

public class SendCrashActivity extends Activity {
    private final Context context=this;
    String crashLog="";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_crash);
        String logDetail=getIntent().getStringExtra("logDetail");
        // Only a non-null log replaces the empty default.
        if(logDetail!=null) {
            crashLog = logDetail;
            ((TextView)findViewById(R.id.textView1)).setText(crashLog);
        }
    }

    public void buttonClick(View v) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, "软件错误报告");
        intent.putExtra(Intent.EXTRA_TEXT, crashLog);
        intent.putExtra(Intent.EXTRA_TITLE, "软件错误报告");
        // The share intent carries NEW_TASK; the chooser is started from this activity, which
        // finishes right after.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(Intent.createChooser(intent, "发送至"));
        finish();
    }
}
