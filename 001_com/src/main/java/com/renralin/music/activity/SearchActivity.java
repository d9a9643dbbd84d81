/*
 * Lets the user search the local song store by text and open a result. Pressing the keyboard's
 * search action with a non-empty keyword runs searchSongs. It queries SongRepository for songs
 * whose name or author contains the keyword, refills the songs list and tells the adapter to
 * redraw. Tapping a row reports the play and opens the song through openSong. IndexAdapter holds
 * the same list object that searchSongs clears and refills, so the list must be updated in place,
 * not replaced.
 */
package com.renralin.music.activity;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.renralin.music.R;
import com.renralin.music.adapter.IndexAdapter;
import com.renralin.music.bean.SongItemBean;
import com.renralin.music.db.dao.SongRepository;
import com.renralin.music.display.ScreenController;
import com.renralin.music.listener.OnItemClickListener;
import com.renralin.music.ui.OpenSongActivity;
import com.renralin.music.util.KeyboardUtil;
import com.renralin.music.util.LogUtil;
import com.renralin.music.util.PlayReport;
import com.renralin.music.view.pull.PullToRefreshRecyclerView;

import java.util.ArrayList;
import java.util.List;

public class SearchActivity extends OpenSongActivity implements View.OnClickListener {
  private EditText searchInput;
  private PullToRefreshRecyclerView resultList;
  private IndexAdapter resultAdapter;
  private List<SongItemBean> songs;
  private Button commitButton;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    ScreenController.apply(this, true);
    setContentView(R.layout.activity_search);
    initViews();
  }

  private void initViews() {
    searchInput = (EditText) findViewById(R.id.edit_search);
    resultList = (PullToRefreshRecyclerView) findViewById(R.id.search_recycler);
    commitButton = (Button) findViewById(R.id.commit_button);

    commitButton.setOnClickListener(this);

    LinearLayoutManager lm = new LinearLayoutManager(this);
    lm.setOrientation(LinearLayoutManager.VERTICAL);
    resultList.setLayoutManager(lm);
    // Pull-to-refresh and load-more are off and setNoMore marks the list complete, since each
    // search returns all of its matches at once.
    resultList.setLoadingMoreEnabled(false);
    resultList.setPullRefreshEnabled(false);
    resultList.setNoMore(true);

    songs = new ArrayList<>();
    resultAdapter = new IndexAdapter(this, songs);
    resultList.setAdapter(resultAdapter);
    resultAdapter.setOnItemClickListener(new OnItemClickListener() {
      @Override
      public void onItemClick(View view, int position) {
        // position indexes songs directly, because that is the list backing the adapter.
        SongItemBean song = songs.get(position);
        PlayReport.report(SearchActivity.this, song.id, song.author, song.name);
        openSong(song);
      }
    });

    searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        // Reacts only to the search action with non-empty text; returning false leaves the action
        // unconsumed, so the view's default handling still runs.
        if (actionId == EditorInfo.IME_ACTION_SEARCH && !TextUtils.isEmpty(searchInput.getText().toString())) {
          KeyboardUtil.hideKeyboard(SearchActivity.this);
          searchSongs(searchInput.getText().toString());
        }
        return false;
      }
    });
  }

  @Override
  public void onClick(View view) {
    switch (view.getId()) {
      // The commit button only hides the keyboard and closes the screen; it does not search.
      case R.id.commit_button:
        KeyboardUtil.hideKeyboard(SearchActivity.this);
        finish();
        break;
    }
  }

  /**
   * 搜索
   *
   * @param keyword 搜索关键字
   */
  private void searchSongs(String keyword) {
    // A blank keyword leaves the current results untouched.
    if (TextUtils.isEmpty(keyword)) {
      return;
    }
    // 转义单引号，避免关键字破坏 SQL 语句
    String escaped = keyword.replace("'", "''");
    // The keyword is joined into the selection inside single quotes, with its own quotes doubled,
    // so rock'n becomes rock''n and stays within the LIKE literal. Matches are ordered by name
    // descending, and an empty selection-args array is passed because nothing is bound.
    List<SongItemBean> songItemBeansN = SongRepository.getInstance().query(
        "(lower(name) LIKE'%" + escaped + "%' OR lower(author) LIKE'%" + escaped + "%')  ORDER BY name DESC",
        new String[0]);
    for (SongItemBean item : songItemBeansN) {
      LogUtil.log(item.toString());
    }
    // Clearing and adding keeps the adapter's list reference valid.
    songs.clear();
    songs.addAll(songItemBeansN);
    resultAdapter.notifyDataSetChanged();
  }
}
