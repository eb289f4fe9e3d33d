/*
 * Maps a server error code, compared without regard to case, to an ErrorHandler built on the spot.
 * Two codes are known; any other code returns null, so callers must check the result. The first
 * code's handler either shows the error and opens a ProfileFragment, or, when a profile id is
 * stored and a context is given, wipes the stored session and restarts at SplashActivity. The
 * second code's handler only shows the error message as a short toast.
 */
package com.garlador.aviddev.api.handlers;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.garlador.aviddev.R;
import com.garlador.aviddev.activity.AvidFragmentBaseActivity;
import com.garlador.aviddev.activity.SplashActivity;
import com.garlador.aviddev.api.output.ErrorObject;
import com.garlador.aviddev.channel.ChannelSubscriber;
import com.garlador.aviddev.db.AvidDBHelper;
import com.garlador.aviddev.db.model.Profile;
import com.garlador.aviddev.fragment.ProfileFragment;
import com.garlador.aviddev.notification.NotificationBuilder;
import com.garlador.aviddev.util.BedgeUtil;
import com.garlador.aviddev.util.PreferenceKeeper;

public class ErrorHanderFactory {

    /**
     * errorCode must not be null, since equalsIgnoreCase is called on it.
     */
    public static ErrorHandler getHandler(String errorCode) {

        ErrorHandler currHandler = null;

        if(errorCode.equalsIgnoreCase("sinv0123")) {
        	
        	currHandler = new ErrorHandler() {

                @Override
                public void handleError(ErrorObject errorObject, Context mContext) {
                	Profile profile = PreferenceKeeper.getProfile();
                	// Nothing is cleared when the stored profile has no id or no context is given;
                	// only the toast and the fragment swap can happen.
                	if(profile.get_id() == null || mContext == null) {
                		if(mContext != null && errorObject != null)
                			Toast.makeText(mContext.getApplicationContext(), errorObject.getErrorMessage(), Toast.LENGTH_LONG).show();
                		if(mContext != null && mContext instanceof AvidFragmentBaseActivity) {
                			FragmentTransaction fragmentTransaction = ((Activity)mContext).getFragmentManager().beginTransaction();

                            // Zero animation resources mean the ProfileFragment replaces the body
                            // with no transition.
                            fragmentTransaction.setCustomAnimations(0, 0);
                            fragmentTransaction.replace(R.id.base_fragment_body_layout, new ProfileFragment());

                            fragmentTransaction.commit();
                		}
                	} else {
                		/*
                		 * Clear the shared key storage and db and redirect to the splash screen
                		 */
                		PreferenceKeeper.reset();
                		ChannelSubscriber.getInstance(mContext).resetPubnub();
                		AvidDBHelper.clearBatabase(mContext);
                		
                		BedgeUtil.clearCount(mContext);
                		BedgeUtil.setBadge(mContext, 0);
                		NotificationBuilder.cancelNotificationForChat(mContext);
                		
                		Intent i = new Intent(mContext, SplashActivity.class);
                        // FLAG_ACTIVITY_NEW_TASK lets a non-Activity context start the activity.
                        // FLAG_ACTIVITY_CLEAR_TOP removes any activities above an existing
                        // SplashActivity.
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK| Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        mContext.startActivity(i);
                	}
                }
            };
        }  else if(errorCode.equalsIgnoreCase("cncws")) {
        	currHandler = new ErrorHandler() {

                @Override
                public void handleError(ErrorObject errorObject, Context mContext) {       	
                	if(mContext != null) {
                		Toast.makeText(mContext.getApplicationContext(), errorObject.getErrorMessage(), Toast.LENGTH_SHORT).show();
                	}
                }
            };
        }

        return currHandler;
    }
}
