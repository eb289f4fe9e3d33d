// Stand-in for Google Play services maps: the visible region for a camera and a view size, in Web Mercator with 256 dp tiles.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
	private final VisibleRegion visibleRegion;

	Projection(CameraPosition camera, float widthDp, float heightDp) {
		double world = 256 * Math.pow(2, camera.zoom);
		double x = (camera.target.longitude + 180) / 360 * world;
		double sin = Math.sin(Math.toRadians(camera.target.latitude));
		double y = (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * world;
		visibleRegion = new VisibleRegion(
				toLatLng(x - widthDp / 2, y + heightDp / 2, world),
				toLatLng(x + widthDp / 2, y - heightDp / 2, world));
	}

	private static LatLng toLatLng(double x, double y, double world) {
		double lng = x / world * 360 - 180;
		double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / world))));
		return new LatLng(lat, lng);
	}

	public VisibleRegion getVisibleRegion() {
		return visibleRegion;
	}
}
