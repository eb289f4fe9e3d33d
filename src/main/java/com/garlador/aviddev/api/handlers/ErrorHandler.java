package com.garlador.aviddev.api.handlers;

import android.content.Context;

import com.garlador.aviddev.api.output.ErrorObject;

/**
 * Each handler receives the context it may be passed as null.
 */
public interface ErrorHandler {

    /**
     * Core logic to handle a particular error
     */
    public void handleError(ErrorObject errorObject, Context mContext);
}
