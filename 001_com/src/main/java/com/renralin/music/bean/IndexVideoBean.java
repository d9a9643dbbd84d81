/*
 * Holds a page of VideoItemBean entries with total, type and HasMore fields.
 */
package com.renralin.music.bean;

import java.util.List;

public class IndexVideoBean {

    public boolean HasMore;
    public int total;
    public int type;
    public List<VideoItemBean> videos;
}
