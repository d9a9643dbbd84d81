/*
 * Shows a horizontally paged carousel of songs with a radio-button indicator row, built from a
 * song list passed to setSongList. initPages pads the list with a copy of the last song in front
 * and a copy of the first song at the end, so adapter positions run from 0 to pageCount + 1.
 * onPageScrollStateChanged silently jumps off those copies onto the matching real page, which
 * makes the carousel wrap. Touch handling removes the pending auto-scroll task on press, and every
 * page change uses the 2000 ms duration of the reflected SlowScroller.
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
import android.widget.TextView;

import com.renralin.music.R;
import com.renralin.music.bean.SongItemBean;
import com.renralin.music.ui.MainActivity;
import com.renralin.music.ui.SongDetailActivity;
import com.renralin.music.util.DelayedTaskRunner;
import com.renralin.music.util.ImageLoader;
import com.facebook.drawee.view.SimpleDraweeView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class IndexNewSongLayout extends FrameLayout implements ViewPager.OnPageChangeListener {
    /**
     * Delay in milliseconds between two animated auto-scroll steps.
     */
    private static final long autoScrollInterval = 4000;

    private Context context;
    private ViewPager viewPager;
    private RadioGroup indicatorGroup;
    private int pageCount = 0;
    /**
     * Last adapter position reported by onPageSelected; padded positions 0 and pageCount + 1 are
     * included.
     */
    private int currentPage = 1;
    /**
     * Read by SlowScroller on every scroll, so it sets the length of both swipes and programmatic
     * moves.
     */
    private int scrollDuration = 2000;
    /**
     * Adapter position the auto-scroll steps from; onPageScrollStateChanged overwrites it with the
     * pager's real item.
     */
    private int currentItem;

    private List<View> pageViews = new ArrayList<>();
    private List<SongItemBean> songList;
    private SongPagerAdapter adapter;
    private DelayedTaskRunner taskRunner = new DelayedTaskRunner();
    /**
     * Advances one page per run while more than one song exists, rescheduling itself so it keeps
     * running until stopAutoScroll removes it.
     */
    private final Runnable autoScrollTask = new Runnable() {
        public void run() {
            if (pageCount > 1) {
                // With pageCount 3 the sequence is 1→2, 2→3, 3→4 (the copy of the first song),
                // then 4 % 4 + 1 = 1.
                currentItem = currentItem % (pageCount + 1) + 1;

                // 到新的一轮的第一个item，不要动画
                if (currentItem == 1) {
                    viewPager.setCurrentItem(currentItem, false);
                    // Reposted with no delay so the animated step from 1 to 2 follows at once
                    // instead of waiting a full interval.
                    taskRunner.post(autoScrollTask);
                } else {
                    viewPager.setCurrentItem(currentItem);
                    taskRunner.postDelayed(autoScrollTask, autoScrollInterval);
                }
            }
        }
    };

    public IndexNewSongLayout(@NonNull Context context) {
        this(context, null);
    }

    public IndexNewSongLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public IndexNewSongLayout(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        this.context = context;
        // The layout is inflated without a parent and then added as this FrameLayout's only child.
        View rootView = LayoutInflater.from(this.context).inflate(R.layout.part_index_new_song, null);
        viewPager = (ViewPager) rootView.findViewById(R.id.index_viewpager);
        indicatorGroup = (RadioGroup) rootView.findViewById(R.id.index_group);
        // The scroller must be swapped before any scroll happens so that every page change uses
        // scrollDuration.
        replaceScroller(viewPager);
        // A negative margin makes neighbouring pages overlap by 10 pixels, which suits the
        // scaled-down side pages.
        viewPager.setPageMargin(-10);
        // Keeps up to three pages on each side attached, so with short lists every padded view may
        // be live at once.
        viewPager.setOffscreenPageLimit(3);
        addView(rootView);
    }


    /**
     * A null list is ignored. An empty list sets pageCount to 0, but initPages then returns and
     * leaves the old pages in place.
     */
    public void setSongList(List<SongItemBean> songList) {
        if (songList != null) {
            this.songList = songList;
            pageCount = songList.size();
            initPages(songList);
        }
    }

    private void initPages(List<SongItemBean> songList) {
        if (songList.size() == 0) {
            return;
        }
        // Position 1 is the first real song, because position 0 holds the padding copy of the last
        // one.
        currentItem = 1;
        pageViews.clear();
        // Builds pageCount + 2 views; for songs A, B and C the pages are C, A, B, C, A.
        for (int i = 0; i <= pageCount + 1; i++) {
            SongItemBean songItemBean;
            if (i == 0) { // 首位之前插入末位
                songItemBean = songList.get(pageCount - 1);
            } else if (i == pageCount + 1) { // 末位之后插入首位
                songItemBean = songList.get(0);
            } else {
                songItemBean = songList.get(i - 1);
            }
            createPageView(songItemBean);
        }
        // The adapter keeps a reference to this same pageViews list, so later clears and refills
        // are seen by it, and the listener is registered only once.
        if (adapter == null) {
            adapter = new SongPagerAdapter(pageViews, context);
            viewPager.addOnPageChangeListener(this);
        }
        viewPager.setAdapter(adapter);
        viewPager.setFocusable(true);
        viewPager.setPageTransformer(true, new ScalePageTransformer());
        // Opens on the first real song rather than on the leading copy.
        viewPager.setCurrentItem(currentItem);
    }

    /**
     * Hides the indicator row for a single song and adds one radio button per song, then checks
     * the first. The loop uses pageCount, so pageCount must already equal songList.size().
     */
    private void populateIndicators(List<SongItemBean> songList) {
        if (songList == null || songList.size() == 0) {
            return;
        }
        if (songList.size() == 1) {
            indicatorGroup.setVisibility(GONE);
        } else {
            indicatorGroup.setVisibility(VISIBLE);
        }
        indicatorGroup.removeAllViews();
        for (int i = 0; i < pageCount; i++) {
            addIndicator(songList.get(i), i);
        }
        ((RadioButton) indicatorGroup.getChildAt(0)).setChecked(true);
    }

    /**
     * Serves the prebuilt page views by position instead of inflating views itself; destroyItem
     * only detaches the view, so the view can be added again later.
     */
    private class SongPagerAdapter extends PagerAdapter {
        private List<View> pageViews;
        private Context context;

        public SongPagerAdapter(List<View> pageViews, Context context) {
            this.pageViews = pageViews;
            this.context = context;
        }

        @Override
        public int getCount() {
            return pageViews.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The modulo keeps the index inside the list; with the padded list, positions already
            // range from 0 to size − 1.
            View pageView = pageViews.get(position % pageViews.size());
            // Each page view is a single reused instance, and it must be removed from any current
            // parent before it is added again.
            if (pageView.getParent() != null) {
                ((ViewPager) pageView.getParent()).removeView(pageView);
            }
            container.addView(pageView);
            return pageView;
        }
    }

    /**
     * Inflates one carousel page, binds the song's name, author and cover, and appends the page to
     * pageViews in call order.
     */
    private void createPageView(final SongItemBean song) {
        View songView = LayoutInflater.from(context).inflate(R.layout.item_indxe_new_song, null);
        songView.setTag(song);
        SimpleDraweeView imageView = (SimpleDraweeView) songView.findViewById(R.id.item_song_img);
        TextView nameTextView = (TextView) songView.findViewById(R.id.song_name);
        TextView authorTextView = (TextView) songView.findViewById(R.id.song_author);

        nameTextView.setText(song.name);
        authorTextView.setText(song.author);
        ImageLoader.loadImage(imageView, song.img_url);
        songView.setContentDescription("歌曲名" + song.name + "作者" + song.author);

        // The play button is wired only when the hosting context is MainActivity; otherwise it has
        // no click handler.
        if (context instanceof MainActivity) {
            ImageView playButton = (ImageView) songView.findViewById(R.id.open_song_immediately);
            playButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((MainActivity) context).openSong(song);
                }
            });
        }

        // Tapping anywhere else on the page opens SongDetailActivity with the song as the
        // "songBean" extra.
        songView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                context.startActivity(new Intent(context, SongDetailActivity.class)
                        .putExtra("songBean", song));
            }
        });
        pageViews.add(songView);
    }

    /**
     * Each indicator is a clickable RadioButton whose width and height both come from the dp15
     * dimension.
     */
    private void addIndicator(SongItemBean song, int position) {
        RadioButton button = new RadioButton(this.context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                context.getResources().getDimensionPixelSize(R.dimen.dp15),
                context.getResources().getDimensionPixelSize(R.dimen.dp15));
        button.setLayoutParams(params);
        button.setClickable(true);
        indicatorGroup.addView(button);
    }

    public void startAutoScroll() {
    }

    /**
     * 替换ViewPager的默认Scroller——更改滑动速度
     *
     * @param viewPager 需要替换Scroller的viewPager
     */
    private void replaceScroller(ViewPager viewPager) {
        // Replaces ViewPager's private mScroller by reflection. If the field is missing or cannot
        // be set, the exception is caught and the default scroller stays.
        try {
            Field mScroller = ViewPager.class.getDeclaredField("mScroller");
            mScroller.setAccessible(true);
            mScroller.set(viewPager, new SlowScroller(viewPager.getContext()));
        } catch (NoSuchFieldException | IllegalArgumentException | IllegalAccessException e) {

        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Records the selected position only; wrapping is handled when the scroll state changes.
        currentPage = position;
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // The item is read before any jump, so after a wrap currentItem still holds the padded
        // position; the autoScrollTask formula maps it back to 1.
        currentItem = viewPager.getCurrentItem();
        // 根据当前滑动向量调整页面
        switch (state) {
        // When motion stops on a padded copy, the pager jumps without animation to the matching
        // real page: 0 goes to pageCount and pageCount + 1 goes to 1.
        case ViewPager.SCROLL_STATE_IDLE:
            if (currentItem == 0) {
                viewPager.setCurrentItem(pageCount, false);
            } else if (currentItem == (pageCount + 1)) {
                viewPager.setCurrentItem(1, false);
            }
            break;
        // Jumping as a drag starts lets the user keep swiping past either end without hitting the
        // pager's edge.
        case ViewPager.SCROLL_STATE_DRAGGING:
            if (currentItem == pageCount + 1) {
                viewPager.setCurrentItem(1, false);
            } else if (currentItem == 0) {
                viewPager.setCurrentItem(pageCount, false);
            }
            break;
        }
    }

    /**
     * 将当前的ViewPager的页号转换成对应的相应首尾做过变换后的ID
     */
    public int toRealPosition(int position) {
        // Maps an adapter position to a song index; with pageCount 3, position 0 gives −1 + 3 = 2
        // and position 4 gives 0. pageCount must be non-zero, or the modulo throws.
        int realPosition = (position - 1) % pageCount;
        if (realPosition < 0) {
            realPosition += pageCount;
        }
        return realPosition;
    }

    public void stopAutoScroll() {
        // Removes only the pending run of autoScrollTask; the current page stays where it is.
        taskRunner.remove(autoScrollTask);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // A press removes the pending auto-scroll and a release, cancel or outside touch calls
        // startAutoScroll; the event is still passed on to the children.
        switch (ev.getAction()) {
        case MotionEvent.ACTION_DOWN:
            stopAutoScroll();
            break;
        case MotionEvent.ACTION_CANCEL:
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_OUTSIDE:
            startAutoScroll();
            break;
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * ViewPager过渡动画
     */
    class ScalePageTransformer implements ViewPager.PageTransformer {
        private static final float MIN_SCALE = 0.9f;
        private static final float MAX_SCALE = 1f;

        @SuppressLint("NewApi")
        @Override
        public void transformPage(View page, float position) {
            if (position < -1) {
                page.setScaleX(MIN_SCALE);
                page.setScaleY(MIN_SCALE);
            } else if (position <= 1) {
                // Scale falls linearly from 1 at the centre to 0.9 at one page away; at position
                // 0.5 it is 0.9 + 0.1 × 0.5 = 0.95.
                float scale = MIN_SCALE + (MAX_SCALE - MIN_SCALE) * (1 - Math.abs(position));
                page.setScaleX(scale);
                if (position > 0) {
                    // Side pages are nudged about 2 pixels toward the centre page.
                    page.setTranslationX(-scale * 2);
                } else if (position < 0) {
                    page.setTranslationX(scale * 2);
                }
                page.setScaleY(scale);
            } else {
                page.setScaleX(MIN_SCALE);
                page.setScaleY(MIN_SCALE);
            }
        }
    }

    /**
     * 控制ViewPager滑动速度
     */
    private class SlowScroller extends Scroller {

        public SlowScroller(Context context) {
            super(context);
        }

        public SlowScroller(Context context, Interpolator interpolator) {
            super(context, interpolator);
        }

        /**
         * Both overloads drop the requested duration and use scrollDuration, so every scroll is
         * equally slow.
         */
        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            super.startScroll(startX, startY, dx, dy, scrollDuration);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy) {
            super.startScroll(startX, startY, dx, dy, scrollDuration);
        }
    }
}
