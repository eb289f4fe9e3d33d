/*
 * Shows an SMS code entry screen for a phone number given in the fragment arguments, and reports
 * each outcome through the IVerifyCreateAccount callback that comes in the same arguments.
 * onCreate reads the arguments and builds a copy of the number without dashes or spaces, onAttach
 * keeps the host activity, and onCreateView inflates the layout and wires the controls. Confirming
 * sends the typed code with the stripped number and the email to verifyContact, and resending
 * sends an addContact request. Both requests use API_TAG, so each click cancels whatever is still
 * pending under that tag before sending.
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
import com.garlador.aviddev.fragment.AvidBaseFragment;
import com.garlador.aviddev.httpClient.AppRequestBuilder;
import com.garlador.aviddev.httpClient.AppResponseListener;
import com.garlador.aviddev.httpClient.AppRestClient;
import com.garlador.aviddev.intrface.IVerifyCreateAccount;
import com.garlador.aviddev.model.bo.ContactVerificationResponse;
import com.garlador.aviddev.util.Logger;
import com.garlador.aviddev.util.view.CustomEditText;
import com.garlador.aviddev.view.CustomTextView;

@SuppressLint("ValidFragment")
public class MobileVerificationFragment extends AvidBaseFragment {

	/**
	 * Tag attached to every request from this screen and passed to showProgressBarApi; cancelAll
	 * with it drops any earlier request still in flight.
	 */
	protected static final String API_TAG = "MobileVerificationFragment";
	private View rootView;
	private CustomEditText verificationCodeEditText;
	private IVerifyCreateAccount verifyCreateAccount;
	/**
	 * Set in onAttach; every click handler relies on it for hideSoftKeyboard and showToast.
	 */
	private AvidBaseActivity activity;
	private String email;
	/**
	 * Shown only when no arguments bundle is supplied, because onCreate replaces it with the
	 * "mobile" argument otherwise.
	 */
	private String mobile = "+1 415-555-7777";
	/**
	 * The form sent to the server; it stays empty until onCreate finds arguments.
	 */
	private String mobileWithoutSpaceDash = "";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle b = getArguments();
		if (b != null) {
			// Without a bundle this stays null, and onCreateView calls launched() on it, so
			// callers must always pass it in the arguments.
			verifyCreateAccount = (IVerifyCreateAccount) b.getParcelable("verifyCreateAccount");
			email = b.getString("email");
			// The display copy keeps its original formatting, and mobileWithoutSpaceDash gets the
			// stripped form used for requests.
			mobile = b.getString("mobile");
			
			mobileWithoutSpaceDash = getCorrectNumber(b.getString("mobile"));

		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// The cast throws ClassCastException if the host is not an AvidBaseActivity.
		this.activity = (AvidBaseActivity) activity;
	
	}
	
	// Strips dashes and whitespace from the phone number.
	private String getCorrectNumber(String number)
	{
		// Dashes go first, so "+1 415-555-7777" becomes "+1 4155557777".
		String mNumber = number.replaceAll("\\-+", "");
		Logger.INFO("phone", "new number=" + mNumber.replaceAll("\\s+", ""));
		// Whitespace removal then gives "+14155557777". The logged text is the same value,
		// computed separately.
		return mNumber.replaceAll("\\s+", "");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		openKeyboardResize();
		// Inflated before initViewControls because every findViewById there reads rootView.
		rootView = inflater.inflate(
				R.layout.layout_create_ac_verification, container,
				false);
		initViewControls();
		// The callback is told the screen is up only after all controls and listeners exist.
		verifyCreateAccount.launched();
		// Focuses the code field that initViewControls has just looked up.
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
		
		
		// Tapping the central area only dismisses the keyboard.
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
				// The callback receives canceled first and then wrongNumber, in that order.
				verifyCreateAccount.canceled();
				verifyCreateAccount.wrongNumber();
			}
		});
		
		sendAgainCustomTextView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Logger.DEBUG("loader", "send again clicked", null);
				
				// Both response branches below hide this progress bar again.
				showProgressBarApi(API_TAG);
				
				// Drops a pending verify or resend so only the newest request reports back.
				AppRestClient.getClient().cancelAll(API_TAG);
				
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
										// A failed resend shows the invalid-code string resource,
										// not the server's message.
										activity.showToast(activity.getResources().getString(R.string.invalid_verification_code_text));
									}
								}), API_TAG);
			}
		});

		yesImageView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Logger.DEBUG("loader", "yes clicked", null);
				
				// Needs more than one character after trimming: " 7 " falls to the else toast,
				// while "12" is sent.
				if (verificationCodeEditText.getText().toString().trim().length() > 1) {
					
					// Progress is signalled through the callback here rather than
					// showProgressBarApi, but onError still calls hideProgressBarApi.
					verifyCreateAccount.showProcess();
					
					AppRestClient.getClient().cancelAll(API_TAG);
					
					// Sends the trimmed code with the stripped number and email. The
					// ContactVerificationResponse body is not read, only whether the call
					// succeeded.
					AppRestClient.getClient().sendRequest(
							AppRequestBuilder.verifyContact(mobileWithoutSpaceDash, email,
									verificationCodeEditText.getText().toString()
											.trim(),
									new AppResponseListener<ContactVerificationResponse>(
											ContactVerificationResponse.class,
											getActivity()) {

										@Override
										public void onError(ErrorObject error) {
											hideProgressBarApi();
											verifyCreateAccount.failed();
											// The server's error message is shown as-is.
											activity.showToast(error.getErrorMessage());
										}

										@Override
										public void onSuccess(
												ContactVerificationResponse t, Long serverTime) {
											((AvidBaseActivity)getActivity()).hideSoftKeyboard();
											// Reached after the keyboard is hidden through the
											// current activity.
											verifyCreateAccount.success();
										}
									}), API_TAG);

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
				// Unlike the wrong-number link, only canceled is reported.
				verifyCreateAccount.canceled();
			}
		});
		
		// The label shows the number as passed in, with its dashes and spaces.
		phoneCustomTextView.setText(mobile);
	}

	@Override
	public boolean onBackPressed() {
		// No back handling of its own: always returns false.
		return false;
	}

}
