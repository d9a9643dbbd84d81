/*
 * Lists the user's favourite songs from the server page by page in a pull-to-refresh list, and
 * opens a song when it is tapped. Each request asks for 30 songs at offset pageIndex * 30.
 * showSongPage appends them and advances pageIndex only while the server says more remain. Songs
 * with mode "1" open in MusicMasterActivity after their files are checked, and downloaded as a RAR
 * archive and extracted if needed; other songs go to the inherited openSong. Helpers also build a
 * letter-sorted list from the local favourites table and scroll a chosen row to the top of the
 * list.
 */
package com.renralin.music.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.renralin.music.R;
import com.renralin.music.base.listener.OnItemClickListener;
import com.renralin.music.bean.BaseBean;
import com.renralin.music.bean.IndexNewSongBean;
import com.renralin.music.bean.MediaTypeEnum;
import com.renralin.music.bean.SongItemBean;
import com.renralin.music.http.HttpClient;
import com.renralin.music.http.callback.FileCallback;
import com.renralin.music.http.callback.JsonCallback;
import com.renralin.music.http.db.CollectDao;
import com.renralin.music.http.model.Response;
import com.renralin.music.http.request.PostRequest;
import com.renralin.music.http.utils.FileCacheUtils;
import com.renralin.music.ui.adapter.IndexAdapter;
import com.renralin.music.ui.mode.MusicMasterActivity;
import com.renralin.music.util.LetterComparator;
import com.renralin.music.util.Logger;
import com.renralin.music.util.PrefsUtils;
import com.renralin.music.util.StorageUtils;
import com.renralin.music.util.ToastUtil;
import com.renralin.music.util.ToastUtil2;
import com.renralin.music.view.pull.PullToRefreshListener;
import com.renralin.music.view.pull.PullToRefreshRecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.sourceforge.pinyin4j.PinyinHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class CollectSongActivity extends OpenSongActivity {

    private PullToRefreshRecyclerView songList;
    private List<SongItemBean> songs;
    private IndexAdapter songAdapter;
    /**
     * Reused by getPinyinInitial and emptied at the start of every call.
     */
    private StringBuilder pinyinBuilder;
    private ImageView emptyImage;
    private LinearLayoutManager layoutManager;

    /**
     * Example: page 2 sends offset 60. Only showSongPage increments it, and only when has_more is
     * true.
     */
    private int pageIndex = 0;//请求的第几页
    private int pageCount = 30;//每页条数
    /**
     * Holds the last has_more value from the server; load-more requests are skipped while it is
     * false.
     */
    private boolean hasMore;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_collect);
        initViews();
        loadFavorites();
    }

    private void initViews() {
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        emptyImage = (ImageView) findViewById(R.id.collect_empty_img);
        songList = (PullToRefreshRecyclerView) findViewById(R.id.recycler_view);
        layoutManager = new LinearLayoutManager(this);//RecyclerView 使用系统本身提供的LayoutManager，线性布局
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        songList.setLayoutManager(layoutManager);

        songList.setLoadingMoreEnabled(true);
        // Only loading more at the bottom is used, so onRefresh is left empty.
        songList.setPullRefreshEnabled(false);
        songList.setGroupScrollEnabled(true);
        songList.setPullToRefreshListener(new PullToRefreshListener() {
            @Override
            public void onRefresh() {
            }

            @Override
            public void onLoadMore() {
                if (hasMore) {
                    loadFavorites();
                }
            }
        });

        songs = new ArrayList<>();
        songAdapter = new IndexAdapter(this, songs);
        songList.setAdapter(songAdapter);
        //点击歌曲
        songAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                SongItemBean song = songs.get(position);
                // mode must be non-null here. "1" marks a master song that needs local files; any
                // other value uses OpenSongActivity's openSong.
                if (song.mode.equals("1")) {
                    openMasterSong(song, true);
                } else {
                    openSong(song);
                }
            }
        });

        pinyinBuilder = new StringBuilder();
        songList.addOnScrollListener(new PendingScrollListener());
    }

    private void loadFavorites() {
        JSONObject object = new JSONObject();
        try {
            object.put("type", MediaTypeEnum.SONG.type);
            object.put("count", pageCount);
            object.put("offset", pageIndex * pageCount);
            // user_id selects whose favourites are returned.
            object.put("user_id", PrefsUtils.getInstance().getUserId());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        PostRequest request = HttpClient.post("http://api.musicapp.example/music_api/media/pull_user_favorite/").upJson(object);
        request.execute(new JsonCallback<BaseBean<IndexNewSongBean>>() {
            @Override
            public void onSuccess(Response<BaseBean<IndexNewSongBean>> response) {
                // The first page is loaded from onCreate, not through load-more, so only later
                // pages need the load-more indicator stopped; onError does the same below.
                if (pageIndex > 0) {
                    songList.loadMoreComplete();
                }

                if (response.body() != null && response.body().data != null) {
                    // The empty-page toast can show on the first page too, but the page is still
                    // passed on so showSongPage can switch to the empty state.
                    if (response.body().data.songs == null || response.body().data.songs.isEmpty()) {
                        ToastUtil.show(CollectSongActivity.this, "没有更多数据了");
                    }
                    showSongPage(response.body().data);
                }
            }

            @Override
            public void onError(Response<BaseBean<IndexNewSongBean>> response) {
                super.onError(response);
                if (pageIndex > 0) {
                    songList.loadMoreComplete();
                }
            }
        });
    }

    private void showSongPage(IndexNewSongBean indexNewData) {
        // total 0 means there are no favourites at all, whatever page was asked for.
        if (indexNewData.total == 0) {
            songList.setVisibility(View.GONE);
            emptyImage.setVisibility(View.VISIBLE);
            return;
        }


        // The first page replaces the list and later pages append to it.
        if (pageIndex == 0) {
            if (indexNewData.songs == null || indexNewData.songs.isEmpty()) {
                emptyImage.setVisibility(View.VISIBLE);
                songList.setVisibility(View.GONE);
            } else {
                songs.clear();
                songs.addAll(indexNewData.songs);
            }
        } else if (indexNewData.songs != null) {
            songs.addAll(indexNewData.songs);
        }

        hasMore = indexNewData.has_more;
        // Example: if pages 0 and 1 both report more, pageIndex reaches 2 and the next load-more
        // asks for offset 60. A page reporting no more leaves pageIndex unchanged and turns
        // loading off.
        if (hasMore) {
            pageIndex++;
        }
        songList.setLoadingMoreEnabled(hasMore);
        songAdapter.notifyDataSetChanged();
    }

    /**
     * 加载本地收藏歌曲
     */
    private void loadLocalFavorites() {
        songs.clear();
        // Reads the rows with collect=1 from the local table, without any server call.
        List<SongItemBean> songItems = CollectDao.getInstance().query("collect=1", new String[0]);
        if (songItems.isEmpty()) {
            songList.setVisibility(View.GONE);
            emptyImage.setVisibility(View.VISIBLE);
            return;
        }
        for (SongItemBean song : songItems) {
            String firstLetter = getPinyinInitial(song.name);
            // An empty name gives "" and a leading digit or symbol gives itself, so both are filed
            // under #.
            if (!firstLetter.matches("[A-Z]")) {//不是字母就列到#下
                firstLetter = "#";
            }
            song.letter = firstLetter;
        }

        // Sorted only after every song has been given its letter.
        Collections.sort(songItems, new LetterComparator());
        songs.addAll(songItems);
        songAdapter.notifyDataSetChanged();
    }

    /**
     * 获取汉字的拼音首字母
     */
    private String getPinyinInitial(String text) {
        if (TextUtils.isEmpty(text)) {
            return "";
        }

        pinyinBuilder.setLength(0);
        char firstHanzi = text.charAt(0);//一个汉字是一个char，所以第一个汉字
        // pinyin4j returns null for characters it has no reading for, such as digits or Latin
        // letters, and the first reading is used for characters with several. Example: "晴天" yields
        // a reading starting with "qing", so the result is "Q"; "abc" falls to the else branch and
        // becomes "A".
        String[] pinyinArray = PinyinHelper.toHanyuPinyinStringArray(firstHanzi);//返回一组汉字拼音的集合
        if (pinyinArray != null) {
            char firstChar = pinyinArray[0].charAt(0);//拼音首字母
            pinyinBuilder.append(firstChar);
        } else {
            pinyinBuilder.append(firstHanzi);
        }

        return pinyinBuilder.toString().toUpperCase();
    }

    private int scrollTargetPosition;//等待滑动到的索引
    private boolean pendingScroll;//是否等待滑动

    /**
     * Brings row pos to the top of the list in one of three ways, depending on where it sits
     * relative to the visible rows. A row beyond the last visible one needs a second step in
     * PendingScrollListener once it has been laid out.
     */
    public void scrollToPosition(LinearLayoutManager mLayoutManager, RecyclerView mRecyclerView, int pos) {//pos：等待滑动到的索引position
        scrollTargetPosition = pos;
        int firstItem = mLayoutManager.findFirstVisibleItemPosition();//第一个可见索引
        int lastItem = mLayoutManager.findLastVisibleItemPosition();//最后一个可见索引
        if (pos <= firstItem) {
            //目标在第一个可见项之前，直接滚动到该位置
            mRecyclerView.scrollToPosition(pos);
        } else if (pos <= lastItem) {
            //如果索引可见，则计算顶部并滚动到正确的y位置
            int top = mRecyclerView.getChildAt(pos - firstItem).getTop();
            mRecyclerView.scrollBy(0, top);
        } else {
            //如果当前索引之后还有元素，那么先滚动到一个较大的位置，
            //否则我们无法测量其尺寸。
            //并设置标志位
            mRecyclerView.scrollToPosition(pos);
            // scrollToPosition stops as soon as the row is visible, so the listener finishes the
            // move on the next scroll callback.
            pendingScroll = true;
        }
    }

    class PendingScrollListener extends RecyclerView.OnScrollListener {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {// 监听滚动状态
            super.onScrolled(recyclerView, dx, dy);
            if (pendingScroll) {
                // Cleared first, so the scrollBy below, which fires onScrolled again, does not
                // repeat the correction.
                pendingScroll = false;
                // Uses this class's own layoutManager and songList rather than the arguments given
                // to scrollToPosition, so both must refer to the same list.
                int n = scrollTargetPosition - layoutManager.findFirstVisibleItemPosition();//目标位置相比第一个可见位置偏移了n个
                if (n >= 0 && n < songList.getChildCount()) {//如果这n个是现在界面可见部分
                    int top = songList.getChildAt(n)
                            .getTop();
                    songList.scrollBy(0, top);//滚动到目标项顶部
                }
            }
        }
    }

    private void openMasterSong(final SongItemBean song, boolean retry) {
        // A song's files live in a folder named by its id under the song directory.
        String songPath = StorageUtils.getSongDir() + "/" + song.getId();
        if (!hasSongFiles(song, songPath)) {
            // retry is false only on the call made after extraction, so one tap leads to at most
            // one download before the failure toast is shown.
            if (!retry) {
                ToastUtil2.show("歌曲文件下载失败");
                return;
            }

            // Only RAR archives are downloaded and extracted; any other URL stops here with a
            // message.
            if (!song.url.endsWith("rar")) {
                ToastUtil2.show("下载了非RAR文件 " + song.url);
                return;
            }

            //目录不存在或者文件不全，解压下载
            HttpClient.get(song.url).execute(new FileCallback(StorageUtils.getDownloadDir(), song.getId() + ".rar") {
                @Override
                public void onSuccess(Response<File> response) {
                    Logger.log("执行了下载");
                    if (response.body() == null) {
                        return;
                    }
                    extractAndOpen(song, response.body().getAbsolutePath(), "" + song.getId(), true);
                }
            });
        } else {
            // 正常歌谱打开
            Intent intent = new Intent(this, MusicMasterActivity.class);
            intent.putExtra("key_song_item", song);
            startActivity(intent);
        }
    }

    /**
     * 判断解压的文件是否存在
     */
    private boolean hasSongFiles(SongItemBean song, String songPath) {

        File songDir = new File(songPath);
        if (!songDir.exists()) {//歌曲文件夹不存在
            return false;
        }
        //歌曲文件夹存在
        String prefixName = song.name + "-" + song.author + "-高手";
        int cnt = 0;
        for (File file : songDir.listFiles()) {
            if (file.getName().equals(prefixName + ".txt")
                    || file.getName().equals(prefixName + ".jp")
                    || file.getName().equals(prefixName + ".drum")
                    || file.getName().equals(prefixName + ".ffjchord")) {
                cnt++;
            }
        }

        // A directory can't hold two entries with the same name, so a count of 4 means each
        // required file was found once.
        return cnt == 4;
    }

    private void extractAndOpen(final SongItemBean song, final String zipPath, final String songId, final Boolean deleteZip) {
        try {
            final String targetPath = StorageUtils.getSongDir() + "/" + song.getId();
            // ToastUtil.extract takes a SeekBar listener as its callback and only
            // onStopTrackingTouch is used. When that is called, it deletes the archive and checks
            // the files again with retry false.
            ToastUtil.extract(zipPath, targetPath, new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    FileCacheUtils.deleteFile(zipPath);

                    openMasterSong(song, false);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtil2.show("解压文件失败： " + e.getMessage());
        }
    }

}
