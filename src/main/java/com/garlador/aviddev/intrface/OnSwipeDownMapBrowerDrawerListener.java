/*
 * Single no-argument callback fired on a swipe-down of a drawer.
 */
package com.garlador.aviddev.intrface;

public interface OnSwipeDownMapBrowerDrawerListener {

	public void onSwipeDownMapBrowerDrawer();
}
