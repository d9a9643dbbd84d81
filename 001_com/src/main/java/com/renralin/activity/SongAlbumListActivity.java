/*
 * Shows the list of song albums and opens SongAlbumActivity for the one tapped. A worker thread
 * fetches the albums as JSON and posts rows with title and popularity to the UI thread. It then
 * downloads any missing cover images into the download directory and decodes them into covers,
 * kept in the same order as albums. Once the rows exist and every album has a covers entry, the
 * covers are attached to the rows. A tap passes title, comment and ID as extras, and the cover
 * through the static SongAlbumActivity.albumCover field.
 */
package com.renralin.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.renralin.adapter.AlbumAdapter;
import com.renralin.adapter.AlbumAdapter.AlbumItem;
import com.renralin.music.R;
import com.renralin.util.net.SqlApiClient;
import com.renralin.util.CommonUtils;
import com.renralin.util.StoragePaths;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class SongAlbumListActivity extends Activity
{
	private ListView albumListView;
	private Context context = this;
	private List<AlbumItem> albumItems = new ArrayList<AlbumItem>();
	private AlbumAdapter adapter;
	private JSONArray albums;

	/**
	 * Index i holds the cover for albums entry i, or null if decoding failed. All of them are
	 * recycled in onDestroy.
	 */
	private ArrayList<Bitmap> covers = new ArrayList<Bitmap>();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		CommonUtils.enterImmersiveMode(this);
		this.setContentView(R.layout.activity_song_album_list);

		loadAlbums();
	}

	public void finishClick(View view)
	{
		this.finish();
	}

	private void loadAlbums()
	{
		View.OnClickListener clickListener = new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// The view id is used directly as the index into albums.
				int index = v.getId();
				try
				{
					Intent intent = new Intent(context, SongAlbumActivity.class);
					intent.putExtra("albumTitle", albums.getJSONObject(index).getString("title"));
					intent.putExtra("ablumDetail", albums.getJSONObject(index).getString("comment"));
					intent.putExtra("albumID", albums.getJSONObject(index).getInt("id"));
					// Covers may still be loading when a row is tapped, so the index is checked
					// before the list is read.
					if (index<covers.size())
					{
						SongAlbumActivity.albumCover = covers.get(index);
					}
					startActivity(intent);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		};
		albumListView = (ListView) findViewById(R.id.listView1);
		adapter = new AlbumAdapter(context, albumItems);
		albumListView.setAdapter(adapter);
		adapter.setListener(clickListener);
		new Thread(new Runnable()
		{

			@Override
			public void run()
			{
				try
				{
					String jsonStr = SqlApiClient.getInstance().getSongAlbumList();
					albums = new JSONArray(jsonStr);
					// Posted before any cover is downloaded, so the rows appear first and gain
					// covers later.
					runOnUiThread(new Runnable()
					{

						@Override
						public void run()
						{
							try
							{
								for (int i = 0; i < albums.length(); i++)
								{
									AlbumItem item = new AlbumAdapter.AlbumItem();
									item.title = albums.getJSONObject(i).getString("title");
									item.popularity = albums.getJSONObject(i).getInt("count");
									albumItems.add(item);
									adapter.notifyDataSetChanged();
								}
							}
							catch (Exception e)
							{

							}
						}
					});

					for (int i = 0; i < albums.length(); i++)
					{
						// The file name comes from the cover URL, and an existing file is reused
						// rather than downloaded again.
						String coverUrl = albums.getJSONObject(i).getString("url");
						String newFile = StoragePaths.getDownloadDir()
								+ "/" + CommonUtils.fileNameOf(coverUrl, true);

						File file = new File(newFile);
						if (!file.exists())
						{
							CommonUtils.downloadFile(coverUrl, newFile, null);
						}

						// A failed decode adds null, which keeps the indices aligned with albums.
						covers.add(BitmapFactory.decodeFile(newFile));
					}

					int count = 0;

					// wait up to about three seconds for the list items to be added on the UI thread
					while (albumItems.size() != albums.length())
					{
						count++;
						Thread.sleep(100);
						if (count > 30)
							break;
					}
					// Covers are attached only if the rows appeared within fewer than 30 polls and
					// each album produced a covers entry.
					if (count < 30)
					{
						if (covers.size() == albumItems.size())
						{
							runOnUiThread(new Runnable()
							{

								@Override
								public void run()
								{
									try
									{
										for (int i = 0; i < albumItems.size(); i++)
										{
											albumItems.get(i).cover = covers.get(i);
											adapter.notifyDataSetChanged();
										}
									}
									catch (Exception e)
									{
									}
								}
							});

						}
					}

				}
				catch (Exception e)
				{

				}
			}
		}).start();

	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Frees the pixel memory of each decoded cover. Null entries from failed decodes are
		// skipped.
		for (int i = 0; i < covers.size(); i++)
		{
			Bitmap temp = covers.get(i);
			if (temp != null)
			{
				temp.recycle();
			}
		}
		covers.clear();
	}
}
