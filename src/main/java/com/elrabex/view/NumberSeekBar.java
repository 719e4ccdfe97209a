package com.elrabex.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.SeekBar;

import com.elrabex.aquariumlamp.R;

/**
 * A SeekBar that shows its number: the progress is drawn as "N%" on the popwindow_bg1 bubble at
 * the thumb's position. The screen gives the bar the bubble's height.
 */
public class NumberSeekBar extends SeekBar {

	private Bitmap mBubble;
	private Paint mPaint;

	public NumberSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		mBubble = BitmapFactory.decodeResource(getResources(), R.drawable.popwindow_bg1);
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaint.setColor(Color.WHITE);
		mPaint.setTextAlign(Paint.Align.CENTER);
		mPaint.setTextSize(mBubble.getHeight() / 2);
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// 气泡中心对准滑块中心
		Rect thumb = getThumb().getBounds();
		float x = getPaddingLeft() - getThumbOffset() + thumb.centerX();
		float left = Math.max(0, Math.min(x - mBubble.getWidth() / 2f, getWidth() - mBubble.getWidth()));
		canvas.drawBitmap(mBubble, left, 0, null);
		float baseline = (mBubble.getHeight() - mPaint.descent() - mPaint.ascent()) / 2;
		canvas.drawText(getProgress() + "%", left + mBubble.getWidth() / 2f, baseline, mPaint);
	}
}
