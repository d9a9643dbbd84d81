/*
 * Draws one section of a song at a time: the arrow sprite, then either lyrics or chord names, then
 * a highlight of the played part. Each instance keeps only its sectionIndex and colors. The song
 * data is held in static fields, so every instance reads the same lyrics, chord pack, ChordProps
 * and noteWidth. Each of the two data setters clears the other's data, so a view normally shows
 * lyrics or chords but not both. onMeasure sizes the view from the ChordProps type and noteWidth.
 * setSelected and setSelectedPercent drive the highlighted overlay and the arrow bitmap drawn at
 * the progress edge.
 */
package com.renralin.music.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.renralin.music.R;
import com.renralin.music.data.chord.ChordProps;
import com.renralin.music.data.chord.TxtGuitarPack;
import com.renralin.music.data.chord.TxtGuitarPro;
import com.renralin.music.util.DensityUtil;

import java.util.ArrayList;

/**
 * 显示一小节的歌词信息和和弦信息
 */
public class SectionView extends View {
    /**
     * Static, so it applies to every instance; when false, onDraw clears selected on each draw.
     */
    public static boolean selectionEnabled = true;// 为false时不显示选中状态

    // 我们一般的字体大小是40
    private final int baseTextSize = 40;
    // 和弦字体相对歌词字体的缩放比例
    private final float chordTextScale = 0.55f;
    private final Context context;

    /**
     * Static song data shared by all instances; a setter call changes what every SectionView draws
     * on its next draw.
     */
    private static TxtGuitarPro txtGuitarPro;
    private static TxtGuitarPack txtGuitarPack;

    private static ChordProps autoChordPlay;
    private static ChordProps lyricsChordProps;

    /**
     * Indexes chordStyles2 and chordNames; for lyrics, sections 2k and 2k+1 share one lyric line.
     */
    private int sectionIndex = 0;

    private final Paint paint = new Paint();
    /**
     * After init this reflects the chord-scaled size, and drawLyrics and drawChords place text
     * with it.
     */
    private Paint.FontMetricsInt fontMetrics;

    // 当前歌词的字体大小
    private float lyricTextSize = 20;
    /**
     * Taken from the full lyric size before init scales the paint down, so it stays the lyric line
     * height.
     */
    private int textHeight;

    private ArrowSprite arrowSprite;
    /**
     * Reset to -2 whenever the view is deselected.
     */
    private int arrowBeat = -2; // 箭头指向的节拍

    private int moveLine = -2;

    private int beginColor = Color.GRAY;// 开始颜色
    private int endColor = Color.WHITE;// 结束颜色
    private int txtSelectedColor = 0xffffe22b; // 选中字体显示的颜色

    private boolean selected = false; // 是否被选中
    /**
     * Fraction 0..1 of the view width that is drawn in the selected color.
     */
    private float selectedPercent = 0f;// 选中的百分比
    private final RectF rect = new RectF();
    private Bitmap arrowBitmap;

    public SectionView(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public SectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 第一步：重新设置当前 字体的大小

        // 当前一页 一纵列最大能放多大的字体
        float _one_line_textsize = (8 * DensityUtil.dp2px(context, baseTextSize)) * 1.0f;

        // 音符宽度不是默认值时，按小节的拍数重新计算歌词的字体大小
        if (noteWidth != 8 && autoChordPlay != null) {
            // The type's two digits (type%10 and type/10, e.g. 4 and 4 for 44) set cells per
            // section, using integer math; type 44 with noteWidth 16 gives 8·px/16 = px/2. The
            // capped size replaces the paint's chord-scaled size.
            float textSize = _one_line_textsize
                    / (noteWidth * (autoChordPlay.getType() % 10) / (autoChordPlay.getType() / 10));
            paint.setTextSize(textSize > (_one_line_textsize / 16f) ? (_one_line_textsize / 16f) : textSize);

            paint.setTextAlign(Paint.Align.LEFT);
            fontMetrics = paint.getFontMetricsInt();
            lyricTextSize = textSize;
        }

        if (null == autoChordPlay) {
            // Width is cells × lyricTextSize; with type 44 and noteWidth 8 this is 8 base cells,
            // and with noteWidth 16 it is px/2 × 16 = 8·px again.
            setMeasuredDimension((int) (8 * DensityUtil.dp2px(context, baseTextSize) * 1.0f), textHeight + 30);
        } else {
            setMeasuredDimension((int) (lyricTextSize * (noteWidth) * (autoChordPlay.getType() % 10)
                    / (autoChordPlay.getType() / 10) * 1.0f), textHeight + 30);
        }
    }

    /**
     * Fills the static state with one lyric line and a type-44 ChordProps holding two sections of
     * eight entries each.
     */
    private void initTestData() {
        txtGuitarPro = new TxtGuitarPro(context);
        txtGuitarPro.lineIndexes.add(Integer.valueOf(-1));
        txtGuitarPro.lyricLines.add("你好啊朋友王小明一二三四五六七八");
        autoChordPlay = new ChordProps();
        autoChordPlay.setType(44);
        ChordProps.ChordStyle style2 = new ChordProps.ChordStyle();
        style2.stringData = new ArrayList<char[]>();
        style2.upOrDown = new ArrayList<Character>();
        char drumBits = 'd';
        char[] bits = new char[] {drumBits};
        for (int i = 0; i < 8; i++) {
            style2.stringData.add(bits);
            style2.upOrDown.add((char) 8);
        }
        autoChordPlay.chordStyles2.add(style2); // 往和弦列表添加和弦事件

        ChordProps.ChordStyle style22 = new ChordProps.ChordStyle();
        style22.stringData = new ArrayList<char[]>();
        style22.upOrDown = new ArrayList<Character>();
        bits = new char[] {drumBits};
        for (int i = 0; i < 8; i++) {
            style22.stringData.add(bits);
            style22.upOrDown.add((char) 208);
        }
        autoChordPlay.chordStyles2.add(style22); // 往和弦列表添加和弦事件

        selected = false;
        sectionIndex = 0;
        moveLine = 5;

        selectedPercent = 0 * 1.0f / 8.0f;
        // Converts the fraction to eighths; the 0.001 keeps float error from truncating, e.g.
        // 0.375/0.125 to 2 instead of 3.
        arrowBeat = (int) (selectedPercent / 0.125f + 0.001f);
    }

    private void init() {
        paint.setDither(true);
        paint.setAntiAlias(true);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeWidth(2);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(beginColor);
        paint.setTypeface(Typeface.MONOSPACE);
        lyricTextSize = DensityUtil.dp2px(context, baseTextSize);
        paint.setTextSize(lyricTextSize);
        paint.setTextAlign(Paint.Align.LEFT);
        fontMetrics = paint.getFontMetricsInt();
        // Must run before the scaling below, otherwise textHeight would be the smaller chord
        // height.
        textHeight = fontMetrics.bottom - fontMetrics.ascent;

        arrowSprite = new ArrowSprite(getResources());
        arrowBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.lyric_arrow_position);

        paint.setTextSize(paint.getTextSize() * chordTextScale);
        fontMetrics = paint.getFontMetricsInt();
    }

    /**
     * 绘制歌词
     */
    private void drawLyrics(Canvas canvas, float baseLine) {
        if (txtGuitarPro != null) {
            // Each lineIndexes entry is the index just before the line, hence +1; sectionIndex 3
            // reads entry 1. An index past lyricLines leaves an empty string and draws nothing.
            int lyricIndex = txtGuitarPro.lineIndexes.get(sectionIndex / 2) + 1;
            String lyricStr = "";
            if (lyricIndex < txtGuitarPro.lyricLines.size()) {
                lyricStr = txtGuitarPro.lyricLines.get(lyricIndex);
            }

            // Cells in this section: type 44 with noteWidth 8 gives 4·8/4 × 1 = 8, and noteWidth
            // 16 gives 16.
            int sectionCells = ((autoChordPlay.getType() % 10) * 8 / (autoChordPlay.getType() / 10)) * (noteWidth / 8);

            if (sectionIndex % 2 == 1) {// 奇数小节显示该行歌词超出前一小节的部分
                float x = 0.0f;
                for (int j_str = 0; j_str < lyricStr.length(); j_str++) {
                    // Characters starting within half a cell of the boundary are drawn here too,
                    // at a negative x, so a full-width character split by the boundary shows in
                    // both sections.
                    if (x >= (lyricTextSize * sectionCells - (lyricTextSize / 2))) {
                        canvas.drawText(lyricStr, j_str, j_str + 1, (x - (lyricTextSize * sectionCells)),
                                baseLine - fontMetrics.ascent, paint);
                    }

                    char tempChar = lyricStr.charAt(j_str);
                    // Chars 0–255 take half a cell and others a full cell, in step with the
                    // even-section loop so both agree on where the boundary falls.
                    if (tempChar >= 0 && tempChar <= 255) {// 单字节字符占半个字宽
                        x += lyricTextSize / 2;
                    } else {// 其他字符占一个字宽
                        x += lyricTextSize;
                    }
                }
            } else {// 偶数小节从头显示该行歌词，直到填满本小节
                float x = 0.0f;
                for (int j_str = 0; j_str < lyricStr.length(); j_str++) {
                    canvas.drawText(lyricStr, j_str, j_str + 1, x, baseLine - fontMetrics.ascent, paint);

                    char tempChar = lyricStr.charAt(j_str);
                    if (tempChar >= 0 && tempChar <= 255) {// 单字节字符占半个字宽
                        x += lyricTextSize / 2;
                    } else {// 其他字符占一个字宽
                        x += lyricTextSize;
                    }

                    // Checked after drawing, so the character that crosses the edge is still
                    // drawn.
                    if (x >= lyricTextSize * sectionCells) {
                        break;
                    }
                }
            }
        }
    }

    /**
     * 绘制和弦
     */
    private void drawChords(Canvas canvas) {
        // Per-chord sizes overwrite the paint's size, so the base size is kept here and restored
        // at the end for the next caller.
        float textSize = paint.getTextSize();
        if (txtGuitarPack != null) {
            // lyricsChordProps and chordNames must both hold an entry at sectionIndex, with at
            // least as many upOrDown values as names.
            ChordProps.ChordStyle currentStyle2 = lyricsChordProps.chordStyles2.get(sectionIndex);
            String[] chordNames = null;

            chordNames = txtGuitarPack.chordNames.get(sectionIndex);

            float x = 0.0f;
            if (chordNames.length > 0) {
                for (int j = 0; j < chordNames.length; j++) {
                    int chord = (int) currentStyle2.upOrDown.get(j);
                    // Only the last two digits give the length, e.g. 208 → 8.
                    chord %= 100;

                    // Short chords get smaller text: with noteWidth 8 the limit is 8, and a length
                    // of 4 gives 4·size/8·1.4 = 0.7·size.
                    if (chord < (64 / noteWidth)) {
                        paint.setTextSize(chord * textSize / (64 / noteWidth) * 1.4f);
                    } else {
                        paint.setTextSize(textSize);
                    }

                    canvas.drawText(chordNames[j], x, textHeight - fontMetrics.top, paint);
                    // One length unit is lyricTextSize·noteWidth/64, so with noteWidth 8 a total
                    // of 64 units spans the 8 cells of a 4/4 section.
                    x += chord * ((lyricTextSize * (noteWidth) / 8.0f) / 8.0f);
                }
            }

            // The next section's names continue from the x where this section's ended.
            if (sectionIndex + 1 < txtGuitarPack.chordNames.size()) {
                ChordProps.ChordStyle nextStyle2 = lyricsChordProps.chordStyles2.get(sectionIndex + 1);
                String[] nextChordNames = null;
                nextChordNames = txtGuitarPack.chordNames.get(sectionIndex + 1);

                if (nextChordNames.length > 0) {
                    for (int j = 0; j < nextChordNames.length; j++) {
                        int chord = (int) nextStyle2.upOrDown.get(j);
                        chord %= 100;

                        if (chord < (64 / noteWidth)) {
                            paint.setTextSize(chord * textSize / (64 / noteWidth) * 1.4f);
                        } else {
                            paint.setTextSize(textSize);
                        }

                        canvas.drawText(nextChordNames[j], x, textHeight - fontMetrics.top, paint);
                        x += chord * ((lyricTextSize * (noteWidth) / 8.0f) / 8.0f);
                    }
                }
            }
        }

        paint.setTextSize(textSize);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Applies selectionEnabled on every draw, so a later setSelected(true) is undone here
        // while it is false.
        if (!selectionEnabled) {
            selected = false;
        }

        if (txtGuitarPro == null && txtGuitarPack == null) {
            return;
        }

        if (autoChordPlay == null) {
            return;
        }

        if (sectionIndex >= autoChordPlay.chordStyles2.size()) {
            return;
        }

        ChordProps.ChordStyle chordStyle2 = autoChordPlay.chordStyles2.get(sectionIndex);
        // One beat unit equals a lyric cell scaled by noteWidth/8, matching onMeasure.
        arrowSprite.setBeatWidth(lyricTextSize * (noteWidth) / 8.0f);
        arrowSprite.setTimeModel(autoChordPlay.getTimeModel());
        float arrowTop = arrowSprite.computeTop(textHeight);
        arrowSprite.setMargin(8.0f);
        arrowSprite.setOffset(0.0f);
        arrowSprite.setChordStyle(chordStyle2);
        arrowSprite.setBeat(arrowBeat);
        arrowSprite.drawArrow(canvas);

        // Lyrics sit 10px below the arrow top returned by computeTop.
        float baseLine = arrowTop + 10.0f;
        drawLyrics(canvas, baseLine);

        drawChords(canvas);

        // Redraws the text clipped to the played fraction in the selected color; with width 400
        // and 0.25 the clip is 102px wide, and at 0 it is a 2px strip. The paint color is restored
        // because the paint is shared.
        if (selected) {
            canvas.save();
            rect.left = 0;
            rect.top = 0;
            rect.right = canvas.getWidth();
            rect.bottom = canvas.getHeight();
            canvas.clipRect(rect);
            if (selectedPercent == 0.0f) {
                canvas.clipRect(rect.left, rect.top, (rect.left + 2.0f), rect.bottom, Region.Op.INTERSECT);
            } else {
                canvas.clipRect(rect.left, rect.top, (rect.left + ((rect.right - rect.left) * selectedPercent) + 2.0f),
                        rect.bottom, Region.Op.INTERSECT);
            }
            int color = paint.getColor();
            paint.setColor(txtSelectedColor);
            drawLyrics(canvas, baseLine);
            drawChords(canvas);
            paint.setColor(color);

            canvas.restore();
        }

        if (selected) {
            rect.top = 0;
            rect.bottom = canvas.getHeight();

            // 绘制箭头
            if (selectedPercent == 0.0f) {
                rect.right = 2.0f;
            } else {
                rect.right = (canvas.getWidth() * selectedPercent + 2.0f);
            }

            // Keeps the bitmap's aspect ratio at full view height: a 20×40 bitmap in a 100px view
            // becomes 50px wide, ending at the progress edge.
            rect.left = rect.right - arrowBitmap.getWidth() * rect.bottom / arrowBitmap.getHeight();
            canvas.drawBitmap(arrowBitmap, null, rect, paint);
        }
    }

    public TxtGuitarPro getTxtGuitarPro() {
        return txtGuitarPro;
    }

    /**
     * Clears the lyrics so only chord names are drawn; lyricsChordProps must cover the same
     * sections as the pack.
     */
    public static void setTxtGuitarPack(TxtGuitarPack txtGuitarPack, ChordProps lyricsCHordProps) {
        SectionView.txtGuitarPack = txtGuitarPack;
        lyricsChordProps = lyricsCHordProps;

        txtGuitarPro = null;
    }

    /**
     * Clears the chord pack and its props so only lyrics are drawn.
     */
    public static void setTxtGuitarPro(TxtGuitarPro txtGuitarProText) {
        txtGuitarPro = txtGuitarProText;

        txtGuitarPack = null;
        lyricsChordProps = null;
    }

    public ChordProps getAutoChordPlay() {
        return autoChordPlay;
    }

    /**
     * Static and shared; no redraw or relayout is requested here.
     */
    public static void setAutoChordPlay(ChordProps autoChordPlay) {
        SectionView.autoChordPlay = autoChordPlay;
    }

    public int getSectionIndex() {
        return sectionIndex;
    }

    public void setSectionIndex(int sectionIndex) {
        this.sectionIndex = sectionIndex;
    }

    /**
     * Static, so one call changes the cell width of every instance at its next measure and draw.
     */
    private static int noteWidth = 8; // 默认 8

    public static void setNoteWidth(int widthScale) {
        noteWidth = widthScale;
    }

    public void setTextColor(int color) {
        paint.setColor(color);
    }

    @Override
    public void setScaleX(float scaleX) {
        if (getScaleX() != scaleX) {
            super.setScaleX(scaleX);

            // Maps scale 1.0 to 1.2 onto beginColor to endColor; at 1.1 the factor is 0.5, so red
            // 136 to 255 gives 136 + 59.5 + 0.5 = 196.
            float _1_part = scaleX - 1.0f;
            int red = (int) (Color.red(beginColor)
                    + (Color.red(endColor) - Color.red(beginColor)) * _1_part / 0.2f + 0.5f);
            int green = (int) (Color.green(beginColor)
                    + (Color.green(endColor) - Color.green(beginColor)) * _1_part / 0.2f + 0.5f);
            int blue = (int) (Color.blue(beginColor)
                    + (Color.blue(endColor) - Color.blue(beginColor)) * _1_part / 0.2f + 0.5f);

            paint.setColor(Color.rgb(red, green, blue));

            postInvalidate();
        }
    }

    public int getBeginColor() {
        return beginColor;
    }

    public void setBeginColor(int beginColor) {
        this.beginColor = beginColor;
    }

    public int getEndColor() {
        return endColor;
    }

    public void setEndColor(int endColor) {
        this.endColor = endColor;
    }

    public int getTxtSelectedColor() {
        return txtSelectedColor;
    }

    public void setTxtSelectedColor(int txtSelectedColor) {
        this.txtSelectedColor = txtSelectedColor;
    }

    @Override
    public void setSelected(boolean bSelected) {
        selected = bSelected;

        if (arrowSprite != null) {
            arrowSprite.setSelected(bSelected);
        }

        // The color interpolated by setScaleX is then replaced by beginColor or endColor.
        if (!selected) {
            setScaleX(0.8f);
            setScaleY(0.8f);
            arrowBeat = -2;
            selectedPercent = 0.0f;
            paint.setColor(beginColor);
        } else {
            setScaleX(1.0f);
            setScaleY(1.0f);
            paint.setColor(endColor);
        }

        postInvalidate();
    }

    public boolean isSectionSelected() {
        return selected;
    }

    public float getSelectedPercent() {
        return selectedPercent;
    }

    public void setSelectedPercent(float percent) {
        selectedPercent = percent;

        // Unlike postInvalidate in setSelected, invalidate must be called on the UI thread.
        invalidate();
    }

    /**
     * @ 取的箭头, 左右移动箭头
     */
    public ArrowSprite getArrowSprite() {
        return arrowSprite;
    }

    /**
     * @ 设置箭头拍子
     */
    public void setArrowBeat(int beat, int line) {
        // No redraw is requested; the new beat shows on the next draw.
        arrowBeat = beat;
        moveLine = line;
    }

    public void setShowArrow(boolean show) {}

    /**
     * Call only once the view will not be drawn again, since onDraw draws arrowBitmap while
     * selected.
     */
    public void release() {
        if (arrowSprite != null) {
            arrowSprite.release();
        }

        if (arrowBitmap != null) {
            arrowBitmap.recycle();
        }
    }
}
