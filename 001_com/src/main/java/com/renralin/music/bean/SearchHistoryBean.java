/*
 * Holds a list of search words in a public words field.
 */
package com.renralin.music.bean;

import java.util.List;

public class SearchHistoryBean {

    public List<String> words;
}
