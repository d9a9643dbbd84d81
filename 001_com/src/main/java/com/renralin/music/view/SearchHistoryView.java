/*
 * Search panel with two word-wrapping groups of keyword chips, one for hot searches and one for
 * history, each with its own label. Each setter rebuilds its group from the given list, or hides
 * the group and its label when the list is null or empty. Taps go to a single SearchClickListener
 * as a kind code and a keyword: 1 for a hot chip, 2 for a history chip, and 3 with an empty
 * keyword for the delete-all button.
 */
package com.renralin.music.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renralin.music.R;
import com.renralin.music.bean.SearchBean;

import java.util.List;

public class SearchHistoryView extends LinearLayout {
    private AutoLinefeedLayout historySearchLayout;
    private AutoLinefeedLayout hotSearchLayout;
    private ImageView deleteAllButton;
    private RelativeLayout hotLabel;
    private RelativeLayout historyLabel;
    private List<String> hotList;
    private List<SearchBean> historyList;
    private Context context;
    public SearchHistoryView(Context context) {
        super(context);
        init(context);
    }

    public SearchHistoryView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context){
        this.context=context;
        inflate(this.context, R.layout.part_search_history, this);
        hotSearchLayout=(AutoLinefeedLayout) findViewById(R.id.hot_search);
        historySearchLayout=(AutoLinefeedLayout) findViewById(R.id.history_search);
        hotLabel=(RelativeLayout) findViewById(R.id.search_hot_label);
        historyLabel=(RelativeLayout) findViewById(R.id.search_history_label);
        deleteAllButton=(ImageView) findViewById(R.id.delete_all);
        // Delete-all notifies the listener before clearing the history chips. The history label
        // and historyList keep their state until setHistoryList is called again.
        deleteAllButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if(listener!=null){
                    listener.onSearchClick(3,"");
                }
                historySearchLayout.removeAllViews();
            }
        });
    }

    public void setHotList(List<String> hotList) {
        // A null or empty list hides the hot label and chips together and keeps the previous
        // hotList reference.
        if(hotList==null||hotList.isEmpty()){
            hotLabel.setVisibility(GONE);
            hotSearchLayout.setVisibility(GONE);
            return;
        }
        hotLabel.setVisibility(VISIBLE);
        hotSearchLayout.setVisibility(VISIBLE);
        this.hotList = hotList;
        // Old chips are removed before the new ones are added, so calling this again replaces the
        // chips rather than appending to them.
        hotSearchLayout.removeAllViews();
        // One LayoutParams object is shared by all chips, giving each the width of its content and
        // a fixed height from the dp35 dimension.
        LayoutParams layoutParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                context.getResources().getDimensionPixelOffset(R.dimen.dp35));
        for (final String keyword:hotList) {
            View inflate = LayoutInflater.from(context).inflate(R.layout.item_search_history, null);
            TextView textView = (TextView) inflate.findViewById(R.id.item_search);
            textView.setText(keyword);
            textView.setContentDescription(keyword);
            // keyword is final so each click handler keeps its own chip's text.
            textView.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    if(listener!=null){
                        listener.onSearchClick(1,keyword);
                    }
                }
            });
            hotSearchLayout.addView(inflate, layoutParams);
        }
    }

    public void setHistoryList(List<SearchBean> historyList){
        // As with hot searches, an empty list hides the history group and its label instead of
        // showing an empty area.
        if(historyList==null||historyList.isEmpty()){
            historySearchLayout.setVisibility(GONE);
            historyLabel.setVisibility(GONE);
            return;
        }
        historySearchLayout.setVisibility(VISIBLE);
        historyLabel.setVisibility(VISIBLE);
        this.historyList = historyList;
        historySearchLayout.removeAllViews();
        LayoutParams layoutParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                context.getResources().getDimensionPixelOffset(R.dimen.dp35));
        for (final SearchBean searchBean:historyList) {
            View inflate = LayoutInflater.from(context).inflate(R.layout.item_search_history, null);
            TextView textView = (TextView) inflate.findViewById(R.id.item_search);
            textView.setText(searchBean.search);
            textView.setContentDescription(searchBean.search);
            textView.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    if(listener!=null){
                        listener.onSearchClick(2,searchBean.search);
                    }
                }
            });
            historySearchLayout.addView(inflate, layoutParams);
        }
    }
    /**
     * Public and possibly null; every click handler checks it at tap time, so a listener set after
     * the chips are built still receives later taps.
     */
    public SearchClickListener listener;
    public interface SearchClickListener{
        void onSearchClick(int kind, String keyword);
    }

    public void setSearchClickListener(SearchClickListener listener){
        this.listener=listener;
    }
}
