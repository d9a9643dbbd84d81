/*
 * Generic RecyclerView adapter that inflates every row from one layout into a BaseHolder and
 * passes each item with its position to the subclass's bindItem. It keeps the list it was given
 * rather than a copy, so callers that change that list must notify the adapter. A null list
 * becomes an empty one, giving zero rows.
 */
package com.renralin.music.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseAdapter<T> extends RecyclerView.Adapter {
	protected boolean loadingMore = false;
	protected boolean refreshing = false;
	protected boolean showEmpty = false;
	protected boolean selectable = false;

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder,
									   int position) {
		bindHolder((BaseHolder) holder, position);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
													  int viewType) {
		return createHolder(parent, viewType);
	}

	protected Context context;
	protected LayoutInflater inflater;
	protected int layoutId;
	protected List<T> items;

	public BaseAdapter(Context context, int layoutId, List<T> items) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.layoutId = layoutId;
		this.items = items;
		if (this.items == null) {
			this.items = new ArrayList<T>();
		}
	}

	public BaseHolder createHolder(ViewGroup parent, int viewType) {
		return BaseHolder.create(context, parent, layoutId);
	}

	public void bindHolder(BaseHolder holder, int position) {
		bindItem(holder, items.get(position), position);
	}

	/**
	 * Called on every bind, including for recycled holders, so implementations must set every view
	 * state, not only the non-default ones.
	 */
	public abstract void bindItem(BaseHolder holder, T item, int position);

	@Override
	public int getItemCount() {
		return items.size();
	}
}
