// Stand-in for Google Play services maps: the corners of the visible map, with no tilt or rotation.
package com.google.android.gms.maps.model;

public final class VisibleRegion {
	public final LatLng nearLeft;
	public final LatLng farRight;
	public final LatLngBounds latLngBounds;

	public VisibleRegion(LatLng nearLeft, LatLng farRight) {
		this.nearLeft = nearLeft;
		this.farRight = farRight;
		this.latLngBounds = new LatLngBounds(nearLeft, farRight);
	}
}
