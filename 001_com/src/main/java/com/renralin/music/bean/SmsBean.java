/*
 * Holds a single integer SmsCode field with no other fields or logic.
 */
package com.renralin.music.bean;

public class SmsBean {

    public int SmsCode;
}
