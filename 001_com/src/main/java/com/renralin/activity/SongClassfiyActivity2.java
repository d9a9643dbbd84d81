/*
 * Shows the songs of one category in pages of 30, loading the next page on a worker thread when
 * scrolling stops at the end of the list. The first load counts the category's songs to get
 * pageCount, then fetches page 0. Each page is kept in pages, and its songs are appended as rows
 * on the UI thread. A tap on a row's action button maps the row back to its page and offset and
 * hands that song to NetSongListFragment2.downloadAndPlay. When a result with request code 1
 * arrives, the downloaded file is played, and the process whose ID came back in the result is
 * killed.
 */
package com.renralin.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Process;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.renralin.adapter.LoadMoreSongAdapter;
import com.renralin.adapter.SongItem;
import com.renralin.fragment.LocalSongListFragment2;
import com.renralin.fragment.NetSongListFragment2;
import com.renralin.music.R;
import com.renralin.util.net.SqlApiClient;
import com.renralin.util.CommonUtils;
import com.renralin.util.StoragePaths;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SongClassfiyActivity2 extends AppCompatActivity
{
	private ListView listView;

	private List<SongItem> songs = new ArrayList<SongItem>();

	private Context context = this;

	private LoadMoreSongAdapter adapter;

	/**
	 * The page just fetched. The UI runnable reads it after being posted.
	 */
	private JSONArray latestPage;

	/**
	 * Entry k holds rows 30k to 30k+29, which the click handler relies on.
	 */
	private ArrayList<JSONArray> pages = new ArrayList<JSONArray>();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		this.setContentView(R.layout.activity_song_classify_list2);
		String title = this.getIntent().getStringExtra("title");
		if (title != null)
			this.setTitle(title);
		// Also used as a subfolder name in playSong and passed to downloadAndPlay.
		classifyTitle = getIntent().getStringExtra("title");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		initViews();
		loadFirstPage();
	}

	/**
	 * One-based. The server request uses pageIndex - 1.
	 */
	private int pageIndex = 1;
	private int pageCount = 1;
	/**
	 * Set on the UI thread and cleared on either a worker thread or the UI thread, so it is
	 * volatile.
	 */
	private volatile boolean loadingPage = false;

	private void loadFirstPage()
	{
		if (this.getIntent().getIntExtra("classifyID", -1) == -1)
		{
			this.finish();
			return;
		}
		new Thread(new Runnable()
		{

			@Override
			public void run()
			{
				try
				{
					int classifyID = SongClassfiyActivity2.this.getIntent().getIntExtra("classifyID", -1);

					SongClassfiyActivity2.this.getIntent().getStringExtra("coverUrl");

					String jsonStr = SqlApiClient.getInstance().getData("SELECT COUNT(*) FROM ae_song WHERE tag=" + classifyID);
					// the count sits between the first ':' and the following '}'; pages hold 30 songs
					int start = jsonStr.indexOf(':') + 1;
					int end = jsonStr.indexOf('}', start);
					// Rounds up, so 61 songs give (61 + 29) / 30 = 3 pages and 60 songs give 2.
					pageCount = (Integer.valueOf(jsonStr.substring(start, end)) + 29) / 30;
					adapter.setNoMore(pageIndex == pageCount);

					jsonStr = SqlApiClient.getInstance().getSongFromClassify(classifyID, pageIndex - 1);

					latestPage = new JSONArray(jsonStr);

					pages.add(latestPage);

					Runnable update = new Runnable()
					{

						@Override
						public void run()
						{
							try
							{
								for (int i = 0; i < latestPage.length(); i++)
								{
									JSONObject song = latestPage.getJSONObject(i);
									SongItem songItem = new SongItem();
									songItem.name = song.getString("name");
									songItem.singer = song.getString("author");
									songItem.imageUrl = song.getString("img_url");
									songs.add(songItem);
									adapter.notifyDataSetChanged();
								}

								// Added only after the first page arrives, so loadNextPage never
								// runs before pageCount is known.
								listView.setOnScrollListener(new AbsListView.OnScrollListener()
								{
									@Override
									public void onScrollStateChanged(
										AbsListView view, int scrollState)
									{
										if (scrollState == SCROLL_STATE_IDLE
											&& view.getLastVisiblePosition() == view.getCount() - 1)
										{
											loadNextPage();
										}
									}

									@Override
									public void onScroll(
										AbsListView view, int firstVisibleItem,
										int visibleItemCount, int totalItemCount)
									{
									}
								});

							}
							catch (Exception e)
							{
								e.printStackTrace();
							}
						}
					};

					SongClassfiyActivity2.this.runOnUiThread(update);

				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}).start();
	}

	private void loadNextPage()
	{
		// Does not go past the last page or start a second request while one is running.
		if (pageIndex < pageCount && !loadingPage)
		{
			loadingPage = true;
			// Incremented before the thread starts, so the worker requests the new page.
			pageIndex++;
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						int classifyID = SongClassfiyActivity2.this.getIntent().getIntExtra("classifyID", -1);
						String jsonStr = SqlApiClient.getInstance().getSongFromClassify(classifyID, pageIndex - 1);
						latestPage = new JSONArray(jsonStr);
						pages.add(latestPage);
						Runnable update = new Runnable()
						{

							@Override
							public void run()
							{
								try
								{
									for (int i = 0; i < latestPage.length(); i++)
									{
										JSONObject song = latestPage.getJSONObject(i);
										SongItem songItem = new SongItem();
										songItem.name = song.getString("name");
										songItem.singer = song.getString("author");
										songItem.imageUrl = song.getString("img_url");
										songs.add(songItem);
										adapter.notifyDataSetChanged();
									}
									// The no-more state is set from the page just loaded.
									if (pageIndex < pageCount)
									{
										adapter.setNoMore(false);
									}
									else
									{
										adapter.setNoMore(true);
									}
									adapter.notifyDataSetChanged();

								}
								catch (Exception e)
								{
									e.printStackTrace();
								}
								// Cleared only after the rows are added, so the next scroll to the
								// end can request the following page.
								loadingPage = false;
							}
						};

						SongClassfiyActivity2.this.runOnUiThread(update);

					}
					catch (Exception e)
					{
						e.printStackTrace();
						// Cleared on failure too, so scrolling can try again later.
						loadingPage = false;
					}
				}
			}).start();

		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
	}

	private void initViews()
	{
		View.OnClickListener listener = new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// view ids encode the row as id / 10 and the action as id % 10
				int id = v.getId();
				int row = id / 10;
				int op = id % 10;
				if (op == 0)
				{
					try
					{
						// For example, row 47 gives page 1 and offset 17.
						JSONArray array = pages.get(row / 30);
						selectedSong = array.getJSONObject(row % 30);
						NetSongListFragment2.downloadAndPlay(SongClassfiyActivity2.this, classifyTitle, selectedSong);
					}
					catch (JSONException e)
					{
						e.printStackTrace();
					}
				}
			}

		};

		listView = (ListView) findViewById(R.id.recycler);

		adapter = new LoadMoreSongAdapter(context, songs);
		adapter.setListener(listener);
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Shows the tapped position as a toast.
				CommonUtils.showToast(SongClassfiyActivity2.this, "" + position);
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

	private String classifyTitle = "";

	private void playSong(String fileName)
	{
		Intent intent = new Intent(context, FreedomPlayEasyActivity.class);
		String path =
			StoragePaths.getSongDir()
				+ "/" + classifyTitle + "/" + fileName + ".txt";
		File file = new File(path);
		if (!file.exists())
		{
			path += "2";
		}

		intent.putExtra("songPath", path);
		intent.putExtra("songJson", selectedSong.toString());
		this.overridePendingTransition(0, 0);
		this.startActivity(intent);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == android.R.id.home)
		{
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	private JSONObject selectedSong;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The result is expected to carry "fileName" and "myPid". If "myPid" is missing, 0 is
		// passed to killProcess.
		if (requestCode == 1 && resultCode == Activity.RESULT_OK)
		{
			String fileName = data.getStringExtra("fileName");
			playSong(fileName);
			NetSongListFragment2.showToast(this, "下载成功！");
			LocalSongListFragment2.needRefresh = true;
			Process.killProcess(data.getIntExtra("myPid", 0));
		}
	}
}
