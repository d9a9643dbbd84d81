package com.renralin.music.ui.mode;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.renralin.music.bean.BaseBean;
import com.renralin.music.bean.SongItemBean;
import com.renralin.music.bean.SongTagListBean;
import com.renralin.music.common.listener.OnItemClickListener;
import com.renralin.music.net.HttpClient;
import com.renralin.music.net.callback.Callback;
import com.renralin.music.net.callback.FileCallback;
import com.renralin.music.net.callback.JsonCallback;
import com.renralin.music.net.model.Response;
import com.renralin.music.net.request.PostRequest;
import com.renralin.music.net.utils.FileCacheUtils;
import com.renralin.music.ui.BaseAppCompatActivity;
import com.renralin.music.ui.adapter.IndexAdapter;
import com.renralin.music.util.RarUtils;
import com.renralin.music.util.StorageUtils;
import com.renralin.music.util.ToastUtil2;
import com.renralin.music.view.pull.PullToRefreshListener;
import com.renralin.music.view.pull.PullToRefreshRecyclerView;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Metadata;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KProperty;
import kotlin.text.StringsKt;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONObject;

@Metadata(k = 1, mv = {1, 1, 11}, bv = {1, 0, 2}, d1 = "\0^\n\u0002\u0018\u0002\n\u0002\u0018\u0002\n\u0002\u0018\u0002\n\u0002\b\u0002\n\u0002\u0018\u0002\n\u0002\b\u0006\n\u0002\u0010\u000b\n\0\n\u0002\u0018\u0002\n\u0002\u0018\u0002\n\u0002\u0018\u0002\n\0\n\u0002\u0010\b\n\0\n\u0002\u0018\u0002\n\u0002\b\u0004\n\u0002\u0018\u0002\n\u0002\b\u0006\n\u0002\u0010\u000e\n\0\n\u0002\u0010\u0002\n\u0002\b\u0003\n\u0002\u0018\u0002\n\u0002\b\n\n\u0002\u0018\u0002\n\0\u0018\u00002\u00020\u00012\u00020\u0002B\u0005\u00a2\u0006\u0002\u0010\u0003J\u0018\u0010\u001d\u001a\u00020\f2\u0006\u0010\u001e\u001a\u00020\u000f2\u0006\u0010\u001f\u001a\u00020 H\u0002J\b\u0010!\u001a\u00020\"H\u0002J\b\u0010#\u001a\u00020\"H\u0002J\u0012\u0010$\u001a\u00020\"2\b\u0010%\u001a\u0004\u0018\u00010&H\u0014J\b\u0010'\u001a\u00020\"H\u0016J\b\u0010(\u001a\u00020\"H\u0016J\u001a\u0010)\u001a\u00020\"2\u0006\u0010\u001e\u001a\u00020\u000f2\b\b\u0002\u0010*\u001a\u00020\fH\u0002J(\u0010+\u001a\u00020\"2\u0006\u0010\u001e\u001a\u00020\u000f2\u0006\u0010,\u001a\u00020 2\u0006\u0010-\u001a\u00020 2\u0006\u0010.\u001a\u00020\fH\u0002J\u0010\u0010/\u001a\u00020\"2\u0006\u00100\u001a\u000201H\u0002R#\u0010\u0004\u001a\n \u0006*\u0004\u0018\u00010\u00050\u00058BX\u0082\u0084\u0002\u00a2\u0006\f\n\u0004\b\t\u0010\n\u001a\u0004\b\u0007\u0010\bR\u000e\u0010\u000b\u001a\u00020\fX\u0082\u000e\u00a2\u0006\u0002\n\0R\u001e\u0010\r\u001a\u0012\u0012\u0004\u0012\u00020\u000f0\u000ej\b\u0012\u0004\u0012\u00020\u000f`\u0010X\u0082\u0004\u00a2\u0006\u0002\n\0R\u000e\u0010\u0011\u001a\u00020\u0012X\u0082\u000e\u00a2\u0006\u0002\n\0R\u001b\u0010\u0013\u001a\u00020\u00148BX\u0082\u0084\u0002\u00a2\u0006\f\n\u0004\b\u0017\u0010\n\u001a\u0004\b\u0015\u0010\u0016R#\u0010\u0018\u001a\n \u0006*\u0004\u0018\u00010\u00190\u00198BX\u0082\u0084\u0002\u00a2\u0006\f\n\u0004\b\u001c\u0010\n\u001a\u0004\b\u001a\u0010\u001b\u00a8\u00062", d2 = {"Lcom/renralin/music/ui/mode/MasterSongsActivity;", "Lcom/renralin/music/ui/BaseAppCompatActivity;", "Lcom/renralin/music/view/pull/PullToRefreshListener;", "()V", "emptyView", "Landroid/widget/ImageView;", "kotlin.jvm.PlatformType", "getEmptyView", "()Landroid/widget/ImageView;", "emptyView$delegate", "Lkotlin/Lazy;", "hasNext", "", "mAllSongList", "Ljava/util/ArrayList;", "Lcom/renralin/music/bean/SongItemBean;", "Lkotlin/collections/ArrayList;", "mPageIndex", "", "mSongsAdapter", "Lcom/renralin/music/ui/adapter/IndexAdapter;", "getMSongsAdapter", "()Lcom/renralin/music/ui/adapter/IndexAdapter;", "mSongsAdapter$delegate", "songsListView", "Lcom/renralin/music/view/pull/PullToRefreshRecyclerView;", "getSongsListView", "()Lcom/renralin/music/view/pull/PullToRefreshRecyclerView;", "songsListView$delegate", "findSongPathById", "itemBean", "sourcePath", "", "initView", "", "loadData", "onCreate", "savedInstanceState", "Landroid/os/Bundle;", "onLoadMore", "onRefresh", "openSongActivity", "needDownload", "startUnRar", "dstPath", "fileName", "showMenu", "updateSongAdapter", "songTagListBean", "Lcom/renralin/music/bean/SongTagListBean;", "app_release"})
public final class MasterSongsActivity extends BaseAppCompatActivity implements PullToRefreshListener {
	static final KProperty[] delegatedProperties = { (KProperty)Reflection.property1(new PropertyReference1Impl(Reflection.b(MasterSongsActivity.class), "songsListView", "getSongsListView()Lcom/renralin/music/view/pull/PullToRefreshRecyclerView;")), (KProperty)Reflection.property1(new PropertyReference1Impl(Reflection.b(MasterSongsActivity.class), "emptyView", "getEmptyView()Landroid/widget/ImageView;")), (KProperty)Reflection.property1(new PropertyReference1Impl(Reflection.b(MasterSongsActivity.class), "mSongsAdapter", "getMSongsAdapter()Lcom/renralin/music/ui/adapter/IndexAdapter;")) };
	private HashMap viewCache;
	private final Lazy songsListViewLazy;
	private final Lazy emptyViewLazy;
	private final ArrayList<SongItemBean> mAllSongList;
	private final Lazy songsAdapterLazy;
	private int mPageIndex;
	private boolean hasNext;

	@Override
	public void onRefresh() {
		mPageIndex = 0;
		loadData();
	}

	@Override
	public void onLoadMore() {
		if (hasNext) {
			loadData();
		}
	}

	public MasterSongsActivity() {
		@Metadata(k = 3, mv = {1, 1, 11}, bv = {1, 0, 2}, d1 = "\0\n\n\0\n\u0002\u0018\u0002\n\u0002\b\u0002\u0010\0\u001a\n \u0002*\u0004\u0018\u00010\u00010\u0001H\n\u00a2\u0006\u0002\b\u0003", d2 = {"<anonymous>", "Lcom/renralin/music/view/pull/PullToRefreshRecyclerView;", "kotlin.jvm.PlatformType", "invoke"})
		final class SongsListViewInitializer extends Lambda implements Function0<PullToRefreshRecyclerView> {
			@Override
			public final PullToRefreshRecyclerView invoke() {
				return (PullToRefreshRecyclerView)findViewById(com.renralin.music.R.id.recycler_view);
			}

			SongsListViewInitializer() {
				super(0);
			}
		}

		this.songsListViewLazy = LazyKt.lazy(new SongsListViewInitializer());
		@Metadata(k = 3, mv = {1, 1, 11}, bv = {1, 0, 2}, d1 = "\0\n\n\0\n\u0002\u0018\u0002\n\u0002\b\u0002\u0010\0\u001a\n \u0002*\u0004\u0018\u00010\u00010\u0001H\n\u00a2\u0006\u0002\b\u0003", d2 = {"<anonymous>", "Landroid/widget/ImageView;", "kotlin.jvm.PlatformType", "invoke"})
		final class EmptyViewInitializer extends Lambda implements Function0<ImageView> {
			@Override
			public final ImageView invoke() {
				return (ImageView)findViewById(com.renralin.music.R.id.tag_empty_img);
			}

			EmptyViewInitializer() {
				super(0);
			}
		}

		this.emptyViewLazy = LazyKt.lazy(new EmptyViewInitializer());
		this.mAllSongList = new ArrayList();
		@Metadata(k = 3, mv = {1, 1, 11}, bv = {1, 0, 2}, d1 = "\0\b\n\0\n\u0002\u0018\u0002\n\0\u0010\0\u001a\u00020\u0001H\n\u00a2\u0006\u0002\b\u0002", d2 = {"<anonymous>", "Lcom/renralin/music/ui/adapter/IndexAdapter;", "invoke"})
		final class SongsAdapterInitializer extends Lambda implements Function0<IndexAdapter> {
			@Override
			@NotNull
			public final IndexAdapter invoke() {
				return new IndexAdapter(MasterSongsActivity.this, mAllSongList);
			}

			SongsAdapterInitializer() {
				super(0);
			}
		}

		this.songsAdapterLazy = LazyKt.lazy(new SongsAdapterInitializer());
		this.hasNext = true;
	}

	private final PullToRefreshRecyclerView getSongsListView() {
		Lazy lazy = this.songsListViewLazy;
		KProperty property = delegatedProperties[0];
		return (PullToRefreshRecyclerView)lazy.getValue();
	}

	private final ImageView getEmptyView() {
		Lazy lazy = this.emptyViewLazy;
		KProperty property = delegatedProperties[1];
		return (ImageView)lazy.getValue();
	}

	private final IndexAdapter getMSongsAdapter() {
		Lazy lazy = this.songsAdapterLazy;
		KProperty property = delegatedProperties[2];
		return (IndexAdapter)lazy.getValue();
	}

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(com.renralin.music.R.layout.layout_master_songs);
		this.initView();
		this.loadData();
	}

	private final void initView() {
		((ImageView)this.findViewById(com.renralin.music.R.id.back)).setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View it) {
				onBackPressed();
			}
		});
		LinearLayoutManager manager = new LinearLayoutManager(this);
		manager.setOrientation(LinearLayoutManager.VERTICAL);
		PullToRefreshRecyclerView listView = this.getSongsListView();
		listView.setLayoutManager(manager);
		this.getSongsListView().setLoadingMoreEnabled(true);
		this.getSongsListView().setPullRefreshEnabled(false);
		this.getSongsListView().setOptionEnabled(true);
		this.getSongsListView().setPullToRefreshListener(this);
		this.getMSongsAdapter().disableClick = true;
		listView = this.getSongsListView();
		listView.setAdapter(this.getMSongsAdapter());
		this.getMSongsAdapter().setOnItemClickListener(new OnItemClickListener() {
			@Override
			public final void onItemClick(View view, int position) {
				openSongActivity(mAllSongList.get(position), true);
			}
		});
	}

	private final void openSongActivity(SongItemBean itemBean, boolean needDownload) {
		String sourcePath = StorageUtils.getSongDir() + "/" + itemBean.getId();
		if (!this.findSongPathById(itemBean, sourcePath)) {
			if (needDownload) {
				String url = itemBean.url;
				if (!StringsKt.c(url, "rar", false, 2, (Object)null)) {
					ToastUtil2.show("下载了非RAR文件 " + itemBean.url);
					return;
				}

				HttpClient.get(itemBean.url).execute((Callback)(new FileCallback(StorageUtils.getDownloadDir(), "" + itemBean.getId() + ".rar") {
					@Override
					public void onSuccess(@NotNull Response<File> response) {
						if (response.body() == null) {
							return;
						}

						MasterSongsActivity.openSongFromFile(MasterSongsActivity.this, itemBean, response.body().getAbsolutePath(), "" + itemBean.getId(), true);
					}
				}));
				return;
			}

			ToastUtil2.show("歌曲文件下载失败");
		} else {
			Intent intent = new Intent(this, MusicMasterActivity.class);
			intent.putExtra("key_song_item", (Serializable)itemBean);
			this.startActivity(intent);
		}

	}

	private final boolean findSongPathById(SongItemBean itemBean, String sourcePath) {
		File sourceFile = new File(sourcePath);
		int lastCount = 0;
		if (sourceFile.exists()) {
			String wordTitle = itemBean.name + "-" + itemBean.author + "-高手";
			File[] files = sourceFile.listFiles();
			int fileCount = files.length;

			for (int i = 0; i < fileCount; ++i) {
				File file = files[i];
				if (Intrinsics.areEqual(file.getName(), wordTitle + ".txt") || Intrinsics.areEqual(file.getName(), wordTitle + ".jp") || Intrinsics.areEqual(file.getName(), wordTitle + ".drum") || Intrinsics.areEqual(file.getName(), wordTitle + ".ffjchord")) {
					++lastCount;
				}
			}

			boolean found;
			if (lastCount == 4) {
				found = true;
			} else {
				found = false;
			}

			return found;
		} else {
			return false;
		}
	}

	private final void startUnRar(SongItemBean itemBean, String dstPath, String fileName, boolean showMenu) {
		try {
			RarUtils.unRar(dstPath, StorageUtils.getSongDir() + "/" + itemBean.getId(), new android.widget.SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(@Nullable SeekBar seekBar, int progress, boolean fromUser) {
				}

				@Override
				public void onStartTrackingTouch(@Nullable SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(@Nullable SeekBar seekBar) {
					FileCacheUtils.delete(dstPath);
					handleSongClickStatic(MasterSongsActivity.this, itemBean, false);
				}
			});
		} catch (Exception error) {
			error.printStackTrace();
			ToastUtil2.show("解压文件失败： " + error.getMessage());
		}

	}

	private final void loadData() {
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("type", 1);
			jsonObject.put("count", 30);
			jsonObject.put("offset", mPageIndex * 30);
			jsonObject.put("mode", 1);
			((PostRequest)HttpClient.post("http://api.songs.example/music_api/media/pull_items/").upJson(jsonObject)).execute((Callback)(new JsonCallback<BaseBean<SongTagListBean>>() {
				@Override
				public void onSuccess(@NotNull Response<BaseBean<SongTagListBean>> response) {
					if (response.body() != null && response.body().data != null) {
						if (response.body().data.songs.isEmpty()) {
							ToastUtil2.show("没有更多数据了");
						} else {
							if (mPageIndex > 0) {
								MasterSongsActivity.getSongsListView(MasterSongsActivity.this).setLoadMoreComplete();
							}

							appendSongList(MasterSongsActivity.this, response.body().data);
						}
					}

				}

				@Override
				public void onError(@NotNull Response<BaseBean<SongTagListBean>> response) {
					super.onError(response);
					if (mPageIndex > 0) {
						MasterSongsActivity.getSongsListView(MasterSongsActivity.this).setLoadMoreComplete();
					}

				}
			}));
		} catch (Throwable error) {
			throw sneakyThrow(error);
		}
	}

	private final void updateSongAdapter(SongTagListBean songTagListBean) {
		if (songTagListBean.total == 0) {
			PullToRefreshRecyclerView listView = this.getSongsListView();
			listView.setVisibility(View.GONE);
			ImageView emptyView = this.getEmptyView();
			emptyView.setVisibility(View.VISIBLE);
		} else {
			if (this.mPageIndex == 0) {
				if (songTagListBean.songs != null && !songTagListBean.songs.isEmpty()) {
					this.mAllSongList.clear();
					this.mAllSongList.addAll(songTagListBean.songs);
				} else {
					ImageView emptyView = this.getEmptyView();
					emptyView.setVisibility(View.VISIBLE);
					PullToRefreshRecyclerView listView = this.getSongsListView();
					listView.setVisibility(View.GONE);
				}
			} else {
				this.mAllSongList.addAll(songTagListBean.songs);
			}

			this.hasNext = songTagListBean.HasMore;
			++this.mPageIndex;
			this.getSongsListView().setLoadingMoreEnabled(this.hasNext);
			this.getMSongsAdapter().notifyDataSetChanged();
		}

	}

	public View getCachedView(int id) {
		if (this.viewCache == null) {
			this.viewCache = new HashMap();
		}

		View view = (View)this.viewCache.get(id);
		if (view == null) {
			view = this.findViewById(id);
			this.viewCache.put(id, view);
		}

		return view;
	}

	public void clearViewCache() {
		if (this.viewCache != null) {
			this.viewCache.clear();
		}

	}

	@NotNull
	public static final ArrayList getAllSongList(MasterSongsActivity activity) {
		return activity.mAllSongList;
	}

	public static final void setPageIndex(MasterSongsActivity activity, int pageIndex) {
		activity.mPageIndex = pageIndex;
	}

	public static final void openSongFromFile(MasterSongsActivity activity, @NotNull SongItemBean itemBean, @NotNull String dstPath, @NotNull String fileName, boolean showMenu) {
		activity.startUnRar(itemBean, dstPath, fileName, showMenu);
	}

	public static final void handleSongClickStatic(MasterSongsActivity activity, @NotNull SongItemBean itemBean, boolean needDownload) {
		activity.openSongActivity(itemBean, needDownload);
	}

	public static final void appendSongList(MasterSongsActivity activity, @NotNull SongTagListBean songTagListBean) {
		activity.updateSongAdapter(songTagListBean);
	}

	public static final int getPageIndex(MasterSongsActivity activity) {
		return activity.mPageIndex;
	}

	public static final PullToRefreshRecyclerView getSongsListView(MasterSongsActivity activity) {
		return activity.getSongsListView();
	}

	// Rethrows a checked exception without declaring it.
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
