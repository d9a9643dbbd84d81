/*
 * Finds a song's playable files on local storage and launches the play screen with them,
 * downloading and extracting the song's RAR archive first when nothing is found.
 * openSongWithFallback scans the song dir under tag and id through findSongFiles, which recurses
 * through folders and fills in the song's name and author from file names as it goes. openSongFile
 * then checks the chosen path, and startPlayActivity passes the path, the song and the full list
 * to MusicPlaySoundActivity. After a download, extraction reopens the song with fallback off, so
 * at most one download is tried per open.
 */
package com.renralin.music.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.renralin.music.R;
import com.renralin.music.callback.listener.OnItemClickListener;
import com.renralin.music.bean.SongItemBean;
import com.renralin.music.net.HttpClient;
import com.renralin.music.net.callback.FileCallback;
import com.renralin.music.net.model.Response;
import com.renralin.music.net.utils.FileCacheUtils;
import com.renralin.music.ui.adapter.ChoiceDifficultAdapter;
import com.renralin.music.util.DisplayUtils;
import com.renralin.music.util.Logger;
import com.renralin.music.util.StorageUtils;
import com.renralin.music.util.ToastUtil;
import com.renralin.music.view.LoadingDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class OpenSongActivity extends BaseAppCompatActivity {

    private Context context;
    private LoadingDialog loadingDialog;
    private final int levelEasy = 1;
    private final int levelNormal = 2;
    private final int levelHard = 3;
    /**
     * Raw screen coordinates of the most recent ACTION_DOWN, updated in dispatchTouchEvent.
     */
    private Point touchPoint = new Point();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        loadingDialog = new LoadingDialog(this);
    }

    public void openSong(SongItemBean item) {
        // Public entry point, which allows one download when no local files exist.
        openSongWithFallback(item, true);
    }

    public void openSongWithFallback(SongItemBean item, boolean fallback) {
        ArrayList<String> songList = findSongFiles(item, StorageUtils.getSongDir() + "/" + item.tag + "/" + item.getId());
        // The first path in sorted scan order is opened whether one or several were found, and the
        // whole list goes along to the play screen.
        if (!songList.isEmpty()) {
            if (songList.size() == 1) {
                openSongFile(item, songList.get(0), songList);
            } else {
                openSongFile(item, songList.get(0), songList);
            }
        } else {
            if (fallback) {
                Logger.info("下载文件地址： " + item.url);
                // Only URLs ending in "rar" are downloaded because the result goes to the RAR
                // extractor; anything else stops here with a toast.
                if (!item.url.endsWith("rar")) {
                    ToastUtil.show(this, "下载了非RAR文件 " + item.url);
                    return;
                }
                HttpClient.get(item.url)
                        .execute(new FileCallback(StorageUtils.getDownloadDir(), item.getId() + ".rar") {
                    @Override
                    public void onSuccess(Response<File> response) {
                        Logger.info("执行了下载");
                        if (response.body() == null) {
                            return;
                        }
                        unzipAndOpen(item, response.body().getAbsolutePath(), "" + item.getId(), true);
                    }
                });
            } else {
                ToastUtil.show(this, "文件未找到");
            }
        }
    }

    /**
     * Returns resolved song paths under folderPath, or an empty list when it doesn't exist.
     * Entries are sorted first. A name ending in 1, 2 or 3 is resolved itself. A name ending in
     * .txt, .jp, .drum or .ffj marks the whole folder as one song, which is resolved once and ends
     * the loop. Anything else is recursed into, and a plain file path is resolved directly. For
     * example, a folder holding a.jp and b.txt yields one entry, taken from the folder's own path.
     */
    private ArrayList<String> findSongFiles(SongItemBean item, String folderPath) {
        ArrayList<String> list = new ArrayList<>();
        File folder = new File(folderPath);
        if (folder.exists()) {
            if (folder.isDirectory()) {
                File[] files = folder.listFiles();
                Arrays.sort(files);
                for (File file : files) {
                    if (file.getAbsolutePath().endsWith("1")
                            || file.getAbsolutePath().endsWith("2")
                            || file.getAbsolutePath().endsWith("3")) {
                        String path = FileCacheUtils.getSongFilePath(file.getAbsolutePath());
                        if (!TextUtils.isEmpty(path)) {
                            // parseSongName overwrites the item's name and author on every hit, so
                            // the last path found decides them.
                            parseSongName(item, path);
                            list.add(path);
                        }
                    } else if (file.getAbsolutePath().endsWith(".txt")
                            || file.getAbsolutePath().endsWith(".jp")
                            || file.getAbsolutePath().endsWith(".drum")
                            || file.getAbsolutePath().endsWith(".ffj")) {
                        String path = FileCacheUtils.getSongFilePath(folderPath);
                        if (!TextUtils.isEmpty(path)) {
                            parseSongName(item, path);
                            list.add(path);
                        }
                        break;
                    } else {
                        list.addAll(findSongFiles(item, file.getAbsolutePath()));
                    }
                }
            } else {
                String path = FileCacheUtils.getSongFilePath(folderPath);
                if (!TextUtils.isEmpty(path)) {
                    parseSongName(item, path);
                    list.add(path);
                }
            }
        }
        return list;
    }

    /**
     * Builds a difficulty picker over the found paths: one label per path, and picking a row
     * dismisses the dialog and opens that path with the full list. The back key cancels it, but a
     * touch outside does not.
     */
    private void showChoiceDialog(final SongItemBean bean, final ArrayList<String> songList) {
        final Dialog dialog = new Dialog(this, R.style.DialogCommonTheme);
        dialog.setContentView(R.layout.dialog_choice_recycler_layout);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        RecyclerView recyclerView = (RecyclerView) dialog.findViewById(R.id.recycler_view);
        ImageView cancelIcon = (ImageView) dialog.findViewById(R.id.close);
        cancelIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        List<String> levels = new ArrayList<>();
        for (String item : songList) {
            // A label is the third hyphen part of the file name; for example
            // "/d/Name-Author-Hard.txt" gives "Name-Author-Hard" and the label "Hard". Fewer than
            // three parts gives "正常", and parts after the third are ignored.
            int startIdx = item.lastIndexOf("/");
            item = item.substring(startIdx + 1, item.length());
            item = item.replace(".txt", "");
            String[] tags = item.split("-");
            if (tags.length > 2) {
                levels.add(tags[2]);
            } else {
                levels.add("正常");
            }
        }

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        ChoiceDifficultAdapter adapter = new ChoiceDifficultAdapter(this, levels);
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                dialog.dismiss();
                String path = songList.get(position);
                openSongFile(bean, path, songList);
            }
        });

        // The dialog is 11/15 of the screen width, e.g. 792 px on a 1080 px screen.
        dialog.getWindow().setLayout(DisplayUtils.getScreenWidth(this) * 11 / 15, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.show();
    }

    private void openSongFile(SongItemBean songBean, String path, ArrayList<String> songLists) {
        // The path is tried as given, then with "2" appended. For example, if "…/song" is missing
        // but "…/song2" exists, the latter is played; if neither exists, the error is logged and a
        // toast shown.
        if (FileCacheUtils.exists(path)) {
            startPlayActivity(path, songBean, songLists);
            return;
        } else if (FileCacheUtils.exists(path + "2")) {
            startPlayActivity(path+ "2", songBean, songLists);
            return;
        }

        Logger.error("未找到文件：" + path);
        ToastUtil.show(context, "文件未找到");
    }

    private void startPlayActivity(String path, SongItemBean songBean, ArrayList<String> songLists) {
        // Passes the chosen path, the song, index 0 and the full list of found paths as extras.
        Intent intent = new Intent(context, MusicPlaySoundActivity.class);
        intent.putExtra("songPath", path);
        intent.putExtra("songBean", songBean);
        intent.putExtra("currentIndex", 0);
        intent.putStringArrayListExtra("songList", songLists);
        context.startActivity(intent);
    }

    private void unzipAndOpen(final SongItemBean bean, final String zipPath, String unzipPath, boolean autoClose) {
        try {
            // The archive is extracted into the same tag/id folder that openSongWithFallback
            // scans. onStopTrackingTouch on the listener is the completion hook here; the other
            // two callbacks are empty.
            ToastUtil.unrar(zipPath, StorageUtils.getSongDir() + "/" + bean.tag + "/" + bean.getId(), new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    Logger.info("解压完成: " + StorageUtils.getSongDir() + "/" + bean.tag + "/" + bean.getId());
                    // The rescan runs with fallback off, so if extraction yields no playable files
                    // the user sees "file not found" instead of another download. The archive is
                    // deleted after the rescan.
                    openSongWithFallback(bean, false);
                    FileCacheUtils.deleteFile(zipPath);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception from unrar is shown in a toast with its message.
            ToastUtil.show(this, "解压文件失败： " + e.getMessage());
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only the down position is recorded, and every event is still passed on unchanged.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            touchPoint.x = (int) ev.getRawX();
            touchPoint.y = (int) ev.getRawY();
        }
        return super.dispatchTouchEvent(ev);
    }

    private void parseSongName(SongItemBean bean, String path) {
        // For example, "/d/Name-Author.txt" becomes "Name-Author", setting the name to Name and
        // the author to Author. "Solo.txt" sets only the name, three or more parts use just the
        // first two, and an empty path changes nothing.
        if (!TextUtils.isEmpty(path)) {
            int startIdx = path.lastIndexOf("/");
            path = path.substring(startIdx + 1, path.length());
            path = path.replace(".txt", "");
            String[] tags = path.split("-");
            if (tags.length >= 2) {
                bean.name = tags[0];
                bean.author = tags[1];
            } else if (tags.length == 1) {
                bean.name = tags[0];
            }
        }
    }
}
