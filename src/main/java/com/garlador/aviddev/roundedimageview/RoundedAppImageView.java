/*
 * Draws the circular image through the parent class, then, once a border colour is set, strokes a
 * ring inside the padded content area on top of it.
 */
package com.garlador.aviddev.roundedimageview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;

import com.garlador.aviddev.view.CircularImageView;

/**
 * A network image shown as a circle (CircularImageView) with a coloured ring, e.g. for online
 * status.
 */
public class RoundedAppImageView extends CircularImageView {

	private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Set by the first setBorderColor; until then onDraw adds no ring.
	 */
	private boolean hasBorder;

	public RoundedAppImageView(Context context) {
		this(context, null);
	}

	public RoundedAppImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		borderPaint.setStyle(Paint.Style.STROKE);
		// The stroke is 2 dp, which is 4 px at a density of 2.
		borderPaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2,
				getResources().getDisplayMetrics()));
	}

	public void setBorderColor(int color) {
		borderPaint.setColor(color);
		hasBorder = true;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (hasBorder) {
			float width = getWidth() - getPaddingLeft() - getPaddingRight();
			float height = getHeight() - getPaddingTop() - getPaddingBottom();
			// The stroke is centred on the circle's path, so half its width is taken off to keep
			// the ring inside the content: 100 by 80 px content with a 4 px stroke gives 40 - 2 =
			// 38 px.
			float radius = Math.min(width, height) / 2f - borderPaint.getStrokeWidth() / 2f;
			if (radius > 0) {
				canvas.drawCircle(getPaddingLeft() + width / 2f, getPaddingTop() + height / 2f, radius, borderPaint);
			}
		}
	}
}
