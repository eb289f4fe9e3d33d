/*
 * Fetches one user's profile from the server, stores it locally, broadcasts a user-state change
 * for that user and then notifies an optional callback. A successful response flagged as
 * deactivated and a failure with the specific error code checked below both pass the profile
 * through resetProfileForDeactivatedUser. This way a deactivated user is stored with blank media
 * and cleared flags on either path. Any other error shows a toast and still calls the callback, so
 * callers can rely on updated() after most outcomes.
 */
package com.garlador.aviddev.util;

import android.content.Context;

import com.garlador.aviddev.api.output.ErrorObject;
import com.garlador.aviddev.db.dao.UserDao;
import com.garlador.aviddev.db.model.Profile;
import com.garlador.aviddev.httpClient.AppRequestBuilder;
import com.garlador.aviddev.httpClient.AppResponseListener;
import com.garlador.aviddev.httpClient.AppRestClient;
import com.garlador.aviddev.intrface.IProfileUpdate;
import com.garlador.aviddev.model.bo.MediaContent;
import com.garlador.aviddev.notifier.BroadCastManager;

public class ProfileUtils {

    /**
     * The tag is handed to sendRequest alongside the request, and iProfileUpdate may be null.
     */
    public static void updateUserProfile(final Context context, final String userId, String tag, final IProfileUpdate iProfileUpdate) {
        AppRestClient.getClient().sendRequest(AppRequestBuilder.getUserProfile(userId, new AppResponseListener<Profile>(Profile.class,
                null) {
            @Override
            public void onError(ErrorObject error) {
                // If the user is deactivated, clear the cached profile's media and flags
                if (error.getErrorCode().equals("ud069")) {
                    // Only a profile already in the local store is reset; if none is cached,
                    // nothing is written or broadcast and the callback is not called on this path.
                    Profile profile = UserDao.getFriendProfile(context, userId);
                    if (profile != null) {
                        profile = resetProfileForDeactivatedUser(profile);
                        UserDao.update(context, false, profile);
                        BroadCastManager.getInstance().updateUserStateChanged(context, userId);
                        if (iProfileUpdate != null) {
                            iProfileUpdate.updated();
                        }
                    }
                } else {
                    AppUtil.showToast(context, error.getErrorMessage());
                    if (iProfileUpdate != null) {
                        iProfileUpdate.updated();
                    }
                }
            }

            @Override
            public void onSuccess(Profile profile, Long serverTime) {
                // A response without an id is ignored completely: nothing is stored or broadcast
                // and the callback is not invoked.
                if (profile.get_id() != null) {
                    profile.setLatLng();
                    // getIsDeactivate returns a boxed Boolean, so the null check guards against an
                    // unboxing NullPointerException before the value is tested.
                    if (profile.getIsDeactivate() != null && profile.getIsDeactivate()) {
                        profile = resetProfileForDeactivatedUser(profile);
                    }
                    UserDao.update(context, false, profile);
                    BroadCastManager.getInstance().updateUserStateChanged(context, profile.get_id());
                    if (iProfileUpdate != null) {
                        iProfileUpdate.updated();
                    }
                }
            }
        }), tag);
    }

    /**
     * Mutates and returns the same instance. Its primary media is replaced by a new MediaContent
     * whose fields are all empty strings rather than null, it is marked deactivated, and the fav,
     * dnd and hot flags are set false.
     */
    public static Profile resetProfileForDeactivatedUser(Profile profile) {
        profile.setIsDeactivate(true);
        MediaContent mediaContent = new MediaContent();
        mediaContent.setFoureighty("");
        mediaContent.setFull("");
        mediaContent.setOnetwenty("");
        mediaContent.setSeventwenty("");
        mediaContent.setSixty("");
        mediaContent.setThreesixty("");
        mediaContent.setTn("");
        mediaContent.setTwofourty("");
        mediaContent.setUrl("");
        mediaContent.setType("");
        profile.setPrimaryMedia(mediaContent);
        profile.setIsFav(false);
        profile.setDnd(false);
        profile.setHot(false);
        return profile;
    }
}
