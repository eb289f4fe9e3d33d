package com.garlador.aviddev.intrface;

/**
 * Implemented by screens that host the filter drawer.
 */
public interface IFilterDrawer {
	
	/** 
	 * This method should be called where filterDrawer gets connected.
	 */
	void initFilterDrawerViewControls();

}
