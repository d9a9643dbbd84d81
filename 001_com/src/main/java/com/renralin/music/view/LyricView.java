/*
 * Shows a song's tab as a vertical list of SectionView rows inside a MyScrollView, and keeps the
 * highlight in step with playback and with the user's scrolling. loadLyric reads the tab file and
 * its sibling data files, builds the ScorePlayer and optional piano, drum and guitar TrackPlayers,
 * and hands them all to one AutoPlayer. buildSections then creates the rows and prepares playback,
 * so loadLyric must run first. AutoPlayer reports progress through the PlaybackListener callbacks,
 * which store the position in shared fields and post runnables that highlight and scroll to the
 * row. A finger drag pauses auto-scroll and marks the player as seeking; once scrolling settles,
 * the scroll offset is turned into a row index and playback seeks there.
 */
package com.renralin.music.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.renralin.music.R;
import com.renralin.music.engine.player.AutoPlayer;
import com.renralin.music.engine.player.ScorePlayer;
import com.renralin.music.engine.player.TrackPlayer;
import com.renralin.music.engine.data.ChordPlayData;
import com.renralin.music.engine.data.ChordTextData;
import com.renralin.music.engine.data.ScoreReader;
import com.renralin.music.engine.data.TxtGuitarPro;
import com.renralin.music.util.StorageUtils;
import com.renralin.music.util.ToastUtil;

import java.io.File;
import java.io.FileInputStream;

public class LyricView extends RelativeLayout implements AutoPlayer.PlaybackListener, MyScrollView.ScrollListener {
    private static final String TAG = "LyricView";
    private final Context context;
    private LinearLayout lyricLayout;
    private MyScrollView scrollView;
    private View baseLine;
    private Activity activity;
    private TxtGuitarPro txtGuitarPro;
    private ChordTextData tabReader;
    private ChordPlayData scoreInfo;
    private ScoreReader scoreReader;
    private boolean isScrolling = false;
    /**
     * Row currently drawn as selected; -1 means none, so the next refresh always treats a
     * highlight of 0 or more as a change.
     */
    private int selectedIndex = -1;
    /**
     * Stored so that a later loadLyric can pass it to a newly created AutoPlayer; setPlayModel
     * also forwards it to an existing one.
     */
    private int playModel=3;//吉他
    private TrackPlayer pianoTrack;
    private TrackPlayer drumTrack;
    private TrackPlayer guitarTrack;
    private ScorePlayer scorePlayer;
    private AutoPlayer soundAutoPlay;
    /**
     * Ticks in one row, used to turn tickCount into a fraction of the row; loadLyric recomputes it
     * from the score type.
     */
    private int ticksPerSection = 64;
    int sectionIndex; // 当前节位置
    int beatTime; // 当前拍位置
    /**
     * Runs on the UI thread after each onPlaybackPosition: it moves the beat marker of the current
     * row, then refreshes the selection. The null check covers a section index beyond the rows
     * that were built.
     */
    private final Runnable scrollToSectionRunnable = new Runnable() {
        @Override
        public void run() {
            SectionView view = ((SectionView) lyricLayout.getChildAt(sectionIndex));
            if (view == null) return;
            view.setOffsets(beatTime, -2);
            refreshSelectionRunnable.run();
        }
    };
    int highlightIndex; // 当前高亮位置
    int tickCount; // 当前 tick 总位置
    /**
     * Moves the selection only when the highlight index has changed. It selects the new row,
     * deselects the row above and the row below, and scrolls the new row into place over 1000 ms.
     */
    private final Runnable refreshSelectionRunnable = new Runnable() {
        @Override
        public void run() {
            if (selectedIndex != highlightIndex) {
                selectedIndex = highlightIndex;
                if(selectedIndex>-1){
                    SectionView sectionView = (SectionView) lyricLayout.getChildAt(selectedIndex);
                    sectionView.setSelected(true);
                }

                if(selectedIndex>0){
                    SectionView previousView = (SectionView) lyricLayout.getChildAt(selectedIndex-1);

                    previousView.setSelected(false);
                }
                if(selectedIndex+1<lyricLayout.getChildCount()){
                    ((SectionView)lyricLayout.getChildAt(selectedIndex+1)).setSelected(false);
                }


                // The target offset assumes every row is as tall as row 0 plus the 20 dp top
                // margin; with 100 px rows and 60 px margins, row 3 scrolls to 3 * 160 = 480.
                scrollView.smoothScrollTo(0, selectedIndex * (lyricLayout.getChildAt(0).getHeight() + ToastUtil.dp2px(context, 20)), 1000);
            }
            // Progress within the row is the tick remainder over the row length; with 64 ticks per
            // row, tickCount 96 gives 32 / 64 = 0.5.
            if (selectedIndex > -1 && selectedIndex < lyricLayout.getChildCount()) {
                // 更新百分比
                ((SectionView) lyricLayout.getChildAt(selectedIndex)).setSelectedPercent((float) (tickCount % ticksPerSection) / ticksPerSection);
            }
        }
    };
    private long lastScrollTime = 0;
    boolean autoScrollEnabled = true;
    boolean scrollEndAllowed = true;
    /**
     * Polls every 100 ms until no scroll event has arrived for more than 500 ms, which lets a
     * fling finish. Only then does it allow the scroll to end, and it seeks if the finger has
     * already been lifted (autoScrollEnabled).
     */
    Runnable scrollEndChecker = new Runnable() {
        @Override
        public void run() {
            if ((System.currentTimeMillis() - lastScrollTime) > 500) {
                scrollEndAllowed = true;
                if (autoScrollEnabled){
                    updateSelectionFromScroll();
                }
            } else {
                postDelayed(scrollEndChecker, 100);
            }
        }
    };

    public LyricView(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public LyricView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    private void init() {
        // The inflated layout must contain the LinearLayout, MyScrollView and base line looked up
        // below, or the casts and later calls fail.
        View.inflate(context, R.layout.common_lyric_layout, this);
        lyricLayout = (LinearLayout) findViewById(R.id.LinearLayout1);
        scrollView = (MyScrollView) findViewById(R.id.scrollView1);
        baseLine = findViewById(R.id.base_line);
        scrollView.setOnScrollChangedListener(this);
        scorePlayer = new ScorePlayer(context);
    }

    /**
     * 加载曲谱/吉他谱（默认播放类型）
     */
    public void loadLyric(String path) throws Exception {
        // Loads without progress text; because status is null, the activity is never touched
        // during the load.
        loadLyric(path, null, null);
    }

    /**
     * 加载曲谱/吉他谱（默认播放类型）
     *
     * @param status 加载进度文字
     */
    public void loadLyric(String path, final String[] status, final Runnable runnable) throws Exception {
        // When status is given, status[0] holds the current step text and runnable is posted to
        // the activity's UI thread after each change, so the activity must be set first. Failures
        // reading the tab file or the .fj score propagate to the caller; the piano, drum and
        // guitar tracks are optional and become null when they fail.
        lyricPath = path;
        String suffix = ".txt";
        if (status != null) {
            status[0] = context.getString(R.string.view_lyric_loading_lyric);
            activity.runOnUiThread(runnable);
        }
        // A .txt path goes to TxtGuitarPro and any other path to ChordTextData. Each branch clears
        // the other reader, so only one of them is ever non-null.
        if (path.endsWith(suffix)) {
            if (txtGuitarPro == null) {
                txtGuitarPro = new TxtGuitarPro(context);
            }
            txtGuitarPro.load(new FileInputStream(path));
            tabReader = null;
        } else {
            if (tabReader == null) {
                tabReader = new ChordTextData();
            }
            tabReader.load(new FileInputStream(path));
            // Sibling file names are made by replacing this suffix, so for any other format the
            // tab path is expected to contain ".txt2", e.g. "a.txt2" becomes "a.fj".
            suffix = ".txt2";
            txtGuitarPro = null;
        }
        // 加载伴奏的和弦信息
        if (status != null) {
            status[0] = context.getString(R.string.view_lyric_loading_score);
            activity.runOnUiThread(runnable);
        }
        if (scoreReader == null) {
            scoreReader = new ScoreReader();
        }
        // String.replace swaps every occurrence of the suffix, e.g. "/songs/a.txt" becomes
        // "/songs/a.fj".
        scoreReader.load(path.replace(suffix, ".fj"));
        scoreInfo = scoreReader.getPlayData();
        // 加载钢琴轨
        if (status != null) {
            status[0] = context.getString(R.string.view_lyric_loading_paino);
            activity.runOnUiThread(runnable);
        }
        try {
            if (pianoTrack == null) {
                pianoTrack = new TrackPlayer(context);
            }
            pianoTrack.load(path.replace(suffix, ".jp"));
            // The piano header sets the shared note width for all SectionViews; if there is no
            // piano track, the catch block falls back to 8.
            SectionView.setNoteWidth(pianoTrack.getSong().getHeader().getNoteWidth());
        } catch (Exception ex) {
            pianoTrack = null;
            SectionView.setNoteWidth(8);
        }
        // 加载鼓轨
        if (status != null) {
            status[0] = context.getString(R.string.view_lyric_loading_drum);
            activity.runOnUiThread(runnable);
        }
        try {
            if (drumTrack == null) {
                drumTrack = new TrackPlayer(context);
            }
            drumTrack.setTrackType(2);
            // The drum type packs two values: the units digit is the style and the tens digit
            // picks the built-in pattern name, so type 23 gives style 3 and DRUM_NAMES[2].
            drumTrack.setDrumStyle(scoreInfo.getDrumType() % 10);
            // A song-specific .drum file wins; otherwise the shared .ffj pattern is loaded with
            // the number of entries in chordStyles2.
            if (new File(path.replace(suffix, ".drum")).exists()) {
                drumTrack.load(path.replace(suffix, ".drum"));
            } else {
                drumTrack.load(StorageUtils.getDrumDir() + "/" + StorageUtils.DRUM_NAMES[scoreInfo.getDrumType() / 10] + ".ffj", scoreInfo.chordStyles2.size());
            }
        } catch (Exception ex) {
            drumTrack = null;
        }
        // 加载电吉他轨
        if (status != null) {
            status[0] = context.getString(R.string.view_lyric_loading_ele_guitar);
            activity.runOnUiThread(runnable);
        }
        try {
            if (guitarTrack == null) {
                guitarTrack = new TrackPlayer(context);
            }
            guitarTrack.setTrackType(3);
            // The electric guitar track exists only when a .egt sibling file does; otherwise it
            // stays null and AutoPlayer receives null.
            if (new File(path.replace(suffix, ".egt")).exists()) {
                guitarTrack.load(path.replace(suffix, ".egt"));
            } else {
                guitarTrack = null;
            }
        } catch (Exception ex) {
            guitarTrack = null;
        }
        // 执行加载
        if (status != null) {
            status[0] = context.getString(R.string.view_lyric_loading_guitar);
            activity.runOnUiThread(runnable);
        }
        scorePlayer.chordData = scoreReader.getChordData();
        scorePlayer.reset();
        scorePlayer.setChordStyles(scoreReader.getChordStyles());
        // Instrument types 2, 3 and 4 pass through unchanged, and any other value becomes 0.
        if (scoreReader.getPlayData().getInstrumentType() == 2) {
            scorePlayer.setInstrumentType(2);
        } else if (scoreReader.getPlayData().getInstrumentType() == 3) {
            scorePlayer.setInstrumentType(3);
        } else if (scoreReader.getPlayData().getInstrumentType() == 4) {
            scorePlayer.setInstrumentType(4);
        } else {
            scorePlayer.setInstrumentType(0);
        }
        SparseIntArray clipIds = scoreReader.getClipIds();
        if (scoreReader.getPlayData() != null) {
            // Loads every clip whose id is a key in clipIds; the values are not used here.
            for (int i = 0; i < clipIds.size(); i++) {
                scorePlayer.loadClip(clipIds.keyAt(i));
            }
        }
        // Reports clip loading as an integer percentage, e.g. progress {3, 12} gives 3 * 100 / 12
        // = 25%. The label depends on the instrument type: 0, 4, or any other.
        scorePlayer.setProgressListener(new ScorePlayer.ProgressListener() {
            @Override
            public void onProgress(int[] progress) {
                // 无进度显示时不更新文字
                if (status == null) {
                    return;
                }
                if (scorePlayer.getInstrumentType() == 0) {
                    status[0] = context.getString(R.string.view_lyric_loading_guitar) + progress[0] * 100 / progress[1] + "%";
                } else if (scorePlayer.getInstrumentType() == 4) {
                    status[0] = context.getString(R.string.view_lyric_loading_ukulele) + progress[0] * 100 / progress[1] + "%";
                } else {
                    status[0] = context.getString(R.string.view_lyric_loading_ok) + progress[0] * 100 / progress[1] + "%";
                }
                activity.runOnUiThread(runnable);
            }
        });
        if (status != null) {
            status[0] = context.getString(R.string.view_lyric_loading_ok);
            activity.runOnUiThread(runnable);
        }
        // 激活自动播放和引导显示
        if (soundAutoPlay == null) {
            soundAutoPlay = new AutoPlayer();
        }
        // The AutoPlayer is reused across loads and always gets the latest players, so a track
        // that failed to load is set to null rather than left over from the previous song.
        soundAutoPlay.setScorePlayer(scorePlayer);
        soundAutoPlay.setPlayModel(playModel);
        if (pianoTrack != null) pianoTrack.setVolume(25); // 默认音量
        if (drumTrack != null) drumTrack.setVolume(60); // 默认音量
        if (guitarTrack != null) guitarTrack.setVolume(30); // 默认音量
        soundAutoPlay.setPianoTrack(pianoTrack);
        soundAutoPlay.setDrumTrack(drumTrack);
        soundAutoPlay.setGuitarTrack(guitarTrack);
        soundAutoPlay.setScoreReader(scoreReader);
        soundAutoPlay.setListener(this);
        SectionView.setAutoChordPlay(scoreInfo);
        if (txtGuitarPro != null) {
            SectionView.setTxtGuitarPro(txtGuitarPro);
        }
        if (tabReader != null) {
            // Chord rows take their timing source from the piano header when a piano track loaded,
            // otherwise from the score's play data.
            SectionView.setChordSources(tabReader, pianoTrack != null ? pianoTrack.getSong().getHeader() : scoreInfo);
        }
        // 节拍计算
        ticksPerSection = scoreReader.getPlayData().getType();
        ticksPerSection = ticksPerSection % 10 * 64 / (ticksPerSection / 10);


    }

    /**
     * 产生节点
     */
    public void buildSections() {
        // Must run after loadLyric, because it reads the readers and calls soundAutoPlay. It also
        // needs the scroll view laid out, since the padding rows use its height.
        lyricLayout.removeAllViews();
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = ToastUtil.dp2px(context, 20);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        if (txtGuitarPro != null) {
            // A TxtGuitarPro tab gets two rows per section, indexed 0 to 2n-1.
            for (int i = 0; i < txtGuitarPro.sections.size() * 2; i++) {
                SectionView view = new SectionView(context);
                view.setLayoutParams(params);
                view.setSectionIndex(i);
                view.setSelected(false);
                lyricLayout.addView(view);
            }
        }
        if (tabReader != null) {
            // A ChordTextData tab gets one row per two sections, each labelled with the even index
            // of its first section, e.g. 5 sections give rows 0, 2 and 4.
            for (int i = 0; i < tabReader.sections.size(); i += 2) { // 吉他谱按每两节一行显示
                SectionView view = new SectionView(context);
                view.setLayoutParams(params);
                view.setSectionIndex(i);
                lyricLayout.addView(view);
            }
        }
        // 高度占位
        int w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        lyricLayout.getChildAt(0).measure(w, h);
        LinearLayout.LayoutParams firstRowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Puts the first row's centre about one third of the way down the scroll view; the
        // half-height bottom margin on the last row lets it scroll up to the same area.
        firstRowParams.topMargin = scrollView.getHeight() / 3 - lyricLayout.getChildAt(0).getMeasuredHeight() / 2;
        firstRowParams.gravity = Gravity.CENTER_HORIZONTAL;
        lyricLayout.getChildAt(0).setLayoutParams(firstRowParams);
        LinearLayout.LayoutParams lastRowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lastRowParams.topMargin = ToastUtil.dp2px(context, 20);
        lastRowParams.gravity = Gravity.CENTER_HORIZONTAL;
        lastRowParams.bottomMargin = scrollView.getHeight() / 2;
        lyricLayout.getChildAt(lyricLayout.getChildCount() - 1).setLayoutParams(lastRowParams);
        lyricLayout.invalidate();
        // 加载播放器
        soundAutoPlay.prepare();
        // The selection refresh waits 200 ms, by which time the new rows have had a layout pass
        // and getHeight is no longer 0 for the scroll target.
        postDelayed(refreshSelectionRunnable, 200);
    }

    /**
     * 以空 section 作为占位
     */
    private void buildPlaceholderSections() {
        lyricLayout.removeAllViews();
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = ToastUtil.dp2px(context, 20);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        for (int i = 0; i < 100; i++) {
            SectionView view = new SectionView(context);
            view.setLayoutParams(params);
            lyricLayout.addView(view);
        }
        // 高度占位
        LinearLayout.LayoutParams firstRowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        firstRowParams.topMargin = scrollView.getHeight() / 2;
        firstRowParams.gravity = Gravity.CENTER_HORIZONTAL;
        lyricLayout.getChildAt(0).setLayoutParams(firstRowParams);
        LinearLayout.LayoutParams lastRowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lastRowParams.topMargin = ToastUtil.dp2px(context, 20);
        lastRowParams.gravity = Gravity.CENTER_HORIZONTAL;
        lastRowParams.bottomMargin = scrollView.getHeight() / 2;
        lyricLayout.getChildAt(99).setLayoutParams(lastRowParams);
        lyricLayout.invalidate();
    }

    /**
     * 高亮居中指定 section
     */
    private void highlightSection(int sectionIndex) {
        int h = lyricLayout.getChildAt(0).getHeight() + ToastUtil.dp2px(context, 20);
        int index = sectionIndex - 1;
        if (-1 < index && index < lyricLayout.getChildCount()) {
            SectionView child = (SectionView) lyricLayout.getChildAt(index);
            child.setScaleX(1);
            child.setScaleY(1);
            child.setShowArrow(true);
        }
        index = sectionIndex;
        if (-1 < index && index < lyricLayout.getChildCount()) {
            SectionView child = (SectionView) lyricLayout.getChildAt(index);
            child.setScaleX(1.2f);
            child.setScaleY(1.2f);
            child.setShowArrow(true);
        }
        for (int i = 0; i < lyricLayout.getChildCount(); i++) {
            if (i != sectionIndex && i != sectionIndex - 1) {
                ((SectionView) lyricLayout.getChildAt(i)).setShowArrow(false);
            }
        }
    }

    @Override
    public void onScrolled(MyScrollView view, int x, int y, int oldX, int oldY) {
        // Only records the time of the latest scroll step; scrollEndChecker compares against it to
        // decide that scrolling has stopped.
        lastScrollTime = System.currentTimeMillis();
    }

    @Override
    public void onPlaybackState(int state) {
        // State 1 clears the beat marker and selection of every row; other states are ignored.
        if (state == 1) {
            for (int i = 0; i < lyricLayout.getChildCount(); i++) {
                SectionView child = (SectionView) lyricLayout.getChildAt(i);
                if (child == null) return;
                child.setOffsets(-2, -2);
                child.setSelected(false);
            }
        }
    }

    @Override
    public void onPlaybackPosition(int sectionIndex, int beatTime, int tickCount) {
        // Written from the AutoPlayer callback and read by the posted runnable on the UI thread;
        // scrollToSectionRunnable also runs the selection refresh.
        this.sectionIndex = sectionIndex;
        this.beatTime = beatTime;
        this.highlightIndex = sectionIndex;
        this.tickCount = tickCount;
        activity.runOnUiThread(scrollToSectionRunnable);
    }

    @Override
    public void onSectionChanged(int sectionIndex, int tickCount) {
        // Only records the position; the visible highlight moves the next time
        // refreshSelectionRunnable runs.
        this.highlightIndex = sectionIndex;
        this.tickCount = tickCount;
    }

    public Activity getActivity() {
        return activity;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public TxtGuitarPro getTxtGuitarPro() {
        return txtGuitarPro;
    }

    public AutoPlayer getSoundAutoPlay() {
        return soundAutoPlay;
    }

    public void release() {
        // Stops playback before releasing the players. The fields keep their references, so this
        // view should not be played again after release.
        if (soundAutoPlay != null) soundAutoPlay.stop();
        if (pianoTrack != null) pianoTrack.release();
        if (drumTrack != null) drumTrack.release();
        if (guitarTrack != null) guitarTrack.release();
        if (scorePlayer != null) scorePlayer.release();
    }

    @Override
    public void onScrollBegin() {
        // The outer listener hears every touch-down, even while a drag is already being tracked.
        if (scrollListener != null)
            scrollListener.onScrollBegin();
        // Guarded by isScrolling so repeated touch-downs do not restart the checker;
        // updateSelectionFromScroll clears the flag once the seek is done.
        if (!isScrolling) {
            //abort auto scroll
            scrollEndAllowed = false;
            autoScrollEnabled = false;
            isScrolling = true;
            baseLine.setVisibility(VISIBLE);
            lastScrollTime = System.currentTimeMillis();
            postDelayed(scrollEndChecker, 100);
            if (soundAutoPlay != null) {
                soundAutoPlay.setSeeking(true);
            }
            Log.d(TAG, "onScrollBegin: ");
        }
    }

    private void clearSelection() {
        for (int i = 0; i < lyricLayout.getChildCount(); i++) {
            SectionView sv = (SectionView) lyricLayout.getChildAt(i);
            sv.setSelected(false);
        }
    }

    private void updateSelectionFromScroll() {
        // Maps the scroll offset to the nearest row: offsets below half of a row plus the margin
        // pick row 0. Otherwise the row is (scrollY - (rowHeight + margin)/2) / (rowHeight + margin)
        // + 1. With 100px rows and a 60px margin, scrollY 150 gives (150 - 80) / 160 + 1 = 1.
        baseLine.setVisibility(View.GONE);
        int childCount = lyricLayout.getChildCount();
        if (childCount == 0) return;
        int scrolly = scrollView.getScrollY();
        int childHeight = lyricLayout.getChildAt(0).getHeight();
        int margin = ToastUtil.dp2px(context, 20);
        int i = 0;
        if (scrolly >= 0 && scrolly < (childHeight + margin) / 2)//第一个section，
        {
            i = 0;
        } else {
            int halfcount = (childHeight + margin) / 2;
            i = (scrolly - halfcount) / (childHeight + margin) + 1;
        }
        // Ends the drag state so the next touch-down starts a new scroll cycle; seekToSection is
        // then given the row index i.
        isScrolling = false;
        clearSelection();
        if (i < lyricLayout.getChildCount()) {
            SectionView sv = (SectionView) lyricLayout.getChildAt(i);
            sv.setSelected(false);
        }
        if (soundAutoPlay != null) soundAutoPlay.seekToSection(i);
        Log.d(TAG, "onScrollEnd: index=" + i);
    }

    @Override
    public void onScrollEnd() {
        if (scrollListener != null) scrollListener.onScrollEnd();
        //if scrolled by dragging,we need updateSelection when scroll end.i.e. scroll buy finger
        if (isScrolling) {
            autoScrollEnabled = true;
            if (scrollEndAllowed) {
                updateSelectionFromScroll();
            }
        }
    }

    /* 停止播放，高亮移到开头 */
    public void reset() {
        // The immediate refresh sees selectedIndex -1 and highlight 0, so it selects row 0 and
        // scrolls to the top. Requires the activity to be set.
        if (soundAutoPlay != null) {
            soundAutoPlay.stop();
        }
        clearSelection();
        highlightIndex = 0;
        selectedIndex = -1;
        tickCount = 0;
        activity.runOnUiThread(refreshSelectionRunnable);
        postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs 1200 ms later and re-zeroes the position, overwriting any value a playback
                // callback wrote during the delay, before preparing the player again.
                highlightIndex = 0;
                selectedIndex = -1;
                tickCount = 0;
                if (soundAutoPlay != null) {
                    soundAutoPlay.prepare();
                }
            }
        }, 1200);
    }

    /* 是否静音 */
    public void setAudition(boolean audition) {
        // Audition on means the AutoPlayer is unmuted and off means muted; it does nothing before
        // the first loadLyric.
        if (soundAutoPlay != null) {
            soundAutoPlay.setMuted(!audition);
        }

    }

    /* 设置吉他伴奏播放模式 */
    public void setPlayModel(int playModel) {
        this.playModel = playModel;
        if (soundAutoPlay != null) {
            soundAutoPlay.setPlayModel(playModel);
        }
    }

    public int getPlayModel() {
        return this.playModel;
    }

    public LinearLayout getLyricSectionView() {
        return this.lyricLayout;
    }

    public void setOnScorllChangedListener(MyScrollView.ScrollListener scrollListener) {
        this.scrollListener = scrollListener;
    }
    private MyScrollView.ScrollListener scrollListener;


    private String lyricPath;
}
