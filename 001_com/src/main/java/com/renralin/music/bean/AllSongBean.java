/*
 * Wraps a list of SongItemBean behind a getter and setter; the list stays null until set.
 */
package com.renralin.music.bean;

import java.util.List;

public class AllSongBean {

    private List<SongItemBean> data;

    public List<SongItemBean> getData() {
        return data;
    }

    public void setData(List<SongItemBean> data) {
        this.data = data;
    }
}
