package com.garlador.aviddev.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.garlador.aviddev.R;
import com.garlador.aviddev.activity.AvidBaseActivity;
import com.garlador.aviddev.activity.AvidFragmentBaseActivity;
import com.garlador.aviddev.fragment.helper.ICreateProfileIHelper;
import com.garlador.aviddev.fragment.helper.ImageVideoDataIHelper;
import com.garlador.aviddev.fragment.helper.SelfDesIHelper;
import com.garlador.aviddev.fragment.helper.StateChangeListenerIHelper;
import com.garlador.aviddev.subfragment.CapturedCameraFragment;
import com.garlador.aviddev.subfragment.ChatMessageFragment;
import com.garlador.aviddev.subfragment.CreateProfileFragment;
import com.garlador.aviddev.subfragment.PremiumSubDialogFragment;
import com.garlador.aviddev.subfragment.SelfDesUIFragment;
import com.garlador.aviddev.util.CreateAccPromptUtil;
import com.garlador.aviddev.util.PreferenceKeeper;

/**
 * Base of the app's fragments: fragment transactions by tag, the API loader, keyboard, the
 * active-profile gate and the factories that build other screens with their arguments.
 */
public abstract class AvidBaseFragment extends Fragment implements View.OnClickListener {

	/**
	 * Request code returned with the result of the Play Services error dialog.
	 */
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	/**
	 * The fragment created or resumed last.
	 */
	private static AvidBaseFragment instance;

	/**
	 * The activity the last fragment was attached to; used when this fragment is detached.
	 */
	protected static Activity activity;

	/**
	 * Placeholder image for AppImageView loads.
	 */
	protected int defaultResId = R.drawable.mc_user_drawer_default_logo;

	/**
	 * The fragment created or resumed last, possibly detached by now; null before any fragment was
	 * created.
	 */
	public static AvidBaseFragment getInstance() {
		return instance;
	}

	/**
	 * Returns true when the back press was consumed by the fragment.
	 */
	public abstract boolean onBackPressed();

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		AvidBaseFragment.activity = activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set here and again in onResume, so the fragment shown again after a back press becomes
		// the instance.
		instance = this;
	}

	@Override
	public void onResume() {
		super.onResume();
		instance = this;
		activity = getActivity();
	}

	private Activity host() {
		// Falls back to the activity the last fragment attached to, so calls made after detaching
		// still find a host; null if none ever attached.
		return getActivity() != null ? getActivity() : activity;
	}

	/**
	 * Absorbs clicks on views that have no handler of their own.
	 */
	@Override
	public void onClick(View v) {
	}

	/**
	 * Replaces the fragment in containerId; with addToBackStack the entry is named by tag, so
	 * removeFragmentWithAnimation(tag) takes it off again. stackName is not used.
	 */
	public void replaceFragment(int containerId, String tag, String stackName, Fragment fragment,
			int enter, int exit, int popEnter, int popExit, boolean addToBackStack,
			boolean commitAllowingStateLoss) {
		((AvidBaseActivity) host()).replaceFragment(containerId, tag, stackName, fragment, enter, exit,
				popEnter, popExit, addToBackStack, commitAllowingStateLoss);
	}

	/**
	 * Pops the back stack entry named tag and everything above it; nothing when it is absent.
	 */
	public void removeFragmentWithAnimation(String tag) {
		Activity a = host();
		// Nothing is popped while the activity is finishing.
		if (a != null && !a.isFinishing()) {
			// POP_BACK_STACK_INCLUSIVE removes the named entry too, along with everything above
			// it.
			a.getFragmentManager().popBackStack(tag, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}
	}

	public void showToast(String msg) {
		Toast.makeText(host(), msg, Toast.LENGTH_SHORT).show();
	}

	public void showProgressBarApi(String tag) {
		((AvidBaseActivity) host()).showProgressBarApiBase(tag);
	}

	public void hideProgressBarApi() {
		if (host() != null) {
			((AvidBaseActivity) host()).hideProgressBarApiBase();
		}
	}

	public void showProgressBar() {
		// A null tag.
		showProgressBarApi(null);
	}

	public void hideProgressBar() {
		hideProgressBarApi();
	}

	public void hideSoftKeyboard() {
		if (host() != null) {
			((AvidBaseActivity) host()).hideSoftKeyboard();
		}
	}

	public void hideSoftKeyboard(View v) {
		InputMethodManager imm = (InputMethodManager) host().getSystemService(Context.INPUT_METHOD_SERVICE);
		// v must be attached, because its window token names the window.
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}

	public void showSoftKeyBoard(View v) {
		// Focus first: the input method opens only for a view that has focus.
		v.requestFocus();
		InputMethodManager imm = (InputMethodManager) host().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
	}

	public void openKeyboardResize() {
		host().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
	}

	/**
	 * Whether the main screen should offer the create-account pop-up now: only for an active
	 * profile that has no phone yet, and only as often as CreateAccPromptUtil allows.
	 */
	public boolean isPopToBeShown() {
		// Short-circuits, so CreateAccPromptUtil is asked only when the other three conditions
		// hold.
		return PreferenceKeeper.isProfileActivate()
				&& PreferenceKeeper.getProfile().getPhone() == null
				&& host() instanceof AvidFragmentBaseActivity
				&& CreateAccPromptUtil.isPopUpShow(host());
	}

	/**
	 * True with an active profile; otherwise opens profile creation and returns false.
	 */
	public boolean isUserProfileActive() {
		if (PreferenceKeeper.isProfileActivate()) {
			return true;
		}
		// Opening the creation screen is a side effect; callers should stop what they were doing
		// on false.
		createProfileFragment();
		return false;
	}

	public void openFragmentSubscription() {
		// The tag names the back stack entry, so
		// removeFragmentWithAnimation("PREMIUM_SUB_DIALOG_FRAGMENT") closes it.
		replaceFragment(R.id.activity_avid_base_no_footer_second_layout, "PREMIUM_SUB_DIALOG_FRAGMENT", "",
				new PremiumSubDialogFragment(), R.anim.animation_up, R.anim.animation_down,
				R.anim.animation_up, R.anim.animation_down, true, false);
	}

	/**
	 * Opens profile creation over the main screen; when it completes the current tab is shown
	 * again for the new profile.
	 */
	public void createProfileFragment() {
		// Does nothing outside the main activity.
		if (!(host() instanceof AvidFragmentBaseActivity)) {
			return;
		}
		final AvidFragmentBaseActivity mainActivity = (AvidFragmentBaseActivity) host();
		ICreateProfileIHelper helper = new ICreateProfileIHelper() {
			@Override
			public void completed() {
				// previousPosition is read when creation completes, not when the screen opens.
				mainActivity.onBottomIconClick(AvidFragmentBaseActivity.previousPosition);
			}
		};
		// No transition animations; "S1" is the unused stack name.
		replaceFragment(R.id.activity_avid_base_no_footer, "CREATE_PROFILE_FRAGMENT", "S1",
				getCreateProfileFragment(0, 0, helper), 0, 0, 0, 0, true, false);
	}

	public UserProfileFragment getUserProfileFragmentInstance(StateChangeListenerIHelper listener,
			String userId, int maxHeight, int defaultDrawerHeight, boolean isHalfAnimationRequired) {
		UserProfileFragment fragment = new UserProfileFragment();
		Bundle b = new Bundle();
		// The listener travels as a Parcelable under "stateChangeListener"; the fragment reads
		// each value back by these keys.
		b.putParcelable("stateChangeListener", listener);
		b.putString("userId", userId);
		b.putInt("maxHeight", maxHeight);
		b.putInt("defaultDrawerHeight", defaultDrawerHeight);
		fragment.setArguments(b);
		// Set on the instance, not in the arguments, so a fragment the system recreates does not
		// get it back.
		fragment.isHalfAnimationRequired(isHalfAnimationRequired);
		return fragment;
	}

	public ChatMessageFragment getChatMessageFragmentInstance(String appRoomId) {
		ChatMessageFragment fragment = new ChatMessageFragment();
		Bundle b = new Bundle();
		b.putString("appRoomId", appRoomId);
		fragment.setArguments(b);
		return fragment;
	}

	public CapturedCameraFragment getCaptureCameraFragmentInstance(ImageVideoDataIHelper helper,
			int containerId, boolean isSplashActivity, boolean isPrivateLib, boolean isFromChat) {
		CapturedCameraFragment fragment = new CapturedCameraFragment();
		Bundle b = new Bundle();
		b.putParcelable("ImageVideoData", helper);
		b.putInt("ID", containerId);
		b.putBoolean("isSplashActivity", isSplashActivity);
		b.putBoolean("isPrivateLib", isPrivateLib);
		b.putBoolean("isFromChat", isFromChat);
		fragment.setArguments(b);
		return fragment;
	}

	public SelfDesUIFragment getSelfDesUIFragmentInstance(boolean isFromChat, boolean isPrivate,
			String filePath, boolean isImage, SelfDesIHelper helper) {
		SelfDesUIFragment fragment = new SelfDesUIFragment();
		Bundle b = new Bundle();
		b.putParcelable("iSelfDes", helper);
		b.putBoolean("isImage", isImage);
		b.putString("filePath", filePath);
		b.putBoolean("isFromChat", isFromChat);
		b.putBoolean("isPrivate", isPrivate);
		fragment.setArguments(b);
		return fragment;
	}

	/**
	 * The two ints are the enter and exit animations of the creation screen's camera sheet.
	 */
	public CreateProfileFragment getCreateProfileFragment(int enter, int exit, ICreateProfileIHelper helper) {
		CreateProfileFragment fragment = new CreateProfileFragment();
		Bundle b = new Bundle();
		b.putParcelable("iCreateProfile", helper);
		b.putInt("enter", enter);
		b.putInt("exit", exit);
		fragment.setArguments(b);
		return fragment;
	}

	public String getVersionCode() {
		try {
			PackageInfo info = host().getPackageManager().getPackageInfo(host().getPackageName(), 0);
			// The version name followed by the version code in parentheses.
			return info.versionName + " (" + info.versionCode + ")";
		} catch (Exception e) {
			// Any failure gives an empty string.
			return "";
		}
	}

	public void showSettingsScreen() {
		// Set before leaving for the system settings screen, so the base activity can tell this
		// return apart.
		AvidBaseActivity.skipPasscode = true;
		startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
	}

	/**
	 * Override to ask the user to switch location on; called when no provider is enabled.
	 */
	public void showLocationAlertDialog() {
	}

	/**
	 * True when a location provider is on; otherwise shows the location dialog and returns false.
	 */
	public boolean checkAndManageLocationHandler() {
		LocationManager lm = (LocationManager) host().getSystemService(Context.LOCATION_SERVICE);
		// Either GPS or network is enough.
		if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
				|| lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			return true;
		}
		// The default does nothing, so a screen that does not override it just gets false.
		showLocationAlertDialog();
		return false;
	}

	public Boolean checkPlayServices() {
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(host());
		if (resultCode != ConnectionResult.SUCCESS) {
			// A dialog appears only for errors the user can resolve; the result is false either
			// way.
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				GooglePlayServicesUtil.getErrorDialog(resultCode, host(), PLAY_SERVICES_RESOLUTION_REQUEST).show();
			}
			return false;
		}
		return true;
	}

	/**
	 * Screens with a filter drawer of their own return true.
	 */
	public boolean isFilterDrawerMode() {
		// The default is false.
		return false;
	}
}
