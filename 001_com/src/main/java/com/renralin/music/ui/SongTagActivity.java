/*
 * Lists songs carrying one tag, taken from the "tag" and "tagId" intent extras, in a paged list
 * whose rows open the song through openSong. loadSongs builds each request from mPage in steps of
 * 30 and picks one of two endpoints by tag id. showSongs merges the result into mSongList, the
 * list the IndexAdapter shares, and advances mPage while the server reports more. scrollToItem and
 * ScrollRestoreListener work as a pair to bring a chosen row to the top of the screen, sharing
 * mScrollPosition and mScrollNeedScroll.
 */
package com.renralin.music.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.renralin.music.R;
import com.renralin.music.base.listener.OnItemClickListener;
import com.renralin.music.bean.BaseBean;
import com.renralin.music.bean.SongItemBean;
import com.renralin.music.bean.SongTagListBean;
import com.renralin.music.http.HttpClient;
import com.renralin.music.http.callback.JsonCallback;
import com.renralin.music.http.model.Response;
import com.renralin.music.ui.adapter.IndexAdapter;
import com.renralin.music.util.ToastUtil;
import com.renralin.music.view.pull.PullToRefreshListener;
import com.renralin.music.view.pull.PullToRefreshRecyclerView;

import java.util.ArrayList;
import java.util.List;

import net.sourceforge.pinyin4j.PinyinHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 按标签搜索歌曲
 */
public class SongTagActivity extends OpenSongActivity implements PullToRefreshListener{

    private TextView mTagText;
    private PullToRefreshRecyclerView mRecyclerView;
    private List<SongItemBean> mSongList;
    private IndexAdapter mAdapter;
    private LinearLayoutManager mLayoutManager;
    /**
     * Row to bring to the top, recorded by scrollToItem for the listener's second pass.
     */
    private int mScrollPosition;
    /**
     * True when scrollToItem could only bring the row into view at the bottom, so the listener
     * still has to finish the move.
     */
    private boolean mScrollNeedScroll;

    private String mTagName;
    private int mTagId;
    /**
     * Reused buffer for getPinyinInitial, so a call does not allocate a new builder.
     */
    private StringBuilder mIndexBuilder;

    private boolean HasMore;
    private int mPage = 0;

    private ImageView mEmptyView;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_song_tag);
        // initViews must run before the extras are used, since mTagText and the list are only
        // bound there.
        initViews();

        mTagName = getIntent().getStringExtra("tag");
        // A missing tagId defaults to 0.
        mTagId = getIntent().getIntExtra("tagId",0);
        mTagText.setText(mTagName);
        loadSongs(mTagName,mTagId);
    }

    /**
     * 初始化界面
     */
    private void initViews(){
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mTagText = (TextView)findViewById(R.id.song_tag);
        mRecyclerView = (PullToRefreshRecyclerView)findViewById(R.id.recycler_view);
        mEmptyView = (ImageView)findViewById(R.id.tag_empty_img);

        mLayoutManager = new LinearLayoutManager(this);
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setLoadingMoreEnabled(true);
        mRecyclerView.setPullRefreshEnabled(false);
        mRecyclerView.setFooterEnabled(true);
        mRecyclerView.setPullToRefreshListener(this);
        mSongList = new ArrayList<>();

        mAdapter = new IndexAdapter(this,mSongList);
        mRecyclerView.setAdapter(mAdapter);

        mAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                SongItemBean songItemBean = mSongList.get(position);
                openSong(songItemBean);
            }
        });
        mIndexBuilder = new StringBuilder();

        mRecyclerView.addOnScrollListener(new ScrollRestoreListener());
    }

    /**
     * 加载标签下歌曲列表
     */
    private void loadSongs(String tagName, final int tagId){
        JSONObject jsonObject = new JSONObject();
        try {
            JSONArray tagIds = new JSONArray();
            // The tag id is sent wrapped in a one-element array under tag_id, next to the tag
            // name.
            tagIds.put(tagId);
            jsonObject.put("type",1);
            jsonObject.put("tag", tagName);
            jsonObject.put("tag_id",tagIds);
            jsonObject.put("count", 30);
            // 30 songs per page: page 0 asks for offset 0, page 1 for offset 30.
            jsonObject.put("offset",mPage * 30);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Tag id 35 goes to a different endpoint with the same body; every other id uses the tag
        // endpoint.
        HttpClient.post(tagId == 35 ? "http://api.service.example/app_api/media_test/pull_items/"
                        : "http://api.service.example/app_api/media/pull_by_tag/")
                .upJson(jsonObject)
                .execute(new JsonCallback<BaseBean<SongTagListBean>>() {
                    @Override
                    public void onSuccess(Response<BaseBean<SongTagListBean>> response) {
                        // A reply without data leaves the list and paging state untouched.
                        if(response.body() == null || response.body().data == null){
                            return;
                        }
                        // An empty song list only adds a toast; showSongs still runs, so HasMore
                        // and the empty view are still updated.
                        if(response.body().data.songs == null || response.body().data.songs.isEmpty()){
                            ToastUtil.show(SongTagActivity.this,"没有更多数据了");
                        }
                        if(mPage > 0){
                            mRecyclerView.loadMoreComplete();
                        }
                        showSongs(response.body().data);
                    }

                    @Override
                    public void onError(Response<BaseBean<SongTagListBean>> response) {
                        super.onError(response);
                        if(mPage > 0){
                            mRecyclerView.loadMoreComplete();
                        }
                    }
                });
    }


    private void showSongs(SongTagListBean songTagListBean){
        // A total of zero hides the list behind the empty image and returns before HasMore is
        // read.
        if(songTagListBean.total == 0){
            mRecyclerView.setVisibility(View.GONE);
            mEmptyView.setVisibility(View.VISIBLE);
            return;
        }
        if(mPage == 0){
            if(songTagListBean.songs == null || songTagListBean.songs.isEmpty()){
                mEmptyView.setVisibility(View.VISIBLE);
                mRecyclerView.setVisibility(View.GONE);
            }else{
                mSongList.clear();
                mSongList.addAll(songTagListBean.songs);
            }
        }else if(songTagListBean.songs != null){
            mSongList.addAll(songTagListBean.songs);
        }
        // Once HasMore is false, loading more is switched off at the footer as well.
        HasMore = songTagListBean.HasMore;
        if(HasMore){
            mPage ++;
        }
        mRecyclerView.setLoadingMoreEnabled(HasMore);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * 获取字符的拼音首个字母
     */
    private String getPinyinInitial(String src){
        if(TextUtils.isEmpty(src)){
            return "";
        }
        mIndexBuilder.setLength(0);
        // Only the first character counts: a Chinese character gives the first letter of its first
        // pinyin reading and anything else is kept as is, so a leading 'b' gives "B".
        char c = src.charAt(0);
        String[] pinyinArray = PinyinHelper.toHanyuPinyinStringArray(c);
        // toHanyuPinyinStringArray returns null for characters with no pinyin, which leads to the
        // branch that keeps the character itself.
        if (pinyinArray != null) {
            mIndexBuilder.append(pinyinArray[0].charAt(0));
        } else {
            mIndexBuilder.append(c);
        }
        return mIndexBuilder.toString().toUpperCase();
    }

    /**
     * 将指定的item指定到屏幕的顶部
     *
     * @param layoutManager 布局管理器
     */
    public void scrollToItem(LinearLayoutManager layoutManager, RecyclerView recyclerView, int position) {
        // The position is stored before any scrolling, because the third case needs it later in
        // onScrolled.
        mScrollPosition = position;
        //先从RecyclerView的LayoutManager中获取可视的第一个item的position,以及最后一个Item的position.
        int firstItem = layoutManager.findFirstVisibleItemPosition();
        int lastItem = layoutManager.findLastVisibleItemPosition();
        //然后区分情况
        //当要置顶的项在当前显示的第一个项的前面时
        if (position <= firstItem) {
            //直接调用scrollToPosition将要置顶的项滚动到可视项的第一个位置
            recyclerView.scrollToPosition(position);
        } else if (position <= lastItem) {
            //当要置顶的项已经在屏幕上显示时
            //计算它离最上面的距离
            int distance = recyclerView.getChildAt(position - firstItem).getTop();
            //然后调用recyclerView的scrollBy来移动这一段距离
            recyclerView.scrollBy(0, distance);
        } else {
            //当要置顶的项在当前显示的最后一项的后面时
            //直接调用scrollToPosition将要置顶的项滚动到最后一项
            //之后在滚动监听里再移动一次
            recyclerView.scrollToPosition(position);
            //设置标志位
            mScrollNeedScroll = true;
        }
    }

    @Override
    public void onRefresh() {
        // Resets to the first page, so showSongs replaces the list instead of appending to it.
        mPage = 0;
        loadSongs(mTagName,mTagId);
    }

    @Override
    public void onLoadMore() {
        if(HasMore){
            loadSongs(mTagName,mTagId);
        }
    }


    class ScrollRestoreListener extends RecyclerView.OnScrollListener {

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            if (mScrollNeedScroll) {
                // The flag is cleared before scrollBy, since that call fires onScrolled again and
                // the correction would otherwise repeat.
                mScrollNeedScroll = false;

                //获取要置顶的项在当前屏幕的位置
                // mScrollPosition是之前在scrollToItem时记录下来的
                int n = mScrollPosition - mLayoutManager.findFirstVisibleItemPosition();
                // n turns the adapter position into a child index: position 12 with the first
                // visible row at 9 gives child 3. The range check skips the second scroll while
                // the row is still not laid out.
                if (0 <= n && n < mRecyclerView.getChildCount()) {
                    //获取要置顶的项顶部离RecyclerView顶部的距离
                    int top = mRecyclerView.getChildAt(n).getTop();
                    //最后调用recyclerView.scrollBy()移动到指定位置
                    mRecyclerView.scrollBy(0, top);
                }
            }
        }


    }

}
