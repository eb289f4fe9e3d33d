/*
 * Runs a fragment screen that collects a mobile number and an email address, keeps the number
 * prefixed with "+", switches the country flag as a dialling code is typed or picked, and on
 * confirmation validates the number and sends an add-contact request. The arguments read in
 * onCreate decide whether some layout parts are shown and which container the country picker
 * replaces. The host activity captured in onAttach supplies the keyboard, toast, default-flag and
 * resource-id helpers. Results, cancel, claim-code taps and detach are all reported to the
 * AddContactListener taken from the arguments.
 */
package com.garlador.aviddev.subfragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.garlador.aviddev.R;
import com.garlador.aviddev.activity.AvidBaseActivity;
import com.garlador.aviddev.api.output.ErrorObject;
import com.garlador.aviddev.fragment.AvidBaseFragment;
import com.garlador.aviddev.fragment.helper.CountryPickerListenerIHelper;
import com.garlador.aviddev.httpClient.AppRequestBuilder;
import com.garlador.aviddev.httpClient.AppResponseListener;
import com.garlador.aviddev.httpClient.AppRestClient;
import com.garlador.aviddev.intrface.AddContactListener;
import com.garlador.aviddev.util.AppUtil;
import com.garlador.aviddev.util.CountryCodeMap;
import com.garlador.aviddev.util.Logger;
import com.garlador.aviddev.util.Validator;
import com.garlador.aviddev.util.view.CustomEditText;
import com.garlador.aviddev.view.CustomTextView;

import java.util.Locale;

@SuppressLint("ValidFragment")
public class HaveAccountFragment extends AvidBaseFragment {
	/**
	 * Tags the progress bar and is used to cancel earlier in-flight requests before each new send.
	 */
	private static final String API_TAG = "HaveAccountFragment";
	private AvidBaseActivity activity;
	private AddContactListener addContactListener;
	private View rootView;
	private CustomEditText mobileNoEditText;
	private CustomEditText emailAddressEditText;
	private ImageView countryImageView;
	private CountryCodeMap countryCodeMap;
	/**
	 * Stays 0 until a flag is resolved; onResume reapplies any non-zero value so the chosen flag
	 * shows again after returning from the country picker.
	 */
	private int currentFlagId;
	private boolean isFromSplashScreen;
	private boolean isSetting;
	/**
	 * Set in initViewControls to the splash container or the base no-footer container, depending
	 * on where the screen was opened from.
	 */
	private int containerId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle b = getArguments();
		if (b != null) {
			// The button handlers and onDetach call this listener with no null check, so the
			// arguments must supply it.
			addContactListener = b.getParcelable("addContactListener");
			isFromSplashScreen = b.getBoolean("isFromSplashScreen");
			isSetting = b.getBoolean("isSetting");
		}

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast requires the host to be an AvidBaseActivity and throws ClassCastException
		// otherwise.
		this.activity = (AvidBaseActivity) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		openKeyboardResize();

		rootView = inflater.inflate(R.layout.layout_mobile_verification, container, false);

		// Must run after rootView is assigned, because it looks up its views there; it also
		// creates mobileNoEditText before onViewCreated sets its filters.
		initViewControls();

		return rootView;

	}

	@Override
	public boolean onBackPressed() {
		return false;
	}

	@Override
	public void onDetach() {
		// The listener is told before the base class finishes detaching.
		addContactListener.onDetachCalled();
		super.onDetach();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mobileNoEditText.setFilters(AppUtil.getEdittextFilters());

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

	}

	private void initViewControls() {
		countryCodeMap = new CountryCodeMap();

		// The have-account section is visible only in settings mode.
		if (isSetting)
			rootView.findViewById(R.id.ll_have_account).setVisibility(View.VISIBLE);
		else
			rootView.findViewById(R.id.ll_have_account).setVisibility(View.GONE);
		// Initiating Views
		emailAddressEditText = (CustomEditText) rootView
				.findViewById(R.id.layout_create_new_profile_email_address_editText);
		countryImageView = (ImageView) rootView.findViewById(R.id.layout_create_new_profile_country_imageview);
		mobileNoEditText = (CustomEditText) rootView
				.findViewById(R.id.layout_create_new_profile_mobile_number_editText);
		// Runs before the text watcher below is attached, so any default text set here skips the
		// flag lookup in onTextChanged.
		activity.setDefaultCountryCodeAndFlag(countryImageView, mobileNoEditText);

		ImageView yesImageView = (ImageView) rootView.findViewById(R.id.layout_mobile_verification_yes_button);
		ImageView noImageView = (ImageView) rootView.findViewById(R.id.layout_mobile_verification_no_button);
		CustomTextView claimCodeTextView = (CustomTextView) rootView
				.findViewById(R.id.layout_mobile_verification_footer_text);
		RelativeLayout rl_mobile_verification_root = (RelativeLayout) rootView
				.findViewById(R.id.rl_mobile_verification_root);

		if (isFromSplashScreen)
			containerId = R.id.activity_spalsh_fragment_layout;
		else {
			// Outside the splash flow, the claim-code footer is hidden.
			claimCodeTextView.setVisibility(View.GONE);
			containerId = R.id.activity_avid_base_no_footer;
		}
		// Setting On Click Listeners

		countryImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CountryPickerListenerIHelper countryPickerListenerIHelper = new CountryPickerListenerIHelper() {

					@Override
					public void onSelectCountry(String name, String phoneCode, String code) {

						// Pops the picker first, then applies the flag and replaces the field with
						// "+" and the dialling code, placing the cursor at the end for the local
						// digits.
						activity.onBackPressed();
						String drawableName = "flag_" + code.toLowerCase(Locale.ENGLISH);
						currentFlagId = ((AvidBaseActivity) getActivity()).getResId(drawableName);
						countryImageView.setImageResource(((AvidBaseActivity) getActivity()).getResId(drawableName));
						mobileNoEditText.setText("+" + phoneCode);
						mobileNoEditText.requestFocus();
						mobileNoEditText.setSelection(mobileNoEditText.getText().length());
					}
				};
				CountrySelectorFragment countrySelectorFragment = new CountrySelectorFragment();
				Bundle b = new Bundle();
				b.putParcelable("listener", countryPickerListenerIHelper);

				countrySelectorFragment.setArguments(b);

				replaceFragment(containerId, "country", "S", countrySelectorFragment,
						R.anim.country_selector_flip_right_in, R.anim.country_selector_flip_right_out,
						R.anim.country_selector_flip_left_in, R.anim.country_selector_flip_left_out, true, false);
			}

		});

		rl_mobile_verification_root.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				activity.hideSoftKeyboard();

			}
		});

		mobileNoEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String input = s.toString();
				boolean found = false;
				// The found flag limits this loop to a single pass. It acts only on an insertion
				// (count > 0) at index 1 to 4, and looks up the text between "+" and the inserted
				// character. For example, typing "4" after "+4" gives start 2 and input "+44", so
				// the prefix is "44".
				while (start > 0 && start <= 4 && !found && count > 0) {
					found = true;
					changeCountryFlag(input.substring(1, start + 1));
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Restores a missing leading "+". For example, "44" becomes "+44" with the cursor
				// at index 1. The setText call re-enters this watcher, but the new text starts
				// with "+", so it does not repeat.
				String textString = mobileNoEditText.getText().toString();
				if (!textString.startsWith("+")) {
					mobileNoEditText.setText("+" + textString);
					mobileNoEditText.setSelection(1);
				}
			}
		});
		yesImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.hideSoftKeyboard();

				// The cleaned number is what is validated and sent, while the log line and the
				// success callback use the raw trimmed field text.
				String number = getCorrectNumber(mobileNoEditText.getText().toString().trim());
				// checkMobileNumber returns true for an invalid number, so the request is sent
				// only when it returns false.
				if (!checkMobileNumber(number)) {
					showProgressBarApi(API_TAG);
					// Cancelling by tag keeps repeated taps from leaving several add-contact
					// requests in flight.
					AppRestClient.getClient().cancelAll(API_TAG);
					Logger.INFO("phone", "number sent=" + mobileNoEditText.getText().toString().trim());
					AppRestClient.getClient()
							.sendRequest(AppRequestBuilder.addContact(number,
									emailAddressEditText.getText().toString(),
									new AppResponseListener<String>(String.class, getActivity()) {

										@Override
										public void onSuccess(String response, Long serverTime) {
											hideProgressBarApi();
											addContactListener.success(mobileNoEditText.getText().toString().trim(),
													emailAddressEditText.getText().toString());
										}

										@Override
										public void onError(ErrorObject error) {
											hideProgressBarApi();
											addContactListener.failed();
											activity.showToast(error.getErrorMessage());

										}
									}), API_TAG);
				}

			}
		});

		noImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.hideSoftKeyboard();

				addContactListener.canceled();
			}
		});
		claimCodeTextView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				addContactListener.claimCodeClicked();

			}
		});
	}

	/**
	 * Returns true when the number is invalid and shows the toast in that case. Any input shorter
	 * than two characters fails, such as "+" alone.
	 */
	boolean checkMobileNumber(String mobileNumber) {
		boolean ret = false;
		if (mobileNumber.length() < 2
				|| !Validator.isValidMobileNumber(mobileNumber)) {
			activity.showToast(activity.getResources().getString(R.string.msg_create_account_mobile_number));
			ret = true;
		}
		return ret;
	}

	private String getCorrectNumber(String number) {

		// Removes runs of hyphens first and then whitespace. For example, "+1 555-0100" becomes
		// "+15550100".
		String mNumber = number.replaceAll("\\-+", "");
		Logger.INFO("phone", "new number=" + mNumber.replaceAll("\\s+", ""));
		return mNumber.replaceAll("\\s+", "");
	}

	private void changeCountryFlag(String prefix) {
		// A prefix with no entry in the map leaves the current flag and currentFlagId unchanged.
		// Otherwise the drawable name is built from the lower-cased code, so "GB" becomes
		// "flag_gb".
		String code = countryCodeMap.getFlagCodeMap().get(prefix);
		if (code != null) {
			String drawableName = "flag_" + code.toLowerCase(Locale.ENGLISH);
			currentFlagId = ((AvidBaseActivity) getActivity()).getResId(drawableName);
			countryImageView.setImageResource(((AvidBaseActivity) getActivity()).getResId(drawableName));

		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reapplies the flag only when one was resolved during this fragment's life.
		if (currentFlagId != 0)
			countryImageView.setImageResource(currentFlagId);
	}

}
