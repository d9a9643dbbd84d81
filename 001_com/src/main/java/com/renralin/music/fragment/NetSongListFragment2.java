/*
 * Shows a list of collected songs followed by up to one group of songs per category fetched from
 * the server, and plays or downloads the song a row stands for. loadData fetches categories and
 * their songs on a worker thread, or falls back to cache files, then rebuilds two parallel lists
 * on the UI thread: items feeds the adapter, and positions maps each row to {categoryIndex,
 * songIndex}, with -1 as the category for collected songs. A play tap either starts the player on
 * a stored file or launches UnrarActivity, saving currentSong and currentTag first so
 * onActivityResult can play the extracted file. The static helpers at the bottom take an Activity
 * and can be called from other screens.
 */
package com.renralin.music.fragment;

import android.app.Activity;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.renralin.music.R;
import com.renralin.music.activity.DrumPlayActivity2;
import com.renralin.music.activity.FreedomPlayEasyActivity;
import com.renralin.music.activity.SongAlbumListActivity;
import com.renralin.music.activity.SongClassfiyActivity2;
import com.renralin.music.activity.UnrarActivity;
import com.renralin.music.adapter.SongListAdapter2;
import com.renralin.music.adapter.SongItem;
import com.renralin.music.server.DeviceConnection;
import com.renralin.music.util.data.AdviceSender;
import com.renralin.music.util.data.PlayRecorder;
import com.renralin.music.util.CollectStore;
import com.renralin.music.util.StoragePaths;
import com.renralin.music.util.PrefsManager;
import com.renralin.music.util.AppUtil;
import com.renralin.music.util.PlayReport;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetSongListFragment2 extends Fragment {

    /**
     * Public and static, so any class can raise it; onResume rebuilds only the collected section
     * when it is true, then clears it.
     */
    public static boolean needsRefresh;
    private Activity hostActivity;
    private View rootView, headView, headAction;
    private ListView listView;
    private SwipeRefreshLayout refreshLayout;
    private JSONArray categories;
    private String categoriesJson;
    /**
     * Indexed like categories; an entry stays null when that category's songs could not be fetched
     * or were missing from the cache, and appendSongs is skipped for it.
     */
    private JSONArray[] songsByCategory;
    /**
     * Raw JSON strings, one per category, kept so the whole array can be written to and read back
     * from the song cache file.
     */
    private String[] songsJsonByCategory;
    private SongListAdapter2 songListAdapter;
    /**
     * Set when a row is tapped and read again in onActivityResult, so they must describe the song
     * whose download was started; currentTag is -1 for collected songs.
     */
    private JSONObject currentSong;
    private int currentTag;
    private Bitmap[] cachedBitmaps = new Bitmap[3];
    /**
     * Stays at its previous value when the stored collection is empty, because loadCollect returns
     * before assigning it.
     */
    private JSONArray collectArray = null;
    /**
     * items and positions always change together and keep the same length, so row index i in the
     * adapter is looked up as positions.get(i).
     */
    private ArrayList<SongItem> items = new ArrayList<>();
    private ArrayList<int[]> positions = new ArrayList<>();
    private boolean networkAvailable = true;

    /**
     * Static, so one download runs at a time across every instance; downloadSong refuses a new one
     * while this thread is alive.
     */
    private static Thread downloadThread;

    private boolean guideShown = false;
    private View placeholderView = null;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        hostActivity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        guideShown = PrefsManager.getInstance().getBoolean("NetSongListFragment2:isSetGuide", false);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_net_song2, container, false);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (needsRefresh) {
            refreshCollect();
            needsRefresh = false;
        }
    }

    /**
     * playCollectSong assumes CollectStore keeps its path list in the same order as its collect
     * list, since index is used for both. For example, if path ends in a.txt and only a.txt2
     * exists, the second branch plays a.txt2.
     */
    private void playCollectSong(int index) throws IOException, JSONException {
        currentSong = collectArray.getJSONObject(index);
        currentTag = -1;
        try {
            PlayRecorder.getInstance().recordPlay(currentSong.getInt("id"), false, true, true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String path = (String) CollectStore.getInstance().getCollectPath().get(index);
        if (new File(path).exists()) {
            startPlayerWithJson(hostActivity, path, currentSong);
        } else if (new File(path + "2").exists()) {
            startPlayerWithJson(hostActivity, path + "2", currentSong);
        } else {
            // the stored file is gone, so drop it from the collection
            CollectStore.getInstance().removeCollect(path);
            CollectStore.getInstance().commit();
            refreshCollect();
        }

    }

    /**
     * Opens the category screen, passing the category's id, cover url and tag text as extras.
     */
    private void openCategory(int index) throws JSONException {
        Intent intent = new Intent(hostActivity, SongClassfiyActivity2.class);
        JSONObject ele = categories.getJSONObject(index);
        intent.putExtra("classifyID", ele.getInt("id"));
        intent.putExtra("coverUrl", ele.getString("url"));
        intent.putExtra("title", ele.getString("tag"));
        startActivity(intent);
    }

    /**
     * currentTag and currentSong are assigned before the download starts so onActivityResult can
     * find the extracted file under the right tag. A failing report or record is only logged and
     * does not stop playback.
     */
    private void playCategorySong(int categoryIndex, int songIndex) throws JSONException {
        currentSong = songsByCategory[categoryIndex].getJSONObject(songIndex);
        currentTag = currentSong.getInt("tag");
        try {
            int id = currentSong.optInt("id");
            PlayReport.reportPlay(getActivity(),id,currentSong.optString("author"),currentSong.optString("name"));
            PlayRecorder.getInstance().recordPlay(currentSong.getInt("id"), false, false, true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Plays the local copy at once if it exists; otherwise starts a download whose result
        // returns through onActivityResult.
        downloadSongFromJson(getActivity(),currentTag,currentSong);
    }

    private void refreshCollect(){
        // collected songs sit at the head of the list; remove them before reloading
        if(positions.size()>0){
            // Collected rows form a prefix of both lists, so stopping at the first non -1 entry
            // removes exactly that section.
            while (positions.size() > 0 && positions.get(0)[0] == -1){
                positions.remove(0);
                items.remove(0);
            }
        }
        loadCollect();
    }

    /**
     * Converts each song object into a SongItem and records its position; the first item of the
     * group carries the section title. With catIdx -1 the items are inserted at indices 0..n-1, so
     * the collection lands ahead of category rows already present; for example, two collected
     * songs become rows 0 and 1 with positions {-1,0} and {-1,1}. A missing key throws
     * JSONException partway, leaving the rows already added in both lists.
     */
    private void appendSongs(JSONArray songsForCategory, String title, int catIdx, boolean nocheckcollect) throws JSONException {
        for (int j=0;j<songsForCategory.length();j++){
            JSONObject song = songsForCategory.getJSONObject(j);
            SongItem item = new SongItem();
            item.name = song.getString("name");
            item.author = song.getString("author");
            item.id = song.getInt("id");
            item.tag = song.getInt("tag");
            item.imageUrl = song.getString("img_url");
            // A song counts as hot only when its hot value is exactly 10000.
            item.hot = song.getInt("hot") == 10000;
            if (j == 0) {
                item.sectionHead = true;
                item.sectionTitle = title;
                item.noCheckCollect = nocheckcollect;
            }
            int[] pos = new int[]{catIdx, j};
            if (catIdx == -1) {
                items.add(j, item);
                positions.add(j, pos);
            } else {
                items.add(item);
                positions.add(pos);
            }
        }
        songListAdapter.setNetworkAvailable(networkAvailable);
    }

    private void loadCollect(){
        try {
            ArrayList<String> list = CollectStore.getInstance().getCollectList();
            // An empty collection adds no rows but still passes the network state to the adapter.
            if (list.size() == 0){
                songListAdapter.setNetworkAvailable(networkAvailable);
                return;
            }
            JSONArray collectArr = new JSONArray();
            for (int i = 0;i<list.size();i++) {
                // Each stored entry is a JSON object string; one that fails to parse drops the
                // whole collected section through the catch below.
                JSONObject ele = new JSONObject(list.get(i));
                collectArr.put(ele);
            }
            collectArray = collectArr;
            appendSongs(collectArray, "收藏", -1, false);
        }catch (Exception e){e.printStackTrace();}
    }

	/**
	 * The worker thread does the network or cache work, then posts update to the UI thread, which
	 * is the only place items and positions are rebuilt.
	 */
	private void loadData() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
                    // Clears both lists first so a refresh rebuilds everything: collected songs,
                    // then each category in server order.
                    final Runnable update = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                items.clear();
                                positions.clear();
                                loadCollect();
                                for (int i=0;i<categories.length();i++){
                                    String title = categories.getJSONObject(i).getString("tag");
                                    if (songsByCategory[i] != null)
                                        appendSongs(songsByCategory[i], title, i,true);
                                    refreshLayout.setRefreshing(false);
                                }
                            }catch (Exception e){
                                e.printStackTrace();
                                refreshLayout.setRefreshing(false);
                            }
                        }
                    };
					// This local variable shadows the field, which is why the field is always
					// written through NetSongListFragment2.this below.
					String categories = AdviceSender.getInstance().getData
							("SELECT * FROM ae_song_tags WHERE id>=30 AND id<=32 ORDER BY id ASC");
					if (categories != null) {
                        NetSongListFragment2.this.categories = new JSONArray(categories);
                        NetSongListFragment2.this.categoriesJson = categories;
                        NetSongListFragment2.this.songsByCategory = new JSONArray[NetSongListFragment2.this.categories.length()];
                        NetSongListFragment2.this.songsJsonByCategory = new String[NetSongListFragment2.this.categories.length()];
						for (int i = 0;i<NetSongListFragment2.this.categories.length();i++) {
							String songsForCategory = null;
                            try{
                                JSONObject ele = NetSongListFragment2.this.categories.getJSONObject(i);
                                songsForCategory = AdviceSender.getInstance()
                                        .getSong(ele.getInt("id"), 0, 10);
                            }catch (Exception e){}
							if (songsForCategory != null) {
                                NetSongListFragment2.this.songsByCategory[i] = new JSONArray(songsForCategory);
                                NetSongListFragment2.this.songsJsonByCategory[i] = songsForCategory;
							}
						}
                        // Both caches are rewritten on every successful fetch and read back by the
                        // fallback branch below.
                        AdviceSender.storeData(NetSongListFragment2.this.categoriesJson, "NetSongCategory.cache");
                        AdviceSender.storeData(NetSongListFragment2.this.songsJsonByCategory, "NetSong.cache");
						hostActivity.runOnUiThread(update);
					} else {
                        // no response: fall back to the cached lists
                        NetSongListFragment2.this.categoriesJson = (String) AdviceSender.readData("NetSongCategory.cache");
                        NetSongListFragment2.this.categories = new JSONArray(NetSongListFragment2.this.categoriesJson);
                        NetSongListFragment2.this.songsByCategory = new JSONArray[NetSongListFragment2.this.categories.length()];
                        // If the cached data can't be read, cast or parsed, the exception goes to
                        // the outer catch, which shows the load-failure toast and stops the
                        // spinner.
                        NetSongListFragment2.this.songsJsonByCategory = (String[]) AdviceSender.readData("NetSong.cache");
						for (int i = 0;i<NetSongListFragment2.this.categories.length();i++) {
							String songsForCategory = NetSongListFragment2.this.songsJsonByCategory[i];
							if (songsForCategory != null) {
                                NetSongListFragment2.this.songsByCategory[i] = new JSONArray(songsForCategory);
							}
						}
						// Both tasks are posted to the same UI thread queue, so the failure toast
						// shows before the cached rows are drawn.
						hostActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								AppUtil.showToast(hostActivity, "刷新失败，请检查网络设置");
							}
						});
                        hostActivity.runOnUiThread(update);
					}
				} catch (Exception e) {
					e.printStackTrace();
					hostActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							AppUtil.showToast(hostActivity, "加载失败，请检查网络设置");
                            refreshLayout.setRefreshing(false);
                        }
                    });
				}
			}
		}
		).start();
	}

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // initViews must run first: setRefreshing and loadData's update task use refreshLayout and
        // songListAdapter, which it creates.
        initViews();
        refreshLayout.setRefreshing(true);
        loadData();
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
        for (int i = 0; i < cachedBitmaps.length; ++i) {
            if (cachedBitmaps[i] != null) {
                // Recycling frees the pixel memory right away; the slot is nulled so no recycled
                // bitmap is reused.
                cachedBitmaps[i].recycle();
                cachedBitmaps[i] = null;
            }
        }
    }

    private void initViews() {
        View.OnClickListener headClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(hostActivity, SongAlbumListActivity.class);
                startActivity(intent);
            }
        };

        // type 0 plays the song; any other type opens the song's category, which does nothing for
        // collected rows. When there is no network, only songs marked as locally available can be
        // played.
        SongListAdapter2.SongClickListener songClickListener = new SongListAdapter2.SongClickListener() {
            @Override
            public void onSongClick(final SongItem item, int index, int type) {
                try {
                    int[] pos = positions.get(index);
                    if (type == 0) {
                        if (!networkAvailable && !item.localAvailable) {
                            AppUtil.showToast(hostActivity, "无网络连接");
                            return;
                        }
                        if (pos[0] == -1) {
                            playCollectSong(pos[1]);
                        } else {
                            // Only the first song of a category group sends the name and section
                            // title as a usage event.
                            if (item.sectionHead) {
                                HashMap<String, String> map = new HashMap<String, String>();
                                map.put("SongName", item.name);
                                map.put("SongTag", item.sectionTitle);
                                PlayReport.reportEvent(getActivity(), map);
                            }
                            playCategorySong(pos[0], pos[1]);
                        }
                    } else {
                        if (pos[0] >= 0) {
                            openCategory(pos[0]);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    AppUtil.showToast(hostActivity, "出错:" + e.getMessage());
                }
            }
        };
        headView = findView(R.id.song_head1);
        headAction = headView.findViewById(R.id.textView2);
        listView = (ListView) findView(R.id.list);
        headAction.setOnClickListener(headClick);

		refreshLayout = (SwipeRefreshLayout) findView(R.id.refresh_layout);
        // The adapter gets the same items list that appendSongs and refreshCollect edit.
        songListAdapter = new SongListAdapter2(hostActivity, items);
        songListAdapter.setListener(songClickListener);
        listView.setAdapter(songListAdapter);
        findView(R.id.new_play).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a connected device opens the drum screen. Any other state shows the
                // not-ready message.
                if(DeviceConnection.getInstance().getState() != BluetoothProfile.STATE_CONNECTED){
                    AppUtil.showToast(hostActivity, getString(R.string.pick_not_ready));
                }else {
                    Intent intent = new Intent(hostActivity, DrumPlayActivity2.class);
                    startActivity(intent);
                }
            }
        });

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                AppUtil.showToast(hostActivity, "正在刷新，请稍后...");
                // A pull rebuilds the whole list, including the collected section.
                loadData();
            }
        });


    }

    public static void startPlayerWithJson(Activity activity, String path, JSONObject songJson) {
        startPlayer(activity, path, songJson.toString());
    }

    /**
     * Uses the .txt2 variant whenever the .txt file is missing, without checking that the variant
     * exists.
     */
    public static void playLocalSong(Activity activity, String name, int tag, JSONObject songJson) {
        String prefix = StoragePaths.getSongDir() + "/" + tag + "/" + name + ".txt";
        String path = new File(prefix).exists() ? prefix : prefix + "2";
        startPlayerWithJson(activity, path, songJson);
    }

    /**
     * Returns true only when a local copy was found and the player started. It returns false when
     * a download is already running or a new one was just started; in that case the player is
     * opened later by onActivityResult. For example, title Song, artist Ann, id 42 and tag 7 look
     * for songDir/7/Song-Ann-42.txt, then Song-Ann-42.txt2.
     */
    public static boolean downloadSong(final Activity activity, final int tag, String title,
            String artist, final int id, final String srcRarPath, final String jsonSong) {
        if (downloadThread != null && downloadThread.isAlive()) {
            return false;
        }
        final String fileName = title + "-" + artist + "-" + id;
        String prefix = StoragePaths.getSongDir() + "/" + tag + "/" + fileName + ".txt";
        if (new File(prefix).exists()) {
            startPlayer(activity, prefix, jsonSong);
            return true;
        } else if (new File(prefix + "2").exists()) {
            startPlayer(activity, prefix + "2", jsonSong);
            return true;
        } else {
            // The thread only launches UnrarActivity with request code 1, handing it the source
            // path, the tag directory and the base file name to extract into.
            downloadThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        showToastOnUiThread(activity, "开始下载...");
                        Intent intent = new Intent();
                        intent.putExtra("srcRarPath", srcRarPath);
                        intent.putExtra("dstDirectoryPath", StoragePaths.getSongDir() + "/" + tag);
                        intent.putExtra("fileName", fileName);
                        intent.setClass(activity, UnrarActivity.class);
                        activity.startActivityForResult(intent, 1);
                    } catch (Exception e) {
                        e.printStackTrace();
                        showToastOnUiThread(activity, "下载失败！");
                    }
                }
            });
            downloadThread.setName("歌曲下载线程");
            downloadThread.start();
        }
        return false;
    }

    /**
     * Reads name, author, id and url from the song JSON; a missing key shows a toast and returns
     * false instead of downloading.
     */
    public static boolean downloadSongFromJson(Activity activity, int tag, JSONObject songJson) {
        try {
            return downloadSong(activity, tag, songJson.getString("name"), songJson.getString("author"),
                    songJson.getInt("id"), songJson.getString("url"), songJson.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            AppUtil.showToast(activity, "下载失败:" + e.getMessage());
            return false;
        }
    }

    /**
     * songJson is passed on as a string so the player screen receives the full song object.
     */
    public static void startPlayer(Activity activity, String path, String songJson) {
        Intent intent = new Intent(activity, FreedomPlayEasyActivity.class);
        intent.putExtra("songPath", path);
        intent.putExtra("songJson", songJson);
        activity.overridePendingTransition(0, 0);
        activity.startActivity(intent);
    }

    /**
     * Lets worker threads such as the download thread show a toast, which has to be created on the
     * UI thread.
     */
    public static void showToastOnUiThread(final Activity activity, final String message) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AppUtil.showToast(activity, message);
            }
        });
    }

    /**
     * Request code 1 matches the launch in downloadSong. On success it plays the extracted file
     * named in the result, using the tag and song saved when the row was tapped, and raises
     * LocalSongListFragment2.needsRefresh. In both outcomes it then ends the process whose id
     * comes back under myPid.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                playLocalSong(getActivity(), data.getStringExtra("fileName"), currentTag, currentSong);
                showToastOnUiThread(getActivity(), "下载成功！");
                LocalSongListFragment2.needsRefresh = true;
                android.os.Process.killProcess(data.getIntExtra("myPid", 0));
            }
            if (resultCode == Activity.RESULT_CANCELED) {
                Toast.makeText(getActivity(), "失败:" + data.getStringExtra("msg"), Toast.LENGTH_SHORT).show();
                android.os.Process.killProcess(data.getIntExtra("myPid", 0));
            }
        }
    }

    /**
     * subState is not used. The adapter is null until initViews runs, so a state that arrives
     * earlier is only stored and applied when rows are first appended.
     */
    public void setNetworkState(boolean state, int subState) {
        networkAvailable = state;
        if (songListAdapter != null) {
            songListAdapter.setNetworkAvailable(state);
        }
    }
}
