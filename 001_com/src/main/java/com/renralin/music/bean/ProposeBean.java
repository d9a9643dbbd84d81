/*
 * Plain holder of a tag string, sid, status and two timestamp strings.
 */
package com.renralin.music.bean;

public class ProposeBean {

    public String created_at;
    public int sid;
    public int status;
    public String tag;
    public String updatre_at;
}
