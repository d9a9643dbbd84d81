/*
 * Runs AutoPlayer on its own thread against small scores that Score loads from text, and checks
 * how it judges strums sent through setStopType from inside the player's own onTick callback. Each
 * test starts playback, waits on a CountDownLatch that the listener counts down, then calls
 * stopPlayback and clears running so the player thread ends before the next test. Scores arrive
 * through scoreListener and state changes through onStateChanged.
 */
package com.renralin.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.renralin.song.Score;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AutoPlayerTest {

    @Test
    public void easyModeScoresStrumsByTheirDistanceFromTheNote() throws Exception {
        // 375 ms a tick, so a busy machine doesn't move a strum to another tick. A rest, then a down strum at tick 4, an up strum at 12, a down strum at 20.
        Score score = new Score();
        score.load(new ByteArrayInputStream("bpm 10\ntype 44\nbar 004 008:402 108:402 008:402 036\n".getBytes()));
        final AutoPlayer player = new AutoPlayer();
        player.setSongLoader(score);
        player.setBossMode(3);
        player.setNoPause(false);
        // Scores are added from the player thread, so a CopyOnWriteArrayList lets the test thread
        // read them afterwards without locking.
        final List<Integer> scores = new CopyOnWriteArrayList<>();
        // scoreListener is a public field set directly; each strum that earns a score adds one
        // entry.
        player.scoreListener = scores::add;
        final CountDownLatch done = new CountDownLatch(1);
        // The device's strums, sent on the player's own ticks: each is judged on the next tick.
        player.setListener(new AutoPlayer.PlaybackListener() {
            @Override
            public void onStateChanged(int state) {
            }

            @Override
            public void onTick(int line, int note, int tick) {
                if (tick == 3) {
                    player.setStopType(0); // on time for tick 4: 500
                } else if (tick == 13) {
                    player.setStopType(1); // late for the up strum at 12: less than 500
                } else if (tick == 19) {
                    player.setStopType(1); // up for the down strum at 20: nothing
                } else if (tick == 22) {
                    // Tick 22 comes after tick 20, where the last strum is judged, so all three
                    // strums are settled when the latch opens.
                    done.countDown();
                }
            }
        });
        player.startPlayback();
        assertTrue(done.await(30, TimeUnit.SECONDS));
        player.stopPlayback();
        // The tests here shut the player down by clearing the public running flag as well as
        // calling stopPlayback.
        player.running = false;

        // Exactly two scores: the strum in the wrong direction at tick 20 adds no entry at all,
        // not a zero.
        assertEquals(2, scores.size());
        assertEquals(500, (int) scores.get(0));
        assertTrue(scores.get(1) > 0 && scores.get(1) < 500);
    }

    /** A rest, a down strum at tick 8, one at 48 and a short rest at 56: the song's last phrase is under 16 ticks. */
    private static AutoPlayer phrasePlayer(AutoPlayer.PlaybackListener listener) throws Exception {
        Score score = new Score();
        score.load(new ByteArrayInputStream("bpm 120\ntype 44\nbar 008 040:402 008:402 008\n".getBytes()));
        AutoPlayer player = new AutoPlayer();
        player.setSongLoader(score);
        // Both phrase tests use mode 1. The listener is set before the player is returned, so no
        // tick is reported before it is attached.
        player.setBossMode(1);
        player.setListener(listener);
        return player;
    }

    @Test
    public void phraseModeWaitsOnAtTheSongEnd() throws Exception {
        final CountDownLatch end = new CountDownLatch(1);
        // One-slot arrays let the anonymous listener reach the player, which exists only after the
        // listener is created, and keep the strum count across callbacks.
        final AutoPlayer[] player = new AutoPlayer[1];
        final int[] strums = new int[1];
        // A busy machine may skip a tick, so each strum goes on the first tick reported at or after its note.
        player[0] = phrasePlayer(new AutoPlayer.PlaybackListener() {
            @Override
            public void onStateChanged(int state) {
            }

            @Override
            public void onTick(int line, int note, int tick) {
                // Reaching tick 56, the short rest at the end, shows the player got through the
                // last phrase; it opens the latch.
                if (tick >= 56) {
                    end.countDown();
                } else if (tick >= 8 && strums[0] == 0 || tick >= 48 && strums[0] == 1) {
                    strums[0]++;
                    player[0].setStopType(0); // the strum the note waits for
                }
            }
        });
        player[0].startPlayback();
        assertTrue(end.await(30, TimeUnit.SECONDS));
        player[0].stopPlayback();
        player[0].running = false;
    }

    @Test
    public void stoppingWhileANoteWaitsForItsStrumReportsTheStop() throws Exception {
        final CountDownLatch waiting = new CountDownLatch(1);
        final CountDownLatch stopped = new CountDownLatch(1);
        AutoPlayer player = phrasePlayer(new AutoPlayer.PlaybackListener() {
            @Override
            public void onStateChanged(int state) {
                // Only state 1 opens the latch; any other state is ignored.
                if (state == 1) {
                    stopped.countDown();
                }
            }

            @Override
            public void onTick(int line, int note, int tick) {
                // From tick 8 the first note waits for its strum, and this test never sends one.
                if (tick >= 8) {
                    waiting.countDown();
                }
            }
        });
        player.startPlayback();
        assertTrue(waiting.await(30, TimeUnit.SECONDS));
        // Stops from the test thread while the player is blocked waiting for the strum; the state
        // change must still arrive.
        player.stopPlayback();
        assertTrue(stopped.await(30, TimeUnit.SECONDS));
        player.running = false;
    }
}
