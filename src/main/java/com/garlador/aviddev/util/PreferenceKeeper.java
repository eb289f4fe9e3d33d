/*
 * Keeps app state in the default SharedPreferences: cookies, profile, filters, locations, push and
 * channel keys, confirmation and help flags, pop-up timing and session counts. setContext must run
 * first, because every static method looks up the preferences through the static context on each
 * call. The instance methods instead use the prefs captured when getInstance first builds the
 * singleton from that same context. Objects such as Profile and Filter are saved as JSON strings
 * and rebuilt on read, and the stored position is merged into them. Each write commits at once and
 * ignores the boolean result.
 */
package com.garlador.aviddev.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.garlador.aviddev.R;
import com.garlador.aviddev.api.output.Pos;
import com.garlador.aviddev.channel.ChannelSubscriber;
import com.garlador.aviddev.db.model.Profile;
import com.garlador.aviddev.model.bo.Filter;
import com.garlador.aviddev.model.bo.FilterMetaData;
import com.garlador.aviddev.model.bo.MetaData;
import com.garlador.aviddev.model.bo.SubscriberKeys;

import java.util.Set;

public class PreferenceKeeper {

	private static boolean appUsedReset;
	/**
	 * Lazily built singleton; it stays bound to whatever context was set when it was first
	 * created.
	 */
	private static PreferenceKeeper keeper;
	/**
	 * Used only by the instance methods. The static methods fetch their own preferences through
	 * context instead.
	 */
	private SharedPreferences prefs;
	/**
	 * Shared by all static methods and by getInstance. It must be set through setContext before
	 * any of them run.
	 */
	private static Context context;



	/**
	 * Not synchronized. Whichever call first sees null builds the instance from the current static
	 * context.
	 */
	public static PreferenceKeeper getInstance() {
		if (keeper == null) {
			keeper = new PreferenceKeeper(context);
		}
		return keeper;
	}

	private PreferenceKeeper(Context context) {
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static void setContext(Context c) {
		context = c;
	}

	public static void saveCookie(String cookie) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		pref.edit().putString("cookie", cookie).commit();
	}

	public static String getCookie() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		return pref.getString("cookie", "");
	}

    /**
     * Writes an empty string rather than removing the key. getCookie therefore returns "" both
     * after clearing and when nothing was ever saved.
     */
    public static void clearCookie() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        pref.edit().putString("cookie", "").commit();
    }


    public static void setHandPrefrence(boolean handPrefs) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putBoolean("hand_prefs", handPrefs).commit();
    }

	/**
	 * With no stored value this returns false, the same value that reset writes through
	 * setHandPrefrence.
	 */
	public boolean isLeftHandPrefrence(){
		return prefs.getBoolean("hand_prefs",false);
	}

    public static void setDistancePrefrence(boolean inMiles) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putBoolean("distance_prefs", inMiles).commit();
    }

    /**
     * Defaults to true, so miles apply until setDistancePrefrence(false) is stored. reset writes
     * true again.
     */
    public boolean isDistanceInMiles(){
        return prefs.getBoolean("distance_prefs",true);
    }

    public boolean isAppUsed() {
        return prefs.getBoolean("isAppUsed",false);
    }

    /**
     * Uses the same "isAppUsed" key as the static setAppUsedReset, so either call overwrites the
     * other.
     */
    public void setAppUsed(boolean flag) {
        prefs.edit().putBoolean("isAppUsed",flag).commit();
    }

    public static void setIsPasscodeEnabled(boolean flag){
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        pref.edit().putBoolean("is_passcode_enabled",flag).commit();
    }
    
    public void setPasscode(String verifiedPasscode) {
            prefs.edit().putString("passcode", verifiedPasscode).commit();
    }
    /**
     * Returns null when no passcode was ever stored, not an empty string.
     */
    public String getPasscode() {
            return prefs.getString("passcode", null);
    }
    public boolean isPasscodeEnabled(){
    	return prefs.getBoolean("is_passcode_enabled",false);
    }


    /**
     * Both coordinates go into one editor and one commit, so they are saved together.
     */
    public void setmZoomLevelLatLng(String mLat , String mLng) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("ZOOMLEVELLAT",mLat);
        editor.putString("ZOOMLEVELLNG",mLng);
        editor.commit();
    }

    public void setmZoomLevel(float mZoomLevel) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putFloat("ZOOMLEVEL",mZoomLevel);
        editor.commit();
    }

    public static boolean isProfileActivate(){
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getBoolean("isActive",false);
    }

    public static void setProfileActivate(boolean isActiveProfile){
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        pref.edit().putBoolean("isActive",isActiveProfile).commit();
    }

    public void setUserMetaData(MetaData metaData) {
            Gson gson = new Gson();
            prefs.edit().putString("userMetaData", gson.toJson(metaData)).commit();
    }

    public void setAccountVerified(boolean flag) {
        prefs.edit().putBoolean("isAccountVerified",flag).commit();
    }

    public static String getGcmId() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		return pref.getString("GCM_ID", null);
	}

	public static void setGcmId(String gcmId) {
		// A null id is stored as "". getGcmId then returns null only when the key was never
		// written, and returns "" once a null id has been saved.
		if (gcmId == null) {
			gcmId = "";
		}
		
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		pref.edit().putString("GCM_ID", gcmId).commit();
	}

	private static void setProfileId(String profileId) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		pref.edit().putString("profileId", profileId).commit();
	}

	public static String getProfileId() {
	    return PreferenceManager.getDefaultSharedPreferences(context).getString("profileId", null);
	}

	public static void saveProfile(Profile profile) {
		// The id key is written before the JSON body and before the status-message check.
		setProfileId(profile.get_id());
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // The placeholder tag line is never stored as the user's status message
        if(profile.getSm() !=null && profile.getSm().equals(context.getString(R.string.tag_line_txt))){
            profile.setSm("");
        }

		// The whole profile, with the status message possibly blanked above, is stored as one JSON
		// string under "profile".
		pref.edit().putString("profile", AppUtil.getJson(profile)).commit();
		// Pushes the saved profile to ChannelSubscriber only when a context is set and the profile
		// carries an id. Otherwise it is stored locally and nothing else is told.
		if (context != null && profile != null && profile.get_id() != null) {
			ChannelSubscriber.getInstance(context).setState(profile);
		}
	}

    public String getDistanceFlag() {
        // Appends "away" to the stored text. With nothing stored the default " mi " gives " mi
        // away".
        return prefs.getString("DISTANCEFLAG", " mi ") + "away";
    }

	/**
	 * Parses "{}" when nothing is saved, so a blank Profile comes back rather than null.
	 */
	public static Profile getProfile() {
		Profile profile = AppUtil.parseJson(
				PreferenceManager.getDefaultSharedPreferences(context).getString("profile", "{}"), Profile.class);
		// The position always comes from the separately stored location, not from the saved JSON.
		// It is null when either stored coordinate is zero.
		profile.setPos(getLocation());
        return profile;
	}

	public static void saveFilter(Filter filter) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		pref.edit().putString("filter", AppUtil.getJson(filter)).commit();
	}

	public static Filter getFilter() {
		Filter filter = AppUtil.parseJson(
				PreferenceManager.getDefaultSharedPreferences(context).getString("filter", "{}"), Filter.class);
		Pos pos = getLocation();
		// Filters saved without metadata, including the "{}" default, get an empty FilterMetaData,
		// so callers can rely on getMetaData being non-null.
		if (filter.getMetaData() == null) {
			filter.setMetaData(new FilterMetaData());
		}
		// Saved lat/lng are replaced with the current stored location only when the filter follows
		// the current location and a location exists.
		if (filter.isCurrentLoc() && pos != null) {
			filter.setLat(pos.getLat());
			filter.setLng(pos.getLng());
		}
		return filter;
	}

    public boolean isLocationTrackerServiecRunning() {
        return prefs.getBoolean("locationtrackerservice",false);
    }

    public void setLocationTrackerServiecRunning(boolean flag) {
        prefs.edit().putBoolean("locationtrackerservice",flag).commit();
    }

    public static void setWinkCount(int WinkCount){
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        pref.edit().putInt("WinkCount", WinkCount).commit();
    }

    /**
     * Returns most stored state to its defaults. The cookie is cleared, flags are reset, badge
     * counts are cleared, a blank profile and blank filter are saved, and confirmations are turned
     * back on. Location, GCM ids, pub/sub keys and help-screen flags are left alone.
     */
    public static void reset() {
        BedgeUtil.setBadge(PreferenceKeeper.context,0);
        PreferenceKeeper.clearCookie();
        setProfileActivate(false);
        setWinkCount(0);
        setIsPasscodeEnabled(false);
        BedgeUtil.clearCount(context);
        BedgeUtil.setBadge(context,0);
        // Goes through saveProfile, so the blank profile's id is written to the "profileId" key.
        // ChannelSubscriber is notified only if that id is non-null.
        PreferenceKeeper.saveProfile(new Profile());
        PreferenceKeeper.saveFilter(new Filter());
        PreferenceKeeper.setDistancePrefrence(true);
        PreferenceKeeper.setHandPrefrence(false);
        // resetAllWarning goes through getInstance, so it relies on the context still being set.
        resetAllWarning();
        // Clears the same "isAppUsed" flag that isAppUsed reads.
        setAppUsedReset(false);
    }



    public boolean isPasscodeActiveLauncher() {
        return prefs.getBoolean("passcodeactivelauncher",false);
    }

    public void setPasscodeActiveLauncher(boolean flag) {
        prefs.edit().putBoolean("passcodeactivelauncher",flag).commit();
    }

	public static String getLastGcmId() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		return pref.getString("LAST_GCM_ID", "");
	}

	public static void setLastGcmId(String gcmId) {
		if (gcmId == null) {
			gcmId = "";
		}
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		pref.edit().putString("LAST_GCM_ID", gcmId).commit();
	}

    /**
     * Like the other confirmation flags below, this defaults to true when unset, and
     * resetAllWarning forces it back to true.
     */
    public boolean isFlameConfirmationRequire() {
        return prefs.getBoolean("flamecheck",true);
    }

    public void setIsFlameConfirmationRequire(boolean flag) {
        prefs.edit().putBoolean("flamecheck",flag).commit();
    }

    public boolean isWinkConfirmationRequire() {
        return prefs.getBoolean("winkcheck",true);
    }

    public void setIsWinkConfirmationRequire(boolean flag) {
        prefs.edit().putBoolean("winkcheck",flag).commit();
    }

    public boolean isFavoriteConfirmationRequired() {
        return prefs.getBoolean("favoritecheck",true);
    }

    public void setIsFavoriteConfirmationRequired(boolean flag) {
        prefs.edit().putBoolean("favoritecheck",flag).commit();
    }

    public boolean isStickersAnimationConfirmationRequired() {
        return prefs.getBoolean("stickers_animation",true);
    }

    public void setIsStickersAnimationConfirmationRequired(boolean flag) {
        prefs.edit().putBoolean("stickers_animation",flag).commit();
    }

	/**
	 * The coordinates are stored as decimal strings with two separate commits, so a failure
	 * between them can leave latitude and longitude out of step.
	 */
	public static void setLocation(Pos pos) {
		if(pos != null) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
			double lat = pos.getLat();
			pref.edit().putString("lattitude", lat + "").commit();
			double lng = pos.getLng();
			pref.edit().putString("longitude", lng + "").commit();
		}

	}
	public static Pos getLocation() {
		Pos pos = null;
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		// With nothing stored, "0.00" parses to 0.0, which the check below treats as no location.
		double lat = Double.parseDouble(pref.getString("lattitude", "0.00"));
		
		double lon = Double.parseDouble(pref.getString("longitude", "0.00"));
		// Either coordinate being exactly 0.0 yields null. For example, stored "12.5" and "0.0"
		// return null, not a position on the equator or the prime meridian.
		if(lat != 0.0 && lon != 0.0){
			pos = new Pos();
			pos.setLat(lat);
			pos.setLng(lon);
		}
		return pos;
	}

    public boolean isBlockedConfirmationRequired() {
        return prefs.getBoolean("blockedcheck",true);
    }

    public void setIsBlockedConfirmationRequired(boolean flag) {
        prefs.edit().putBoolean("blockedcheck",flag).commit();
    }

    public boolean isDeletePriConfirmationRequired() {
        return prefs.getBoolean("DeletePrivate",true);
    }

    public void setIsDeletePriConfirmationRequired(boolean flag) {
        prefs.edit().putBoolean("DeletePrivate",flag).commit();
    }

    public static boolean isShowMirror() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getBoolean("show_mirror",true);
    }

    public static void setShowMirror(boolean flag){
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        pref.edit().putBoolean("show_mirror", flag).commit();
    }

    public boolean isDeleteRoomListConfirmationRequired() {
        return prefs.getBoolean("room_list_delete",true);
    }

    public void setIsDeleteRoomListConfirmationRequired(boolean flag) {
        prefs.edit().putBoolean("room_list_delete",flag).commit();
    }

    public boolean isHelpScreensWink() {
        return prefs.getBoolean("help_screen_wink",false);
    }

    public void setHelpScreensWink(boolean flag) {
        prefs.edit().putBoolean("help_screen_wink",flag).commit();
    }

    public boolean isHelpScreensMap() {
        return prefs.getBoolean("help_screen_map",false);
    }

    public void setHelpScreensMap(boolean flag) {
        prefs.edit().putBoolean("help_screen_map",flag).commit();
    }

    public boolean isHelpScreensUserDrawer() {
        return prefs.getBoolean("help_screen_user_drawer",false);
    }

    public void setHelpScreensUserDrawer(boolean flag) {
        prefs.edit().putBoolean("help_screen_user_drawer",flag).commit();
    }

    /**
     * Clears only the three help-screen flags. reset does not call this, so help screens keep
     * their state across it.
     */
    public void resetAllHelpScreens(){
        setHelpScreensWink(false);
        setHelpScreensMap(false);
        setHelpScreensUserDrawer(false);
    }


    /**
     * Sets every confirmation prompt back to required and shows the mirror again. This runs from
     * reset, and it needs the context in place because it builds or reuses the singleton.
     */
    public static void resetAllWarning(){
        PreferenceKeeper p = PreferenceKeeper.getInstance();
        p.setIsDeleteRoomListConfirmationRequired(true);
        setShowMirror(true);
        p.setIsDeletePriConfirmationRequired(true);
        p.setIsBlockedConfirmationRequired(true);
        p.setIsFavoriteConfirmationRequired(true);
        p.setIsWinkConfirmationRequire(true);
        p.setIsFlameConfirmationRequire(true);
        p.setIsSelfDesConfirmationRequire(true);
        p.setIsStickersAnimationConfirmationRequired(true);
    }


	public static void setPubNubPubKey(String pubKey) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		pref.edit().putString("pubKey", pubKey).commit();
	}

	public static String getPubNubPubKey() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		return pref.getString("pubKey", null);
	}


	public static void setPubNubSubKey(String subKey) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		pref.edit().putString("subKey", subKey).commit();
	}

	public static String getPubNubSubKey() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		return pref.getString("subKey", null);
	}

	/**
	 * Writes the same "pubKey" and "subKey" entries as the two single-key setters, each in its own
	 * commit.
	 */
	public static void savePubNubKeys(SubscriberKeys pk) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		pref.edit().putString("pubKey", pk.getPub()).commit();
		pref.edit().putString("subKey", pk.getSub()).commit();
	}


    public boolean isSelfDesConfirmationRequire() {
        return prefs.getBoolean("selfdestructcheck", true);
    }

    public void setSelfDestructCount(int count) {
        prefs.edit().putInt("selfdestructcheckcount",count).commit();
    }

    public int getSelfDestructCount() {
        // Returns 10 until a count has been stored.
        return prefs.getInt("selfdestructcheckcount",10);
    }

    public void setIsSelfDesConfirmationRequire(boolean flag) {
        prefs.edit().putBoolean("selfdestructcheck",flag).commit();
    }

    public boolean isStealthEnabled() {
        return prefs.getBoolean("stealth_mode",false);
    }

    public void setStealthEnabled(boolean flag) {
        prefs.edit().putBoolean("stealth_mode",flag).commit();
    }

    public static void saveNearUserSet(Set<String> nearSet){
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        pref.edit().putStringSet("near_users", nearSet).commit();
    }

    /**
     * Returns null, not an empty set, when no near-user set has been saved.
     */
    public static Set<String> getNearUserSet(){
        SharedPreferences prefs =PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getStringSet("near_users", null);
    }

    public static void setHiddenFlag(boolean isHidden){
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        pref.edit().putBoolean("hidden",isHidden).commit();
    }


    public static boolean getHiddenFlag(){
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("hidden",false);
    }

    public static void setLimitDist(float distance){
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        pref.edit().putFloat("limit_distance",distance).commit();
    }


    /**
     * Returns 0 when no limit has been stored.
     */
    public static float getLimitDist(){
        return PreferenceManager.getDefaultSharedPreferences(context).getFloat("limit_distance",0);
    }

    public static void setFirstRunFlag(boolean isFirstRun){
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        pref.edit().putBoolean("first_run",isFirstRun).commit();
    }


    public static boolean getFirstRunFlag(){
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("first_run",false);
    }

    public static void setLastLocation(CameraPosition pos) {
        if(pos != null) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            pref.edit().putString("last_lat", pos.target.latitude + "").commit();
            pref.edit().putString("last_lng", pos.target.longitude + "").commit();
            pref.edit().putFloat("last_zoom",pos.zoom).commit();
        }
    }

    /**
     * The same zero rule as getLocation applies. Tilt and bearing are fixed at 0 and zoom falls
     * back to 0 when unset.
     */
    public static CameraPosition getLastLocation() {
        CameraPosition pos = null;
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        double lat = Double.parseDouble(pref.getString("last_lat", "0.00"));
        double lng = Double.parseDouble(pref.getString("last_lng", "0.00"));
        float zoom = pref.getFloat("last_zoom",0);
        if(lat != 0.0 && lng != 0.0){
            pos = new CameraPosition(new LatLng(lat,lng),zoom,0,0);
        }
        return pos;
    }

    /**
     * Each call resets the stored default filter's metadata to a fresh FilterMetaData, writes it
     * back, then re-reads it. Any metadata saved earlier under "defaultfilter" is lost on every
     * call.
     */
    public static Filter getDefaultFilter() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        Filter filter = AppUtil.parseJson(
                pref.getString("defaultfilter", "{}"), Filter.class);
        filter.setMetaData(new FilterMetaData());
        pref.edit().putString("defaultfilter", AppUtil.getJson(filter)).commit();
        // Parsing again from the preferences returns a copy of exactly what was just committed,
        // not the object that was edited above.
        filter = AppUtil.parseJson(
                pref.getString("defaultfilter", "{}"), Filter.class);
        Pos pos = getLocation();
        // As in getFilter, the current stored location replaces the filter's coordinates only when
        // the filter follows the current location and a location exists.
        if (filter.isCurrentLoc() && pos != null) {
            filter.setLat(pos.getLat());
            filter.setLng(pos.getLng());
        }
        return filter;
    }

    public static boolean isBrowseDataEmpty() {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("ibe",false);
    }

    public static void setBrowseDataEmpty(boolean flag){
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        pref.edit().putBoolean("ibe",flag).commit();
    }



    public static void setBrowseTime(long currentTimeMillis) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        pref.edit().putLong("browse_time",currentTimeMillis).commit();
    }

    public static long getBrowseTime() {
        // Returns 0 until a browse time has been stored.
        return PreferenceManager.getDefaultSharedPreferences(context).getLong("browse_time",0);
    }

    public static void setAppUsedReset(boolean appUsedReset) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        pref.edit().putBoolean("isAppUsed",appUsedReset).commit();
    }

    public static void setFilterLocationChanged(boolean isLocationChanged) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        pref.edit().putBoolean("loc_changed", isLocationChanged).commit();
    }

    public static boolean getFilterLocationChanged() {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("loc_changed", false);
    }

    public static int getSessionCount(){
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("session_count",0);
    }

    /**
     * Reads the count, adds one, may stamp pop-up start times, and only then commits. Two calls
     * running at once can both read the same old value.
     */
    public static void  incrementSession(){
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // The count starts at 0, so the first call stores 1. The equality checks below fire only
        // on the exact call that reaches 2 or 5, never again after that.
        int sessionCount = getSessionCount()+1;

        // second session: start timing the create-account pop-up
        if(sessionCount == 2){
            setFirstCreateAccountPopUpShownTime(System.currentTimeMillis());
        }

        // fifth session: start timing the premium pop-up
        if(sessionCount == 5){
            setFirstPremiumPopUpShownTime(System.currentTimeMillis());
        }
        pref.edit().putInt("session_count",sessionCount).commit();
    }



    public static void setFirstPremiumPopUpShownTime(long time) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        pref.edit().putLong("first_premium_popup_shown_time", time).commit();
    }

    /**
     * When unset this returns the current time, so time elapsed since the "first shown" moment
     * reads as roughly zero until the fifth session stores a real value.
     */
    public static long getFirstPremiumPopUpShownTime() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getLong("first_premium_popup_shown_time", System.currentTimeMillis());
    }

    public static void setLastPremiumPopUpShownTime(long time) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        pref.edit().putLong("last_premium_popup_shown_time", time).commit();
    }

    /**
     * Also defaults to the current time when never written. The create-account getters below
     * follow the same rule.
     */
    public static long getLastPremiumPopUpShownTime() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getLong("last_premium_popup_shown_time", System.currentTimeMillis());
    }

    public static void setFirstCreateAccountPopUpShownTime(long time) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        pref.edit().putLong("first_create_account_popup_shown_time", time).commit();
    }

    public static long getFirstCreateAccountPopUpShownTime() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getLong("first_create_account_popup_shown_time", System.currentTimeMillis());
    }

    public static void setLastCreateAccountPopUpShownTime(long time) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        pref.edit().putLong("last_create_account_popup_shown_time", time).commit();
    }

    public static long getLastCreateAccountPopUpShownTime() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getLong("last_create_account_popup_shown_time", System.currentTimeMillis());
    }

    public static void setFirstAccPopUpShown(boolean b) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putBoolean("first_acc_pop_up", b).commit();
    }

    public static boolean isfirstAccPopUpShown() {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("first_acc_pop_up", false);
    }

    public static void setFirstPrePopUpShown(boolean b) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putBoolean("first_pre_pop_up", b).commit();
    }

    public static boolean isfirstPrePopUpShown() {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("first_pre_pop_up", false);
    }


}
