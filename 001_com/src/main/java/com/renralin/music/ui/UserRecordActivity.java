/*
 * Lists the user's saved recordings from the local record table in reverse table order, and lets
 * the user play one by tapping it or delete one by sliding. loadRecords rebuilds the shared
 * recordList in place, first deleting table rows whose files are gone, and then switches between
 * the list and the empty view. The adapter holds that same list, so after a reload it only needs
 * notifyDataSetChanged. The share SDK receives activity results and is released on destroy, and
 * playback stops whenever the screen pauses.
 */
package com.renralin.music.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;
import android.widget.LinearLayout;

import com.renralin.music.R;
import com.renralin.music.audio.player.AudioPlayer;
import com.renralin.music.common.listener.OnItemClickListener;
import com.renralin.music.common.listener.OnItemDeleteClickListener;
import com.renralin.music.bean.LocalRecordBean;
import com.renralin.music.net.db.LocalRecordManager;
import com.renralin.music.net.utils.FileCacheUtils;
import com.renralin.music.ui.adapter.UserRecordAdapter;
import com.renralin.music.util.MediaUtils;
import com.renralin.music.util.StorageUtils;
import com.renralin.music.view.pull.PullToRefreshSlideRecyclerView;
import com.umeng.socialize.UMShareAPI;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UserRecordActivity extends BaseAppCompatActivity {

    private PullToRefreshSlideRecyclerView recordListView;
    private LinearLayout emptyView;
    private UserRecordAdapter recordAdapter;
    private AudioPlayer audioPlayer;

    /**
     * Shared by reference with recordAdapter; it must be changed in place, never reassigned, or
     * the adapter would go on showing the old list.
     */
    private List<LocalRecordBean> recordList;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_record);

        audioPlayer = new AudioPlayer();

        initViews();
    }

    private void initViews() {
        recordListView = findViewById(R.id.recycler_view);
        emptyView = findViewById(R.id.user_record_none);

        recordList = new ArrayList<>();

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        recordListView.setLayoutManager(layoutManager);
        // Pull-to-refresh and load-more are off, so the list changes only when code reloads it
        // after a deletion.
        recordListView.setLoadingMoreEnabled(false);
        recordListView.setPullRefreshEnabled(false);
        recordListView.setSlideEnabled(true);

        // Fills recordList, the same list the adapter below is given.
        loadRecords();

        recordAdapter = new UserRecordAdapter(this, recordList);
        recordListView.setAdapter(recordAdapter);

        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        recordAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View itemView, int pos) {
                // pos indexes recordList, which is in the same reversed order the adapter shows.
                String path = recordList.get(pos).file_path;
                audioPlayer.play(path);
            }
        });
        recordAdapter.setOnItemDeleteClickListener(new OnItemDeleteClickListener() {
            @Override
            public void onItemDelete(View v, int pos) {
                LocalRecordBean localRecordBean = recordList.get(pos);
                // Rows are matched by file path, so every row with that path is removed. The file
                // is then deleted and the list rebuilt.
                LocalRecordManager.getInstance().delete("file_path=?", new String[]{localRecordBean.file_path});
                FileCacheUtils.delete(localRecordBean.file_path);
                loadRecords();
                recordAdapter.notifyDataSetChanged();
            }
        });
    }

    private void loadRecords() {
        recordList.clear();

        List<LocalRecordBean> records = LocalRecordManager.getInstance().queryAll();
        // Rows pointing at files that no longer exist are deleted, and the table is queried again
        // so that recordList holds only rows whose files were found.
        for (LocalRecordBean bean : records) {
            if (!FileCacheUtils.exists(bean.file_path)) {
                LocalRecordManager.getInstance().delete("file_path=?", new String[]{bean.file_path});
            }
        }
        records = LocalRecordManager.getInstance().queryAll();


        // Reversed so the last row returned by queryAll is shown first; rows A, B, C appear as C,
        // B, A.
        Collections.reverse(records);
        recordList.addAll(records);

        if (recordList.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
            recordListView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            recordListView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds one bean per file in the wav subfolder, reading its duration and name from the file,
     * and appends it to recordList without touching the table.
     */
    private void scanRecordFiles() {
        File[] records = new File(StorageUtils.getRecordRootDir()+"/wav/").listFiles();

        if (records.length > 0) {
            for (File record : records) {
                String recordPath = record.getAbsolutePath();

                LocalRecordBean bean = new LocalRecordBean();
                bean.file_path = recordPath;
                bean.time = MediaUtils.getDuration(recordPath);
                bean.file_name = MediaUtils.getFileName(recordPath);

                recordList.add(bean);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stopping on pause keeps a recording from playing on after the screen leaves the
        // foreground.
        audioPlayer.stop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        UMShareAPI.get(this).release();
        audioPlayer.stop();
    }
}
