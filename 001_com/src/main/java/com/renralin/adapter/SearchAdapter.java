/*
 * Binds search-result SongItems to list_item_search rows showing name, tag, singer and a cover
 * loaded through Fresco. Rows are reused through a holder kept in the view tag. clearSongs empties
 * the list in place and refreshes the view. Unlike LoadMoreSongAdapter, a new image controller is
 * built on every bind and stored on the song.
 */
package com.renralin.adapter;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.renralin.music.R;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import java.util.List;

public class SearchAdapter extends BaseAdapter {

    private final Context context;
    private final List<SongItem> songs;
    private final LayoutInflater inflater;

    public SearchAdapter(Context context, List<SongItem> songs) {
        this.context = context;
        this.songs = songs;
        inflater = LayoutInflater.from(context);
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
        SearchViewHolder viewHolder;
        View view = convertView;
        if (view == null) {
            view = inflater.inflate(R.layout.list_item_search, parent, false);
            viewHolder = new SearchViewHolder();
            viewHolder.songName = (TextView) view.findViewById(R.id.songName);
            viewHolder.singer = (TextView) view.findViewById(R.id.singer);
            viewHolder.cover = (SimpleDraweeView)view.findViewById(R.id.image);
            viewHolder.songTag = (TextView)view.findViewById(R.id.song_tag);
            view.setTag(viewHolder);
        } else {
            viewHolder = (SearchViewHolder) view.getTag();
        }

        SongItem song = songs.get(position);
        viewHolder.songName.setText(song.name);
        viewHolder.songTag.setText(song.tag);
        // The request is rebuilt on every bind with 120x120 resize options, and it replaces any
        // controller already stored on the song.
        if (song.imageUrl != null) {
            Uri uri = Uri.parse(song.imageUrl);
            ImageRequest request = ImageRequestBuilder
                    .newBuilderWithSource(uri)
                    .setResizeOptions(new ResizeOptions(120, 120))
                    .build();
            song.controller = Fresco.newDraweeControllerBuilder()
                    .setUri(uri)
                    .setImageRequest(request)
                    .build();
            viewHolder.cover.setController(song.controller);
        }
        if (song.singer != null) {
            viewHolder.singer.setText(song.singer);
        } else {
            // A null singer falls back to a string resource.
            viewHolder.singer.setText(R.string.adapter_search_list_unknow_singer);
        }
        return view;
    }

    /**
     * Clears the same list object given to the constructor, so the caller's list is emptied too,
     * and then redraws the now empty list.
     */
    public void clearSongs() {
        if (songs != null) {
            songs.clear();
            notifyDataSetChanged();
        }
    }

    class SearchViewHolder {
        SimpleDraweeView cover;
        TextView songName;
        TextView singer;
        TextView songTag;
    }
}
