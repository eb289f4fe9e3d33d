// Stand-in for Google Play services maps: map options (nothing is drawn, so they change nothing).
package com.google.android.gms.maps;

public final class GoogleMapOptions {
	public GoogleMapOptions zOrderOnTop(boolean zOrderOnTop) {
		return this;
	}
}
