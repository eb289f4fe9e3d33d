package com.garlador.aviddev.pullToRefresh;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

/**
 * Setters for the header or footer shown while pulling; each changes only what this layout
 * displays, not refresh state.
 */
public interface ILoadingLayout {

	/**
	 * Call when the Layout last updated label should be updated.
	 */
	public void setLastUpdatedLabel(CharSequence label);

	/**
	 * Call to set the drawable for the indicator on this Loading Layout.
	 *
	 * @param imageDrawable - Drawable to display.
	 */
	public void setLoadingDrawable(Drawable imageDrawable);

	/**
	 * Sets the text to display when the user has not pulled far enough to
	 * refresh. Upon pulling (but not far enough),
	 * this text will be shown.
	 *
	 * @param pullLabel - Text to display
	 */
	public void setPullLabel(CharSequence pullLabel);

	/**
	 * Sets the text to display while the Layout is refreshing.
	 *
	 * @param refreshingLabel - Text to Display
	 */
	public void setRefreshingLabel(CharSequence refreshingLabel);

	/**
	 * Sets the text to display when the user has pulled far enough to
	 * refresh.
	 *
	 * @param releaseLabel - Text to display
	 */
	public void setReleaseLabel(CharSequence releaseLabel);


	/**
	 * Applies the typeface to the labels this layout draws.
	 */
	void setTextTypeface(Typeface tf);

}
