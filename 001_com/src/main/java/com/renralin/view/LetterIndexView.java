/*
 * Draws a vertical column of index entries spread evenly over the view's height and turns touches
 * on it into selections. onDraw recomputes the gap between entries from the current height, and
 * onTouchEvent divides by that same gap, so touches map correctly only after a draw. A selection
 * highlights a row, shows the entry in an optional dialog TextView and calls the listener.
 * selectLetter moves the highlight without calling the listener.
 */
package com.renralin.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.renralin.music.R;

public class LetterIndexView extends View
{
	private Paint textPaint;// 字体
	private int selectedIndex = -1;// 选择字母索引位置
	private Bitmap heartWhite;
	private Bitmap heartRed;
	private float heartRatio;
	private OnLetterSelectedListener listener; // 字母选择监听
	private TextView dialogView;
	
	private Paint.FontMetricsInt fontMetrics;
	
	private String[] letters = new String[] { "☆", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#" };
	private float topMargin = 5f;// 距离顶部距离
	private int letterHeight = 0;// 每个字母的高度
	
	RectF rect = new RectF();

	public LetterIndexView(Context context)
	{
		super(context);
		init();
	}

	public LetterIndexView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	public LetterIndexView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init();
	}

	private void init()
	{
		textPaint = new Paint();
		textPaint.setAntiAlias(true);
		textPaint.setTextSize(30f);
		textPaint.setTextAlign(Align.CENTER);
		textPaint.setColor(Color.BLUE);
		
		fontMetrics = textPaint.getFontMetricsInt();
		letterHeight = fontMetrics.bottom - fontMetrics.top;
		
		heartWhite = BitmapFactory.decodeResource(getResources(), R.drawable.song_list_item_heart_white);
		heartRed = BitmapFactory.decodeResource(getResources(), R.drawable.song_list_item_heart_red);
		// Taken from the red heart and used for both bitmaps, so a scaled heart keeps its shape.
		heartRatio = (float)heartRed.getHeight() / (float)heartRed.getWidth();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		// 剩余高度均分为各字母之间的间距
		topMargin = (canvas.getHeight() - letters.length * letterHeight) / (float)(letters.length + 1);

		// With a 1000px canvas, 28 entries and letterHeight 30, each gap is (1000-840)/29, about
		// 5.5; row i starts at topMargin + (topMargin + letterHeight) * i.
		for (int i = 0; i < letters.length; i++)
		{
			// The selected row gets a red disc of diameter letterHeight under white text.
			// Baselines sit at the row top minus the negative fontMetrics.top, so glyph tops meet
			// the row top.
			if (i == selectedIndex)
			{
				textPaint.setColor(0xFFEC3560);// 选中字母变红
				canvas.drawCircle(canvas.getWidth() / 2, topMargin + (topMargin + letterHeight) * i + letterHeight / 2, letterHeight / 2, textPaint);
				textPaint.setColor(Color.WHITE);
				// Only entries beginning with '*' draw a heart bitmap; the default list has none,
				// so it is drawn entirely as text.
				if(letters[i].charAt(0) == '*')
				{
					// The heart is two thirds of a row's height wide, and its height comes from
					// heartRatio.
					float width = (float)letterHeight * 2.0f / 3.0f;
					rect.set(canvas.getWidth() / 2 - width / 2, topMargin + letterHeight / 2 - (width * heartRatio) / 2.0f, canvas.getWidth() / 2 + width / 2, topMargin + letterHeight / 2 + (width * heartRatio) / 2.0f);
					canvas.drawBitmap(heartWhite, null, rect, textPaint);
				}
				else
					canvas.drawText(letters[i], canvas.getWidth() / 2, topMargin + (topMargin + letterHeight) * i - fontMetrics.top, textPaint);
			}
			else
			{
				textPaint.setColor(Color.BLACK);
				if(letters[i].charAt(0) == '*')
				{
					float width = (float)letterHeight * 2.0f / 3.0f;
					rect.set(canvas.getWidth() / 2 - width / 2, topMargin + letterHeight / 2 - (width * heartRatio) / 2.0f, canvas.getWidth() / 2 + width / 2, topMargin + letterHeight / 2 + (width * heartRatio) / 2.0f);
					canvas.drawBitmap(heartRed, null, rect, textPaint);
				}
				else
					canvas.drawText(letters[i], canvas.getWidth() / 2, topMargin + (topMargin + letterHeight) * i - fontMetrics.top, textPaint);
			}
		}

	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// With letterHeight 30 and topMargin 5.5, a touch at y=100 gives 100/35.5 = 2.8, which is
		// row 2, B in the default list.
		int i = (int) (event.getY() / (letterHeight + topMargin));
		// Touches past either end clamp to the first or last entry, so dragging beyond the column
		// keeps selecting it.
		if (i < 0)
			i = 0;
		if (i >= letters.length)
			i = letters.length - 1;
		if (i < 0)
			return true;
		if (i > letters.length)
			return true;
		String letter = letters[i];
		final int action = event.getAction();
		switch (action)
		{
		// selectedIndex is left as it is, so the last entry stays highlighted after the finger
		// lifts.
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			setBackgroundColor(Color.TRANSPARENT);
			if (dialogView != null)
				dialogView.setVisibility(View.GONE);
			break;
		// Down and every move event call the listener again, even when the row has not changed.
		default:
			setBackgroundColor(0x33000000);
			if (i > -1 && i < letters.length)
			{
				if (dialogView != null)
				{
					dialogView.setVisibility(View.VISIBLE);
					dialogView.setText(letter);
				}
				if (listener != null)
					listener.onLetterSelected(letter);
				selectedIndex = i;
			}
		}
		invalidate();
		return true;
	}
	
	public void selectLetter(int letter)
	{
		//由外部调用而重置选择位置
		for(int i=0;i<letters.length;i++)
		{
			// The int is compared with each entry's first char, so selectLetter('B') highlights
			// row 2; no match leaves the selection unchanged.
			if(letter == letters[i].charAt(0))
			{
				selectedIndex = i;
				invalidate();
				break;
			}
		}
	}
	
	public void setLetters(String letters[])
	{
		if(letters == null)
			return;
		// selectedIndex is kept; if it lies past the new end, no row is drawn as selected.
		this.letters = letters;
		invalidate();
	}
	
	public void recycle()
	{
		// Both bitmaps become unusable, so call this only once the view will not be drawn again.
		heartRed.recycle();
		heartWhite.recycle();
	}

	public void setTextViewDialog(TextView textDialog)
	{
		this.dialogView = textDialog;
	}

	public void setUpdateListView(OnLetterSelectedListener listener)
	{
		this.listener = listener;
	}

	public interface OnLetterSelectedListener
	{
		void onLetterSelected(String letter);
	}

	
}
