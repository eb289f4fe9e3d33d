/*
 * Callback that reports whether the keyboard is now open (true) or closed.
 */
package com.garlador.aviddev.intrface;

public interface KeyboardOpenCloseListener {
	public void onkeyBoardChanged(boolean open);
}
