package com.garlador.aviddev.intrface;

import com.garlador.aviddev.db.model.Profile;

/**
 * Implemented by screens that host the location drawer. Controls are set up first, then filled
 * from a Profile.
 */
public interface ILocationDrawer {

    /**
     * This method should be called, where locationDrawer gets connected.
     */
    void initLocationDrawerViewControls();

    /**
     * This method shoud be called when it is necessary to set data in locationDrawer from the connected object.
     * 
     * @param result
     *            the object from which data needs to be set.
     */
    void setLocationDrawerData(Profile result);

}
