/*
 * Builds a scrollable song page from two sources: songs collected locally, and song categories
 * fetched from a remote API or, when that fetch fails, read from cache files. After the view is
 * created, a background thread loads the categories and their songs. It then posts work to the UI
 * thread that rebuilds the collected-song rows at index 2 of the list container and appends one
 * header plus song rows per category. Each clickable row gets an id that encodes its section and
 * position. One shared click listener decodes that id to open a category, play a local file, or
 * start a download through UnrarActivity, whose result comes back in onActivityResult.
 */
package com.renralin.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renralin.activity.DrumPlayActivity2;
import com.renralin.activity.FreedomPlayEasyActivity;
import com.renralin.activity.SongAlbumListActivity;
import com.renralin.activity.SongClassfiyActivity2;
import com.renralin.music.R;
import com.renralin.server.BluetoothService;
import com.renralin.util.CollectTools;
import com.renralin.util.CommonUtils;
import com.renralin.util.StoragePaths;
import com.renralin.util.UnrarActivity;
import com.renralin.util.net.SqlApiClient;
import com.renralin.util.net.StatReporter;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetSongListFragment2 extends Fragment {
	private View rootView;
	private View headView;
	private View moreButton;
	private LinearLayout listContainer;
	private SwipeRefreshLayout refreshLayout;
	private Activity activity;
	private JSONArray categoryArray;
	private String categoryJson;
	/**
	 * Parallel to categoryArray: entry i holds the songs of category i, or stays null when that
	 * category's fetch failed or its cached text is absent.
	 */
	private JSONArray[] songArrays;
	/**
	 * Raw JSON text of each entry in songArrays, written to and read back from NetSong.cache.
	 */
	private String[] songJsons;
	private Bitmap[] bitmaps = new Bitmap[3];
	/**
	 * Collected songs parsed from the collect list, indexed by the same position that each collect
	 * row uses as its id.
	 */
	private JSONObject[] collectSongs = null;
	/**
	 * Number of collected songs plus 2, from which resetCollectSection works out how many rows the
	 * collect section occupies; 2 means the section is empty or not built yet.
	 */
	public int collectCount = 2;
	public static boolean needRefresh = false; // 为true时在onResume中重置收藏列表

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
		rootView = inflater.inflate(R.layout.fragment_net_song2, container,
				false);
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (needRefresh) {
			resetCollectSection();
			needRefresh = false;
		}
	}
	/**
	 * 重置收藏列表
	 * */
	private void resetCollectSection() {
		// Rows to remove are one per collected song plus the header, and none when the section is
		// empty. For example, with 3 collected songs collectCount is 5, so number becomes 3, then
		// 4, and four views are removed at index 2.
		int number = this.collectCount;
		number -= 2;
		if (number > 0) {
			number += 1;
		}
		// Each removal shifts the later rows up, so index 2 is removed repeatedly and the first
		// two children of the container are never touched.
		while (number > 0) {
			listContainer.removeViewAt(2);
			number--;
		}
		addCollectSection();
	}

	/**
	 * 从本地收藏列表加载收藏歌曲列表
	 * */
	private void addCollectSection() {
		try {
			ArrayList<String> collectList = CollectTools.getInstance()
					.getCollectList();
			// Set before the empty check, so an empty collection leaves collectCount at 2 and the
			// next resetCollectSection removes nothing.
			collectCount = collectList.size() + 2;
			// 如果收藏列表为空，直接返回
			if (collectList.size() == 0)
				return;
			JSONObject[] songs = new JSONObject[collectList.size()];
			for (int i = 0; i < songs.length; i++) {
				// Each collect entry is a JSON string; a malformed one throws, and the catch below
				// stops building the section part way.
				songs[i] = new JSONObject(collectList.get(i));
			}
			this.collectSongs = songs;
			// Throwaway parent so that inflate can produce layout params; the views are attached
			// to listContainer instead.
			ViewGroup parent = new LinearLayout(activity);
			LayoutInflater inflater = LayoutInflater.from(activity);
			View view = inflater.inflate(R.layout.common_songs_item_head,
					parent, false);
			view.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT));
			((TextView) view.findViewById(R.id.textView1)).setText("收藏");
			view.findViewById(R.id.textView2).setVisibility(View.INVISIBLE);
			// The header goes right after the two fixed children, so the collect section sits
			// above any category rows already appended.
			listContainer.addView(view, 2);
			View moreTextView = view.findViewById(R.id.textView2);
			// Id 0 keeps the hidden header link inside the collect range of the click decoding,
			// where id / 100 == 0.
			moreTextView.setId(0);
			moreTextView.setOnClickListener(itemClickListener);
			for (int j = 0; j < songs.length; j++) {
				view = inflater.inflate(R.layout.list_item_song2, parent,
						false);
				view.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
						LayoutParams.WRAP_CONTENT));
				// Song j goes to index 3 + j below the header, and its clickable item gets id j,
				// which the listener uses to index both collectSongs and the collect path list.
				listContainer.addView(view, 3 + j);
				((TextView) view.findViewById(R.id.songName)).setText(songs[j]
						.getString("name"));
				String authorname = songs[j].getString("author");
				if (!("".equals(authorname))) {
					((TextView) view.findViewById(R.id.singer)).setText(authorname);
				}
				View itemView = view.findViewById(R.id.item);
				itemView.setId(j);
				itemView.setOnClickListener(itemClickListener);
				View operateView = view.findViewById(R.id.song_operate);
				// A hot value of 0 hides the operate icon for this row.
				if (songs[j].getInt("hot") == 0) {
					operateView.setVisibility(View.INVISIBLE);
				}
				String url = songs[j].getString("img_url");
				// URLs of five characters or fewer count as absent, so the row keeps its default
				// image.
				if (url.length() > 5) {
					Uri uri = Uri.parse(url);
					SimpleDraweeView imageView = (SimpleDraweeView) view
							.findViewById(R.id.image);
					imageView.setImageURI(uri);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 加载远程歌曲列表，如果没有网络则加载本地缓存歌单
	 * */
	private void loadRemoteSongs() {
		// Network and cache reads run off the UI thread, and all view work is posted back through
		// updateUi.
		new Thread(new Runnable() {

			public void run() {
				try {
					final Runnable updateUi = new Runnable() {
						public void run() {
							try {
								// Rebuilds the collect rows first so they stay between the fixed
								// children and the category rows appended below.
								resetCollectSection();
								ViewGroup parent = new LinearLayout(activity);
								LayoutInflater inflater = LayoutInflater
										.from(NetSongListFragment2.this.activity);
								// 为每个歌曲类别添加标题和歌曲条目
								for (int i = 0; i < categoryArray.length(); i++) {
									View temp = inflater.inflate(
											R.layout.common_songs_item_head, parent,
											false);
									temp.setLayoutParams(new LayoutParams(
											LayoutParams.MATCH_PARENT,
											LayoutParams.WRAP_CONTENT));
									((TextView) temp.findViewById(R.id.textView1))
											.setText(categoryArray.getJSONObject(i)
													.getString("tag"));
									listContainer.addView(temp);
									View moreTextView = temp
											.findViewById(R.id.textView2);
									// The more link of category i gets id 100 * (i + 1), for
									// example 200 for the second category.
									moreTextView.setId(100 * (i + 1));
									moreTextView.setOnClickListener(itemClickListener);
									// A null entry, from a failed fetch or missing cache text,
									// leaves the category with only its header.
									for (int j = 0; songArrays[i] != null && j < songArrays[i].length(); j++) {
										temp = inflater.inflate(
												R.layout.list_item_song2, parent, false);
										temp.setLayoutParams(new LayoutParams(
												LayoutParams.MATCH_PARENT,
												LayoutParams.WRAP_CONTENT));
										listContainer.addView(temp);
										((TextView) temp.findViewById(R.id.songName))
												.setText(songArrays[i].getJSONObject(j)
														.getString("name"));
										String authorname = songArrays[i]
												.getJSONObject(j).getString("author");
										if (!("".equals(authorname))) {
											((TextView) temp.findViewById(R.id.singer))
													.setText(authorname);
										}
										View itemView = temp.findViewById(R.id.item);
										// Song j of category i gets id 100 * (i + 1) + (j + 1), so
										// the second song of the second category is 202. The + 1
										// keeps song ids apart from the more link, whose remainder
										// is 0; the scheme holds while a category has at most 99
										// songs.
										itemView.setId(100 * (i + 1) + (j + 1));
										itemView.setOnClickListener(itemClickListener);
										temp.findViewById(R.id.song_operate)
												.setVisibility(View.INVISIBLE);
										// A hot value of 10000 marks a top song, shown with a
										// coloured 20sp name and no singer line.
										if (songArrays[i].getJSONObject(j).getInt(
												"hot") == 10000) {
											((TextView) temp.findViewById(R.id.songName))
													.setTextColor(getResources().getColor(
															R.color.top_song_color));
											((TextView) temp.findViewById(R.id.songName))
													.setTextSize(
															TypedValue.COMPLEX_UNIT_SP,
															20);
											((TextView) temp.findViewById(R.id.singer))
													.setVisibility(View.GONE);
										}
										String url = songArrays[i].getJSONObject(j)
												.getString("img_url");
										if (url.length() > 5) {
											Uri uri = Uri.parse(url);
											SimpleDraweeView imageView = (SimpleDraweeView) temp
													.findViewById(R.id.image);
											// Decodes the cover resized to 120 x 120 and passes
											// the view's previous controller so it can be reused.
											ImageRequest request = ImageRequestBuilder.newBuilderWithSource(uri)
													.setResizeOptions(new ResizeOptions(120, 120)).build();
											imageView.setController(com.facebook.drawee.backends.pipeline.Fresco
													.newDraweeControllerBuilder().setUri(uri).setImageRequest(request)
													.setOldController(imageView.getController()).build());
										}
									}
									refreshLayout.setRefreshing(false);
								}
							} catch (Exception e) {
								e.printStackTrace();
								refreshLayout.setRefreshing(false);
							}
						}
					};

					// Requests the category rows with id 30 to 32 in ascending order; a null reply
					// means the network fetch failed and the cache branch runs instead.
					String response = SqlApiClient.getInstance().getData(
							"SELECT * FROM ae_song_tags WHERE id>=30 AND id<=32 ORDER BY id ASC");
					if (response != null) { //从网络获取数据成功
						categoryArray = new JSONArray(response);
						categoryJson = response;
						if (categoryArray != null) {
							songArrays = new JSONArray[categoryArray.length()];
							songJsons = new String[categoryArray.length()];
							for (int i = 0; i < categoryArray.length(); i++) {
								response = null;
								// A failing song fetch for one category is swallowed, leaving its
								// slot null while the remaining categories still load.
								try {
									response = SqlApiClient.getInstance().getSong(
											categoryArray.getJSONObject(i).getInt(
													"id"), 0, 10);
								} catch (Exception e) {
								}
								if (response != null) {
									songArrays[i] = new JSONArray(response);
									songJsons[i] = response;
								}
							}
						}
						// 保存缓存
						SqlApiClient
								.storeData(categoryJson, "NetSongCategory.cache");
						// Both cache files are overwritten on every successful fetch, so the
						// offline branch shows the last successful result.
						SqlApiClient.storeData(songJsons, "NetSong.cache");
						activity.runOnUiThread(updateUi);
					} else { //从网络获取数据失败
						// 读缓存数据
						response = (String) SqlApiClient
								.readData("NetSongCategory.cache");
						// Offline path, where readData results are cast back to the stored String
						// and String[]; cache content that cannot be parsed throws, and the outer
						// catch shows the failure toast.
						categoryJson = response;
						categoryArray = new JSONArray(response);
						if (categoryArray != null) {
							songArrays = new JSONArray[categoryArray.length()];
							songJsons = new String[categoryArray.length()];
							for (int i = 0; i < categoryArray.length(); i++) {
								songJsons = (String[]) SqlApiClient
										.readData("NetSong.cache");
								// Cached entry i is paired with category i purely by position.
								response = songJsons[i];
								if (response != null) {
									songArrays[i] = new JSONArray(response);
								}
							}

						}
						activity.runOnUiThread(updateUi);
					}
				} catch (Exception e) {
					e.printStackTrace();
					activity.runOnUiThread(new Runnable() {
						public void run() {
							CommonUtils.showToast(activity, "加载失败，请检查网络设置");
							refreshLayout.setRefreshing(false);
						}
					});
				}
			}
		}).start();
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		// initViews must run first, because loadRemoteSongs and its UI runnable use listContainer
		// and refreshLayout.
		initViews();
		refreshLayout.setRefreshing(true);
		loadRemoteSongs();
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
		for (int i = 0; i < bitmaps.length; i++) {
			if (bitmaps[i] != null) {
				bitmaps[i].recycle();
				bitmaps[i] = null;
			}
		}
	}

	/**
	 * Decodes the ids set when the rows were built: 0 to 99 is the collect section, 100 * (c + 1)
	 * is the more link of category c, and 100 * (c + 1) + (s + 1) is song s of category c.
	 */
	private View.OnClickListener itemClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			try {
				int viewId = v.getId();
				// 收藏歌曲条目区域
				if (viewId / 100 == 0) { // 收藏的歌曲
					currentSong = collectSongs[viewId];
					currentTag = "收藏";
					try {
						StatReporter.getInstance().reportSongStatAsync(
								currentSong.getInt("id"), false, true, true);
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
					// The collect path list is indexed in step with the collect list. If the file
					// is missing, the ".txt2" variant is tried. If neither exists, the entry is
					// dropped from the collection and the rows are rebuilt.
					String path = CollectTools.getInstance().getCollectPath()
							.get(viewId);
					if (new File(path).exists()) {
						startPlayer(activity, path, currentSong);
					} else if (new File(path + "2").exists()) {
						startPlayer(activity, path + "2", currentSong);
					} else {
						CollectTools.getInstance().removeCollect(path);
						CollectTools.getInstance().commit();
						resetCollectSection();
					}
					return;
				}
				// Removes the first hundred so the quotient becomes the category index; for
				// example, 200 becomes 100, with remainder 0 and category 1.
				viewId -= 100;
				if (viewId % 100 == 0) { // 点击了更多
					// 跳到指定的分类列表中
					try {
						Intent intent = new Intent(activity,
								SongClassfiyActivity2.class);
						// After the shift, viewId / 100 is the category index; the intent carries
						// that category's id, cover url and tag.
						JSONObject category = categoryArray.getJSONObject(viewId / 100);
						intent.putExtra("classifyID", category.getInt("id"));
						intent.putExtra("coverUrl", category.getString("url"));
						intent.putExtra("title", category.getString("tag"));
						startActivity(intent);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					// Undoes the + 1: 202 becomes 102 and then 101, which selects category 1, song
					// 1.
					viewId -= 1;
					currentSong = songArrays[viewId / 100].getJSONObject(viewId
							% 100);
					try {
						StatReporter.getInstance().reportSongStatAsync(
								currentSong.getInt("id"), false, false, true);
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
					currentTag = categoryArray.getJSONObject(viewId / 100)
							.getString("tag");
					// currentSong and currentTag are kept so that onActivityResult can play the
					// song once its download finishes.
					downloadAndPlay(getActivity(), currentTag, currentSong);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	/**
	 * Last song clicked and its folder tag, shared between the click listener and
	 * onActivityResult.
	 */
	private JSONObject currentSong;
	private String currentTag;

	/**
	 * 初始化歌曲列表界面布局
	 * */
	private void initViews() {
		View.OnClickListener clickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 更多按钮点击事件响应
				Intent intent = new Intent(activity, SongAlbumListActivity.class);
				startActivity(intent);
			}
		};
		headView = findChildView(R.id.song_head1);
		// The more link in the fixed head opens the album list.
		moreButton = headView.findViewById(R.id.textView2);
		moreButton.setOnClickListener(clickListener);
		listContainer = (LinearLayout) findChildView(R.id.LinearLayout1);
		refreshLayout = (SwipeRefreshLayout) findChildView(R.id.refresh_layout);
		findChildView(R.id.new_play).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						// Opens the drum screen only while the Bluetooth service reports a
						// connection; otherwise it shows a toast and returns.
						if (BluetoothService.getInstance().getState() != BluetoothService.STATE_CONNECTED) {
							CommonUtils.showToast(activity,
									getString(R.string.pick_not_ready));
							return;
						}
						startActivity(new Intent(activity, DrumPlayActivity2.class));
					}
				});
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				CommonUtils.showToast(activity, "正在刷新，请稍后...");
				// 清空列表视图
				while (listContainer.getChildCount() > 2) {
					listContainer.removeViewAt(listContainer.getChildCount() - 1);
				}
				// With every row past the first two removed, resetting collectCount to 2 makes the
				// resetCollectSection call during the reload remove nothing before it rebuilds.
				collectCount = 2;
				loadRemoteSongs();
			}
		});
	}

	/**
	 * 播放已下载的歌曲
	 * 
	 * @param fileName 要播放的歌曲的文件名
	 * @param dirName 文件所在的文件夹名
	 * @param songJson 歌曲的数据json
	 * */
	public static void playCachedSong(Activity activity, String fileName, String dirName,
			JSONObject songJson) {
		// Both checks confine the file to the song root: a dirName or fileName that resolves
		// outside it, for example through "..", makes the method return without playing.
		String songDir = StoragePaths.getSongRootPath() + "/" + dirName;
		String path = songDir + "/" + fileName + ".txt";
		if (!isInsideDir(StoragePaths.getSongRootPath(), songDir)
				|| !isInsideDir(songDir, path)) {
			return;
		}
		if (!(new File(path)).exists()) {
			// Falls back to the .txt2 name without checking that it exists, and startPlayer
			// receives the path either way.
			path = path + "2";
		}
		startPlayer(activity, path, songJson);
	}

	/**
	 * Static, so only one download runs at a time across all callers.
	 */
	private static Thread downloadThread;

	/**
	 * Returns true only when the song file already exists and playback started. It returns false
	 * when a download is still running, the path check fails, a JSON field is missing, or a new
	 * download was started.
	 */
	public static boolean downloadAndPlay(final Activity activity,
			final String tag, final JSONObject songJson) {
		if (downloadThread != null && downloadThread.isAlive()) {
			return false;
		}
		final String fileName;
		try {
			// The file name is name-author-id, for example Song-Singer-12, and the file is stored
			// under the tag folder with a .txt or .txt2 extension.
			fileName = songJson.getString("name") + "-"
					+ songJson.getString("author") + "-" + songJson.getInt("id");
			String songDir = StoragePaths.getSongRootPath() + "/" + tag;
			String path = songDir + "/" + fileName + ".txt";
			if (!isInsideDir(StoragePaths.getSongRootPath(), songDir)
					|| !isInsideDir(songDir, path)) {
				showToast(activity, "下载失败！");
				return false;
			}
			if (new File(path).exists()) {
				startPlayer(activity, path, songJson);
				return true;
			} else if (new File(path + "2").exists()) {
				startPlayer(activity, path + "2", songJson);
				return true;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			showToast(activity, "下载失败！");
			return false;
		}
		// The thread only posts a toast and starts UnrarActivity for a result with request code 1,
		// passing the source url, target folder and file name.
		downloadThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					showToast(activity, "开始下载...");
					final String sourceUrl = songJson.getString("url");
					final String localPath = StoragePaths.getSongRootPath() + "/" + tag;
					Intent intent = new Intent();
					intent.putExtra("srcRarPath", sourceUrl);
					intent.putExtra("dstDirectoryPath", localPath);
					intent.putExtra("fileName", fileName);
					intent.setClass(activity, UnrarActivity.class);
					activity.startActivityForResult(intent, 1);
				} catch (Exception e) {
					e.printStackTrace();
					showToast(activity, "下载失败！");
				}
			}
		});
		downloadThread.setName("歌曲下载线程");
		downloadThread.start();
		return false;
	}

	/**
	 * True only when the canonical target lies strictly below baseDir. The added separator stops
	 * /root/songs from matching /root/songs2/x, and the base itself does not count as inside. A
	 * path that cannot be canonicalized counts as outside.
	 */
	private static boolean isInsideDir(String baseDir, String path) {
		try {
			String base = new File(baseDir).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * 启动播放指定的歌曲
	 * */
	public static void startPlayer(Activity activity, String filePath,
			JSONObject songJson) {
		// The song path and the song JSON, as text, are passed to the player as extras.
		Intent intent = new Intent(activity, FreedomPlayEasyActivity.class);
		intent.putExtra("songPath", filePath);
		intent.putExtra("songJson", songJson.toString());
		activity.overridePendingTransition(0, 0);
		activity.startActivity(intent);
	}

	/**
	 * 封装Toast显示
	 * */
	public static void showToast(final Activity activity, final String msg) {
		// Posts to the UI thread, so the static helpers can call it from the download thread.
		activity.runOnUiThread(new Runnable() {
			public void run() {
				CommonUtils.showToast(activity, msg);
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1 matches the UnrarActivity start in downloadAndPlay.
		if (requestCode == 1) {
			if (resultCode == Activity.RESULT_OK) {
				// On success, the returned file name is played from the folder of the last clicked
				// tag, and LocalSongListFragment2.needRefresh is set.
				String fileName = data.getStringExtra("fileName");
				playCachedSong(getActivity(), fileName, currentTag, currentSong);
				showToast(getActivity(), "下载成功！");
				LocalSongListFragment2.needRefresh = true;
				// Ends the process whose id the result carries under myPid.
				int mPid = data.getIntExtra("myPid", 0);
				android.os.Process.killProcess(mPid);
			}
			if (resultCode == Activity.RESULT_CANCELED) {
				// On cancel, the message carried by the result is shown in a toast.
				String msg = data.getStringExtra("msg");
				Toast.makeText(getActivity(), "失败:" + msg, Toast.LENGTH_SHORT).show();
				int mPid = data.getIntExtra("myPid", 0);
				android.os.Process.killProcess(mPid);
			}
		}
	}
}
