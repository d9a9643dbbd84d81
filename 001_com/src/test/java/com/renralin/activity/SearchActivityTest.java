/*
 * Drives the search screen that home's search button starts, against the served song tables. Each
 * text put in the field replaces the query, and the list must move to that query's rows, to the
 * no-result text, or to a single row with that text gone. Tapping a row toasts a download and the
 * extraction request is answered. The player then starts on the extracted file while search
 * finishes. When offline, a query shows the error text.
 */
package com.renralin.activity;

import static com.renralin.AppHost.texts;
import static com.renralin.AppHost.waitFor;
import static com.renralin.fragment.NetSongListFragment2Test.started;
import static com.renralin.fragment.NetSongListFragment2Test.unrar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.ListView;

import com.renralin.AppHost;
import com.renralin.music.R;
import com.renralin.util.StoragePaths;
import com.renralin.util.UnrarActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** Search by name or singer, live, from home's search button. */
@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

    @Rule
    public final AppHost.Servers host = new AppHost.Servers();

    /**
     * The button click only queues the start, and the queued intent is then built into a live
     * screen.
     */
    static SearchActivity search() {
        SongListActivity home = Robolectric.buildActivity(SongListActivity.class).setup().get();
        home.findViewById(R.id.searchButton).performClick();
        return Robolectric.buildActivity(SearchActivity.class, started(SearchActivity.class)).setup().get();
    }

    @Test
    public void searchByNameOrSingerThenATapDownloadsAndPlays() throws Exception {
        // Adds a song under a new tag 33 whose name and singer both contain the first query, and
        // that query's results must still leave it out.
        host.server.sql("INSERT INTO ae_song_tags (id, tag) VALUES (33, '其他')");
        host.server.sql("INSERT INTO ae_song (name, author, tag, url) VALUES ('童谣外', '童谣', 33, '')");
        SearchActivity search = search();
        EditText input = search.findViewById(R.id.editText1);

        input.setText("童谣");
        // Results arrive asynchronously, so each check polls until its texts appear.
        waitFor("the singer's songs", () -> texts(search).containsAll(Arrays.asList("小星星", "两只老虎", "儿歌", "童谣")));
        assertFalse(texts(search).contains("童谣外"));
        input.setText("光");
        waitFor("the names", () -> texts(search).containsAll(Arrays.asList("月光", "旧时光", "经典")));
        assertFalse(texts(search).contains("小星星"));
        input.setText("无此歌");
        waitFor("no result", () -> texts(search).contains("没有找到相关歌曲"));
        input.setText("月光");
        // One row is not enough: the no-result text from the previous query must also be gone.
        waitFor("one result", () -> ((ListView) search.findViewById(R.id.listView1)).getCount() == 1
                && !texts(search).contains("没有找到相关歌曲"));

        shadowOf((ListView) search.findViewById(R.id.listView1)).performItemClick(0);
        assertEquals("正在下载...", ShadowToast.getTextOfLatestToast());
        // unrar answers the UnrarActivity request that the tap started, which leads to the player
        // start checked next.
        unrar(search, started(UnrarActivity.class));
        assertEquals(StoragePaths.getSongRootPath() + "/经典/月光-周弦-8.txt2",
                started(FreedomPlayEasyActivity.class).getStringExtra("songPath"));
        assertTrue(search.isFinishing());
    }

    @Test
    public void searchErrorShowsTheErrorText() {
        SearchActivity search = search();
        // Going offline after the screen is built makes the query itself fail.
        host.server.online = false;
        ((EditText) search.findViewById(R.id.editText1)).setText("月光");
        waitFor("the error text", () -> texts(search).contains("搜索失败，请检查网络"));
    }
}
