/*
 * Enumerates login contexts, pairing each constant with an integer type running 0 through 4 and a
 * Chinese display label.
 */
package com.renralin.music.bean;

public enum LoginTypeEnum {


    LOGIN_MAIN(0, "登录返回主页面"),
    LOGIN_NORMAL(1, "登录返回来源页面"),
    LOGIN_PRAISE(2, "点赞登录"),
    LOGIN_COMMENT(3, "发表评论登录"),
    LOGIN_COLLECT(4, "收藏登录");


    public int type;
    public String desc;

    LoginTypeEnum(int type, String desc) {
        this.type = type;
        this.desc = desc;
    }
}
