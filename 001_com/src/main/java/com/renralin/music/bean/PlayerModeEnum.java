/*
 * Enumerates player modes with non-sequential codes (0, 4, 2, 3) and labels; getModel maps a label
 * back to its code.
 */
package com.renralin.music.bean;

public enum PlayerModeEnum {

    TIME_LINE(0, "练习"),
    AUDITION(4, "试听"),
    EXPERT(2, "自由"),
    PLAY(3, "演奏");


    public int model;
    public String name;

    PlayerModeEnum(int model, String name) {
        this.model = model;
        this.name = name;
    }

    /**
     * Does a linear scan with an exact label match. An unknown or null name falls back to
     * TIME_LINE's code 0.
     */
    public static int getModel(String name) {
        for (PlayerModeEnum mode : PlayerModeEnum.values()) {
            if (mode.name.equals(name)) {
                return mode.model;
            }
        }

        return TIME_LINE.model;
    }
}
