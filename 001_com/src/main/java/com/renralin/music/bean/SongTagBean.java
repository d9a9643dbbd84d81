/*
 * Holds a list of song items in its data field, read and replaced through a plain getter and
 * setter.
 */
package com.renralin.music.bean;

import java.util.List;

public class SongTagBean {

    private List<SongItemBean> data;

    public List<SongItemBean> getData() {
        return data;
    }

    public void setData(List<SongItemBean> data) {
        this.data = data;
    }
}
