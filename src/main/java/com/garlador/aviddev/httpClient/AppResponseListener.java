package com.garlador.aviddev.httpClient;

import android.content.Context;

import com.android.volley.VolleyError;
import com.garlador.aviddev.api.handlers.ErrorHanderFactory;
import com.garlador.aviddev.api.handlers.ErrorHandler;
import com.garlador.aviddev.api.output.ErrorObject;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;

/**
 * Reads the server envelope {"data":..,"serverTime":..} or {"error":{errorCode,errorMessage},..}
 * and hands the typed data or an ErrorObject to the subclass, on the main thread. Errors first
 * pass the global handler for their code (session expiry etc.), with the context given here.
 */
public abstract class AppResponseListener<T> {

    protected static final Gson gson = new Gson();
    private final Class<T> clazz;
    private final Context context;

    public AppResponseListener(Class<T> clazz, Context context) {
        this.clazz = clazz;
        this.context = context;
    }

    public abstract void onSuccess(T result, Long serverTime);

    public abstract void onError(ErrorObject error);

    /**
     * Raw body of a 2xx response; override for services that send no envelope.
     */
    protected void onResponse(String body) {
        T result = null;
        Long serverTime = null;
        ErrorObject error;
        try {
            JsonObject envelope = JsonParser.parseString(body).getAsJsonObject();
            error = readError(envelope);
            JsonElement time = envelope.get("serverTime");
            serverTime = time == null || time.isJsonNull() ? null : time.getAsLong();
            JsonElement data = envelope.get("data");
            if (clazz == String.class && data != null && data.isJsonPrimitive())
                result = clazz.cast(data.getAsString());
            else if (clazz == String.class && data != null && !data.isJsonNull())
                result = clazz.cast(data.toString());
            else
                result = gson.fromJson(data, clazz);
        } catch (RuntimeException e) {
            error = new ErrorObject("cncws", "Could not read the server response");
        }
        if (error != null)
            deliverError(error);
        else
            onSuccess(result, serverTime);
    }

    void onErrorResponse(VolleyError volleyError) {
        ErrorObject error = null;
        if (volleyError.networkResponse != null && volleyError.networkResponse.data != null) {
            try {
                String body = new String(volleyError.networkResponse.data, StandardCharsets.UTF_8);
                error = readError(JsonParser.parseString(body).getAsJsonObject());
            } catch (RuntimeException e) {
                error = null;
            }
        }
        if (error == null)
            error = new ErrorObject("cncws", "Could not connect with server");
        deliverError(error);
    }

    private static ErrorObject readError(JsonObject envelope) {
        JsonElement e = envelope.get("error");
        if (e == null || !e.isJsonObject())
            return null;
        ErrorObject error = gson.fromJson(e, ErrorObject.class);
        return error.getErrorCode() == null ? null : error;
    }

    private void deliverError(ErrorObject error) {
        ErrorHandler handler = ErrorHanderFactory.getHandler(error.getErrorCode());
        if (handler != null)
            handler.handleError(error, context);
        onError(error);
    }
}
