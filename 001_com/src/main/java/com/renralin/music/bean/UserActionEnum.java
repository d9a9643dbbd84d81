/*
 * Enumerates user actions with integer codes 1 through 6, each paired with a Chinese display
 * label.
 */
package com.renralin.music.bean;

public enum  UserActionEnum {

    COLLECTION(1,"收藏"),

    SHARE(2 ,"分享"),

    AUDITION(3,"试听"),

    PRAISE(4,"点赞"),
    UN_PRAISE(5,"点踩"),

    UN_COLLECTION(6,"取消收藏");



    public int type;
    public String desc;

    UserActionEnum(int type, String desc){

        this.type = type;
        this.desc = desc;
    }
}
