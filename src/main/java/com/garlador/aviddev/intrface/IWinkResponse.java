package com.garlador.aviddev.intrface;

import com.garlador.aviddev.api.output.ErrorObject;

/**
 * Results of a wink request, plus notice that the selected users were added.
 */
public interface IWinkResponse {

    /**
     * Called when request response is successful.
     */
    public void onSuccess();

    /**
     * Called when request response is in error.
     * 
     * @param errorObject
     *            object containing details of error occurred
     */
    public void onError(ErrorObject errorObject);
    /**
     * Called when selected user are notified.
     * 
     */
    public void usersAdded();
}
