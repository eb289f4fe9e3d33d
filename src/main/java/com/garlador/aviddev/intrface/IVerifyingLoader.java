/*
 * Callbacks for when a loader is launched and when it stops.
 */
package com.garlador.aviddev.intrface;

public interface IVerifyingLoader {

    public void launched();
    
    public void onStop();

}
