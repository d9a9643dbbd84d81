/*
 * Lists song files from the song directory, sorted by the uppercase pinyin of each title's first
 * character, with collected songs placed at the top under "*" and a side letter index for jumping
 * between sections. loadSongFiles fills songItems and the letters array. refreshList clears the
 * adapter, reloads, notifies, pushes the letters to the index view and ends the pull refresh.
 * Reloads happen on view creation, on pull refresh after a 100 ms delay, and on resume when the
 * static needsRefresh flag is set. Tapping a row opens FreedomPlayEasyActivity with the file path,
 * and a row button can open MenuActivity with a delete choice, whose result only shows a toast.
 */
package com.renralin.music.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.renralin.music.R;
import com.renralin.music.activity.FreedomPlayEasyActivity;
import com.renralin.music.activity.MenuActivity;
import com.renralin.music.adapter.LocalSongAdapter;
import com.renralin.music.adapter.SongItem;
import com.renralin.music.util.AppUtil;
import com.renralin.music.util.CollectStore;
import com.renralin.music.util.PrefsManager;
import com.renralin.music.util.StoragePaths;
import com.renralin.music.view.LetterIndexView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

public class LocalSongListFragment2 extends Fragment {
    private Activity activity;
    private View rootView;

    /**
     * Static, so it is shared by every instance; refreshIfNeeded reads it on resume and resets it
     * after reloading.
     */
    public static boolean needsRefresh = false;

    /**
     * The same list is given to LocalSongAdapter; loadSongFiles appends to it, sorts it and
     * inserts into it in place, but never clears it itself.
     */
    private final ArrayList<SongItem> songItems = new ArrayList<SongItem>();
    /**
     * Index labels in display order: "*" first when there are collected songs, then "#" if
     * present, then each letter A–Z that starts a title.
     */
    private String[] letters;
    /**
     * Slots 0–25 stand for 'A'–'Z' and slot 26 for '#'.
     */
    private final boolean[] letterUsed = new boolean[27];

    /**
     * Used to post the pull-refresh reload 100 ms later instead of running it inside the refresh
     * callback.
     */
    private final Handler handler = new Handler();

    private LocalSongAdapter songAdapter;

    private LetterIndexView letterIndexView;
    private PullToRefreshListView listView;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Kept for intents, toasts and the adapter; it is also the context for the refresh-time
        // label.
        this.activity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_local_song2, container, false);
        // initViews must come first because refreshList uses songAdapter, letterIndexView and
        // listView; the letters given to the index view there are still null and are replaced
        // here.
        initViews();
        refreshList();
        return rootView;
    }

    private View findViewById(int id) {
        return rootView.findViewById(id);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The index view is released with the fragment's view, since a later onCreateView builds a
        // new one.
        letterIndexView.release();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        // Any pending reload runs before super.onResume.
        refreshIfNeeded();
        super.onResume();
    }

    public void refreshIfNeeded() {
        // The flag is reset only after the reload, so each time it is set it causes exactly one
        // reload on the next resume.
        if (needsRefresh) {
            refreshList();
            needsRefresh = false;
        }
    }

    public void refreshList() {
        songAdapter.clear();
        loadSongFiles();
        songAdapter.notifyDataSetChanged();
        letterIndexView.setLetters(letters);
        // Ends the pull-to-refresh animation; on first creation nothing is refreshing, so the call
        // just completes.
        listView.onRefreshComplete();
    }

    private void loadSongFiles() {
        File dir = new File(StoragePaths.getSongDir());
        // The directory is created when missing, and the result of mkdirs is not checked; a new
        // empty directory yields no file rows.
        if (!dir.exists()) {
            dir.mkdirs();
        }

        ArrayList<String> tmp = new ArrayList<String>();

        // pinyin4j format: uppercase letters, no tone numbers, and ü written as v.
        HanyuPinyinOutputFormat defaultFormat = new HanyuPinyinOutputFormat();
        defaultFormat.setCaseType(HanyuPinyinCaseType.UPPERCASE);
        defaultFormat.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        defaultFormat.setVCharType(HanyuPinyinVCharType.WITH_V);

        File[] list = dir.listFiles(new FilenameFilter() {
            // Suffixes are matched case-sensitively.
            public boolean accept(File dir, String name) {
                return (name.endsWith(".txt") || name.endsWith(".txt2"));
            }
        });
        // listFiles returns null when the directory cannot be read, and then only collected songs
        // are listed.
        if (list != null) {
            for (int i = 0; i < list.length; i++) {
                SongItem item = new SongItem();
                item.path = list[i].getPath();

                // The file name from AppUtil.getFileName is split on '-': "Title-Singer" gives
                // name "Title" and singer "Singer", and any further parts are ignored.
                String[] nameItems = AppUtil.getFileName(item.path, false).split("-");
                if (nameItems.length > 0) {
                    item.name = nameItems[0];
                }
                if (nameItems.length > 1) {
                    item.singer = nameItems[1];
                }

                try {
                    // Only the first character of the title is converted, and its first reading is
                    // used when a character has several. A character that is not Chinese makes
                    // pinyin4j return null, so titles starting with a Latin letter or a digit fall
                    // into "#", as do empty titles.
                    String[] pinyin = item.name.length() == 0 ? null
                            : PinyinHelper.toHanyuPinyinStringArray(item.name.charAt(0),
                                    defaultFormat);
                    if (pinyin != null) {
                        item.pinyin = pinyin[0];
                    } else {
                        item.pinyin = "#";
                    }
                } catch (BadHanyuPinyinOutputFormatCombination badHanyuPinyinOutputFormatCombination) {
                    badHanyuPinyinOutputFormatCombination.printStackTrace();
                    item.pinyin = "#";
                }

                songItems.add(item);
            }
        }
        // String order puts '#' (0x23) before 'A', so the "#" section comes before the letter
        // sections; the sort is stable, so equal keys keep the file listing order.
        Collections.sort(songItems, new Comparator<SongItem>() {

            public int compare(SongItem o1, SongItem o2) {
                return o1.pinyin.compareTo(o2.pinyin);
            }
        });

        // The flags live in a field that outlives each load, so they are reset before every
        // rebuild.
        for (int i = 0; i < letterUsed.length; ++i) {
            letterUsed[i] = false;
        }
        // Starting at -1 marks the first sorted item as a section start.
        int lastLetter = -1;
        for (int i = 0; i < songItems.size(); ++i) {
            SongItem item = songItems.get(i);
            char letter = item.pinyin.charAt(0);
            if (letter != lastLetter) {
                item.isSectionStart = true;
                lastLetter = letter;
            }
            // Because "#" sorts first, it is added to tmp before any letter.
            if (letter == '#') {
                if (!letterUsed[26]) {
                    tmp.add("#");
                    letterUsed[26] = true;
                }
            } else {
                // The keys are uppercase, so letter - 'A' lands in 0–25; for example, 'H' maps to
                // slot 7.
                if (!letterUsed[letter - 'A']) {
                    tmp.add("" + letter);
                    letterUsed[letter - 'A'] = true;
                }
            }
        }

        // Collected paths are walked from last to first and each is inserted at index 0, so they
        // end up at the top in collectList order: [a, b, c] gives a, b, c.
        final ArrayList<String> collectList = CollectStore.getInstance()
                .getCollectList();
        for (int i = collectList.size() - 1; i > -1; --i) {
            SongItem item = new SongItem();
            item.path = collectList.get(i);

            String[] nameItems = AppUtil.getFileName(item.path, false).split("-");
            if (nameItems.length > 0) {
                item.name = nameItems[0];
            }
            if (nameItems.length > 1) {
                item.singer = nameItems[1];
            }
            // Collected items are inserted after the sort, so the "*" key never moves them.
            item.pinyin = "*";

            songItems.add(0, item);
        }
        if (collectList.size() > 0) {
            // Only the first collected row is marked as a section start; "*" is then put in front
            // of the index labels.
            songItems.get(0).isSectionStart = true;
            tmp.add(0, "*");
        }

        // Converts the labels to the array that the index view receives in refreshList.
        letters = new String[tmp.size()];
        letters = tmp.toArray(letters);
    }

    private void initViews() {
        // Treats the clicked view id as row * 10 + op: id 50 gives row 5 with op 0 and opens that
        // song, id 51 gives op 1 and opens the menu, and other op values do nothing.
        final View.OnClickListener onListener = new View.OnClickListener() {
            public void onClick(View view) {
                int id = view.getId();
                int row = id / 10;
                final int op = id % 10;
                if (op == 0) {
                    AppUtil.showToast(activity, "" + row);
                    if (listView.getAdapter() == songAdapter) {
                        Intent it = new Intent(activity, FreedomPlayEasyActivity.class);
                        it.putExtra("songPath", songItems.get(row).path);
                        activity.overridePendingTransition(0, 0);
                        activity.startActivity(it);
                    }
                }
                if (op == 1) {
                    Intent intent = new Intent(activity, MenuActivity.class);
                    String[] buttonNames = new String[]{"删除"};
                    intent.putExtra("buttonName", buttonNames);
                    // Request code 1 matches case 1 in onActivityResult; starting the activity
                    // from the fragment routes the result back to this fragment.
                    startActivityForResult(intent, 1);
                }
            }
        };

        letterIndexView = (LetterIndexView) findViewById(R.id.letterIndexView1);
        letterIndexView.setTextViewDialog((TextView) findViewById(R.id.textView1));
        letterIndexView.setLetters(letters);

        listView = (PullToRefreshListView) findViewById(R.id.listView1);
        songAdapter = new LocalSongAdapter(activity, songItems);
        songAdapter.setListener(onListener);
        listView.setAdapter(songAdapter);

        listView.setOnItemClickListener(onItemClickListener);
        letterIndexView.setUpdateListView(new LetterIndexView.UpdateListViewListener() {

            public void onLetterSelected(String letter) {
                // The section is looked up by the first character of the tapped label, and -1
                // means there is no matching row, so the selection is left unchanged.
                int position = songAdapter.getPositionForSection(letter.charAt(0));
                if (position != -1) {
                    ((ListView) listView.getRefreshableView()).setSelection(position);
                }
            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                // 滑动listView，同步滚动右侧边栏
                int section = songAdapter.getSectionForPosition(firstVisibleItem);
                if (section != -1) {
                    letterIndexView.setSelectedSection(section);
                }
            }
        });

        // An empty default means no refresh has been recorded yet, so the library's default label
        // stays.
        String label = PrefsManager.getInstance().getString("LocalSongListFragment"
                + ":LastRefreshTime", "");
        if (!label.equals("")) {
            listView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
        }

        listView.setOnRefreshListener(new PullToRefreshBase
                .OnRefreshListener<ListView>() {
            /**
             * 下拉刷新执行的方法
             */
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // The refresh time is shown at once and saved under the same key, so a new view
                // can show it again.
                String label = DateUtils.formatDateTime(activity.getApplicationContext(),
                        System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                PrefsManager.getInstance().putString("LocalSongListFragment"
                        + ":LastRefreshTime", label);
                // Reloads 100 ms later on the handler's thread rather than inside the refresh
                // callback.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        refreshList();
                    }
                }, 100);
            }
        });
        // The list cannot be scrolled while the refresh is running.
        listView.setScrollingWhileRefreshingEnabled(false);
    }


    private final AdapterView.OnItemClickListener onItemClickListener =
            new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    // Subtracts one because the pull-to-refresh list counts its header row, so
                    // list position 1 maps to songItems[0].
                    final int organizedPosition = position - 1;
                    if (listView.getAdapter() == songAdapter) {
                        // 选择列表项后的相应操作
                        Intent it = new Intent(activity, FreedomPlayEasyActivity.class);
                        it.putExtra("songPath", songItems.get(organizedPosition).path);
                        activity.overridePendingTransition(0, 0);
                        activity.startActivity(it);
                    }
                }
            };

    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case 1: {
                // 获取用户删除操作
                if (resultCode == Activity.RESULT_OK) {
                    // Any id other than the -1 default only shows a toast; no file or list entry
                    // is changed here.
                    int id = intent.getIntExtra("id", -1);
                    if (id != -1) {
                        AppUtil.showToast(activity, "删除");
                    }
                }
                break;
            }
        }
    }

    /**
     * A fixed list of ten song titles, exposed as a public static constant.
     */
    public static final String[] presetSongs = {"海阔天空", "传奇", "蓝莲花",
            "老男孩", "没那么简单", "南山南", "情非得已", "我的歌声里",
            "小酒窝", "星月神话"};
}
