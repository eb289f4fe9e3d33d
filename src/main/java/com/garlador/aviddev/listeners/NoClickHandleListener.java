/*
 * Touch listener that always returns false, so it never consumes the event and normal handling
 * continues.
 */
package com.garlador.aviddev.listeners;

import android.view.MotionEvent;
import android.view.View;

public class NoClickHandleListener implements View.OnTouchListener {

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }

}
