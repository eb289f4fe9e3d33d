/*
 * Custom view holding two indices into tickCount evenly spaced positions, kept at 0 <= leftIndex
 * <= rightIndex <= tickCount - 1 by every setter and by dragging. A touch-down picks the nearer
 * thumb, and moves snap it to the nearest position. The listener hears only actual index changes.
 * Drawing lays the grey bar, the coloured range and the two labelled thumbs along the vertical
 * centre.
 */
package com.garlador.aviddev.util.seekbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

/**
 * A bar of tickCount positions with two thumbs that are dragged along it. Each thumb shows a text
 * (set by the owner) and the part between them is drawn in the connecting line colour.
 */
public class RangeBar extends View {

	/**
	 * Called while a thumb is dragged, whenever an index changes.
	 */
	public interface OnRangeBarChangeListener {
		/**
		 * Receives both indices after they have been updated; setThumbIndices and setTickCount do
		 * not call it.
		 */
		void onIndexChangeListener(RangeBar rangeBar, int leftThumbIndex, int rightThumbIndex);
	}

	private int tickCount = 2;
	private int leftIndex;
	private int rightIndex = 1;
	private String leftThumbText = "";
	private String rightThumbText = "";
	private OnRangeBarChangeListener listener;

	private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint connectingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Also the inset of each bar end from the padding, so a thumb centred on an end position is
	 * drawn fully inside the view.
	 */
	private final float thumbRadius;

	/** 0 none, 1 left, 2 right. */
	private int draggedThumb;

	public RangeBar(Context context) {
		this(context, null);
	}

	public RangeBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		thumbRadius = dp(16);
		barPaint.setColor(Color.LTGRAY);
		barPaint.setStrokeWidth(dp(2));
		barPaint.setStrokeCap(Paint.Cap.ROUND);
		connectingPaint.setColor(Color.DKGRAY);
		connectingPaint.setStrokeWidth(dp(4));
		connectingPaint.setStrokeCap(Paint.Cap.ROUND);
		thumbPaint.setColor(Color.DKGRAY);
		textPaint.setColor(Color.WHITE);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12,
				getResources().getDisplayMetrics()));
	}

	private float dp(float value) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
	}

	public void setConnectingLineColor(int color) {
		connectingPaint.setColor(color);
		thumbPaint.setColor(color);
		invalidate();
	}

	/**
	 * Line weight in pixels.
	 */
	public void setConnectingLineWeight(float weight) {
		connectingPaint.setStrokeWidth(weight);
		invalidate();
	}

	/**
	 * Number of positions; the thumbs are moved back inside the new range.
	 */
	public void setTickCount(int count) {
		// At least two positions, since xOf divides by tickCount - 1. For example, count 3 with
		// thumbs at 1 and 4 leaves them at 1 and 2.
		tickCount = Math.max(2, count);
		rightIndex = Math.min(rightIndex, tickCount - 1);
		leftIndex = Math.min(leftIndex, rightIndex);
		invalidate();
	}

	public void setThumbIndices(int left, int right) {
		leftIndex = clamp(left);
		// Right is raised to left when given smaller, so the thumbs may share a position but never
		// cross.
		rightIndex = Math.max(leftIndex, clamp(right));
		invalidate();
	}

	public void setLeftThumbText(String text) {
		leftThumbText = text == null ? "" : text;
		invalidate();
	}

	public void setRightThumbText(String text) {
		rightThumbText = text == null ? "" : text;
		invalidate();
	}

	public void setOnRangeBarChangeListener(OnRangeBarChangeListener l) {
		listener = l;
	}

	private int clamp(int index) {
		return Math.max(0, Math.min(tickCount - 1, index));
	}

	private float barLeft() {
		return getPaddingLeft() + thumbRadius;
	}

	private float barRight() {
		return getWidth() - getPaddingRight() - thumbRadius;
	}

	private float xOf(int index) {
		// Linear spacing: with tickCount 5 and a bar from 20 to 420 px, index 2 sits at 20 + 400 *
		// 2 / 4 = 220.
		return barLeft() + (barRight() - barLeft()) * index / (tickCount - 1);
	}

	private int indexOf(float x) {
		float length = barRight() - barLeft();
		// Before layout, or when the padding leaves no room, there is no scale, so every touch
		// maps to index 0.
		if (length <= 0) {
			return 0;
		}
		// Rounds to the nearest position: on the bar above, x = 300 gives 280 / 400 * 4 = 2.8,
		// which becomes index 3.
		return clamp(Math.round((x - barLeft()) / length * (tickCount - 1)));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int wanted = (int) Math.ceil(thumbRadius * 2 + dp(8)) + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				resolveSize(wanted, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float y = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
		float left = xOf(leftIndex);
		float right = xOf(rightIndex);
		canvas.drawLine(barLeft(), y, barRight(), y, barPaint);
		canvas.drawLine(left, y, right, y, connectingPaint);
		// Moves the baseline by half the ascent and descent sum, so the label is vertically
		// centred on the thumb.
		float textY = y - (textPaint.descent() + textPaint.ascent()) / 2;
		canvas.drawCircle(left, y, thumbRadius, thumbPaint);
		canvas.drawText(leftThumbText, left, textY, textPaint);
		canvas.drawCircle(right, y, thumbRadius, thumbPaint);
		canvas.drawText(rightThumbText, right, textY, textPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}
		float x = event.getX();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			float toLeft = Math.abs(x - xOf(leftIndex));
			float toRight = Math.abs(x - xOf(rightIndex));
			// Distances tie mainly when the thumbs overlap. Then a touch left of them, or a pair
			// already at the last position, takes the left thumb, the only one that can move
			// there.
			if (toLeft == toRight) {
				// Thumbs on one position: the side of the touch decides.
				draggedThumb = x < xOf(leftIndex) || rightIndex == tickCount - 1 ? 1 : 2;
			} else {
				draggedThumb = toLeft < toRight ? 1 : 2;
			}
			if (getParent() != null) {
				// Stops a scrolling parent from taking over the gesture during the drag; this is
				// released on up or cancel.
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			moveThumb(x);
			return true;
		case MotionEvent.ACTION_MOVE:
			moveThumb(x);
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// The final position is applied before the drag ends, because moveThumb ignores
			// touches once draggedThumb is 0.
			moveThumb(x);
			draggedThumb = 0;
			if (getParent() != null) {
				getParent().requestDisallowInterceptTouchEvent(false);
			}
			return true;
		default:
			return true;
		}
	}

	private void moveThumb(float x) {
		if (draggedThumb == 0) {
			return;
		}
		int index = indexOf(x);
		int newLeft = leftIndex;
		int newRight = rightIndex;
		if (draggedThumb == 1) {
			// A dragged thumb stops at the other one rather than passing it.
			newLeft = Math.min(index, rightIndex);
		} else {
			newRight = Math.max(index, leftIndex);
		}
		if (newLeft != leftIndex || newRight != rightIndex) {
			leftIndex = newLeft;
			rightIndex = newRight;
			invalidate();
			if (listener != null) {
				listener.onIndexChangeListener(this, leftIndex, rightIndex);
			}
		}
	}
}
