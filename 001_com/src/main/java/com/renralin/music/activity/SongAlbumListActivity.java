/*
 * Lists the song albums and opens one of them in SongAlbumActivity. A worker thread fetches the
 * album list as JSON, and the title and count rows are added on the UI thread. The same worker
 * then downloads each cover into the download directory if it is missing and decodes it into
 * covers. It polls until the UI rows exist and, if the counts match, attaches the covers to the
 * rows. A tap passes the title, comment and id as extras and the cover through SongAlbumActivity's
 * static field; this activity owns the bitmaps and recycles them on destroy.
 */
package com.renralin.music.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.renralin.music.R;
import com.renralin.music.adapter.AlbumAdapter;
import com.renralin.music.util.StoragePaths;
import com.renralin.music.util.AppUtil;
import com.renralin.music.util.net.AdviceSender;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class SongAlbumListActivity extends BaseActivity
{
	private ListView listView;
	private AlbumAdapter albumAdapter;
	private List<AlbumAdapter.AlbumItem> albumItems = new ArrayList<>();
	private Context context = this;
	/**
	 * Set by the worker thread; the click handler uses the view id as an index into it.
	 */
	private JSONArray albumArray;
	/**
	 * Decoded covers in album order; an entry is null when decoding fails.
	 */
	private ArrayList<Bitmap> covers = new ArrayList<>();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		AppUtil.initWindow(this);
		setContentView(R.layout.activity_song_album_list);
		loadAlbums();
	}

	public void finishClick(View v)
	{
		finish();
	}

	private void loadAlbums()
	{
		View.OnClickListener listener = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				int id = v.getId();
				try
				{
					Intent intent = new Intent(context, SongAlbumActivity.class);
					intent.putExtra("albumTitle", albumArray.getJSONObject(id).getString("title"));
					intent.putExtra("ablumDetail", albumArray.getJSONObject(id).getString("comment"));
					intent.putExtra("albumID", albumArray.getJSONObject(id).getInt("id"));
					// Guards the index before handing over the cover, which may still be null if
					// covers were not yet attached.
					if (id < albumItems.size())
					{
						SongAlbumActivity.albumCover = albumItems.get(id).cover;
					}
					startActivity(intent);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}	
			}
		};
		listView = (ListView) findViewById(R.id.listView1);
		albumAdapter = new AlbumAdapter(context, albumItems);
		listView.setAdapter(albumAdapter);
		albumAdapter.setListener(listener);
		Thread thread = new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						AdviceSender sendAdvice = AdviceSender.getInstance();
						String res = sendAdvice.getSongAlbumList();
						albumArray = new JSONArray(res);
						runOnUiThread(new Runnable(){
								@Override
								public void run()
								{
									try
									{
										for (int i = 0;i < albumArray.length();i++)
										{
											AlbumAdapter.AlbumItem item = new AlbumAdapter.AlbumItem();
											item.title = albumArray.getJSONObject(i).getString("title");
											item.count = albumArray.getJSONObject(i).getInt("count");
											albumItems.add(item);
											// Runs on the UI thread while the worker continues
											// with the cover downloads.
											albumAdapter.notifyDataSetChanged();
										}
									}
									catch (Exception e)
									{}
								}
							});
						// Counts 100 ms polls while waiting for the UI thread to add all rows.
						int count = 0;
						for (int i = 0; i < albumArray.length(); ++i)
						{
							String imageUrl = albumArray.getJSONObject(i).getString("url");
							// The cached file name comes from the URL, so a cover downloaded
							// earlier is reused instead of fetched again.
							String imagePath  = StoragePaths.getDownloadDir() + "/" + AppUtil.getFileName(imageUrl, true);
							File image = new File(imagePath);
							if (!image.exists())
							{
								AppUtil.downloadFile(imageUrl, imagePath, null);
							}
							covers.add(BitmapFactory.decodeFile(imagePath));
						}
						// wait up to about three seconds for the UI thread to fill the list
						while (albumItems.size() != albumArray.length())
						{
							count++;
							Thread.sleep(100);
							if (count > 30)break;
						}
						// Covers are attached only if the rows appeared in time and every album
						// has a bitmap. Example: if the loop gives up after 31 polls, count is 31
						// and the rows stay without covers.
						if (count < 30 && covers.size() == albumItems.size())
						{
							runOnUiThread(new Runnable() {
									@Override
									public void run()
									{
										try
										{
											for (int i = 0; i < albumItems.size(); ++i)
											{
												albumItems.get(i).cover = covers.get(i);
												albumAdapter.notifyDataSetChanged();
											}
										}
										catch (Exception e)
										{}
									}
								});
						}
					}
					catch (Exception e)
					{}
				}
			});
		thread.start();
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Frees the bitmaps' pixel memory; SongAlbumActivity.albumCover may still point to one of
		// them until that activity clears it.
		for (int i = 0; i < covers.size(); ++i)
		{
			Bitmap cover = covers.get(i);
			if (cover != null)
			{
				cover.recycle();
			}
		}
		covers.clear();
	}
}
