/*
 * Lists the songs of one album and lets the user play each one, downloading and unpacking it first
 * if no local file exists. The caller passes the album ID, title and detail as intent extras and
 * the cover through the static albumCover field. A worker thread fetches the album's songs as a
 * JSON array into songs, and the UI thread turns each entry into a list row. A tap on a row's
 * action button picks the matching entry by row index into selectedSong, and downloadSong either
 * opens an existing file in FreedomPlayEasyActivity or runs a single download thread. That thread
 * fetches and extracts a rar archive, then plays the result. Progress is reported through
 * showMessage, which shares the message field with messageRunnable.
 */
package com.renralin.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.renralin.adapter.SongAdapter;
import com.renralin.adapter.SongItem;
import com.renralin.fragment.LocalSongListFragment2;
import com.renralin.music.R;
import com.renralin.util.net.SqlApiClient;
import com.renralin.util.CommonUtils;
import com.renralin.util.StoragePaths;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SongAlbumActivity extends Activity
{

	private ListView songList;

	/**
	 * Row i of the list is built from songs entry i, and the click handler depends on this to map
	 * a row back to its JSON.
	 */
	private List<SongItem> songItems = new ArrayList<SongItem>();

	private Context context = this;

	private SongAdapter songAdapter;

	private TextView titleView;
	private TextView detailView;
	private ImageView coverView;

	/**
	 * Written on the worker thread and read on the UI thread. Rows exist only after it is set, so
	 * row clicks always find it.
	 */
	private JSONArray songs;

	/**
	 * Set by the album list screen before it starts this activity, and cleared in onDestroy.
	 */
	public static Bitmap albumCover;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		CommonUtils.enterImmersiveMode(this);

		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		this.setContentView(R.layout.activity_song_album);

		initViews();

		loadSongs();
	}

	private void loadSongs()
	{
		// Without an album ID the screen closes before any network request is made.
		if (this.getIntent().getIntExtra("albumID", -1) == -1)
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
					int albumID = SongAlbumActivity.this.getIntent().getIntExtra("albumID", -1);

					String jsonStr = SqlApiClient.getInstance()
							.getSongFromAlbum(albumID);

					songs = new JSONArray(jsonStr);

					Runnable update = new Runnable()
					{

						@Override
						public void run()
						{
							try
							{
								// Every entry needs "name" and "author". A missing key throws
								// JSONException, which ends the loop but keeps the rows already
								// added.
								for (int i = 0; i < songs.length(); i++)
								{
									JSONObject song = songs.getJSONObject(i);
									SongItem songItem = new SongItem();
									songItem.name = song.getString("name");
									songItem.singer = song.getString("author");
									songItems.add(songItem);
									songAdapter.notifyDataSetChanged();
								}
							}
							catch (Exception e)
							{
								e.printStackTrace();
							}
						}
					};

					SongAlbumActivity.this.runOnUiThread(update);

				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}).start();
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
				// For example, id 50 gives row 5 and op 0, so song 5 is downloaded or played. Id
				// 37 gives op 7, which is ignored, because only op 0 does anything.
				int row = id / 10;
				int op = id % 10;
				if (op == 0)
				{
					try
					{
						selectedSong = songs.getJSONObject(row);
						downloadSong();
					}
					catch (JSONException e)
					{
						e.printStackTrace();
					}
				}
			}

		};
		songList = (ListView) findViewById(R.id.listView1);
		titleView = (TextView) findViewById(R.id.album_title);
		detailView = (TextView) findViewById(R.id.album_detail);
		coverView = (ImageView) findViewById(R.id.imageView1);
		String albumTitle = getIntent().getStringExtra("albumTitle");
		// The key is spelled "ablumDetail" here and must match the spelling the sender uses.
		String albumDetail = getIntent().getStringExtra("ablumDetail");

		if (albumCover != null)
		{
			coverView.setImageBitmap(albumCover);
		}

		titleView.setText(albumTitle);
		detailView.setText(albumDetail);

		songAdapter = new SongAdapter(context, songItems);

		songList.setAdapter(songAdapter);
		songAdapter.setListener(listener);
	}

	public void finishClick(View v)
	{
		finish();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		albumCover = null;
	}

	/**
	 * Falls back to the ".txt2" name without checking that this file exists.
	 */
	private void playSong(String fileName)
	{
		Intent intent = new Intent(context, FreedomPlayEasyActivity.class);
		String path = StoragePaths.getSongDir()
				+ "/" + fileName + ".txt";
		File file = new File(path);
		if (!file.exists())
		{
			// The "2" goes at the end of the whole path, so ".../A-B.txt" becomes ".../A-B.txt2".
			path += "2";
		}
		intent.putExtra("songPath", path);
		intent.putExtra("songJson", selectedSong.toString());
		this.overridePendingTransition(0, 0);
		this.startActivity(intent);
	}

	private Thread downloadThread;
	private JSONObject selectedSong;
	private String message;

	private void downloadSong()
	{
		// Only one download runs at a time, and taps made while it is still alive are dropped
		// without any message.
		if (downloadThread != null && downloadThread.isAlive())
			return;
		try
		{
			// Local files are named "name-author", for example "Song-Singer.txt". Either a ".txt"
			// or a ".txt2" file counts as already downloaded.
			final String name = selectedSong.getString("name")
					+ "-" + selectedSong.getString("author");
			String path = StoragePaths.getSongDir()
					+ "/" + name + ".txt";

			File file = new File(path);

			if (file.exists())
			{
				Intent intent = new Intent(context, FreedomPlayEasyActivity.class);
				intent.putExtra("songPath", path);
				intent.putExtra("songJson", selectedSong.toString());
				this.overridePendingTransition(0, 0);
				this.startActivity(intent);
				return;
			}

			File file1 = new File(path + "2");

			if (file1.exists())
			{
				Intent intent = new Intent(context, FreedomPlayEasyActivity.class);
				intent.putExtra("songPath", path + "2");
				intent.putExtra("songJson", selectedSong.toString());
				this.overridePendingTransition(0, 0);
				this.startActivity(intent);
				return;
			}

		}
		catch (JSONException e1)
		{
			// A JSONException falls through to the download thread, which reads the same keys,
			// fails and reports the download as failed.
			e1.printStackTrace();
		}
		downloadThread = new Thread(new Runnable()
		{

			@Override
			public void run()
			{
				try
				{
					showMessage("开始下载...");
					String name = selectedSong.getString("name")
							+ "-" + selectedSong.getString("author");
					String urlString = selectedSong.getString("url");
					String rarPath = StoragePaths.getDownloadDir()
							+ "/" + name + ".rar";
					// Canonical paths must lie inside their directories. A name whose "..", once
					// resolved, leads outside them raises IOException, which the catch below
					// reports as a failed download.
					if (!isInsideDir(StoragePaths.getDownloadDir(), rarPath)
							|| !isInsideDir(StoragePaths.getSongDir(), StoragePaths.getSongDir()
									+ "/" + name + ".txt"))
					{
						throw new IOException("Invalid song name: " + name);
					}
					boolean finished = CommonUtils.downloadFile(urlString, rarPath, null);
					ArrayList<String> fileNames = new ArrayList<String>();
					if (finished)
					{
						// Each extracted file is renamed by replaceFileName using the song name.
						// Targets that resolve outside the song directory are skipped, and the
						// result of renameTo is not checked.
						CommonUtils.extractRarWithList(StoragePaths.getDownloadDir()
								+ "/" + name + ".rar", StoragePaths.getSongDir(), null, fileNames);
						for (int i = 0; i < fileNames.size(); i++)
						{
							File file = new File(fileNames.get(i));
							String newFile = CommonUtils.replaceFileName(file.getPath(), name);
							if (!isInsideDir(StoragePaths.getSongDir(), newFile))
							{
								continue;
							}
							file.renameTo(new File(newFile));
						}
					}
					else
					{
						showMessage("下载失败！");
						return;
					}
					// Runs on the download thread, so the player activity is started from this
					// thread.
					playSong(name);
					showMessage("下载成功！");
					// Tells LocalSongListFragment2 to reload its list.
					LocalSongListFragment2.needRefresh = true;
				}
				catch (Exception e)
				{
					e.printStackTrace();
					showMessage("下载失败！");
				}
			}
		});
		downloadThread.setName("歌曲下载线程");
		downloadThread.start();

	}

	/**
	 * Reads the message field when it runs on the UI thread, not when it is posted.
	 */
	private Runnable messageRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			CommonUtils.showToast(context, message);
		}

	};

	private void showMessage(String message)
	{
		this.message = message;
		this.runOnUiThread(messageRunnable);
	}

	/**
	 * A separator is added to the base, so that "/x/songs" does not match "/x/songsOld/a.txt" by
	 * prefix alone.
	 */
	private static boolean isInsideDir(String baseDir, String path) throws IOException
	{
		String base = new File(baseDir).getCanonicalPath();
		if (!base.endsWith(File.separator))
		{
			base += File.separator;
		}
		return new File(path).getCanonicalPath().startsWith(base);
	}

}
