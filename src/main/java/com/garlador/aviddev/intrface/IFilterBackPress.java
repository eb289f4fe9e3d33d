package com.garlador.aviddev.intrface;

/**
 * An interface which should be implemented where one wants to stop the calling of 'onBackPress()' because of some overriding operation.
 * 
 */
public interface IFilterBackPress {

	/**
	 * Returns true when the back press has been consumed by an overriding operation.
	 */
	public abstract boolean isBackPressConsumed();

}
