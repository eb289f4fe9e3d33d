// Stand-in for Google Play services maps: the map view; holds one GoogleMap stand-in, draws nothing; a click on it is a map click at the camera target.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
	private final GoogleMap map = new GoogleMap(this);

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GoogleMap getMap() {
		return map;
	}

	/**
	 * Empty here; the real MapView needs these lifecycle calls to show a map.
	 */
	public void onCreate(Bundle savedInstanceState) {
	}

	public void onResume() {
	}

	public void onDestroy() {
	}

	public void onLowMemory() {
	}

	@Override
	public boolean performClick() {
		super.performClick();
		map.clickMap();
		return true;
	}
}
