/*
 * Serializable page of songs with two distinct list fields, songs and Songs, that differ only by
 * case.
 */
package com.renralin.music.bean;

import java.io.Serializable;
import java.util.List;

public class IndexNewSongBean implements Serializable {

    public boolean has_more;
    public int total;
    public List<SongItemBean> songs;

    public List<SongItemBean> Songs;
}
