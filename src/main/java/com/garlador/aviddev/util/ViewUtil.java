package com.garlador.aviddev.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.text.format.DateUtils;
import android.view.View;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.garlador.aviddev.httpClient.AppRestClient;
import com.garlador.aviddev.model.bo.MediaContent;
import com.garlador.aviddev.subfragment.CapturedCameraFragment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * View helpers: media URLs sized for a view, circle crops and user-drawer labels.
 */
public class ViewUtil {

	private static final int[] SIZES = { 60, 120, 240, 360, 480, 720 };
	/** Width assumed for a view that is not measured yet. */
	private static final int DEFAULT_WIDTH = 360;

	/**
	 * Image media: the smallest size variant at least as wide as the view, then larger ones, the
	 * full image and the default url. Other media: the thumbnail.
	 */
	public static String getUrl(View v, MediaContent m) {
		if (m == null) {
			return null;
		}
		// A null type counts as an image; only a known non-image type gets the thumbnail.
		if (m.getType() != null && !m.isImage()) {
			return m.getTn();
		}
		int width = 0;
		if (v != null) {
			width = v.getWidth();
			// Before layout getWidth is 0, so a fixed layout width is used. MATCH_PARENT and
			// WRAP_CONTENT are negative and fall through to DEFAULT_WIDTH.
			if (width <= 0 && v.getLayoutParams() != null) {
				width = v.getLayoutParams().width;
			}
		}
		if (width <= 0) {
			width = DEFAULT_WIDTH;
		}
		int index = 0;
		// Example: width 300 gives index 3 (360); a width above 720 gives index 6, the full image.
		while (index < SIZES.length && SIZES[index] < width) {
			index++;
		}
		return pickUrl(m, index);
	}

	/**
	 * The small (120) variant for the user-drawer map marker.
	 */
	public static String getUrlForUDMap(MediaContent m) {
		// Index 1 is the 120 variant in pickUrl's order; larger ones are used when it is empty.
		return pickUrl(m, 1);
	}

	/**
	 * Loads the avatar into the image cache ahead of the chat rows.
	 */
	public static void getUrlChat(Context c, MediaContent m) {
		// No view is passed, so DEFAULT_WIDTH (360) picks the variant.
		String url = getUrl(null, m);
		if (url == null || url.length() == 0) {
			return;
		}
		// The listener ignores the result; the request only fills the loader's cache.
		AppRestClient.getImageLoader().get(url, new ImageLoader.ImageListener() {
			@Override
			public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
			}

			@Override
			public void onErrorResponse(VolleyError error) {
			}
		});
	}

	private static String pickUrl(MediaContent m, int from) {
		// The order must follow SIZES, then full and default, so an index from getUrl maps to the
		// same width.
		String[] variants = { m.getSixty(), m.getOnetwenty(), m.getTwofourty(), m.getThreesixty(),
				m.getFoureighty(), m.getSeventwenty(), m.getFull(), m.getDefaultUrl() };
		for (int i = from; i < variants.length; i++) {
			if (variants[i] != null && variants[i].length() > 0) {
				return variants[i];
			}
		}
		// Reached only when every variant, default included, is null or empty; the default url is
		// returned as it is.
		return m.getDefaultUrl();
	}

	/**
	 * Circle crop of the centre square; null stays null.
	 */
	public static Bitmap getCroppedBitmap(Bitmap b) {
		if (b == null) {
			return null;
		}
		int size = Math.min(b.getWidth(), b.getHeight());
		Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
		// SRC_IN keeps the bitmap only where the circle was drawn, so the corners stay
		// transparent.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		// Centre-square offset. Example: 400x300 gives size 300, left 50, top 0.
		int left = (b.getWidth() - size) / 2;
		int top = (b.getHeight() - size) / 2;
		canvas.drawBitmap(b, new Rect(left, top, left + size, top + size), new Rect(0, 0, size, size), paint);
		return output;
	}

	/**
	 * Rotates by the EXIF orientation of the file at path; the bitmap is returned unchanged when the
	 * path is no readable file (a remote URL).
	 */
	public static Bitmap imageOreintationValidator(Bitmap b, String path) {
		return CapturedCameraFragment.imageOreintationValidator(b, path);
	}

	public static int getDeviceDensity(Context a) {
		// Truncated to int: a density of 1.5 gives 1, 2.75 gives 2.
		return (int) a.getResources().getDisplayMetrics().density;
	}

	/**
	 * "5 minutes ago" style label for the last-seen time (epoch ms).
	 */
	public static String getActiveTime(Long lastSeen) {
		// Both null and 0 mean never seen and give an empty label.
		if (lastSeen == null || lastSeen == 0) {
			return "";
		}
		return DateUtils.getRelativeTimeSpanString(lastSeen, System.currentTimeMillis(),
				DateUtils.MINUTE_IN_MILLIS).toString();
	}

	/**
	 * When the wink cooldown of AppUtil.isLastWinkedTimeExpired ends.
	 */
	public static String getNextWinkTime(Long lastWinkTime) {
		// A null last wink counts as 0, so the result is one cooldown after the epoch.
		long next = (lastWinkTime == null ? 0 : lastWinkTime) + AppUtil.WINK_COOLDOWN;
		Calendar then = Calendar.getInstance();
		then.setTimeInMillis(next);
		Calendar now = Calendar.getInstance();
		// The date is added only when the end falls on a different calendar day from today, in the
		// default time zone.
		boolean sameDay = then.get(Calendar.YEAR) == now.get(Calendar.YEAR)
				&& then.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR);
		return new SimpleDateFormat(sameDay ? "h:mm a" : "MMM d, h:mm a", Locale.getDefault()).format(new Date(next));
	}
}
