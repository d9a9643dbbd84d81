/*
 * Fetches the song categories in one POST and shows them in a grid, ordered by the fixed tagNames
 * list rather than by the server's order. initViews first binds an adapter to the tags list.
 * loadTags then requests the data, and buildTagList refills that same list in place and notifies
 * the adapter. Three entries, 收藏, 架子鼓 and 高手, are added locally with their own icons.
 */
package com.renralin.music.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.GridView;

import com.renralin.music.R;
import com.renralin.music.bean.BaseBean;
import com.renralin.music.bean.SongTag;
import com.renralin.music.bean.SongTagClassifyBean;
import com.renralin.music.http.HttpClient;
import com.renralin.music.http.callback.JsonCallback;
import com.renralin.music.http.model.Response;
import com.renralin.music.http.request.PostRequest;
import com.renralin.music.ui.adapter.SongTagAdapter2;
import com.renralin.music.util.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ClassifyActivity extends BaseAppCompatActivity {

    private GridView classifyGrid;
    /**
     * Shared with SongTagAdapter2; it is cleared and refilled but never replaced, so the adapter
     * keeps seeing the same list.
     */
    private List<SongTag> tags;
    private SongTagAdapter2 adapter;
    //流行、经典、高手、抖音、童谣、收藏、KTV、摇滚、架子鼓、电吉他、尤克里里、英文、民谣
    private List<String> tagNames = Arrays.asList("流行", "经典", "高手", "抖音", "童谣", "收藏", "KTV", "摇滚", "架子鼓", "电吉他", "尤克里里", "英文", "民谣");

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_classify);
        initViews();
    }

    private void initViews() {
        classifyGrid = (GridView) findViewById(R.id.classify_grid);
        tags = new ArrayList<>();
        adapter = new SongTagAdapter2(this, tags);
        classifyGrid.setAdapter(adapter);

        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        loadTags();
    }

    private void loadTags() {
        JSONObject object = new JSONObject();
        try {
            // Always the first page: offset 0 with up to 30 tags, and no further pages are
            // requested.
            object.put("type", 1);
            object.put("count", 30);
            object.put("offset", 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        PostRequest request = HttpClient.post("http://api.musicapp.example/music_api/media/pull/class/").upJson(object);
        request.execute(new JsonCallback<BaseBean<SongTagClassifyBean>>() {
            @Override
            public void onSuccess(Response<BaseBean<SongTagClassifyBean>> response) {
                if (response.body() != null && response.body().data != null) {
                    List<SongTag> tagList = response.body().data.song_tags;
                    buildTagList(tagList);
                }
            }

            @Override
            public void onError(Response<BaseBean<SongTagClassifyBean>> response) {
                super.onError(response);
            }
        });
    }

    private void buildTagList(List<SongTag> tagList) {

        tags.clear();
        // An empty server list leaves tags empty, and the local entries are not added either.
        if (tagList.isEmpty()) {
            return;
        }

        // Walks the names in tagNames order, and a local entry comes before any server tag of the
        // same name. Several server tags with one name are all kept, in server order. Example: a
        // server list of 摇滚, 流行, 其他 gives 流行, 高手, 收藏, 摇滚, 架子鼓, and 其他 is dropped.
        for (String tagName : tagNames) {
            if ("收藏".equals(tagName)) {
                tags.add(new SongTag("收藏", R.drawable.grid_collect));
            } else if ("架子鼓".equals(tagName)) {
                tags.add(new SongTag("架子鼓", R.drawable.grid_drum));
            } else if ("高手".equals(tagName)) {
                tags.add(new SongTag("高手", R.drawable.grid_master));
            }
            for (SongTag tag : tagList) {
                if (tagName.equals(tag.tag)) {
                    tags.add(tag);
                }
            }
        }

        //测试曲谱
        if (Logger.debug) {
            SongTag songTag = new SongTag();
            songTag.tag = "曲谱测试（旧）";
            songTag.localId = R.drawable.grid_classics;
            songTag.sid = 35;//曲谱测试
            tags.add(songTag);
        }

        adapter.notifyDataSetChanged();
    }
}
