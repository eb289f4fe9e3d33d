package com.garlador.aviddev.util;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.text.Spanned;
import android.widget.Toast;

import com.garlador.aviddev.api.output.Pos;
import com.garlador.aviddev.model.MessageType;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Static helpers shared across the app: JSON, time tokens, formatting, distance and the PubNub
 * group names.
 */
public final class AppUtil {

	/** A wink may be sent again one day after the last one. */
	static final long WINK_COOLDOWN = 24 * 60 * 60 * 1000L;
	/** Browse results are fetched again after 15 minutes, as the map does. */
	static final long BROWSE_TIMEOUT = 15 * 60 * 1000L;

	/** Boot clock in time-token units minus the PubNub time token; null until PubNub answers. */
	private static volatile Long diff;

	private static String groupUserId;
	private static String hereNowGroupName;
	private static String presGroupName;

	private AppUtil() {
	}

	public static String getUserFirstName(String fullName) {
		if (fullName == null || fullName.trim().length() == 0) {
			return "";
		}
		// Splits on runs of whitespace after trimming, so "  Ann  Lee " gives "Ann".
		return fullName.trim().split("\\s+")[0];
	}

	/**
	 * The stored int is the enum position; a missing or unknown value reads as TEXT.
	 */
	public static MessageType getMessageType(Integer type) {
		MessageType[] types = MessageType.values();
		// Also guards against values that come from a different enum order.
		if (type == null || type < 0 || type >= types.length) {
			return MessageType.TEXT;
		}
		return types[type];
	}

	public static JsonObject parseJson(String json) {
		// Gson throws for malformed text and for JSON that is not an object.
		return JsonParser.parseString(json).getAsJsonObject();
	}

	public static <T> T parseJson(String json, Class<T> cls) {
		return new Gson().fromJson(json, cls);
	}

	public static <T> T parseJson(JsonElement json, Class<T> cls) {
		// A JSON null gives null, just as a missing element does.
		if (json == null || json.isJsonNull()) {
			return null;
		}
		return new Gson().fromJson(json, cls);
	}

	public static String getJson(Object o) {
		return new Gson().toJson(o);
	}

	/**
	 * Null when the text is not a JSON array.
	 */
	public static JsonArray getJsonElement(String json) {
		if (json == null) {
			return null;
		}
		try {
			JsonElement element = JsonParser.parseString(json);
			// Valid JSON that is not an array gives null, the same as malformed text.
			return element.isJsonArray() ? element.getAsJsonArray() : null;
		} catch (JsonParseException e) {
			return null;
		}
	}

	public static void setDiff(long timeDiff) {
		diff = timeDiff;
	}

	/**
	 * true: now as a PubNub time token (units of 100 ns), from the boot clock and the offset
	 * PubNub gave; wall clock times 10000 until that offset is known. false: wall-clock ms.
	 */
	public static long getCurrentTime(boolean serverTime) {
		if (serverTime) {
			Long d = diff;
			if (d == null) {
				// This fallback differs from server time until setDiff is called.
				return System.currentTimeMillis() * 10000;
			}
			// Based on the boot clock, so changing the device's wall clock does not move it. E.g.
			// 1000 ms since boot is 10,000,000 units before the offset is subtracted.
			return SystemClock.elapsedRealtime() * 10000 - d;
		}
		return System.currentTimeMillis();
	}

	public static String getReadableTime(long millis) {
		// Uses the device locale, so the AM/PM text follows the device language.
		return new SimpleDateFormat("h:mm a", Locale.getDefault()).format(new Date(millis));
	}

	/**
	 * The time for today, otherwise the date.
	 */
	public static String converdatetime(long millis) {
		Calendar then = Calendar.getInstance();
		then.setTimeInMillis(millis);
		Calendar now = Calendar.getInstance();
		String pattern;
		// The year is compared first because DAY_OF_YEAR repeats every year.
		if (then.get(Calendar.YEAR) != now.get(Calendar.YEAR)) {
			pattern = "MMM d, yyyy";
		} else if (then.get(Calendar.DAY_OF_YEAR) != now.get(Calendar.DAY_OF_YEAR)) {
			pattern = "MMM d";
		} else {
			pattern = "h:mm a";
		}
		return new SimpleDateFormat(pattern, Locale.getDefault()).format(then.getTime());
	}

	/**
	 * Duration in seconds as mm:ss, or hh:mm:ss from one hour on.
	 */
	public static String getCallDuration(Long duration) {
		long sec = duration == null ? 0 : duration;
		if (sec < 3600) {
			// E.g. 125 gives "02:05", and 3725 gives "01:02:05" below. A null duration gives
			// "00:00".
			return String.format(Locale.US, "%02d:%02d", (sec / 60) % 60, sec % 60);
		}
		return String.format(Locale.US, "%02d:%02d:%02d", sec / 3600, (sec / 60) % 60, sec % 60);
	}

	/**
	 * Seconds left, rounded.
	 */
	public static String getSDImageDuration(Long millisUntilFinished) {
		// Rounds half up: 2500 ms gives "3", 2499 gives "2".
		return String.valueOf(Math.round(millisUntilFinished / 1000.0));
	}

	public static String getAgeFromMS(Long dob) {
		if (dob == null) {
			return null;
		}
		Calendar birth = Calendar.getInstance();
		birth.setTimeInMillis(dob);
		Calendar now = Calendar.getInstance();
		int age = now.get(Calendar.YEAR) - birth.get(Calendar.YEAR);
		// One year less until this year's birthday is reached. A 29 February birthday counts as
		// reached only on 1 March in other years.
		if (now.get(Calendar.MONTH) < birth.get(Calendar.MONTH)
				|| (now.get(Calendar.MONTH) == birth.get(Calendar.MONTH)
				&& now.get(Calendar.DAY_OF_MONTH) < birth.get(Calendar.DAY_OF_MONTH))) {
			age--;
		}
		return String.valueOf(age);
	}

	public static String getCommaSeparated(ArrayList<String> list) {
		if (list == null || list.isEmpty()) {
			// An empty list gives null, not an empty string.
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (String s : list) {
			if (sb.length() > 0) {
				sb.append(", ");
			}
			sb.append(s);
		}
		return sb.toString();
	}

	/**
	 * Great-circle distance in km (miles when inKm is false); 0 when a position is unknown.
	 */
	public static Double getDistance(Double lat1, Double lng1, Double lat2, Double lng2, boolean inKm) {
		if (lat1 == null || lng1 == null || lat2 == null || lng2 == null) {
			// Unknown positions give 0, the same as two identical positions.
			return 0.0;
		}
		double dLat = Math.toRadians(lat2 - lat1);
		double dLng = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
				* Math.sin(dLng / 2) * Math.sin(dLng / 2);
		// Haversine with a mean Earth radius of 6371 km; 0.621371 converts km to miles.
		double km = 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
		return inKm ? km : km * 0.621371;
	}

	public static Pos getSanfranciscoPos() {
		// Pos takes longitude first.
		return new Pos(-122.4194, 37.7749);
	}

	/**
	 * True when no wink was sent or the last one (server epoch ms) is a cooldown old.
	 */
	public static boolean isLastWinkedTimeExpired(Long lastWinkTime) {
		// A stored 0 means no wink was sent.
		if (lastWinkTime == null || lastWinkTime == 0) {
			return true;
		}
		// Server time is compared with the device clock, so clock skew moves the end of the
		// cooldown.
		return System.currentTimeMillis() - lastWinkTime >= WINK_COOLDOWN;
	}

	public static boolean isBrowseTimeExpired() {
		// Strictly greater: at exactly 15 minutes the results still count as fresh.
		return System.currentTimeMillis() - PreferenceKeeper.getBrowseTime() > BROWSE_TIMEOUT;
	}

	/**
	 * Same test as AppWentToBackground: a null expiry counts as expired.
	 */
	public static boolean isSubscriptionExpired() {
		Long expires = PreferenceKeeper.getProfile().getExpires();
		return expires == null || System.currentTimeMillis() > expires;
	}

	/**
	 * The names are kept once computed, so after logout has cleared the profile id they still name
	 * the groups of the user who was logged in.
	 */
	private static synchronized void updateGroupNames() {
		String id = PreferenceKeeper.getProfileId();
		// Recomputed on the first call, or when a different non-null id is stored.
		if (hereNowGroupName == null || (id != null && !id.equals(groupUserId))) {
			groupUserId = id;
			hereNowGroupName = id + "_herenow";
			presGroupName = id + "_pres";
		}
	}

	public static String getHereNowGroupName() {
		updateGroupNames();
		return hereNowGroupName;
	}

	public static String getPresGroupName() {
		updateGroupNames();
		return presGroupName;
	}

	/**
	 * Folder for the app's own recordings. Its path holds no dot, so a file name in it has exactly
	 * one.
	 */
	static File getAvidMediaFolder() {
		return new File(Environment.getExternalStorageDirectory(), "AvidMedia");
	}

	/**
	 * Empties the app's media folder; an extra delete also removes the given file and its
	 * MediaStore row (camera captures only).
	 */
	public static void deleteAvidMediaFolder(Context c, String filePath, boolean isExtraDelete) {
		// listFiles is null when the folder does not exist. Only entries directly in the folder
		// are deleted.
		File[] files = getAvidMediaFolder().listFiles();
		if (files != null) {
			for (File f : files) {
				f.delete();
			}
		}
		if (isExtraDelete && filePath != null) {
			// The file is deleted before its MediaStore row; the row is removed only when a
			// Context is given.
			new File(filePath).delete();
			if (c != null) {
				c.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						MediaStore.Images.Media.DATA + "=?", new String[] { filePath });
			}
		}
	}

	public static void showToast(final Context c, final String msg) {
		// Posted to the main looper, so this may be called from any thread. The toast appears
		// later.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(c, msg, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * No device is known to ignore EXTRA_OUTPUT.
	 */
	public static boolean hasImageCaptureBug() {
		return false;
	}

	/**
	 * Phone number field: digits, '+', '-' and spaces, at most 20 characters.
	 */
	public static InputFilter[] getEdittextFilters() {
		InputFilter chars = new InputFilter() {
			@Override
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
				StringBuilder kept = new StringBuilder();
				for (int i = start; i < end; i++) {
					char ch = source.charAt(i);
					if (Character.isDigit(ch) || ch == '+' || ch == '-' || ch == ' ') {
						kept.append(ch);
					}
				}
				// Returning null accepts the input unchanged, with its spans. Otherwise only the
				// allowed characters are kept, e.g. a pasted "(555) 123" becomes "555 123".
				return kept.length() == end - start ? null : kept.toString();
			}
		};
		// The character filter runs first, so the 20-character limit counts only the characters
		// kept.
		return new InputFilter[] { chars, new InputFilter.LengthFilter(20) };
	}
}
