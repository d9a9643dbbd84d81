/*
 * Searches songs as the user types and plays the one picked. A TextWatcher copies the input into
 * the volatile typedText. A background loop started in onCreate polls that field and, when it is
 * non-empty and differs from lastQuery, queries SqlApiClient and loads tag names once. It then
 * posts uiUpdate and waits for it to finish before polling again. Tapping a result passes that
 * JSON entry and its tag name to NetSongListFragment2.downloadAndPlay, and a result with request
 * code 1 plays the cached file.
 */
package com.renralin.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Process;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.ArrayMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.renralin.adapter.SearchAdapter;
import com.renralin.adapter.SongItem;
import com.renralin.fragment.LocalSongListFragment2;
import com.renralin.fragment.NetSongListFragment2;
import com.renralin.music.R;
import com.renralin.util.CommonUtils;
import com.renralin.util.KeyboardUtil;
import com.renralin.util.net.SqlApiClient;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * 搜索界面
 */
public class SearchActivity extends Activity {

    private final Context context = this;

    private EditText searchInput;

    private String keyword = "";
    private LinearLayout hotSearchLayout;
    private ListView resultList;
    private SearchAdapter resultAdapter;
    /**
     * Backs resultAdapter; only uiUpdate on the UI thread adds to it.
     */
    private ArrayList<SongItem> results;
    /**
     * Written by the search thread and read on the UI thread; list positions match indexes in this
     * array.
     */
    private JSONArray resultArray;

    private String toastMessage;
    /**
     * Maps tag id to tag name, filled by the search thread during a query.
     */
    private ArrayMap<Integer, String> tagNames = new ArrayMap<>();
    private TextView infoText;
    private String infoMessage;

    public SearchActivity() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /* 进入沉浸式模式 */
        CommonUtils.enterImmersiveMode(this);
        setContentView(R.layout.activity_search);

        initViews();
        startSearchThread();
    }

    private void initViews() {
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any text change, including clearing the field, is what triggers a new query; the
                // search key only changes what is visible.
                typedText = s.toString();
                // Empty input hides the result list; once a search is submitted, hotSearchLayout
                // stays hidden.
                if ("".equals(s.toString())) {
                    resultList.setVisibility(View.GONE);
                } else {
                    resultList.setVisibility(View.VISIBLE);
                }
            }
        };
        TextView.OnEditorActionListener listener = new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Accepts either the search action or an Enter key event; event is null for plain
                // IME actions, hence the null check.
                if (actionId == EditorInfo.IME_ACTION_SEARCH || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    keyword = v.getText().toString();
                    if ("".equals(keyword)) return true;//搜索文本框为空则直接返回
                    hotSearchLayout.setVisibility(View.GONE);
                    resultList.setVisibility(View.VISIBLE);
                    KeyboardUtil.hideSoftKeyboard(SearchActivity.this);
                    return true;
                } else {//其他状况时不会收起软键盘
                    return false;
                }
            }
        };

        searchInput = (EditText) findViewById(R.id.editText1);
        hotSearchLayout = (LinearLayout) findViewById(R.id.hot_search);
        searchInput.addTextChangedListener(watcher);
        searchInput.setOnEditorActionListener(listener);
        resultList = (ListView) findViewById(R.id.listView1);
        results = new ArrayList<>();
        resultAdapter = new SearchAdapter(context, results);
        resultList.setAdapter(resultAdapter);
        resultList.setVisibility(View.GONE);
        resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // position indexes resultArray directly, which relies on the adapter holding
                    // the same entries in the same order.
                    selectedSong = resultArray.getJSONObject(position);
                    int tag = selectedSong.getInt("tag");
                    // Falls back to "unknow" when the tag id is not in tagNames.
                    tagName = "unknow";
                    if (tagNames.containsKey(tag)) {
                        tagName = tagNames.get(tag);
                    }
                    // true closes the search screen; false keeps it open and shows a downloading
                    // toast, and the download result arrives in onActivityResult.
                    if (NetSongListFragment2.downloadAndPlay(SearchActivity.this, tagName, selectedSong)) {
                        finish();
                    } else {
                        CommonUtils.showToast(SearchActivity.this, "正在下载...");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Does not query by itself: the search thread already follows typedText, so this only hides
     * the keyboard and shows the list.
     */
    public void searchClick(View v) {
        keyword = searchInput.getText().toString();
        if (keyword.equals("")) {
            return;
        }
        CommonUtils.showToast(context, "搜索");
        KeyboardUtil.hideSoftKeyboard(SearchActivity.this);
        hotSearchLayout.setVisibility(View.GONE);
        resultList.setVisibility(View.VISIBLE);
    }

    public void refreshClick(View v) {
        CommonUtils.showToast(context, "刷新");
    }

    public void finishClick(View v) {
        KeyboardUtil.hideSoftKeyboard(SearchActivity.this);
        finish();
    }


    Thread searchThread;
    boolean searching = false;
    String lastQuery = "";
    volatile String typedText = "";
    public static final String[] hotSearchWords = new String[]{"海阔天空", "传奇", "蓝莲花", "老男孩", "没那么简单", "南山南", "情非得已", "我的歌声里", "小酒窝", "星月神话"};

    private void startSearchThread() {
        // Only one search thread runs at a time; a thread that is still alive is kept.
        if (searchThread == null || !searchThread.isAlive()) {
            searching = true;
            searchThread = new Thread(searchRunnable);
            searchThread.setName("搜索线程");
            searchThread.start();
        }
    }


    Runnable searchRunnable = new Runnable() {
        @Override
        public void run() {
            // Polls every millisecond, and the loop ends once onDestroy sets searching to false.
            while (searching) {
                String query = typedText;
                // Skips empty text and text already searched. Typing "a" then "ab" queries twice,
                // and deleting back to "a" queries "a" again because lastQuery is "ab".
                if (query.equals("") || query.equals(lastQuery)) {
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    continue;
                }
                // lastQuery is set before the request, so a failed query is not retried until the
                // text changes.
                lastQuery = query;
                fetchResults();
            }
        }

        private void fetchResults() {
            try {
                String res = SqlApiClient.getInstance().searchSong(lastQuery);
                resultArray = new JSONArray(res);
                // Tag names load only while the map is empty, so a tag load that fails or returns
                // nothing is tried again on the next query.
                if (tagNames.size() == 0) {
                    String tagRes = SqlApiClient.getInstance().getData("SELECT * FROM ae_song_tags");
                    JSONArray tagsArray = new JSONArray(tagRes);
                    JSONObject tag;
                    for (int i = 0; i < tagsArray.length(); i++) {
                        tag = tagsArray.getJSONObject(i);
                        tagNames.put(tag.getInt("id"), tag.getString("tag"));
                    }
                }
                // needUpdate is set here and cleared at the end of uiUpdate on the UI thread; the
                // search thread sleeps until then, so resultArray is not replaced while the UI
                // reads it.
                needUpdate = true;
                runOnUiThread(uiUpdate);
                while (needUpdate) {//等待UI线程更新完毕后再进入下一次循环
                    Thread.sleep(1);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Network or JSON failures show the error text in the info view and leave the
                // previous results listed.
                showInfo(getString(R.string.activity_search_error));
            }
        }

        boolean needUpdate = false;
        Runnable uiUpdate = new Runnable() {
            @Override
            public void run() {
                try {
                    // Removes the old results before the new ones are added.
                    resultAdapter.clearSongs();
                    JSONObject song;
                    for (int i = 0; i < resultArray.length(); i++) {
                        song = resultArray.getJSONObject(i);
                        SongItem item = new SongItem();
                        item.imageUrl = song.getString("img_url");
                        item.name = song.getString("name");
                        item.singer = song.getString("author");
                        int tag = song.getInt("tag");
                        // Unknown tag ids get an empty tag label.
                        if (tagNames.containsKey(tag)) {
                            item.tag = tagNames.get(tag);
                        } else {
                            item.tag = "";
                        }
                        results.add(item);
                        resultAdapter.notifyDataSetChanged();
                    }
                    // No rows shows the no-result text; otherwise null hides the info view.
                    if (results.size() == 0) {
                        showInfo(getString(R.string.activity_search_no_result));
                    } else {
                        showInfo(null);
                    }
                } catch (Exception e) {
                }
                // Cleared even when parsing throws, so the search thread never stays waiting.
                needUpdate = false;
            }
        };
    };

    JSONObject selectedSong;
    String tagName;

    private Runnable toastRunnable = new Runnable() {
        @Override
        public void run() {
            CommonUtils.showToast(context, toastMessage);
        }
    };

    private Runnable infoRunnable = new Runnable() {
        @Override
        public void run() {
            if (infoMessage != null) {
                infoText.setVisibility(View.VISIBLE);
                infoText.setText(infoMessage);
            } else {
                infoText.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Callable from any thread, with the view change run on the UI thread; the message is kept in
     * a field, so a later call made before the post runs replaces it.
     */
    private void showInfo(String info) {
        infoMessage = info;
        if (infoText == null) {
            infoText = (TextView) findViewById(R.id.info);
        }
        runOnUiThread(infoRunnable);
    }

    @Override
    protected void onDestroy() {
        this.searching = false;
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 with RESULT_OK carries "fileName" and "myPid"; selectedSong and tagName
        // still hold the song tapped before the download.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            NetSongListFragment2.playCachedSong(this, data.getStringExtra("fileName"), tagName, selectedSong);
            NetSongListFragment2.showToast(this, "下载成功！");
            LocalSongListFragment2.needRefresh = true;
            // Ends the process whose id came back in "myPid" once the song has been handed off for
            // playing.
            Process.killProcess(data.getIntExtra("myPid", 0));
            finish();
        }
    }
}
