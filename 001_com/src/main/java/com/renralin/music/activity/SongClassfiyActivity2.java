/*
 * Shows the songs of one classification tag as a paged list with a letter side bar. A load thread
 * first asks the server for the song count to work out pageCount. It then fetches a starred batch,
 * which is added under "☆" on the UI thread, and a Semaphore makes it wait until that has
 * happened. After that it fetches the first regular page, whose songs are grouped by the pinyin
 * initial of their names. Scrolling to the bottom starts a new thread for the next page, and pages
 * keeps every fetched JSON batch so that a tapped position can be mapped back to its song. Online
 * state comes from a ConnectionObserver that is registered only between onResume and onPause.
 */
package com.renralin.music.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Process;
import android.util.SparseIntArray;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import cc.solart.wave.WaveSideBarView;

import com.renralin.music.R;
import com.renralin.music.adapter.SongClassifyAdapter;
import com.renralin.music.adapter.SongItem;
import com.renralin.music.fragment.LocalSongListFragment2;
import com.renralin.music.fragment.NetSongListFragment2;
import com.renralin.music.util.StoragePaths;
import com.renralin.music.util.AppUtil;
import com.renralin.music.util.net.AdviceSender;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SongClassfiyActivity2 extends BaseAppCompatActivity
{
	private ListView songListView;
	private SongClassifyAdapter songAdapter;
	private HanyuPinyinOutputFormat pinyinFormat;
	private WaveSideBarView sideBar;
	/**
	 * Regular page size; a tapped position past the starred batch is mapped back through this same
	 * size.
	 */
	private final int pageSize = 30;
	private final int firstPageCount = 10;
	/**
	 * 30 - 10 = 20; this is passed with firstPageCount to getSong when fetching the starred batch.
	 */
	private final int firstPageOffset = pageSize - firstPageCount;
	private List<SongItem> songItems = new ArrayList<>();
	private Context context = this;
	private JSONObject currentSong;
	private JSONArray pageSongs;
	/**
	 * Entry 0 is the starred batch, and entry k for k ≥ 1 is server page k-1; list rows follow the
	 * same order.
	 */
	private ArrayList<JSONArray> pages = new ArrayList<>();
	/**
	 * 1-based; the server page index sent with a request is currentPage - 1.
	 */
	private int currentPage = 1;
	private int pageCount = 1;
	private int currentTag = 0;
	private boolean online = true;
	private com.renralin.music.network.ConnectionObserver networkListener;
	/**
	 * First character of the last appended song's letter, 0 before any song. It carries over
	 * between pages, so a letter that continues onto a new page is not marked a second time.
	 */
	private char currentLetter = 0;
	/**
	 * Maps a letter character to the list position of the first song carrying that letter.
	 */
	private SparseIntArray letterPositions = new SparseIntArray();
	/**
	 * The loader that is currently running or last ran; a new page starts only when it is no
	 * longer alive.
	 */
	private Thread loadThread;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.activity_song_classify_list2);
		String title = getIntent().getStringExtra("title");
		if (title != null)
		{
			setTitle(title);
		}
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		initViews();
		loadFirstPages();
		networkListener = new com.renralin.music.network.ConnectionObserver()
		{
			@Override
			public void onNetworkChanged(boolean online, int type)
			{
				SongClassfiyActivity2.this.online = online;
				// While a load is running the adapter is not updated here, because the loading
				// code calls setOnline itself when it finishes.
				if (loadThread != null && !loadThread.isAlive())
				{
					songAdapter.setOnline(online);
				}
			}
		};
	}

	private void appendSongs(String symbol) throws JSONException
	{
		for (int i = 0;i < pageSongs.length();i++)
		{
			JSONObject songJSON = pageSongs.getJSONObject(i);
			SongItem song = new SongItem();
			song.name = songJSON.getString("name");
			song.author = songJSON.getString("author");
			song.id = songJSON.getInt("id");
			song.tag = songJSON.getInt("tag");
			song.imgUrl = songJSON.getString("img_url");
			if (symbol == null)
			{
				// getPinyinInitial returns a whole syllable such as "ZHONG", or "#"; only its
				// first character is used for grouping.
				song.letter = getPinyinInitial(song.name);
			}
			else
			{
				song.letter = symbol;
			}
			if (song.letter.charAt(0) == '☆')
			{
				song.isRecommended = true;
			}
			// the first song of each letter shows the letter and is remembered for the side bar
			if (currentLetter != song.letter.charAt(0))
			{
				currentLetter = song.letter.charAt(0);
				song.showLetter = true;
				
				// songItems.size() is the index this song is about to take.
				letterPositions.put(currentLetter, songItems.size());
			}
			songItems.add(song);
		}
		songAdapter.setOnline(online);
	}
	private void refreshSongs() throws JSONException
	{
		appendSongs(null);
	}
	
	private void bindScrollListener()
	{
		songListView.setOnScrollListener(new AbsListView.OnScrollListener()
			{
				@Override
				public void onScrollStateChanged(AbsListView view, int state)
				{
					if (state == AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
					{
						// Only when scrolling has stopped and the last row is visible.
						if (view.getLastVisiblePosition() == view.getCount() - 1)
						{
							loadNextPage();
						}
					}
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
				{}
			});
	}
	private void loadFirstPages()
	{
		int classifyID = getIntent().getIntExtra("classifyID", -1);
		if (classifyID == -1)
		{
			finish();
			return;
		}
		loadThread = new Thread(new Runnable()
			{
				// Starts with no permits, so acquire blocks until runnable1 releases one.
				Semaphore semaphore = new Semaphore(0);
				Runnable runnable1 = new Runnable()
				{
					@Override
					public void run()
					{
						try
						{
							appendSongs("☆");
						}
						catch (Exception e)
						{e.printStackTrace();}
						// Released outside the try block, so the worker is never left waiting if
						// appendSongs throws.
						semaphore.release();
					}
				};
				Runnable runnable2 = new Runnable()
				{
					@Override
					public void run()
					{
						try
						{
							refreshSongs();
							// The scroll listener is attached only after the first page is in, so
							// loadNextPage cannot run before the first load has finished.
							bindScrollListener();
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
				};

				@Override
				public void run()
				{
					try
					{
						int classifyID = getIntent().getIntExtra("classifyID", -1);
						getIntent().getStringExtra("coverUrl");
						AdviceSender sendAdvice = AdviceSender.getInstance();
						String res = sendAdvice.getData("SELECT COUNT(*) FROM ae_song WHERE tag=" + classifyID);
						// The count is read as the text between the first ':' and the next '}'.
						// Example: a response of {"c":45} gives 45.
						int countStart = res.indexOf(':') + 1;
						int countEnd = res.indexOf('}',countStart);
						int songCount = Integer.valueOf(res.substring(countStart, countEnd)).intValue();
						// Ceiling division: 45 songs gives (45 + 29) / 30 = 2 pages, and 0 songs
						// gives 0 pages.
						pageCount = (songCount + pageSize - 1) / pageSize;
						songAdapter.setLastPage(currentPage == pageCount);
						String starredRes = sendAdvice.getSong(classifyID, firstPageCount, firstPageOffset);
						pageSongs = new JSONArray(starredRes);
						pages.add(pageSongs);
						runOnUiThread(runnable1);
						// wait until the starred songs are in the list before adding the first page
						semaphore.acquire();
						String resTmp = sendAdvice.getSongFromTag(classifyID, currentPage - 1);
						pageSongs = new JSONArray(resTmp);
						pages.add(pageSongs);
						runOnUiThread(runnable2);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			});
		loadThread.setName("歌曲加载线程");
		loadThread.start();
	}
	private void loadNextPage()
	{
		// currentPage is advanced on the UI thread before the worker reads it to build its
		// request.
		if (currentPage < pageCount && !loadThread.isAlive())
		{
			currentPage++;
		}
		else
		{
			return;
		}
		loadThread = new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{	
						int classifyID = getIntent().getIntExtra("classifyID", -1);
						AdviceSender sendAdvice = AdviceSender.getInstance();
						String resTmp = sendAdvice.getSongFromTag(classifyID, currentPage - 1);
						pageSongs = new JSONArray(resTmp);
						pages.add(pageSongs);
						Runnable runnable = new Runnable()
						{
							@Override
							public void run()
							{
								try
								{
									refreshSongs();
								
									// Tells the adapter whether this is the last page, so it can
									// show the list's end state.
									if (currentPage < pageCount)
									{
										songAdapter.setLastPage(false);
									}
									else
									{
										songAdapter.setLastPage(true);
									}
									songAdapter.setOnline(online);
								}
								catch (Exception e)
								{
									e.printStackTrace();
								}
							}
						};
						runOnUiThread(runnable);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			});
		loadThread.setName("歌曲加载线程");
		loadThread.start();
	}
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
	}
	
	private String getPinyinInitial(String chinese)
    {
        try
		{
            String[] pinyin = PinyinHelper.toHanyuPinyinStringArray(chinese.charAt(0), pinyinFormat);
            // The library returns null for a character that is not Chinese, which is grouped under
            // "#".
            return pinyin != null ? pinyin[0] : "#";
        }
		catch (BadHanyuPinyinOutputFormatCombination e)
		{
            e.printStackTrace();
        }
        return "#";
    }
    private void scrollToLetter(int c)
    {
        // -1 means no song starts with that letter, and in that case the list does not scroll.
        int position = letterPositions.get(c, -1);
        if (position >= 0)
        {
            // Scrolls so the row sits 8 dp below the top of the list, over 200 ms.
            songListView.smoothScrollToPositionFromTop(position, AppUtil.dpToPx(this, 8), 200);
        }
    }

	private void initViews()
	{
		// Uppercase with no tone marks and ü written as v, so syllables come out as plain
		// uppercase letters.
		pinyinFormat = new HanyuPinyinOutputFormat();
		pinyinFormat.setCaseType(HanyuPinyinCaseType.UPPERCASE);
		pinyinFormat.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		pinyinFormat.setVCharType(HanyuPinyinVCharType.WITH_V);
		SongClassifyAdapter.ItemClickListener listener = new SongClassifyAdapter.ItemClickListener()
		{
			@Override
			public void onItemClick(SongItem song, int position)
			{
				// Songs that are not local cannot be fetched while offline.
				if (!online && !song.isLocal)
				{
					AppUtil.showToast(SongClassfiyActivity2.this, "当前无网络连接");
					return;
				}
				try
				{
					// the first loaded page holds the starred songs, the later ones hold pageSize songs each
					if (position < pages.get(0).length())
					{
						JSONArray firstPage = pages.get(0);
						currentSong = firstPage.getJSONObject(position);
					}
					else
					{
						// Example: if the starred batch holds 10 songs, position 45 becomes 35,
						// which selects pages[35 / 30 + 1] = pages[2] and index 35 % 30 = 5.
						position -= pages.get(0).length();
						JSONArray songArray = pages.get((position / pageSize + 1));
						currentSong = songArray.getJSONObject(position % pageSize);
					}
					// Kept so that playSong can build the path of the tag's subfolder.
					currentTag = currentSong.getInt("tag");
					NetSongListFragment2.downloadSongFromJson(SongClassfiyActivity2.this, currentTag, currentSong);
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
		};
		
		songListView = (ListView) findViewById(R.id.recycler);
		songAdapter = new SongClassifyAdapter(context, songItems);
		sideBar = (WaveSideBarView) findViewById(R.id.side_view);

		songAdapter.setListener(listener);
		songListView.setAdapter(songAdapter);
		songListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id)
				{
				}
			});
		sideBar.setOnTouchLetterChangeListener(new WaveSideBarView.OnTouchLetterChangeListener()
			{

				@Override
				public void onLetterChange(String letter)
				{
					char c = letter.charAt(0);
					scrollToLetter(c);
				}
			});
	}

	public void finishClick(View v)
	{
		finish();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	private void playSong(String songName)
	{
		Intent intent = new Intent(context, FreedomPlayEasyActivity.class);
		// Unlike the album screen, songs are looked up in a subfolder named after the tag, with
		// the same .txt and .txt2 fallback.
		String songPath = StoragePaths.getSongDir() + "/" + currentTag + "/" + songName + ".txt";
		File songFile = new File(songPath);
		if (!songFile.exists())
		{
			songPath = songPath + "2";
		}
		intent.putExtra("songPath", songPath);
		overridePendingTransition(0, 0);
		startActivity(intent);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		final int id = android.R.id.home;
		if (item.getItemId() == id)
		{
			finish();
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only request code 1 with RESULT_OK is handled; data supplies the file name and a process
		// id.
		if (requestCode == 1 && resultCode == Activity.RESULT_OK)
		{
			String songName = data.getStringExtra("fileName");
			playSong(songName);
			NetSongListFragment2.showToastOnUiThread(this, "下载成功！");
			LocalSongListFragment2.needsRefresh = true;
			// A missing myPid extra defaults to 0.
			Process.killProcess(data.getIntExtra("myPid", 0));
		}
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		// Registered here and unregistered in onPause, so network changes are received only while
		// the screen is in the foreground.
		com.renralin.music.network.ConnectionObserver.register(this, networkListener);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		com.renralin.music.network.ConnectionObserver.unregister(this, networkListener);
	}
}
