package com.garlador.aviddev.api.output;

import com.garlador.aviddev.db.model.Profile;
import com.garlador.aviddev.model.bo.SubscriberKeys;

/**
 * Answer of register and claim code: the PubNub keys and the own profile.
 */
public class RegisterOutput {

    /**
     * pk and profile are null when the answer omits them.
     */
    private SubscriberKeys pk;
    private Profile profile;

    public SubscriberKeys getPk() {
        return pk;
    }

    public Profile getProfile() {
        return profile;
    }
}
