/*
 * Shows a list of strings, one per row of item_choic_difficult, and reports a tap on a row to the
 * registered OnItemClickListener with that row's position.
 */
package com.renralin.music.ui.adapter;

import android.content.Context;
import android.view.View;

import com.renralin.music.R;
import com.renralin.music.common.listener.OnItemClickListener;

import java.util.List;

public class ChoiceDifficultAdapter extends BaseAdapter<String> {

    private OnItemClickListener onItemClickListener;

    public OnItemClickListener getOnItemClickListener() {
        return onItemClickListener;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    public ChoiceDifficultAdapter(Context context, List<String> items) {
        super(context, R.layout.item_choic_difficult, items);
    }

    @Override
    public void bindItem(BaseHolder holder, String item, final int position) {
        holder.setText2(R.id.item_choice, item);
        // The position is fixed at bind time, but the listener field is read at click time, so
        // setting it after binding still takes effect.
        holder.setItemOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != onItemClickListener) {
                    onItemClickListener.onItemClick(v, position);
                }
            }
        });
    }

}
