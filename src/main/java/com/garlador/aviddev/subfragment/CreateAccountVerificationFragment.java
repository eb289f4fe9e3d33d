/*
 * Runs the sign-up step that verifies the number: it shows the mobile number taken from the
 * arguments and wires buttons for a wrong number, for sending the code again, for confirming and
 * for cancelling. Each network call runs under one API tag, and any earlier call is cancelled
 * before a new one is sent. Requests use a copy of the number with dashes and whitespace removed,
 * while the screen shows it as it was passed in. The IVerifyCreateAccount callback from the
 * arguments receives launched, wrongNumber, success and canceled events.
 */
package com.garlador.aviddev.subfragment;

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
import com.garlador.aviddev.util.Logger;
import com.garlador.aviddev.util.view.CustomEditText;
import com.garlador.aviddev.view.CustomTextView;

public class CreateAccountVerificationFragment extends AvidBaseFragment {

    protected static final String API_TAG = "CreateAccountDialog";
    public static final int OPEN_CAMERA = 2;
    public static final int OPEN_VIDEO = 3;

    private AvidBaseActivity activity;

    private CustomEditText verificationCodeEditText;

    private View rootView;

    private IVerifyCreateAccount verifyCreateAccount;
    /**
     * Replaced by the "mobile" argument whenever arguments exist. mobileWithoutSpaceDash stays
     * empty when there are none.
     */
    private String mobile = "+1 415-555-7777"; // Enter Default Number
    private String mobileWithoutSpaceDash = "";
    private String userName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle b = getArguments();
        if (b != null) {
            // Required: onCreateView calls launched() on it. The "mobile" argument must also be
            // present, because getCorrectNumber calls replaceAll on it.
            verifyCreateAccount = b.getParcelable("verifyCreateAccount");
            userName = b.getString("uName");
            mobile = b.getString("mobile");
            mobileWithoutSpaceDash = getCorrectNumber(b.getString("mobile"));
        }

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = (AvidBaseActivity) activity;
    }

    /**
     * Removes dash runs, then whitespace. For example "+12 34-56" becomes "+123456".
     */
    private String getCorrectNumber(String number) {
        String mNumber = number.replaceAll("\\-+", "");
        Logger.INFO("phone", "new number=" + mNumber.replaceAll("\\s+", ""));
        return mNumber.replaceAll("\\s+", "");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.layout_create_ac_verification, container, false);
        // Controls are wired before the callback learns the screen has launched.
        initViewControls();
        verifyCreateAccount.launched();
        return rootView;
    }

    private void initViewControls() {
        verificationCodeEditText = (CustomEditText)
                rootView.findViewById(R.id.layout_create_ac_verification_code_editText);
        CustomTextView phoneCustomTextView = (CustomTextView)
                rootView.findViewById(R.id.phone_number_customtextview);
        CustomTextView wrongNumberCustomTextView = (CustomTextView)
                rootView.findViewById(R.id.wrong_password_customtextview);
        CustomTextView sendAgainCustomTextView = (CustomTextView)
                rootView.findViewById(R.id.layout_create_ac_verification_send_again_textview);
        ImageView yesImageView = (ImageView)
                rootView.findViewById(R.id.layout_create_ac_verification_yes_button);
        ImageView noImageView = (ImageView)
                rootView.findViewById(R.id.layout_create_ac_verification_no_button);
        LinearLayout layout_sms_verification_center_layout
                = (LinearLayout) rootView.findViewById(R.id.layout_sms_verification_center_layout);
        layout_sms_verification_center_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.hideSoftKeyboard();
            }
        });
        wrongNumberCustomTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves it to the callback to go back to number entry.
                verifyCreateAccount.wrongNumber();
            }
        });
        sendAgainCustomTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends addPhone again with the normalised number. A toast confirms the resend, or
                // the server error is shown.
                showProgressBarApi(API_TAG);
                AppRestClient.getClient().cancelAll(API_TAG);
                AppRestClient.getClient().sendRequest(AppRequestBuilder
                        .addPhone(mobileWithoutSpaceDash, new AppResponseListener<String>(
                                        String.class, getActivity()) {
                    @Override
                    public void onSuccess(String response, Long serverTime) {
                        hideProgressBarApi();
                        activity
                                .showToast(getResources().getString(R.string.send_again_text));
                    }

                    @Override
                    public void onError(ErrorObject error) {
                        hideProgressBarApi();
                        activity.showToast(error.getErrorMessage());
                    }
                }), API_TAG);
            }
        });

        yesImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.hideSoftKeyboard();
                // Needs at least two characters after trimming; one character or blank input only
                // shows a toast.
                if (verificationCodeEditText.getText().toString().trim().length() > 1) {
                    showProgressBarApi(API_TAG);
                    AppRestClient.getClient().cancelAll(API_TAG);
                    AppRestClient.getClient().sendRequest(AppRequestBuilder.verifyPhone(
                            mobileWithoutSpaceDash, verificationCodeEditText.getText().toString().trim(),
                            new AppResponseListener<String>(String.class, getActivity()) {
                                @Override
                                public void onSuccess(String s, Long serverTime) {
                                    // On success control passes to the callback. On error the
                                    // progress bar is hidden and the server message is shown.
                                    verifyCreateAccount.success();
                                }

                                @Override
                                public void onError(ErrorObject error) {
                                    hideProgressBarApi();
                                    activity.showToast(error.getErrorMessage());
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
                activity.hideSoftKeyboard();
                verifyCreateAccount.canceled();
            }
        });
        // Shows the number as it was passed in, with any spaces and dashes, not the stripped copy
        // the requests use.
        phoneCustomTextView.setText(mobile);
    }

    @Override
    public boolean onBackPressed() {
        // Returns false, leaving back handling to the caller.
        return false;
    }
}
