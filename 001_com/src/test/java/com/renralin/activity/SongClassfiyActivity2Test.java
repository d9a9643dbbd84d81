/*
 * Tests a category screen that loads its songs 30 at a time. The first test opens the 民谣 category
 * from home and checks the first page, then scrolls to the end. The footer shows loading, a
 * scroll-idle event loads the next page, and at the end of the last page the footer says there is
 * no more. A tap then downloads the song, extracts it through UnrarActivity and starts the player
 * on the file. The second test fires idle twice while a page loads and expects each page once, in
 * the served order.
 */
package com.renralin.activity;

import static com.renralin.AppHost.texts;
import static com.renralin.AppHost.waitFor;
import static com.renralin.fragment.NetSongListFragment2Test.UNRAR_PID;
import static com.renralin.fragment.NetSongListFragment2Test.click;
import static com.renralin.fragment.NetSongListFragment2Test.started;
import static com.renralin.fragment.NetSongListFragment2Test.unrar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.AbsListView;
import android.widget.ListView;

import com.renralin.AppHost;
import com.renralin.adapter.SongItem;
import com.renralin.music.R;
import com.renralin.util.StoragePaths;
import com.renralin.util.UnrarActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A whole category, 30 songs a page, from home's category "more". */
@RunWith(RobolectricTestRunner.class)
public class SongClassfiyActivity2Test {

    @Rule
    public final AppHost.Servers host = new AppHost.Servers();

    @Test
    public void categoryPagesThirtySongsAndATapDownloadsAndPlays() throws Exception {
        // Thirty songs with hot 1 to 30 join the category's three served ones, making 33: a full
        // first page and three songs on the second.
        for (int i = 1; i <= 30; i++) {
            host.server.sql("INSERT INTO ae_song (name, author, tag, hot, url) VALUES ('民谣" + i + "', '', 31, " + i + ", '')");
        }
        SongListActivity home = Robolectric.buildActivity(SongListActivity.class).setup().get();
        waitFor("the song list", () -> texts(home).contains("民谣"));
        home.findViewById(200).performClick();
        SongClassfiyActivity2 category = Robolectric.buildActivity(SongClassfiyActivity2.class,
                started(SongClassfiyActivity2.class)).setup().get();
        assertEquals("民谣", category.getTitle().toString());
        ListView list = category.findViewById(R.id.recycler);
        waitFor("the first page", () -> list.getCount() == 30);
        assertEquals("老歌", texts(category).get(1));

        // At the bottom of the first page the next one loads; after it, "no more".
        scrollToBottom(list);
        // Reaching the end only shows the loading footer; the load itself waits for the scroll to
        // go idle.
        assertTrue(texts(category).contains("正在加载…"));
        // AbsListView keeps its scroll listener in a private field with no getter, so reflection
        // fetches it to send the idle event.
        Field listener = AbsListView.class.getDeclaredField("mOnScrollListener");
        listener.setAccessible(true);
        ((AbsListView.OnScrollListener) listener.get(list)).onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        waitFor("the second page", () -> list.getCount() == 33);
        scrollToBottom(list);
        assertTrue(texts(category).contains("——————没有更多了——————"));

        list.setSelection(0);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        click(list, "老歌");
        Intent request = started(UnrarActivity.class);
        unrar(category, request);
        String path = StoragePaths.getSongDir() + "/民谣/老歌-王乐-5.txt";
        Intent play = started(FreedomPlayEasyActivity.class);
        assertEquals(path, play.getStringExtra("songPath"));
        assertTrue(play.getStringExtra("songJson").contains("\"id\":5"));
        assertTrue(new java.io.File(path).isFile());
        assertEquals("下载成功！", ShadowToast.getTextOfLatestToast());
        // The extraction process, under UNRAR_PID, must have been killed.
        assertTrue(ShadowProcess.wasKilled(UNRAR_PID));
    }

    @Test
    public void scrollingToTheEndTwiceWhileAPageLoadsLoadsEachPageOnceInOrder() throws Exception {
        // The expected order is the three served songs first, then the inserted ones by falling
        // hot. Inserting each new name at index 3 does this: after two rounds the list ends 河流,
        // 民谣2, 民谣1.
        List<String> expected = new ArrayList<>(Arrays.asList("老歌", "山谷", "河流"));
        for (int i = 1; i <= 60; i++) {
            host.server.sql("INSERT INTO ae_song (name, author, tag, hot, url) VALUES ('民谣" + i + "', '', 31, " + i + ", '')");
            expected.add(3, "民谣" + i);
        }
        Intent open = new Intent(AppHost.app(), SongClassfiyActivity2.class).putExtra("classifyID", 31).putExtra("title", "民谣");
        SongClassfiyActivity2 category = Robolectric.buildActivity(SongClassfiyActivity2.class, open).setup().get();
        ListView list = category.findViewById(R.id.recycler);
        waitFor("the first page", () -> list.getCount() == 30);
        Field listener = AbsListView.class.getDeclaredField("mOnScrollListener");
        listener.setAccessible(true);
        AbsListView.OnScrollListener scroll = (AbsListView.OnScrollListener) listener.get(list);

        scrollToBottom(list);
        // The second idle arrives while the second page is still loading, and it must neither load
        // that page again nor skip ahead.
        scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        // The count is 60, not 90, because the repeated idle added no rows.
        waitFor("the second page", () -> list.getCount() == 60);
        scrollToBottom(list);
        scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        waitFor("the last page", () -> list.getCount() == 63);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            names.add(((SongItem) list.getItemAtPosition(i)).name);
        }
        // No duplicates and no gaps across all 63 rows.
        assertEquals(expected, names);
    }

    static void scrollToBottom(ListView list) {
        // Selecting the last row scrolls there, and the idle runs the layout and scroll callbacks.
        list.setSelection(list.getCount() - 1);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * This file has no static import of Shadows.shadowOf, so this overload gives the looper calls
     * above their ShadowLooper.
     */
    static org.robolectric.shadows.ShadowLooper shadowOf(android.os.Looper looper) {
        return org.robolectric.Shadows.shadowOf(looper);
    }
}
