/*
 * Searches songs by keyword and lists the results in a pull-to-refresh list that can load more
 * pages. On start it loads hot keywords, the user's search history and a short list of hot songs
 * kept as recommendations; the history panel shows while the input is empty and the result list
 * after a search. A search starts from the keyboard's search action or from a history or hot
 * entry, resets paging to the first page, and each successful response moves to the next page when
 * the server reports more. If a search leaves the list empty, the no-result layout appears and the
 * stored recommendations fill the list. Tapping a song records the play and opens it through the
 * inherited openSong.
 */
package com.renralin.music.ui;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renralin.music.R;
import com.renralin.music.common.listener.OnItemClickListener;
import com.renralin.music.bean.BaseBean;
import com.renralin.music.bean.IndexNewSongBean;
import com.renralin.music.bean.SearchBean;
import com.renralin.music.bean.SearchHistoryBean;
import com.renralin.music.bean.SongItemBean;
import com.renralin.music.http.HttpClient;
import com.renralin.music.http.callback.JsonCallback;
import com.renralin.music.http.db.SearchHistoryDao;
import com.renralin.music.http.db.SongDao;
import com.renralin.music.http.model.Response;
import com.renralin.music.http.request.PostRequest;
import com.renralin.music.ui.adapter.IndexAdapter;
import com.renralin.music.util.KeyboardUtil;
import com.renralin.music.util.Logger;
import com.renralin.music.util.PlayRecorder;
import com.renralin.music.util.PrefsUtils;
import com.renralin.music.util.ToastUtil;
import com.renralin.music.view.SearchHistoryView;
import com.renralin.music.view.pull.PullToRefreshListener;
import com.renralin.music.view.pull.PullToRefreshRecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchActivity extends OpenSongActivity implements View.OnClickListener, PullToRefreshListener {

    private EditText                         searchInput;
    private Button                           commitButton;

    private ImageView                        clearButton;
    private PullToRefreshRecyclerView        resultList;
    /**
     * Backing list shared with the adapter; it is cleared or appended in place and then followed
     * by notifyDataSetChanged, so assigning a new list would cut it off from the adapter.
     */
    private List<SongItemBean>               songs;
    /**
     * Holds up to three hot songs from loadHotSongs, used to fill the list when a search finds
     * nothing; it stays empty until that request succeeds.
     */
    private List<SongItemBean>               recommendedSongs;
    private IndexAdapter                     adapter;
    private SearchHistoryView                historyView;
    private LinearLayout                     noResultLayout;


    private int                              pageSize = 10;
    /**
     * Zero-based index of the next page to fetch. searchSongs sends offset page * 30, so page 2
     * asks for items from 60 on. It is reset to 0 before every new keyword and moves forward only
     * when the server reports more results.
     */
    private int                              page = 0;
    private String                           keyword;
    /**
     * Holds the last has_more value from the server; onLoadMore fetches only while it is true.
     */
    private boolean                          hasMore;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        initViews();
    }

    private void initViews() {
        searchInput = findViewById(R.id.edit_search);
        resultList = findViewById(R.id.search_recycler);
        commitButton = findViewById(R.id.commit_button);
        historyView = (SearchHistoryView) findViewById(R.id.search_history);
        noResultLayout = findViewById(R.id.linear_no_result);
        clearButton = (ImageView) findViewById(R.id.search_clear);
        commitButton.setOnClickListener(this);
        clearButton.setOnClickListener(this);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        resultList.setLayoutManager(layoutManager);
        // Only the load-more footer is used and pull-down refresh is off, which is why onRefresh
        // is empty.
        resultList.setLoadingMoreEnabled(true);
        resultList.setPullRefreshEnabled(false);
        resultList.setFooterEnabled(true);
        resultList.setPullToRefreshListener(this);


        songs = new ArrayList<>();
        recommendedSongs = new ArrayList<>();
        adapter = new IndexAdapter(this, songs);
        resultList.setAdapter(adapter);
        adapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // position indexes songs directly, so the tapped item can also be a recommended
                // song while the no-result fill is showing.
                SongItemBean song = songs.get(position);
                PlayRecorder.record(SearchActivity.this, song.id, song.author, song.name);
                openSong(song);
            }
        });
        setupSearchInput();
        setupHistoryView();
        loadHotKeywords();
        loadSearchHistory();
        loadHotSongs();
    }

    private void setupSearchInput() {
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the search action with non-empty text starts a query; returning false
                // leaves the editor's default action handling in place.
                if (actionId == EditorInfo.IME_ACTION_SEARCH
                    && !TextUtils.isEmpty(searchInput.getText().toString())) {
                    KeyboardUtil.hide(SearchActivity.this);

                    keyword = SearchActivity.this.searchInput.getText().toString();
                    page = 0;
                    searchSongs(keyword);
                }
                return false;
            }
        });
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Clearing the input hides the results and the no-result layout and brings back
                // the history panel; any text shows the clear icon instead.
                if (TextUtils.isEmpty(searchInput.getText().toString())) {
                    resultList.setVisibility(View.GONE);
                    clearButton.setVisibility(View.GONE);
                    historyView.setVisibility(View.VISIBLE);
                    noResultLayout.setVisibility(View.GONE);
                }else{
                    clearButton.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    private void setupHistoryView() {
        historyView.setSearchClickListener(new SearchHistoryView.SearchClickListener() {
            @Override
            public void onSearchClick(int type, String word) {
                keyword = word;
                // Types 1 and 2 both put the word in the input and search from the first page, and
                // type 2 also reloads the history. Type 3 clears the local history store.
                switch (type) {
                    case 1:
                        searchInput.setText(keyword);
                        page = 0;
                        searchSongs(keyword);
                        break;
                    case 2:
                        searchInput.setText(keyword);
                        page = 0;
                        searchSongs(keyword);
                        loadSearchHistory();
                        break;
                    case 3:
                        SearchHistoryDao.getInstance().clearAll();
                        break;
                }
            }
        });
    }

    private void loadHotKeywords() {
        HttpClient
            .post("http://api.musicapp.example/app_api/media/song/search_hot_keyword/")
            .execute(new JsonCallback<BaseBean<SearchHistoryBean>>() {
                public void onSuccess(Response<BaseBean<SearchHistoryBean>> response) {
                    // A missing body or missing data passes null to setHotList instead of leaving
                    // the earlier hot words in place.
                    if (response.body() != null && response.body().data != null) {
                        SearchHistoryBean searchHistoryBean = response.body().data;
                        historyView.setHotList(searchHistoryBean.words);
                    }else{
                        historyView.setHotList(null);
                    }
                }
            });
    }

    private void loadSearchHistory() {
        JSONObject params = new JSONObject();
        try {
            params.put("user_id", PrefsUtils.getInstance().getUserId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        PostRequest request = (PostRequest) HttpClient.post("http://api.musicapp.example/app_api/media/song/search_history/").upJson(params);
        request.execute(new JsonCallback<BaseBean<SearchHistoryBean>>() {
            public void onSuccess(Response<BaseBean<SearchHistoryBean>> response) {
                if (response.body() != null && response.body().data != null) {
                    SearchHistoryBean searchHistoryBean = response.body().data;
                    List<SearchBean> words = new ArrayList<>();
                    // Each history word is wrapped in a SearchBean, because setHistoryList takes
                    // SearchBean items rather than strings.
                    for (String word : searchHistoryBean.words) {
                        SearchBean history = new SearchBean();
                        history.search = word;
                        words.add(history);
                    }
                    historyView.setHistoryList(words);
                }else{
                    historyView.setHistoryList(null);
                }
            }
        });
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.commit_button:
                KeyboardUtil.hide(this);
                finish();
                return;
            case R.id.search_clear:
                searchInput.setText("");
                return;
            default:
                return;
        }
    }


    private void searchSongs(final String keyword) {
        JSONObject params = new JSONObject();
        try {
            params.put("user_id", PrefsUtils.getInstance().getUserId());
            params.put("key_word", keyword);
            params.put("count", 30 );
            // count stays at 30 and offset moves up by 30 per page; pageSize plays no part in this
            // request.
            params.put("offset", page * 30);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        PostRequest request = (PostRequest) HttpClient
                .post("http://api.musicapp.example/app_api/media/song/search_keyword/")
                .upJson(params);
        request.execute(new JsonCallback<BaseBean<IndexNewSongBean>>() {
            public void onSuccess(Response<BaseBean<IndexNewSongBean>> response) {
                // Only a load-more request (page > 0) has a footer spinner to stop; a first-page
                // search skips this.
                if(page > 0){
                    resultList.loadMoreComplete();
                }

                if (response.body() != null && response.body().data != null) {
                    if(response.body().data.Songs == null || response.body().data.Songs.isEmpty()){
                      ToastUtil.show(SearchActivity.this, "没有搜索到想要的歌曲");
                    }

                    // page 0 means a fresh keyword, so earlier results are dropped before the new
                    // ones are shown; later pages append to the list.
                    if(page == 0){
                        songs.clear();
                    }
                    List<SongItemBean> current = response.body().data.Songs;
                    resultList.setVisibility(View.VISIBLE);
                    historyView.setVisibility(View.GONE);
                    if(current != null && !current.isEmpty()){
                        if(page == 0){
                            songs.clear();
                            songs.addAll(current);
                        }else{
                            songs.addAll(current);
                        }
                    }

                    adapter.notifyDataSetChanged();
                    // page moves forward only when has_more is true, so the next onLoadMore asks
                    // for the following offset. When it is false, load-more is turned off and page
                    // stays where it is.
                    hasMore = response.body().data.has_more;
                    if(hasMore){
                        page ++;
                    }
                    resultList.setLoadingMoreEnabled(hasMore);
                    // If the list is empty after the update, the no-result layout shows and the
                    // recommendations fill the list; from then on they sit in songs like search
                    // results.
                    if(songs.isEmpty()){
                        resultList.setVisibility(View.VISIBLE);
                        noResultLayout.setVisibility(View.VISIBLE);
                        if(!recommendedSongs.isEmpty()){
                            songs.addAll(recommendedSongs);
                            adapter.notifyDataSetChanged();
                        }
                    }else{
                        resultList.setVisibility(View.VISIBLE);
                        noResultLayout.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onError(Response<BaseBean<IndexNewSongBean>> response) {
                super.onError(response);
                // On error page does not move forward, so a later load-more asks for the same
                // offset again.
                if(page > 0){
                    resultList.loadMoreComplete();
                }
            }
        });

    }
    private void searchLocal(String searchStr) {
        // Searches the local song table instead of the server: it saves the term to the history
        // store, builds a LIKE selection on name and author sorted by name descending, and
        // replaces songs with the matches, falling back to recommendations the same way
        // searchSongs does.
        if (TextUtils.isEmpty(searchStr)) {
            return;
        }
        // Moves the cursor to the end of the input text.
        searchInput.setSelection(searchStr.length());
        SearchHistoryDao.getInstance().insert(new SearchBean(searchStr));
        resultList.setVisibility(View.VISIBLE);
        historyView.setVisibility(View.GONE);
        // 转义单引号，避免拼接进 SQL 的关键字破坏语句
        String escaped = searchStr.replace("'", "''");
        String selection = "(lower(name) LIKE'%" + escaped + "%' OR lower(author) LIKE'%" + escaped + "%')  ORDER BY name DESC";
        List<SongItemBean> search = SongDao.getInstance().query(selection, new String[0]);
        for (SongItemBean localSong : search) {
            Logger.log(localSong.toString());
        }
        songs.clear();
        songs.addAll(search);
        adapter.notifyDataSetChanged();

       if(songs.isEmpty()){
           resultList.setVisibility(View.VISIBLE);
           noResultLayout.setVisibility(View.VISIBLE);
           if(!recommendedSongs.isEmpty()){
               songs.addAll(recommendedSongs);
               adapter.notifyDataSetChanged();
           }
       }else{
           resultList.setVisibility(View.VISIBLE);
           noResultLayout.setVisibility(View.GONE);
       }
    }

    private void loadHotSongs() {
        JSONObject params = new JSONObject();
        try {
            params.put("user_id", PrefsUtils.getInstance().getUserId());
            params.put("count", 30);
            params.put("offset", 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        PostRequest request = (PostRequest) HttpClient
                .post("http://api.musicapp.example/app_api/media/song/pull_hot/")
                .upJson(params.toString());
        request.execute(new JsonCallback<BaseBean<IndexNewSongBean>>() {


            @Override
            public void onSuccess(Response<BaseBean<IndexNewSongBean>> response) {
                if (response.body() != null && response.body().data != null) {
                    // Only a response with data adds recommendations; on failure the list stays
                    // empty and no-result searches show no fill.
                    addRecommended(response.body().data.songs);
                }
            }

            public void onError(Response<BaseBean<IndexNewSongBean>> response) {
                super.onError(response);
            }
        });

    }

    private void addRecommended(List<SongItemBean> songItemBeans) {
        // A null or empty list adds nothing.
        if(songItemBeans == null || songItemBeans.isEmpty()){
            return;
        }
        // Keeps at most the first three songs: a list of five adds indexes 0 to 2, and a list of
        // two adds both. It appends, so each successful load adds to what is already there.
        if(songItemBeans.size() >= 3){
            for (int i = 0; i < 3; i++) {
                recommendedSongs.add(songItemBeans.get(i));
            }
        }else{
            recommendedSongs.addAll(songItemBeans);
        }
    }

    @Override
    public void onRefresh() {

    }

    @Override
    public void onLoadMore() {
        // Called through the PullToRefreshListener set on resultList; it fetches the next page for
        // the current keyword only while the last response reported more.
        if(hasMore){
            searchSongs(keyword);
        }
    }
}
