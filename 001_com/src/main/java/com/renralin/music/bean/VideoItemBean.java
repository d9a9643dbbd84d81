/*
 * Plain holder for one video entry: ids, path, cover, titles, rank and timestamp strings, with no
 * logic.
 */
package com.renralin.music.bean;

public class VideoItemBean {

    public int id_jxue;
    public String path;
    public String rank;
    public int id;
    public String cover;
    public int tag_id;
    public String sub_title;
    public String updated_at;
    public String created_at;
    public String title;
}
