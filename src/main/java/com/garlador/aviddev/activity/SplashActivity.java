/*
 * Decides at launch whether to sync a stored activated profile or to show the sign-up choices,
 * then runs the sign-up steps as fragments pushed onto one container with flip animations. A
 * single SplashCallbacks object is passed to each step as a Parcelable argument, and its methods
 * move on to the next step, pop back, register or sync. Registration and each verified sign-in end
 * in syncProfile, whose handler then calls profileSyncApiSuccessResponse to open the main screen
 * or profileSyncApiErrorResponse. The create-account results are kept in fields so registration
 * and the "wrong number" path can use them later.
 */
package com.garlador.aviddev.activity;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.widget.VideoView;

import com.garlador.aviddev.R;
import com.garlador.aviddev.api.handlers.ProfileSyncResponseHandler;
import com.garlador.aviddev.api.output.ErrorObject;
import com.garlador.aviddev.api.output.RegisterOutput;
import com.garlador.aviddev.db.model.Profile;
import com.garlador.aviddev.fragment.helper.AddContactListenerIHelper;
import com.garlador.aviddev.fragment.helper.IVerifyCreateAccountIHelper;
import com.garlador.aviddev.gcm.GcmIdGenerator;
import com.garlador.aviddev.httpClient.AppHttpRequest;
import com.garlador.aviddev.httpClient.AppRequestBuilder;
import com.garlador.aviddev.httpClient.AppResponseListener;
import com.garlador.aviddev.httpClient.AppRestClient;
import com.garlador.aviddev.intrface.ICreateAccount;
import com.garlador.aviddev.intrface.ISplashOption;
import com.garlador.aviddev.model.bo.CapturedData;
import com.garlador.aviddev.subfragment.ClaimCodeFragment;
import com.garlador.aviddev.subfragment.CreateAccountFragment;
import com.garlador.aviddev.subfragment.CreateAccountVerificationFragment;
import com.garlador.aviddev.subfragment.HaveAccountFragment;
import com.garlador.aviddev.subfragment.MobileVerificationFragment;
import com.garlador.aviddev.subfragment.SplashOptionFragment;
import com.garlador.aviddev.util.PreferenceKeeper;

/**
 * The launcher. With a stored, activated profile it syncs the profile and opens the main screen;
 * otherwise it offers create account, "I am new" and "I have an account".
 */
public class SplashActivity extends AvidBaseActivity {

	/**
	 * Tags both the loader and the requests, so hiding the loader cancels requests still in
	 * flight.
	 */
	private static final String API_TAG = "SplashActivity";
	/**
	 * Serves as both fragment tag and back-stack name; the "wrong number" path pops it
	 * inclusively.
	 */
	private static final String CREATE_ACCOUNT_TAG = "CREATE_ACCOUNT_FRAGMENT";

	private VideoView videoView;
	/**
	 * One instance shared by every step; the steps receive it as a Parcelable.
	 */
	private final SplashCallbacks callbacks = new SplashCallbacks();

	/**
	 * What the create-account step handed on, kept for registration and for "wrong number".
	 */
	private CapturedData capturedData;
	private String userName;
	private String mobile;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		videoView = (VideoView) findViewById(R.id.activity_splash_video_view);
		// Counts a session on every creation of this activity, recreations included.
		PreferenceKeeper.incrementSession();

		GcmIdGenerator gcmIdGenerator = new GcmIdGenerator(this);
		if (gcmIdGenerator.checkPlayServices()) {
			gcmIdGenerator.getNewGcmid();
		}

		// A stored activated profile is synced on every creation. The choices are added only on a
		// first creation, because after recreation the fragment manager restores the step that was
		// showing.
		if (PreferenceKeeper.isProfileActivate() && PreferenceKeeper.getProfileId() != null) {
			syncProfile();
		} else if (savedInstanceState == null) {
			showSplashOptions();
		}
	}

	public VideoView getVideoView() {
		return videoView;
	}

	private void showSplashOptions() {
		SplashOptionFragment fragment = new SplashOptionFragment();
		Bundle b = new Bundle();
		b.putParcelable("splashOption", callbacks);
		fragment.setArguments(b);
		// Not added to the back stack, so it stays as the base screen that the steps pop back to.
		getFragmentManager().beginTransaction().replace(R.id.activity_spalsh_fragment_layout, fragment).commit();
	}

	/**
	 * Each step goes on the back stack under its tag, so back() or the back key returns to the
	 * previous step with the reverse flip.
	 */
	private void showScreen(Fragment fragment, String tag) {
		getFragmentManager().beginTransaction()
				.setCustomAnimations(R.anim.country_selector_flip_right_in, R.anim.country_selector_flip_right_out,
						R.anim.country_selector_flip_left_in, R.anim.country_selector_flip_left_out)
				.replace(R.id.activity_spalsh_fragment_layout, fragment, tag).addToBackStack(tag).commit();
	}

	private void back() {
		getFragmentManager().popBackStack();
	}

	private void showCreateAccount(boolean setDefaultData) {
		Bundle b = new Bundle();
		b.putParcelable("iCreateAccount", callbacks);
		// For "wrong number", the form is refilled from the values the last completed call stored.
		if (setDefaultData) {
			b.putBoolean("setDefalutData", true);
			b.putParcelable("capturedData", capturedData);
			b.putString("mobile", mobile);
			b.putString("userName", userName);
		}
		CreateAccountFragment fragment = new CreateAccountFragment();
		fragment.setArguments(b);
		showScreen(fragment, CREATE_ACCOUNT_TAG);
	}

	/**
	 * Registers the new account with the photo or video it was created with, then syncs.
	 */
	private void register() {
		String did = PreferenceKeeper.getGcmId();
		AppResponseListener<RegisterOutput> listener = new AppResponseListener<RegisterOutput>(RegisterOutput.class, this) {
			@Override
			public void onSuccess(RegisterOutput output, Long serverTime) {
				PreferenceKeeper.savePubNubKeys(output.getPk());
				PreferenceKeeper.saveProfile(output.getProfile());
				PreferenceKeeper.getInstance().setAccountVerified(true);
				syncProfile();
			}

			@Override
			public void onError(ErrorObject error) {
				hideProgressBarApiBase();
				showToast(error.getErrorMessage());
			}
		};
		AppHttpRequest request;
		// capturedData must already be set by completed. An image sends its crop corners, and a
		// video sends its rotation and flip.
		if (capturedData.isImage()) {
			request = AppRequestBuilder.registerMeWithImage(capturedData.getFilePath(), userName, did,
					capturedData.getX1(), capturedData.getY1(), capturedData.getX2(), capturedData.getY2(), listener);
		} else {
			request = AppRequestBuilder.registerMeWithVideo(capturedData.getFilePath(), userName, did,
					capturedData.getRotation(), capturedData.getFlip(), listener);
		}
		// The loader stays up after success, because syncProfile shows it again; only an error
		// hides it here.
		showProgressBarApiBase(API_TAG);
		AppRestClient.getClient().sendRequest(request, API_TAG);
	}

	/**
	 * Asks the server for the signed-in profile; ProfileSyncResponseHandler stores it, starts
	 * PubNub, fetches room history and answers with profileSyncApiSuccessResponse or
	 * profileSyncApiErrorResponse.
	 */
	private void syncProfile() {
		showProgressBarApiBase(API_TAG);
		AppRestClient.getClient().sendRequest(
				AppRequestBuilder.profileSync(PreferenceKeeper.getGcmId(), new ProfileSyncResponseHandler(this)), API_TAG);
	}

	public void profileSyncApiSuccessResponse() {
		hideProgressBarApiBase();
		// Marks the profile activated, so the next launch syncs. finish keeps this screen off the
		// task when back is pressed.
		PreferenceKeeper.setProfileActivate(true);
		startActivity(new Intent(this, AvidFragmentBaseActivity.class));
		finish();
	}

	/**
	 * A failed sync of a stored profile still opens the main screen with what is stored; when
	 * the failure ended the session (or there is no profile) the choices are shown.
	 */
	public void profileSyncApiErrorResponse(ErrorObject error) {
		hideProgressBarApiBase();
		showToast(error.getErrorMessage());
		// Still true for a stored profile, so a failed sync opens the main screen.
		if (PreferenceKeeper.isProfileActivate() && PreferenceKeeper.getProfileId() != null) {
			startActivity(new Intent(this, AvidFragmentBaseActivity.class));
			finish();
		} else if (getFragmentManager().findFragmentById(R.id.activity_spalsh_fragment_layout) == null) {
			showSplashOptions();
		}
	}

	/**
	 * One callback object for the splash choices, create account, have account, claim code and
	 * the verification steps; each step's cancel returns to the screen before it.
	 */
	private class SplashCallbacks extends AddContactListenerIHelper implements ISplashOption, ICreateAccount {

		// ISplashOption

		@Override
		public void launched() {
		}

		@Override
		public void cancelled() {
		}

		@Override
		public void clickCreateAccount() {
			showCreateAccount(false);
		}

		@Override
		public void clickIAmNew() {
			startActivity(new Intent(SplashActivity.this, AvidFragmentBaseActivity.class));
			finish();
		}

		@Override
		public void clickIhaveAccount() {
			Bundle b = new Bundle();
			b.putParcelable("addContactListener", this);
			b.putBoolean("isFromSplashScreen", true);
			b.putBoolean("isSetting", false);
			HaveAccountFragment fragment = new HaveAccountFragment();
			fragment.setArguments(b);
			showScreen(fragment, "HAVE_ACCOUNT_FRAGMENT");
		}

		// ICreateAccount (canceled is shared with AddContactListener)

		@Override
		public void canceled() {
			// Shared by the create-account step and the have-account/claim-code steps; each closes
			// only the screen on top.
			back();
		}

		@Override
		public void completed(CapturedData data, String name, String phone, boolean isResend) {
			capturedData = data;
			userName = name;
			mobile = phone;
			Bundle b = new Bundle();
			b.putParcelable("verifyCreateAccount", new IVerifyCreateAccountIHelper() {
				@Override
				public void success() {
					register();
				}

				@Override
				public void wrongNumber() {
					// Pops synchronously, so the form and its verification step are gone before
					// the prefilled form is pushed.
					getFragmentManager().popBackStackImmediate(CREATE_ACCOUNT_TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
					showCreateAccount(true);
				}
			});
			b.putString("uName", name);
			b.putString("mobile", phone);
			CreateAccountVerificationFragment fragment = new CreateAccountVerificationFragment();
			fragment.setArguments(b);
			showScreen(fragment, "CREATE_ACCOUNT_VERIFICATION_FRAGMENT");
		}

		// AddContactListener (have account and claim code)

		@Override
		public void success(String mobileNo, String email) {
			Bundle b = new Bundle();
			b.putParcelable("verifyCreateAccount", new IVerifyCreateAccountIHelper() {
				@Override
				public void showProcess() {
					showProgressBarApiBase(API_TAG);
				}

				@Override
				public void success() {
					syncProfile();
				}

				@Override
				public void canceled() {
					back();
				}
			});
			b.putString("email", email);
			b.putString("mobile", mobileNo);
			MobileVerificationFragment fragment = new MobileVerificationFragment();
			fragment.setArguments(b);
			showScreen(fragment, "MOBILE_VERIFICATION_FRAGMENT");
		}

		@Override
		public void claimCodeClicked() {
			Bundle b = new Bundle();
			b.putParcelable("AddContactListener", this);
			ClaimCodeFragment fragment = new ClaimCodeFragment();
			fragment.setArguments(b);
			showScreen(fragment, "CLAIM_CODE_FRAGMENT");
		}

		@Override
		public void success(Profile profile) {
			PreferenceKeeper.saveProfile(profile);
			syncProfile();
		}
	}
}
