/*
 * Row holder that caches child views by id, so repeated binds of a recycled row skip findViewById,
 * and offers chainable text and click setters.
 */
package com.renralin.music.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class BaseHolder extends RecyclerView.ViewHolder {
	private View rootView;
	private SparseArray<View> viewCache;
	private Context context;

	public BaseHolder(Context context, View rootView) {
		super(rootView);
		this.context = context;
		this.rootView = rootView;
		this.viewCache = new SparseArray<View>();
	}

	public static BaseHolder create(Context context, ViewGroup parent,
									int layoutId) {
		View view = LayoutInflater.from(context)
				.inflate(layoutId, parent, false);
		return new BaseHolder(context, view);
	}

	/**
	 * The cast is unchecked, so asking for the wrong view type fails with ClassCastException where
	 * the result is assigned. A lookup that finds nothing is stored as null and searched again on
	 * the next call.
	 */
	@SuppressWarnings("unchecked")
	public <T extends View> T findView(int id) {
		View view = viewCache.get(id);
		if (view == null) {
			view = rootView.findViewById(id);
			viewCache.put(id, view);
		}
		return (T) view;
	}

	public BaseHolder setText2(int id, String text) {
		TextView view = findView(id);
		view.setText(text);
		return this;
	}

	/**
	 * Sets the listener on the whole row view, not on any child.
	 */
	public BaseHolder setOnClickListener(View.OnClickListener onClickListener) {
		rootView.setOnClickListener(onClickListener);
		return this;
	}
}
