/*
 * Plays one accompaniment track in step with AutoPlayer's song ticks. setSongData maps each note
 * start tick of the track's own score to chord * 100 + note; checkTick records the current tick
 * and reports whether a note starts there; run, called by a polling thread once pending is set,
 * plays that note through playStrings and clears pending. setSongData must come before checkTick
 * or run.
 */
package com.renralin.player;

import android.util.SparseIntArray;

import com.renralin.song.ChordScore;
import com.renralin.song.ChordScore.ChordStyle;

import java.util.ArrayList;

public abstract class TrackPlayer implements Runnable {
    public int currentChord = -1, currentString = 0;
    public volatile boolean pending = false;
    public int currentTick = 0;
    private ChordScore score;
    private SparseIntArray tickMap = new SparseIntArray();

    public TrackPlayer() {

    }


    public abstract void playStrings(char[] strings);

    public void reset() {
        currentChord = -1;
        currentString = 0;
        pending = false;
        currentTick = 0;
    }

    public boolean checkTick(int songTick) {
        currentTick = songTick;
        return tickMap.indexOfKey(songTick) >= 0;
    }

    @Override
    public void run() {
        // Uses the tick saved by the last checkTick, so run must follow a checkTick that returned
        // true.
        currentChord = tickMap.get(currentTick) / 100;
        currentString = tickMap.get(currentTick) % 100;
        ChordStyle style = score.chordStyles2.get(currentChord);
        char[] chord = style.stringData.get(currentString);
        if (chord != null) {
            playStrings(chord);
        }
        // Cleared even for a null chord so the next tick can queue again.
        pending = false;
    }

    public void setSongData(ChordScore score) {
        this.score = score;
        tickMap.clear();
        int songTick = 0;
        ArrayList<ChordStyle> styles = score.chordStyles2;
        for (int i = 0; i < styles.size(); i++) {
            ChordStyle s = styles.get(i);
            for (int j = 0; j < s.upOrDown.size(); j++) {
                tickMap.put(songTick, i * 100 + j);
                songTick += s.upOrDown.get(j) % 100;
            }
        }

    }
}
