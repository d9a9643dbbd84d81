/*
 * Loads the sample songs into a LyricView hosted in a plain Activity and checks loading, section
 * building, playback ticks, seeking by drag and load errors. The ChordPools shadow records the
 * SoundPool that registers a load listener, so tests can mark samples as loaded and check which
 * ones played. Song and sound files are copied into the StoragePaths directories before the tests
 * that need them. Every test that starts playback ends with stopPlayback() and clears the player's
 * running flag, so no player thread outlives it.
 */
package com.renralin.view;

import static com.renralin.AppHost.copy;
import static com.renralin.AppHost.write;
import static com.renralin.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.SoundPool;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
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
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Puts ChordPools in place of Robolectric's SoundPool shadow for every test in this class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LyricViewTest.ChordPools.class)
public class LyricViewTest {

    /** Keeps the last pool that listens for finished loads: ChordPlayer's. */
    @Implements(SoundPool.class)
    public static class ChordPools extends ShadowSoundPool {
        /**
         * Static so tests can reach the pool after the view has built it. Each new registration
         * overwrites it, so it always holds the most recent pool.
         */
        static SoundPool last;
        /**
         * Gives the shadow the SoundPool it shadows, which is the object that last keeps.
         */
        @RealObject
        SoundPool pool;

        @Implementation
        @Override
        protected void setOnLoadCompleteListener(SoundPool.OnLoadCompleteListener listener) {
            last = pool;
            // The super call keeps ShadowSoundPool's own listener, which notifyPathLoaded needs to
            // report each load.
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

    /** A LyricView as the play screen shows it, in its own activity. */
    private static LyricView shown() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LyricView view = new LyricView(activity);
        activity.setContentView(view);
        view.setActivity(activity);
        return view;
    }

    private void play(String song, int sections, int... keys) throws Exception {
        LyricView view = shown();
        String[] status = new String[1];
        // status is the out-parameter where the view writes its progress text; the empty Runnable
        // fills a callback this test has no use for.
        view.loadLyric(StoragePaths.getSongDir() + "/" + song, status, () -> { });

        // Every key the song strums has its sample, and the guitar progress reaches 100% once all have loaded.
        for (int key : keys) {
            String sample = StoragePaths.getRootDir() + "/sound/" + key + ".OGG";
            assertTrue(sample, new File(sample).isFile());
            // No real audio loads here, so each sample's load is reported by hand; the progress
            // reads 100% only after every key in the list has been reported.
            shadowOf(ChordPools.last).notifyPathLoaded(sample, true);
        }
        assertEquals(view.getContext().getString(R.string.view_lyric_loading_guitar) + "100%", status[0]);
        AutoPlayer player = view.getSoundAutoPlay();
        // Both tracks are on when all of the song's files exist; the record test below deletes the
        // .jp file and sees the first track off.
        assertTrue(player.isFirstTrackEnabled() && player.isSecondTrackEnabled());

        // The menu's audition: plays on without waiting for strums.
        view.setPlayModel(0);
        view.setAudition(true);
        view.buildSections();
        ViewGroup rows = (ViewGroup) view.findViewById(R.id.LinearLayout1);
        // The section count comes from the caller: 4 for the tab, 2 for the record.
        assertEquals(sections, rows.getChildCount());
        SectionView first = (SectionView) rows.getChildAt(0);
        // More than 0.2 of the first section selected and sample 402 played show that ticks
        // advanced and a chord sounded; audition lets this happen without any strum.
        waitFor("the first bar's ticks and chord", () -> first.getSelectedPercent() > 0.2f
                && shadowOf(ChordPools.last).wasPathPlayed(StoragePaths.getRootDir() + "/sound/402.OGG"));
        view.stopPlayback();
        player.running = false;
    }

    @Test
    public void recordWithoutItsPianoTrackLoadsAndDraws() throws Exception {
        copy("resources", StoragePaths.getRootDir());
        copy("songs", StoragePaths.getSongDir());
        // Deleting the .jp file leaves the record without its first track, and it still has to
        // load and draw.
        assertTrue(new File(StoragePaths.getSongDir(), "chuntian-renralin.jp").delete());
        LyricView view = shown();

        view.load(StoragePaths.getSongDir() + "/chuntian-renralin.txt2");
        AutoPlayer player = view.getSoundAutoPlay();
        assertFalse(player.isFirstTrackEnabled());
        view.buildSections();
        ViewGroup rows = (ViewGroup) view.findViewById(R.id.LinearLayout1);
        assertEquals(2, rows.getChildCount());
        // Drawing into an 800x400 bitmap runs the drawing code with no screen; the test passes as
        // long as nothing throws.
        rows.getChildAt(0).draw(new Canvas(Bitmap.createBitmap(800, 400, Bitmap.Config.ARGB_8888)));
        view.stopPlayback();
        player.running = false;
    }

    @Test
    public void aDragSeeksToTheNearestLine() throws Exception {
        copy("resources", StoragePaths.getRootDir());
        copy("songs", StoragePaths.getSongDir());
        final LyricView view = shown();
        // Lets pending main-thread work run, so the rows have measured sizes when getHeight is
        // read below.
        shadowOf(Looper.getMainLooper()).idle();
        view.load(StoragePaths.getSongDir() + "/wanfeng-renralin.txt");
        view.buildSections(); // waits at the first note for its strum
        AutoPlayer player = view.getSoundAutoPlay();
        final List<Integer> seeks = new CopyOnWriteArrayList<>();
        // Forwards every tick and state to the view as before, and also records the line of each
        // tick whose note is -2, which this test takes as a seek.
        player.setListener(new AutoPlayer.PlaybackListener() {
            @Override
            public void onStateChanged(int state) {
                view.onStateChanged(state);
            }

            @Override
            public void onTick(int line, int note, int tick) {
                if (note == -2) {
                    seeks.add(line);
                }
                view.onTick(line, note, tick);
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup rows = (ViewGroup) view.findViewById(R.id.LinearLayout1);
        View second = rows.getChildAt(1);

        // Dragged to two fifths of the way from the second line to the third.
        int pitch = second.getHeight() + ((ViewGroup.MarginLayoutParams) second.getLayoutParams()).topMargin;
        View scroll = view.findViewById(R.id.scrollView1);
        // The down and up events bracket the scroll so the view treats it as a drag that ends at
        // ACTION_UP.
        scroll.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        scroll.scrollTo(0, pitch * 7 / 5);
        assertEquals(pitch * 7 / 5, scroll.getScrollY());
        scroll.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        waitFor("the seek", () -> {
            // Each poll advances the main looper 20 ms, so work the view posts with a delay after
            // the drag can run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return !seeks.isEmpty();
        });
        assertEquals(1, (int) seeks.get(0));
        view.stopPlayback();
        player.running = false;
    }

    @Test
    public void malformedScoreAndTabWithoutChordLineGiveTheirErrors() throws Exception {
        LyricView view = new LyricView(Robolectric.buildActivity(Activity.class).setup().get());
        File dir = new File(StoragePaths.getSongDir());
        dir.mkdirs();
        write(new File(dir, "bad.txt"), "1       5\n晚风吹过小河边\n");
        // bad.fj pairs with bad.txt by name; its bar line is 016 plus 016, which is 32, while type
        // 44 needs 64, as the expected message states.
        write(new File(dir, "bad.fj"), "bpm 80\ntype 44\nbar 016:402 016\n");
        // plain.txt has lyrics but no chord line above them, so it must be rejected as a tab.
        write(new File(dir, "plain.txt"), "晚风\n晚风吹过小河边\n");
        assertEquals("曲谱第 3 行有误：小节长度 32，拍号 44 应为 64", loadError(view, dir + "/bad.txt"));
        assertEquals("txt吉他谱不符合规范！", loadError(view, dir + "/plain.txt"));
    }

    /**
     * Returns the message of whatever load() throws and fails the test when the song loads.
     */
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
