package com.garlador.aviddev.util.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;

import com.garlador.aviddev.R;
import com.garlador.aviddev.fragment.helper.MapUserFragmentHelper;
import com.garlador.aviddev.intrface.RoundBitMapListener;
import com.garlador.aviddev.util.ViewUtil;

/**
 * Round pictures: a bordered profile circle, and map markers drawn by
 * MapUserFragmentHelper.getUserMarkerImage.
 */
public class RoundedImage {

	private static RoundedImage instance;

	public static synchronized RoundedImage getInstance() {
		if (instance == null) {
			instance = new RoundedImage();
		}
		return instance;
	}

	/**
	 * A circle of the given radius: a grey ring of borderPx around the circle-cropped picture.
	 */
	public Bitmap getRoundedShape(Context c, Bitmap src, float circleRadiusPx, float borderPx) {
		// The bitmap is as wide as the diameter, rounded and at least 1 px, because createBitmap
		// rejects 0; e.g. radius 20.3 gives 41 px.
		int size = Math.max(1, Math.round(circleRadiusPx * 2));
		Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		paint.setColor(c.getResources().getColor(R.color.map_circle_border_gray));
		// The whole disc is filled in the border grey. The picture is drawn inset by borderPx, so
		// a ring of that width shows; e.g. size 40 and border 2 put the picture at 2..38.
		canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
		Bitmap circle = ViewUtil.getCroppedBitmap(src);
		canvas.drawBitmap(circle, null, new RectF(borderPx, borderPx, size - borderPx, size - borderPx), paint);
		return output;
	}

	/**
	 * Builds the marker for a user (status 0 grey, 1 green, 2 blue, 3 purple ring; smallIcon may be
	 * null) and hands it to the listener on the main thread, with data naming the request.
	 */
	public void getFinalBitmap(final Context c, final Bitmap photo, final Bitmap smallIcon, final int status,
			final Object data, final RoundBitMapListener l) {
		Runnable task = new Runnable() {
			@Override
			public void run() {
				// The marker is built on whichever thread run() executes on, which is always the
				// main thread.
				Bitmap marker = new MapUserFragmentHelper(c, null).getUserMarkerImage(c, photo, smallIcon, status);
				if (marker != null) {
					// data is passed back unchanged so the caller can match each result to its
					// request.
					l.LoadingComplete(data, marker);
				} else {
					l.LoadingFailed(data);
				}
			}
		};
		// On the main thread the listener is called before getFinalBitmap returns; from any other
		// thread it is called later, through a posted task.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			task.run();
		} else {
			new Handler(Looper.getMainLooper()).post(task);
		}
	}
}
