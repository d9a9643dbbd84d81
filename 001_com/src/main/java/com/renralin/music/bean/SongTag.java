/*
 * Serializable tag record with an id or sid plus a separate localId. getId returns id when it is
 * positive and sid otherwise.
 */
package com.renralin.music.bean;

import java.io.Serializable;

public class SongTag implements Serializable {

    public int tagid;

    public String url;
    public String tag;
    public int pid;
    public int id;
    public int sid;
    public String updated_at;
    public String created_at;

    public int localId;


    // Falls back to sid when id is not set
    public int getId(){

        if(this.id>0){
            return this.id;
        }

        return this.sid;
    }



    public SongTag() {
    }

    /**
     * Builds a tag known only by text and localId. id and sid stay 0, so getId returns 0.
     */
    public SongTag(String tag, int localId) {
        this.tag = tag;
        this.localId = localId;
    }
}
