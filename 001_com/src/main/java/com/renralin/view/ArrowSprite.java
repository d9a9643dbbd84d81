/*
 * Walks the style's upOrDown and stringData lists in step, one entry per note. Each note's tick
 * length is added to a running total that places the next note. Each upOrDown value packs the
 * arrow type in its hundreds and the length in ticks below them. The setters only store values,
 * and nothing is drawn until a style is set. measureHeight must run before draw, since it sets the
 * band height that draw scales everything by.
 */
package com.renralin.view;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import com.renralin.song.ChordScore;

/**
 * Draws the strum arrows of one section in a band above its text. Each note with keys gets an
 * arrow where the note starts, scale pixels per 8 ticks from the left: type 0 points down, 1 up,
 * 2 both ways, and the muted types 3 to 5 get a cross bar. A note holding 700 (stop) is a square;
 * rests draw nothing. The note being played is drawn in the highlight colour.
 */
public class ArrowSprite {
    private final Paint paint = new Paint();
    private final Path path = new Path();
    private final float density;

    private float scale = 1f;// 每 8 tick 的像素
    private int timeModel = 0;// 1：箭头下画出音符长度
    private float offsetX = 0f;
    private float offsetY = 0f;
    private float height = 0f;
    private ChordScore.ChordStyle chordStyle;
    private int arrowX = -2;// 正在播放的音符，-2 为无

    private final int color = 0xffcccccc;
    private final int playingColor = 0xffec3560;

    /**
     * density turns the 2 dp stroke into pixels; round caps and joins soften the arrow ends.
     */
    public ArrowSprite(Resources resources) {
        density = resources.getDisplayMetrics().density;
        paint.setAntiAlias(true);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public void setTimeModel(int timeModel) {
        this.timeModel = timeModel;
    }

    /**
     * The band is 0.4 of a text line high; the caller draws its text below it.
     */
    public float measureHeight(int lineHeight) {
        height = lineHeight * 0.4f;
        return height;
    }

    public void setOffsetX(float offsetX) {
        this.offsetX = offsetX;
    }

    public void setOffsetY(float offsetY) {
        this.offsetY = offsetY;
    }

    public void setChordStyle(ChordScore.ChordStyle chordStyle) {
        this.chordStyle = chordStyle;
    }

    public void setArrowX(int arrowX) {
        this.arrowX = arrowX;
    }

    public void draw(Canvas canvas) {
        if (chordStyle == null) {
            return;
        }
        // The shaft runs from 10% to 80% of the band, leaving its bottom for the length line.
        float top = offsetY + height * 0.1f;
        float bottom = offsetY + height * 0.8f;
        // E.g. scale 20 and height 40 give min(6, 8) = 6 px.
        float half = Math.min(scale * 0.3f, height * 0.2f);// 箭头半宽
        paint.setStrokeWidth(Math.max(1f, 2 * density));
        int tick = 0;
        for (int i = 0; i < chordStyle.upOrDown.size(); i++) {
            // E.g. 312 gives type 3 and a length of 12 ticks.
            int type = chordStyle.upOrDown.get(i) / 100;
            int length = chordStyle.upOrDown.get(i) % 100;
            char[] keys = chordStyle.stringData.get(i);
            // Placed by the ticks before this note: 16 ticks at scale 20 put it 40 px right of
            // offsetX.
            float start = offsetX + tick * scale / 8;
            float x = start + half;
            // Added before the rest check, so a rest still takes its space.
            tick += length;
            if (keys == null || keys.length == 0 || keys[0] == '\0') {
                continue;
            }
            paint.setColor(i == arrowX ? playingColor : color);
            boolean stop = false;
            for (char k : keys) {
                // A char compares as its code, so any key equal to 700 makes the whole note a
                // stop.
                stop |= k == 700;
            }
            if (stop) {
                paint.setStyle(Paint.Style.FILL);
                canvas.drawRect(x - half, (top + bottom) / 2 - half, x + half, (top + bottom) / 2 + half, paint);
            } else {
                paint.setStyle(Paint.Style.STROKE);
                canvas.drawLine(x, top, x, bottom, paint);
                // type % 3 picks the heads: 0 down, 1 up, 2 both. So type 4 draws the up head plus
                // the bar.
                if (type % 3 != 1) {
                    drawHead(canvas, x, bottom, half, 1);
                }
                if (type % 3 != 0) {
                    drawHead(canvas, x, top, half, -1);
                }
                if (type >= 3) {
                    // drawHead leaves the paint filled, so the stroke style is set again before
                    // the bar.
                    paint.setStyle(Paint.Style.STROKE);
                    canvas.drawLine(x - half, (top + bottom) / 2, x + half, (top + bottom) / 2, paint);
                }
            }
            if (timeModel == 1) {
                paint.setStyle(Paint.Style.STROKE);
                float y = offsetY + height * 0.95f;
                // Math.max keeps short notes from reversing the line. Length 1 at scale 20 spans
                // 2.5 px, so the line collapses to a point at start + 2.
                canvas.drawLine(start + 2, y, Math.max(start + 2, start + length * scale / 8 - 2), y, paint);
            }
        }
    }

    // 三角形箭头，dir 为 1 时尖朝下
    private void drawHead(Canvas canvas, float x, float tipY, float half, int dir) {
        path.reset();
        path.moveTo(x, tipY);
        // The base lies 1.5 * half from the tip towards the shaft: above the tip for dir 1, below
        // it for -1.
        path.lineTo(x - half, tipY - dir * half * 1.5f);
        path.lineTo(x + half, tipY - dir * half * 1.5f);
        path.close();
        paint.setStyle(Paint.Style.FILL);
        canvas.drawPath(path, paint);
    }
}
