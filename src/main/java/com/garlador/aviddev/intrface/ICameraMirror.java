package com.garlador.aviddev.intrface;

import com.garlador.aviddev.model.bo.CallMessage;

/**
 * Reports the result of the camera mirror screen: success with a call message, failure, or cancel.
 */
public interface ICameraMirror {

    /**
     * Called when user wants to cancel this activity.
     */
    public void canceled();

    public void failed();

    public void success(CallMessage callMessage);

}
