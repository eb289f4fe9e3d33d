package com.garlador.aviddev.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;

/**
 * Bitmap scaling for previews and chat bubbles.
 */
public class AppImageUtils {

	/** Longest side of a preview, as CapturedCameraFragment.getBitmap uses. */
	private static final int IMAGE_MAX_SIZE = 1024;

	/**
	 * Shrinks so the longer side is at most 1024 px; null stays null.
	 */
	public static Bitmap getScaledBitmap(Bitmap src) {
		if (src == null) {
			return null;
		}
		int longest = Math.max(src.getWidth(), src.getHeight());
		if (longest <= IMAGE_MAX_SIZE) {
			return src;
		}
		// E.g. 4000×3000 gives a scale of 0.256 and a result of 1024×768.
		float scale = IMAGE_MAX_SIZE / (float) longest;
		// Math.max(1, …) keeps a very thin image from rounding to 0, which createScaledBitmap
		// rejects.
		return Bitmap.createScaledBitmap(src, Math.max(1, Math.round(src.getWidth() * scale)),
				Math.max(1, Math.round(src.getHeight() * scale)), true);
	}

	/**
	 * Scales to 60% of the screen width, or less so the height stays within half the screen.
	 */
	public static Bitmap getScaledBitmapForChat(Context a, Bitmap src) {
		if (src == null || src.getWidth() == 0 || src.getHeight() == 0) {
			return src;
		}
		DisplayMetrics dm = a.getResources().getDisplayMetrics();
		// This can also enlarge. E.g. on a 1080×1920 screen a 400×300 image gets min(648/400,
		// 960/300) = 1.62, giving 648×486.
		float scale = Math.min(dm.widthPixels * 0.6f / src.getWidth(), dm.heightPixels * 0.5f / src.getHeight());
		int width = Math.max(1, Math.round(src.getWidth() * scale));
		int height = Math.max(1, Math.round(src.getHeight() * scale));
		// When the size is unchanged, the caller gets the same Bitmap object back.
		if (width == src.getWidth() && height == src.getHeight()) {
			return src;
		}
		return Bitmap.createScaledBitmap(src, width, height, true);
	}
}
