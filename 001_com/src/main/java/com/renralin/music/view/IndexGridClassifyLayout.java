/*
 * Shows song tags as a fixed set of five grid pages in a ViewPager, with a radio-button indicator
 * for each page. setTagList calls populatePages, which rebuilds the indicators, then creates one
 * page per index through addPage, looking tags up by exact name and mixing in some locally created
 * tags with drawable icons. The adapter and page listener are made once and reuse the pageViews
 * list, which is refilled in place on each call. onPageSelected checks the indicator for the new
 * page.
 */
package com.renralin.music.view;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.renralin.music.R;
import com.renralin.music.bean.SongTag;
import com.renralin.music.ui.adapter.SongTagAdapter2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class IndexGridClassifyLayout extends FrameLayout implements ViewPager.OnPageChangeListener {
    private Context context;
    private ViewPager viewPager;
    private RadioGroup indicatorGroup;
    private List<SongTag> tagList;

    private GridPagerAdapter pagerAdapter;
    private int currentPage;

    private List<View> pageViews = new ArrayList<>();

    private int pageCount = 0;

    private List<String> firstTagNames = Arrays.asList("流行", "经典", "抖音");
    private List<String> secondTagNames = Arrays.asList("童谣", "收藏", "KTV");
    private List<String> thirdTagNames = Arrays.asList("摇滚", "架子鼓", "电吉他");
    private List<String> fourthTagNames = Arrays.asList("尤克里里", "英文", "民谣");
    /**
     * Names that extractRemainingTags treats as already placed; any tag with one of these names is
     * taken out of the remainder.
     */
    private List<String> allTagNames = Arrays.asList("流行", "经典", "高手", "抖音", "童谣", "收藏", "KTV", "摇滚", "架子鼓", "电吉他", "尤克里里", "英文", "民谣");

    public IndexGridClassifyLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public IndexGridClassifyLayout(@NonNull Context context) {
        this(context, null);
    }

    public IndexGridClassifyLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void init(Context context, AttributeSet attrs) {
        this.context = context;
        View view = LayoutInflater.from(this.context).inflate(R.layout.item_index_grid_view_pager_layout, null);
        viewPager = view.findViewById(R.id.index_viewpager);
        indicatorGroup = view.findViewById(R.id.index_group);
        viewPager.setOffscreenPageLimit(3);
        addView(view);
    }

    public void setTagList(List<SongTag> tagList) {
        if (tagList != null) {
            this.tagList = tagList;
            // The page count is fixed at five whatever the list size, matching the index branches
            // in addPage.
            this.pageCount = 5;
            populatePages(this.tagList);
        }
    }

    /**
     * Indicators are built before the pages, so onPageSelected can look up a radio button for
     * every page index.
     */
    private void populatePages(List<SongTag> tags) {
        currentPage = 0;
        pageViews.clear();

        // updateIndicators adds one indicator for every page, even when the list holds fewer
        // entries than pageCount.
        updateIndicators(tags);

        for (int i = 0; i < pageCount; i++) {
            addPage(tags, i);
        }

        // The adapter keeps a reference to pageViews, so later calls only clear and refill that
        // list and set the adapter again.
        if (pagerAdapter == null) {
            pagerAdapter = new GridPagerAdapter(pageViews, context);
            viewPager.addOnPageChangeListener(this);
        }
        viewPager.setAdapter(pagerAdapter);
        viewPager.setFocusable(true);
        viewPager.setCurrentItem(currentPage);
    }

    private void updateIndicators(List<SongTag> items) {
        if (items == null) {
            return;
        }
        if (items.size() == 1) {
            indicatorGroup.setVisibility(View.GONE);
        } else {
            indicatorGroup.setVisibility(View.GONE);
        }
        indicatorGroup.removeAllViews();
        for (int i = 0; i < pageCount; i++) {
            // Each indicator gets the tag at its own index, or null past the list's end;
            // addIndicator ignores both arguments.
            addIndicator(i < items.size() ? items.get(i) : null, i);
        }
        ((RadioButton) indicatorGroup.getChildAt(0)).setChecked(true);
    }

    private void addIndicator(SongTag item, int index) {
        RadioButton indicator = new RadioButton(context);
        indicator.setLayoutParams(new LinearLayout.LayoutParams(context.getResources().getDimensionPixelSize(R.dimen.dp15), context.getResources().getDimensionPixelSize(R.dimen.dp15)));
        // Indicators are not clickable, so they only mirror the page and cannot change it.
        indicator.setClickable(false);
        indicator.setButtonDrawable(R.drawable.radio_group_index_grid_shape);
        indicatorGroup.addView(indicator);
    }

    /**
     * Builds one grid page: index 0 takes 流行 and 经典 from the list plus a local 高手 tag, and indexes
     * 1–4 each take fixed names in the same way.
     */
    private void addPage(List<SongTag> tags, int index) {
        View pageView = LayoutInflater.from(context).inflate(R.layout.item_index_grid_pager_item, null);
        GridView gridView = (GridView) pageView.findViewById(R.id.index_grid);
        List<SongTag> pageItems = new ArrayList<>();
        if (index == 0) {
            pageItems.add(findTag(tags, "流行"));
            pageItems.add(findTag(tags, "经典"));
            pageItems.add(new SongTag("高手", R.drawable.grid_master));
        }
        if (index == 1) {
            pageItems.add(findTag(tags, "抖音"));
            pageItems.add(findTag(tags, "童谣"));
            pageItems.add(new SongTag("收藏", R.drawable.grid_collect));
        }
        if (index == 2) {
            pageItems.add(findTag(tags, "KTV"));
            pageItems.add(findTag(tags, "摇滚"));
            pageItems.add(new SongTag("架子鼓", R.drawable.grid_drum));
        }

        if (index == 3) {
            pageItems.add(findTag(tags, "电吉他"));
            pageItems.add(findTag(tags, "尤克里里"));
            pageItems.add(findTag(tags, "英文"));
        }

        if (index == 4) {
            pageItems.add(findTag(tags, "民谣"));
        }

        if (index > 4) {
            List<SongTag> list = extractRemainingTags(tags);
            if (list != null && list.size() > 0) {
                pageItems.addAll(list);
            }
        }
        gridView.setAdapter(new SongTagAdapter2(context, pageItems));
        pageViews.add(pageView);
    }

    /**
     * Removes every tag whose name is in allTagNames from the list passed in and returns that same
     * list; [流行, X] becomes [X] for the caller as well.
     */
    private List<SongTag> extractRemainingTags(List<SongTag> tags) {
        List<SongTag> result = new ArrayList<>();
        for (SongTag tag : tags) {
            if (allTagNames.contains(tag.tag)) {
                result.add(tag);
            }
        }
        tags.removeAll(result);
        return tags;
    }

    /**
     * Returns the first tag whose name equals the one given, or null when the list holds none.
     */
    private SongTag findTag(List<SongTag> tags, String name) {
        for (SongTag tag : tags) {
            if (name.equals(tag.tag)) {
                return tag;
            }
        }
        return null;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    /**
     * Relies on indicators existing for each index from 0 to pageCount - 1; the RadioGroup keeps
     * only one button checked.
     */
    @Override
    public void onPageSelected(int page) {
        //更新滚动条位置
        ((RadioButton) (indicatorGroup.getChildAt(page))).setChecked(true);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Refreshes currentPage on each drag, settle and idle change by setting the pager's
        // current item again.
        currentPage = viewPager.getCurrentItem();
        viewPager.setCurrentItem(currentPage);
    }

    private class GridPagerAdapter extends PagerAdapter {
        private List<View> pageViews;
        private Context context;

        public GridPagerAdapter(List<View> views, Context context) {
            this.pageViews = views;
            this.context = context;
        }

        @Override
        public int getCount() {
            return pageViews.size();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) (object));
        }

        /**
         * Page views are reused, so one still attached elsewhere is detached before being added,
         * which avoids the exception for a view that already has a parent.
         */
        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            View pageView = pageViews.get(position % pageViews.size());
            if (pageView.getParent() != null) {
                ((ViewPager) (pageView.getParent())).removeView(pageView);
            }
            container.addView(pageView);
            return pageView;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }
}
