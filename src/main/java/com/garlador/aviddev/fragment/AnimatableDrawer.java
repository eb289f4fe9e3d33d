/*
 * Declares calls that animate a drawer down, or up with optional full expansion.
 */
package com.garlador.aviddev.fragment;

public interface AnimatableDrawer {

	public void animateDown();
	public void animateUp(boolean isFullyExpand);
	
}
