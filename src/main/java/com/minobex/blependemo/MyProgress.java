/*
 * A progress bar that draws its value as white percentage text centred over the bar. setProgress
 * rebuilds the text from the new value and getMax before ProgressBar stores the value, and onDraw
 * paints that cached text after the normal bar drawing.
 */
package com.minobex.blependemo;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class MyProgress extends ProgressBar {

	public MyProgress(Context context) {
		super(context);
		initPaint();
	}

	public MyProgress(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaint();
	}

	public MyProgress(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initPaint();
	}

	private void initPaint() {
		paint = new Paint();
		paint.setColor(Color.WHITE);
	}

	private void setText(int progress) {
		// Integer percent of getMax: with max 200 and progress 50 the text is "25%".
		this.text = (progress * 100) / getMax() + "%";
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Rect rect = new Rect();
		this.paint.getTextBounds(this.text, 0, this.text.length(), rect);
		// Subtracting the text bounds' centre from the view's centre puts the middle of the text
		// on the middle of the view in both directions.
		int x = getWidth() / 2 - rect.centerX();
		int y = getHeight() / 2 - rect.centerY();
		canvas.drawText(this.text, x, y, this.paint);
	}

	@Override
	public synchronized void setProgress(int progress) {
		setText(progress);
		super.setProgress(progress);

	}

	String text;
	Paint paint;
}
