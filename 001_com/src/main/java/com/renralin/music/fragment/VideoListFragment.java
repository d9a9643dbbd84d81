/*
 * Lists videos in a RecyclerView and fills in their covers one row at a time. loadVideos starts a
 * worker that fetches the video JSON and posts a UI task to add one entry per video. The worker
 * then downloads each cover unless it is already cached, decodes it and posts refreshItemTask to
 * redraw that row. The volatile loading flag passes control back and forth: the worker sets it
 * before each post and spins until the UI thread clears it, so currentIndex isn't overwritten
 * before the redraw runs. onDestroy recycles the covers and empties the list.
 */
package com.renralin.music.fragment;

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

import com.renralin.music.R;
import com.renralin.music.adapter.VideoAdapter;
import com.renralin.music.util.data.AdviceSender;
import com.renralin.music.util.data.VideoCatalog;
import com.renralin.music.util.StoragePaths;
import com.renralin.music.util.AppUtil;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

public class VideoListFragment extends Fragment {

	private Activity activity;
	private View rootView;
	private VideoCatalog videoCatalog;
	RecyclerView recyclerView;
	VideoAdapter adapter;
	private SwipeRefreshLayout refreshLayout;
	private JSONArray videoJson;
	private Thread loader;
	/**
	 * Volatile so the worker's spin loop sees the UI thread's writes.
	 */
	volatile boolean loading = false;
	/**
	 * Written by the worker just before posting refreshItemTask and read by that task on the UI
	 * thread.
	 */
	int currentIndex;
	/**
	 * The list may have been cleared by onDestroy in the meantime, so a row is redrawn only if it
	 * still exists. The worker is released either way.
	 */
	Runnable refreshItemTask = new Runnable() {
		@Override
		public void run() {
			if (currentIndex < videoCatalog.videos.size()) {
				adapter.notifyItemChanged(currentIndex);
			}
			loading = false;
		}
	};

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_net_video, container, false);
		initRecycler();

		return rootView;
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {

		// initRecycler has already run in onCreateView, so refreshLayout and the adapter exist
		// when loading starts.
		loadVideos();
	}

	private View findView(int id) {
		return rootView.findViewById(id);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (videoCatalog.videos != null) {
			for (int i = 0; i < videoCatalog.videos.size(); ++i) {
				// Covers are recycled here, so the entries are cleared right after to keep
				// recycled bitmaps from being drawn.
				Bitmap bitmap = videoCatalog.videos.get(i).cover;
				if (bitmap != null) {
					bitmap.recycle();
				}
			}
			videoCatalog.videos.clear();
		}
	}

	private void initRecycler() {
		videoCatalog = new VideoCatalog();
		recyclerView = (RecyclerView) findView(R.id.rv_vieo_list);
		LinearLayoutManager linearLayoutManager = new LinearLayoutManager(activity);
		linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		recyclerView.setLayoutManager(linearLayoutManager);
		adapter = new VideoAdapter(activity, videoCatalog);
		recyclerView.setAdapter(adapter);
		recyclerView.setItemAnimator(new DefaultItemAnimator());

		refreshLayout = (SwipeRefreshLayout) findView(R.id.refresh_layout);
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh() {
				AppUtil.showToast(activity, "正在刷新，请稍后...");
				// A refresh clears and reloads only when the previous loader has finished;
				// otherwise it just stops the spinner. loader is always set here, because
				// onViewCreated starts a load before any pull can happen.
				if (videoCatalog.videos != null && !loader.isAlive()) {
					videoCatalog.videos.clear();
					adapter.notifyDataSetChanged();
					loadVideos();
				} else {
					refreshLayout.setRefreshing(false);
				}
			}
		});
	}

	private void loadVideos() {
		refreshLayout.setRefreshing(true);
		loader = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String videoJsonStr = AdviceSender.getInstance().getSelectedVideos();
					videoJson = new JSONArray(videoJsonStr);
					// Set before posting the insert task, so the first wait in the cover loop
					// holds until every row has been added.
					loading = true;
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try {
								for (int i = 0; i < videoJson.length(); ++i) {
									JSONObject videoObj = videoJson.getJSONObject(i);
									VideoCatalog.VideoEntry videoEntry = new VideoCatalog.VideoEntry();
									videoEntry.title = videoObj.getString("title");
									videoEntry.subTitle = videoObj.getString("sub_title");
									videoEntry.path = videoObj.getString("path");
									videoEntry.id = videoObj.getInt("id");
									videoCatalog.videos.add(videoEntry);
									adapter.notifyItemInserted(videoCatalog.videos.size() - 1);
								}
								loading = false;
								refreshLayout.setRefreshing(false);
							} catch (Exception e) {
								e.printStackTrace();
								loading = false;
								refreshLayout.setRefreshing(false);
							}
						}
					});
					for (int i = 0; i < videoJson.length(); ++i) {
						String smallImage = videoJson.getJSONObject(i).getString("cover");
						// The cache name comes from the cover URL, so later loads reuse a cover
						// already downloaded.
						String localPath = StoragePaths.getImageDir() + "/" + AppUtil.toCacheFileName(smallImage, true);
						File localFile = new File(localPath);
						if (!localFile.exists()) {
							AppUtil.downloadFile(smallImage, localPath, null);
						}
						// wait until the UI thread has handled the previous update
						while (loading) {
						}
						// Guards against the entries having ended at an unreadable one, or onDestroy
						// having cleared them while the cover was downloading.
						if (i < videoCatalog.videos.size()) {
							Bitmap bitmap = BitmapFactory.decodeFile(localPath);
							if (bitmap == null) {
								// An undecodable file is deleted so the next load downloads it
								// again; the row keeps a null cover.
								localFile.delete();
							}
							videoCatalog.videos.get(i).cover = bitmap;
						}
						// Claims the handoff again before the next redraw is posted;
						// refreshItemTask clears it.
						loading = true;
						currentIndex = i;
						activity.runOnUiThread(refreshItemTask);
					}
				} catch (Exception e) {
					// Fetch or parse errors stop the spinner and show a toast; rows added before
					// the failure stay.
					e.printStackTrace();
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							refreshLayout.setRefreshing(false);
							AppUtil.showToast(activity, "数据加载失败，请检查网络设置。");
						}
					});
				}
			}
		});
		loader.start();
	}

	/**
	 * Only stops the adapter's active player; the list is not reloaded.
	 */
	public void refresh() {
		if (adapter != null) {
			adapter.stopActivePlayer();
		}
	}
}
