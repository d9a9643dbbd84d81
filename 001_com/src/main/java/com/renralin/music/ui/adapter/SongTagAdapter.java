/*
 * Lists songs grouped by a letter field and shows a letter header only above the first song of
 * each letter. indexOfLetter finds that first position while a row is bound. indexOfChar lets a
 * caller find the first song whose letter starts with a given character. Tapping the cover records
 * the play and opens the song detail screen, while row taps go to the item click listener.
 */
package com.renralin.music.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renralin.music.R;
import com.renralin.music.base.listener.OnItemClickListener;
import com.renralin.music.bean.SongItemBean;
import com.renralin.music.ui.SongDetailActivity;
import com.renralin.music.util.PlayRecorder;
import com.renralin.music.util.ImageLoader;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

public class SongTagAdapter extends BaseAdapter<SongItemBean> {

    private Context context;
    private List<SongItemBean> songs;

    private OnItemClickListener itemClickListener;

    public OnItemClickListener getItemClickListener() {
        return itemClickListener;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public SongTagAdapter(Context context, List<SongItemBean> list) {
        super(context, R.layout.item_song_tag, list);
        this.songs = list;
        this.context = context;
    }

    @Override
    public void convert(BaseHolder holder, final SongItemBean item, final int position) {
        holder.setText2(R.id.song_name, item.name);
        holder.setText2(R.id.singer, item.author);
        SimpleDraweeView view = holder.findView(R.id.song_img);
        ImageLoader.load(view, item.img_url);

        LinearLayout letterLayout = holder.findView(R.id.letter_layout);
        TextView letterText = holder.findView(R.id.letter);

        // With letters A, a, B the header shows at positions 0 and 2. The match ignores case, so
        // position 1 finds index 0 and hides its header. If equal letters are not adjacent, only
        // the first of them gets a header.
        if (position == indexOfLetter(item.letter)) {
            letterLayout.setVisibility(View.VISIBLE);
            letterText.setText(item.letter);
        } else {
            letterLayout.setVisibility(View.GONE);
        }

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PlayRecorder.record(context, item.getId(), item.author, item.name);
                context.startActivity(new Intent(context, SongDetailActivity.class).putExtra("songBean", item));
            }
        });
        
        if(itemClickListener != null){
            holder.setItemOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    itemClickListener.onItemClick(v, position);
                }
            });
        }
    }

    public int indexOfLetter(String letter) {
        // A linear scan from the start, so binding each row costs time proportional to the list
        // size. It returns -1 when no song matches.
        for (int i = 0; i < songs.size(); i++) {
            if (letter.equalsIgnoreCase(songs.get(i).letter)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfChar(int c) {
        for (int i = 0; i < songs.size(); i++) {
            // Only the first character of the upper-cased letter is compared with c, so c must be
            // an upper-case code to match. For c = 'B', a song with letter "b" matches.
            if (songs.get(i).letter.toUpperCase().charAt(0) == c) {
                return i;
            }
        }
        return -1;
    }
}
