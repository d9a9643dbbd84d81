/*
 * Binds song rows grouped by letter, showing a letter header only on the first row holding each
 * letter, and passes row clicks to an optional listener. The letter lookups scan the same list the
 * adapter displays.
 */
package com.renralin.music.adapter;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renralin.music.R;
import com.renralin.music.bean.SongItemBean;
import com.renralin.music.listener.OnItemClickListener;
import com.renralin.music.util.ImageLoader;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

public class SongTagAdapter extends BaseAdapter<SongItemBean> {
	private OnItemClickListener listener;

	public void setOnItemClickListener(OnItemClickListener listener) {
		this.listener = listener;
	}

	public SongTagAdapter(Context context, List<SongItemBean> items) {
		super(context, R.layout.item_song_tag, items);
		tags = items;
	}

	@Override
	public void bindItem(BaseHolder holder, SongItemBean item, final int position) {
		holder.setText2(R.id.song_name, item.name);
		holder.setText2(R.id.singer, item.author);

		ImageLoader.load(holder.<SimpleDraweeView>findView(R.id.song_img),
				item.img_url);

		LinearLayout letterlayout = holder.findView(R.id.letter_layout);
		TextView letter = holder.findView(R.id.letter);

		// Example: letters A, A, B give headers at positions 0 and 2; position 1 finds index 0 for
		// A and hides its header.
		if (position == findPosition(item.letter)) {
			letterlayout.setVisibility(View.VISIBLE);
			letter.setText(item.letter);
		} else
			letterlayout.setVisibility(View.GONE);

		if (listener != null)
			holder.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					listener.onItemClick(v, position);
				}
			});

	}

	private List<SongItemBean> tags;

	/**
	 * Case-insensitive linear scan that returns the first index holding this letter, or -1 when
	 * none does.
	 */
	public int findPosition(String letter) {
		for (int i = 0; i < tags.size(); i++) {
			if (letter.equalsIgnoreCase(tags.get(i).letter))
				return i;
		}
		return -1;
	}

	/**
	 * Compares the upper-cased first character of each item's letter with a character code, so 'B'
	 * (66) finds the first item whose letter starts with b or B; returns -1 when none match.
	 */
	public int findPositionByChar(int character) {
		for (int i = 0; i < tags.size(); i++) {
			if (tags.get(i).letter.toUpperCase().charAt(0) == character)
				return i;
		}
		return -1;
	}

}
