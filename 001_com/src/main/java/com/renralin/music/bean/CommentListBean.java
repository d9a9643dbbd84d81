/*
 * Holds one page of comments in two lists, alongside total and has_more paging fields.
 */
package com.renralin.music.bean;

import java.util.List;

public class CommentListBean {

    public boolean has_more;
    public int total;
    public List<CommentItemBean> god_comments;
    public List<CommentItemBean> comments;
}
