/*
 * Serializable holder of one comment's public fields, such as text, user name, avatar URI, song id
 * and a boolean digg flag; it has no logic.
 */
package com.renralin.music.bean;

import java.io.Serializable;

public class CommentItemBean implements Serializable {

    public int id;
    public String created_at;
    public int digg_count;
    public int comment_id;
    public String text;
    public String user_head_uri;
    public int song_id;
    public String user_name;
    public String type;
    public int user_id;
    public boolean digg;
}
