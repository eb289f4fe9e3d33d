/*
 * Handles marking a user profile as a favorite: setFragmentOpen slides in a confirmation fragment,
 * and its confirm callback sends the request through setResFavoriteApi. Only after the server
 * reports success does the code switch the star icon, write isFav to the local user table and
 * broadcast the user's state change; an error just shows a toast.
 */
package com.garlador.aviddev.util;

import android.content.ContentValues;
import android.os.Bundle;
import android.widget.ImageView;

import com.garlador.aviddev.R;
import com.garlador.aviddev.activity.AvidFragmentBaseActivity;
import com.garlador.aviddev.api.output.ErrorObject;
import com.garlador.aviddev.db.dao.UserDao;
import com.garlador.aviddev.db.model.Profile;
import com.garlador.aviddev.fragment.AvidBaseFragment;
import com.garlador.aviddev.fragment.helper.ConfirmFavIHelper;
import com.garlador.aviddev.httpClient.AppRequestBuilder;
import com.garlador.aviddev.httpClient.AppResponseListener;
import com.garlador.aviddev.httpClient.AppRestClient;
import com.garlador.aviddev.notifier.BroadCastManager;
import com.garlador.aviddev.subfragment.ConfirmFavoriteFragment;

public class FavUtil {
	/**
	 * A null flag shows the disabled star, the same as false.
	 */
	public static void manageFavIcon(Boolean isFav, ImageView favImageView){
		if(isFav!=null && isFav){
			favImageView.setImageResource(R.drawable.star_user_ic);
		}else {
			favImageView.setImageResource(R.drawable.user_disable_star_ic);
		}
	}

	public static void setFragmentOpen(final boolean isFav, final Profile selectedUDProfile,final AvidBaseFragment fragment,
			final AvidFragmentBaseActivity activity,final ImageView favImageView) {
		ConfirmFavIHelper confirmFavIHelper = new ConfirmFavIHelper() {
			@Override
			public void launched() {
			}
			@Override
			public void fav() {
				// The profile field is set here, but the request below sends the isFav argument
				// captured from setFragmentOpen.
				selectedUDProfile.isFav = true;
				setResFavoriteApi(isFav,selectedUDProfile,fragment,activity,favImageView);
			}
			@Override
			public void checkedDontPrompt(boolean checked) {
			}
			@Override
			public void canceled() {
				selectedUDProfile.isFav = false;
				// Without a fragment manager the tagged fragment cannot be removed, so a back
				// press closes the confirmation instead.
				if(fragment.getFragmentManager()!=null){
					fragment.removeFragmentWithAnimation("CONFIRM_FAVORITE_FRAGMENT");
				}else {
					activity.onBackPressed();
				}
			}
		};
		Bundle b = new Bundle();
		b.putParcelable("IConfirmFav", confirmFavIHelper);
		ConfirmFavoriteFragment confirmFavoriteFragment = new ConfirmFavoriteFragment();
		confirmFavoriteFragment.setArguments(b);
		// This tag must match the one canceled() removes by; the confirmation is shown in the
		// no-footer container.
		activity.replaceFragment(R.id.activity_avid_base_no_footer, "CONFIRM_FAVORITE_FRAGMENT", "S1", confirmFavoriteFragment, R.anim.animation_up, R.anim.animation_down, R.anim.animation_up, R.anim.animation_down, true,false);
	}
	

	public static void setResFavoriteApi(final boolean isFav,
			final Profile selectedUDProfile, final AvidBaseFragment fragment,
			final AvidFragmentBaseActivity activity, final ImageView favImageView) {
		// The flag goes to the server as 1 or 0, and the request is tagged with the activity's
		// class name.
		AppRestClient.getClient().sendRequest(AppRequestBuilder.fav(selectedUDProfile.get_id(),isFav?1:0, new AppResponseListener<String>(String.class,activity) {
			@Override
			public void onError(ErrorObject errorObject) {
				activity.showToast(errorObject.getErrorMessage());
			}

			@Override
			public void onSuccess(String stringObject, Long syncTime) {
				// Icon and database change only here, so after an error the star keeps its
				// previous state.
				manageFavIcon(isFav,favImageView);
				ContentValues cv=new ContentValues();
				cv.put("_id", selectedUDProfile.get_id());
				cv.put("isFav", isFav);
				UserDao.update(activity, false, cv);
				
				AudioPlayerAnimation.getInstance().stop();
				BroadCastManager.getInstance().updateUserStateChanged(activity,selectedUDProfile.get_id());
			}
		},false),activity.getClass().getName());
	}
}
