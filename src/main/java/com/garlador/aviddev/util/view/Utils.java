/*
 * Static helpers: half-up decimal rounding, the content height of a ListView measured from its
 * adapter rows, an image-file test by extension with a header decode as fallback, and
 * circle-cropping through ViewUtil.
 */
package com.garlador.aviddev.util.view;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.garlador.aviddev.util.ViewUtil;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Number, list-height, file-type and bitmap helpers.
 */
public class Utils {

	private static final List<String> IMAGE_EXTENSIONS = Arrays.asList("jpg", "jpeg", "png", "gif", "bmp", "webp");
	private static final List<String> VIDEO_EXTENSIONS = Arrays.asList("mp4", "3gp", "3gpp", "mkv", "webm", "mov", "avi", "m4v");

	/**
	 * Half-up rounding to the given decimal places, e.g. 24.1401 to 24.14.
	 */
	public static double round(double value, int places) {
		// BigDecimal.valueOf goes through the double's shortest decimal text, so 2.675 becomes
		// 2.68 instead of following the binary value down; a negative places rounds to tens,
		// hundreds and so on.
		return BigDecimal.valueOf(value).setScale(places, RoundingMode.HALF_UP).doubleValue();
	}

	public static int getListViewHeightBasedOnChildren(ListView lv) {
		ListAdapter adapter = lv.getAdapter();
		// A list with no adapter counts as zero rows, which gives just the top and bottom padding.
		return getListViewHeightBasedOnChildren(lv, adapter == null ? 0 : adapter.getCount());
	}

	/**
	 * Height in pixels of the first rows rows with their dividers and the list padding.
	 */
	public static int getListViewHeightBasedOnChildren(ListView lv, int rows) {
		ListAdapter adapter = lv.getAdapter();
		// rows is clamped to the adapter's count; zero or a negative value measures no rows.
		int count = adapter == null ? 0 : Math.min(rows, adapter.getCount());
		// Before layout the width is 0, so rows are measured with no width limit and wrapped text
		// may come out shorter than it is on screen.
		int widthSpec = lv.getWidth() > 0
				? View.MeasureSpec.makeMeasureSpec(lv.getWidth() - lv.getPaddingLeft() - lv.getPaddingRight(), View.MeasureSpec.EXACTLY)
				: View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		int height = lv.getPaddingTop() + lv.getPaddingBottom();
		for (int i = 0; i < count; i++) {
			// With a null convertView the adapter builds a new row view to measure instead of
			// reusing one of the list's children.
			View item = adapter.getView(i, null, lv);
			item.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			height += item.getMeasuredHeight();
		}
		// Dividers go only between rows: 3 rows of 50px, a 2px divider and 10px of padding give 10
		// + 150 + 4 = 164.
		if (count > 1) {
			height += lv.getDividerHeight() * (count - 1);
		}
		return height;
	}

	/**
	 * Judged by the file extension; a file without a known one is decoded for its MIME type.
	 */
	public static boolean isImageFile(String path) {
		if (path == null) {
			return false;
		}
		// Only the last path segment is checked, so a dot in a directory name such as
		// "dir.v2/photo" does not count as an extension.
		String name = path.substring(path.lastIndexOf('/') + 1);
		int dot = name.lastIndexOf('.');
		if (dot >= 0) {
			// "clip.MP4" lowercases to mp4 and returns false without reading the file; no dot, or
			// an unknown extension such as "tmp", falls through to the decode.
			String ext = name.substring(dot + 1).toLowerCase(Locale.US);
			if (IMAGE_EXTENSIONS.contains(ext)) {
				return true;
			}
			if (VIDEO_EXTENSIONS.contains(ext)) {
				return false;
			}
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Decoding with inJustDecodeBounds reads only the header and fills in outMimeType without
		// loading pixels; a missing or unreadable file leaves it null, which gives false.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		return options.outMimeType != null && options.outMimeType.startsWith("image/");
	}

	public static Bitmap getCircularBitmap(Bitmap b) {
		return ViewUtil.getCroppedBitmap(b);
	}
}
