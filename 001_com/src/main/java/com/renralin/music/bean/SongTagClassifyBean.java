/*
 * Serializable page of SongTag entries with total and has_more paging fields.
 */
package com.renralin.music.bean;

import java.io.Serializable;
import java.util.List;

public class SongTagClassifyBean implements Serializable {

    public int total;
    public boolean has_more;
    public List<SongTag> song_tags;
}
