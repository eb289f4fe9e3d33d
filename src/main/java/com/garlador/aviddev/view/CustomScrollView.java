/*
 * Scroll view that scrolls only while its scrollable flag is set, and turns a downward swipe at
 * the top into a call that closes the attached drawer. Touch-down records the raw Y, and release
 * measures the drag. Past the threshold, the flag is cleared and the drawer animates down, so
 * later touches are ignored until setScrollable(true) is called again.
 */
package com.garlador.aviddev.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

import com.garlador.aviddev.fragment.AnimatableDrawer;
import com.garlador.aviddev.util.Logger;

public class CustomScrollView extends ScrollView {
	private static final String TAG = CustomScrollView.class.getSimpleName();
	float downY, upY, deltaY;
	private boolean isScrollable;
	private boolean changeMyScrollableState;
	private AnimatableDrawer animatableDrawer;
	
	public boolean isChangeMyScrollableState() {
		return changeMyScrollableState;
	}

	public void setChangeMyScrollableState(boolean changeMyScrollableState) {
		this.changeMyScrollableState = changeMyScrollableState;
	}

	public CustomScrollView(Context context) {
		super(context);
	}

	public CustomScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public CustomScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		Logger.INFO("drawer", "  isScrollable :: "+ isScrollable);
		// With scrolling off, every touch returns false and is not consumed here.
		boolean result = false;
		if (isScrollable) {
			switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				deltaY = 0;
				downY = ev.getRawY();
				break;
			case MotionEvent.ACTION_UP:
				upY = ev.getRawY();
				// Example: down at 300 and up at 360 gives deltaY 60, above 40; with scrollY 0 the
				// drawer closes.
				deltaY = upY - downY;
				// a downward swipe while at the top closes the drawer
				if(deltaY > 40 && getScrollY() == 0 && animatableDrawer != null){
					isScrollable = false;
					animatableDrawer.animateDown();
				}
				break;
			}
			result = super.onTouchEvent(ev);

		}
		return result;
	}

	public boolean isScrollable() {
		return isScrollable;
	}

	public void setScrollable(boolean isScrollable) {
		this.isScrollable = isScrollable;
	}

	public void setAnimatableDrawer(AnimatableDrawer animatableDrawer) {
		this.animatableDrawer = animatableDrawer;
	}
}
