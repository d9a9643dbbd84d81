/*
 * Draws one musical section as an Android view: an arrow strip from an ArrowSprite on top, and
 * below it either a line of text tab or a row of chord names, sized to the section's beat count.
 * The song sources, the timing score and the note width are static, so every instance reads the
 * same data; only sectionIndex, colors and selection differ per view, and the text tab and the
 * lyrics-plus-chord pair replace each other. onDraw stops early unless the timing score and one
 * source are set. When the view is selected, onDraw redraws the part up to selectedPercent in the
 * selected color and places a position bitmap at that edge.
 */
package com.renralin.view;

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

import com.renralin.song.ChordScore;
import com.renralin.music.R;
import com.renralin.util.CommonUtils;
import com.renralin.util.RecordParser;
import com.renralin.util.TabParser;

public class SectionView  extends View {

    /**
     * Static, so setting a source on one view changes what every view draws on its next onDraw.
     */
    private static TabParser txtGuitarPro;//采用可读文本吉他谱
    private static RecordParser lyrics;//外部歌词与和弦对应
    /**
     * Timing score for every section: its type sets the section width, its chordStyles2 list
     * bounds sectionIndex in onDraw, and its time model drives the arrow sprite.
     */
    private static ChordScore autoChordPlay;//自弹自唱,即自动播放和弦,自己唱
    /**
     * Read only in drawChords with the same sectionIndex as lyrics.rows, so both lists must line
     * up entry for entry.
     */
    private static ChordScore chordScore;//与歌词对应的和弦
    
    /**
     * Static: setNoteWidth changes every view at its next measure and draw. At 8, onMeasure keeps
     * the noteSize from initPaint; any other value makes onMeasure rescale noteSize.
     */
    private static int noteWidth = 8;//音符宽度，以8为基准做缩放

    /**
     * When false, each onDraw clears selectedState, so the overlay and the bitmap stay off until
     * setSelected sets it again.
     */
    public static boolean animationEnabled = true;//为false时不绘制选中效果
    
    private final Context context;
    private final Paint paint;
    private final RectF clipRect;
    private final int baseSize = 40;//基础尺寸
    /**
     * Applied once in initPaint, after lineHeight is taken, so drawn text is 55% of the base size
     * while lineHeight keeps the full-size value.
     */
    private final float sizeRatio = 0.55f;//尺寸比例
    /**
     * Width in pixels of one grid cell for tab text and chord spacing; set in initPaint and
     * changed only by onMeasure when noteWidth is not 8.
     */
    private float noteSize;

    private Paint.FontMetricsInt fontMetrics;

    private ArrowSprite arrowSprite;
    private Bitmap arrowBitmap;
    /**
     * Bottom minus ascent of the full-size font; used for the measured height, the arrow strip
     * height and the chord baseline.
     */
    private int lineHeight;//行高度

    private int sectionIndex = 0;//乐句索引
    /**
     * -2 while not selected; setSelected(false) restores it and each onDraw hands it to the
     * sprite.
     */
    private int arrowX = -2;
    private int arrowY = -2;

    private int beginColor = Color.GRAY;
    private int endColor = Color.WHITE;

    private int txtSelectedColor = 0xffec3560;

    private boolean selectedState = false;
    /**
     * Fraction of the width, expected from 0 to 1, that the selected overlay and the position
     * bitmap cover.
     */
    private float selectedPercent = 0.0f;

    public SectionView(Context context) {
        super(context);
        this.context = context;
        paint = new Paint();
        noteSize = 20.0f;
        clipRect = new RectF();
        initPaint();
    }

    public SectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        paint = new Paint();
        noteSize = 20.0f;
        clipRect = new RectF();
        initPaint();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Eight base sizes in pixels: the width used with no timing score and the target width
        // when noteWidth is not 8.
        float normalNoteSize = CommonUtils.dpToPx(context, baseSize) * 8 * 1.0f;
        if (noteWidth != 8 && autoChordPlay != null) {
            // Divides normalNoteSize by the cell count, so noteSize*noteWidth*(type%10)/(type/10)
            // in the width below gives back normalNoteSize; for type 24 and noteWidth 16 the
            // divisor is 16*4/2 = 32. The text size, capped at normalNoteSize/16, replaces the
            // size set in initPaint.
            float scaleSize = (normalNoteSize / (noteWidth * (autoChordPlay.getType() % 10) / (autoChordPlay
                    .getType() / 10)));
            
            paint.setTextSize((scaleSize > normalNoteSize / 16f ? normalNoteSize / 16f : scaleSize));
            paint.setTextAlign(Paint.Align.LEFT);
            fontMetrics = paint.getFontMetricsInt();
            
            noteSize = scaleSize;//用于显示时获取控件正确的宽高
        }
        // Height is always lineHeight plus 30 px. With noteWidth 8 and type 24 the width is
        // noteSize*8*4/2, i.e. 16 cells.
        if (autoChordPlay == null) {
            setMeasuredDimension((int) (CommonUtils.dpToPx(context, baseSize) * 8 * 1.0f), lineHeight + 30);
        } else {
            setMeasuredDimension(
                    (int) (noteSize * noteWidth * (autoChordPlay.getType() % 10) / (autoChordPlay.getType() / 10) * 1.0f),
                    lineHeight + 30);
        }
    }

    /**
     * Called from both constructors before any measure or draw; onMeasure and onDraw depend on the
     * noteSize, lineHeight, sprite and bitmap set here.
     */
    private void initPaint() {
        paint.setDither(true);
        paint.setAntiAlias(true);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeWidth(2);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(beginColor);

        paint.setTypeface(Typeface.MONOSPACE);

        paint.setTextSize(noteSize = CommonUtils.dpToPx(context, baseSize));
        paint.setTextAlign(Paint.Align.LEFT);
        fontMetrics = paint.getFontMetricsInt();
        lineHeight = fontMetrics.bottom - fontMetrics.ascent;

        arrowSprite = new ArrowSprite(getResources());
        arrowBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.arrow_position);

        paint.setTextSize(paint.getTextSize() * sizeRatio);
        fontMetrics = paint.getFontMetricsInt();
    }
    //绘制吉他谱文本行,y为文本顶部坐标
    private void drawTxtLines(Canvas canvas, float y) {
        // Needs autoChordPlay, which onDraw checks for null first. Two sections share one tab
        // line, taken from the line after the index stored for sectionIndex/2; an empty string is
        // used when that index runs past the list.
        if (txtGuitarPro != null) {
            int chordIndex = txtGuitarPro.chordLineIndexes.get(sectionIndex / 2) + 1;// 每两个乐句对应一行
            String chordLine = "";
            if (chordIndex < txtGuitarPro.lines.size()) {
                chordLine = txtGuitarPro.lines.get(chordIndex);
            }
            // Section width in cells; for type 24 and noteWidth 16 it is 4*8/2*(16/8) = 32.
            // noteWidth/8 is integer division.
            int noteCount = autoChordPlay.getType() % 10 * 8 / (autoChordPlay.getType() / 10) * (noteWidth / 8);//数目(如2/4拍)x音符数(2/4x8)x缩放
            if (sectionIndex % 2 == 1) {
            	//奇数乐句:只画超出一个乐句宽度的部分
                float x = 0;
                for (int i = 0; i < chordLine.length(); i++) {
                    // The whole line is walked to track x, but only characters starting no more
                    // than half a cell before the section edge are drawn, shifted left by one
                    // section width. With noteSize 20 and 16 cells the edge is 320, so characters
                    // at x >= 310 are drawn at x - 320.
                    if (x >= noteSize  * noteCount - noteSize / 2) {
                        // Ascent is negative, so this baseline puts the top of the text at y.
                        canvas.drawText(chordLine, i, i + 1, x - noteSize * noteCount, y - fontMetrics.ascent, paint);//-noteSize * noteCount:左移一个乐句宽度
                    }
                    char ch = chordLine.charAt(i);
                    // A char is never below 0x00, so only the upper bound decides: values up to
                    // 0xFF advance half a cell, all others a full cell.
                    if (ch >= 0x00 && ch <= 0xFF) { // 单字节字符占半格
                        x = x + noteSize / 2;
                    } else {
                        x = x + noteSize;
                    }
                }
            } else {
            	//偶数乐句:从行首开始画
                float x = 0;
                for (int i = 0; i < chordLine.length(); i++) {
                    canvas.drawText(chordLine, i, i + 1, x, y - fontMetrics.ascent, paint);
                    char ch = chordLine.charAt(i);
                    if (ch >= 0x00 && ch <= 0xFF) { // 单字节字符占半格
                        x = x + noteSize / 2;
                    } else {
                        x = x + noteSize;
                    }
                    // Tested after advancing, so the character that reaches the section edge is
                    // still drawn.
                    if (x >= noteSize  * noteCount) { // 只要画小节所占宽度即可
                        break;
                    }
                }
            }
        }
    }
    //和弦绘制
    private void drawChords(Canvas canvas) {
        // Each chord may shrink the text size, so the current size is kept here and restored at
        // the end. Every row needs an upOrDown entry for each of its chords.
        float textSize = paint.getTextSize();
        if (lyrics != null) {
            ChordScore.ChordStyle chordStyle = chordScore.chordStyles2.get(sectionIndex);
            String[] chordLine = lyrics.rows.get(sectionIndex);
            float x = 0;
            if (chordLine.length > 0) {
                for (int i = 0; i < chordLine.length; i++) {
                    // Only the entry modulo 100 is used as the chord's length.
                    int noteLength = chordStyle.upOrDown.get(i) % 100;
                    // The threshold is 64/noteWidth in integer math: 8 at noteWidth 8, 4 at 16. A
                    // shorter chord is drawn at length/threshold*1.4 of the size, so length 4 at
                    // noteWidth 8 gives 0.7 of textSize.
                    if (noteLength < 64 / noteWidth) {//得出长度比例(/noteWidth:非8分音符等比例)
                    	//缩小
                        paint.setTextSize(noteLength * textSize / (64 / noteWidth) * 1.4f);
                    } else {
                        paint.setTextSize(textSize);
                    }
                    canvas.drawText(chordLine[i], x, lineHeight - fontMetrics.top, paint);
                    // Advance is noteLength*noteSize*noteWidth/64. At noteWidth 8, 8 units equal one
                    // noteSize.
                    x = x + noteLength * (noteSize * noteWidth / 8f / 8f);
                }
            }
            //和弦跨行-多绘制一次
            if (sectionIndex + 1 < lyrics.rows.size()) {
                // The next section's chords are drawn from the x where this row ended, not from 0,
                // and only when a next row exists.
                ChordScore.ChordStyle chordStyle2 = chordScore.chordStyles2.get(sectionIndex + 1);
                String[] chordLine2 = lyrics.rows.get(sectionIndex + 1);
                if (chordLine2.length > 0) {
                    for (int i = 0; i < chordLine2.length; i++) {
                        int noteLength = chordStyle2.upOrDown.get(i) % 100;
                        if (noteLength < 64 / noteWidth) {
                            paint.setTextSize(noteLength * textSize / (64 / noteWidth) * 1.4f);
                        } else {
                            paint.setTextSize(textSize);
                        }
                        canvas.drawText(chordLine2[i], x, lineHeight - fontMetrics.top, paint);
                        x = x + noteLength * (noteSize * noteWidth / 8f / 8f);
                    }
                }
            }
        }
        // Puts back the size saved at the start, so later text in onDraw is not left at a shrunk
        // chord size.
        paint.setTextSize(textSize);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Cleared on every draw while disabled, so setSelected(true) then has no visible effect.
        if (!animationEnabled) {
            selectedState = false;
        }
        // A sectionIndex past chordStyles2 draws nothing instead of throwing.
        if(txtGuitarPro == null && lyrics == null) return;
        if(autoChordPlay == null)return;
        if(sectionIndex >= autoChordPlay.chordStyles2.size()){//异常处理
        	return;
        }
        ChordScore.ChordStyle chordStyle = autoChordPlay.chordStyles2.get(sectionIndex);

        // At noteWidth 16 with noteSize 10 the sprite scale is 20, the same as noteSize 20 at
        // noteWidth 8.
        arrowSprite.setScale(noteSize * noteWidth / 8f);// 缩放
        arrowSprite.setTimeModel(autoChordPlay.getTimeModel());
        float arrowHeight = arrowSprite.measureHeight(lineHeight);

        arrowSprite.setOffsetX(0.0f); // 初始在每句和弦的开始位置
        arrowSprite.setOffsetY(0.0f);
        arrowSprite.setChordStyle(chordStyle);
        arrowSprite.setArrowX(arrowX);
        arrowSprite.draw(canvas);

        // Text starts 10 px below the arrow strip, whose height the sprite derived from
        // lineHeight.
        float textY = arrowHeight + 10;

        drawTxtLines(canvas, textY);// 吉他谱文本部分
        drawChords(canvas);//和弦部分

        // 选中时用选中颜色重绘已播放部分
        if (selectedState) {
            // Pairs with restore below, so the clip applies only to the selected redraw.
            canvas.save();
            clipRect.left = 0;
            clipRect.top = 0;
            clipRect.right = canvas.getWidth();
            clipRect.bottom = canvas.getHeight();

            // Clips to the whole canvas, then to the played part: 2 px at percent 0, otherwise
            // width*percent+2, e.g. 202 px of a 400 px view at 0.5.
            canvas.clipRect(clipRect);//裁减显示区间
            //初始区间
            if (selectedPercent == 0) {
                canvas.clipRect(clipRect.left, clipRect.top, clipRect.left + 2, clipRect.bottom, Region.Op.INTERSECT);
            } else {
                canvas.clipRect(clipRect.left, clipRect.top, clipRect.left + (clipRect.right - clipRect.left)
                        * selectedPercent + 2, clipRect.bottom, Region.Op.INTERSECT);
            }

            // The normal-layer color set by setSelected or setScaleX is put back after the redraw,
            // so the next frame draws the same way.
            int txtColor = paint.getColor();
            paint.setColor(txtSelectedColor);
            drawTxtLines(canvas, textY);
            drawChords(canvas);
            paint.setColor(txtColor);

            canvas.restore();
        }

        // 当前位置箭头
        if (selectedState) {
            // Reuses clipRect as the bitmap's destination: full height, right edge at the same
            // progress x as the clip, and left edge chosen to keep the bitmap's aspect ratio.
            clipRect.top = 0;
            clipRect.bottom = canvas.getHeight();
            if (selectedPercent == 0) {
                clipRect.right = 2;
            } else {
                clipRect.right = canvas.getWidth() * selectedPercent + 2;
            }
            clipRect.left = clipRect.right - arrowBitmap.getWidth() * clipRect.bottom / arrowBitmap.getHeight();
            canvas.drawBitmap(arrowBitmap, null, clipRect, paint);
        }
    }

    public TabParser getTxtGuitarPro() {
        return txtGuitarPro;
    }

    public static void setLyricsAndChordScore(RecordParser lyrics, ChordScore chordScore) {
        SectionView.lyrics = lyrics;
        SectionView.chordScore = chordScore;

        txtGuitarPro = null;
    }

    public static void setTxtGuitarPro(TabParser txtGuitarPro) {
        SectionView.txtGuitarPro = txtGuitarPro;

        lyrics = null;
        chordScore = null;
    }

    public ChordScore getAutoChordPlay() {
        return autoChordPlay;
    }

    public static void setAutoChordPlay(ChordScore autoChordPlay) {
        SectionView.autoChordPlay = autoChordPlay;
    }

    public int getSectionIndex() {
        return sectionIndex;
    }

    public void setSectionIndex(int sectionIndex) {
        this.sectionIndex = sectionIndex;
    }

    public static void setNoteWidth(int noteWidth) {
        SectionView.noteWidth = noteWidth;
    }

    public void setShowArrow(boolean show) {
    }

    public void setTextColor(int color) {
        paint.setColor(color);
    }

    /**
     * Also fades the paint color from beginColor at scale 1.0 to endColor at 1.2, each channel
     * interpolated and rounded by the +0.5. With the defaults at 1.1, green is 136 + 119*0.5 + 0.5
     * = 196. Nothing happens when the scale is unchanged.
     */
    @Override
    public void setScaleX(float scaleX) {
        if (getScaleX() != scaleX) {
            super.setScaleX(scaleX);
            //渐变效果
            float scale = scaleX - 1.0f;

            float redStart = Color.red(beginColor);

            float greenStart = Color.green(beginColor);
            float greenDelta = Color.green(endColor) - greenStart;
            int green = (int) (greenStart + (greenDelta * scale / 0.2f) + 0.5f);

            float blueStart = Color.blue(beginColor);
            float blueDelta = Color.blue(endColor) - blueStart;
            int blue = (int) (blueStart + (blueDelta * scale / 0.2f) + 0.5f);

            float redDelta = Color.red(endColor) - redStart;
            paint.setColor(Color.rgb((int) (redStart + (redDelta * scale / 0.2f) + 0.5f), green, blue));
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

    /**
     * Deselecting resets arrowX and progress and returns to beginColor; selecting switches to
     * endColor. postInvalidate lets this run off the UI thread.
     */
    @Override
    public void setSelected(boolean selected) {
        selectedState = selected;
        if (!selected) {
            arrowX = -2;
            selectedPercent = 0.0f;
            paint.setColor(beginColor);
        } else {
            paint.setColor(endColor);
        }
        postInvalidate();
    }

    public float getSelectedPercent() {
        return selectedPercent;
    }

    /**
     * invalidate, unlike postInvalidate in setSelected, must be called on the UI thread.
     */
    public void setSelectedPercent(float percent) {
        selectedPercent = percent;
        invalidate();
    }

    public ArrowSprite getArrowSprite() {
        return arrowSprite;
    }

    public void setArrowPosition(int x, int y) {
        arrowX = x;
        arrowY = y;
    }

}
