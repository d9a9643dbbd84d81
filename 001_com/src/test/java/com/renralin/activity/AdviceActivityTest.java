/*
 * Each test gets a StandInServer from the rule, opens feedback from the settings screen and drives
 * the submit view. The first two tests check the stored row through the server's SQL. The third
 * posts through sendClick2 and retries after an offline failure. The screen closing and the toast
 * are the success signals.
 */
package com.renralin.activity;

import static com.renralin.AppHost.follow;
import static com.renralin.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Color;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.TextView;

import com.renralin.AppHost;
import com.renralin.music.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class AdviceActivityTest {

    @Rule
    public final AppHost.Servers host = new AppHost.Servers();

    @Before
    public void setUp() throws Exception {
        // ANDROID_ID is fixed before each test, so every run starts from the same value.
        Settings.Secure.putString(AppHost.app().getContentResolver(), Settings.Secure.ANDROID_ID, "5f3a9c0e7d21b4a8");
    }


    /** Feedback, opened from Settings. */
    private static AdviceActivity openFeedback() {
        Robolectric.buildActivity(SettingActivity.class).setup().get().adviceClick(null);
        return follow(AdviceActivity.class);
    }

    private static void simCard() {
        // Only the first test gives the phone a SIM serial; the second runs without one.
        shadowOf((TelephonyManager) AppHost.app().getSystemService(Context.TELEPHONY_SERVICE)).setSimSerialNumber("89860000000000000001");
    }

    @Test
    public void feedbackIsStoredThroughTheGatewayAndEmptyTextSendsNothing() throws Exception {
        simCard();
        AdviceActivity advice = openFeedback();
        TextView submit = (TextView) advice.findViewById(R.id.submit);

        // With no text, a click must neither disable the button nor close the screen, and the text
        // stays gray.
        submit.performClick();
        assertTrue(submit.isEnabled());
        assertFalse(advice.isFinishing());
        assertEquals(Color.GRAY, submit.getCurrentTextColor());

        ((EditText) advice.findViewById(R.id.editText1)).setText("按键有点硬，希望能调轻'一点'");
        // Entering text turns the submit text white.
        assertEquals(Color.WHITE, submit.getCurrentTextColor());
        submit.performClick();
        waitFor("the screen to close", advice::isFinishing);
        assertEquals("提交成功，感谢您的反馈", ShadowToast.getTextOfLatestToast());
        // sql returns the result rows as JSON array text.
        JSONArray rows = new JSONArray(host.server.sql("SELECT * FROM ae_fkui"));
        assertEquals(1, rows.length());
        JSONObject row = rows.getJSONObject(0);
        // The quotes in the text must come back unchanged.
        assertEquals("按键有点硬，希望能调轻'一点'", row.getString("fkui"));
        assertEquals(0, row.getInt("state"));
        assertEquals(1, row.getInt("type"));
        assertEquals("", row.getString("ps"));
        // fromString throws unless user is in UUID form, which fails the test.
        UUID.fromString(row.getString("user"));
    }

    @Test
    public void withoutASimCardTheFeedbackIsStoredToo() throws Exception {
        AdviceActivity advice = openFeedback();
        ((EditText) advice.findViewById(R.id.editText1)).setText("没有SIM卡");
        advice.findViewById(R.id.submit).performClick();

        waitFor("the screen to close", advice::isFinishing);
        assertEquals("提交成功，感谢您的反馈", ShadowToast.getTextOfLatestToast());
        assertEquals("没有SIM卡", new JSONArray(host.server.sql("SELECT * FROM ae_fkui")).getJSONObject(0).getString("fkui"));
    }

    @Test
    public void sendClick2PostsToTheFeedbackServiceAndCanBeRetriedAfterAFailure() {
        AdviceActivity advice = openFeedback();
        TextView submit = (TextView) advice.findViewById(R.id.submit);
        ((EditText) advice.findViewById(R.id.editText1)).setText("希望增加更多歌曲");

        // While offline, the server fails the request, so the toast asks for a retry and submit is
        // enabled again.
        host.server.online = false;
        advice.sendClick2(submit);
        waitFor("the failure toast", () -> ShadowToast.showedToast("提交失败，请重试"));
        assertTrue(submit.isEnabled());
        assertFalse(advice.isFinishing());

        host.server.online = true;
        advice.sendClick2(submit);
        waitFor("the screen to close", advice::isFinishing);
        // The toast shows the text from the server's reply.
        assertEquals("ok", ShadowToast.getTextOfLatestToast());
        // received holds each request with its path first.
        assertEquals("/api/add/advice/", host.server.received.get(0)[0]);
    }
}
