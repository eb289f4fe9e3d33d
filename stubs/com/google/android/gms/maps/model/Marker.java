// Stand-in for Google Play services maps: a marker kept on the map stand-in (identity equals, as maps-utils keys on it).
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
	private final List<Marker> onMap;
	private LatLng position;
	private BitmapDescriptor icon;
	private String title;

	/** Made by GoogleMap.addMarker, which passes the list of markers it keeps. */
	public Marker(List<Marker> onMap, MarkerOptions options) {
		this.onMap = onMap;
		this.position = options.position;
		this.icon = options.icon;
	}

	public void remove() {
		onMap.remove(this);
	}

	public LatLng getPosition() {
		return position;
	}

	public void setPosition(LatLng position) {
		this.position = position;
	}

	public void setIcon(BitmapDescriptor icon) {
		this.icon = icon;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void hideInfoWindow() {
	}
}
