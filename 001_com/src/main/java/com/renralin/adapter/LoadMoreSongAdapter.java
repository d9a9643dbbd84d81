/*
 * Binds a list of SongItem to list_item_song3 rows with a load-more footer. Each row shows name,
 * singer, an optional index letter and a cover loaded through Fresco. The last row also shows
 * either a loading message with a progress bar or a no-more message, chosen by setNoMore. getView
 * creates or reuses a SongHolder and hands off to bindViewHolder. The Fresco controller is cached
 * on each SongItem, so a song's image request is built once and reused when the row is bound
 * again.
 */
package com.renralin.adapter;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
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

public class LoadMoreSongAdapter extends BaseAdapter {
    private final Context context;
    private final List<SongItem> songs;
    private View.OnClickListener clickListener;
    /**
     * Read only when the last row is bound. setNoMore does not notify, so the footer changes only
     * the next time that row is bound.
     */
    private boolean noMore = false;
    private Handler handler = new Handler();

    public LoadMoreSongAdapter(Context context, List<SongItem> songs) {
        this.context = context;
        this.songs = songs;
    }

    public SongHolder createViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.list_item_song3, parent, false);
        return new SongHolder(view);
    }
    public void bindViewHolder(SongHolder viewHolder, final int position) {
        SongItem song = songs.get(position);
        // A null singer shows the fixed fallback text, while the name is set the same way in both
        // branches.
        if (song.singer != null) {
            viewHolder.songName.setText(song.name);
            viewHolder.singer.setText(song.singer);
        } else {
            viewHolder.songName.setText(song.name);
            viewHolder.singer.setText("Unknow");
        }

        // When showLetter is set, sortKey must be non-empty, because its first character becomes
        // the index letter.
        if (song.showLetter) {
            viewHolder.letterLayout.setVisibility(View.VISIBLE);
            viewHolder.letter.setText("" + song.sortKey.charAt(0));
        } else {
            viewHolder.letterLayout.setVisibility(View.GONE);
        }
        if (song.imageUrl != null) {
            // Built lazily on the first bind of a song and stored on it. The 120x120 resize
            // options keep the decoded bitmap small.
            if (song.controller == null) {
                Uri uri = Uri.parse(song.imageUrl);
                ImageRequest request = ImageRequestBuilder
                        .newBuilderWithSource(uri)
                        .setResizeOptions(new ResizeOptions(120, 120))
                        .build();
                song.controller = Fresco.newDraweeControllerBuilder()
                        .setUri(uri)
                        .setImageRequest(request)
                        .build();
            }
            viewHolder.cover.setController(song.controller);
        } else {
            // Clearing the controller stops a recycled row from showing the previous song's cover.
            viewHolder.cover.setController(null);
        }

        Log.d("SongList", "" + position);
        // the last row shows the loading or no-more footer
        if (position < songs.size() - 1) {
            viewHolder.moreText.setVisibility(View.GONE);
            viewHolder.moreProgress.setVisibility(View.GONE);
        } else {
            if (noMore) {
                ((TextView)viewHolder.moreText).setText("——————"
                        + context.getString(R.string.adapter_search_list_no_more) + "——————");
                viewHolder.moreText.setVisibility(View.VISIBLE);
                viewHolder.moreProgress.setVisibility(View.GONE);
            } else {
                ((TextView)viewHolder.moreText).setText(R.string.adapter_search_list_loading);
                viewHolder.moreText.setVisibility(View.VISIBLE);
                viewHolder.moreProgress.setVisibility(View.VISIBLE);
            }
        }

        // the view ids carry the row position for the click listener
        viewHolder.songItem.setId(position * 10);
        viewHolder.songOperate.setId(position * 10 + 1);
        // Attached only when a listener is set; a recycled row otherwise keeps its earlier
        // listeners.
        if (getClickListener() != null) {
            viewHolder.songItem.setOnClickListener(getClickListener());
            viewHolder.songOperate.setOnClickListener(getClickListener());
        }

    }
    public void setNoMore(boolean noMore) {
        this.noMore = noMore;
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

    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            notifyDataSetChanged();
        }
    };

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SongHolder viewHolder;
        View view = convertView;
        if (view == null) {
            viewHolder = createViewHolder(parent, 0);
            view = viewHolder.root;
            view.setTag(viewHolder);
        } else {
            viewHolder = (SongHolder) view.getTag();
        }
        bindViewHolder(viewHolder, position);
        return view;
    }
    public View.OnClickListener getClickListener() {
        return clickListener;
    }
    public void setListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }
    class SongHolder {
        View root;
        View songItem;
        View collect;
        TextView letter;
        SimpleDraweeView cover;
        TextView songName;
        View letterLayout;
        TextView singer;
        View songOperate;
        View moreText;
        View moreProgress;

        /**
         * Looks up every child view once per inflated row, so binding does no further lookups.
         */
        public SongHolder(View root) {
            this.root = root;
            songItem = root.findViewById(R.id.song_item);
            songOperate = root.findViewById(R.id.song_operate);
            collect = root.findViewById(R.id.collect);
            letterLayout = root.findViewById(R.id.letter_layout);
            letter = (TextView) root.findViewById(R.id.letter);
            songName = (TextView) root.findViewById(R.id.songName);
            singer = (TextView) root.findViewById(R.id.singer);
            cover = (SimpleDraweeView) root.findViewById(R.id.image);
            moreText = root.findViewById(R.id.more_text);
            moreProgress = root.findViewById(R.id.more_progress);
        }
    }
}
