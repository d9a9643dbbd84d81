/*
 * Shows the songs of one album and plays or downloads the one the user taps. The album id, title
 * and detail come from the starting intent, and the cover comes from the static albumCover, which
 * the caller sets before starting the activity. A worker thread fetches the album's songs as JSON
 * into songArray, and the list rows are then built on the UI thread in the same order. A tap
 * resolves the row back to its JSON entry in currentSong. playOrDownloadCurrent then opens the
 * player on an existing local file, or downloads, extracts and renames the song's archive on a
 * single background thread before playing it.
 */
package com.renralin.music.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.renralin.music.R;
import com.renralin.music.adapter.SongListAdapter;
import com.renralin.music.adapter.SongItem;
import com.renralin.music.fragment.LocalSongListFragment2;
import com.renralin.music.util.StoragePaths;
import com.renralin.music.util.AppUtil;
import com.renralin.music.util.net.AdviceSender;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SongAlbumActivity extends BaseActivity
{
	/**
	 * Static so another screen can hand over an already decoded cover before starting this
	 * activity; onDestroy drops the reference again.
	 */
	public static Bitmap albumCover;
	private TextView albumTitleView;
	private TextView albumDetailView;
	private ImageView albumCoverView;
	private ListView songListView;
	private SongListAdapter songAdapter;
	private List<SongItem> songItems = new ArrayList<>();
	/**
	 * Rows are appended to songItems in the same order as this array, so a list position indexes
	 * it directly.
	 */
	private JSONArray songArray;
	private Context context = this;
	/**
	 * Written by the click listener just before playOrDownloadCurrent runs, then read again by the
	 * download thread.
	 */
	private JSONObject currentSong;
	/**
	 * Keeps downloads to one at a time: playOrDownloadCurrent returns early while this thread is
	 * still alive.
	 */
	private Thread downloadThread;
	/**
	 * Written by showStatus and read by toastRunnable on the UI thread.
	 */
	private String statusMessage;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		AppUtil.initWindow(this);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.activity_song_album);
		initViews();
		loadSongs();
	}

	private void loadSongs()
	{
		// -1 is the default for a missing extra; in that case the activity closes without loading
		// anything.
		int albumID = getIntent().getIntExtra("albumID", -1);
		if (albumID == -1)
		{
			finish();
			return;
		}
		Thread thread = new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						int id = getIntent().getIntExtra("albumID", -1);
						AdviceSender sendAdvice = AdviceSender.getInstance();
						// The network request runs on this worker thread, never on the UI thread.
						String res = sendAdvice.getSongFromAlbum(id);
						songArray = new JSONArray(res);
						// Building rows happens on the UI thread because songItems backs the
						// adapter.
						Runnable runnable = new Runnable()
						{
							@Override
							public void run()
							{
								try
								{
									for (int i = 0;i < songArray.length();i++)
									{
										JSONObject songJSON = songArray.getJSONObject(i);
										SongItem song = new SongItem();
										song.name = songJSON.getString("name");
										song.author = songJSON.getString("author");
										songItems.add(song);
										songAdapter.notifyDataSetChanged();
									}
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
		thread.start();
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
				// view IDs encode the list position times ten plus the action type
				int viewID = v.getId();
				// Example: a view id of 52 gives position 5 and type 2, which is ignored; only
				// type 0 selects a song.
				int position = viewID / 10;
				int type = viewID % 10;
				if (type == 0)
				{
					try
					{
						// The position indexes songArray directly because rows follow its order.
						currentSong = songArray.getJSONObject(position);
						playOrDownloadCurrent();
					}
					catch (JSONException e)
					{
						e.printStackTrace();
					}
				}
			}
		};
		songListView = (ListView) findViewById(R.id.listView1);
		albumTitleView = (TextView) findViewById(R.id.album_title);
		albumDetailView = (TextView) findViewById(R.id.album_detail);
		albumCoverView = (ImageView) findViewById(R.id.imageView1);
		String albumTitle = getIntent().getStringExtra("albumTitle");
		// The key is spelled exactly as the list screen writes it; both sides must match.
		String albumDetail = getIntent().getStringExtra("ablumDetail");
		// The cover may still be null if the list screen had not attached one yet.
		if (albumCover != null)
		{
			albumCoverView.setImageBitmap(albumCover);
		}
		albumTitleView.setText(albumTitle);
		albumDetailView.setText(albumDetail);
		songAdapter = new SongListAdapter(context, songItems);
		songListView.setAdapter(songAdapter);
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

	private void playSong(String songName)
	{
		Intent intent = new Intent(context, FreedomPlayEasyActivity.class);
		// Example: for the name "A-B" the path is songDir/A-B.txt, and it becomes songDir/A-B.txt2
		// when the first file is missing; the second path is not checked.
		String songPath = StoragePaths.getSongDir() + "/" + songName + ".txt";
		File songFile = new File(songPath);
		if (!songFile.exists())
		{
			songPath = songPath + "2";
		}
		intent.putExtra("songPath", songPath);
		overridePendingTransition(0, 0);
		startActivity(intent);
	}

	private void playOrDownloadCurrent()
	{
		// A tap during a running download is ignored, and currentSong has already been replaced by
		// then.
		if (downloadThread != null && downloadThread.isAlive())
		{
			return;
		}
		try
		{
			// The name-author form is the same one the download thread passes to replaceFileName
			// and playSong, so a finished download is found here on the next tap.
			String songFileName = currentSong.getString("name") + "-" + currentSong.getString("author");
			String songPath = StoragePaths.getSongDir() + "/" + songFileName + ".txt";
			File songFile = new File(songPath);
			if (songFile.exists())
			{
				Intent intent = new Intent(context, FreedomPlayEasyActivity.class);
				intent.putExtra("songPath", songPath);
				overridePendingTransition(0, 0);
				startActivity(intent);
				return;
			}
			else
			{
				File songFile2 = new File(songPath + "2");
				if (songFile2.exists())
				{
					Intent intent = new Intent(context, FreedomPlayEasyActivity.class);
					intent.putExtra("songPath", songPath + "2");
					overridePendingTransition(0, 0);
					startActivity(intent);
					return;
				}
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		// Reached when neither the .txt nor the .txt2 file exists, or when reading the JSON fields
		// failed.
		downloadThread = new Thread(new Runnable() {
				@Override
				public void run()
				{	
					try {
						showStatus("开始下载...");
						String songFileName = currentSong.getString("name") + "-" + currentSong.getString("author");
						String songUrl = currentSong.getString("url");
						// The archive goes into the download directory, while its extracted
						// contents go into the song directory.
						String savePath = StoragePaths.getDownloadDir() + "/" + songFileName + ".rar";
						boolean download = AppUtil.downloadFile(songUrl, savePath, null);
						if (download)
						{
							ArrayList<String> songPaths = new ArrayList<>();
							// songPaths is filled with the paths of the extracted files, and the
							// loop below renames each one.
							AppUtil.extractArchive(savePath, StoragePaths.getSongDir(), null, songPaths);
							for (int i = 0; i < songPaths.size(); ++i)
							{
								File song = new File(songPaths.get(i));
								// Each extracted file is renamed through AppUtil.replaceFileName
								// with songFileName as the new name.
								song.renameTo(new File(AppUtil.replaceFileName(song.getPath(), songFileName)));
							}
						}
						else
						{
							showStatus("下载失败！");
							return;
						}
						// This call starts the player from the background thread, after the files
						// have been extracted and renamed.
						playSong(songFileName);
						showStatus("下载成功！");
						// Tells the local song list that it has to reload its contents.
						LocalSongListFragment2.needsRefresh = true;
					} catch (Exception e)
					{
						e.printStackTrace();
						showStatus("下载失败！");
					}
				} 
			});
		downloadThread.setName("歌曲下载线程");
		downloadThread.start();
	}
	
	private void showStatus(String status)
	{
		statusMessage = status;
		// Toasts have to be shown from the UI thread, so the message is passed through the
		// statusMessage field.
		runOnUiThread(toastRunnable);
	}
	
	private Runnable toastRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			AppUtil.showToast(context, statusMessage);
		}
	};
}
