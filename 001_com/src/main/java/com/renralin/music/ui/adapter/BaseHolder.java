/*
 * View holder that wraps one inflated row and offers chainable setters that reach its child views
 * by id. Every setter goes through findView, which searches the row once per id and keeps the
 * result in a SparseArray, so repeated binds of a recycled holder skip the view-tree search.
 */
package com.renralin.music.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public class BaseHolder extends RecyclerView.ViewHolder {
    private Context context;
    private View rootView;
    private SparseArray<View> views;

    public BaseHolder(Context context, View itemView) {
        super(itemView);
        this.context = context;
        this.rootView = itemView;
        this.views = new SparseArray<>();
    }

    public static BaseHolder inflate2(Context context, ViewGroup parent, int layoutId) {
        // Inflating with the parent but attachToRoot false gives the row layout params from the
        // RecyclerView without adding it; RecyclerView attaches it itself.
        View itemView = LayoutInflater.from(context).inflate(layoutId, parent, false);
        return new BaseHolder(context, itemView);
    }

    // Looks a view up once and caches it by id
    public <T extends View> T findView(int id) {
        View v = views.get(id);
        if (v == null) {
            v = rootView.findViewById(id);
            // A missing id stores null, which SparseArray.get also returns for an absent key, so
            // that id is searched again on each call.
            views.put(id, v);
        }
        // The cast is unchecked: asking for a TextView or ImageView at an id holding another view
        // type throws ClassCastException at the caller's assignment.
        return (T) v;
    }

    public BaseHolder setText2(int id, String text) {
        TextView v = findView(id);
        v.setText(text);
        return this;
    }

    public String getText2(int id) {
        TextView v = findView(id);
        return v.getText().toString();
    }

    public BaseHolder setTextColor2(int id, int color) {
        TextView v = findView(id);
        v.setTextColor(color);
        return this;
    }

    public BaseHolder setImageResource2(int id, int res) {
        ImageView v = findView(id);
        v.setImageResource(res);
        return this;
    }


    public BaseHolder setVisibility2(int id, int visibility) {
        View v = findView(id);
        v.setVisibility(visibility);
        return this;
    }


    public BaseHolder setBackgroundResource2(int id, int res) {
        View v = findView(id);
        v.setBackgroundResource(res);
        return this;
    }


    public BaseHolder setViewOnClickListener(int id, View.OnClickListener listener) {
        View v = findView(id);
        v.setOnClickListener(listener);
        return this;
    }


    public BaseHolder setItemOnClickListener(View.OnClickListener listener) {
        rootView.setOnClickListener(listener);
        return this;
    }
}
