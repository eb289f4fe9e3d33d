/*
 * Scroll view whose height is capped at a settable maximum. onMeasure clamps the incoming size,
 * rewrites the spec as AT_MOST, and stores the clamped height in the layout params before the
 * parent measures.
 */
package com.garlador.aviddev.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class FixHeightScrollView extends ScrollView {
    public static final int WITHOUT_MAX_HEIGHT_VALUE = -1;
    private int maxHeight = WITHOUT_MAX_HEIGHT_VALUE;

    public FixHeightScrollView(Context context) {
        super(context);
    }

    public FixHeightScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FixHeightScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        try {
            int specHeight = MeasureSpec.getSize(heightMeasureSpec);

            // Example: a spec of 900 with maxHeight 600 becomes 600; with -1 the spec size passes
            // through unchanged.
            if (maxHeight != WITHOUT_MAX_HEIGHT_VALUE && specHeight > maxHeight) {
                specHeight = maxHeight;
            }

            heightMeasureSpec = MeasureSpec.makeMeasureSpec(specHeight, MeasureSpec.AT_MOST);
            getLayoutParams().height = specHeight;

        } catch (Exception e) {

        } finally {
            // Runs even when the clamping throws, for instance with no layout params yet, so
            // measuring still happens.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

    }

    /**
     * Set the max height that the view should return when measured
     *
     * @param maxHeight
     *            use -1 to not set a max height
     */
    public void setMaxHeight(final int maxHeight) {
    	this.maxHeight = maxHeight;
    }
}
