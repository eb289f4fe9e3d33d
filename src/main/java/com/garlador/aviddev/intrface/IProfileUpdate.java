package com.garlador.aviddev.intrface;

/**
 * Notified once a profile edit has been saved.
 */
public interface IProfileUpdate {

    /**
     * Called after editing user profile.
     */
    public void updated();
}
