/*
 * Lists local recordings with cover, file name, duration in seconds, and share and delete buttons.
 * Row taps and delete taps are only forwarded by position to listeners set by the owning screen.
 * Sharing is handled here: shareRecord uploads the recording file, reads the stored id back from
 * the upload response, and calls the share helper with a link built from that id. The activity
 * passed in is kept for the share helper and for toasts.
 */
package com.renralin.music.ui.adapter;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;

import com.renralin.music.R;
import com.renralin.music.base.listener.OnItemClickListener;
import com.renralin.music.base.listener.OnItemDeleteClickListener;
import com.renralin.music.bean.BaseBean;
import com.renralin.music.bean.LocalRecordBean;
import com.renralin.music.bean.UploadResultBean;
import com.renralin.music.network.HttpClient;
import com.renralin.music.network.callback.JsonCallback;
import com.renralin.music.network.model.Response;
import com.renralin.music.network.request.PostRequest;
import com.renralin.music.util.ImageLoader;
import com.renralin.music.util.Logger;
import com.renralin.music.util.ShareHelper;
import com.renralin.music.util.ToastUtil;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserRecordAdapter extends BaseAdapter<LocalRecordBean> {


    private OnItemDeleteClickListener deleteClickListener;

    public void setOnItemDeleteClickListener(OnItemDeleteClickListener deleteClickListener) {
        this.deleteClickListener = deleteClickListener;
    }

    private OnItemClickListener itemClickListener;

    public void setOnItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }


    private Activity activity;

    public UserRecordAdapter(Activity activity, List<LocalRecordBean> list) {
        super(activity, R.layout.item_user_record, list);
        this.activity = activity;
    }

    @Override
    public void convert(BaseHolder holder, final LocalRecordBean bean, final int position) {
        ImageLoader.load((SimpleDraweeView) holder.findView(R.id.song_img), bean.img_url);
        final ImageView shareImageView = holder.findView(R.id.local_music_share);

        holder.setText2(R.id.song_name, bean.file_name);
        holder.setText2(R.id.song_time, (bean.time / 1000) + "s");
        holder.itemView.setContentDescription("歌曲" + bean.file_name);

        // Listeners are read at click time, so setting them after binding still takes effect. With
        // none set, taps are ignored.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(view, position);
                }
            }
        });

        shareImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.log("分享的文件名 " + bean.file_name);
                Logger.log("分享的文件路径 " + bean.file_path);
                // The name is used twice later: with ".mp3" appended, as the key into the upload
                // response, and inside the share message.
                shareRecord(bean.file_name, bean.file_path);
            }
        });

        View deleteView = holder.findView(R.id.song_record_delete);
        deleteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (deleteClickListener != null) {
                    // Only the position is reported, and removing the record is left to the
                    // listener.
                    deleteClickListener.onItemDeleteClick(view, position);
                }
            }
        });
    }

    /**
     * 分享录音功能前需要上传到oss服务器
     */
    private void shareRecord(final String fileName, String filePath) {
        // The file is sent as the multipart field "files". Tagging the request with this adapter
        // lets it be cancelled by that tag. fileName is the recording's file_name.
        PostRequest<BaseBean<UploadResultBean>> request = HttpClient.post("http://api.example/api/oss/object/upload/")
                .isMultipart(true).tag(this)
                .params("files", new File(filePath));

        // The callback runs after the upload finishes, and until then the tap gives no feedback
        // from this adapter.
        request.execute(new JsonCallback<BaseBean<UploadResultBean>>() {
            @Override
            public void onSuccess(Response<BaseBean<UploadResultBean>> response) {
                Logger.log("分享音乐上传成功");
                // A response with no body or no data ends silently, with neither a share nor a
                // toast.
                if (response.body() == null || response.body().data == null) {
                    return;
                }
                JsonObject objectsId = response.body().data.objects_id;
                Logger.log("分享音乐分享接口： " + objectsId);
                // Parsing and sharing are in one try block, so an objects_id that Gson cannot read
                // as a map and a failure inside the share helper both end in the retry toast.
                try {
                    // objects_id is read as a map from uploaded file names to stored ids. The
                    // entry for fileName plus ".mp3" forms the shared link under the media host.
                    Map<String, String> idsMap = new Gson().fromJson(objectsId, HashMap.class);
                    // The key is the file name plus ".mp3". For a recording named solo, the id is
                    // looked up under solo.mp3.
                    String targetId = idsMap.get(fileName + ".mp3");
                    Logger.log("分享音乐的objectsId为 " + targetId);
                    ShareHelper.share(
                            activity,
                            "用空气也能弹吉他？",
                            "http://media.example/" + targetId,
                            R.drawable.share_img,
                            "来听一下我用空气演奏的吉他乐曲《" + fileName + "》",
                            "",
                            "record",
                            null);
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastUtil.show(activity, "分享失败请重新分享");
                }
            }

            @Override
            public void onError(Response<BaseBean<UploadResultBean>> response) {
                // The base callback's error handling runs first. After that the adapter only logs,
                // so the user sees no failure message from here.
                super.onError(response);
                Logger.log("上传歌曲文件失败");
            }
        });
    }


}
