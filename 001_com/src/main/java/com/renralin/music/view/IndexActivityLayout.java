/*
 * Shows a horizontally paging banner of IndexItemBean entries that wraps around endlessly and
 * advances on its own every four seconds. setActivityList builds itemCount + 2 page views, where
 * page 0 repeats the last item and page itemCount + 1 repeats the first. onPageScrollStateChanged
 * then silently jumps from either copy to the matching real page. autoScrollTask, started by
 * startAutoScroll and driven by a DelayedTaskRunner, shares currentPage with that listener, and
 * touches pause it. PageScroller is swapped in by reflection so every animated page change takes
 * scrollDuration milliseconds.
 */
package com.renralin.music.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Scroller;

import com.renralin.music.R;
import com.renralin.music.bean.IndexItemBean;
import com.renralin.music.ui.mode.ModeChooseActivity;
import com.renralin.music.util.DelayedTaskRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class IndexActivityLayout extends FrameLayout implements ViewPager.OnPageChangeListener {
    private Context context;
    private ViewPager viewPager;
    private RadioGroup indicatorGroup;
    private List<IndexItemBean> items;

    private LoopPagerAdapter pagerAdapter;
    private int itemCount = 0;
    /**
     * Adapter index of the page in view; real items sit at 1..itemCount, while 0 and itemCount + 1
     * are the wrap-around copies.
     */
    private int currentPage;

    /**
     * Written by onPageSelected with the adapter index, not the item index; starts at 1, the first
     * real page.
     */
    private int selectedPage = 1;
    /**
     * Milliseconds PageScroller uses for every animated scroll, whatever duration ViewPager asks
     * for.
     */
    private int scrollDuration = 2000;

    private static final long AUTO_SCROLL_DELAY = 4000;

    private List<View> pageViews = new ArrayList<>();

    private DelayedTaskRunner timer = new DelayedTaskRunner();

    /**
     * Advances one page per run and re-posts itself, so it keeps cycling until stopAutoScroll
     * removes it from the timer.
     */
    private final Runnable autoScrollTask = new Runnable() {
        @Override
        public void run() {
            // With fewer than two items there is nothing to rotate, and the task ends without
            // re-posting.
            if (itemCount < 2) return;
            // Cycles through 1..itemCount + 1; with itemCount 3 the sequence is 1→2→3→4, then 4 %
            // 4 + 1 = 1, so the copy of the first item at 4 is followed by a jump to the real
            // first page.
            currentPage = currentPage % (itemCount + 1) + 1;
            if (currentPage == 1) {
                /*
                 * 滚到最后一页，右循环到第一页，此时设置currentPage为第一页并取消平滑滚动
                 * 随后再次执行任务，滚动到第二页
                 */
                viewPager.setCurrentItem(currentPage, false);
                // Posted with no delay so that the next run animates straight from page 1 to page
                // 2, instead of pausing on a page that looks unchanged.
                timer.post(this);
            } else {
                viewPager.setCurrentItem(currentPage);
                timer.postDelayed(this, AUTO_SCROLL_DELAY);
            }
        }
    };

    public IndexActivityLayout(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public IndexActivityLayout(@NonNull Context context) {
        this(context, null);
    }

    public IndexActivityLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void init(Context context, AttributeSet attrs) {
        this.context = context;
        // Inflated with a null root, so the XML root's layout_ attributes are not applied; addView
        // then gives it this FrameLayout's default params.
        View view = LayoutInflater.from(this.context).inflate(R.layout.part_index_activity_layout, null);
        viewPager = view.findViewById(R.id.index_viewpager);
        indicatorGroup = view.findViewById(R.id.index_group);
        // Done before any adapter is set, so every later animated page change goes through
        // PageScroller.
        replaceScroller(viewPager);
        // Keeps up to three pages on each side attached, which covers the whole loop for small
        // lists.
        viewPager.setOffscreenPageLimit(3);
        addView(view);
    }

    public void setActivityList(List<IndexItemBean> items) {
        if (items != null) {
            this.items = items;
            this.itemCount = items.size();
            populatePages(this.items);
        }
    }

    /**
     * For items [A, B, C] this builds the pages C, A, B, C, A and starts on index 1 (A); an empty
     * list leaves the pager unchanged.
     */
    private void populatePages(List<IndexItemBean> items) {
        if (items.size() == 0) return;
        currentPage = 1;
        pageViews.clear();
        for (int i = 0; i <= itemCount + 1; i++) {
            if (i == 0) {
                addPageView(items.get(itemCount - 1));
            } else if (i == itemCount + 1) {
                addPageView(items.get(0));
            } else {
                addPageView(items.get(i - 1));
            }
        }
        // The adapter wraps pageViews itself, which is cleared and refilled in place, so it is
        // created once; the page listener is also added once, so repeated calls do not register it
        // twice.
        if (pagerAdapter == null) {
            pagerAdapter = new LoopPagerAdapter(pageViews, context);
            viewPager.addOnPageChangeListener(this);
        }
        // Setting the adapter again makes the pager pick up the rebuilt page list.
        viewPager.setAdapter(pagerAdapter);
        viewPager.setFocusable(true);
        viewPager.setCurrentItem(1);
    }

    private void updateIndicators(List<IndexItemBean> beanList) {
        if(null == beanList || beanList.size() == 0) {
            return;
        }
        if(beanList.size() == 1) {
            indicatorGroup.setVisibility(View.GONE);
        } else {
            indicatorGroup.setVisibility(View.VISIBLE);
        }
        indicatorGroup.removeAllViews();
        for(int i = 0; i < itemCount; i++) {
            addIndicator(beanList.get(i), i);
        }
        ((RadioButton) indicatorGroup.getChildAt(0)).setChecked(true);
    }

    /**
     * Each page keeps its bean as the view tag; a click on any page opens ModeChooseActivity,
     * whatever the bean.
     */
    private void addPageView(IndexItemBean bean){
        View pageView = LayoutInflater.from(context).inflate(R.layout.item_index_activity_item,null);
        pageView.setTag(bean);
        ImageView imageView = (ImageView) pageView.findViewById(R.id.activitys_image);

        pageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
               context.startActivity(new Intent(context, ModeChooseActivity.class));
            }
        });
        pageViews.add(pageView);
    }

    private void addIndicator(IndexItemBean item, int index){
        RadioButton indicator = new RadioButton(context);
        indicator.setLayoutParams(new LinearLayout.LayoutParams(context.getResources().getDimensionPixelSize(R.dimen.dp15), context.getResources().getDimensionPixelSize(R.dimen.dp15)));
        indicator.setClickable(true);
        indicatorGroup.addView(indicator);
    }

    /**
     * 用自定义平滑滚动器替换ViewPager原有的滚动器
     */
    private void replaceScroller(ViewPager viewPager){
        // Replaces ViewPager's private mScroller field; if the field is missing or cannot be set,
        // the exception is swallowed and the stock scroller and timing stay in effect.
        try {
            Field mScroller = ViewPager.class.getDeclaredField("mScroller");
            mScroller.setAccessible(true);
            mScroller.set(viewPager, new PageScroller(viewPager.getContext()));
        } catch (NoSuchFieldException | IllegalArgumentException | IllegalAccessException e) {
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int page) {
        selectedPage = page;
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Reading the item here also keeps autoScrollTask's counter in step with pages the user
        // drags to.
        currentPage = viewPager.getCurrentItem();
        switch (state) {
            // Once settled on a copy, the pager jumps without animation to the real page that
            // shows the same item, e.g. index 0 → itemCount and itemCount + 1 → 1.
            case ViewPager.SCROLL_STATE_IDLE:
                // 当进入空闲状态时,判断跳转位置
                if(currentPage == 0) {
                    viewPager.setCurrentItem(itemCount, false);
                } else if(currentPage == (itemCount + 1)){
                    viewPager.setCurrentItem(1, false);
                }
                break;
            // The same swap at drag start means a finger never starts moving from a copy page at
            // either end.
            case ViewPager.SCROLL_STATE_DRAGGING:
                // 当手触摸时
                if(currentPage == (itemCount + 1)) {
                    viewPager.setCurrentItem(1, false);
                } else if(currentPage == 0) {
                    viewPager.setCurrentItem(itemCount, false);
                }
                break;
            case ViewPager.SCROLL_STATE_SETTLING:

                break;
        }
    }

    /**
     * Maps an adapter index to an item index: with itemCount 3, 1→0, 3→2, 4→0, and 0 gives -1 from
     * Java's %, which is shifted to 2.
     */
    public int toRealPosition(int position) {
        int realPosition = (position - 1) % itemCount;
        if(realPosition < 0) {
            return realPosition + itemCount;
        }
        return realPosition;
    }

    /**
     * Scales the pages by their distance from centre, from 1.0 in the middle to 0.9 one page away
     * or more.
     */
    class ZoomPageTransformer implements ViewPager.PageTransformer {
        private static final float MAX_SCALE = 1.0f;
        private static final float MIN_SCALE = 0.9f;

        @Override
        @SuppressLint("NewApi")
        public void transformPage(View view, float position) {
            if (position < -1)
            {
                view.setScaleX(MIN_SCALE);
                view.setScaleY(MIN_SCALE);
            } else if (position <= 1)
            {
                // At position ±0.5 the scale is 0.9 + 0.5 × 0.1 = 0.95; side pages are also
                // shifted by about two pixels towards the centre.
                float scaleFactor = MIN_SCALE
                        + (1 - Math.abs(position))
                        * (MAX_SCALE - MIN_SCALE);
                view.setScaleX(scaleFactor);
                if (position > 0)
                {
                    view.setTranslationX(-scaleFactor * 2);
                } else if (position < 0)
                {
                    view.setTranslationX(scaleFactor * 2);
                }
                view.setScaleY(scaleFactor);
            } else
            {
                view.setScaleX(MIN_SCALE);
                view.setScaleY(MIN_SCALE);
            }
        }
    }

    /**
     * Both startScroll overloads forward scrollDuration in place of the requested duration, so
     * drag settles and setCurrentItem animations last equally long.
     */
    private class PageScroller extends Scroller {
        public PageScroller(Context context) {
            super(context);
        }

        public PageScroller(Context context, Interpolator interpolator) {
            super(context, interpolator);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            super.startScroll(startX, startY, dx, dy, scrollDuration);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy) {
            super.startScroll(startX, startY, dx, dy, scrollDuration);
        }
    }

    /**
     * Removing first keeps a single pending run, so repeated calls only restart the
     * AUTO_SCROLL_DELAY wait.
     */
    public void startAutoScroll() {
        timer.removeCallbacks(autoScrollTask);
        timer.postDelayed(autoScrollTask, AUTO_SCROLL_DELAY);
    }

    public void stopAutoScroll() {
        timer.removeCallbacks(autoScrollTask);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Touches are only observed here: scrolling pauses while a finger is down and resumes
        // after release or cancel, and the event always goes on to super.
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                stopAutoScroll();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
                startAutoScroll();
            default:
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    private class LoopPagerAdapter extends PagerAdapter {
        private List<View> pageViews;
        private Context context;
        public LoopPagerAdapter(List<View> views, Context context) {
            this.pageViews = views;
            this.context = context;
        }

        @Override
        public int getCount() {
            return pageViews.size();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View)(object));
        }

        /**
         * The same View instances are reused across adapter calls, so a view still attached to the
         * pager is detached first, since adding a view that already has a parent throws.
         */
        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            View pageView = pageViews.get(position % pageViews.size());
            if(pageView.getParent() != null) {
                ((ViewPager)(pageView.getParent())).removeView(pageView);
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
