/*
 * Generic RecyclerView adapter that keeps a list of items, inflates one layout per row into a
 * BaseHolder and passes each row's item to the subclass's bindItem. RecyclerView's
 * onCreateViewHolder and onBindViewHolder route through createHolder and bindHolder, so a subclass
 * only supplies bindItem. The refresh and footer methods add or remove placeholder rows in the
 * same items list that holds the real data.
 */
package com.renralin.music.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseAdapter<T> extends RecyclerView.Adapter {
    protected Context context;
    protected LayoutInflater inflater;
    protected int layoutId;
    protected List<T> items;

    protected boolean refreshEnabled = false;
    protected boolean refreshing = false;
    protected boolean loadMoreEnabled = false;
    protected boolean footerShown = false;

    public BaseAdapter(Context context, int layoutId, List<T> items) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.layoutId = layoutId;
        this.items = items;
        // A null list is swapped for an empty one so getItemCount and the add methods work from
        // the start.
        if (this.items == null)
            this.items = new ArrayList<>();
    }

    public BaseHolder createHolder(ViewGroup parent, int viewType) {
        // viewType is ignored: every row inflates the same layoutId.
        return BaseHolder.inflate2(context, parent, layoutId);
    }

    public void bindHolder(BaseHolder holder, int position) {
        bindItem(holder, items.get(position), position);
    }

    public abstract void bindItem(BaseHolder holder, T item, int position);

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because createHolder returns a BaseHolder; a subclass overriding
        // createHolder must keep returning one.
        bindHolder((BaseHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }


    public List<T> getItems() {
        return items;
    }

    public void setItems(List<T> items) {
        // The caller's list is kept, not copied. Null becomes an empty list and sets refreshing,
        // while any real list clears it.
        this.items = items;
        if (this.items == null) {
            this.items = new ArrayList<>();
            refreshing = true;
        } else {

            refreshing = false;
        }
        notifyDataSetChanged();
    }

    public void addItemAtTop(T item) {
        if (items != null) {
            items.add(0, item);
        } else {
            items = new ArrayList<>();
            items.add(item);
        }
        notifyDataSetChanged();
    }

    public void appendItems(List<T> items) {
        if (this.items == null) this.items = new ArrayList<>();
        int p = this.items.size();
        this.items.addAll(items);
        // Only the new tail is announced: with 5 items and 3 appended, p is 5 and positions 5 to 7
        // are reported as inserted.
        notifyItemRangeInserted(p, this.items.size() - p);
    }


    public void addItem(T item) {
        if (this.items == null) this.items = new ArrayList<>();
        this.items.add(item);
        notifyDataSetChanged();
    }

    public void insertItem(T item, int at) {
        if (this.items == null) this.items = new ArrayList<>();
        // at must lie between 0 and the current size, or List.add throws
        // IndexOutOfBoundsException.
        this.items.add(at, item);
        notifyDataSetChanged();
    }


    public void setRefreshEnabled(boolean refreshEnabled) {
        this.refreshEnabled = refreshEnabled;
    }

    public void setRefreshing(boolean refreshing) {
        // Ignored unless refresh is enabled. True empties the list and leaves one placeholder row,
        // which addItemAtTop announces; false only changes the flag.
        if (!refreshEnabled) return;
        this.refreshing = refreshing;
        if (this.refreshing) {
            this.items.clear();
            // placeholder item shown while refreshing
            addItemAtTop((T) new Object());
        }
    }

    public boolean isLoadMoreEnabled() {
        return loadMoreEnabled;
    }

    public void setLoadMoreEnabled(boolean loadMoreEnabled) {
        this.loadMoreEnabled = loadMoreEnabled;
    }

    public void showFooter() {
        // A second call is skipped while footerShown is true. The placeholder is appended without
        // a notify call, so RecyclerView sees it only after a later notify.
        if (footerShown) return;
        if (!loadMoreEnabled) return;
        this.footerShown = true;
        if (this.items == null)
            this.items = new ArrayList<>();
        // placeholder item standing for the load-more footer
        this.items.add((T) new Object());
    }

    public void hideFooter() {
        if (!footerShown) return;
        if (!loadMoreEnabled) return;
        this.footerShown = false;
        // The last item is taken to be the placeholder appended by showFooter; no notify call is
        // made here either.
        if (this.items != null && this.items.size() > 0) {
            this.items.remove(this.items.size() - 1);
        }
    }


    public void removeItem(int position) {
        // Positions at or past the end are ignored.
        if (this.items != null && this.items.size()>position) {
            this.items.remove(position);
            this.notifyItemRemoved(position);
        }
    }

    public void clearItems(){
        items.clear();
        notifyDataSetChanged();

    }
}
