/*
 * Shows one song, passed in the intent as a serializable "songBean" extra, with a blurred and a
 * plain cover, name, author, tag, a play button, a comment box and a paged comment list.
 * loadComments builds each request from mPage and PAGE_COUNT. showComments then merges the result
 * into mComments, the list the CommentAdapter shares, and advances mPage only when the server
 * reports more. Posting a comment and praising one both need login; when logged out, LoginActivity
 * is started for a result and onActivityResult resumes the pending post or praise. A successful
 * praise change is applied to the item in place and the adapter is refreshed.
 */
package com.renralin.music.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.renralin.music.R;
import com.renralin.music.base.listener.OnClickPraiseListener;
import com.renralin.music.bean.ActionResultBean;
import com.renralin.music.bean.BaseBean;
import com.renralin.music.bean.CommentItemBean;
import com.renralin.music.bean.CommentListBean;
import com.renralin.music.bean.LoginTypeEnum;
import com.renralin.music.bean.MediaTypeEnum;
import com.renralin.music.bean.SongItemBean;
import com.renralin.music.bean.UserActionEnum;
import com.renralin.music.http.HttpClient;
import com.renralin.music.http.callback.JsonCallback;
import com.renralin.music.http.model.Response;
import com.renralin.music.ui.adapter.CommentAdapter;
import com.renralin.music.util.ImageLoader;
import com.renralin.music.util.Logger;
import com.renralin.music.util.PrefsUtils;
import com.renralin.music.util.ToastUtil;
import com.renralin.music.view.statusbar.StatusBarUtils;
import com.renralin.music.view.pull.PullToRefreshListener;
import com.renralin.music.view.pull.PullToRefreshRecyclerView;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 歌曲详情页面
 */
public class SongDetailActivity extends OpenSongActivity implements View.OnClickListener,PullToRefreshListener{
    /**
     * Song shown on this page; when the intent has no such extra, initViews returns at once and
     * nothing is bound or loaded.
     */
    private SongItemBean mSongBean;//歌曲信息

    private ImageView mCommentButton;//发送评论按钮
    private EditText mContentEdit;//输入框

    private PullToRefreshRecyclerView mRecyclerView;
    private List<CommentItemBean> mComments;//评论列表数据
    private CommentAdapter mAdapter;

    /**
     * Zero-based page index; the request offset is mPage * PAGE_COUNT, so page 2 starts at offset
     * 60.
     */
    private int mPage = 0;//页数
    private final int PAGE_COUNT = 30;
    /**
     * Set from the server's has_more flag; onLoadMore only requests another page while this is
     * true.
     */
    private boolean HasMore = true;//是否显示加载更多

    /**
     * Comment whose praise was last tapped, kept so it can still be toggled after a login round
     * trip returns to onActivityResult.
     */
    private CommentItemBean mTempCommentBean;

    private ImageView mEmptyView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarUtils.setTranslucentStatus(this, true);
        setContentView(R.layout.activity_song_detail);
        mSongBean = (SongItemBean) getIntent().getSerializableExtra("songBean");
        initViews();
    }

    /**
     * 初始化界面
     */
    private void initViews(){
        // Every later step reads mSongBean, so without it no view gets a listener and no comments
        // are requested.
        if(mSongBean == null){
            return;
        }
        //封面
        SimpleDraweeView blurBg = (SimpleDraweeView)findViewById(R.id.blur_bg);
        //图片
        SimpleDraweeView songImg = (SimpleDraweeView) findViewById(R.id.song_img);
        //赋值
        mEmptyView = (ImageView)findViewById(R.id.comment_empty_img);
        // The same image url feeds both the blurred background and the plain cover.
        ImageLoader.loadBlur(blurBg, mSongBean.img_url,3,30);
        ImageLoader.load(songImg,mSongBean.img_url);

        //歌名
        TextView songName = (TextView)findViewById(R.id.song_name);
        TextView songAutor = (TextView)findViewById(R.id.song_author);
        TextView songTag = (TextView)findViewById(R.id.song_tag);
        mContentEdit = (EditText)findViewById(R.id.edit_detail_comment);
        setTextOrHide(songName,mSongBean.name);
        setTextOrHide(songAutor,mSongBean.author);
        setTextOrHide(songTag,mSongBean.tag);

        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.song_play).setOnClickListener(this);
        mCommentButton = (ImageView)findViewById(R.id.comment_commit);
        mCommentButton.setOnClickListener(this);

        //recycler
        mRecyclerView = (PullToRefreshRecyclerView)findViewById(R.id.recycler_view);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setLoadingMoreEnabled(true);
        // Only loading more at the bottom is enabled; pull-down refresh is off, which is why
        // onRefresh is empty.
        mRecyclerView.setPullRefreshEnabled(false);
        mRecyclerView.setFooterEnabled(true);
        mRecyclerView.setPullToRefreshListener(this);
        mComments = new ArrayList<>();
        mAdapter = new CommentAdapter(this,mComments);
        mRecyclerView.setAdapter(mAdapter);
        // A praise tap from the adapter either toggles at once or, when logged out, remembers the
        // item and waits for the login result.
        mAdapter.setOnClickPraiseListener(new OnClickPraiseListener() {
            @Override
            public void onClickPraise(CommentItemBean commentItemBean) {
                mTempCommentBean = commentItemBean;
                if(!PrefsUtils.getInstance().isLogin()){
                    LoginActivity.startForResult(SongDetailActivity.this, LoginTypeEnum.LOGIN_PRAISE);
                    return;
                }
                togglePraise(mTempCommentBean);
            }
        });

        mContentEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The send button is enabled and drawn active only while the box holds text, so an
                // empty box cannot be sent by tapping the icon.
                String content = mContentEdit.getText().toString();
                if(!TextUtils.isEmpty(content)){
                    mCommentButton.setEnabled(true);
                    mCommentButton.setImageDrawable(getResources().getDrawable(R.drawable.comment_send_enable));
                }else{
                    mCommentButton.setEnabled(false);
                    mCommentButton.setImageDrawable(getResources().getDrawable(R.drawable.comment_send_disable));
                }
            }
        });

        loadComments();
    }

    /**
     * digg marks a comment the current user has already praised, so tapping it removes the praise
     * and tapping an unpraised one adds it.
     */
    private void togglePraise(CommentItemBean commentItemBean){
        if(commentItemBean.digg){
            cancelPraise(commentItemBean);
        }else {
            praise(commentItemBean);
        }
    }

    /**
     * 加载评论
     */
    private void loadComments(){
        JSONObject jsonObject = new JSONObject();
        try {
            // Asks for the god list as well, at most god_count 5 items, next to a page of
            // PAGE_COUNT regular comments; showComments heads that list with the 精彩评论 title.
            jsonObject.put("god",true);
            jsonObject.put("type", MediaTypeEnum.SONG.type);
            jsonObject.put("god_count",5);
            jsonObject.put("count",PAGE_COUNT);
            jsonObject.put("offset",mPage * PAGE_COUNT);
            jsonObject.put("media_id",mSongBean.getId());
            jsonObject.put("user_id",PrefsUtils.getInstance().getUserId());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        HttpClient
                .post("http://api.service.example/app_api/comment/pull/")
                .upJson(jsonObject)
                .execute(new JsonCallback<BaseBean<CommentListBean>>() {
                    @Override
                    public void onSuccess(Response<BaseBean<CommentListBean>> response) {
                        // loadMoreComplete ends the footer's loading state, which only applies to
                        // pages after the first, since the first load is not started from the
                        // footer.
                        if(mPage > 0){
                            mRecyclerView.loadMoreComplete();
                        }
                        if(response != null && response.body() != null){
                            CommentListBean data = response.body().data;
                            showComments(data);
                        }else{
                            // An empty response stops further paging and leaves the current list
                            // as it is.
                            HasMore = false;
                        }
                    }

                    @Override
                    public void onError(Response<BaseBean<CommentListBean>> response) {
                        super.onError(response);
                        if(mPage > 0){
                            mRecyclerView.loadMoreComplete();
                        }
                    }
                });
    }

    /**
     * 显示评论
     */
    private void showComments(CommentListBean commentListBean){
        // A total of zero means there are no comments at all, so the empty image replaces the list
        // and mPage and HasMore stay unchanged.
        if(commentListBean.total == 0){
            mEmptyView.setVisibility(View.VISIBLE);
            mRecyclerView.setVisibility(View.GONE);
            return;
        }
        mEmptyView.setVisibility(View.GONE);
        mRecyclerView.setVisibility(View.VISIBLE);
        // The first page replaces the whole list: god comments first, then regular comments, with
        // the first item of each group carrying a section title in its type field.
        if(mPage == 0){
            //精彩评论，然后全部评论
            if(commentListBean.comments == null || commentListBean.comments.isEmpty()){
                mEmptyView.setVisibility(View.VISIBLE);
                mRecyclerView.setVisibility(View.GONE);
            }else{
                mEmptyView.setVisibility(View.GONE);
                mRecyclerView.setVisibility(View.VISIBLE);
                mComments.clear();
                if(commentListBean.god_comments != null){
                    //添加标题cell
                    List<CommentItemBean> god = commentListBean.god_comments;
                    if(!god.isEmpty()){
                        god.get(0).type = "精彩评论";
                    }
                    mComments.addAll(god);
                }
                if(commentListBean.comments != null){
                    List<CommentItemBean> comments = commentListBean.comments;
                    //添加标题cell
                    comments.get(0).type = "全部评论";
                    mComments.addAll(comments);
                }
            }
        }else{
            // Later pages only append regular comments; god_comments is read only on page 0.
            if(commentListBean.comments != null && !commentListBean.comments.isEmpty()){
                mComments.addAll(commentListBean.comments);
            }
        }
        //如果有更多 页数累加
        if(commentListBean.has_more){
            HasMore = true;
            mPage += 1;
        }else{
            HasMore = false;
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * 点击事件
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.back:
                finish();
                break;
            case R.id.comment_commit:
                // A logged-out tap opens login for LOGIN_COMMENT; the typed text stays in the box
                // and onActivityResult posts it after login.
                if(!PrefsUtils.getInstance().isLogin()){
                    LoginActivity.startForResult(SongDetailActivity.this, LoginTypeEnum.LOGIN_COMMENT);
                    return;
                }
                String content = mContentEdit.getText().toString();
                if(TextUtils.isEmpty(content)){
                    ToastUtil.show(SongDetailActivity.this,"请填写评论");
                    return;
                }
                postComment(content);
                break;
            case R.id.song_play:
                openSong(mSongBean);
                break;
        }
    }

    /**
     * 发表评论
     */
    private void postComment(String content){

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("type",1);
            jsonObject.put("user_id",PrefsUtils.getInstance().getUserId());
            jsonObject.put("text",content);
            jsonObject.put("media_id",mSongBean.getId());

            HttpClient
                    .post("http://api.service.example/app_api/comment/post/")
                    .upJson(jsonObject)
                    .execute(new JsonCallback<BaseBean>() {
                        @Override
                        public void onSuccess(Response<BaseBean> response) {
                            ToastUtil.show(SongDetailActivity.this, "发表成功");
                            // The box is cleared and mPage reset to 0, so loadComments starts
                            // again from offset 0 and the page-0 branch of showComments replaces
                            // the whole list.
                            mContentEdit.setText("");
                            mPage = 0;
                            loadComments();
                        }
                    });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 显示歌曲信息
     */
    private void setTextOrHide(TextView textView,String content){
        // Empty values use INVISIBLE rather than GONE, so the hidden view still takes its space in
        // the layout.
        if(TextUtils.isEmpty(content)){
            textView.setVisibility(View.INVISIBLE);
        }else{
            textView.setText(content);
            textView.setContentDescription(content);
            textView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Logger.debug("返回的结果值 "+requestCode+" "+resultCode);
        // Only request code 11 is handled; the result code is compared with the LoginTypeEnum
        // values to decide whether to post the typed comment or redo the stored praise.
        if(requestCode == 11){
            if(resultCode == LoginTypeEnum.LOGIN_COMMENT.type){
                String content = mContentEdit.getText().toString();
                if(TextUtils.isEmpty(content)){
                    ToastUtil.show(SongDetailActivity.this,"请填写评论");
                    return;
                }
                postComment(content);
            }else if(resultCode == LoginTypeEnum.LOGIN_PRAISE.type){
                // mTempCommentBean is set by the praise listener before login starts; the null
                // check covers a result that arrives without an earlier praise tap.
                if (mTempCommentBean != null) {
                    togglePraise(mTempCommentBean);
                }
            }
        }
    }

    @Override
    public void onRefresh() {
    }

    @Override
    public void onLoadMore() {
        //上啦加载
        if(HasMore){
            loadComments();
        }
    }


    /**
     * The comment's local state changes only after the server call succeeds, so a failed call
     * leaves digg and digg_count as they were.
     */
    private void praise(final CommentItemBean commentItemBean) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("action_type", UserActionEnum.PRAISE.type);
            jsonObject.put("media_type", MediaTypeEnum.SONG.type);
            jsonObject.put("src_user_id", PrefsUtils.getInstance().getUserId());
            jsonObject.put("comment_id", commentItemBean.comment_id);
            jsonObject.put("target_user_id", commentItemBean.user_id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpClient
                .post("http://api.service.example/app_api/comment/user_action/post/")
                .upJson(jsonObject)
                .execute(new JsonCallback<BaseBean<ActionResultBean>>() {
                    @Override
                    public void onSuccess(Response<BaseBean<ActionResultBean>> response) {
                        ToastUtil.show(SongDetailActivity.this,"点赞成功");
                        commentItemBean.digg = true;
                        // A comment with digg_count 4 shows 5 after praise and goes back to 4
                        // after cancelPraise.
                        commentItemBean.digg_count++;
                        mAdapter.notifyDataSetChanged();

                    }
                });
    }

    /**
     * Mirrors praise with UN_PRAISE as the action type; the same item object sits in mComments, so
     * notifyDataSetChanged shows the lowered count.
     */
    private void cancelPraise(final CommentItemBean commentItemBean) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("action_type", UserActionEnum.UN_PRAISE.type);
            jsonObject.put("media_type", MediaTypeEnum.SONG.type);
            jsonObject.put("src_user_id", PrefsUtils.getInstance().getUserId());
            jsonObject.put("comment_id", commentItemBean.comment_id);
            jsonObject.put("target_user_id", commentItemBean.user_id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpClient
                .post("http://api.service.example/app_api/comment/user_action/post/")
                .upJson(jsonObject)
                .execute(new JsonCallback<BaseBean<ActionResultBean>>() {
                    @Override
                    public void onSuccess(Response<BaseBean<ActionResultBean>> response) {
                        ToastUtil.show(SongDetailActivity.this,"取消点赞成功");
                        commentItemBean.digg = false;
                        commentItemBean.digg_count--;
                        mAdapter.notifyDataSetChanged();
                    }
                });
    }

}
