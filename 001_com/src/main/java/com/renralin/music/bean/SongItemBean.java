/*
 * Describes one song, used both as a serializable object and as a database row. The column-name
 * constants key parseCursorToBean, which reads a row into a new bean, and getContentValues, which
 * writes one back. Both cover the same eighteen columns, so a column added to one must be added to
 * the other. The fields sid, appTag, letter, mode, add_to_hot and favorite are outside both
 * conversions and keep their defaults after parsing.
 */
package com.renralin.music.bean;

import android.content.ContentValues;
import android.database.Cursor;

import java.io.Serializable;

public class SongItemBean implements Serializable {
    /**
     * Column names for the row. ID here is "id", unlike the "_id" key in LocalRecordBean and
     * SearchBean.
     */
    public static final String ID = "id";
    public static final String NAME = "name";
    public static final String AUTHOR = "author";
    public static final String URL = "url";
    public static final String HOT = "hot";
    public static final String ID_LIST = "id_list";
    public static final String TAG = "tag";
    public static final String STATE = "state";
    public static final String IMG_URL = "img_url";
    public static final String BG_URL = "bg_url";
    public static final String CREATED_AT = "created_at";
    public static final String UPDATED_AT = "updated_at";
    public static final String WITHDRAWED_AT = "withdrawed_at";
    public static final String DIFFICULTY = "difficulty";
    public static final String SEG_SCORE = "seg_score";
    public static final String MP3_A = "mp3_a";
    public static final String MP3_B = "mp3_b";
    public static final String COLLECT = "collect";


    /**
     * Song id. Zero or below counts as unset in getId.
     */
    public int id;
    /**
     * Alternate id that getId returns whenever id is not positive. It is never stored in a row.
     */
    public int sid;
    public String name;
    public String author;
    public String url;
    public String difficulty;
    public int hot;
    public int id_list;
    public String tag;
    public int state;
    public String img_url;
    public String bg_url;
    public String created_at;
    public String updated_at;
    public String withdrawed_at;
    public String seg_score;
    public String mp3_a;
    public String mp3_b;
    public int collect;
    /**
     * appTag, letter and mode exist only in memory; neither row conversion reads or writes them.
     */
    public String appTag;
    public String letter;
    public String mode;


    /**
     * Not stored by the row conversions, so parsed beans start with both flags false.
     */
    public boolean add_to_hot;
    public boolean favorite;

    /**
     * Builds a bean from the cursor's current row. Each of the eighteen columns must be in the
     * projection, since getColumnIndex gives -1 for a missing name.
     */
    public static SongItemBean parseCursorToBean(Cursor cursor) {
        SongItemBean song = new SongItemBean();
        song.id = cursor.getInt(cursor.getColumnIndex(ID));
        song.name = cursor.getString(cursor.getColumnIndex(NAME));
        song.author = cursor.getString(cursor.getColumnIndex(AUTHOR));
        song.url = cursor.getString(cursor.getColumnIndex(URL));

        song.hot = cursor.getInt(cursor.getColumnIndex(HOT));
        song.id_list = cursor.getInt(cursor.getColumnIndex(ID_LIST));
        song.tag = cursor.getString(cursor.getColumnIndex(TAG));
        song.state = cursor.getInt(cursor.getColumnIndex(STATE));
        song.img_url = cursor.getString(cursor.getColumnIndex(IMG_URL));
        song.bg_url = cursor.getString(cursor.getColumnIndex(BG_URL));
        song.created_at = cursor.getString(cursor.getColumnIndex(CREATED_AT));
        song.updated_at = cursor.getString(cursor.getColumnIndex(UPDATED_AT));
        song.withdrawed_at = cursor.getString(cursor.getColumnIndex(WITHDRAWED_AT));
        song.difficulty = cursor.getString(cursor.getColumnIndex(DIFFICULTY));
        song.seg_score = cursor.getString(cursor.getColumnIndex(SEG_SCORE));
        song.mp3_a = cursor.getString(cursor.getColumnIndex(MP3_A));
        song.mp3_b = cursor.getString(cursor.getColumnIndex(MP3_B));
        song.collect = cursor.getInt(cursor.getColumnIndex(COLLECT));

        return song;
    }

    /**
     * Writes the same eighteen columns that parseCursorToBean reads, including ID, so the row
     * carries the song's own id.
     */
    public static ContentValues getContentValues(SongItemBean song) {
        ContentValues values = new ContentValues();
        values.put(ID, song.id);
        values.put(NAME, song.name);
        values.put(AUTHOR, song.author);
        values.put(URL, song.url);
        values.put(HOT, song.hot);
        values.put(ID_LIST, song.id_list);
        values.put(TAG, song.tag);
        values.put(STATE, song.state);
        values.put(IMG_URL, song.img_url);
        values.put(BG_URL, song.bg_url);
        values.put(CREATED_AT, song.created_at);
        values.put(UPDATED_AT, song.updated_at);
        values.put(WITHDRAWED_AT, song.withdrawed_at);
        values.put(DIFFICULTY, song.difficulty);
        values.put(SEG_SCORE, song.seg_score);
        values.put(MP3_A, song.mp3_a);
        values.put(MP3_B, song.mp3_b);
        values.put(COLLECT, song.collect);
        return values;
    }


    // Falls back to sid when id is not set
    public int getId(){

        // Only a positive id counts as set. For example, id 0 with sid 15 returns 15, id 3 with
        // sid 15 returns 3, and both zero returns 0.
        if(this.id>0){
            return this.id;
        }

        return this.sid;
    }


    @Override
    public String toString() {
        // Prints only the row-backed fields. Two beans that differ only in sid, appTag, letter,
        // mode, add_to_hot or favorite print identically.
        return "SongItemBean{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", author='" + author + '\'' +
                ", url='" + url + '\'' +
                ", hot=" + hot +
                ", id_list=" + id_list +
                ", tag='" + tag + '\'' +
                ", state=" + state +
                ", img_url='" + img_url + '\'' +
                ", bg_url='" + bg_url + '\'' +
                ", created_at='" + created_at + '\'' +
                ", updated_at='" + updated_at + '\'' +
                ", withdrawed_at='" + withdrawed_at + '\'' +
                ", difficulty='" + difficulty + '\'' +
                ", seg_score='" + seg_score + '\'' +
                ", mp3_a='" + mp3_a + '\'' +
                ", mp3_b='" + mp3_b + '\'' +
                ", collect=" + collect +
                '}';
    }
}
