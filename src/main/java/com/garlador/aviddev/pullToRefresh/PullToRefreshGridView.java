package com.garlador.aviddev.pullToRefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Adapter;
import android.widget.GridView;

/**
 * Pull-to-refresh around a GridView that takes the GridView attributes of this view's XML.
 */
public class PullToRefreshGridView extends PullToRefreshBase<GridView> {

	public PullToRefreshGridView(Context context) {
		super(context);
	}

	public PullToRefreshGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected GridView createRefreshableView(Context context, AttributeSet attrs) {
		// Built from this view's own attributes, so GridView settings in the XML, such as the
		// column count, apply to the inner grid.
		return new InternalGridView(context, attrs);
	}

	/**
	 * Ready when the grid is empty or hidden, or its first row sits at its top padding.
	 */
	@Override
	protected boolean isReadyForPull() {
		GridView grid = getRefreshableView();
		Adapter adapter = grid.getAdapter();
		// With no laid-out child there is nothing to measure, so a pull is always allowed.
		if (grid.getVisibility() != View.VISIBLE || adapter == null || adapter.isEmpty() || grid.getChildCount() == 0) {
			return true;
		}
		// The first row counts as at the top only if its top edge is not above the top padding; a
		// partly scrolled first row blocks the pull.
		return grid.getFirstVisiblePosition() == 0 && grid.getChildAt(0).getTop() >= grid.getPaddingTop();
	}

	/**
	 * The empty view goes straight to the grid, as AdapterView handles it.
	 */
	static class InternalGridView extends GridView implements EmptyViewMethodAccessor {

		InternalGridView(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		@Override
		public void setEmptyViewInternal(View emptyView) {
			super.setEmptyView(emptyView);
		}
	}
}
