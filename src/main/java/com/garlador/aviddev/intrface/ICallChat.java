/*
 * Callback pair that reports when something is removed or loaded.
 */
package com.garlador.aviddev.intrface;

public interface ICallChat {

    public void removed();

    public void loaded();

}
