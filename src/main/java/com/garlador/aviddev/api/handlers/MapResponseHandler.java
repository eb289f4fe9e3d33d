/*
 * Prepares a user list for map display. Each user is flagged for map data, unblocked and given its
 * lat/lng, and the list is then passed to the fragment's saveUsers.
 */
package com.garlador.aviddev.api.handlers;

import android.content.Context;

import com.garlador.aviddev.api.output.BrowseUserResult;
import com.garlador.aviddev.api.output.ErrorObject;
import com.garlador.aviddev.db.model.Profile;
import com.garlador.aviddev.fragment.MapUserFragment;
import com.garlador.aviddev.httpClient.AppResponseListener;
import com.garlador.aviddev.util.Logger;

public class MapResponseHandler extends AppResponseListener<BrowseUserResult.UserList> {
    private static final String LOG_TAG = MapResponseHandler.class.getSimpleName();
    private final MapUserFragment fragment;


    public MapResponseHandler(Context context, MapUserFragment fragment) {
        super(BrowseUserResult.UserList.class,context);
        this.fragment=fragment;
    }

    @Override
    public void onSuccess(BrowseUserResult.UserList userList,Long currentTime) {
        Logger.INFO("filter","onsucess called",null);
        // The user list is read without a null check, so the response must carry one.
        Logger.INFO(LOG_TAG,"marker - size = "+userList.getUsers().size(),null);
        for (Profile user : userList.getUsers()) {
            user.setToShowMapData(true);
            user.setLatLng();
            user.setIsBlock(false);
            Logger.INFO(LOG_TAG, "pos of user " + user.getPos(), null);

            Logger.INFO(LOG_TAG, "lng lat of user " + user.getLng() + " " + user.getLat(), null);
        }
        // Saving is left to the fragment, on the thread this callback runs on.
        fragment.saveUsers(userList.getUsers());
    }

    /**
     * Errors are ignored: nothing is shown and the fragment is not told.
     */
    @Override
    public void onError(ErrorObject error) {

    }
}
