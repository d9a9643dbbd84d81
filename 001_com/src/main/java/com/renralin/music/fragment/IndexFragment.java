/*
 * Builds the home screen: a pull-to-refresh list whose header holds a banner pager and a tag grid,
 * followed by new-rank and hot-rank songs fetched over HTTP with FIRST_CACHE_THEN_REQUEST.
 * loadData runs when the view is created and on each pull refresh. The tag request fills the grid
 * on its own, while the new-rank request chains into loadHotRank, which calls showSongs to rebuild
 * the shared songList behind the adapter. Tapping a song reports the play, sends a stat request
 * and asks MainActivity to play it. Banner auto-scroll follows onStart and onStop.
 */
package com.renralin.music.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renralin.music.R;
import com.renralin.music.adapter.IndexAdapter;
import com.renralin.music.bean.BaseBean;
import com.renralin.music.bean.IndexItemBean;
import com.renralin.music.bean.SongItemBean;
import com.renralin.music.bean.SongTag;
import com.renralin.music.config.ApiUrls;
import com.renralin.music.http.ApiClient;
import com.renralin.music.http.cache.CacheMode;
import com.renralin.music.http.callback.JsonCallback;
import com.renralin.music.http.model.ApiResponse;
import com.renralin.music.http.request.HttpRequest;
import com.renralin.music.ui.MainActivity;
import com.renralin.music.util.PlayReport;
import com.renralin.music.view.IndexGridPagerLayout;
import com.renralin.music.view.IndexViewPagerLayout;
import com.renralin.music.view.pull.PullToRefreshListener;
import com.renralin.music.view.pull.PullToRefreshRecyclerView;

import java.util.ArrayList;
import java.util.List;

public class IndexFragment extends BaseFragment implements PullToRefreshListener {

    /**
     * Set in onCreateView by casting the host activity, so the fragment must be hosted by
     * MainActivity; initViews and the click handler both use it.
     */
    private MainActivity mainActivity;

    private IndexViewPagerLayout viewPagerLayout;
    private IndexGridPagerLayout gridPagerLayout;
    private IndexAdapter adapter;
    /**
     * The same list instance is handed to IndexAdapter; showSongs clears and refills it in place
     * so the adapter keeps seeing it.
     */
    private List<SongItemBean> songList;
    private PullToRefreshRecyclerView pullRecyclerView;

    /**
     * Assigned only from the cached new-rank response; it is the fallback for onError and the list
     * shown by the hot-rank cache callback, and stays null if nothing was cached.
     */
    private List<SongItemBean> newRankSongs;
    /**
     * Assigned only from the cached hot-rank response and shown together with newRankSongs.
     */
    private List<SongItemBean> hotRankSongs;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View indexLayout = inflater.inflate(R.layout.fragment_index, container, false);
        // Assigned before initViews, which inflates the header and builds the adapter and layout
        // manager with this activity.
        mainActivity = (MainActivity) getActivity();

        initViews(indexLayout);

        return indexLayout;
    }

    private void initViews(View indexLayout) {
        pullRecyclerView = (PullToRefreshRecyclerView) indexLayout.findViewById(R.id.recycler_view);
        View headerLayout = View.inflate(mainActivity, R.layout
                .part_index_header_layout, null);
        // The pager and grid are looked up inside this header view, not in the fragment layout, so
        // the header must be inflated first.
        pullRecyclerView.addHeaderView(headerLayout);
        viewPagerLayout = (IndexViewPagerLayout) headerLayout.findViewById(R.id
                .index_viewpager_layout);
        gridPagerLayout = (IndexGridPagerLayout) headerLayout.findViewById(R.id
                .index_grid_layout);
        //fake data for activity list
        List<IndexItemBean> itemList = new ArrayList<IndexItemBean>();
        itemList.add(new IndexItemBean(1));
        viewPagerLayout.setActivityList(itemList);

        LinearLayoutManager layoutManager = new LinearLayoutManager(mainActivity);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        pullRecyclerView.setLayoutManager(layoutManager);
        // Load-more stays off, so the empty onLoadMore is never needed; only pull refresh re-runs
        // loadData.
        pullRecyclerView.setLoadingMoreEnabled(false);
        pullRecyclerView.setPullRefreshEnabled(true);
        pullRecyclerView.setRefreshTimeVisible(true);
        pullRecyclerView.setPullToRefreshListener(this);

        // Starts empty; songs appear only after showSongs fills it and notifies the adapter.
        songList = new ArrayList<>();
        adapter = new IndexAdapter(mainActivity, songList);
        pullRecyclerView.setAdapter(adapter);

        adapter.setOnItemClickListener(new com.renralin.music.listener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The position is used directly as an index into songList, the list the adapter
                // displays.
                SongItemBean bean = songList.get(position);

                // 添加统计
                PlayReport.report(mainActivity, bean.id, bean.author, bean.name);
                // Flags map to request parameters newlis=0, collect=0, setback=1.
                recordSongStat(bean.id, false, false, true);

                mainActivity.playSong(bean);
            }
        });

        // Loading starts at creation so the first screen fills without a pull.
        loadData();
    }

    @Override
    public void onRefresh() {
        loadData();
    }

    @Override
    public void onLoadMore() {

    }

    /**
     * Starts two requests. The tag grid loads on its own. The hot rank is requested only after the
     * new-rank request ends, with the cached new rank if the network fails, so that both sections
     * appear together.
     */
    private void loadData() {
        //获取歌曲标签和新歌排行数据
        ((HttpRequest) ApiClient.get(ApiUrls.SONG_TAG_LIST)
                .cacheMode(CacheMode.FIRST_CACHE_THEN_REQUEST))
                .execute(new JsonCallback<List<SongTag>>() {
                    @Override
                    public void onCacheSuccess(ApiResponse<List<SongTag>> response) {
                        // The cached tag list is not passed to the grid; gridPagerLayout is filled
                        // only from onSuccess.
                        super.onCacheSuccess(response);
                    }

                    @Override
                    public void onSuccess(ApiResponse<List<SongTag>> response) {
                        List<SongTag> songTagList = response.body();

                        gridPagerLayout.setTagList(songTagList);
                    }

                    @Override
                    public void onFinish(ApiResponse<List<SongTag>> response) {
                        super.onFinish(response);
                        // Each request's onFinish calls this, so the refresh indicator is ended by
                        // whichever request finishes first.
                        pullRecyclerView.setRefreshComplete();
                    }
                });


        ((HttpRequest)
                ApiClient.get("http://api.songs.example:5000/api/common/song/rank/new/")
                        .cacheMode(CacheMode.FIRST_CACHE_THEN_REQUEST))
                .execute(new JsonCallback<BaseBean<List<SongItemBean>>>() {
                    @Override
                    public void onCacheSuccess(ApiResponse<BaseBean<List<SongItemBean>>> response) {
                        super.onCacheSuccess(response);
                        // The cached list is stored but not shown here; showing waits for the
                        // hot-rank callbacks.
                        newRankSongs = response.body().data;
                    }

                    @Override
                    public void onSuccess(ApiResponse<BaseBean<List<SongItemBean>>> response) {
                        // The network list goes in as an argument; newRankSongs is not updated, so
                        // the hot-rank cache callback still shows the older cached new rank.
                        loadHotRank(response.body().data);
                    }

                    @Override
                    public void onError(ApiResponse<BaseBean<List<SongItemBean>>> response) {
                        super.onError(response);
                        // If the new-rank request fails, the hot rank is shown with the cached new
                        // rank, if any.
                        loadHotRank(newRankSongs);
                    }

                    @Override
                    public void onFinish(ApiResponse<BaseBean<List<SongItemBean>>> response) {
                        super.onFinish(response);
                        pullRecyclerView.setRefreshComplete();
                    }
                });
    }

    /**
     * newRank is null when onError runs with no cached new rank; showSongs then shows only the hot
     * section.
     */
    private void loadHotRank(final List<SongItemBean> newRank) {
        ((HttpRequest)
                ApiClient.get("http://api.songs.example:5000/api/common/song/rank/hot/")
                        .cacheMode(CacheMode.FIRST_CACHE_THEN_REQUEST))
                .execute(new JsonCallback<BaseBean<List<SongItemBean>>>() {
                    @Override
                    public void onCacheSuccess(ApiResponse<BaseBean<List<SongItemBean>>> response) {
                        super.onCacheSuccess(response);
                        hotRankSongs = response.body().data;
                        // Uses the fields, not newRank: the cached pair can appear first, and
                        // onSuccess then replaces it with the fresh new rank plus the fresh hot
                        // rank.
                        showSongs(newRankSongs, hotRankSongs);
                    }

                    @Override
                    public void onSuccess(ApiResponse<BaseBean<List<SongItemBean>>> response) {
                        showSongs(newRank, response.body().data);
                        // Also called in onFinish; calling it here ends the indicator as soon as
                        // the songs are shown.
                        pullRecyclerView.setRefreshComplete();
                    }

                    @Override
                    public void onFinish(ApiResponse<BaseBean<List<SongItemBean>>> response) {
                        super.onFinish(response);
                        pullRecyclerView.setRefreshComplete();
                    }
                });
    }

    /**
     * Rebuilds songList as the new section followed by the hot section, marking the first bean of
     * each with a section label in appTag; for example, three new and two hot songs give five
     * rows, with labels on rows 0 and 3. A null or empty list is skipped, so two nulls leave the
     * list empty. The label is written onto the passed bean objects themselves.
     */
    private void showSongs(List<SongItemBean> itemList, List<SongItemBean> hotItemList) {
        songList.clear();
        if (itemList != null && !itemList.isEmpty()) {
            itemList.get(0).appTag = "新歌速递";
            songList.addAll(itemList);
        }
        if (hotItemList != null && !hotItemList.isEmpty()) {
            hotItemList.get(0).appTag = "热歌排行";
            songList.addAll(hotItemList);
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Paired with onStart, so the banner scrolls only while the fragment is started.
        viewPagerLayout.stopAutoScroll();
    }

    @Override
    public void onStart() {
        super.onStart();
        viewPagerLayout.startAutoScroll();
    }

    /**
     * Sends a GET to the stat endpoint with the song id and three flags encoded as 1 or 0; for
     * example, sid 42 with (false, false, true) sends sid=42, newlis=0, collect=0, setback=1. The
     * response body is ignored.
     */
    private void recordSongStat(int sid, boolean isNew, boolean collect, boolean setBackground) {
        ((HttpRequest) ((HttpRequest) ((HttpRequest) ((HttpRequest) ApiClient.get("http://api.songs.example:5000/api/stat/song/")
                .params("sid", sid))
                .params("newlis", isNew ? 1 : 0))
                .params("collect", collect ? 1 : 0))
                .params("setback", setBackground ? 1 : 0))
                .execute(new JsonCallback<BaseBean<Void>>() {
                    @Override
                    public void onSuccess(ApiResponse<BaseBean<Void>> response) {

                    }
                });
    }
}
