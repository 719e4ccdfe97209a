package com.elrabex.wheel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A vertical number wheel. The current item sits in the centre row and is marked; a vertical drag
 * moves the items, and when the finger lifts the wheel settles on the nearest item and reports its
 * number.
 */
public class WheelView extends View {

	/** Text size in pixels; the screen sets it after inflation. */
	public int TEXT_SIZE = 24;

	private NumericWheelAdapter1 adapter;
	private boolean isCyclic = false;
	private int currentItem = 0;
	private int visibleItems = 5;
	private onSelectListener mOnSelectListener;
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/** Distance in pixels that the items are dragged past the current item. */
	private float scrollingOffset = 0;
	private float lastTouchedY;

	public interface onSelectListener {
		void onSelect(int number);
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setTextAlign(Paint.Align.CENTER);
	}

	public void setAdapter(NumericWheelAdapter1 adapter) {
		this.adapter = adapter;
		invalidate();
	}

	public void setCyclic(boolean isCyclic) {
		this.isCyclic = isCyclic;
		invalidate();
	}

	public void setVisibleItems(int count) {
		visibleItems = count;
		invalidate();
	}

	public void setOnSelectListener(onSelectListener listener) {
		mOnSelectListener = listener;
	}

	public void setCurrentItem(int index) {
		currentItem = itemIndex(index);
		scrollingOffset = 0;
		invalidate();
	}

	/**
	 * Wraps index round when cyclic and stops it at the ends when not.
	 */
	private int itemIndex(int index) {
		int count = adapter.getItemsCount();
		if (isCyclic) {
			return ((index % count) + count) % count;
		}
		return Math.max(0, Math.min(index, count - 1));
	}

	private int getItemHeight() {
		return Math.max(1, getHeight() / visibleItems);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (adapter == null) {
			return;
		}
		int itemHeight = getItemHeight();
		float centerY = getHeight() / 2f;
		// 中间一行的上下两条线标出当前项
		mPaint.setColor(Color.GRAY);
		canvas.drawLine(0, centerY - itemHeight / 2f, getWidth(), centerY - itemHeight / 2f, mPaint);
		canvas.drawLine(0, centerY + itemHeight / 2f, getWidth(), centerY + itemHeight / 2f, mPaint);
		mPaint.setTextSize(TEXT_SIZE);
		float textCenter = (mPaint.descent() + mPaint.ascent()) / 2;
		for (int i = -visibleItems / 2 - 1; i <= visibleItems / 2 + 1; i++) {
			int index = currentItem + i;
			if (!isCyclic && (index < 0 || index >= adapter.getItemsCount())) {
				continue;
			}
			mPaint.setColor(i == 0 ? Color.rgb(0xFF, 0x98, 0x00) : Color.GRAY);
			mPaint.setFakeBoldText(i == 0);
			canvas.drawText(adapter.getItemText(itemIndex(index)), getWidth() / 2f,
					centerY + i * itemHeight + scrollingOffset - textCenter, mPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (adapter == null) {
			return true;
		}
		int itemHeight = getItemHeight();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastTouchedY = event.getY();
			getParent().requestDisallowInterceptTouchEvent(true);
			break;
		case MotionEvent.ACTION_MOVE:
			scrollingOffset += event.getY() - lastTouchedY;
			lastTouchedY = event.getY();
			// Dragging down brings the earlier items to the centre.
			int moved = (int) (scrollingOffset / itemHeight);
			scroll(moved, itemHeight);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			scroll(Math.round(scrollingOffset / itemHeight), itemHeight);
			scrollingOffset = 0;
			if (mOnSelectListener != null) {
				mOnSelectListener.onSelect(adapter.getItem(currentItem));
			}
			break;
		}
		invalidate();
		return true;
	}

	/**
	 * Moves the current item up by moved items; at an end of a wheel that is not cyclic the drag
	 * stops there.
	 */
	private void scroll(int moved, int itemHeight) {
		if (moved == 0) {
			return;
		}
		int target = itemIndex(currentItem - moved);
		if (!isCyclic && target != currentItem - moved) {
			scrollingOffset = 0;
		} else {
			scrollingOffset -= moved * itemHeight;
		}
		currentItem = target;
	}
}
