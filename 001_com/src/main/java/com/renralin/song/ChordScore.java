/*
 * Holds one parsed song as plain data: the header values Score reads and the sections as parallel
 * note lists. The header fields are package-private, so only Score in this package writes them and
 * other classes read through the getters, while chordStyles2 stays public and mutable.
 */
package com.renralin.song;

import java.util.ArrayList;

/**
 * One loaded song file: its header and its sections. Score.load fills it; see Score for the file
 * format and the units.
 */
public class ChordScore {

    /**
     * One section (bar) of the song. upOrDown and stringData hold one entry per note, so both lists
     * always have the same size.
     */
    public static class ChordStyle {
        // type * 100 + length; length in ticks, 64 to a whole note
        public ArrayList<Integer> upOrDown = new ArrayList<>();
        // the keys (hi * 100 + lo) sounded together; an empty array is a rest
        public ArrayList<char[]> stringData = new ArrayList<>();
    }

    // 每小节一项，其它音轨（鼓点）可在末尾追加同一对象
    public ArrayList<ChordStyle> chordStyles2 = new ArrayList<>();

    /**
     * bpm and type stay 0 when a track file leaves them out, and ChordPlayer.muteDelay then uses
     * its fixed delay.
     */
    int bpm;
    int type;
    int drumType;
    int instrumentType;
    int timeModel;
    /**
     * 8 is what a file gets without a notewidth line; Score accepts only 8, 16, 32 and 64.
     */
    int noteWidth = 8;

    public int getBpm() {
        return bpm;
    }

    /**
     * Time signature code, 10 * denominator + numerator: 44 is 4/4, 43 is 3/4, 86 is 6/8.
     */
    public int getType() {
        return type;
    }

    /**
     * Tens digit: index into StoragePaths.drumNames (the .ffj pattern); ones digit: index into
     * StoragePaths.DRUM_KITS (the drum samples).
     */
    public int getDrumType() {
        return drumType;
    }

    /**
     * 0 guitar, 2 and 3 other sample sets, 4 ukulele.
     */
    public int getInstrumentType() {
        return instrumentType;
    }

    /**
     * How ArrowSprite draws the notes: 0 arrows only, 1 arrows with a line as long as each note.
     */
    public int getTimeModel() {
        return timeModel;
    }

    /**
     * Display cells per whole note: 8 shows an eighth-note grid, 16 a sixteenth-note grid.
     */
    public int getNoteWidth() {
        return noteWidth;
    }
}
