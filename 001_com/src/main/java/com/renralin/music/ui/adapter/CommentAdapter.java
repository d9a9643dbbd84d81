/*
 * Binds each comment record to the song-comment row: nickname, text, like count, publish time,
 * avatar, an optional type label and a like icon. The icon's state comes from the record's digg
 * flag. Tapping the icon hands the record to the praise listener set on the adapter, and the
 * adapter itself changes nothing on that tap.
 */
package com.renralin.music.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.renralin.music.R;
import com.renralin.music.base.listener.OnClickPraiseListener;
import com.renralin.music.bean.CommentItemBean;
import com.renralin.music.util.ImageLoader;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

public class CommentAdapter extends BaseAdapter<CommentItemBean> {

    private OnClickPraiseListener praiseListener;

    public void setOnClickPraiseListener(OnClickPraiseListener praiseListener) {
        this.praiseListener = praiseListener;
    }

    public CommentAdapter(Context context, List<CommentItemBean> list) {
        super(context, R.layout.item_song_comment, list);
    }

    @Override
    public void convert(BaseHolder holder, final CommentItemBean item, final int position) {
        holder.setText2(R.id.item_nick, item.user_name);
        holder.findView(R.id.item_nick).setContentDescription(item.user_name);
        holder.findView(R.id.item_content).setContentDescription(item.text);
        // Concatenating with the empty string turns the numeric count into text, so 12 is shown as
        // "12".
        holder.setText2(R.id.item_praise_num, "" + item.digg_count);
        holder.setText2(R.id.item_content, item.text);
        // The timestamp's T separator and any plus sign are both replaced by spaces, so an
        // ISO-style value reads as date, time and offset separated by spaces.
        holder.setText2(R.id.item_publish_time, item.created_at.replace("T", " ").replace("+"," "));


        ImageLoader.load((SimpleDraweeView) holder.findView(R.id.item_user_img), "http://media.example/" + item.user_head_uri);

        TextView text = holder.findView(R.id.item_type);
        ImageView image = holder.findView(R.id.item_praise_img);


        if (item.digg){
            image.setImageResource(R.drawable.praise_red);
        } else {
            image.setImageResource(R.drawable.praise_white);
        }


        // Rows are recycled, so both branches set visibility. An empty or null type hides the
        // label instead of leaving an earlier row's text.
        if (TextUtils.isEmpty(item.type)) {
            text.setVisibility(View.GONE);
        } else {
            text.setText(item.type);
            text.setVisibility(View.VISIBLE);
        }

        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener is read at click time, so one set after binding still receives the
                // tap.
                if (praiseListener !=null){
                    praiseListener.onClickPraise(item);
                }
            }
        });
    }
}
