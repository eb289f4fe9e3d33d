package com.garlador.aviddev.httpClient;

import android.net.Uri;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.garlador.aviddev.util.AppFile;
import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An API call: form params (query string for GET), optional files (sent multipart by AppNetwork)
 * and the listener that gets the raw body.
 */
public class AppHttpRequest extends Request<String> {

    private static final Gson gson = new Gson();
    private final AppResponseListener<?> listener;
    private final Map<String, String> params = new LinkedHashMap<String, String>();
    private Map<String, AppFile> fileParams;
    private boolean loginRequired;

    private AppHttpRequest(int method, String url, final AppResponseListener<?> listener) {
        super(method, url, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                listener.onErrorResponse(error);
            }
        });
        this.listener = listener;
        setShouldCache(false);
    }

    public static AppHttpRequest getPostRequest(String url, AppResponseListener<?> listener) {
        return new AppHttpRequest(Method.POST, url, listener);
    }

    public static AppHttpRequest getGetRequest(String url, AppResponseListener<?> listener) {
        return new AppHttpRequest(Method.GET, url, listener);
    }

    /**
     * Null values are left out; numbers and booleans go as String.valueOf, other objects as JSON.
     */
    public AppHttpRequest addParam(String key, Object value) {
        if (value == null)
            return this;
        if (value instanceof String || value instanceof Number || value instanceof Boolean)
            params.put(key, String.valueOf(value));
        else
            params.put(key, gson.toJson(value));
        return this;
    }

    public AppHttpRequest addFile(String key, AppFile file) {
        if (fileParams == null)
            fileParams = new LinkedHashMap<String, AppFile>();
        fileParams.put(key, file);
        return this;
    }

    public AppHttpRequest loginRequired() {
        loginRequired = true;
        return this;
    }

    /**
     * Null when no file was added; AppNetwork then sends the call without multipart.
     */
    public Map<String, AppFile> getFileParams() {
        return fileParams;
    }

    @Override
    public Map<String, String> getParams() {
        return params;
    }

    @Override
    public String getUrl() {
        String url = super.getUrl();
        if (getMethod() != Method.GET || params.isEmpty())
            return url;
        StringBuilder sb = new StringBuilder(url);
        char sep = url.indexOf('?') < 0 ? '?' : '&';
        for (Map.Entry<String, String> e : params.entrySet()) {
            sb.append(sep).append(Uri.encode(e.getKey())).append('=').append(Uri.encode(e.getValue()));
            sep = '&';
        }
        return sb.toString();
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        return Response.success(new String(response.data, StandardCharsets.UTF_8),
                HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(String body) {
        listener.onResponse(body);
    }
}
