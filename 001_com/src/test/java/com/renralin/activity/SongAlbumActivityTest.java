/*
 * Follows albums from home. It checks the album grid with titles, popularity and covers downloaded
 * to the download folder, then album 2's songs. A tap on a song downloads its RAR, extracts and
 * renames the files into the song folder, and starts the player. A song whose name climbs out of
 * the folder must fail without writing anything. The second test opens album 2 directly and, with
 * the server offline, expects a failure toast, no player, and needRefresh left false.
 */
package com.renralin.activity;

import static com.renralin.AppHost.texts;
import static com.renralin.AppHost.waitFor;
import static com.renralin.fragment.NetSongListFragment2Test.click;
import static com.renralin.fragment.NetSongListFragment2Test.sorted;
import static com.renralin.fragment.NetSongListFragment2Test.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.renralin.AppHost;
import com.renralin.fragment.LocalSongListFragment2;
import com.renralin.music.R;
import com.renralin.util.StoragePaths;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

/** Albums: the grid, an album's songs, a tap downloads the RAR, extracts, renames and plays. */
@RunWith(RobolectricTestRunner.class)
public class SongAlbumActivityTest {

    @Rule
    public final AppHost.Servers host = new AppHost.Servers();

    @Test
    public void albumSongDownloadsItsRarAndPlays() throws Exception {
        // Song 20 lists album 2 and song 21 lists album 12; with the ids wrapped in commas, album
        // 2 must pick up 20 but not 21.
        host.server.sql("INSERT INTO ae_song (id, name, author, tag, hot, url, id_list2) VALUES"
                + " (20, '../x', '', 30, 1, 'http://files.guitarapp.example/songs/wanfeng-renralin.rar', ',2,'),"
                + " (21, '十二', '', 30, 1, 'http://files.guitarapp.example/songs/wanfeng-renralin.rar', ',12,')");
        SongListActivity home = Robolectric.buildActivity(SongListActivity.class).setup().get();
        // The text inside home's first song header opens the album grid.
        home.findViewById(R.id.song_head1).findViewById(R.id.textView2).performClick();
        SongAlbumListActivity albums = Robolectric.buildActivity(SongAlbumListActivity.class,
                started(SongAlbumListActivity.class)).setup().get();
        waitFor("the album grid", () -> texts(albums).containsAll(Arrays.asList("入门精选", "人气：1200", "轻松弹唱", "人气：800")));
        // Covers download in the background and are named after the album id.
        waitFor("the covers", () -> new File(StoragePaths.getDownloadDir() + "/album2.png").isFile());

        ((ListView) albums.findViewById(R.id.listView1)).getChildAt(0).findViewById(1).performClick();
        Intent open = started(SongAlbumActivity.class);
        // The first grid cell is album 2.
        assertEquals(2, open.getIntExtra("albumID", -1));
        SongAlbumActivity album = Robolectric.buildActivity(SongAlbumActivity.class, open).setup().get();
        assertTrue(texts(album).containsAll(Arrays.asList("轻松弹唱", "轻松好听的弹唱歌曲")));
        ListView songs = album.findViewById(R.id.listView1);
        // Five songs: album 2's four served songs, which the second test sees alone, plus song 20.
        waitFor("the album's songs", () -> songs.getCount() == 5);
        assertTrue(texts(album).containsAll(Arrays.asList("春天", "林然", "远方")));
        assertFalse(texts(album).contains("十二"));

        // A name that would leave the song folder downloads nothing.
        songs.setSelection(4);
        shadowOf(Looper.getMainLooper()).idle();
        click(songs, "../x");
        waitFor("the failure", () -> "下载失败！".equals(ShadowToast.getTextOfLatestToast()));
        // Nothing was written where the unchecked name would have pointed.
        assertFalse(new File(StoragePaths.getDownloadDir() + "/../x-.rar").exists());

        songs.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        click(songs, "春天");
        Intent play = started(FreedomPlayEasyActivity.class);
        assertEquals(StoragePaths.getSongDir() + "/春天-林然.txt2", play.getStringExtra("songPath"));
        assertNotNull(play.getStringExtra("songJson"));
        // Exactly these three files sit in the song folder, each renamed to the song's name and
        // singer.
        assertEquals(Arrays.asList("春天-林然.fj", "春天-林然.jp", "春天-林然.txt2"), sorted(new File(StoragePaths.getSongDir()).list()));
        waitFor("the done toast", () -> "下载成功！".equals(ShadowToast.getTextOfLatestToast()));
        // The start toast came earlier, so it is checked with showedToast rather than as the
        // latest toast.
        assertTrue(ShadowToast.showedToast("开始下载..."));
    }

    @Test
    public void aDownloadThatFailsIsShownAsFailedAndPlaysNothing() {
        // The static flag starts false, so the last check shows that the failed download left it
        // unset.
        LocalSongListFragment2.needRefresh = false;
        SongAlbumActivity album = Robolectric.buildActivity(SongAlbumActivity.class, new Intent(AppHost.app(), SongAlbumActivity.class)
                .putExtra("albumTitle", "轻松弹唱").putExtra("ablumDetail", "轻松好听的弹唱歌曲").putExtra("albumID", 2)).setup().get();
        ListView songs = album.findViewById(R.id.listView1);
        waitFor("the album's songs", () -> songs.getCount() == 4);

        // Going offline after the list has loaded makes only the download fail.
        host.server.online = false;
        shadowOf(Looper.getMainLooper()).idle();
        click(songs, "远方");
        // Waiting for either toast makes a wrong success show at once instead of as a timeout.
        waitFor("the answer", () -> ShadowToast.showedToast("下载失败！") || ShadowToast.showedToast("下载成功！"));
        assertEquals("下载失败！", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowToast.showedToast("下载成功！"));
        assertNull(shadowOf(AppHost.app()).getNextStartedActivity());
        assertFalse(LocalSongListFragment2.needRefresh);
    }
}
