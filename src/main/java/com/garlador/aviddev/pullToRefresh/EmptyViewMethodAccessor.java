package com.garlador.aviddev.pullToRefresh;

import android.view.View;

/**
 * Implemented by pull-to-refresh views so the base class can hand the empty View to the wrapped
 * AdapterView without recursing into its own setEmptyView.
 */
public interface EmptyViewMethodAccessor {

	/**
	 * Calls PullToRefreshBase's internal setEmptyView function to let
	 * it know that the empty View has been created
	 *
	 */
	public void setEmptyViewInternal(View emptyView);

	/**
	 * Calls PullToRefreshBase's internal setEmptyView function that
	 * setups the Background for AdapterViews
	 *
	 */
	public void setEmptyView(View newEmptyView);
}
