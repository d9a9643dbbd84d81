/*
 * Serializable page of songs carrying both has_more and HasMore, which are separate fields.
 */
package com.renralin.music.bean;

import java.io.Serializable;
import java.util.List;

public class SongTagListBean implements Serializable {

    public int type;
    public int total;
    public boolean has_more;
    public boolean HasMore;
    public List<SongItemBean> songs;
}
