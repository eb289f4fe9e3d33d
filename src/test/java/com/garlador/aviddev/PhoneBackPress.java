package com.garlador.aviddev;

import android.app.Activity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

/**
 * Back as on the phone: Robolectric's ShadowActivity.onBackPressed only finishes the activity,
 * while the phone's Activity.onBackPressed first pops the fragment back stack.
 */
@Implements(Activity.class)
public class PhoneBackPress extends ShadowActivity {
    @RealObject
    private Activity activity;

    @Implementation
    @Override
    protected void onBackPressed() {
        // popBackStackImmediate throws once state is saved, so in that case, or when there is
        // nothing to pop, the activity finishes as the shadow would.
        if (activity.getFragmentManager().isStateSaved() || !activity.getFragmentManager().popBackStackImmediate())
            super.onBackPressed();
    }
}
