/*
 * Checks the automatic link that home makes at startup to a simulated device whose address is
 * stored, and the link screens home starts along the way. The queued link screens are replayed
 * into one LinkDeviceActivity. It is built from the first intent and then given the others through
 * newIntent, and each state must show its text. After the last state the screen closes by itself.
 * Dropping the device must toast the lost link and blank home's battery. Auto-reconnect must then
 * find the device again and start the same three screens.
 */
package com.renralin.activity;

import static com.renralin.AppHost.texts;
import static com.renralin.activity.BondDeviceActivityTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.renralin.AppHost;
import com.renralin.music.R;
import com.renralin.stubs.StandInDevice;
import com.renralin.util.SettingsStore;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LinkDeviceActivityTest {

    @Rule
    public final AppHost.Servers host = new AppHost.Servers();

    @Before
    public void setUp() throws Exception {
        // Frames come as the clock moves, so the screen's endless arrow animation (an AnimationSet,
        // which Robolectric runs without end) leaves the looper between frames.
        ShadowChoreographer.setPaused(true);
    }


    @Test
    public void homeReconnectsTheBoundDeviceWhileTheLinkScreenFollowsAndShowsALostLink() throws Exception {
        StandInDevice device = StandInDevice.install("RenraLin-01", "C0:FF:EE:00:00:21");
        // A stored address is what makes home connect to this device when it starts.
        SettingsStore.getInstance().putString("DEVICE_ADDRESS", device.address);
        SongListActivity home = Robolectric.buildActivity(SongListActivity.class).setup().get();

        await("the link", () -> "已连接".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(device.connected());
        List<Intent> states = linkScreens();
        // linkScreens empties the whole queue, so the later check sees only the screens started
        // after this point.
        assertEquals(Arrays.asList(3, 119, 17), statesOf(states));
        ActivityController<LinkDeviceActivity> link = Robolectric.buildActivity(LinkDeviceActivity.class, states.get(0)).setup();
        assertTrue(texts(link.get()).contains("正在搜索空气拨片…"));
        link.newIntent(states.get(1));
        assertTrue(texts(link.get()).contains("正在连接..."));
        link.newIntent(states.get(2));
        assertTrue(texts(link.get()).contains("成功连接空气拨片"));
        // The screen finishes by itself after the success state, but not at once, so this polls.
        await("the closing", () -> link.get().isFinishing());

        device.disconnect();
        // The reconnect's toasts may follow at once, so any toast of the lost link counts.
        await("the lost link", () -> ShadowToast.showedToast("连接已断开"));
        assertEquals("——", ((TextView) home.findViewById(R.id.text_bat_num)).getText().toString());
        // Auto-reconnect looks for the device again and finds it.
        await("the link again", () -> device.connected() && "已连接".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(Arrays.asList(3, 119, 17), statesOf(linkScreens()));
    }

    /** The link screens started so far, oldest first. */
    private static List<Intent> linkScreens() {
        List<Intent> out = new ArrayList<>();
        Intent next;
        // getNextStartedActivity returns the newest start first and null once the queue is empty.
        // Inserting at the front turns that into oldest first, and screens of other classes are
        // taken off and dropped.
        while ((next = shadowOf(AppHost.app()).getNextStartedActivity()) != null) {
            if (LinkDeviceActivity.class.getName().equals(next.getComponent().getClassName())) {
                out.add(0, next);
            }
        }
        return out;
    }

    private static List<Integer> statesOf(List<Intent> intents) {
        List<Integer> out = new ArrayList<>();
        for (Intent i : intents) {
            // An intent without the extra reads as 0.
            out.add(i.getIntExtra("DeviceState", 0));
        }
        return out;
    }
}
