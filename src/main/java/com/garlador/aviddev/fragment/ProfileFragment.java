/*
 * Shows the stored profile for editing and sends each tap to a local setting, a server request or
 * another screen. onCreateView reads the stored profile once into working fields (metaData, dob).
 * The attribute rows and the date picker change those fields in place. saveProfile sends them and
 * copies them into the stored profile only after the server reports success. Hot and
 * do-not-disturb are sent at once on each tap, and the checkbox is put back if the request fails.
 * Taps other than distance units, hand, About, help reset and log out do nothing unless
 * isUserProfileActive() returns true.
 */
package com.garlador.aviddev.fragment;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garlador.aviddev.R;
import com.garlador.aviddev.activity.AvidBaseActivity;
import com.garlador.aviddev.activity.SplashActivity;
import com.garlador.aviddev.api.output.ErrorObject;
import com.garlador.aviddev.channel.ChannelSubscriber;
import com.garlador.aviddev.db.AvidDBHelper;
import com.garlador.aviddev.db.model.Profile;
import com.garlador.aviddev.fragment.helper.AddContactListenerIHelper;
import com.garlador.aviddev.fragment.helper.IVerifyCreateAccountIHelper;
import com.garlador.aviddev.fragment.helper.ImageVideoDataIHelper;
import com.garlador.aviddev.fragment.helper.ProfileFragmentHelper;
import com.garlador.aviddev.httpClient.AppRequestBuilder;
import com.garlador.aviddev.httpClient.AppResponseListener;
import com.garlador.aviddev.httpClient.AppRestClient;
import com.garlador.aviddev.intrface.OnHotIconClick;
import com.garlador.aviddev.model.bo.CapturedData;
import com.garlador.aviddev.model.bo.MetaData;
import com.garlador.aviddev.notification.NotificationBuilder;
import com.garlador.aviddev.subfragment.AboutFragment;
import com.garlador.aviddev.subfragment.BlockedUserFragment;
import com.garlador.aviddev.subfragment.ConfirmFlameToggleFragment;
import com.garlador.aviddev.subfragment.HaveAccountFragment;
import com.garlador.aviddev.subfragment.MobileVerificationFragment;
import com.garlador.aviddev.subfragment.PremiumSubSeeAllPlansFragment;
import com.garlador.aviddev.subfragment.PrivateLibFragment;
import com.garlador.aviddev.util.BedgeUtil;
import com.garlador.aviddev.util.PreferenceKeeper;
import com.garlador.aviddev.view.AppImageView;

import java.lang.reflect.Field;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * The my-profile tab: name, date of birth, tag line and attributes (editMyProfile), the primary
 * photo or video, hot, do-not-disturb, display settings, private library, blocked users,
 * subscription, phone number, help screens, About, log out and deactivation.
 */
public class ProfileFragment extends AvidBaseFragment {

	/**
	 * Label passed with each request and progress-bar call this class makes.
	 */
	private static final String API_TAG = "ProfileFragment";

	/**
	 * Receives the new selection of one profile attribute.
	 */
	public interface SelectionChangeListener {
		/**
		 * addSelector passes a new list on every change, so the receiver may keep it. In a
		 * multi-choice row the list is empty when every choice was unticked.
		 */
		void onSelectionChanged(ArrayList<String> selected);
	}

	/**
	 * Root of the inflated layout. initViewControls and addMetaDataSelectors look their views up
	 * from it, so it must be set first.
	 */
	private View view;
	/**
	 * Stored profile as read when the view was created; it is used only to fill the controls.
	 */
	private Profile profile;
	/**
	 * Working attribute values. Selector rows write into it at once and saveProfile sends it. It
	 * falls back to an empty MetaData when the profile has none.
	 */
	private MetaData metaData;
	/**
	 * Date of birth in epoch milliseconds, or null when unset. pickDob replaces it and saveProfile
	 * sends it.
	 */
	private Long dob;

	private AppImageView primaryImageView;
	private EditText nameEditText;
	private TextView dobTextView;
	private EditText tagLineEditText;
	private CheckBox hotCheckBox;
	private CheckBox dndCheckBox;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_profile, container, false);
		profile = PreferenceKeeper.getProfile();
		metaData = profile.getMetaData() != null ? profile.getMetaData() : new MetaData();
		dob = profile.getDob();
		initViewControls();
		isUserProfileActive();
		return view;
	}

	private void initViewControls() {
		primaryImageView = (AppImageView) view.findViewById(R.id.profile_image);
		nameEditText = (EditText) view.findViewById(R.id.profile_name_edittext);
		dobTextView = (TextView) view.findViewById(R.id.profile_dob_textview);
		tagLineEditText = (EditText) view.findViewById(R.id.profile_tag_line_edittext);
		hotCheckBox = (CheckBox) view.findViewById(R.id.profile_hot_checkbox);
		dndCheckBox = (CheckBox) view.findViewById(R.id.profile_dnd_checkbox);
		CheckBox milesCheckBox = (CheckBox) view.findViewById(R.id.profile_distance_miles_checkbox);
		CheckBox leftHandCheckBox = (CheckBox) view.findViewById(R.id.profile_left_hand_checkbox);

		primaryImageView.setImage(profile.getPrimaryMedia(), R.drawable.user_image);
		nameEditText.setText(profile.getName());
		showDob();
		tagLineEditText.setText(profile.getSm());
		// Boolean.TRUE.equals treats a null flag as unchecked.
		hotCheckBox.setChecked(Boolean.TRUE.equals(profile.getHot()));
		dndCheckBox.setChecked(Boolean.TRUE.equals(profile.getDnd()));
		// These two boxes reflect device preferences, not profile fields, and onClick saves them
		// without a server call.
		milesCheckBox.setChecked(PreferenceKeeper.getInstance().isDistanceInMiles());
		leftHandCheckBox.setChecked(PreferenceKeeper.getInstance().isLeftHandPrefrence());
		addMetaDataSelectors();

		// Every clickable control shares onClick, which tells them apart by view id.
		primaryImageView.setOnClickListener(this);
		dobTextView.setOnClickListener(this);
		hotCheckBox.setOnClickListener(this);
		dndCheckBox.setOnClickListener(this);
		milesCheckBox.setOnClickListener(this);
		leftHandCheckBox.setOnClickListener(this);
		view.findViewById(R.id.profile_save_textview).setOnClickListener(this);
		view.findViewById(R.id.profile_private_photos_textview).setOnClickListener(this);
		view.findViewById(R.id.profile_blocked_users_textview).setOnClickListener(this);
		view.findViewById(R.id.profile_subscription_textview).setOnClickListener(this);
		view.findViewById(R.id.profile_link_account_textview).setOnClickListener(this);
		view.findViewById(R.id.profile_reset_help_textview).setOnClickListener(this);
		view.findViewById(R.id.profile_about_textview).setOnClickListener(this);
		view.findViewById(R.id.profile_logout_textview).setOnClickListener(this);
		view.findViewById(R.id.profile_delete_account_textview).setOnClickListener(this);
	}

	/**
	 * One row per attribute; persona, role, out to and up for take several values, the others one.
	 */
	private void addMetaDataSelectors() {
		LinearLayout container = (LinearLayout) view.findViewById(R.id.profile_attributes_layout);
		for (int i = 0; i < ProfileFragmentHelper.KEYS.length; i++) {
			try {
				// Each key must name a declared MetaData field. Otherwise getDeclaredField throws,
				// and the catch below skips only that row.
				final Field field = MetaData.class.getDeclaredField(ProfileFragmentHelper.KEYS[i]);
				field.setAccessible(true);
				// A String field holds one value. Any other field type is treated as a list of
				// strings and gets a multi-choice row.
				final boolean multiple = field.getType() != String.class;
				Object value = field.get(metaData);
				List<String> selected = new ArrayList<String>();
				// A null field leaves the selection empty.
				if (value instanceof String) {
					selected.add((String) value);
				} else if (value != null) {
					selected.addAll((List<String>) value);
				}
				ProfileFragmentHelper.addSelector(getActivity(), container, i, selected, multiple,
						new SelectionChangeListener() {
							@Override
							public void onSelectionChanged(ArrayList<String> values) {
								try {
									// Writes straight into metaData. A list field gets the whole
									// new list; a String field gets the first value, or null when
									// the list is empty.
									field.set(metaData, multiple ? values : (values.isEmpty() ? null : values.get(0)));
								} catch (IllegalAccessException e) {
									e.printStackTrace();
								}
							}
						});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void showDob() {
		// Uses the device locale's default date style; an unset dob shows as blank.
		dobTextView.setText(dob == null ? "" : DateFormat.getDateInstance().format(new Date(dob)));
	}

	@Override
	public void onClick(View v) {
		// First switch: actions allowed even when the profile is not active. Each one returns, so
		// the check below is skipped.
		switch (v.getId()) {
		case R.id.profile_distance_miles_checkbox:
			PreferenceKeeper.setDistancePrefrence(((CheckBox) v).isChecked());
			return;
		case R.id.profile_left_hand_checkbox:
			PreferenceKeeper.setHandPrefrence(((CheckBox) v).isChecked());
			return;
		case R.id.profile_about_textview:
			replaceFragment(R.id.base_fragment_body_layout, "ABOUT_FRAGMENT", "", new AboutFragment(), 0, 0, 0, 0, true, false);
			return;
		case R.id.profile_reset_help_textview:
			PreferenceKeeper.getInstance().resetAllHelpScreens();
			showToast("Help screens will show again.");
			return;
		case R.id.profile_logout_textview:
			logout();
			return;
		}
		// By the time onClick runs, a CheckBox has already toggled itself. Flipping it back undoes
		// the tap when the profile is not active.
		if (!isUserProfileActive()) {
			if (v instanceof CheckBox) {
				((CheckBox) v).setChecked(!((CheckBox) v).isChecked());
			}
			return;
		}
		switch (v.getId()) {
		case R.id.profile_image:
			openCapturedCameraFragment();
			break;
		case R.id.profile_dob_textview:
			pickDob();
			break;
		case R.id.profile_save_textview:
			saveProfile();
			break;
		case R.id.profile_hot_checkbox:
			onHotClick();
			break;
		case R.id.profile_dnd_checkbox:
			setDnd(dndCheckBox.isChecked());
			break;
		case R.id.profile_private_photos_textview:
			replaceFragment(R.id.base_fragment_body_layout, "PRIVATE_LIB_FRAGMENT", "", new PrivateLibFragment(),
					R.anim.animation_up, R.anim.animation_down, R.anim.animation_up, R.anim.animation_down, true, false);
			break;
		case R.id.profile_blocked_users_textview:
			replaceFragment(R.id.base_fragment_body_layout, "BLOCKED_USER_FRAGMENT", "", new BlockedUserFragment(),
					0, 0, 0, 0, true, false);
			break;
		case R.id.profile_subscription_textview:
			// Reads the stored profile at tap time rather than the copy taken in onCreateView.
			// Premium users see their current plan; others see the list of plans.
			if (Boolean.TRUE.equals(PreferenceKeeper.getProfile().getPm())) {
				ProfileFragmentHelper.openUserCart(this);
			} else {
				replaceFragment(R.id.base_fragment_body_layout, "PREMIUM_SUB_SEE_APP_PLANS_FRAGMENT", "",
						new PremiumSubSeeAllPlansFragment(), 0, 0, 0, 0, true, false);
			}
			break;
		case R.id.profile_link_account_textview:
			openAddPhone();
			break;
		case R.id.profile_delete_account_textview:
			confirmDeactivate();
			break;
		}
	}

	private void openCapturedCameraFragment() {
		ImageVideoDataIHelper helper = new ImageVideoDataIHelper() {
			@Override
			public void onDataReceive(CapturedData capturedData, int index) {
				// Ignores an empty capture and any result that arrives after the fragment has left
				// its activity.
				if (capturedData != null && getActivity() != null) {
					ProfileFragmentHelper.uploadPrimaryMedia((AvidBaseActivity) getActivity(), capturedData,
							primaryImageView);
				}
			}
		};
		replaceFragment(R.id.activity_avid_base_no_footer_second_layout, "CHAT_MESSAGE_CAMERA_FRAGMENT", "",
				getCaptureCameraFragmentInstance(helper, R.id.activity_avid_base_no_footer_second_layout, true,
						false, false), R.anim.animation_up, R.anim.animation_down, R.anim.animation_up,
				R.anim.animation_down, true, false);
	}

	private void pickDob() {
		// The picker opens on the stored date, or on today's date 18 years back when none is set.
		Calendar calendar = Calendar.getInstance();
		if (dob != null) {
			calendar.setTimeInMillis(dob);
		} else {
			calendar.add(Calendar.YEAR, -18);
		}
		new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker picker, int year, int month, int day) {
				Calendar picked = Calendar.getInstance();
				// clear() zeroes the time fields, so dob becomes local midnight of the picked day.
				// Month is 0-based as in Calendar, e.g. 1990, 0, 15 gives January 15, 1990.
				picked.clear();
				picked.set(year, month, day);
				dob = picked.getTimeInMillis();
				showDob();
			}
		}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
	}

	/**
	 * Sends name, date of birth, tag line and attributes; they are stored once the server has
	 * them.
	 */
	private void saveProfile() {
		hideSoftKeyboard();
		// A fresh Profile carries only the edited fields to the request; name and tag line are
		// trimmed.
		final Profile edit = new Profile();
		edit.setName(nameEditText.getText().toString().trim());
		edit.setDob(dob);
		edit.setSm(tagLineEditText.getText().toString().trim());
		edit.setMetaData(metaData);
		showProgressBarApi(API_TAG);
		AppRestClient.getClient().sendRequest(AppRequestBuilder.editMyProfile(edit,
				new AppResponseListener<String>(String.class, getActivity()) {
					@Override
					public void onSuccess(String response, Long serverTime) {
						hideProgressBarApi();
						// The sent values are copied into the stored profile only after the server
						// accepts them. On error nothing is stored and the edits stay on screen.
						Profile stored = PreferenceKeeper.getProfile();
						stored.setName(edit.getName());
						stored.setDob(edit.getDob());
						stored.setSm(edit.getSm());
						stored.setMetaData(metaData);
						PreferenceKeeper.saveProfile(stored);
						// The metadata is also stored separately as the user's metadata.
						PreferenceKeeper.getInstance().setUserMetaData(metaData);
						showToast("Profile saved.");
					}

					@Override
					public void onError(ErrorObject error) {
						hideProgressBarApi();
						showToast(error.getErrorMessage());
					}
				}), API_TAG);
	}

	/**
	 * Turning hot on asks first unless the user chose not to be asked; turning it off is direct.
	 */
	private void onHotClick() {
		// The box already shows the new state, so unchecked means the user is turning hot off.
		if (!hotCheckBox.isChecked()) {
			setHot(0);
		} else if (!PreferenceKeeper.getInstance().isFlameConfirmationRequire()) {
			setHot(1);
		} else {
			// Hot stays off until the confirmation's tick. The cross leaves it off and sends
			// nothing.
			hotCheckBox.setChecked(false);
			replaceFragment(R.id.activity_avid_base_no_footer, "CONFIRM_FLAME_TOGGLE_FRAGMENT", "S1",
					ConfirmFlameToggleFragment.getInstance(new OnHotIconClick() {
						@Override
						public void isTickClicked() {
							hotCheckBox.setChecked(true);
							setHot(1);
						}

						@Override
						public void isCrossClicked() {
						}
					}), R.anim.animation_up, R.anim.animation_down, R.anim.animation_up, R.anim.animation_down,
					true, false);
		}
	}

	/**
	 * flag is 1 to turn hot on and 0 to turn it off. The stored profile changes only on success.
	 */
	private void setHot(final int flag) {
		AppRestClient.getClient().sendRequest(AppRequestBuilder.getHotUnhot(flag,
				new AppResponseListener<String>(String.class, getActivity()) {
					@Override
					public void onSuccess(String response, Long serverTime) {
						Profile stored = PreferenceKeeper.getProfile();
						stored.setHot(flag == 1);
						PreferenceKeeper.saveProfile(stored);
					}

					@Override
					public void onError(ErrorObject error) {
						// Restores the state before the tap: a failed 1 unchecks the box and a
						// failed 0 checks it.
						hotCheckBox.setChecked(flag != 1);
						showToast(error.getErrorMessage());
					}
				}), API_TAG);
	}

	private void setDnd(final boolean enabled) {
		AppRestClient.getClient().sendRequest(AppRequestBuilder.dndSettigsApi(enabled,
				new AppResponseListener<String>(String.class, getActivity()) {
					@Override
					public void onSuccess(String response, Long serverTime) {
						Profile stored = PreferenceKeeper.getProfile();
						stored.setDnd(enabled);
						PreferenceKeeper.saveProfile(stored);
					}

					@Override
					public void onError(ErrorObject error) {
						// On failure the box goes back to its state before the tap, and the stored
						// profile keeps its old value.
						dndCheckBox.setChecked(!enabled);
						showToast(error.getErrorMessage());
					}
				}), API_TAG);
	}

	/**
	 * Adds a phone number to this account: the number, then its verification code.
	 */
	private void openAddPhone() {
		// Step one: HaveAccountFragment collects the number. Its success opens the verification
		// screen with the same mobile and email.
		AddContactListenerIHelper listener = new AddContactListenerIHelper() {
			@Override
			public void canceled() {
				removeFragmentWithAnimation("HAVE_ACCOUNT_FRAGMENT");
			}

			@Override
			public void success(final String mobile, String email) {
				Bundle b = new Bundle();
				b.putParcelable("verifyCreateAccount", new IVerifyCreateAccountIHelper() {
					@Override
					public void showProcess() {
						showProgressBarApi(API_TAG);
					}

					@Override
					public void canceled() {
						removeFragmentWithAnimation("MOBILE_VERIFICATION_FRAGMENT");
					}

					@Override
					public void success() {
						hideProgressBarApi();
						Profile stored = PreferenceKeeper.getProfile();
						// Stores the number with whitespace and hyphens removed, e.g. "12 34-56"
						// becomes "123456".
						stored.setPhone(mobile.replaceAll("[\\s\\-]+", ""));
						PreferenceKeeper.saveProfile(stored);
						PreferenceKeeper.getInstance().setAccountVerified(true);
						removeFragmentWithAnimation("HAVE_ACCOUNT_FRAGMENT");
						showToast("Phone number added.");
					}
				});
				b.putString("email", email);
				b.putString("mobile", mobile);
				MobileVerificationFragment fragment = new MobileVerificationFragment();
				fragment.setArguments(b);
				replaceFragment(R.id.activity_avid_base_no_footer, "MOBILE_VERIFICATION_FRAGMENT", "", fragment,
						0, 0, 0, 0, true, false);
			}
		};
		Bundle b = new Bundle();
		b.putParcelable("addContactListener", listener);
		b.putBoolean("isFromSplashScreen", false);
		b.putBoolean("isSetting", true);
		HaveAccountFragment fragment = new HaveAccountFragment();
		fragment.setArguments(b);
		replaceFragment(R.id.activity_avid_base_no_footer, "HAVE_ACCOUNT_FRAGMENT", "", fragment, 0, 0, 0, 0, true, false);
	}

	private void confirmDeactivate() {
		// Nothing is sent unless the user taps YES; NO only closes the dialog.
		new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT).setMessage("Deactivate your account?")
				.setPositiveButton("YES", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showProgressBarApi(API_TAG);
						AppRestClient.getClient().sendRequest(AppRequestBuilder.deleteMyAccountApi(
								new AppResponseListener<String>(String.class, getActivity()) {
									@Override
									public void onSuccess(String response, Long serverTime) {
										hideProgressBarApi();
										// Local data is wiped only after the server has confirmed
										// the deactivation.
										logout();
									}

									@Override
									public void onError(ErrorObject error) {
										hideProgressBarApi();
										showToast(error.getErrorMessage());
									}
								}), API_TAG);
					}
				}).setNegativeButton("NO", null).show();
	}

	/**
	 * Clears preferences, PubNub, the database, badge and chat notifications, then returns to
	 * the splash choices (as a session expiry does).
	 */
	private void logout() {
		// The activity is taken once, before any clearing, so every step uses the same context.
		Context context = getActivity();
		PreferenceKeeper.reset();
		ChannelSubscriber.getInstance(context).resetPubnub();
		AvidDBHelper.clearBatabase(context);
		BedgeUtil.clearCount(context);
		BedgeUtil.setBadge(context, 0);
		NotificationBuilder.cancelNotificationForChat(context);
		Intent intent = new Intent(context, SplashActivity.class);
		// NEW_TASK with CLEAR_TASK drops the whole back stack, so back from the splash screen
		// cannot return here.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
	}

	@Override
	public boolean onBackPressed() {
		return false;
	}
}
