/*
 * Reacts to a delivered broadcast by clearing a stored count and then setting the badge to zero,
 * both through BedgeUtil.
 */
package com.garlador.aviddev.install;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.garlador.aviddev.util.BedgeUtil;

public class InstallationReceiver extends BroadcastReceiver {
    private static final String TAG = "InstallationReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        BedgeUtil.clearCount(context);
        BedgeUtil.setBadge(context, 0);
    }
}
