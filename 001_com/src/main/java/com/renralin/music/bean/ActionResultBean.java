/*
 * Plain holder of public fields for one song action result, with no logic.
 */
package com.renralin.music.bean;

public class ActionResultBean {

    public String created_at;
    public int digg_cnt;
    public int id;
    public int song_id;
    public String updated_at;
}
