/*
 * Shows a fixed list of the newest songs. One POST fetches up to 30 songs for the current user and
 * fills the adapter's list. Tapping a row hands the song to the inherited openSong, which finds or
 * downloads its files and starts playback. Pull-to-refresh and load-more are turned off, so the
 * list loads once per onCreate.
 */
package com.renralin.music.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;

import com.renralin.music.R;
import com.renralin.music.callback.listener.OnItemClickListener;
import com.renralin.music.bean.BaseBean;
import com.renralin.music.bean.IndexNewSongBean;
import com.renralin.music.bean.SongItemBean;
import com.renralin.music.net.HttpClient;
import com.renralin.music.net.callback.JsonCallback;
import com.renralin.music.net.model.Response;
import com.renralin.music.net.request.PostRequest;
import com.renralin.music.ui.adapter.IndexAdapter;
import com.renralin.music.util.PrefsUtils;
import com.renralin.music.view.pull.PullToRefreshRecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class NewSongRankActivity extends OpenSongActivity {


    private PullToRefreshRecyclerView songList;
    private IndexAdapter adapter;
    private List<SongItemBean> songs;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_song_rank);

        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        songList = (PullToRefreshRecyclerView) findViewById(R.id.recycler_view);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        songList.setLayoutManager(layoutManager);

        // Both pull directions are off and setNoMore marks the end, because only one page is ever
        // requested.
        songList.setLoadingMoreEnabled(false);
        songList.setPullRefreshEnabled(false);
        songList.setNoMore(true);

        // The adapter holds this same list instance, which is later refilled in place so
        // notifyDataSetChanged picks up the new rows.
        songs = new ArrayList<>();
        adapter = new IndexAdapter(this, songs);
        songList.setAdapter(adapter);
        adapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                // position is used as a direct index into songs.
                SongItemBean item = songs.get(position);
                openSong(item);
            }
        });


        loadNewSongs();
    }

    private void loadNewSongs() {
        JSONObject object = new JSONObject();
        try {
            // The request body is user id, count 30 and offset 0, i.e. the first 30 songs. A
            // JSONException only prints its trace; the request still goes out with whatever fields
            // were put.
            object.put("user_id", PrefsUtils.getInstance().getUserId());
            object.put("count", 30);
            object.put("offset", 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ((PostRequest<BaseBean<IndexNewSongBean>>) HttpClient.post("http://api.music.example/api/media/song/pull_new/")
                .upJson(object.toString()))
                .execute(new JsonCallback<BaseBean<IndexNewSongBean>>() {

                    @Override
                    public void onSuccess(Response<BaseBean<IndexNewSongBean>> response) {
                        // refreshComplete is called on both success and error so any loading state
                        // always ends.
                        songList.refreshComplete();
                        if (response.body() != null && response.body().data != null) {
                            List<SongItemBean> items = response.body().data.songs;
                            // Contents are replaced rather than appended, so a repeat load adds no
                            // duplicates. A missing body or data leaves the old list as it was.
                            songs.clear();
                            songs.addAll(items);
                            adapter.notifyDataSetChanged();
                        } else {
                            return;
                        }
                    }

                    @Override
                    public void onError(Response<BaseBean<IndexNewSongBean>> response) {
                        super.onError(response);
                        songList.refreshComplete();
                    }
                });
    }
}
