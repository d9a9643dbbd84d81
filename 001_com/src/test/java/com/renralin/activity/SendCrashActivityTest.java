/*
 * Starts the crash report screen with a log in its logDetail extra and checks that the log is
 * shown. It also checks that the button starts a titled chooser wrapping a plain-text send that
 * carries the log, and then finishes the screen. Without the extra, the shown and sent text is
 * empty.
 */
package com.renralin.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.renralin.AppHost;
import com.renralin.music.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SendCrashActivityTest {

    @Test
    public void crashReportShowsTheLogAndSharesItThroughAChooser() {
        // A multi-line log with a tab checks that the text passes through unchanged.
        String log = "java.lang.NullPointerException\n\tat com.renralin.activity.X.y(X.java:1)";
        Intent start = new Intent(AppHost.app(), SendCrashActivity.class).putExtra("logDetail", log);
        SendCrashActivity crash = Robolectric.buildActivity(SendCrashActivity.class, start).setup().get();
        assertEquals(log, ((TextView) crash.findViewById(R.id.textView1)).getText().toString());

        crash.buttonClick(null);
        Intent chooser = AppHost.nextStarted("the chooser");
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("发送至", chooser.getStringExtra(Intent.EXTRA_TITLE));
        // The send itself travels inside the chooser as its EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("软件错误报告", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(log, send.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(crash.isFinishing());

        // Started without a log, it shows and shares nothing.
        SendCrashActivity empty = Robolectric.buildActivity(SendCrashActivity.class).setup().get();
        assertEquals("", ((TextView) empty.findViewById(R.id.textView1)).getText().toString());
        empty.buttonClick(null);
        Intent none = AppHost.nextStarted("the chooser").getParcelableExtra(Intent.EXTRA_INTENT);
        // The missing log is sent as an empty string, not as null.
        assertEquals("", none.getStringExtra(Intent.EXTRA_TEXT));
    }
}
