/*
 * Shows a song's lyric sections in a scrolling column and keeps them in step with auto playback.
 * loadLyric parses the lyric file and loads sibling files sharing its base name into the score,
 * piano, drum, electric guitar and chord players, then wires them into one AutoPlayer;
 * buildSections then fills the column and starts playback. AutoPlayer reports each tick through
 * onTick, which hands line, offset and tick to UI-thread runnables that move the highlight and
 * scroll. A user drag pauses that following, and once the finger is up and scrolling has stopped
 * the nearest section goes to AutoPlayer.seekTo.
 */
package com.renralin.view;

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
import com.renralin.player.AutoPlayer;
import com.renralin.player.ChordPlayer;
import com.renralin.player.SoundPoolPlayer;
import com.renralin.song.ChordScore;
import com.renralin.song.Score;
import com.renralin.util.CommonUtils;
import com.renralin.util.RecordParser;
import com.renralin.util.StoragePaths;
import com.renralin.util.TabParser;

import java.io.File;
import java.io.FileInputStream;

public class LyricView extends RelativeLayout implements
		AutoPlayer.PlaybackListener, MyScrollView.ScrollListener {
	
	/**
	 * Playback position written by onTick and read by the UI-thread runnables; targetLine is the
	 * line the highlight should move to.
	 */
	int tick;
	int lineOffset;
	int currentLine;
	int targetLine;
	
	/**
	 * Both flags must be true for a drag to end in a seek: autoScrollAllowed turns true when the
	 * finger lifts, scrollIdle when no scroll change has been seen for 500 ms.
	 */
	boolean autoScrollAllowed = true;
	boolean scrollIdle = true;
	
	
	private final Context context;
	private MyScrollView scrollView;
	private LinearLayout lyricContainer;
	
	private AutoPlayer autoPlayer;
	private ChordPlayer chordPlayer;
	private SoundPoolPlayer pianoPlayer;
	private SoundPoolPlayer drumPlayer;
	private SoundPoolPlayer eleGuitarPlayer;
	
	private TabParser txtGuitarPro;
	private RecordParser txt2Lyrics;
	private ChordScore songInfo;	
	private Score score;
	private Activity activity;
	private String lyricPath;
	
	/**
	 * True from touch-down until the drag's position is applied, so repeated touch-downs do not
	 * restart the settle polling.
	 */
	private boolean userScrolling = false;
	
	/**
	 * Index of the highlighted section, -1 when none; differing from targetLine is what triggers a
	 * selection change and scroll.
	 */
	private int selectedLine = -1;
	/**
	 * Ticks per section, used to turn tick into a fill fraction; recomputed from the score type in
	 * loadLyric.
	 */
	private int sectionHeight = 64;
	private int playModel = 3;
	
	private View baseLine;
	/**
	 * Runs on the UI thread for each tick: moves the current section's arrow to lineOffset, then
	 * applies the highlight.
	 */
	private final Runnable updateLineRunnable = new Runnable() {
		public void run() {
			SectionView section = (SectionView) lyricContainer
					.getChildAt(currentLine);
			if (section == null) return;
			section.setArrowPosition(lineOffset, -2);
			// 更新当前行高亮
			highlightRunnable.run();
		}
	};

	private final Runnable highlightRunnable = new Runnable() {
		public void run() {
			// Selection and scrolling change only when the target line moves; only the two
			// neighbours are cleared because lines normally advance one at a time.
			if (selectedLine != targetLine) {
				selectedLine = targetLine;
				
				// 设置当前选中行
				if (selectedLine > -1) {
					((SectionView) lyricContainer.getChildAt(selectedLine)).setSelected(true);
				}
				
				// 还原上一行
				if (selectedLine > 0) {
					((SectionView)lyricContainer.getChildAt(selectedLine-1)).setSelected(false);
				}
				
				// 还原下一行
				if (selectedLine + 1 < lyricContainer.getChildCount()) {
					((SectionView) lyricContainer.getChildAt(selectedLine + 1)).setSelected(false);
				}
				
				// 滚动视图
				scrollView.startScrollTo(0, selectedLine * (lyricContainer.getChildAt(0).getHeight() + CommonUtils.dpToPx(context, 20)), 1000);
				
			}
			
			// The fill fraction is the position within the current section: with sectionHeight 64
			// and tick 96, (96 % 64) / 64 = 0.5.
			if (selectedLine > -1 && selectedLine < lyricContainer.getChildCount()) {
				((SectionView) lyricContainer.getChildAt(selectedLine)).setSelectedPercent((float)(tick % sectionHeight) / sectionHeight);
			}
			
		}
	};
	

	public LyricView(Context context){
		super(context);
		this.context = context;
		initViews();
	}
	
	public LyricView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initViews();
	}

	/**
	 * Inflates the layout, registers this view as the scroll listener, and creates the chord
	 * player that every later load reuses.
	 */
	private void initViews(){
		inflate(context, R.layout.common_lyric_layout, this);
		lyricContainer = (LinearLayout) findViewById(R.id.LinearLayout1);
		
		scrollView = (MyScrollView) findViewById(R.id.scrollView1);
		baseLine = findViewById(R.id.base_line);
		scrollView.setOnScrollChangedListener(this);
		
		chordPlayer = new ChordPlayer(context);
		
	}
	
	public void load(String path) throws Exception{
		loadLyric(path, null, null);
	}
	
	/**
	 * When status is given, its first element receives each stage's message and updateRunnable is
	 * posted through the activity after each, so setActivity must come first. Parse and score
	 * failures propagate, while piano, drum and electric guitar failures only leave that player
	 * null. Companion files are found by swapping the lyric suffix, so song.txt2 gives song.fj,
	 * song.jp, song.drum and song.egt.
	 */
	public void loadLyric(String path, final String[] status, final Runnable updateRunnable) throws Exception{
		lyricPath = path;
		String suffix = ".txt";
		if (status != null) {
			status[0] = context.getString(R.string.view_lyric_loading_lyric);
			activity.runOnUiThread(updateRunnable);
		}
		// lyric.
		if (path.endsWith(".txt")) {
			// A .txt path is read as a tab and any other as a record file; the unused parser is
			// dropped so buildSections sees only one.
			if (txtGuitarPro == null) {
				txtGuitarPro = new TabParser(context);
			}
			txtGuitarPro.parse(new FileInputStream(path));
			txt2Lyrics = null;
		} else {
			if (txt2Lyrics == null) {
				txt2Lyrics = new RecordParser();
			}
			txt2Lyrics.parse(new FileInputStream(path));
			txtGuitarPro = null;
			suffix = ".txt2";
			
		}
		
		// score.
		if (status != null) {
			status[0] = context.getString(R.string.view_lyric_loading_score);
			activity.runOnUiThread(updateRunnable);
		}
		if (score == null) score = new Score();
		score.load(path.replace(suffix, ".fj"));
		songInfo = score.getChordScore();
		
		// paino.
		if (status != null) {
			status[0] = context.getString(R.string.view_lyric_loading_paino);
			activity.runOnUiThread(updateRunnable);
		}
		try {
			if (pianoPlayer == null)  
				pianoPlayer = new SoundPoolPlayer(context);
			pianoPlayer.loadSong(path.replace(suffix, ".jp"));
			SectionView.setNoteWidth(pianoPlayer.getSongLoader().getSongInfo().getNoteWidth());
		} catch (Exception e){
			// Without a piano part SectionView falls back to a note width of 8.
			pianoPlayer = null;
			SectionView.setNoteWidth(8);
		}
		
		// drum.
		if (status != null) {
			status[0] = context.getString(R.string.view_lyric_loading_drum);
			activity.runOnUiThread(updateRunnable);
		}
		try {
			if (drumPlayer == null) drumPlayer = new SoundPoolPlayer(context);
			drumPlayer.setSoundType(2);
			
			// The drum type packs two values: the ones digit is the drum index and the tens digit
			// picks the fallback pattern name, e.g. type 23 gives index 3 and drumNames[2].
			drumPlayer.setDrumIndex(songInfo.getDrumType() % 10);
			
			File drumFile = new File(path.replace(suffix, ".drum"));
			if (drumFile.exists()) {
				drumPlayer.loadSong(path.replace(suffix, ".drum"));
			} else {
				// With no .drum file the shared pattern is loaded through loadSongPadded, passing
				// the number of chordStyles2 entries.
				drumPlayer.loadSongPadded(StoragePaths.getDataDir() + "/" + StoragePaths.drumNames[songInfo.getDrumType() / 10] + ".ffj", songInfo.chordStyles2.size());
			}
		} catch (Exception e) {
			drumPlayer = null;
		}
		
		// ele guitar.
		if (status != null) {
			status[0] = context.getString(R.string.view_lyric_loading_ele_guitar);
			activity.runOnUiThread(updateRunnable);
		} 
		try {
			if (eleGuitarPlayer == null) eleGuitarPlayer = new SoundPoolPlayer(context);
			eleGuitarPlayer.setSoundType(3);
			File eleGuitarFile = new File(path.replace(suffix, ".egt"));
			if (eleGuitarFile.exists()) {
				eleGuitarPlayer.loadSong(path.replace(suffix, ".egt"));
			} else {
				// The electric guitar part is optional; without a .egt file the player is dropped.
				eleGuitarPlayer = null;
			}
		} catch (Exception e) {
			eleGuitarPlayer = null;
		}
		
		// chords.
		if (status != null) {
			status[0] = context.getString(R.string.view_lyric_loading_guitar);
			activity.runOnUiThread(updateRunnable);
		}
		
		chordPlayer.songData = score.getSongData();
		
		chordPlayer.prepare();
		chordPlayer.setChordData(score.getChordData());
		
		// Instrument types 2, 3 and 4 pass straight through as the chord sound type; any other
		// value selects 0.
		if (score.getChordScore().getInstrumentType() == 2) {
			chordPlayer.setSoundType(2);
		} else if (score.getChordScore().getInstrumentType() == 3) {
			chordPlayer.setSoundType(3);
		} else if (score.getChordScore().getInstrumentType() == 4) {
			chordPlayer.setSoundType(4);
		} else {
			chordPlayer.setSoundType(0);
		}
		
		SparseIntArray keys = score.getKeyMap();
		if (score.getChordScore() != null){
			for (int i = 0; i < keys.size(); i++){
				chordPlayer.addKey(keys.keyAt(i));
			}
		}

		// Reports chord loading progress as a percentage, e.g. 3 of 12 gives 25%, labelled by
		// sound type; it does nothing when load was called without status.
		chordPlayer.setProgressListener(new ChordPlayer.ChordProgressListener() {
			@Override
			public void onProgress(int[] progress) {
				if (status == null) {
					return;
				}
				if (chordPlayer.getSoundType() == 0) {
					status[0] = context.getString(R.string.view_lyric_loading_guitar) + progress[0] * 100 / progress[1] + "%";
				} else if (chordPlayer.getSoundType() == 4) {
					status[0] = context.getString(R.string.view_lyric_loading_ukulele) + progress[0] * 100 / progress[1] + "%";
				} else {
					status[0] = context.getString(R.string.view_lyric_loading_ok) + progress[0] * 100 / progress[1] + "%";
				}
				
				activity.runOnUiThread(updateRunnable);
			}
		});
		
		if (status != null) {
			status[0] = context.getString(R.string.view_lyric_loading_ok);
			activity.runOnUiThread(updateRunnable);
		}
		
		// 播放准备
		if (autoPlayer == null) autoPlayer = new AutoPlayer();
		// The stored play model is reapplied here, so setPlayModel may be called before or after
		// loading.
		autoPlayer.setChordPlayer(chordPlayer);
		autoPlayer.setBossMode(playModel);
		
		if (pianoPlayer != null)
			pianoPlayer.setVolume(25);
		if (drumPlayer != null)	
			drumPlayer.setVolume(60);
		if (eleGuitarPlayer != null)
			eleGuitarPlayer.setVolume(30);
		
		// Players left null by failed loads are passed on as null.
		autoPlayer.setFirstPlayer(pianoPlayer);
		autoPlayer.setSecondPlayer(drumPlayer);
		autoPlayer.setThirdPlayer(eleGuitarPlayer);
		
		autoPlayer.setSongLoader(score);
		autoPlayer.setListener(this);
		
		// These are static setters on SectionView, so the settings belong to the class rather than
		// to this view.
		SectionView.setAutoChordPlay(songInfo);
		if (txtGuitarPro != null) {
			SectionView.setTxtGuitarPro(txtGuitarPro);
		}
		if (txt2Lyrics != null) {
			// Record lyrics are paired with the piano part's song info when there is one,
			// otherwise with the chord score.
			SectionView.setLyricsAndChordScore(txt2Lyrics, pianoPlayer != null ? pianoPlayer.getSongLoader().getSongInfo() : songInfo);
		}

		// Section length in ticks comes from the score type's two digits: 64 times the ones digit
		// over the tens digit, e.g. type 34 gives 64 * 4 / 3 = 85.
		sectionHeight = score.getChordScore().getType();
		sectionHeight = 64 * (sectionHeight % 10) / (sectionHeight / 10); 
	}
	
	/**
	 * Rebuilds one SectionView per section and starts playback, so loadLyric must have run and the
	 * scroll view must already be laid out for its height to be known. At least one section is
	 * needed, since the first and last are adjusted.
	 */
	public void buildSections(){
		lyricContainer.removeAllViews();
		
		// add lyric section
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.topMargin = CommonUtils.dpToPx(context, 20);
		layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
		
		// A tab gives two sections per chord line index; a record file gives one per pair of rows,
		// indexed 0, 2, 4 and so on.
		if (txtGuitarPro != null) {
			for (int i = 0; i < txtGuitarPro.chordLineIndexes.size() * 2; i++) {
				SectionView section = new SectionView(context);
				section.setLayoutParams(layoutParams);
				section.setSectionIndex(i);
				lyricContainer.addView(section);
			}
		}

		if (txt2Lyrics != null) {
			for (int i = 0; i < txt2Lyrics.rows.size(); i+=2) {
				SectionView section = new SectionView(context);
				section.setLayoutParams(layoutParams);
				section.setSectionIndex(i);
				lyricContainer.addView(section);
			}
		}
		
		// 设置第一行约中间
		int tempHeight = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		int tempWidth = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		// The first section is measured up front so its height is known before layout; its top
		// margin then places it about one third down the viewport.
		lyricContainer.getChildAt(0).measure(tempWidth, tempHeight);
		
		// Fresh params are needed because the loop's single instance is shared by every other
		// section.
		layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.topMargin = scrollView.getHeight() / 3 - lyricContainer.getChildAt(0).getMeasuredHeight() / 2;
		layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
		lyricContainer.getChildAt(0).setLayoutParams(layoutParams);
		
		// 设置最后一行约中间
		layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.topMargin = CommonUtils.dpToPx(context, 20);
		layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
		// A bottom margin of half the viewport lets the last section scroll up toward the middle.
		layoutParams.bottomMargin = scrollView.getHeight() / 2;
		lyricContainer.getChildAt(lyricContainer.getChildCount() - 1).setLayoutParams(layoutParams);
		lyricContainer.invalidate();
		
		// 开启播放，200毫秒后调整当前行
		autoPlayer.startPlayback();
		
		postDelayed(highlightRunnable, 200);
		
	}

	@Override
	public void onScrolled(MyScrollView scrollView, int x, int y, int oldx,
			int oldy) {
		// Each scroll change pushes back the settle check in settleRunnable.
		lastScrollTime = System.currentTimeMillis();
	}
	
	@Override
	public void onStateChanged(int state) {
		if (state == 1) {
			for (int i = 0; i < lyricContainer.getChildCount(); i++) {
				SectionView section = (SectionView) lyricContainer
						.getChildAt(i);
				if (section == null)
					return;
				section.setArrowPosition(-2, -2);
				section.setSelected(false);
			}
		}
	}

	@Override
	public void onTick(int line, int offset, int tick) {
		currentLine = line;
		lineOffset = offset;
		targetLine = line;
		this.tick = tick;
		activity.runOnUiThread(updateLineRunnable);
	}

	public Activity getActivity() {
		return activity;
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}
	
	public TabParser getTxtGuitarPro() {
		return txtGuitarPro;
	}
	
	public AutoPlayer getSoundAutoPlay() {
		return autoPlayer;
	}
	
	/**
	 * Stops every player that loaded and releases the chord player.
	 */
	public void stopPlayback(){
		if (autoPlayer != null)
			autoPlayer.stopPlayback();
		if (pianoPlayer != null)
			pianoPlayer.stopPlayback();
		if (drumPlayer != null)	
			drumPlayer.stopPlayback();
		if (eleGuitarPlayer != null)
			eleGuitarPlayer.stopPlayback();
		if (chordPlayer != null)
			chordPlayer.release();
	}

	@Override
	public void onScrollBegin() {
		if (!userScrolling) {
			scrollIdle = false;
			autoScrollAllowed = false;
			userScrolling = true;
			baseLine.setVisibility(View.VISIBLE);
			lastScrollTime = System.currentTimeMillis();
			postDelayed(settleRunnable, 100);
			if (autoPlayer != null) {
				autoPlayer.setRestartRequested(true);
			}
			Log.d("LyricView", "onScrollBegin: ");
		}
	}
	
	private void clearSelection() {
		for (int i = 0; i< lyricContainer.getChildCount(); i++) {
			((SectionView)lyricContainer.getChildAt(i)).setSelected(false);
		}
	}

	/**
	 * Maps the scroll position to a section index, clears all selections and seeks AutoPlayer to
	 * that index.
	 */
	private void syncLineFromScroll() {
		baseLine.setVisibility(View.GONE);

		if (lyricContainer.getChildCount() == 0)
			return;

		final int scrollY = scrollView.getScrollY();
		// Pixel height of one section; this local shadows the tick-based field.
		final int sectionHeight = lyricContainer.getChildAt(0).getHeight();
		final int sectionGap = CommonUtils.dpToPx(context, 20);
		int autoIndex;

		// Offsets under half a section step snap to the first section.
		if (scrollY >= 0 && scrollY < (sectionHeight + sectionGap) / 2) {
			autoIndex = 0;
		} else {
			// Maps scroll offset to the nearest section, sections being height plus the 20dp gap
			// apart. With height 100 and gap 20, scrollY 280 gives (280 - 60) / 120 + 1 = 2.
			autoIndex = (scrollY - (sectionHeight + sectionGap) / 2) / (sectionHeight + sectionGap) + 1;
		}

		userScrolling = false;
		clearSelection();

		// Scrolling into the bottom margin can give an index past the last section, so it is
		// bounds-checked here but passed to seekTo unchanged.
		if (autoIndex < lyricContainer.getChildCount()) {
			((SectionView) lyricContainer.getChildAt(autoIndex)).setSelected(false);
		}

		if (autoPlayer != null) {
			autoPlayer.seekTo(autoIndex);
		}
		Log.d("LyricView", "onScrollEnd: index=" + autoIndex);
	}

	@Override
	public void onScrollEnd() {
		// A drag ends in a seek here only when the finger lifts after the scroll has already
		// settled; otherwise settleRunnable performs it once settled.
		if (userScrolling) {
			autoScrollAllowed = true;
			if (scrollIdle) {
				syncLineFromScroll();
			} 
		}
	}
	
	private long lastScrollTime = 0;
	/**
	 * Polls every 100 ms until 500 ms pass without a scroll change, then stops posting itself.
	 */
	Runnable settleRunnable = new Runnable() {
		  public void run() {
		    if (System.currentTimeMillis() - lastScrollTime > 500) {
		      // no scroll change for 500 ms; scroll has settled.
				scrollIdle = true;
				if (autoScrollAllowed) {
					syncLineFromScroll();
				}
		    } else {
		      // still scrolling; try again soon
		      postDelayed(settleRunnable, 100);
		    }
		  }
		};

	public void reset() {
		if (autoPlayer != null) autoPlayer.stopPlayback();
		clearSelection();
		
		targetLine = 0;
		selectedLine = -1;
		tick = 0;
		activity.runOnUiThread(highlightRunnable);
		postDelayed(new Runnable() {
			@Override
			public void run() {
				targetLine = 0;
				selectedLine = -1;
				tick = 0;
				if (autoPlayer != null) autoPlayer.startPlayback();
			}
		}, 1200);
		
	}

	public void setAudition(boolean audition) {
		// Audition on turns AutoPlayer's no-pause flag off.
		if (autoPlayer != null) autoPlayer.setNoPause(!audition);
	}

	public void setPlayModel(int playModel) {
		this.playModel = playModel;
		if (autoPlayer != null) autoPlayer.setBossMode(playModel);
	}
	
	public int getPlayModel() {
		return playModel;
	}
}
