/*
 * Binds song rows with name, singer, cover image and an optional tag badge, and passes row clicks
 * with their position to an optional listener.
 */
package com.renralin.music.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;

import com.renralin.music.R;
import com.renralin.music.bean.SongItemBean;
import com.renralin.music.listener.OnItemClickListener;
import com.renralin.music.util.ImageLoader;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

public class IndexAdapter extends BaseAdapter<SongItemBean> {
	private OnItemClickListener listener;

	public void setOnItemClickListener(OnItemClickListener listener) {
		this.listener = listener;
	}

	public IndexAdapter(Context context, List<SongItemBean> items) {
		super(context, R.layout.item_index_song, items);
	}

	@Override
	public void bindItem(BaseHolder holder, SongItemBean item, final int position) {
		holder.setText2(R.id.song_name, item.name);
		holder.setText2(R.id.singer, item.author);
		ImageLoader.load(holder.<SimpleDraweeView>findView(R.id.song_img),
				item.img_url);
		LinearLayout linearTips = holder.findView(R.id.linear_tips);
		// Both branches set visibility because holders are reused; without the GONE branch a
		// recycled row would keep an earlier song's tag.
		if (!TextUtils.isEmpty(item.appTag)) {
			linearTips.setVisibility(View.VISIBLE);
			holder.setText2(R.id.index_song_tag, item.appTag);
		} else {
			linearTips.setVisibility(View.GONE);
		}
		// The listener receives the position captured at bind time; rows bound before
		// setOnItemClickListener get no click handler until they are bound again.
		if (listener != null)
			holder.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					listener.onItemClick(v, position);
				}
			});
	}

}
