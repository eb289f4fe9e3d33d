// Stand-in for Google Play services maps: keeps markers, camera and listeners; camera moves and marker clicks reach the listeners; draws nothing.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
	public static final int MAP_TYPE_NORMAL = 1;

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface OnMarkerDragListener {
		void onMarkerDragStart(Marker marker);

		void onMarkerDrag(Marker marker);

		void onMarkerDragEnd(Marker marker);
	}

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	public interface CancelableCallback {
		void onFinish();
	}

	private final View view;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<Marker> markers = new ArrayList<Marker>();
	private final UiSettings uiSettings = new UiSettings();
	private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2, 0, 0);
	private OnMarkerClickListener markerClickListener;
	private OnCameraChangeListener cameraChangeListener;
	private OnMapClickListener mapClickListener;

	GoogleMap(View view) {
		this.view = view;
	}

	public void setMyLocationEnabled(boolean enabled) {
	}

	/**
	 * Ignored here; the real map switches its tiles.
	 */
	public void setMapType(int type) {
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerClickListener = listener;
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		cameraChangeListener = listener;
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		mapClickListener = listener;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(markers, options);
		markers.add(marker);
		return marker;
	}

	public CameraPosition getCameraPosition() {
		return camera;
	}

	public Projection getProjection() {
		DisplayMetrics metrics = view.getResources().getDisplayMetrics();
		int width = view.getWidth() > 0 ? view.getWidth() : metrics.widthPixels;
		int height = view.getHeight() > 0 ? view.getHeight() : metrics.heightPixels;
		return new Projection(camera, width / metrics.density, height / metrics.density);
	}

	public void moveCamera(CameraUpdate update) {
		animateCamera(update, 0, null);
	}

	/** Moves at once; the camera listener and the callback run on the main thread afterwards. */
	public void animateCamera(CameraUpdate update, int durationMs, final CancelableCallback callback) {
		// Tilt and bearing drop to 0 here, and durationMs is unused; the real map keeps both and
		// animates.
		final CameraPosition moved = new CameraPosition(update.target != null ? update.target : camera.target,
				update.zoom, 0, 0);
		camera = moved;
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (cameraChangeListener != null) {
					cameraChangeListener.onCameraChange(moved);
				}
				if (callback != null) {
					callback.onFinish();
				}
			}
		});
	}

	/** A tap on the map view (MapView.performClick) at the camera target. */
	void clickMap() {
		if (mapClickListener != null) {
			mapClickListener.onMapClick(camera.target);
		}
	}

	/** Test hook: the markers now on the map, in the order they were added. */
	public List<Marker> getMarkersForTest() {
		return new ArrayList<Marker>(markers);
	}

	/** Test hook: a tap on a marker, as the map would report it; returns what the listener returned. */
	public boolean clickMarkerForTest(Marker marker) {
		return markerClickListener != null && markerClickListener.onMarkerClick(marker);
	}
}
