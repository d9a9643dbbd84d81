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
        final List<Integer> scores = new CopyOnWriteArrayList<>();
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
                    done.countDown();
                }
            }
        });
        player.startPlayback();
        assertTrue(done.await(30, TimeUnit.SECONDS));
        player.stopPlayback();
        player.running = false;

        assertEquals(2, scores.size());
        assertEquals(500, (int) scores.get(0));
        assertTrue(scores.get(1) > 0 && scores.get(1) < 500);
    }
}
