/*
 * Tests AdviceSender's form posting against the AppHost.Servers rule, which records each request
 * body and can be switched offline. postForm returns true and puts the response body in out[0] on
 * success; send posts an id with URL-encoded text and puts the reply's message into a Label.
 */
package com.renralin.util.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.renralin.AppHost;
import com.renralin.stubs.StandInServer;

import java.net.URLEncoder;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdviceSenderTest {

    @Rule
    public final AppHost.Servers host = new AppHost.Servers();

    @Test
    public void postFormTrueWithBodyOnSuccessFalseOnErrorOrRefusal() {
        String[] out = new String[1];
        assertTrue(AdviceSender.postForm("http://stat.guitarapp.example:5000/api/stat/x/", "a=1&b=2", out));
        assertEquals("{\"code\":200,\"data\":\"ok\"}", out[0]);
        // The body arrives exactly as passed, without re-encoding.
        assertEquals("a=1&b=2", host.server.received.get(0)[1]);

        // A request for a file the server lacks counts as failure even though the server answered.
        assertFalse(AdviceSender.postForm(StandInServer.FILES + "no/such/file.txt", "a=1", out));
        host.server.online = false;
        assertFalse(AdviceSender.postForm("http://stat.guitarapp.example:5000/api/stat/x/", "a=1", out));
    }

    @Test
    public void sendPostsFeedbackAndReadsMessageFalseWhenOffline() throws Exception {
        Label label = new Label();
        // The & in the text checks that it is URL-encoded rather than read as a second form field.
        assertTrue(AdviceSender.send(7, "弦 & more", label));
        assertEquals("ok", label.text);
        String[] request = host.server.received.get(0);
        assertEquals("/api/add/advice/", request[0]);
        assertEquals("id=7&text=" + URLEncoder.encode("弦 & more", "UTF-8"), request[1]);

        host.server.online = false;
        assertFalse(AdviceSender.send(7, "x", new Label()));
    }
}
