/*
 * Maps media kinds to integer codes: VIDEO is 2 and SONG is 1.
 */
package com.renralin.music.bean;

public enum MediaTypeEnum {
    VIDEO(2, "视频"),
    SONG(1, "歌曲");

    public int type;
    public String desc;

    MediaTypeEnum(int type, String desc) {
        this.type = type;
        this.desc = desc;
    }
}
