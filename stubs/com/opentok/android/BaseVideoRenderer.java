// Stand-in for the OpenTok video renderer base class: a renderer gives the view video would be drawn in.
package com.opentok.android;

import android.view.View;

public abstract class BaseVideoRenderer {
	public abstract View getView();

	public abstract void onPause();

	public abstract void onResume();
}
