/*
 * Callback base type whose single abstract method receives a Location.
 */
package com.garlador.aviddev.util.location;

import android.location.Location;

public abstract class LocationResult {
    public abstract void gotLocation(Location location);
}
