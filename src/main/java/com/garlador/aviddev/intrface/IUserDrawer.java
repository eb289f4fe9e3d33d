package com.garlador.aviddev.intrface;

import com.garlador.aviddev.db.model.Profile;

/**
 * Implemented by screens that host the user drawer. Data is set from a Profile together with a
 * melat string.
 */
public interface IUserDrawer {

    /**
     * This method should be called, where useDrawer gets connected.
     */
    void initUserDrawerViewControls();

    /**
     * This method should be called, where useDrawer gets connected and we needs to set data to userdrawer.
     * 
     * @param profile
     *            the object from which data need to be set.
     */
    void setUserDrawerData(Profile profile, String melat);
}
