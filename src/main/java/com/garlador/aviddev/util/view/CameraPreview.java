/*
 * Shows a live camera preview and takes over the camera it is given. The surface callbacks drive
 * startPreview, which attaches the holder, installs the optional frame callback and starts the
 * preview. surfaceChanged stops and restarts it for the new surface. surfaceDestroyed stops and
 * releases the camera and drops the reference, so later callbacks return early.
 */
package com.garlador.aviddev.util.view;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.garlador.aviddev.util.Logger;

/**
 * Shows the preview of an opened camera. The camera is released when the surface goes away, since
 * the screen that opened it never does.
 */
@SuppressWarnings("deprecation")
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

	private static final String TAG = CameraPreview.class.getSimpleName();
	/**
	 * Not final because it is set to null after release; a surface created again after that shows
	 * nothing.
	 */
	private Camera camera;
	private final Camera.PreviewCallback previewCallback;

	public CameraPreview(Context context, Camera camera, Camera.PreviewCallback previewCallback) {
		super(context);
		this.camera = camera;
		this.previewCallback = previewCallback;
		// Without this registration none of the three callbacks below would run.
		getHolder().addCallback(this);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		startPreview(holder);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		if (camera == null || holder.getSurface() == null) {
			return;
		}
		try {
			// Stopping before restarting lets the preview bind to the resized surface; a throw
			// here is ignored because the preview may never have started.
			camera.stopPreview();
		} catch (Exception e) {
			// not started
		}
		startPreview(holder);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (camera != null) {
			try {
				// The frame callback is cleared before stopping so no frame reaches it once the
				// camera is released.
				camera.setPreviewCallback(null);
				camera.stopPreview();
			} catch (Exception e) {
				Logger.ERROR(TAG, "preview not stopped", e);
			}
			// Runs even when stopping threw, so the camera is released on every destroyed surface.
			camera.release();
			camera = null;
		}
	}

	private void startPreview(SurfaceHolder holder) {
		if (camera == null) {
			return;
		}
		try {
			camera.setPreviewDisplay(holder);
			if (previewCallback != null) {
				camera.setPreviewCallback(previewCallback);
			}
			camera.startPreview();
		} catch (Exception e) {
			Logger.ERROR(TAG, "preview not started", e);
		}
	}
}
