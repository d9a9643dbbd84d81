/*
 * Shows a vertical list of videos in a RecyclerView backed by an ItemList. A loader thread fetches
 * the video list and posts a UI runnable that turns each JSON entry into an item. It then
 * downloads each missing cover into the cover cache, decodes it into the matching item, and posts
 * updateItemRunnable to redraw that row. The volatile itemUpdating flag passes control back and
 * forth: the loader sets it before each post and waits until the UI thread clears it, while
 * currentIndex carries the row number across.
 */
package com.renralin.fragment;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renralin.adapter.VideoAdapter;
import com.renralin.music.R;
import com.renralin.util.CommonUtils;
import com.renralin.util.StoragePaths;
import com.renralin.util.net.ItemList;
import com.renralin.util.net.SqlApiClient;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

public class VideoListFragment extends Fragment {
	private View rootView;
	private Activity activity;
	private SwipeRefreshLayout refreshLayout;
	RecyclerView recyclerView;
	private ItemList videoCache;
	VideoAdapter adapter;
	private JSONArray videoArray;
	private Thread loader;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_net_video, container,
				false);
		// 初始化视图
		initViews();
		return rootView;
	}

	/**
	 * True while a runnable posted by the loader is still pending or running on the UI thread.
	 */
	volatile boolean itemUpdating = false;

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		loadVideos();
	}

	private View findChildView(int id) {
		return rootView.findViewById(id);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Decoded covers are recycled before the items are cleared.
		if (videoCache.items != null) {
			for (int i = 0; i < videoCache.items.size(); i++) {
				Bitmap b = videoCache.items.get(i).image;
				if (b != null) {
					b.recycle();
				}
			}
			videoCache.items.clear();
		}
	}

	/**
	 * 初始化界面内容
	 * */
	private void initViews() {
		// Created here, from onCreateView, so the adapter and onDestroy both have a list to use.
		videoCache = new ItemList();

		recyclerView = (RecyclerView) findChildView(R.id.rv_vieo_list);
		LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
		layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		recyclerView.setLayoutManager(layoutManager);
		adapter = new VideoAdapter(activity, videoCache);
		recyclerView.setAdapter(adapter);
		recyclerView.setItemAnimator(new DefaultItemAnimator());

		refreshLayout = (SwipeRefreshLayout) findChildView(R.id.refresh_layout);
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				CommonUtils.showToast(activity, "正在刷新，请稍后...");
				// 清空列表视图
				if (videoCache.items != null && !loader.isAlive()) {
					videoCache.items.clear();
					adapter.notifyDataSetChanged();
					loadVideos();
				} else {
					// A refresh while the loader thread is still running only turns the indicator
					// off.
					refreshLayout.setRefreshing(false);
				}
			}
		});
	}

	/**
	 * 启动视频数据加载线程
	 * */
	private void loadVideos() {
		// The indicator is set before the thread starts, so each exit path in the thread can clear
		// it.
		refreshLayout.setRefreshing(true);
		loader = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String response = SqlApiClient.getInstance()
							.getSelectedVideos();
					// A reply that is not a JSON array throws here, and the catch shows the
					// failure toast.
					videoArray = new JSONArray(response);
					itemUpdating = true;
					activity.runOnUiThread(new Runnable() {
						public void run() {
							try {
								ItemList.Item item;
								JSONObject json;
								for (int i = 0; i < videoArray.length(); i++) {
									json = videoArray.getJSONObject(i);
									item = new ItemList.Item();
									// Field mapping: title goes to name, sub_title to url, path to
									// author, and id to count.
									item.name = json.getString("title");
									item.url = json.getString("sub_title");
									item.author = json.getString("path");
									item.count = json.getInt("id");
									videoCache.items.add(item);
									adapter.notifyItemInserted(videoCache.items
											.size() - 1);
								}
								itemUpdating = false;
								refreshLayout.setRefreshing(false);
							} catch (Exception e) {
								e.printStackTrace();
								itemUpdating = false;
								refreshLayout.setRefreshing(false);
							}
						}
					});
					// 加载缩略图
					for (int i = 0; i < videoArray.length(); i++) {
						String url = videoArray.getJSONObject(i).getString(
								"cover");
						String path = StoragePaths.getCoverCachePath() + "/"
								+ CommonUtils.fileNameOf(url, true);
						File file = new File(path);
						// Covers are cached by file name and downloaded only when missing.
						if (!file.exists()) {
							CommonUtils.downloadFile(url, path, null);
						}
						// Waits for the UI thread to finish the previously posted runnable before
						// the items are read or changed.
						while (itemUpdating) {
						}
						// The rows end at an unreadable item and onDestroy clears them, so the index
						// is checked first.
						if (i < videoCache.items.size()) {
							Bitmap bitmap = BitmapFactory.decodeFile(path);
							if (bitmap == null) {
								// A cover file that cannot be decoded is deleted so a later load
								// downloads it again, and the item gets a null image.
								file.delete();
							}
							videoCache.items.get(i).image = bitmap;
						}
						itemUpdating = true;
						// Read by updateItemRunnable on the UI thread to pick the row to redraw.
						currentIndex = i;
						activity.runOnUiThread(updateItemRunnable);
					}
				} catch (Exception e) {
					e.printStackTrace();
					activity.runOnUiThread(new Runnable() {
						public void run() {
							refreshLayout.setRefreshing(false);
							CommonUtils.showToast(activity, "数据加载失败，请检查网络设置。");
						}
					});
				}
			}
		});
		loader.start();
	}

	int currentIndex;
	Runnable updateItemRunnable = new Runnable() {
		@Override
		public void run() {
			// The bounds check covers rows removed by a refresh or by onDestroy; the flag is
			// cleared either way so the loader can move on.
			if (currentIndex < videoCache.items.size()) {
				adapter.notifyItemChanged(currentIndex);
			}
			itemUpdating = false;
		}
	};

	/**
	 * 暂停当前正在播放的视频
	 * */
	public void pauseCurrent() {
		// adapter stays null until onCreateView has run.
		if (adapter != null) {
			adapter.pauseCurrent();
		}
	}
}
