/*
 * Shows a fixed three-row top-songs block inflated from one layout, where each row holds a cover,
 * name, author and play button. setRankList binds up to the first three songs of the list to these
 * rows by index, and bindRank picks the row views for each index. Tapping a row opens the song's
 * detail screen, and the play button opens the song in MainActivity when that is the host.
 */
package com.renralin.music.view;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renralin.music.R;
import com.renralin.music.bean.SongItemBean;
import com.renralin.music.ui.MainActivity;
import com.renralin.music.ui.SongDetailActivity;
import com.renralin.music.util.ImageLoader;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

public class IndexRankLayout extends FrameLayout {
    private Context context;
    private LinearLayout rankOneLayout;
    private LinearLayout rankTwoLayout;
    private LinearLayout rankThreeLayout;
    private SimpleDraweeView imageOne;
    private SimpleDraweeView imageTwo;
    private SimpleDraweeView imageThree;
    private TextView nameOne;
    private TextView nameTwo;
    private TextView nameThree;
    private TextView authorOne;
    private TextView authorTwo;
    private TextView authorThree;
    private ImageView playOne;
    private ImageView playTwo;
    private ImageView playThree;

    /**
     * Keeps the list last passed to setRankList, even when it is null or empty.
     */
    private List<SongItemBean> songs;

    public IndexRankLayout(Context context) {
        super(context);
        init(context);
    }

    public IndexRankLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        // Every row view is looked up once here and reused on each later bind.
        View view = LayoutInflater.from(context).inflate(R.layout.part_index_rank_layout, null);
        rankOneLayout = (LinearLayout) view.findViewById(R.id.linear_rank_one);
        rankTwoLayout = (LinearLayout) view.findViewById(R.id.linear_rank_two);
        rankThreeLayout = (LinearLayout) view.findViewById(R.id.linear_rank_three);

        imageOne = (SimpleDraweeView) view.findViewById(R.id.song_img_one);
        imageTwo = (SimpleDraweeView) view.findViewById(R.id.song_img_two);
        imageThree = (SimpleDraweeView) view.findViewById(R.id.song_img_three);
        nameOne = (TextView) view.findViewById(R.id.song_name_one);
        nameTwo = (TextView) view.findViewById(R.id.song_name_two);
        nameThree = (TextView) view.findViewById(R.id.song_name_three);
        authorOne = (TextView) view.findViewById(R.id.song_author_one);
        authorTwo = (TextView) view.findViewById(R.id.song_author_two);
        authorThree = (TextView) view.findViewById(R.id.song_author_three);
        playOne = (ImageView) view.findViewById(R.id.open_song_immediately_one);
        playTwo = (ImageView) view.findViewById(R.id.open_song_immediately_two);
        playThree = (ImageView) view.findViewById(R.id.open_song_immediately_three);
        addView(view);
    }

    /**
     * A null or empty list returns before any row is touched, so the rows keep whatever they
     * showed before.
     */
    public void setRankList(List<SongItemBean> songs) {
        this.songs = songs;
        if (songs == null || songs.isEmpty()) {
            return;
        }
        // Every song is visited, but bindRank has cases only for indexes 0 to 2, so songs after
        // the third are skipped.
        for (int i = 0; i < songs.size(); i++) {
            SongItemBean song = songs.get(i);
            bindRank(song, i);
        }
    }

    /**
     * Makes the row for index 0, 1 or 2 visible and binds its click, content and accessibility
     * text; this method never hides a row.
     */
    private void bindRank(final SongItemBean songItemBean, int index) {
        switch (index) {
        case 0:
            rankOneLayout.setVisibility(VISIBLE);
            bindDetailClick(rankOneLayout, songItemBean);
            bindSong(songItemBean, imageOne, nameOne, authorOne, playOne);
            rankOneLayout.setContentDescription("歌曲名" + songItemBean.name + "作者" + songItemBean.author);
            break;
        case 1:
            rankTwoLayout.setVisibility(VISIBLE);
            bindDetailClick(rankTwoLayout, songItemBean);
            bindSong(songItemBean, imageTwo, nameTwo, authorTwo, playTwo);
            rankTwoLayout.setContentDescription("歌曲名" + songItemBean.name + "作者" + songItemBean.author);
            break;
        case 2:
            rankThreeLayout.setVisibility(VISIBLE);
            bindDetailClick(rankThreeLayout, songItemBean);
            bindSong(songItemBean, imageThree, nameThree, authorThree, playThree);
            rankThreeLayout.setContentDescription("歌曲名" + songItemBean.name + "作者" + songItemBean.author);
            break;
        }
    }

    /**
     * Loads the cover and sets the text; the play handler is attached only when the context is
     * MainActivity.
     */
    private void bindSong(final SongItemBean songItemBean, SimpleDraweeView imageView,
            TextView nameTextView, TextView authorTextView, ImageView playImageView) {
        ImageLoader.loadImage(imageView, songItemBean.img_url);
        nameTextView.setText(songItemBean.name);
        authorTextView.setText(songItemBean.author);
        if (context instanceof MainActivity) {
            playImageView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((MainActivity) context).openSong(songItemBean);
                }
            });
        }
    }

    /**
     * Each call replaces the row's previous click listener, so rebinding with a new list updates
     * which song opens.
     */
    private void bindDetailClick(LinearLayout view, final SongItemBean songItemBean) {
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                context.startActivity(new Intent(context, SongDetailActivity.class)
                    .putExtra("songBean", songItemBean));
            }
        });
    }
}
