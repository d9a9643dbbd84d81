/*
 * Enumerates instruments, pairing each constant with an integer type running 0 through 5 and a
 * Chinese display label.
 */
package com.renralin.music.bean;

public enum ChordPlayEnum {

    GUITAR(0, "吉他"),
    PIANO(1, "钢琴"),
    ELECTRIC_GUITAR(2, "电吉他"),
    BASS(3, "贝斯"),
    UKULELE(4, "尤克里里琴"),
    DRUM(5, "鼓");


    public int type;
    public String desc;

    ChordPlayEnum(int type, String desc) {

        this.type = type;
        this.desc = desc;
    }
}
