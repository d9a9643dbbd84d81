/*
 * Binds song records to the index row with name, singer, cover and a spoken description. Tapping
 * the cover records the play and opens the song detail screen, passing the whole record as the
 * "songBean" extra, unless disableClick is set. Tapping the row instead reports its position to
 * the item click listener, if one was set before binding.
 */
package com.renralin.music.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.renralin.music.R;
import com.renralin.music.base.listener.OnItemClickListener;
import com.renralin.music.bean.SongItemBean;
import com.renralin.music.ui.SongDetailActivity;
import com.renralin.music.util.PlayRecorder;
import com.renralin.music.util.ImageLoader;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

public class IndexAdapter extends BaseAdapter<SongItemBean> {

    private Context context;

    /**
     * Public flag checked on every cover tap. While it is true the cover ignores taps, but row
     * clicks still reach the listener.
     */
    public boolean disableClick = false;
    private OnItemClickListener itemClickListener;

    public IndexAdapter(Context context, List<SongItemBean> list) {
        super(context, R.layout.item_index_song, list);
        this.context = context;
    }

    public OnItemClickListener getItemClickListener() {
        return itemClickListener;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    @Override
    public void convert(BaseHolder holder, final SongItemBean item, final int position) {
        holder.setText2(R.id.song_name, item.name);
        holder.setText2(R.id.singer, item.author);
        SimpleDraweeView view = holder.findView(R.id.song_img);
        holder.itemView.setContentDescription("歌曲名" + item.name + "作者" + item.author);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (disableClick) {
                    return;
                }
                // The play is recorded with the song's id, author and name before the detail
                // screen starts.
                PlayRecorder.record(context, item.getId(), item.author, item.name);
                context.startActivity(new Intent(context, SongDetailActivity.class).putExtra("songBean", item));
            }
        });

        ImageLoader.load(view, item.img_url);
        
        // The row listener is attached only when a listener exists at bind time, so one set later
        // applies only to rows bound after it.
        if (itemClickListener != null) {
            holder.setItemOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    itemClickListener.onItemClick(v, position);
                }
            });
        }

    }
}
