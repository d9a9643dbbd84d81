/*
 * Adds a letter index to SongAdapter by reading the first character of each row's sortKey.
 * getSectionForPosition maps a row to that character, getSections collects the distinct characters
 * in row order, and getPositionForSection scans for the first row with a given character. The list
 * is shared with the caller and the superclass, so clearing or editing it changes what all three
 * see.
 */
package com.renralin.adapter;

import android.content.Context;
import android.widget.SectionIndexer;

import java.util.ArrayList;
import java.util.List;

/**
 * SongAdapter over a list sorted by sortKey, with the letter index of LocalSongListFragment2. A
 * section is a character code: the first character of sortKey ('A'..'Z', '#', '*').
 */
public class SongListAdapter extends SongAdapter implements SectionIndexer {

    /**
     * The caller's list itself, also handed to super; the index methods read it afresh on every
     * call.
     */
    private final List<SongItem> songs;

    public SongListAdapter(Context context, List<SongItem> songs) {
        super(context, songs);
        this.songs = songs;
    }

    /**
     * Empties the list in place, so the caller's list is cleared too.
     */
    public void clearItems() {
        songs.clear();
    }

    /**
     * First position whose sortKey starts with the given character, or -1 if there is none.
     */
    @Override
    public int getPositionForSection(int section) {
        // A linear scan, so each lookup costs one pass. On a list sorted by sortKey the first
        // match is the top of that letter's block: for section 'B' over keys A, B, B, C it returns
        // 1.
        for (int i = 0; i < songs.size(); i++) {
            String sortKey = songs.get(i).sortKey;
            if (sortKey != null && sortKey.length() > 0 && sortKey.charAt(0) == section) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The first character of the sortKey at the position, or -1 for a position outside the list.
     */
    @Override
    public int getSectionForPosition(int position) {
        if (position < 0 || position >= songs.size()) {
            return -1;
        }
        String sortKey = songs.get(position).sortKey;
        if (sortKey == null || sortKey.length() == 0) {
            return -1;
        }
        // The char widens to its code, so 'A' is returned as 65.
        return sortKey.charAt(0);
    }

    /**
     * The section letters in list order.
     */
    @Override
    public Object[] getSections() {
        ArrayList<String> sections = new ArrayList<String>();
        int previous = -1;
        for (int i = 0; i < songs.size(); i++) {
            int section = getSectionForPosition(i);
            // Only a change from the previous row adds a letter, so a sorted list yields each
            // letter once. Rows without a sortKey give -1 and are skipped but still reset
            // previous: keys A, (none), A yield "A" twice.
            if (section != -1 && section != previous) {
                sections.add("" + (char) section);
            }
            previous = section;
        }
        return sections.toArray();
    }
}
