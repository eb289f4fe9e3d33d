/*
 * Single no-argument callback invoked when a filter is clicked.
 */
package com.garlador.aviddev.marker;

public interface FilterManager {
	public void filterClicked();
}
