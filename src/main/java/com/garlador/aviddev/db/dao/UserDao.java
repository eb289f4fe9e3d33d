/*
 * Static reads and writes on the profile table through the content resolver of the context stored
 * by init. The columns toShowMapData, isBrowseData and isForWinkGame mark which stored profiles
 * belong to the map, browse and wink game lists. The setAllToNull helpers clear one such flag
 * across all rows, and the queries and loaders select on these flags. Profiles are upserted whole
 * through update or bulkInsert, and update can broadcast a user state change.
 */
package com.garlador.aviddev.db.dao;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;

import com.garlador.aviddev.api.output.Pos;
import com.garlador.aviddev.db.AvidCPHelper;
import com.garlador.aviddev.db.model.Profile;
import com.garlador.aviddev.notifier.BroadCastManager;
import com.garlador.aviddev.util.DBUtil;
import com.garlador.aviddev.util.Logger;
import com.garlador.aviddev.util.ProfileUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Static DAO for stored profiles; like AppRoomDao it works through the context given to init, so
 * callers may pass null.
 */
public class UserDao {

	/**
	 * Every method here uses this rather than its context parameter, so init must run first.
	 */
	private static Context mContext;

	public static void init(Context context) {
		mContext = context;
	}

	public static Profile getFriendProfile(Context context, String userId) {
		// Maps the first matching row to a Profile; returns null when no row has this id.
		Cursor cursor = mContext.getContentResolver().query(AvidCPHelper.Uris.URI_USER_CONTENT, null, "_id = ?", new String[]{userId}, null);
		Profile profile = null;
		if (cursor != null && cursor.moveToFirst()) {
			profile = DBUtil.getFromContentValue(cursor, Profile.class);
		}
		if (cursor != null) {
			cursor.close();
		}
		return profile;
	}

	/**
	 * Upserts the profile on its _id; with notify set, listeners of that user's state are told.
	 */
	public static void update(Context context, boolean notify, Profile profile) {
		update(context, notify, DBUtil.getContentValues(profile));
	}

	public static void update(Context context, boolean notify, ContentValues cv) {
		// The broadcast names the user by the _id held in the values.
		mContext.getContentResolver().update(AvidCPHelper.Uris.URI_USER_CONTENT, cv, null, null);
		if (notify) {
			BroadCastManager.getInstance().updateUserStateChanged(mContext, cv.getAsString("_id"));
		}
	}

	public static int bulkInsert(Context context, List<Profile> profiles) {
		// Returns the row count reported by the provider.
		return mContext.getContentResolver().bulkInsert(AvidCPHelper.Uris.URI_USER_CONTENT, DBUtil.getContentValuesList(profiles));
	}

	public static void bulkInsertForMap(Context context, List<Profile> profiles) {
		for (Profile profile : profiles) {
			// Sets the map flag on the caller's own objects before they are stored.
			profile.setToShowMapData(true);
		}
		bulkInsert(context, profiles);
	}

	public static void updateToshowMapDataToNull(Context context) {
		setAllToNull("toShowMapData");
	}

	public static void clearBrowseData() {
		setAllToNull("isBrowseData");
	}

	public static void updateIsWinkGameDataToNull(Context context) {
		setAllToNull("isForWinkGame");
	}

	private static void setAllToNull(String column) {
		ContentValues cv = new ContentValues();
		cv.putNull(column);
		// "*" makes the provider update every row.
		mContext.getContentResolver().update(AvidCPHelper.Uris.URI_USER_CONTENT, cv, "*", null);
	}

	/**
	 * Profiles to show on the map inside the rectangle; the caller reads and keeps the cursor.
	 */
	public static Cursor getUsersWithin(Pos bottomLeft, Pos upperRight, Context context) {
		// Bounds are inclusive and bottomLeft must hold the smaller lat and lng; with a left lng
		// of 170 and a right of -170, BETWEEN 170 AND -170 matches no row.
		String selection = "toShowMapData = 1 AND lat BETWEEN ? AND ? AND lng BETWEEN ? AND ?";
		String[] args = {String.valueOf(bottomLeft.getLat()), String.valueOf(upperRight.getLat()),
				String.valueOf(bottomLeft.getLng()), String.valueOf(upperRight.getLng())};
		return mContext.getContentResolver().query(AvidCPHelper.Uris.URI_USER_CONTENT, null, selection, args, null);
	}

	public static Loader<Cursor> getCursorLoaderForUsersNearMe(Context context) {
		// Nearest first by the stored distance column; SQLite sorts NULL distances ahead of all
		// values in ASC order.
		return new CursorLoader(mContext, AvidCPHelper.Uris.URI_USER_CONTENT, null, "isBrowseData = 1", null, "distance ASC");
	}

	public static Loader<Cursor> getBlockedUsers(Context context) {
		return new CursorLoader(mContext, AvidCPHelper.Uris.URI_USER_CONTENT, null, "isBlock = 1", null, null);
	}

	public static void delete(Context context, Profile profile) {
		mContext.getContentResolver().delete(AvidCPHelper.Uris.URI_USER_CONTENT, "_id = ?", new String[]{profile.get_id()});
	}

	/**
	 * Stored deactivated profiles lose their media and flags, as ProfileUtils does for one user.
	 */
	public static void bulkUpdateDeactivatedProfiles() {
		Cursor cursor = mContext.getContentResolver().query(AvidCPHelper.Uris.URI_USER_CONTENT, null, "isDeactivate = 1", null, null);
		List<Profile> profiles = new ArrayList<Profile>();
		if (cursor != null) {
			while (cursor.moveToNext()) {
				// Each deactivated row is reset through ProfileUtils, and all are written back in
				// one bulkInsert, which is skipped when none matched.
				profiles.add(ProfileUtils.resetProfileForDeactivatedUser(DBUtil.getFromContentValue(cursor, Profile.class)));
			}
			cursor.close();
		}
		if (!profiles.isEmpty()) {
			bulkInsert(mContext, profiles);
		}
	}

	/**
	 * Up to limit profiles of the wink game that are not already queued on screen.
	 */
	public static List<Profile> getWinkGameUsers(Context context, int limit) {
		Cursor cursor = mContext.getContentResolver().query(AvidCPHelper.Uris.URI_USER_CONTENT, null,
				"isForWinkGame = 1 AND (inQueue = 0 OR inQueue IS NULL)", null, null);
		List<Profile> profiles = new ArrayList<Profile>();
		if (cursor != null) {
			// Stops at limit in cursor order, which has no sort: with limit 5 and 8 matches the
			// first 5 are returned, and a limit of 0 or less gives an empty list.
			while (profiles.size() < limit && cursor.moveToNext()) {
				profiles.add(DBUtil.getFromContentValue(cursor, Profile.class));
			}
			cursor.close();
		}
		return profiles;
	}

	/**
	 * One update per id; with inQueue false the profile again passes getWinkGameUsers' filter.
	 */
	public static void setInqueueFalse(List<String> userIds, Context context) {
		for (String userId : userIds) {
			ContentValues cv = new ContentValues();
			cv.put("inQueue", false);
			mContext.getContentResolver().update(AvidCPHelper.Uris.URI_USER_CONTENT, cv, "_id = ?", new String[]{userId});
		}
	}

	public static boolean isUserBlocked(String userId) {
		Cursor cursor = mContext.getContentResolver().query(AvidCPHelper.Uris.URI_USER_CONTENT, new String[]{"_id"},
				"_id = ? AND isBlock = 1", new String[]{userId}, null);
		// Blocked when any row matches both the id and isBlock = 1.
		boolean blocked = cursor != null && cursor.getCount() > 0;
		if (cursor != null) {
			cursor.close();
		}
		return blocked;
	}

	/**
	 * The given users are the ones online now; every other stored user is marked offline.
	 */
	public static void updateOnlineStatus(Set<String> onlineUserIds) {
		// Runs in two passes: every row is set offline through "*", then each given id is set
		// online. Ids not stored match no row, and an empty set leaves every user offline.
		ContentResolver cr = mContext.getContentResolver();
		ContentValues offline = new ContentValues();
		offline.put("online", false);
		cr.update(AvidCPHelper.Uris.URI_USER_CONTENT, offline, "*", null);
		ContentValues online = new ContentValues();
		online.put("online", true);
		for (String userId : onlineUserIds) {
			cr.update(AvidCPHelper.Uris.URI_USER_CONTENT, online, "_id = ?", new String[]{userId});
		}
		Logger.INFO(UserDao.class.getSimpleName(), "online users : " + onlineUserIds.size());
	}

	public static void updateUserIsBlock(String userId, boolean isBlock) {
		ContentValues cv = new ContentValues();
		// Stored as 1 or 0; isUserBlocked and getBlockedUsers select on isBlock = 1.
		cv.put("isBlock", isBlock);
		mContext.getContentResolver().update(AvidCPHelper.Uris.URI_USER_CONTENT, cv, "_id = ?", new String[]{userId});
	}
}
