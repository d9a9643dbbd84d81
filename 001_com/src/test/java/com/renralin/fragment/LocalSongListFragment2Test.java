/*
 * Creates files in the song folder, hosts LocalSongListFragment2 in a bare FragmentActivity and
 * reads the rows back. The tests check the ordering, the letter bar, item clicks and the row menu.
 * Favourites come from the CollectTools singleton. One test clears that instance by reflection so
 * that favourites added by another test do not appear in its list.
 */
package com.renralin.fragment;

import static com.renralin.fragment.NetSongListFragment2Test.started;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.renralin.activity.FreedomPlayEasyActivity;
import com.renralin.activity.MenuActivity;
import com.renralin.adapter.SongItem;
import com.renralin.music.R;
import com.renralin.util.CollectTools;
import com.renralin.util.StoragePaths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * The local song list: this version's home holds no tab for it, so a plain activity hosts it. Its list
 * is built when the fragment is created: favourites first, then the songs sorted by the pinyin of their first
 * character ("#" for the rest), with the letter index.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalSongListFragment2Test {

    /** Each row below the header as "letter name/singer", the letter only where a section starts. */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        // Position 0 is the list header, so reading starts at 1.
        for (int i = 1; i < list.getCount(); i++) {
            SongItem song = (SongItem) list.getItemAtPosition(i);
            rows.add((song.showLetter ? song.sortKey.charAt(0) + " " : "") + song.name + "/" + song.singer);
        }
        return rows;
    }

    @Test
    public void listIsSortedByPinyinWithFavouritesOnTopAndTheLetterIndex() throws Exception {
        String dir = StoragePaths.getSongDir();
        // Only the .txt and .txt2 files become rows; the .fj file next to 晚风 is not listed, as the
        // expected rows show.
        for (String name : new String[]{"晚风-林然.txt", "春天-林然.txt2", "安静-周.txt", "Hello-Ann.txt", "长城-王.txt", "晚风-林然.fj"}) {
            new File(dir, name).createNewFile();
        }
        // Marking the .txt2 song as a favourite puts a copy in the * section at the top. It is
        // still listed under its own letter, C.
        CollectTools.getInstance().addCollect(dir + "/春天-林然.txt2", "{}");
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // commitNow adds the fragment synchronously, so the list exists as soon as the call
        // returns.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new LocalSongListFragment2()).commitNow();

        ListView list = host.findViewById(android.R.id.list);
        // 长 has two readings (ZHANG, CHANG): the first one counts.
        assertEquals(List.of("* 春天/林然", "# Hello/Ann", "A 安静/周", "C 春天/林然", "W 晚风/林然", "Z 长城/王"), rows(list));

        // The letter bar holds the sections in list order, with Z at its bottom.
        long now = SystemClock.uptimeMillis();
        // A y of 10000 is far below the bar's height, so the touch lands on the last section,
        // which textView1 shows as Z.
        host.findViewById(R.id.letterIndexView1).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 10000, 0));
        assertEquals("Z", ((TextView) host.findViewById(R.id.textView1)).getText().toString());

        // Position 1 is the favourite row. Clicking it starts FreedomPlayEasyActivity with that
        // file's path.
        shadowOf(list).performItemClick(1);
        assertEquals(dir + "/春天-林然.txt2", started(FreedomPlayEasyActivity.class).getStringExtra("songPath"));
    }

    @Test
    public void aFileWithNothingBeforeTheDashIsListedUnderHash() throws Exception {
        // mInstance is set to null so that CollectTools starts over without favourites left by
        // other tests.
        Field instance = CollectTools.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        // A name with nothing before the dash gives an empty song name, which is listed under #
        // and shown as /林然.
        new File(StoragePaths.getSongDir(), "-林然.txt").createNewFile();
        new File(StoragePaths.getSongDir(), "晚风-林然.txt").createNewFile();
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new LocalSongListFragment2()).commitNow();

        assertEquals(List.of("# /林然", "W 晚风/林然"), rows(host.findViewById(android.R.id.list)));
    }

    @Test
    public void aRowsMenuOffersDeleteAndReportsTheChoice() throws Exception {
        new File(StoragePaths.getSongDir(), "晚风-林然.txt").createNewFile();
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        LocalSongListFragment2 fragment = new LocalSongListFragment2();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();

        // The row's menu icon has the id song index * 10 + 1; list position 1 is song 0.
        ListView list = host.findViewById(android.R.id.list);
        list.getAdapter().getView(1, null, list).findViewById(1).performClick();
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, started(MenuActivity.class)).setup().get();
        Button delete = menu.findViewById(0);
        assertEquals("删除", delete.getText().toString());
        delete.performClick();
        // Robolectric does not pass the menu's result back on its own, so the test hands the
        // result code and intent to onActivityResult with request code 1.
        fragment.onActivityResult(1, shadowOf(menu).getResultCode(), shadowOf(menu).getResultIntent());

        // The fragment reports the chosen item by showing its label in a toast.
        assertEquals("删除", ShadowToast.getTextOfLatestToast());
    }
}
