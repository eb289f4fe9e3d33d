/*
 * Custom Volley HTTP stack that sends requests down two paths. Requests that are not
 * AppHttpRequest go through the parent stack with caching enabled and their response cache headers
 * overwritten. AppHttpRequest calls get the stored cookie added as a header. They are then sent
 * through the parent stack, or as a multipart POST through Apache HttpClient when they carry file
 * parameters. A single set-cookie header in the reply is saved back to preferences, so each API
 * call sends the cookie returned by an earlier one.
 */
package com.garlador.aviddev.httpClient;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.toolbox.HurlStack;
import com.garlador.aviddev.util.AppFile;
import com.garlador.aviddev.util.Logger;
import com.garlador.aviddev.util.PreferenceKeeper;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class AppNetwork extends HurlStack {

    final Context context;
    private static final String TAG = AppNetwork.class.getSimpleName();

    AppNetwork(Context context) {
        this.context = context;
    }

    @Override
    public HttpResponse performRequest(Request<?> request,
                                       Map<String, String> additionalHeaders) throws IOException, AuthFailureError {

        HttpResponse response;
        /**
         * Requests that are not AppHttpRequest are treated as image fetches,
         * so they are cached and given long-lived cache headers.
         */
        if(!(request instanceof AppHttpRequest)) {
            Logger.INFO(TAG, "fetching image: "+request.getUrl());
            request.setShouldCache(true);
            response = super.performRequest(request, additionalHeaders);
            response.setHeader("expires", "Mon, 04 Apr 2016 03:19:51 GMT");
            // A max-age of 31557600 seconds is 365.25 days, so the overwritten headers make the
            // cached entry look fresh for about a year.
            response.setHeader("cache-control", "public, max-age=31557600");
            Logger.INFO(TAG, "fetched image and set cache headers to fool volley: "+request.getUrl());
        }else{
            AppHttpRequest appHttpRequest = (AppHttpRequest) request;
            // The cookie is put into the caller's header map before the branch, so both the parent
            // stack and getResponse send it.
            additionalHeaders.put("cookie", PreferenceKeeper.getCookie());
            Logger.INFO(TAG, "firing api : "+appHttpRequest.toString());
            // Non-null file parameters select the multipart path, where the ordinary string params
            // become text parts instead of a form body.
            if(appHttpRequest.getFileParams() != null)
                response = getResponse(appHttpRequest.getFileParams(),appHttpRequest.getParams(),additionalHeaders, request.getUrl());
            else
                response = super.performRequest(request, additionalHeaders);

            // Cookies are read from responses on both paths.
            String cookie = getCookie(response);
            if(cookie != null)
                PreferenceKeeper.saveCookie(cookie);
        }
        return response;
    }

    private String getCookie(HttpResponse response){
        Header[] headers = response.getHeaders("set-cookie");
        // Only exactly one set-cookie header is accepted; zero, or two or more, returns null and
        // the stored cookie stays as it was.
        if(headers.length == 1) {
            return headers[0].getValue();
        }else{
            return null;
        }
    }

    /**
     * A new DefaultHttpClient is created on every call. fileParams is iterated without a null
     * check, while stringParams and headers may be null.
     */
    public HttpResponse getResponse(Map<String,AppFile> fileParams, Map<String,String> stringParams, Map<String,String> headers, String url) throws IOException {
        HttpClient httpclient = new DefaultHttpClient();
        HttpContext localContext = new BasicHttpContext();
        HttpPost httppost = new HttpPost(url);
        MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
        Iterator<String> it = fileParams.keySet().iterator();
        while(it.hasNext()){
            String key = it.next();
            AppFile file = fileParams.get(key);
            // Each file part is named by its map key and labelled with the AppFile's mime type.
            reqEntity.addPart(key,new FileBody(file.getFile(), file.getMimeType()));
        }

        if(stringParams != null) {
            it = stringParams.keySet().iterator();
            while (it.hasNext()) {
                String key = it.next();
                reqEntity.addPart(key, new StringBody(stringParams.get(key), Charset.forName("UTF-8")));
            }
        }

        httppost.setEntity(reqEntity);
        if(headers != null){
            it = headers.keySet().iterator();
            while(it.hasNext()){
                String key = it.next();
                httppost.addHeader(key, headers.get(key));
            }
        }
        // Runs synchronously on the calling thread, and the raw response goes back to
        // performRequest for cookie extraction.
        return httpclient.execute(httppost, localContext);
    }
}
