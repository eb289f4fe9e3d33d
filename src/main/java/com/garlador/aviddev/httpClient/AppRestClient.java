package com.garlador.aviddev.httpClient;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

/**
 * One Volley queue (over AppNetwork) for API calls and images, and the image loader on it.
 */
public class AppRestClient {

    private static AppRestClient client;
    private final RequestQueue queue;
    private final ImageLoader imageLoader;

    private AppRestClient(Context context) {
        queue = Volley.newRequestQueue(context, new AppNetwork(context));
        final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getByteCount();
            }
        };
        imageLoader = new ImageLoader(queue, new ImageLoader.ImageCache() {
            @Override
            public Bitmap getBitmap(String url) {
                return cache.get(url);
            }

            @Override
            public void putBitmap(String url, Bitmap bitmap) {
                cache.put(url, bitmap);
            }
        });
    }

    public static void init(Context context) {
        client = new AppRestClient(context);
    }

    public static AppRestClient getClient() {
        return client;
    }

    public static ImageLoader getImageLoader() {
        return client.imageLoader;
    }

    public void sendRequest(AppHttpRequest request, String tag) {
        request.setTag(tag);
        queue.add(request);
    }

    public void sendRequest(AppHttpRequest request, String tag, int timeoutMs) {
        request.setRetryPolicy(new DefaultRetryPolicy(timeoutMs, DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        sendRequest(request, tag);
    }

    public void cancelAll(String tag) {
        if (tag != null)
            queue.cancelAll(tag);
    }
}
