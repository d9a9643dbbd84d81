/*
 * Lays out a list of albums two per row: row n shows albums 2n and 2n+1, and the second half is
 * hidden when the count is odd. Cover, title and popularity are bound on each getView call. Each
 * cover's view id is set to its album index, so one shared click listener can tell which album was
 * tapped. Rows are reused through a holder stored as the view tag.
 */
package com.renralin.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renralin.music.R;
import com.renralin.util.TouchAlphaListener;

import java.util.List;

public class AlbumAdapter extends BaseAdapter {

    private final Context context;
    private final List<AlbumItem> albums;
    private final LayoutInflater inflater;
    private View.OnClickListener clickListener;
    /**
     * One touch listener instance is shared by every cover in every row.
     */
    private TouchAlphaListener touchListener = new TouchAlphaListener();

    public AlbumAdapter(Context context, List<AlbumItem> albums) {
        this.context = context;
        this.albums = albums;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        // Rounds up to whole rows. 5 albums give (5+1)/2 = 3 rows, with only album 4 on the last
        // row; 0 albums give 0 rows.
        return (albums.size() + 1) / 2;
    }

    @Override
    public Object getItem(int position) {
        return albums.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AlbumViewHolder viewHolder;
        View view = convertView;
        if (view == null) {
            view = inflater.inflate(R.layout.common_albums_item, parent, false);
            viewHolder = new AlbumViewHolder();
            viewHolder.container = view.findViewById(R.id.layout2);
            viewHolder.cover = (ImageView) view.findViewById(R.id.cover);
            viewHolder.cover2 = (ImageView) view.findViewById(R.id.cover2);
            viewHolder.title = (TextView) view.findViewById(R.id.title);
            viewHolder.title2 = (TextView) view.findViewById(R.id.title2);
            viewHolder.hotNum = (TextView) view.findViewById(R.id.hot_num);
            viewHolder.hotNum2 = (TextView) view.findViewById(R.id.hot_num2);
            view.setTag(viewHolder);
        }

        // Read from the tag for both new and recycled views, so the binding below has a single
        // path.
        viewHolder = (AlbumViewHolder) view.getTag();

        // each row shows two albums
        AlbumItem album = albums.get(position * 2);
        // Clearing the image when there is no bitmap stops a recycled row from keeping an earlier
        // album's cover.
        if (album.cover != null) {
            viewHolder.cover.setImageBitmap(album.cover);
        } else {
            viewHolder.cover.setImageDrawable(null);
        }
        viewHolder.title.setText(album.title);
        viewHolder.hotNum.setText("人气：" + album.popularity);

        // The second slot is filled only when index 2n+1 is in range. With 5 albums, row 2 gives
        // index 5, which is not below 5, so the container is hidden.
        if (position * 2 + 1 < albums.size()) {
            AlbumItem album2 = albums.get(position * 2 + 1);
            if (album2.cover != null) {
                viewHolder.cover2.setImageBitmap(album2.cover);
            } else {
                viewHolder.cover2.setImageDrawable(null);
            }
            viewHolder.title2.setText(album2.title);
            viewHolder.hotNum2.setText("人气：" + album2.popularity);
            viewHolder.container.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE, unlike GONE, keeps the container's space in the row.
            viewHolder.container.setVisibility(View.INVISIBLE);
        }

        // the view ids carry the album index for the click listener
        viewHolder.cover.setId(position * 2);
        // For example, row 2 gets ids 4 and 5, the indexes of its two albums.
        viewHolder.cover2.setId(position * 2 + 1);
        // Listeners are attached only when one is set; a recycled view keeps whatever listener it
        // already had.
        if (clickListener != null) {
            viewHolder.cover.setOnClickListener(clickListener);
            viewHolder.cover2.setOnClickListener(clickListener);
        }
        viewHolder.cover.setOnTouchListener(touchListener);
        viewHolder.cover2.setOnTouchListener(touchListener);
        return view;
    }
    public void setListener(View.OnClickListener listener) {
        this.clickListener = listener;
    }

    class AlbumViewHolder {
        View container;
        ImageView cover;
        ImageView cover2;
        TextView title;
        TextView title2;
        TextView hotNum;
        TextView hotNum2;
    }

    /**
     * Plain data for one album. A null cover leaves that slot with no image.
     */
    public static class AlbumItem {
        public Bitmap cover;
        public String title;
        public int popularity;
    }
}
