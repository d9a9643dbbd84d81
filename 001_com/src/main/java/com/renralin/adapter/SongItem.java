/*
 * Holds one song row as public mutable fields with no logic of its own. SongListAdapter reads only
 * sortKey, taking its first character as the section, so the sortKey rules below decide where a
 * row falls in the letter index.
 */
package com.renralin.adapter;

import com.facebook.drawee.interfaces.DraweeController;

/**
 * One song row of the song lists (SongAdapter, SongListAdapter, LoadMoreSongAdapter,
 * SearchAdapter).
 */
public class SongItem {
    public String name;
    public String singer;
    /** Category name, shown by SearchAdapter. */
    public String tag;
    /** Cover URL, loaded through Fresco. */
    public String imageUrl;
    /** Local song file (.txt or .txt2). */
    public String path;
    /** Upper-case pinyin of the name, "#" for other names, "*" for favourites. */
    public String sortKey;
    /** First row of a letter section: the row shows the letter header. */
    public boolean showLetter;
    /** Fresco controller kept with the row so a rebind reuses it. */
    public DraweeController controller;
}
