/*
 * Stores one search word and converts it to and from database rows keyed by the search column.
 */
package com.renralin.music.bean;

import android.content.ContentValues;
import android.database.Cursor;

public class SearchBean {

    public static final String ID = "_id";
    public static final String SEARCH = "search";


    public int id;

    public String search;

    public SearchBean() {

    }

    public SearchBean(String word) {
        this.search = word;

    }

    /**
     * Reads only the search column. The _id column is not read, so id stays 0.
     */
    public static SearchBean parseCursorToBean(Cursor cursor) {
        SearchBean search = new SearchBean();
        search.search = cursor.getString(cursor.getColumnIndex(SEARCH));
        return search;
    }

    /**
     * Writes only the search word, so the _id key never appears in the values.
     */
    public static ContentValues getContentValues(SearchBean search) {
        ContentValues values = new ContentValues();
        values.put(SEARCH, search.search);
        return values;
    }



}
