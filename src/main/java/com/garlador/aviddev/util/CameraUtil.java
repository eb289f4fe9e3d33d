/*
 * Rotates a camera's preview so it looks upright, combining the sensor's mounting angle from its
 * camera info with the current display rotation in degrees.
 */
package com.garlador.aviddev.util;

import android.app.Activity;
import android.hardware.Camera;
import android.view.Surface;

/**
 * Camera helpers.
 */
public class CameraUtil {

	/**
	 * Turns the preview to match the display rotation, mirrored for a front camera.
	 */
	@SuppressWarnings("deprecation")
	public static void setCameraDisplayOrientation(Activity activity, int cameraId, Camera camera) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, info);
		int degrees = 0;
		switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
		case Surface.ROTATION_90:
			degrees = 90;
			break;
		case Surface.ROTATION_180:
			degrees = 180;
			break;
		case Surface.ROTATION_270:
			degrees = 270;
			break;
		default:
			break;
		}
		int result;
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			result = (info.orientation + degrees) % 360;
			// Front camera: subtracting from 360 undoes the mirroring. For example, sensor 270 and
			// display 0 give 270, then 90.
			result = (360 - result) % 360;
		} else {
			// Back camera: sensor 90 and display 270 give (90 - 270 + 360) % 360 = 180. The +360
			// keeps the operand non-negative.
			result = (info.orientation - degrees + 360) % 360;
		}
		camera.setDisplayOrientation(result);
	}
}
