/*
 * Single no-argument callback for a click on the current marker.
 */
package com.garlador.aviddev.intrface;

public interface OnCurrentMarkerClickListener {
	public void onCurrentMarkerClick();
}
