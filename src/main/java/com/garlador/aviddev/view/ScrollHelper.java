/*
 * Grows a list view to the full height of its rows, then scrolls the enclosing scroll view down by
 * that height.
 */
package com.garlador.aviddev.view;

import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.garlador.aviddev.util.view.Utils;

/**
 * Helper class which help scrollview on touching of item should scroll to
 * position of touch item.
 * 
 * 
 */
public class ScrollHelper {

	private int height;

	public void setScrollOnTouchList(final boolean expanded, TextView view, final ListView listView,
			final ScrollView scrollView) {
		// Runs when expanded, or for the Eye Color and Hair Color headers whatever their state.
		if (expanded || view.getText().toString().equalsIgnoreCase("Eye Color") || view.getText().toString().equalsIgnoreCase("Hair Color")) {
			scrollView.postDelayed(new Runnable() {
				@Override
				public void run() {
					// Measured inside the delayed task, so it reflects the list 50 ms after the
					// call.
					height = Utils.getListViewHeightBasedOnChildren(listView);
					LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) listView.getLayoutParams();
					param.height = height;
					listView.setLayoutParams(param);
					listView.refreshDrawableState();
					scrollView.refreshDrawableState();
					scrollView.scrollBy(0, height);
				}
			}, 50);
		}

	}
}
