/*
 * Represents one local recording row together with the song it belongs to, and converts between a
 * database Cursor and ContentValues through the column-name constants. parseCursorToBean reads a
 * row into a new bean and getContentValues writes a bean back out. Both use the same constant
 * keys, so renaming a constant changes the column on both paths. Neither conversion touches the ID
 * key, so a parsed bean keeps id at its default 0.
 */
package com.renralin.music.bean;

import android.content.ContentValues;
import android.database.Cursor;

public class LocalRecordBean {

    public static final String ID = "_id";
    public static final String FILE_NAME = "file_name";
    public static final String FILE_PATH = "file_path";
    public static final String TIME = "time";

    public static final String SONG_NAME = "song_name";
    public static final String SONG_AUTHOR = "song_author";
    public static final String SONG_URL = "song_url";
    public static final String SONG_TAG = "song_tag";
    public static final String IMG_URL = "img_url";
    public static final String SONG_ID = "song_id";


    public int id;

    /**
     * 文件名
     */
    public String file_name;
    /**
     * 源文件路径
     */
    public String file_path;
    /**
     * 录音时间
     */
    public long time;


    /**
     * 歌曲名
     */
    public String song_name;
    /**
     * 作者
     */
    public String song_author;
    /**
     * 地址
     */
    public String song_url;

    public String song_tag;
    public String img_url;

    public String song_id;

    /**
     * Reads the cursor's current row. getColumnIndex returns -1 for a missing name, so every
     * listed column must be present in the query projection.
     */
    public static LocalRecordBean parseCursorToBean(Cursor cursor) {
        LocalRecordBean song = new LocalRecordBean();
        song.file_name = cursor.getString(cursor.getColumnIndex(FILE_NAME));
        song.file_path = cursor.getString(cursor.getColumnIndex(FILE_PATH));
        song.time = cursor.getLong(cursor.getColumnIndex(TIME));

        song.song_name = cursor.getString(cursor.getColumnIndex(SONG_NAME));
        song.song_author = cursor.getString(cursor.getColumnIndex(SONG_AUTHOR));
        song.song_url = cursor.getString(cursor.getColumnIndex(SONG_URL));
        song.song_tag = cursor.getString(cursor.getColumnIndex(SONG_TAG));
        song.img_url = cursor.getString(cursor.getColumnIndex(IMG_URL));
        song.song_id = cursor.getString(cursor.getColumnIndex(SONG_ID));
        return song;
    }

    /**
     * Puts every field except id. The _id key never appears in the values, and time is stored as a
     * long.
     */
    public static ContentValues getContentValues(LocalRecordBean record) {
        ContentValues values = new ContentValues();
        values.put(FILE_NAME, record.file_name);
        values.put(FILE_PATH, record.file_path);
        values.put(TIME, record.time);
        values.put(SONG_NAME, record.song_name);

        values.put(SONG_AUTHOR, record.song_author);
        values.put(SONG_URL, record.song_url);
        values.put(SONG_TAG, record.song_tag);
        values.put(IMG_URL, record.img_url);
        values.put(SONG_ID, record.song_id);
        return values;
    }


    /**
     * Copies the song's display fields into this record. A null bean leaves the record unchanged.
     */
    public void copySongBean(SongItemBean bean) {
        if (bean == null) {
            return;
        }
        this.song_name = bean.name;
        this.song_author = bean.author;
        this.song_url = bean.url;
        this.song_tag = bean.tag;
        this.img_url = bean.img_url;
        // Reads bean.id directly rather than through getId(). For example, id 42 becomes "42", but
        // a bean with id 0 and sid 7 yields "0".
        this.song_id = bean.id + "";

    }

}
