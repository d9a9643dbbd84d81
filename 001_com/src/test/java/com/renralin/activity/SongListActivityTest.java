/*
 * Drives the home screen against the servers that the AppHost.Servers rule provides. One test
 * waits for the song tab to fill, checks the category labels, the unbound device bar and the two
 * screens home starts on first run, then switches to the video tab. The other test sends two back
 * presses and checks the toast each press shows and the delayed finish.
 */
package com.renralin.activity;

import static com.renralin.AppHost.texts;
import static com.renralin.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TextView;

import com.renralin.AppHost;
import com.renralin.music.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SongListActivityTest {

    @Rule
    public final AppHost.Servers host = new AppHost.Servers();

    @Test
    public void homeShowsTheStandInsSongsAndVideosAndTheDeviceBar() {
        SongListActivity home = Robolectric.buildActivity(SongListActivity.class).setup().get();

        // The song list loads asynchronously, so the test polls with waitFor until a known title
        // appears instead of asserting straight after setup.
        waitFor("the song tab", () -> texts(home).contains("晚风"));
        assertTrue(texts(home).containsAll(java.util.Arrays.asList("流行", "民谣", "经典", "老歌", "月光")));
        assertFalse(texts(home).contains("两只老虎"));
        assertEquals("点击绑定", ((TextView) home.findViewById(R.id.text_device_state)).getText().toString());
        // First run: the guide opens; no device is bound yet, so the bind screen follows (newest first).
        assertEquals(BondDeviceActivity.class.getName(), AppHost.nextStarted("bind").getComponent().getClassName());
        assertEquals(GuideActivity.class.getName(), AppHost.nextStarted("guide").getComponent().getClassName());

        home.findViewById(R.id.tap_3).performClick();
        waitFor("the video tab", () -> texts(home).contains("第三课：跟着歌曲练习"));
    }

    @Test
    public void backTwiceExits() {
        SongListActivity home = Robolectric.buildActivity(SongListActivity.class).setup().get();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

        home.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals("再按一次返回键退出", ShadowToast.getTextOfLatestToast());
        // The first press only shows the toast and leaves the activity running, so a single press
        // never exits.
        assertFalse(home.isFinishing());

        home.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals("正在退出…", ShadowToast.getTextOfLatestToast());
        // The main looper is moved on by 500 ms so that work the second press posted with a delay
        // can run before isFinishing is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(home.isFinishing());
    }
}
