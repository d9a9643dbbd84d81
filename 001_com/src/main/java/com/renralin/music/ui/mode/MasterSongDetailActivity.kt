/*
 * Shows one song's detail page: cover, blurred background and text from the SongItemBean passed in
 * the intent, plus a paged comment list where the user can post comments and toggle likes. Comment
 * pages are requested using pageIndex and hasNext, and renderComments merges them into
 * commentList, the same list CommentAdapter displays. Posting and liking need a login: if the user
 * is not logged in, LoginActivity is started and onActivityResult resumes the pending comment, or
 * the like kept in praiseItemBean. The play button opens MusicMasterActivity when the song's files
 * are already on disk; otherwise it downloads a rar archive, extracts it and checks once more.
 */
package com.renralin.music.ui.mode

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import com.renralin.music.R
import com.renralin.music.listener.comment.OnClickPraiseListener
import com.renralin.music.bean.ActionResultBean
import com.renralin.music.bean.BaseBean
import com.renralin.music.bean.CommentItemBean
import com.renralin.music.bean.CommentListBean
import com.renralin.music.bean.LoginTypeEnum
import com.renralin.music.bean.MediaTypeEnum
import com.renralin.music.bean.SongItemBean
import com.renralin.music.bean.UserActionEnum
import com.renralin.music.http.HttpClient
import com.renralin.music.http.callback.FileCallback
import com.renralin.music.http.callback.JsonCallback
import com.renralin.music.http.model.Response
import com.renralin.music.http.utils.FileCacheUtils
import com.renralin.music.ui.BaseAppCompatActivity
import com.renralin.music.ui.LoginActivity
import com.renralin.music.ui.adapter.CommentAdapter
import com.renralin.music.util.ImageLoader
import com.renralin.music.util.Logger
import com.renralin.music.util.SpUtil
import com.renralin.music.util.StorageUtils
import com.renralin.music.util.ToastUtil
import com.renralin.music.util.ToastUtil2
import com.renralin.music.view.statusbar.StatusBarUtils
import com.renralin.music.view.pull.PullToRefreshListener
import com.renralin.music.view.pull.PullToRefreshRecyclerView
import com.facebook.drawee.view.SimpleDraweeView
import org.json.JSONException
import org.json.JSONObject
import java.io.File

class MasterSongDetailActivity : BaseAppCompatActivity(), View.OnClickListener, PullToRefreshListener {

    /**
     * Read from the intent extra keyed by SONGBEAN on first access, which happens in initView, so
     * the extra must be present when the activity is created.
     */
    private val songBean: SongItemBean by lazy {
        intent.getSerializableExtra(SONGBEAN) as SongItemBean
    }

    private val recyclerView by lazy {
        findViewById<PullToRefreshRecyclerView>(R.id.recycler_view)
    }

    /**
     * Built over commentList itself, not a copy, so renderComments and the like handlers only need
     * notifyDataSetChanged after changing the list or its items. Being lazy, it is built after
     * commentList has already been initialised.
     */
    private val commentAdapter by lazy {
        CommentAdapter(this, commentList)
    }

    /**
     * Zero-based page of comments to request next; loadComment sends offset pageIndex * 30, so
     * page 2 asks for comments starting at 60.
     */
    private var pageIndex = 0

    private val editDetailComment by lazy {
        findViewById<EditText>(R.id.edit_detail_comment)
    }

    private val commentEmptyImg by lazy {
        findViewById<ImageView>(R.id.comment_empty_img)
    }

    private val commentCommit by lazy {
        findViewById<ImageView>(R.id.comment_commit)
    }

    /**
     * Cleared when a response has no body or has_more is false; onLoadMore then stops requesting
     * pages.
     */
    private var hasNext = true

    private val commentList = ArrayList<CommentItemBean>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        StatusBarUtils.setTransparent(this, true)
        setContentView(R.layout.activity_song_detail)

        initView()
    }

    private fun initView() {
        //背景
        val blur_bg = findViewById<SimpleDraweeView>(R.id.blur_bg)
        val song_img = findViewById<SimpleDraweeView>(R.id.song_img)
        // The 3 and 30 are passed straight to ImageLoader.loadBlur; the sharp cover and the
        // blurred background use the same image URL.
        ImageLoader.loadBlur(blur_bg, songBean.img_url, 3, 30)
        ImageLoader.load(song_img, songBean.img_url)

        val song_name = findViewById<TextView>(R.id.song_name)
        val song_author = findViewById<TextView>(R.id.song_author)
        val song_tag = findViewById<TextView>(R.id.song_tag)
        setTextOrHide(song_name, songBean.name)
        setTextOrHide(song_author, songBean.author)
        setTextOrHide(song_tag, songBean.tag)

        //设置监听
        findViewById<View>(R.id.back).setOnClickListener(this)
        findViewById<View>(R.id.song_play).setOnClickListener(this)
        commentCommit.setOnClickListener(this)

        //设置recyclerView
        val layoutManager = LinearLayoutManager(this)
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        recyclerView.layoutManager = layoutManager
        recyclerView.setLoadingMoreEnabled(true)
        // Pull-to-refresh is off and only load-more is on, which is why onRefresh has an empty
        // body.
        recyclerView.setPullRefreshEnabled(false)
        recyclerView.setFooterEnabled(true)
        recyclerView.setPullToRefreshListener(this)
        recyclerView.adapter = commentAdapter
        commentAdapter.setOnClickPraiseListener(object : OnClickPraiseListener {
            override fun onClickPraise(bean: CommentItemBean) {
                // Kept in a field so that, if login is required first, onActivityResult can repeat
                // the like on this same comment.
                praiseItemBean = bean
                val prefsUtils = SpUtil.getInstance()
                if (!prefsUtils.isLogin()) {
                    LoginActivity.start(this@MasterSongDetailActivity, LoginTypeEnum.LOGIN_PRAISE)
                    return
                }

                praiseClick(praiseItemBean!!)
            }
        })

        // The send button is enabled only while the box has text. onClick and onActivityResult
        // still check for empty text, because they read the box independently of this listener.
        editDetailComment.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                if (!TextUtils.isEmpty(editDetailComment.text.toString())) {
                    commentCommit.isEnabled = true
                    commentCommit.setImageDrawable(resources.getDrawable(R.drawable.comment_send_enable))
                } else {
                    commentCommit.isEnabled = false
                    commentCommit.setImageDrawable(resources.getDrawable(R.drawable.comment_send_disable))
                }
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

            }

        })

        // The first load runs with pageIndex 0, so renderComments replaces the list instead of
        // appending to it.
        loadComment()
    }

    /**
     * Holds the comment whose like was last tapped. It is never cleared, so a later LOGIN_PRAISE
     * result applies to the most recent tap.
     */
    private var praiseItemBean: CommentItemBean? = null

    /**
     * Toggles the like based on the comment's current digg flag. The flag changes only in the
     * success callbacks, so repeated taps before a reply arrives send the same action again.
     */
    private fun praiseClick(bean: CommentItemBean) {
        if (bean.digg) {
            unPraise(bean)
        } else {
            praise(bean)
        }
    }

    /**
     * Asks for 30 regular comments at offset pageIndex * 30, plus up to 5 featured ("god")
     * comments. user_id is sent so the server can report this user's likes in digg.
     */
    private fun loadComment() {
        val jsonObject = JSONObject()
        try {
            jsonObject.put("god", true)
            jsonObject.put("type", MediaTypeEnum.SONG.type)
            jsonObject.put("god_count", 5)
            jsonObject.put("count", 30)
            jsonObject.put("offset", pageIndex * 30)
            jsonObject.put("media_id", songBean.id)
            val prefsUtils = SpUtil.getInstance()
            jsonObject.put("user_id", prefsUtils.userId)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        HttpClient.post("http://api.music.example/music_api/comment/pull/")
                .upJson(jsonObject)
                .execute(object : JsonCallback<BaseBean<CommentListBean>>() {
                    override fun onSuccess(response: Response<BaseBean<CommentListBean>>?) {
                        // The load-more footer only shows for pages after the first, so only those
                        // requests stop it, on success and on error alike.
                        if(pageIndex > 0){
                            recyclerView!!.loadMoreComplete()
                        }
                        if (response != null && response.body() != null) {
                            renderComments(response.body().data)
                        } else {
                            // A missing body is treated as the end of the list, so no further
                            // pages are requested.
                            hasNext = false
                        }
                    }

                    override fun onError(response: Response<BaseBean<CommentListBean>>) {
                        super.onError(response)
                        if(pageIndex > 0){
                            recyclerView.loadMoreComplete()
                        }
                    }
                })

    }

    /**
     * Three cases. A total of zero shows the empty image and returns before pageIndex or hasNext
     * change. On the first page the list is rebuilt with featured comments first, then regular
     * ones. Later pages only append regular comments.
     */
    private fun renderComments(data: CommentListBean) {
        if (data.total == 0) {
            //评论数为空
            commentEmptyImg.visibility = View.VISIBLE
            recyclerView.visibility = View.GONE
            return
        }

        commentEmptyImg.visibility = View.GONE
        recyclerView.visibility = View.VISIBLE

        if (pageIndex == 0) {
            if (data.comments == null || data.comments.isEmpty()) {
                commentEmptyImg.visibility = View.VISIBLE
                recyclerView.visibility = View.GONE
            } else {
                commentEmptyImg.visibility = View.GONE
                recyclerView.visibility = View.VISIBLE

                commentList.clear()
                if (data.god_comments != null) {
                    val godComments = data.god_comments
                    if (!godComments.isEmpty()) {
                        // Setting type on the first item of each group tags where that group
                        // begins; for example, 2 featured and 30 regular comments give a list of
                        // 32 with tags at positions 0 and 2.
                        godComments[0].type = "精彩评论"
                    }
                    commentList.addAll(godComments)
                }

                if (data.comments != null) {
                    val comments = data.comments
                    comments[0].type = "全部评论"
                    commentList.addAll(comments)
                }
            }
        } else {
            if (data.comments != null && !data.comments.isEmpty()) {
                commentList.addAll(data.comments)
            }
        }


        // pageIndex only moves forward after a page has been rendered, so a failed request is
        // retried with the same offset on the next load-more.
        if (data.has_more) {
            hasNext = true
            pageIndex++
        } else {
            hasNext = false
        }

        commentAdapter.notifyDataSetChanged()
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.back -> finish()
            R.id.song_play -> openSongActivity(songBean)
            // Without a login the comment is not sent; the text stays in the box, and
            // onActivityResult posts it once LOGIN_COMMENT comes back.
            R.id.comment_commit -> {
                val prefsUtils = SpUtil.getInstance()
                if (!prefsUtils.isLogin()) {
                    LoginActivity.start(this, LoginTypeEnum.LOGIN_COMMENT)
                    return
                }

                val commentText = editDetailComment.text.toString()
                if (TextUtils.isEmpty(commentText)) {
                    ToastUtil.show(this, "请填写评论")
                    return
                }
                publishComment(commentText)
            }
        }
    }

    /**
     * type is sent as 1 here, while loadComment sends MediaTypeEnum.SONG.type. JSON errors skip
     * the request entirely, because the post call sits inside the try.
     */
    private fun publishComment(content: String) {
        try {
            val jsonObject = JSONObject()
            jsonObject.put("type", 1)
            val prefsUtils = SpUtil.getInstance()
            jsonObject.put("user_id", prefsUtils.userId)
            jsonObject.put("text", content)
            jsonObject.put("media_id", songBean.id)

            HttpClient.post("http://api.music.example/music_api/comment/post/")
                    .upJson(jsonObject)
                    .execute(object : JsonCallback<BaseBean<*>>() {
                        override fun onSuccess(response: Response<BaseBean<*>>) {
                            ToastUtil.show(this@MasterSongDetailActivity, "发表成功")
                            editDetailComment.setText("")

                            // Resetting to the first page makes loadComment rebuild the whole
                            // list, so the new comment appears wherever the server places it.
                            pageIndex = 0
                            loadComment()
                        }
                    })

        } catch (e: JSONException) {
            e.printStackTrace()
        }

    }

    /**
     * INVISIBLE, not GONE, keeps the view's space, so the layout does not shift when a field is
     * empty.
     */
    private fun setTextOrHide(textView: TextView, text: String) {
        if (TextUtils.isEmpty(text)) {
            textView.visibility = View.INVISIBLE
            return
        }
        textView.text = text
        textView.contentDescription = text
        textView.visibility = View.VISIBLE
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Logger.d("返回的结果值 $requestCode $resultCode")
        // Only results for request code 11 are handled; the result code tells whether login was
        // started for a comment or for a like.
        if (requestCode == 11) {
            if (resultCode == LoginTypeEnum.LOGIN_COMMENT.type) {
                val commentText = editDetailComment.text.toString()
                if (TextUtils.isEmpty(commentText)) {
                    ToastUtil.show(this, "请填写评论")
                    return
                }
                publishComment(commentText)

            } else if (resultCode == LoginTypeEnum.LOGIN_PRAISE.type) {
                if (praiseItemBean == null) {
                    return
                }
                praiseClick(praiseItemBean!!)
            }
        }
    }

    /**
     * Called by the list when the footer is reached. While hasNext is false, no request is made
     * and loadMoreComplete is not called either.
     */
    override fun onLoadMore() {
        if (hasNext) {
            loadComment()
        }
    }

    override fun onRefresh() {

    }

    /**
     * The local comment is only marked as liked, and its count raised, after the server replies
     * with success. Because the bean is the same object that sits in commentList, refreshing the
     * adapter is enough to show the change.
     */
    private fun praise(bean: CommentItemBean) {
        val jsonObject = JSONObject()
        try {
            jsonObject.put("action_type", UserActionEnum.PRAISE.type)
            jsonObject.put("media_type", MediaTypeEnum.SONG.type)
            val prefsUtils = SpUtil.getInstance()
            jsonObject.put("src_user_id", prefsUtils.userId)
            jsonObject.put("comment_id", bean.comment_id)
            jsonObject.put("target_user_id", bean.user_id)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        HttpClient.post("http://api.music.example/music_api/comment/user_action/post/")
                .upJson(jsonObject)
                .execute(object : JsonCallback<BaseBean<ActionResultBean>>() {
                    override fun onSuccess(response: Response<BaseBean<ActionResultBean>>) {

                        ToastUtil.show(this@MasterSongDetailActivity, "点赞成功")
                        bean.digg = true
                        bean.digg_count++
                        commentAdapter.notifyDataSetChanged()
                    }
                })
    }

    /**
     * Mirror of praise: same endpoint and fields with the UN_PRAISE action, and on success it
     * clears digg and lowers digg_count by one.
     */
    private fun unPraise(bean: CommentItemBean) {
        val jsonObject = JSONObject()
        try {
            jsonObject.put("action_type", UserActionEnum.UN_PRAISE.type)
            jsonObject.put("media_type", MediaTypeEnum.SONG.type)
            val prefsUtils = SpUtil.getInstance()
            jsonObject.put("src_user_id", prefsUtils.userId)
            jsonObject.put("comment_id", bean.comment_id)
            jsonObject.put("target_user_id", bean.user_id)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        HttpClient.post("http://api.music.example/music_api/comment/user_action/post/")
                .upJson(jsonObject)
                .execute(object : JsonCallback<BaseBean<ActionResultBean>>() {
                    override fun onSuccess(response: Response<BaseBean<ActionResultBean>>) {

                        ToastUtil.show(this@MasterSongDetailActivity, "取消点赞成功")
                        bean.digg = false
                        bean.digg_count--
                        commentAdapter.notifyDataSetChanged()
                    }
                })
    }

    /**
     * showFailToast is true on a user tap and false on the retry after extraction. This way a
     * second miss shows a failure toast instead of starting another download.
     */
    private fun openSongActivity(songBean: SongItemBean, showFailToast:Boolean = true) {
        if (!findSongPathById(songBean, StorageUtils.getRootPath() + "/" + songBean.id)) {
            if (showFailToast) {
                // Only archives whose URL ends in "rar" are downloaded; any other URL shows a
                // toast with the URL and stops.
                if (!songBean.url.endsWith("rar")) {
                    ToastUtil2.show("下载了非RAR文件 " + songBean.url)
                    return
                }
                //文件不存在，需要下载
                HttpClient.get(songBean.url)
                        .execute(object : FileCallback(StorageUtils.getDownloadPath(), songBean.id.toString() + ".rar") {
                            override fun onSuccess(response: Response<File>) {
                                if (response.body() == null) {
                                    return
                                }
                                val sourcePath = response.body().absolutePath
                                startUnRar(songBean, sourcePath, "" + songBean.id, true)
                            }

                        })
            } else {
                ToastUtil2.show("歌曲文件下载失败")
            }
            return
        }

        val intent = Intent(this, MusicMasterActivity::class.java)
        intent.putExtra("key_song_item", songBean)
        startActivity(intent)
    }

    /**
     * True only when the folder exists and holds all four files named name-author plus the fixed
     * suffix, with the extensions txt, jp, drum and ffjchord. A folder cannot hold two files with
     * the same name, so a count of 4 means each file was found once.
     */
    private fun findSongPathById(songBean: SongItemBean, sourcePath: String): Boolean {

        val sourceFile = File(sourcePath)
        if (sourceFile.exists()) {

            val matchName = songBean.name.plus("-").plus(songBean.author).plus("-高手")
            var sum = 0
            for (file in sourceFile.listFiles()) {
                if (file.name == matchName + ".txt"
                        || file.name == matchName + ".jp"
                        || file.name == matchName + ".drum"
                        || file.name == matchName + ".ffjchord") {
                    sum++
                }
            }

            return sum == 4
        } else {
            return false
        }
    }


    /**
     * fileName and showFailToast are accepted but not used here. Any exception thrown while
     * starting the extraction is shown as a toast.
     */
    private fun startUnRar(songBean: SongItemBean, sourcePath: String, fileName: String, showFailToast:Boolean) {
        try {
            ToastUtil.unRar(sourcePath, StorageUtils.getRootPath() + "/" + songBean.id, object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {

                }

                override fun onStartTrackingTouch(seekBar: SeekBar?) {

                }

                // onStopTrackingTouch is the only callback with a body: it deletes the downloaded
                // archive and checks the folder again with showFailToast false.
                override fun onStopTrackingTouch(seekBar: SeekBar?) {
                    FileCacheUtils.delete(sourcePath)
                    openSongActivity(songBean, false)
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
            ToastUtil2.show("解压文件失败： " + e.message)
        }

    }

    companion object {
        /**
         * Intent extra key under which callers pass the SongItemBean that songBean reads.
         */
        const val SONGBEAN = "songBean"
    }

}
