package com.garlador.aviddev.util.view;

import android.content.Context;
import android.view.SurfaceView;
import android.view.View;

import com.opentok.android.BaseVideoRenderer;

/**
 * Renderer for the own camera picture: a circle in the floating view, a plain rectangle in the
 * split screen. The OpenTok stand-in sends no frames, so the surface stays empty.
 */
public class PublisherVideoRenderer extends BaseVideoRenderer {

	/**
	 * Read when a renderer is made: the new renderer starts in circle mode when it is set.
	 */
	public static boolean toShowCircle;

	private final SurfaceView view;

	private boolean showCircle;

	public PublisherVideoRenderer(Context context) {
		view = new SurfaceView(context);
		// This is copied once, so later changes to toShowCircle leave existing renderers as they
		// were.
		showCircle = toShowCircle;
	}

	public void setToShowCircle(boolean showCircle) {
		this.showCircle = showCircle;
	}

	/**
	 * Puts the publisher's surface above (true) or below (false) other media surfaces.
	 */
	public void setZOrderForPublisher(boolean onTop) {
		// SurfaceView applies this only if it is set before the view's window is attached.
		view.setZOrderMediaOverlay(onTop);
	}

	@Override
	public View getView() {
		return view;
	}

	/**
	 * Empty because this renderer draws nothing, so there is nothing to pause or resume.
	 */
	@Override
	public void onPause() {
	}

	@Override
	public void onResume() {
	}
}
