package com.garlador.aviddev.api.handlers;

import android.content.Context;

import com.garlador.aviddev.httpClient.AppResponseListener;

/**
 * City search listener: the AutoCompleteCity service answers a bare JSON array of names, with no
 * envelope and no server time.
 */
public abstract class LocationResponseHandler extends AppResponseListener<String[]> {

    public LocationResponseHandler(Context context) {
        super(String[].class, context);
    }

    @Override
    protected void onResponse(String body) {
        // The second argument is null because this answer carries no server time.
        onSuccess(gson.fromJson(body, String[].class), null);
    }
}
