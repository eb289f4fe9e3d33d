/*
 * Reports image loading results, passing the request object back along with the bitmap or the
 * failure.
 */
package com.garlador.aviddev.intrface;

import android.graphics.Bitmap;

public interface RoundBitMapListener {

    public void LoadingComplete(Object object, Bitmap bitmap);

    public void LoadingFailed(Object object);

}
