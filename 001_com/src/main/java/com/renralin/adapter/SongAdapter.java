/*
 * Binds SongItems to list_item_song3 rows showing name, singer and, when showLetter is set, an
 * index letter; there are no cover images and no footer. Rows are reused through a holder kept in
 * the view tag. Each row's item and operate views get ids that encode the position, so one click
 * listener serves all rows.
 */
package com.renralin.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renralin.music.R;

import java.util.List;

public class SongAdapter extends BaseAdapter {

    private final Context context;
    private final List<SongItem> songs;
    private final LayoutInflater inflater;
    private View.OnClickListener clickListener;

    public SongAdapter(Context context, List<SongItem> songs) {
        this.context = context;
        this.songs = songs;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return songs.size();
    }

    @Override
    public Object getItem(int position) {
        return songs.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SongViewHolder viewHolder;
        View view = convertView;
        if (view == null) {
            view = inflater.inflate(R.layout.list_item_song3, parent, false);
            viewHolder = new SongViewHolder();
            viewHolder.songItem = view.findViewById(R.id.song_item);
            viewHolder.songOperate = view.findViewById(R.id.song_operate);
            viewHolder.collect = view.findViewById(R.id.collect);
            viewHolder.letterLayout = view.findViewById(R.id.letter_layout);
            viewHolder.letter = (TextView) view.findViewById(R.id.letter);
            viewHolder.songName = (TextView) view.findViewById(R.id.songName);
            viewHolder.singer = (TextView) view.findViewById(R.id.singer);
            viewHolder.cover = (ImageView) view.findViewById(R.id.image);
            view.setTag(viewHolder);
        } else {
            viewHolder = (SongViewHolder) view.getTag();
        }

        SongItem song = songs.get(position);
        // A null singer shows a fixed literal in place of a name; the song name is set the same
        // way in both branches.
        if (song.singer != null) {
            viewHolder.songName.setText(song.name);
            viewHolder.singer.setText(song.singer);
        } else {
            viewHolder.songName.setText(song.name);
            viewHolder.singer.setText("\u03b4\u05aa\ufffd\ufffd\ufffd\ufffd");
        }

        // When showLetter is set, sortKey must be non-empty, because its first character becomes
        // the index letter.
        if (song.showLetter) {
            viewHolder.letterLayout.setVisibility(View.VISIBLE);
            viewHolder.letter.setText("" + song.sortKey.charAt(0));
        } else {
            viewHolder.letterLayout.setVisibility(View.GONE);
        }

        if (position < songs.size() - 1) {
            SongItem nextSong = songs.get(position + 1);
        }

        // the view ids carry the row position for the click listener
        viewHolder.songItem.setId(position * 10);
        viewHolder.songOperate.setId(position * 10 + 1);
        // Attached only when a listener is set; recycled rows otherwise keep their earlier
        // listeners.
        if (getClickListener() != null) {
            viewHolder.songItem.setOnClickListener(getClickListener());
            viewHolder.songOperate.setOnClickListener(getClickListener());
        }

        return view;
    }

    public View.OnClickListener getClickListener() {
        return clickListener;
    }
    public void setListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }
    class SongViewHolder {
        View songItem;
        View collect;
        TextView letter;
        ImageView cover;
        TextView songName;
        View letterLayout;
        TextView singer;
        View songOperate;
    }
}
