package com.garlador.aviddev.activity;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.garlador.aviddev.R;
import com.garlador.aviddev.runnable.AppWentToBackground;
import com.garlador.aviddev.util.CountryCodeMap;
import com.garlador.aviddev.view.CustomLoaderView;

import java.lang.reflect.Field;
import java.util.Locale;
import java.util.Map;

/**
 * Base of every activity: toasts, the API loader, the soft keyboard, country flags and the
 * foreground/background bookkeeping (AvidMediaApplication's transition timer, AppWentToBackground).
 */
public abstract class AvidBaseActivity extends Activity implements View.OnClickListener {

	/**
	 * Set before leaving for another app (browser, camera, settings) so the return is not
	 * treated as a fresh start; cleared on every resume.
	 */
	public static boolean skipPasscode;

	public static Animation fadeInAnimation;
	public static Animation fadeoutAnimation;

	/**
	 * Shared by all activities, so the next activity's onResume can cancel the background work
	 * the previous one's onPause posted.
	 */
	private static final Handler backgroundHandler = new Handler(Looper.getMainLooper());
	private static Runnable wentToBackground;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Reloaded on every create, so the static fields hold the animations of the activity
		// created last.
		fadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.fadein);
		fadeoutAnimation = AnimationUtils.loadAnimation(this, R.anim.fadeout);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Cancels the runnable posted by the previous activity's onPause. Both run on the main
		// looper, so a resume within 2000 ms always wins.
		if (wentToBackground != null) {
			backgroundHandler.removeCallbacks(wentToBackground);
			wentToBackground = null;
		}
		AvidMediaApplication app = AvidMediaApplication.get();
		if (app != null) {
			// The background flag is read before the transition timer is stopped.
			if (app.wasInBackground) {
				AppWentToBackground.appNowInForeground();
			}
			app.stopActivityTransitionTimer();
		}
		// Cleared on every resume, so the flag covers only one trip to another app.
		skipPasscode = false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		AvidMediaApplication app = AvidMediaApplication.get();
		if (app != null) {
			app.startActivityTransitionTimer();
		}
		// Runs only if no activity of the app resumes within the transition time.
		wentToBackground = new AppWentToBackground(this);
		// The 2000 ms must cover the gap between one activity's onPause and the next one's
		// onResume. A shorter delay would report the app as gone to the background during ordinary
		// navigation between its own screens.
		backgroundHandler.postDelayed(wentToBackground, 2000);
	}

	public void showToast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Shows the shared loader over this activity. Requests under the tag are cancelled when it is
	 * hidden again.
	 */
	public void showProgressBarApiBase(String tag) {
		CustomLoaderView loader = CustomLoaderView.getInstance(this);
		if (loader == null) {
			return;
		}
		// When the loader is not already in this activity's content view, it is first detached
		// from its old parent. A view that still has a parent cannot be added again.
		if (loader.getParent() != getWindow().getDecorView().findViewById(android.R.id.content)) {
			if (loader.getParent() != null) {
				((ViewGroup) loader.getParent()).removeView(loader);
			}
			addContentView(loader, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
		}
		// The tag is passed on so that hiding the loader cancels the requests filed under it.
		loader.showView(tag);
	}

	public void hideProgressBarApiBase() {
		CustomLoaderView loader = CustomLoaderView.getInstance(this);
		if (loader != null && loader.getParent() != null && loader.isVisible()) {
			loader.hideView();
		}
	}

	public void hideProgressBar() {
		hideProgressBarApiBase();
	}

	public void hideSoftKeyboard() {
		View focus = getCurrentFocus();
		if (focus != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
		}
	}

	/**
	 * Drawable id by name, e.g. "flag_us"; 0 when there is no such drawable.
	 */
	public int getResId(String drawableName) {
		try {
			// Reads the generated R.drawable field by reflection, so the name must match a
			// drawable exactly. Any failure, including a null name, gives 0.
			Field field = R.drawable.class.getField(drawableName);
			return field.getInt(null);
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Puts "+<dialling code>" of the device's country into the phone field and its flag into the
	 * image; the United States when the country has no code.
	 */
	public void setDefaultCountryCodeAndFlag(ImageView flagImageView, EditText phoneEditText) {
		// Locale.ENGLISH keeps lowercasing independent of the device language; a Turkish locale
		// would turn "I" into a dotless "ı". A locale with no country gives "", which matches
		// nothing and falls back to the US.
		String iso = Locale.getDefault().getCountry().toLowerCase(Locale.ENGLISH);
		String dialCode = null;
		// This is a reverse lookup: the map is keyed by dialling code and its values are ISO
		// codes. The first matching entry in iteration order wins.
		for (Map.Entry<String, String> entry : new CountryCodeMap().getFlagCodeMap().entrySet()) {
			if (entry.getValue().equals(iso)) {
				dialCode = entry.getKey();
				break;
			}
		}
		if (dialCode == null) {
			iso = "us";
			dialCode = "1";
		}
		phoneEditText.setText("+" + dialCode);
		flagImageView.setImageResource(getResId("flag_" + iso));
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
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		transaction.setCustomAnimations(enter, exit, popEnter, popExit);
		transaction.replace(containerId, fragment, tag);
		if (addToBackStack) {
			transaction.addToBackStack(tag);
		}
		if (commitAllowingStateLoss) {
			// Allowed after onSaveInstanceState without throwing, but the change can be lost if
			// the activity is restored.
			transaction.commitAllowingStateLoss();
		} else {
			transaction.commit();
		}
	}
}
