/*
 * Collects an SMS code for a phone number given in the fragment arguments and reports progress and
 * outcome through the IVerifyCreateAccount callback from those arguments. onCreate reads the
 * arguments, onAttach keeps the host activity, and onCreateView inflates the layout and wires the
 * controls. On each resend or confirm click, the profile from PreferenceKeeper picks the endpoint.
 * With no profile, or no phone on it, callAddPhoneApi and callVerifyPhone send only the stripped
 * number; otherwise callAddContactApi and callVerifyContact also send the email. All four requests
 * share API_TAG, and each click cancels whatever is still pending under it first.
 */
package com.garlador.aviddev.subfragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.garlador.aviddev.R;
import com.garlador.aviddev.activity.AvidBaseActivity;
import com.garlador.aviddev.api.output.ErrorObject;
import com.garlador.aviddev.db.model.Profile;
import com.garlador.aviddev.fragment.AvidBaseFragment;
import com.garlador.aviddev.httpClient.AppRequestBuilder;
import com.garlador.aviddev.httpClient.AppResponseListener;
import com.garlador.aviddev.httpClient.AppRestClient;
import com.garlador.aviddev.intrface.IVerifyCreateAccount;
import com.garlador.aviddev.model.bo.ContactVerificationResponse;
import com.garlador.aviddev.util.Logger;
import com.garlador.aviddev.util.PreferenceKeeper;
import com.garlador.aviddev.util.view.CustomEditText;
import com.garlador.aviddev.view.CustomTextView;

@SuppressLint("ValidFragment")
public class PopUpVerificationFragment extends AvidBaseFragment {

	/**
	 * Tag for every request and the progress bar; cancelAll with it discards earlier in-flight
	 * requests from this screen.
	 */
	protected static final String API_TAG = "PopUpVerificationFragment";
	private View rootView;
	private CustomEditText verificationCodeEditText;
	private IVerifyCreateAccount verifyCreateAccount;
	/**
	 * Assigned in onAttach; the handlers and response callbacks use it for toasts and hiding the
	 * keyboard.
	 */
	private AvidBaseActivity activity;
	private String email;
	/**
	 * Visible only if no arguments bundle arrives; onCreate overwrites it otherwise.
	 */
	private String mobile = "+1 415-555-7777";
	/**
	 * The number sent to all four endpoints; it stays empty until onCreate finds arguments.
	 */
	private String mobileWithoutSpaceDash = "";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle b = getArguments();
		if (b != null) {
			// If the bundle is missing this stays null while onCreateView still calls launched()
			// on it, so the arguments must carry it.
			verifyCreateAccount = (IVerifyCreateAccount) b.getParcelable("verifyCreateAccount");
			email = b.getString("email");
			// Kept with its formatting for the label; the API gets the stripped copy built next.
			mobile = b.getString("mobile");
			
			mobileWithoutSpaceDash = getCorrectNumber(b.getString("mobile"));

		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// A host that is not an AvidBaseActivity makes this cast throw ClassCastException.
		this.activity = (AvidBaseActivity) activity;
	
	}
	
	// Strips dashes and whitespace from the phone number.
	private String getCorrectNumber(String number)
	{
		// Removes runs of dashes first: "+1 415-555-7777" becomes "+1 4155557777".
		String mNumber = number.replaceAll("\\-+", "");
		Logger.INFO("phone", "new number=" + mNumber.replaceAll("\\s+", ""));
		// Then strips whitespace, giving "+14155557777"; the log line computes the same value on
		// its own.
		return mNumber.replaceAll("\\s+", "");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		openKeyboardResize();
		// Must come before initViewControls, which looks up every control inside rootView.
		rootView = inflater.inflate(
				R.layout.layout_create_ac_verification, container,
				false);
		initViewControls();
		// Fired once the views and listeners are in place.
		verifyCreateAccount.launched();
		showSoftKeyBoard(verificationCodeEditText);
		return rootView;
	}

	private void initViewControls() {
		verificationCodeEditText = (CustomEditText) rootView.findViewById(R.id.layout_create_ac_verification_code_editText);
		CustomTextView phoneCustomTextView = (CustomTextView) rootView.findViewById(R.id.phone_number_customtextview);
		CustomTextView wrongNumberCustomTextView = (CustomTextView) rootView.findViewById(R.id.wrong_password_customtextview);
		CustomTextView sendAgainCustomTextView = (CustomTextView) rootView.findViewById(R.id.layout_create_ac_verification_send_again_textview);

		ImageView yesImageView = (ImageView) rootView.findViewById(R.id.layout_create_ac_verification_yes_button);
		ImageView noImageView = (ImageView) rootView.findViewById(R.id.layout_create_ac_verification_no_button);
		
		LinearLayout layout_sms_verification_center_layout = (LinearLayout) rootView.findViewById(R.id.layout_sms_verification_center_layout);
		
		
		// A tap on the central area just hides the keyboard.
		layout_sms_verification_center_layout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				activity.hideSoftKeyboard();
			}
		});
		
		

		wrongNumberCustomTextView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Logger.DEBUG("loader", "wrong clicked", null);
				activity.hideSoftKeyboard();
				// canceled is reported before wrongNumber.
				verifyCreateAccount.canceled();
				verifyCreateAccount.wrongNumber();
			}
		});
		
		sendAgainCustomTextView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Logger.DEBUG("loader", "send again clicked", null);
				
				// Shown before the request is chosen; callAddPhoneApi and callAddContactApi each
				// hide it on both success and error.
				showProgressBarApi(API_TAG);
				
				AppRestClient.getClient().cancelAll(API_TAG);
				
				// The profile is read on every click, so a phone saved after the screen opened
				// switches later resends to addContact.
				Profile profile = PreferenceKeeper.getProfile();
				if (profile == null || profile.getPhone() == null) {
					callAddPhoneApi();
					// Returning here keeps addContact from also being sent.
					return;
				}
				
				callAddContactApi();
				
			}
		});

		yesImageView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Logger.DEBUG("loader", "yes clicked", null);
				// The keyboard closes before validation, so even a rejected code dismisses it.
				hideSoftKeyboard();

				// A trimmed code of at least two characters is required: "5" gets the toast, while
				// " 42 " is sent as "42".
				if (verificationCodeEditText.getText().toString().trim().length() > 1) {
					
					// The callback shows progress; only the error paths below call
					// hideProgressBarApi.
					verifyCreateAccount.showProcess();
					
					AppRestClient.getClient().cancelAll(API_TAG);
					// The same profile test as resend, read fresh at click time, picks verifyPhone
					// or verifyContact.
					Profile profile = PreferenceKeeper.getProfile();
					if (profile == null || profile.getPhone() == null) {
						callVerifyPhone();
						return;
					}
					callVerifyContact();
				} else {
					activity.showToast("Please enter verfication code.");
				}
			}
		});

		noImageView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Logger.DEBUG("loader", "no clicked", null);
				activity.hideSoftKeyboard();
				verifyCreateAccount.canceled();
			}
		});
		
		phoneCustomTextView.setText(mobile);
	}

	private void callVerifyPhone() {
		// Sends the stripped number and trimmed code without the email. On success the callback is
		// told directly, and the keyboard was already hidden in the click handler.
		AppRestClient.getClient().sendRequest(
				AppRequestBuilder.verifyPhone(mobileWithoutSpaceDash, verificationCodeEditText
								.getText().toString().trim(),
						new AppResponseListener<String>(String.class,
								getActivity()) {

							@Override
							public void onSuccess(String s, Long serverTime) {
								verifyCreateAccount.success();
							}

							@Override
							public void onError(ErrorObject error) {
								hideProgressBarApi();
								verifyCreateAccount.failed();
								// Shows the server's error text after the callback is told of the
								// failure.
								activity.showToast(error.getErrorMessage());
							}
						}), API_TAG);

	}

	private void callVerifyContact() {
		// Used when the profile has a phone. It adds the email to the number and trimmed code, and
		// hides the keyboard through the current activity before reporting success.
		AppRestClient.getClient().sendRequest(
				AppRequestBuilder.verifyContact(mobileWithoutSpaceDash, email,
						verificationCodeEditText.getText().toString()
								.trim(),
						new AppResponseListener<ContactVerificationResponse>(
								ContactVerificationResponse.class, getActivity()) {

							@Override
							public void onError(ErrorObject error) {
								hideProgressBarApi();
								verifyCreateAccount.failed();
								activity.showToast(error.getErrorMessage());
							}

							@Override
							public void onSuccess(
									ContactVerificationResponse t, Long serverTime) {
								((AvidBaseActivity)getActivity()).hideSoftKeyboard();
								verifyCreateAccount.success();
							}
						}), API_TAG);
	}


	private void callAddContactApi() {
		// Resend path for a profile with a phone. A failure shows the fixed invalid-code string,
		// not the server's message.
		AppRestClient.getClient().sendRequest(
				AppRequestBuilder.addContact(mobileWithoutSpaceDash,
						email, new AppResponseListener<String>(
								String.class, getActivity()) {

							@Override
							public void onSuccess(String response, Long serverTime) {
								hideProgressBarApi();
								activity.showToast(getResources().getString(R.string.send_again_text));
							}

							@Override
							public void onError(ErrorObject error) {
								hideProgressBarApi();
								activity.showToast(activity.getResources().getString(R.string.invalid_verification_code_text));
							}
						}), API_TAG);

	}

	private void callAddPhoneApi() {
		// Resend path when no profile or phone is stored; it sends only the stripped number.
		AppRestClient.getClient().sendRequest(
				AppRequestBuilder.addPhone(mobileWithoutSpaceDash,
						new AppResponseListener<String>(String.class, getActivity()) {
							@Override
							public void onSuccess(String response, Long serverTime) {
								hideProgressBarApi();
								activity.showToast(getResources().getString(R.string.send_again_text));
							}
							@Override
							public void onError(ErrorObject error) {
								hideProgressBarApi();
								// Unlike callAddContactApi, errors here show the server's message.
								activity.showToast(error.getErrorMessage());
							}
						}), API_TAG);
	}

	@Override
	public boolean onBackPressed() {
		// Always returns false; this screen does no back handling.
		return false;
	}

}
