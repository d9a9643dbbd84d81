/*
 * Writes a lyric file and a chord file into the data folder under the name TestActivity reads,
 * opens that screen and checks that it lays out two SectionView rows. It also checks that the
 * first row stays unselected until the 试听 button starts the audition. At the end it stops the
 * lyric playback and clears the auto-play loop's running flag.
 */
package com.renralin.activity;

import static com.renralin.AppHost.write;
import static com.renralin.activity.FreedomPlayEasyActivityTest.pass;
import static com.renralin.activity.FreedomPlayEasyActivityTest.run;
import static com.renralin.fragment.NetSongListFragment2Test.click;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.ViewGroup;

import com.renralin.music.R;
import com.renralin.util.StoragePaths;
import com.renralin.view.LyricView;
import com.renralin.view.SectionView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** The developer's test screen, started by intent. */
@RunWith(RobolectricTestRunner.class)
public class TestActivityTest {

    @Test
    public void itShowsTheTestSongFromTheDataFolderAndTheButtonAuditionsIt() throws Exception {
        // The .txt holds the lyric lines and the .fj holds bpm, type, chord and bar lines. Both
        // must share the base name the screen loads.
        write(new File(StoragePaths.getDataDir(), "测试歌曲.txt"), "1       5\n晚风吹过小河边\n");
        write(new File(StoragePaths.getDataDir(), "测试歌曲.fj"),
                "bpm 80\ntype 44\nchord C 402 300 201 100\nbar 016:C 016:C 016:C 016:C\nbar 064:C\n");
        Activity test = Robolectric.buildActivity(TestActivity.class).setup().get();
        ViewGroup rows = test.findViewById(R.id.LinearLayout1);
        assertEquals(2, rows.getChildCount());
        SectionView first = (SectionView) rows.getChildAt(0);

        // It waits for strums, which this screen doesn't take, until the button turns the audition on.
        pass(300);
        // A selected share of exactly 0 after 300 ms of passing time shows that nothing advanced
        // before the button was pressed.
        assertEquals(0, first.getSelectedPercent(), 0);
        click(test.getWindow().getDecorView(), "试听");
        // run keeps time moving until the first row reports at least half of it selected.
        run("the audition", () -> first.getSelectedPercent() >= 0.5f);

        LyricView lyric = test.findViewById(R.id.lyric);
        // Both the playback and the loop's running flag are cleared, so the audition started by
        // this test does not keep going after it.
        lyric.stopPlayback();
        lyric.getSoundAutoPlay().running = false;
    }
}
