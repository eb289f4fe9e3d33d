package com.garlador.aviddev.api.output;

import com.garlador.aviddev.db.model.Profile;

import java.util.ArrayList;
import java.util.List;

/**
 * Holder of the user list answered by the browse, map and wink game searches.
 */
public class BrowseUserResult {

    public static class UserList {

        /**
         * Starts empty, so a result whose users were never filled returns an empty list, not null.
         */
        private List<Profile> users = new ArrayList<Profile>();

        public List<Profile> getUsers() {
            return users;
        }
    }
}
