/*
 * Fetches users for a map view and draws user markers. fireApi compares the visible corners with
 * the last fetched, enlarged rectangle and sends a new find-users request, tagged TAG so older
 * ones can be cancelled, only when the view leaves that area or a fetch is forced. Results go to a
 * MapResponseHandler bound to the fragment. getNearUsers saves a distance limit in
 * PreferenceKeeper, which isNearUser then reads to test another profile against the saved own
 * profile. getUserMarkerImage composes a circular avatar with a coloured ring.
 */
package com.garlador.aviddev.fragment.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;

import com.garlador.aviddev.R;
import com.garlador.aviddev.api.handlers.MapResponseHandler;
import com.garlador.aviddev.api.input.FindUsersInput;
import com.garlador.aviddev.api.output.ErrorObject;
import com.garlador.aviddev.api.output.Pos;
import com.garlador.aviddev.db.model.Profile;
import com.garlador.aviddev.fragment.MapUserFragment;
import com.garlador.aviddev.httpClient.AppHttpRequest;
import com.garlador.aviddev.httpClient.AppRequestBuilder;
import com.garlador.aviddev.httpClient.AppResponseListener;
import com.garlador.aviddev.httpClient.AppRestClient;
import com.garlador.aviddev.util.AppUtil;
import com.garlador.aviddev.util.Logger;
import com.garlador.aviddev.util.PreferenceKeeper;

public class MapUserFragmentHelper {
	private static final String TAG = MapUserFragmentHelper.class
			.getSimpleName();
	private final MapUserFragment fragment;
	private Context context = null;
	/**
	 * The corners of the last requested, already enlarged rectangle. They stay null until the
	 * first fetch, so isInsideRectangle returns false and the first fireApi always sends a
	 * request.
	 */
	private Pos bottomLeftRect;
	private Pos upperRightRect;
	/**
	 * Only stored and returned by this class.
	 */
	private boolean isFirstApiCall;

	public MapUserFragmentHelper(Context context, MapUserFragment fragment) {
		this.context = context;
		this.fragment = fragment;
	}

	private boolean isInsideRectangle(Pos botLeftRect, Pos upRightRect) {
		return isInsideRectangle(botLeftRect) && isInsideRectangle(upRightRect);
	}

	/**
	 * Uses strict inequalities on elements 0 and 1 of getCoordinates, so a point exactly on an
	 * edge counts as outside and forces a new fetch.
	 */
	private boolean isInsideRectangle(Pos point) {
		if (this.bottomLeftRect != null && this.upperRightRect != null) {
			Double userx = point.getCoordinates()[0];
			Double usery = point.getCoordinates()[1];
			if (usery > this.bottomLeftRect.getCoordinates()[1]
					&& usery < this.upperRightRect.getCoordinates()[1]) {
				if (userx > this.bottomLeftRect.getCoordinates()[0]
						&& userx < this.upperRightRect.getCoordinates()[0]) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * This method is called for fetching users located within the rectangular
	 * region bounded by botLeftRect and upRightRect
	 *
	 * @param forceFireApi
	 *            fire the api even if the new rectangle is within the previous one
	 */
	public void fireApi(Pos botLeftRect, Pos upRightRect, boolean forceFireApi) {
		/**
		 * we will not fire another api call if there is no change in location
		 * and new rectangle is fully within the previous map
		 */
		if (forceFireApi || !isInsideRectangle(botLeftRect, upRightRect)) {
			Logger.INFO("filter", "fireApi called", null);
			// cancel previous api call
			AppRestClient.getClient().cancelAll(TAG);

			// updateCoords enlarges the caller's Pos objects in place before they are stored and
			// sent, so both the saved rectangle and the request use the enlarged bounds.
			updateCoords(botLeftRect, upRightRect);
			bottomLeftRect = botLeftRect;
			upperRightRect = upRightRect;

			// call api to fetch users around in new rectangle
			AppHttpRequest req = AppRequestBuilder.findUsersWithin(
					new FindUsersInput(botLeftRect.getLng(), botLeftRect
							.getLat(), upRightRect.getLng(), upRightRect
							.getLat(), PreferenceKeeper.getFilter()),
					new MapResponseHandler(context, fragment));
			AppRestClient.getClient().sendRequest(req, TAG);
		}
	}

	/**
	 * call onPause from Activity
	 */
	public void onPause() {
		// Cancels only requests tagged TAG; the request from getNearUsers uses "NEAR" and is not
		// cancelled here.
		AppRestClient.getClient().cancelAll(TAG);
	}

	private void updateCoords(Pos bottomLeftRect, Pos upperRightRect) {

		// Both spans are taken before any corner moves, and each side is then pushed out by three
		// spans. The box becomes seven times as tall and wide: latitudes 10 to 11 become 7 to 14.
		double latDiff = upperRightRect.getLat() - bottomLeftRect.getLat();
		double lngDiff = upperRightRect.getLng() - bottomLeftRect.getLng();
		Logger.INFO(TAG, "lng lat diff " + lngDiff + " " + latDiff, null);

		// creating larger rectangle to have a buffer zone
		bottomLeftRect.setLat(bottomLeftRect.getLat() - (3.0 * latDiff));
		bottomLeftRect.setLng(bottomLeftRect.getLng() - (3.0 * lngDiff));
		upperRightRect.setLat(upperRightRect.getLat() + (3.0 * latDiff));
		upperRightRect.setLng(upperRightRect.getLng() + (3.0 * lngDiff));
	}

	public Pos getBottomLeftRect() {
		return bottomLeftRect;
	}

	public Pos getUpperRightRect() {
		return upperRightRect;
	}

	public void setIsFirstApiCall(boolean isFirstApiCall) {
		this.isFirstApiCall = isFirstApiCall;
	}

	public boolean getIsFirstApiCall() {
		return this.isFirstApiCall;
	}

	/**
	 * Returns a bitmap 20 px larger than the circle in each direction, or null if drawing fails.
	 * Example: a radius dimension of 40 px at density 4, which is capped to 3, gives a 120 px
	 * circle on a 140 by 140 bitmap.
	 */
	public Bitmap getUserMarkerImage(Context context, Bitmap image,
			Bitmap smallIcon, int circleColor) {
		Bitmap output = null;
		try {
			float borderMinus = 0.0f;
			int rectWH = 20; // bitmap rect Height and width
			float minusOfBorder = 12.0f;
			// scale factor for larger size
			float circleRadius = context.getResources().getDimension(
					R.dimen.circleRadius);
			float greenGrayBorder = context.getResources().getDimension(
					R.dimen.greenGrayBotder);
			float margin_small_icon = context.getResources().getDimension(
					R.dimen.round_circle_small_icon_margin);
			float scaleFactor = context.getResources().getDisplayMetrics().density;
			if (scaleFactor == 4.0f) {
				scaleFactor = 3.0f;
			}
			int targetWidth = (int) (circleRadius * scaleFactor);
			int targetHeight = targetWidth;
			output = Bitmap.createBitmap(targetWidth + rectWH, targetHeight
					+ rectWH, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(output);
			final Paint paint = new Paint();
			paint.setAntiAlias(true);
			// 0 gray, 1 green, 2 blue, 3 purple border
			switch (circleColor) {
			case 0:
				paint.setColor(context.getResources().getColor(
						R.color.map_circle_border_gray));
				borderMinus = greenGrayBorder;
				break;
			case 1:
				paint.setColor(context.getResources().getColor(
						R.color.map_circle_border_green));
				borderMinus = greenGrayBorder;
				break;
			case 2:
				paint.setColor(context.getResources().getColor(
						R.color.map_circle_border_blue));
				break;
			case 3:
				paint.setColor(context.getResources().getColor(
						R.color.map_circle_border_purple));
				break;
			default:
				paint.setColor(context.getResources().getColor(
						R.color.map_circle_border_blue));
				break;
			}
			// draw border
			canvas.drawCircle(targetWidth / 2.0f, targetHeight / 2.0f, Math
					.min(targetWidth, targetHeight)/ 2.0f - borderMinus, paint);
			// The clip circle is 12 px smaller in radius than the full circle, so a ring of the
			// border colour stays visible around the photo.
			Path path = new Path();
			path.addCircle((targetWidth - 1.0f) / 2.0f,
					(targetHeight - 1.0f) / 2.0f,
					Math.min(targetWidth, targetHeight) / 2.0f - minusOfBorder,
					Path.Direction.CCW);
			if (null != smallIcon) {
				// Drawn before clipping, so the parts of the icon outside the circle still appear.
				canvas.drawBitmap(smallIcon, margin_small_icon, 0, null);
			}
			canvas.clipPath(path);
			// The whole source image is scaled into the target square, so an image that is not
			// square gets stretched.
			canvas.drawBitmap(image, new Rect(0, 0, image.getWidth(), image
					.getHeight()), new Rect(0, 0, targetWidth, targetHeight),
					null);
			// draw small icons
			if (null != smallIcon) {
				// Drawn again inside the clip, so the part that overlaps the circle stays on top
				// of the photo.
				canvas.drawBitmap(smallIcon, margin_small_icon, 0, null);
			}
		} catch (Exception e) {
			// Any failure is logged and yields null, and callers must handle a null marker.
			Logger.ERROR(TAG, "marker - error while creating bitmap for map", e);
			output = null;
		}
		return output;
	}

    public void getNearUsers(Double lat, Double lng) {

        AppHttpRequest httpRequest = AppRequestBuilder.getLimitDistance(lat,
                lng, new AppResponseListener<Float>(Float.class,
                        null) {

                    @Override
                    public void onSuccess(Float result, Long serverTime) {

                        // The saved limit is what isNearUser compares against. On error it is only
                        // logged, and the previous value stays.
                        PreferenceKeeper.setLimitDist(result);
                    }

                    @Override
                    public void onError(ErrorObject errorObject) {
                        Logger.INFO("ERROR",
                                "Error in getting near users");
                    }
                });
        // api call to get users near to u
        AppRestClient.getClient().sendRequest(httpRequest, "NEAR");
    }

    public boolean isNearUser(Profile userProfile) {

        Profile myProfile = PreferenceKeeper.getProfile();
        Float limit = PreferenceKeeper.getLimitDist();
        // Converting through the string keeps the decimal value printed for the float; a plain
        // widening would turn 0.1f into 0.10000000149.
        Double limitDistance = Double.valueOf(limit.toString());
        double distance = 0;
        // A limit of 0 means no profile counts as near.
        if (limitDistance == 0) {
            return false;
        }
        distance = AppUtil.getDistance(myProfile.getLat(),
                myProfile.getLng(), userProfile.getLat(),
                userProfile.getLng(), true);

        // Strictly less than the limit counts as near: with a limit of 5, a distance of exactly 5
        // returns false.
        if (distance >= limitDistance) {

            return false;
        }
        return true;
    }
}
