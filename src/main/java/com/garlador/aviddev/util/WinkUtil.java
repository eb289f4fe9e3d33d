/*
 * Sends a wink to another user, but only when the fragment's user profile is active and the
 * previous wink time has expired. Depending on a preference, it either opens a confirmation
 * fragment whose sendWink callback continues the flow, or goes straight to setWinkApi. setWinkApi
 * shows the enabled icon and dismisses the confirmation screen. It then makes sure a room for that
 * user exists locally, creating one on the server and saving it if missing, before calling the
 * wink endpoint. A failure in either request reverts the icon and shows the server's error
 * message.
 */
package com.garlador.aviddev.util;

import android.content.ContentValues;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.Toast;

import com.garlador.aviddev.R;
import com.garlador.aviddev.activity.AvidFragmentBaseActivity;
import com.garlador.aviddev.api.output.ErrorObject;
import com.garlador.aviddev.db.dao.AppRoomDao;
import com.garlador.aviddev.db.dao.UserDao;
import com.garlador.aviddev.db.model.AppRoom;
import com.garlador.aviddev.db.model.Profile;
import com.garlador.aviddev.fragment.AvidBaseFragment;
import com.garlador.aviddev.fragment.helper.ConfirmWinkIHelper;
import com.garlador.aviddev.httpClient.AppRequestBuilder;
import com.garlador.aviddev.httpClient.AppResponseListener;
import com.garlador.aviddev.httpClient.AppRestClient;
import com.garlador.aviddev.subfragment.ConfirmWinkFragment;

public class WinkUtil {
    private static final String API_TAG = WinkUtil.class.getName();

    /**
     * Within this class the icon is set to the enabled state before any request is made, and set
     * back to the other state in every error callback.
     */
    public static void manageWinkImage(boolean isEnable, ImageView winkImageView) {
        if (isEnable) {
            winkImageView.setImageResource(R.drawable.messages_smile_ic);
        } else {
            winkImageView.setImageResource(R.drawable.messages_swipe_smile_ic);
        }
    }

    /**
     * Reached either directly from wink or from the confirmation helper's sendWink, after the
     * last-wink check has passed.
     */
    private static void setWinkApi(final AvidBaseFragment fragment, final AvidFragmentBaseActivity activity, final Profile selectedUDProfile,
            final ImageView winkImageView) {
        manageWinkImage(true, winkImageView);
        // The screen tagged CONFIRM_WINK_FRAGMENT is removed through the fragment when it has a
        // fragment manager; otherwise the activity's back press is used instead.
        if (fragment.getFragmentManager() != null) {
            fragment.removeFragmentWithAnimation("CONFIRM_WINK_FRAGMENT");
        } else {
            activity.onBackPressed();
        }
        // The wink request is issued only once a room for this user id is known locally.
        AppRoom appRoom = AppRoomDao.getRoomUsingUserId(activity, selectedUDProfile.get_id());
        if (appRoom != null) {
            callWinkApi(fragment, activity, selectedUDProfile, winkImageView);
        } else {
            // The server replies with the new room's id as a plain string.
            AppRestClient.getClient().sendRequest(AppRequestBuilder.createRoom(selectedUDProfile.get_id(), new AppResponseListener<String>(
                            String.class, null) {
                        @Override
                        public void onError(ErrorObject error) {
                            manageWinkImage(false, winkImageView);
                            activity.showToast(error.getErrorMessage());
                        }

                        @Override
                        public void onSuccess(String roomId, Long serverTime) {
                            AppRoom appRoom = new AppRoom();
                            appRoom.set_id(roomId);
                            // The room's lmt is stamped with the device clock in milliseconds, not
                            // with the serverTime passed to this callback.
                            appRoom.setLmt(System.currentTimeMillis());
                            appRoom.setUserId(selectedUDProfile.get_id());
                            // The room is saved before the wink call, so later winks to this user
                            // find it and skip creating another.
                            AppRoomDao.saveRoom(activity, appRoom);
                            callWinkApi(fragment, activity, selectedUDProfile, winkImageView);
                        }
                    }), API_TAG
            );
        }
    }

    private static void callWinkApi(AvidBaseFragment fragment, final AvidFragmentBaseActivity activity, final Profile selectedUDProfile,
            final ImageView winkImageView) {

        AppRestClient.getClient().sendRequest(AppRequestBuilder.wink(selectedUDProfile.get_id(), new AppResponseListener<String>(
                        String.class, activity) {
                    @Override
                    public void onSuccess(String response, Long serverTime) {
                        // serverTime is written both to the in-memory profile and to the store.
                        // The ContentValues is keyed by _id and carries only lastWinkTime, so only
                        // that column is changed.
                        selectedUDProfile.setLastWinkTime(serverTime);
                        ContentValues cv = new ContentValues();
                        cv.put("_id", selectedUDProfile.get_id());
                        cv.put("lastWinkTime", serverTime);
                        UserDao.update(activity, true, cv);
                        // The shared AudioPlayerAnimation is stopped on success; the cancel path
                        // of the confirmation helper stops it too.
                        AudioPlayerAnimation.getInstance().stop();
                    }

                    @Override
                    public void onError(ErrorObject error) {
                        manageWinkImage(false, winkImageView);
                        activity.showToast(error.getErrorMessage());
                    }
                }, false), API_TAG
        );
    }

    public static void wink(final AvidBaseFragment fragment, final AvidFragmentBaseActivity activity, final Profile selectedUDProfile,
            final ImageView winkImageView) {
        // If the profile is not active, the call does nothing at all.
        if (fragment.isUserProfileActive()) {
            if (!AppUtil.isLastWinkedTimeExpired(selectedUDProfile.getLastWinkTime())) {
                // The toast text is the already_winked_text string, a space, the next allowed wink
                // time from ViewUtil, and a trailing period.
                Toast.makeText(activity, activity.getResources().getString(R.string.already_winked_text) + " " + ViewUtil
                        .getNextWinkTime(selectedUDProfile.getLastWinkTime()) + ".", Toast.LENGTH_SHORT).show();
            } else {
                if (PreferenceKeeper.getInstance().isWinkConfirmationRequire()) {
                    setFragmentOpen(fragment, activity, selectedUDProfile, winkImageView);
                } else {
                    setWinkApi(fragment, activity, selectedUDProfile, winkImageView);
                }
            }
        }
    }

    private static void setFragmentOpen(final AvidBaseFragment fragment, final AvidFragmentBaseActivity activity,
            final Profile selectedUDProfile, final ImageView winkImageView) {
        // Only canceled and sendWink act; launched and checkedDontPrompt are left empty.
        ConfirmWinkIHelper confirmWinkIHelper = new ConfirmWinkIHelper() {
            @Override
            public void launched() {
            }

            @Override
            public void canceled() {
                AudioPlayerAnimation.getInstance().stop();
                if (fragment.getFragmentManager() != null) {
                    fragment.removeFragmentWithAnimation("CONFIRM_WINK_FRAGMENT");
                } else {
                    activity.onBackPressed();
                }
            }

            @Override
            public void sendWink() {
                setWinkApi(fragment, activity, selectedUDProfile, winkImageView);
            }

            @Override
            public void checkedDontPrompt(boolean isChecked) {

            }
        };
        Bundle b = new Bundle();
        // putParcelable requires a Parcelable, so the helper travels to ConfirmWinkFragment
        // through its arguments Bundle under the key "iConfirmWink".
        b.putParcelable("iConfirmWink", confirmWinkIHelper);
        ConfirmWinkFragment confirmWinkFragment = new ConfirmWinkFragment();
        confirmWinkFragment.setArguments(b);
        // The confirmation fragment is shown in the activity_avid_base_no_footer container under
        // the tag CONFIRM_WINK_FRAGMENT, which is the same tag used to remove it when dismissing.
        activity.replaceFragment(
                R.id.activity_avid_base_no_footer, "CONFIRM_WINK_FRAGMENT", "S1", confirmWinkFragment, R.anim
                        .animation_up, R.anim.animation_down,
                R.anim.animation_up, R.anim.animation_down, true, false);

    }
}
