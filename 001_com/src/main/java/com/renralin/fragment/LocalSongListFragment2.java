/*
 * Builds a list of the song text files in the song directory, grouped by the uppercase pinyin of
 * each title's first character, with collected songs pinned above them under "*". onCreateView
 * inflates the layout and wires the list, index bar and pull-to-refresh in initViews. It then
 * calls reload(), which fills the songs list and the letters array that the adapter and index bar
 * read. Tapping a row or its play icon opens the player with the file path. Scrolling and the
 * index bar follow each other through the adapter's section lookups, and a pull gesture or the
 * static needRefresh flag rebuilds everything.
 */
package com.renralin.fragment;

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

import com.renralin.activity.FreedomPlayEasyActivity;
import com.renralin.activity.MenuActivity;
import com.renralin.adapter.SongItem;
import com.renralin.adapter.SongListAdapter;
import com.renralin.music.R;
import com.renralin.util.CollectTools;
import com.renralin.util.CommonUtils;
import com.renralin.util.SettingsStore;
import com.renralin.util.StoragePaths;
import com.renralin.view.LetterIndexView;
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

	/** 字符列表 */
	private String[] letters;

	private LetterIndexView letterIndex;
	private PullToRefreshListView listView;

	/**
	 * Bound to the thread that constructs the fragment; used only to defer reload() after a pull.
	 */
	private final Handler handler = new Handler();
	private SongListAdapter songAdapter;
	/**
	 * Handed to SongListAdapter, so adapter rows and the indexes used by the click handlers refer
	 * to this same list.
	 */
	private final ArrayList<SongItem> songs = new ArrayList<SongItem>();

	// 是否需要刷新数据
	public static boolean needRefresh = false;

	// 各字母是否已加入索引（最后一位为"#"）
	private final boolean[] letterUsed = new boolean[27];

	// 默认歌曲
	public static final String[] defaultValues = { "海阔天空", "传奇", "蓝莲花", "老男孩",
			"没那么简单", "南山南", "情非得已", "我的歌声里", "小酒窝", "星月神话", };

	private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// 列表带下拉刷新头，位置需减一
			int index = position - 1;
			// Example: the first song row arrives as position 1 and maps to songs.get(0).
			if (listView.getAdapter() == songAdapter) {
				Intent intent = new Intent(activity, FreedomPlayEasyActivity.class);
				intent.putExtra("songPath", songs.get(index).path);
				activity.overridePendingTransition(0, 0);
				activity.startActivity(intent);
			}
		}
	};

	@Override
	public void onAttach(Activity act) {
		super.onAttach(act);
		// Kept for intents, toasts and the adapter; onAttach runs before onCreateView, so it is
		// set when initViews needs it.
		activity = act;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_local_song2, container,
				false);
		initViews();
		reload();

		return rootView;
	}

	private View findView(int resId) {
		return rootView.findViewById(resId);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Releases the index bar with the view; initViews looks up a fresh one if the view is
		// recreated.
		letterIndex.recycle();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onResume() {
		// Runs before super.onResume(), so the data is rebuilt before the fragment finishes
		// resuming.
		refreshIfNeeded();
		super.onResume();
	}
	
	/**
	 * needRefresh is static, so a flag set anywhere is consumed and cleared by whichever instance
	 * resumes first.
	 */
	public void refreshIfNeeded() {
		if (needRefresh) {
			reload();
			needRefresh = false;
		}
	}
	
	/**
	 * The index bar gets the new letters only after loadSongs() replaces the array, and the
	 * adapter is notified after the rows are rebuilt.
	 */
	public void reload() {
		songAdapter.clearItems();

		loadSongs();

		songAdapter.notifyDataSetChanged();
		letterIndex.setLetters(letters);// 每次切换都要设置字符（因为长度不同）

		listView.onRefreshComplete();
	}

	private void loadSongs() {
		// If the directory still cannot be listed, listFiles returns null and the check below
		// skips file rows.
		File dir = new File(StoragePaths.getSongDir());
		if (!dir.exists()) {
			dir.mkdirs();
		}

		ArrayList<String> letterList = new ArrayList<String>();
		HanyuPinyinOutputFormat outputFormat = new HanyuPinyinOutputFormat();
		outputFormat.setCaseType(HanyuPinyinCaseType.UPPERCASE);
		outputFormat.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		// Gives keys such as "HAI" for 海: uppercase, no tones, ü written as V, so keys start with
		// A–Z.
		outputFormat.setVCharType(HanyuPinyinVCharType.WITH_V);

		File[] txt = dir.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				return filename.endsWith(".txt") || filename.endsWith(".txt2");
			}
		});

		if (txt != null) {
			for (int i = 0; i < txt.length; i++) {
				SongItem item = new SongItem();
				item.path = txt[i].getPath().toString();
				String infoString = CommonUtils.fileNameOf(item.path, false);
				// "海阔天空-Singer" gives title "海阔天空" and singer "Singer"; without "-" only the title
				// is set, and further parts are ignored.
				String[] infoStrings = infoString.split("-");
				if (infoStrings.length > 0) {
					item.name = infoStrings[0];
				}
				if (infoStrings.length > 1) {
					item.singer = infoStrings[1];
				}

				try {
					// Only the first character is converted; for a character with several readings
					// the first one is used.
					String[] pinyinStrings = item.name == null || item.name.length() == 0 ? null
							: PinyinHelper.toHanyuPinyinStringArray(item.name.charAt(0),
									outputFormat);
					if (pinyinStrings != null && pinyinStrings.length > 0) {
						item.sortKey = pinyinStrings[0];
					} else {
						// 非汉字开头，归入"#"
						item.sortKey = "#";
					}
				} catch (BadHanyuPinyinOutputFormatCombination e) {
					e.printStackTrace();
					item.sortKey = "#";
				}

				songs.add(item);
			}
		}

		// "#" sorts before "A", so titles not starting with a Chinese character come first; the
		// sort is stable, so equal keys keep listing order.
		Collections.sort(songs, new Comparator<SongItem>() {
			@Override
			public int compare(SongItem object1, SongItem object2) {
				// 注意，这里是比较拼音排序字段，不是比较歌名
				return object1.sortKey.compareTo(object2.sortKey);
			}
		});

		// 初始化字母使用信息
		for (int i = 0; i < letterUsed.length; i++) {
			// The array is a field reused on every reload, so old flags must be cleared.
			letterUsed[i] = false;
		}
		// 注意，这里不能初始为字母，否则一开始就不会生成列表字母
		int preChar = -1;
		for (int i = 0; i < songs.size(); i++) {
			SongItem item = songs.get(i);
			// A change of first character from the previous row marks a section header.
			int curChar = item.sortKey.charAt(0);
			if (curChar != preChar) {
				item.showLetter = true;
			}
			preChar = curChar;

			if (curChar == '#') {
				if (!letterUsed[26]) {
					letterList.add("#");
					letterUsed[26] = true;
				}
			} else {
				// Example: 'H' - 'A' = 7. Each letter enters letterList once, in sorted order, so
				// the bar matches the list's section order.
				if (!letterUsed[curChar - 'A']) {
					letterList.add("" + (char) curChar);
					letterUsed[curChar - 'A'] = true;
				}
			}
		}

		// 加入收藏信息
		ArrayList<String> collectList = CollectTools.getInstance()
				.getCollectPath();
		// Walking backwards and inserting at index 0 keeps collected songs at the top in
		// collectList order: [a, b] yields a, b, then the files.
		for (int i = collectList.size() - 1; i > -1; i--) {
			SongItem item = new SongItem();
			item.path = collectList.get(i);
			String infoString = CommonUtils.fileNameOf(item.path, false);
			String[] infoStrings = infoString.split("-");
			if (infoStrings.length > 0) {
				item.name = infoStrings[0];
			}
			if (infoStrings.length > 1) {
				item.singer = infoStrings[1];
			}
			// Collected rows skip the pinyin lookup and the sort; "*" is their shared section key.
			item.sortKey = "*";
			songs.add(0, item);
		}
		// Only the first collected row shows a header, and "*" is prepended so the bar starts with
		// that section.
		if (collectList.size() > 0) {
			songs.get(0).showLetter = true;
			letterList.add(0, "*");
		}

		letters = letterList.toArray(new String[letterList.size()]);
	}

	private void initViews() {
		View.OnClickListener iconClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int id = v.getId();
				// Ids encode index*10+action: id 30 plays songs.get(3), id 31 opens the delete
				// menu, other last digits do nothing.
				int selectId = id % 10;
				if (selectId == 0) {
					int index = id / 10;
					CommonUtils.showToast(activity, "" + (id / 10));

					if (listView.getAdapter() == songAdapter) {
						Intent intent = new Intent(activity, FreedomPlayEasyActivity.class);
						intent.putExtra("songPath",
								songs.get(index).path);
						activity.overridePendingTransition(0, 0);
						activity.startActivity(intent);
					}
				}
				if (selectId == 1) {
					Intent intent = new Intent(activity, MenuActivity.class);
					// 需要传入弹窗选择项列表
					String[] buttonName = { "删除" };
					intent.putExtra("buttonName", buttonName);

					// Request code 1 is the one onActivityResult checks.
					startActivityForResult(intent, 1);
				}
			}
		};

		letterIndex = (LetterIndexView) findView(R.id.letterIndexView1);
		letterIndex.setTextViewDialog((TextView) findView(R.id.textView1));
		// letters is still null on first creation; reload() in onCreateView sets the real array
		// right after.
		letterIndex.setLetters(letters);

		listView = (PullToRefreshListView) findView(R.id.listView1);
		songAdapter = new SongListAdapter(activity,
				songs);
		songAdapter.setListener(iconClickListener);

		listView.setAdapter(songAdapter);
		listView.setOnItemClickListener(itemClickListener);

		letterIndex
				.setUpdateListView(new LetterIndexView.OnLetterSelectedListener() {

					@Override
					public void onLetterSelected(String letter) {
						int position = songAdapter.getPositionForSection(letter
								.charAt(0));
						// -1 means no row has that section, so the list is left where it is.
						if (position != -1) {
							listView.getRefreshableView()
									.setSelection(position);
						}
					}
				});

		// 列表滚动时同步索引条中选中的字符
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// The section of the top visible row is highlighted in the bar while scrolling.
				int section = songAdapter.getSectionForPosition(firstVisibleItem);
				if (section != -1) {
					letterIndex.selectLetter(section);
				}
			}
		});

		// 更新上次刷新时间
		String lastRefreshTime = SettingsStore.getInstance().getString("LocalSongListFragment:LastRefreshTime", "");
		// An empty stored value means no pull has happened yet, so the label is left unchanged.
		if (!lastRefreshTime.equals(""))
			listView.getLoadingLayoutProxy().setLastUpdatedLabel(lastRefreshTime);

		// 更新刷新时间
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				String label = DateUtils.formatDateTime(
						activity.getApplicationContext(),
						System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME
								| DateUtils.FORMAT_SHOW_DATE
								| DateUtils.FORMAT_ABBREV_ALL);
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				// 保存刷新时间
				SettingsStore.getInstance().putString("LocalSongListFragment:LastRefreshTime", label);

				// Posting with a 100 ms delay makes reload() and its onRefreshComplete() run after
				// onRefresh returns, not inside it.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						reload();

					}
				}, 100);
			}
		});

		// The list cannot be scrolled while the refresh header is showing.
		listView.setScrollingWhileRefreshingEnabled(false);

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent intentResult) {
		// Only the menu opened with request code 1 and RESULT_OK is handled; a missing "id" extra
		// reads as -1 and is ignored.
		if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
			int id = intentResult.getIntExtra("id", -1);
			if (id != -1) {
				CommonUtils.showToast(activity, "删除");
			}
		}
	}
}
