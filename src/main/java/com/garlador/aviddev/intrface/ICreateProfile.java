/*
 * Callbacks for the cancel, complete and launch points of a flow.
 */
package com.garlador.aviddev.intrface;

public interface ICreateProfile {


    public void canceled();

    public void completed();

    public void launched();

}
