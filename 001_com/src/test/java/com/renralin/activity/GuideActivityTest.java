/*
 * Follows the guide over three app starts, which share the settings store and the app's queue of
 * started screens. The first home start opens the guide, which streams its video and hides its
 * caption once the player is prepared; leaving with Back keeps the guide on. Reopened from
 * settings, tapping begin shows a hint toast, finishes, and turns the guide off, so the next start
 * opens only the bind screen.
 */
package com.renralin.activity;

import static com.renralin.AppHost.follow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.VideoView;

import com.renralin.AppHost;
import com.renralin.music.R;
import com.renralin.util.SettingsStore;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class GuideActivityTest {

    @Rule
    public final AppHost.Servers host = new AppHost.Servers();

    /** Home as the app opens it; what it started is left in the queue, newest first. */
    private static SongListActivity home() {
        // Clearing first means every start still queued afterwards came from this home.
        shadowOf(AppHost.app()).clearNextStartedActivities();
        return Robolectric.buildActivity(SongListActivity.class).setup().get();
    }

    @Test
    public void guideStreamsOnEveryStartUntilBeginIsTappedAndStaysInSettings() {
        SongListActivity home = home();
        // Home started the guide and then the bind screen, and the queue gives the newest first,
        // so the bind screen is taken off here so that follow reaches the guide.
        AppHost.nextStarted("the bind screen");
        GuideActivity guide = follow(GuideActivity.class);
        ShadowVideoView video = shadowOf((VideoView) guide.findViewById(R.id.videoView2));
        assertEquals("http://media.example/d5c9209b614019.mp4", video.getVideoURIString());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        // A null player is enough to fire the listener, and the caption must then hide.
        video.getOnPreparedListener().onPrepared(null);
        assertEquals(View.INVISIBLE, guide.findViewById(R.id.videoText).getVisibility());
        // Leaving with Back keeps the guide for the next start.
        guide.onBackPressed();
        // Because the default is true, a missing key also reads as showing the guide.
        assertTrue(SettingsStore.getInstance().getBoolean("GuideActivityShow", true));

        home.settingClick(null);
        follow(SettingActivity.class).tutorialClick(null);
        GuideActivity again = follow(GuideActivity.class);
        again.beginClick(null);
        assertEquals("使用教程稍后可以在设置中查看", ShadowToast.getTextOfLatestToast());
        assertTrue(again.isFinishing());

        home();
        assertEquals(BondDeviceActivity.class.getName(), AppHost.nextStarted("the bind screen").getComponent().getClassName());
        assertNull(shadowOf(AppHost.app()).getNextStartedActivity());
        // With a default of true, false here proves that begin wrote the key.
        assertFalse(SettingsStore.getInstance().getBoolean("GuideActivityShow", true));
    }
}
