/*
 * Single callback that passes an integer state value to a listener.
 */
package com.garlador.aviddev.intrface;

public interface StateChangeListener {
	
	public void stateChanged(int state);
}
