package com.garlador.aviddev.intrface;

import android.widget.ImageView;

/**
 * Callbacks for the self-destruct popup. The tick ImageView is handed over on launch so its state
 * can be set.
 */
public interface ISelfDes {
	
	/**
	 * Called when user clicks on self destruct tick and don't wanted to ask further alert.
	 */
	void onTickYesSelf(boolean isChecked);

	/**
	 * Called when this popup is launched.
	 */
	void onLaunch(ImageView ivTick);

}
