/*
 * Turns song keys into sample file names by arithmetic alone; nothing checks the disk, so a name
 * is returned even for a sample that does not exist.
 */
package com.renralin.util;

/**
 * Sample file names for the keys of a song (key = hi * 100 + lo, see song.Score). The piano and
 * drum names come without an extension; the electric guitar name is the whole file name.
 */
public class MusicNotes {
    private static final String[] NOTE_NAMES = {"C", "Db", "D", "Eb", "E", "F", "Gb", "G", "Ab",
            "A", "Bb", "B"};

    /**
     * Octave and semitone (0 = C) to a name like "C4" or "Eb5". A semitone outside 0 to 11, after
     * the transpose offset, moves into the next or previous octave: (4, 12) is "C5".
     */
    public static String pianoFileName(int octave, int semitone) {
        // Java's % keeps the sign, so a negative semitone is lifted into 0 to 11 and the octave
        // drops to match: (4, -1) gives note 11 and octave 4 + (-1 - 11) / 12 = 3, "B3".
        int note = semitone % 12;
        if (note < 0) {
            note += 12;
        }
        return NOTE_NAMES[note] + (octave + (semitone - note) / 12);
    }

    /**
     * Drum samples are numbered like the pads: (0, 3) is "3".
     */
    public static String drumFileName(int hi, int lo) {
        // The parts are recombined, so (1, 5) is "105".
        return String.valueOf(hi * 100 + lo);
    }

    /**
     * String * 100 + fret to "string-fret.ogg": 503 is "5-3.ogg".
     */
    public static String guitarFileName(int key) {
        return key / 100 + "-" + key % 100 + ".ogg";
    }
}
