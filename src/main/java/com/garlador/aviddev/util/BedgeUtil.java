package com.garlador.aviddev.util;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

/**
 * Launcher icon badge with the unread count. The count is kept in preferences and announced with
 * the badge broadcast that launchers supporting badges listen for; nothing here throws.
 */
public class BedgeUtil {

	private static final String KEY_BADGE_COUNT = "badgeCount";

	public static void setBadge(Context c, int count) {
		if (c == null) {
			return;
		}
		try {
			// The count is stored before the broadcast, so it is kept even when there is no launch
			// activity or sending fails.
			PreferenceManager.getDefaultSharedPreferences(c).edit().putInt(KEY_BADGE_COUNT, count).commit();
			Intent launch = c.getPackageManager().getLaunchIntentForPackage(c.getPackageName());
			// The broadcast names the launch activity class; without one nothing is sent.
			if (launch == null || launch.getComponent() == null) {
				return;
			}
			Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
			intent.putExtra("badge_count", count);
			intent.putExtra("badge_count_package_name", c.getPackageName());
			intent.putExtra("badge_count_class_name", launch.getComponent().getClassName());
			c.sendBroadcast(intent);
		} catch (Exception e) {
			Logger.WARN("BedgeUtil", "badge not set", e);
		}
	}

	public static void clearCount(Context c) {
		if (c == null) {
			return;
		}
		// Only the stored count is reset; no broadcast is sent here.
		PreferenceManager.getDefaultSharedPreferences(c).edit().putInt(KEY_BADGE_COUNT, 0).commit();
	}
}
