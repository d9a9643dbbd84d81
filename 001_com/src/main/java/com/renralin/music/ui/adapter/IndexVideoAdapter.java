/*
 * Binds video records to the index video row: the subtitle, a video player prepared with the
 * record's path, the record's cover as the player thumbnail, and a flag image chosen by tag id.
 */
package com.renralin.music.ui.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.renralin.music.R;
import com.renralin.music.bean.VideoItemBean;
import com.renralin.music.util.ImageLoader;
import com.renralin.music.video.JCVideoPlayerStandard;

import java.util.List;

public class IndexVideoAdapter extends BaseAdapter<VideoItemBean> {

    private Context context;

    public IndexVideoAdapter(Context context, List<VideoItemBean> list) {
        super(context, R.layout.item_index_video, list);
        this.context = context;
    }
    
    @Override
    public void convert(BaseHolder holder, VideoItemBean bean, int position) {
        holder.setText2(R.id.item_video_title, bean.sub_title);
        JCVideoPlayerStandard player = holder.findView(R.id.item_video_player);
        // The title, not the displayed subtitle, becomes the row's accessibility description.
        holder.itemView.setContentDescription(bean.title);
        player.setUp(bean.path, 1);
        player.H.setVisibility(View.GONE);
        ImageLoader.load(player.thumbImageView, bean.cover);

        ImageView flagView = holder.findView(R.id.video_flag);
        // Tag 666 shows the fashion badge and 667 the teaching badge. Any other tag clears the
        // image, so a recycled row does not keep an old badge.
        if (bean.tag_id == 666) {
            flagView.setImageDrawable(context.getResources().getDrawable(R.drawable.video_fashion));
        } else if (bean.tag_id == 667) {
            flagView.setImageDrawable(context.getResources().getDrawable(R.drawable.video_teach));
        } else {
            flagView.setImageDrawable(null);
        }
    }
}
