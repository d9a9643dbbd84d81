/*
 * Tests favourites through the home list and the play screen. home builds the home screen and
 * waits until the category text appears. heart clicks a song row, builds the play screen from the
 * started intent and returns its collect view. The single test marks a song, checks the toast, the
 * red heart and the stat request to the server, and then checks that home lists the song after a
 * pause and resume. A restart is simulated by clearing the CollectTools singleton, after which the
 * favourite must still be there and unmarking it must remove it from home.
 */
package com.renralin.activity;

import static com.renralin.AppHost.texts;
import static com.renralin.AppHost.waitFor;
import static com.renralin.fragment.NetSongListFragment2Test.click;
import static com.renralin.fragment.NetSongListFragment2Test.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;

import com.renralin.AppHost;
import com.renralin.music.R;
import com.renralin.util.CollectTools;
import com.renralin.util.StoragePaths;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;

/** Favourites: collect and uncollect on the play screen, shown on home, kept across restarts. */
@RunWith(RobolectricTestRunner.class)
public class FreedomPlayEasyActivityCollectTest {

    /**
     * The rule's server records each request as a pair of path and body, which the stat checks
     * read.
     */
    @Rule
    public final AppHost.Servers host = new AppHost.Servers();

    static ActivityController<SongListActivity> home() {
        ActivityController<SongListActivity> home = Robolectric.buildActivity(SongListActivity.class).setup();
        waitFor("the song list", () -> texts(home.get()).contains("流行"));
        return home;
    }

    /** The heart on the play screen the home row opened. */
    static ImageView heart(SongListActivity home, String song) {
        click(home.getWindow().getDecorView(), song);
        Intent play = started(FreedomPlayEasyActivity.class);
        return Robolectric.buildActivity(FreedomPlayEasyActivity.class, play).setup().get().findViewById(R.id.collect);
    }

    @Test
    public void collectOnThePlayScreenShowsOnHomeAndSurvivesRestart() throws Exception {
        // 晚风 was downloaded before.
        String path = StoragePaths.getSongRootPath() + "/流行/晚风-林然-1.txt";
        // An empty file is enough: the song only has to exist under its category with this name.
        new File(path).getParentFile().mkdirs();
        new File(path).createNewFile();
        ActivityController<SongListActivity> home = home();
        // Before any favourite exists, home shows no favourites block.
        assertFalse(texts(home.get()).contains("收藏"));

        ImageView heart = heart(home.get(), "晚风");
        heart.performClick();
        assertEquals("收藏成功", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.song_list_item_heart_red, shadowOf(heart.getDrawable()).getCreatedFromResId());
        // The stat must reach the server with exactly this JSON body. Polling allows the request
        // to be sent from another thread.
        waitFor("the collect stat", () -> host.server.received.stream().anyMatch(r -> r[0].equals("/api/stat/song/collect/")
                && r[1].equals("{\"uname\":\"860000000000001\",\"sid\":1}")));

        // Back on home the favourites block sits above the categories; its row plays the stored path.
        home.pause().resume();
        // Uses text order on the screen: the favourites heading comes right after the free-drum
        // entry, and the song comes right after the heading.
        assertEquals("收藏", texts(home.get()).get(texts(home.get()).indexOf("自由打鼓") + 1));
        assertEquals("晚风", texts(home.get()).get(texts(home.get()).indexOf("收藏") + 1));
        click(home.get().getWindow().getDecorView(), "晚风");
        // The favourite row must open the stored file path, not a path for a new download.
        assertEquals(path, started(FreedomPlayEasyActivity.class).getStringExtra("songPath"));
        waitFor("the song stat", () -> host.server.received.stream().anyMatch(r -> r[0].equals("/api/stat/song/")
                && r[1].equals("sid=1&newlis=0&collect=1&setback=1&set={}")));

        // After a restart the favourite is still there; uncollecting removes it from home.
        Field instance = CollectTools.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        home = home();
        assertTrue(texts(home.get()).contains("收藏"));
        heart = heart(home.get(), "晚风");
        assertEquals(R.drawable.song_list_item_heart_red, shadowOf(heart.getDrawable()).getCreatedFromResId());
        heart.performClick();
        assertEquals("已取消收藏", ShadowToast.getTextOfLatestToast());
        home.pause().resume();
        // With no favourites left, the heading is gone after home refreshes.
        assertFalse(texts(home.get()).contains("收藏"));
    }
}
