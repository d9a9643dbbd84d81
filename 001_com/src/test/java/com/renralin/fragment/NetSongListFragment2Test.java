/*
 * Drives SongListActivity, the home song list, end to end under Robolectric, with the
 * AppHost.Servers rule serving the song database and files. Each test builds the screen through
 * home(), which waits until the category list is drawn, then taps rows with click(). It checks
 * which screens opened with started() and assertNotStarted(); both drain the application's queue
 * of started intents, so one call uses up every intent up to its match. Downloads go through
 * unrar(), which runs UnrarActivity under another pid and hands its result back to the caller.
 * Tests share the database the rule sets up, the cache files under StoragePaths and the
 * CollectTools singleton.
 */
package com.renralin.fragment;

import static com.renralin.AppHost.texts;
import static com.renralin.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renralin.AppHost;
import com.renralin.activity.DrumPlayActivity2;
import com.renralin.activity.FreedomPlayEasyActivity;
import com.renralin.activity.SongAlbumListActivity;
import com.renralin.activity.SongClassfiyActivity2;
import com.renralin.activity.SongListActivity;
import com.renralin.music.R;
import com.renralin.util.CollectTools;
import com.renralin.util.StoragePaths;
import com.renralin.util.UnrarActivity;
import com.renralin.util.net.SqlApiClient;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;

/** The home song list and the download through the rar service, against the stand-in servers. */
@RunWith(RobolectricTestRunner.class)
public class NetSongListFragment2Test {

    /** The pid UnrarActivity sees: it runs in its own process (":unrar"). */
    public static final int UNRAR_PID = 4242;

    /**
     * The tests use host.server three ways: sql() edits the song table, online switches the
     * gateway off, and received holds each request as path and body.
     */
    @Rule
    public final AppHost.Servers host = new AppHost.Servers();

    /**
     * Builds and sets up a fresh SongListActivity, then blocks until a category title shows,
     * because the list arrives asynchronously after setup. It returns the same activity so the
     * caller can inspect and click it.
     */
    static SongListActivity home() {
        SongListActivity home = Robolectric.buildActivity(SongListActivity.class).setup().get();
        waitFor("the song list", () -> texts(home).contains("流行"));
        return home;
    }

    @Test
    public void homeListsTopTenOfEachCategoryWithRefreshAndLinks() throws Exception {
        SongListActivity home = home();
        assertTrue(texts(home).containsAll(Arrays.asList("流行", "民谣", "经典", "晚风", "海边", "山谷", "雨后")));
        assertFalse(texts(home).contains("儿歌"));
        // A top song (hot 10000): larger coloured title and no singer; the others show the singer.
        TextView top = findText(home.getWindow().getDecorView(), "晚风");
        // The colour is compared as a raw ARGB int, so changing the top-song colour in the app
        // breaks this line.
        assertEquals(0xFFEC3560, top.getCurrentTextColor());
        // The title and singer views sit in the same row, so the title's parent is the row and
        // findViewById reaches the singer from it.
        View topRow = (View) top.getParent();
        assertEquals(View.GONE, topRow.findViewById(R.id.singer).getVisibility());
        assertEquals("林然", ((TextView) ((View) findText(home.getWindow().getDecorView(), "春天").getParent())
                .findViewById(R.id.singer)).getText().toString());

        // Pull to refresh reloads: now category 30 has eleven songs and only the top ten are shown.
        for (int i = 1; i <= 6; i++) {
            // For i from 1 to 6, hot runs from 101 to 106, so 新歌6 ranks highest of the new rows
            // and is the one waited for below.
            host.server.sql("INSERT INTO ae_song (name, author, tag, hot, url) VALUES ('新歌" + i + "', '', 30, " + (100 + i) + ", '')");
        }
        SwipeRefreshLayout refresh = home.findViewById(R.id.refresh_layout);
        // The listener is read from the layout's private field and called directly, the way a pull
        // gesture would call it, so the refresh runs without simulating touches.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        // The toast appears as soon as the refresh starts, before any data is back, so no wait is
        // needed here.
        assertEquals("正在刷新，请稍后...", ShadowToast.getTextOfLatestToast());
        waitFor("the refreshed list", () -> texts(home).contains("新歌6"));
        assertFalse(texts(home).contains("海边"));

        // The links: albums, a category's "more", and the drum pad only when the pick is connected.
        home.findViewById(R.id.song_head1).findViewById(R.id.textView2).performClick();
        started(SongAlbumListActivity.class);
        // Id 200 is not an R.id: the fragment sets it at runtime. Here it is the link whose
        // category carries ID 31, so the intent must also carry that category's title and cover.
        home.findViewById(200).performClick();
        Intent category = started(SongClassfiyActivity2.class);
        assertEquals(31, category.getIntExtra("classifyID", -1));
        assertEquals("民谣", category.getStringExtra("title"));
        assertEquals("http://files.guitarapp.example/covers/tag31.png", category.getStringExtra("coverUrl"));
        // With no pick connected, new_play only shows a toast; assertNotStarted then drains the
        // queue to prove no drum screen opened.
        home.findViewById(R.id.new_play).performClick();
        assertEquals("空气拨片未连接", ShadowToast.getTextOfLatestToast());
        assertNotStarted(DrumPlayActivity2.class);
    }

    @Test
    public void rowTapDownloadsThroughTheRarServiceReportsTheSongAndPlays() {
        SongListActivity home = home();
        click(home.getWindow().getDecorView(), "晚风");

        // The song has no local file yet, so the first tap hands the download to UnrarActivity
        // instead of playing.
        Intent unrar = started(UnrarActivity.class);
        assertEquals("开始下载...", ShadowToast.getTextOfLatestToast());
        unrar(home, unrar);

        // Files land in a folder named after the song's category, one per extension, each named
        // name-singer-id. sorted() makes the check independent of the order of the directory
        // listing.
        File dir = new File(StoragePaths.getSongRootPath() + "/流行");
        assertEquals(Arrays.asList("晚风-林然-1.drum", "晚风-林然-1.fj", "晚风-林然-1.jp", "晚风-林然-1.txt"),
                sorted(dir.list()));
        // The player starts only after the result comes back, with the .txt path and the song's
        // JSON, whose id 1 also appears in the stat below.
        Intent play = started(FreedomPlayEasyActivity.class);
        assertEquals(dir + "/晚风-林然-1.txt", play.getStringExtra("songPath"));
        assertTrue(play.getStringExtra("songJson").contains("\"id\":1"));
        assertEquals("下载成功！", ShadowToast.getTextOfLatestToast());
        // The rar process is killed when its download ends while the app's pid survives; this
        // holds only because unrar() set the app pid back.
        assertTrue(ShadowProcess.wasKilled(UNRAR_PID));
        assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));
        // The song stat is posted asynchronously and is awaited; the rar stat is checked after it
        // without waiting, so it has to be sent no later than the song stat.
        waitFor("the song stat", () -> host.server.received.stream().anyMatch(r -> r[0].equals("/api/stat/song/")
                && r[1].equals("sid=1&newlis=0&collect=0&setback=1&set={}")));
        assertTrue(host.server.received.stream().anyMatch(r -> r[0].equals("/api/stat/rar/")
                && r[1].equals("url=http://files.guitarapp.example/songs/wanfeng-renralin.rar")));

        // Downloaded once: the next tap plays the local copy.
        click(home.getWindow().getDecorView(), "晚风");
        // started() skips every other screen opened since the last look and returns the player.
        assertEquals(dir + "/晚风-林然-1.txt", started(FreedomPlayEasyActivity.class).getStringExtra("songPath"));
        assertNotStarted(UnrarActivity.class);
    }

    @Test
    public void unreachableGatewayShowsTheCacheElseTheFailureToast() {
        home();
        // The home() call above ran online and wrote the caches, so this offline screen can list
        // from them.
        host.server.online = false;
        SongListActivity offline = home();
        assertTrue(texts(offline).containsAll(Arrays.asList("晚风", "老歌", "月光")));

        // A category whose songs were not fetched when the cache was written leaves the others listed.
        String[] songs = (String[]) SqlApiClient.readData("NetSong.cache");
        // Entry 0 of NetSong.cache holds the songs of the category that contains 晚风. Nulling only
        // that entry removes those songs while the other categories still list.
        songs[0] = null;
        SqlApiClient.storeData(songs, "NetSong.cache");
        SongListActivity partly = home();
        assertTrue(texts(partly).containsAll(Arrays.asList("民谣", "老歌", "经典", "月光")));
        assertFalse(texts(partly).contains("晚风"));

        // Without the category cache nothing can be listed offline. setup() is called directly
        // because home() would wait for a list that never comes.
        new File(StoragePaths.getDataDir() + "/NetSongCategory.cache").delete();
        Robolectric.buildActivity(SongListActivity.class).setup();
        waitFor("the failure toast", () -> ShadowToast.showedToast("加载失败，请检查网络设置"));
    }

    @Test
    public void rarServiceErrorShowsItsMessageAndAnEscapingNameDownloadsNothing() throws Exception {
        // Song 2 now points at a file the server lacks, so the rar service ends with an error
        // whose message the app shows after "失败:".
        host.server.sql("UPDATE ae_song SET url='http://files.guitarapp.example/songs/none.mp3' WHERE id=2");
        // Song 3's name now holds parent-directory steps; the app must reject it before any
        // download starts, which the last two assertions check.
        host.server.sql("UPDATE ae_song SET name='../../../x' WHERE id=3");
        SongListActivity home = home();

        click(home.getWindow().getDecorView(), "春天");
        Intent unrar = started(UnrarActivity.class);
        unrar(home, unrar);
        assertEquals("失败:歌曲不存在", ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowProcess.wasKilled(UNRAR_PID));
        // A failed download leaves no song file behind.
        assertFalse(new File(StoragePaths.getSongRootPath() + "/流行/春天-林然-2.txt").exists());

        click(home.getWindow().getDecorView(), "../../../x");
        waitFor("the failure toast", () -> "下载失败！".equals(ShadowToast.getTextOfLatestToast()));
        assertNotStarted(UnrarActivity.class);
    }

    @Test
    public void theFavouritesBlockFollowsTheStoreThroughARefreshAndAMissingFile() throws Exception {
        // CollectTools keeps its singleton in mInstance. Clearing it makes getInstance() build a
        // fresh one for this test, and the last line clears it again so later tests do not see
        // these favourites.
        Field instance = CollectTools.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        // gone is collected but never created on disk; kept is created empty, so only kept exists
        // as a file.
        String gone = StoragePaths.getSongRootPath() + "/流行/甲-林然-21.txt";
        String kept = StoragePaths.getSongRootPath() + "/流行/乙-林然-22.txt";
        new File(kept).getParentFile().mkdirs();
        new File(kept).createNewFile();
        CollectTools.getInstance().addCollect(gone, "{\"id\":21,\"name\":\"甲\",\"author\":\"林然\",\"hot\":1,\"img_url\":\"\"}");
        CollectTools.getInstance().addCollect(kept, "{\"id\":22,\"name\":\"乙\",\"author\":\"林然\",\"hot\":1,\"img_url\":\"\"}");
        // commit() stores both entries before the screen is built and loads its favourites.
        CollectTools.getInstance().commit();
        ActivityController<SongListActivity> home = Robolectric.buildActivity(SongListActivity.class).setup();
        waitFor("the song list", () -> texts(home.get()).contains("流行"));

        // The favourites change on another screen while a pull to refresh still loads: the block shows once.
        SwipeRefreshLayout refresh = home.get().findViewById(R.id.refresh_layout);
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        // Set the way another screen marks the favourites changed; the pause and resume then
        // trigger a second load while the refresh is still running, and the counts below require
        // the block to appear once, not twice.
        NetSongListFragment2.needRefresh = true;
        home.pause().resume();
        waitFor("the refreshed list", () -> texts(home.get()).contains("晚风"));
        assertEquals(1, Collections.frequency(texts(home.get()), "收藏"));
        assertEquals(1, Collections.frequency(texts(home.get()), "甲"));

        // A favourite whose file is gone leaves the block, and the row after it plays its own file.
        click(home.get().getWindow().getDecorView(), "甲");
        assertFalse(texts(home.get()).contains("甲"));
        click(home.get().getWindow().getDecorView(), "乙");
        assertEquals(kept, started(FreedomPlayEasyActivity.class).getStringExtra("songPath"));
        instance.set(null, null);
    }

    /**
     * Runs the started UnrarActivity as in its own process, then hands its result back to the caller, as the
     * system would.
     */
    public static void unrar(Activity caller, Intent request) {
        // The app's pid is saved and restored after the activity finishes, so later wasKilled
        // checks and myPid() calls see the app again.
        int appPid = android.os.Process.myPid();
        // Set before the activity is built, so every myPid() call during its whole run returns
        // UNRAR_PID.
        ShadowProcess.setPid(UNRAR_PID);
        Activity unrar = Robolectric.buildActivity(UnrarActivity.class, request).setup().get();
        // The activity finishes itself once the download ends, with success or failure, so
        // isFinishing marks the end of its work.
        waitFor("the rar service download", unrar::isFinishing);
        ShadowProcess.setPid(appPid);
        // Passes the activity's result code and data to the caller's onActivityResult, matched to
        // the request intent.
        shadowOf(caller).receiveResult(request, shadowOf(unrar).getResultCode(), shadowOf(unrar).getResultIntent());
    }

    /** The screen the app starts next, passing over the others it started before (guide, bind). */
    public static Intent started(Class<? extends Activity> screen) {
        // A one-slot array lets the lambda hand the match out of waitFor.
        Intent[] found = new Intent[1];
        waitFor(screen.getSimpleName(), () -> {
            // Each getNextStartedActivity() removes an intent from the queue, so intents that do
            // not match are dropped, and intents without a component are skipped.
            for (Intent next; (next = shadowOf(AppHost.app()).getNextStartedActivity()) != null; ) {
                if (next.getComponent() != null && next.getComponent().getClassName().equals(screen.getName())) {
                    found[0] = next;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** None of the screens the app started since the last look is this one. */
    public static void assertNotStarted(Class<? extends Activity> screen) {
        // Runs pending main-looper work first, so starts posted by an earlier click are already
        // queued when the queue is drained.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        for (Intent next; (next = shadowOf(AppHost.app()).getNextStartedActivity()) != null; ) {
            assertFalse(screen.getName().equals(next.getComponent().getClassName()));
        }
    }

    /** Taps the row that shows the text: the nearest clickable view around it. */
    public static void click(View root, String text) {
        View view = findText(root, text);
        assertNotNull(text, view);
        // Rows usually carry the click listener on the row view rather than on the TextView inside
        // it, so the search climbs parents until one has a listener.
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    /**
     * Searches depth-first in child order and returns the first TextView whose whole text equals
     * text, or null; a partial match never counts.
     */
    public static TextView findText(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Sorts the array in place and wraps it as a fixed-size list that can be compared with an
     * expected list.
     */
    public static java.util.List<String> sorted(String[] names) {
        Arrays.sort(names);
        return Arrays.asList(names);
    }
}
