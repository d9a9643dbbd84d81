package com.renralin.view;

import static com.renralin.AppHost.copy;
import static com.renralin.AppHost.write;
import static com.renralin.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.SoundPool;
import android.view.ViewGroup;

import com.renralin.music.R;
import com.renralin.player.AutoPlayer;
import com.renralin.util.StoragePaths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSoundPool;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LyricViewTest.ChordPools.class)
public class LyricViewTest {

    /** Keeps the last pool that listens for finished loads: ChordPlayer's. */
    @Implements(SoundPool.class)
    public static class ChordPools extends ShadowSoundPool {
        static SoundPool last;
        @RealObject
        SoundPool pool;

        @Implementation
        @Override
        protected void setOnLoadCompleteListener(SoundPool.OnLoadCompleteListener listener) {
            last = pool;
            super.setOnLoadCompleteListener(listener);
        }
    }

    @Test
    public void sampleSongsLoadAsThePlayScreenLoadsThemAndTheirTicksPlay() throws Exception {
        // What the launcher's init-resource download and a song download put on the device.
        copy("resources", StoragePaths.getRootDir());
        copy("songs", StoragePaths.getSongDir());

        // Tab: two sections per chord line; its own .drum.
        play("wanfeng-renralin.txt", 4, 100, 103, 200, 201, 300, 400, 402);
        // Record: one section per two rows; drums from the default pattern waltz43.ffj.
        play("chuntian-renralin.txt2", 2, 100, 101, 103, 200, 201, 300, 302, 400, 402, 403);
    }

    private void play(String song, int sections, int... keys) throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LyricView view = new LyricView(activity);
        activity.setContentView(view);
        view.setActivity(activity);
        String[] status = new String[1];
        view.loadLyric(StoragePaths.getSongDir() + "/" + song, status, () -> { });

        // Every key the song strums has its sample, and the guitar progress reaches 100% once all have loaded.
        for (int key : keys) {
            String sample = StoragePaths.getRootDir() + "/sound/" + key + ".OGG";
            assertTrue(sample, new File(sample).isFile());
            shadowOf(ChordPools.last).notifyPathLoaded(sample, true);
        }
        assertEquals(activity.getString(R.string.view_lyric_loading_guitar) + "100%", status[0]);
        AutoPlayer player = view.getSoundAutoPlay();
        assertTrue(player.isFirstTrackEnabled() && player.isSecondTrackEnabled());

        // The menu's audition: plays on without waiting for strums.
        view.setPlayModel(0);
        view.setAudition(true);
        view.buildSections();
        ViewGroup rows = (ViewGroup) view.findViewById(R.id.LinearLayout1);
        assertEquals(sections, rows.getChildCount());
        SectionView first = (SectionView) rows.getChildAt(0);
        waitFor("the first bar's ticks and chord", () -> first.getSelectedPercent() > 0.2f
                && shadowOf(ChordPools.last).wasPathPlayed(StoragePaths.getRootDir() + "/sound/402.OGG"));
        view.stopPlayback();
        player.running = false;
    }

    @Test
    public void malformedScoreAndTabWithoutChordLineGiveTheirErrors() throws Exception {
        LyricView view = new LyricView(Robolectric.buildActivity(Activity.class).setup().get());
        File dir = new File(StoragePaths.getSongDir());
        dir.mkdirs();
        write(new File(dir, "bad.txt"), "1       5\n晚风吹过小河边\n");
        write(new File(dir, "bad.fj"), "bpm 80\ntype 44\nbar 016:402 016\n");
        write(new File(dir, "plain.txt"), "晚风\n晚风吹过小河边\n");
        assertEquals("曲谱第 3 行有误：小节长度 32，拍号 44 应为 64", loadError(view, dir + "/bad.txt"));
        assertEquals("txt吉他谱不符合规范！", loadError(view, dir + "/plain.txt"));
    }

    private static String loadError(LyricView view, String path) {
        try {
            view.load(path);
        } catch (Exception e) {
            return e.getMessage();
        }
        fail(path + " loaded");
        return null;
    }

}
