/*
 * Takes a claim code from the user, sends it to the server and reports the outcome to an
 * AddContactListener taken from the fragment arguments. The yes button checks that the trimmed
 * text is not empty, shows progress, calls showProcess, cancels any request still tagged API_TAG
 * and sends AppRequestBuilder.claimCode. On success it saves the returned pk through
 * PreferenceKeeper and passes the profile to success. On error it clears the field, calls failed
 * and shows a toast. The no button only calls canceled.
 */
package com.garlador.aviddev.subfragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.garlador.aviddev.R;
import com.garlador.aviddev.activity.AvidBaseActivity;
import com.garlador.aviddev.api.output.ErrorObject;
import com.garlador.aviddev.api.output.RegisterOutput;
import com.garlador.aviddev.fragment.AvidBaseFragment;
import com.garlador.aviddev.httpClient.AppRequestBuilder;
import com.garlador.aviddev.httpClient.AppResponseListener;
import com.garlador.aviddev.httpClient.AppRestClient;
import com.garlador.aviddev.intrface.AddContactListener;
import com.garlador.aviddev.util.PreferenceKeeper;
import com.garlador.aviddev.util.view.CustomEditText;

@SuppressLint("ValidFragment")
public class ClaimCodeFragment extends AvidBaseFragment {

	/**
	 * The same tag names the progress bar and the request, so cancelAll below drops earlier claim
	 * requests still in flight.
	 */
	private static final String API_TAG = "HaveAccountFragment";
	private CustomEditText claimCodeEditText;
	private View rootView;
	private AvidBaseActivity activity;

	/**
	 * Set only from the arguments. Every button handler calls into it.
	 */
	private AddContactListener addContactListener;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle b = getArguments();
		// Without arguments, addContactListener stays null and each listener call in the click
		// handlers throws NullPointerException.
		if (b != null)
			addContactListener = (AddContactListener) b.getParcelable("AddContactListener");
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Kept for showToast and resources in the callbacks. A host that is not an
		// AvidBaseActivity throws ClassCastException here.
		this.activity = (AvidBaseActivity) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.layout_claim_code, container,
				false);
		initViewControls();

		return rootView;
	}

	private void initViewControls() {
		claimCodeEditText = (CustomEditText) rootView
				.findViewById(R.id.layout_create_new_profile_mobile_number_editText);
		ImageView yesImageView = (ImageView) rootView
				.findViewById(R.id.layout_mobile_verification_yes_button);
		ImageView noImageView = (ImageView) rootView
				.findViewById(R.id.layout_mobile_verification_no_button);

		yesImageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The emptiness check trims, but the request sends the untrimmed text. For
				// example, "  AB12 " passes and is sent with its spaces.
				if (claimCodeEditText.getText().toString().trim().length() > 0) {
					showProgressBarApi(API_TAG);
					((AddContactListener) addContactListener).showProcess();
					// Cancelling first means only the newest claim request can deliver onSuccess
					// or onError.
					AppRestClient.getClient().cancelAll(API_TAG);
					AppRestClient.getClient()
							.sendRequest(
									AppRequestBuilder
											.claimCode(
													claimCodeEditText
															.getText()
															.toString(),
													new AppResponseListener<RegisterOutput>(
															RegisterOutput.class,
															getActivity()) {

														@Override
														public void onSuccess(
																RegisterOutput response,
																Long serverTime) {
															hideProgressBarApi();
															// The keys are stored before the listener is told,
															// so they are in place when the success handler
															// runs.
															PreferenceKeeper
																	.savePubNubKeys(response
																			.getPk());
															((AddContactListener) addContactListener)
																	.success(response
																			.getProfile());
														}

														@Override
														public void onError(
																ErrorObject error) {
															hideProgressBarApi();
															// Clearing the field means the next tap shows the
															// enter-code toast until a new code is typed.
															claimCodeEditText
																	.setText("");
															((AddContactListener) addContactListener)
																	.failed();
															activity.showToast(activity
																	.getResources()
																	.getString(R.string.invalid_claim_code_text));
														}
													}), API_TAG);
				} else
					activity.showToast(activity.getResources().getString(
							R.string.enter_claim_code_text));
			}
		});

		// Declining sends no request and only notifies the listener.
		noImageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				((AddContactListener) addContactListener).canceled();
			}
		});
	}

	@Override
	public boolean onBackPressed() {
		return false;
	}
}
