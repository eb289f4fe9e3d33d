/*
 * Runs the first sign-up step: the user picks a profile image through a camera fragment, picks a
 * country through a country picker fragment, and types a name and a mobile number. Arguments read
 * in onCreate supply the ICreateAccount callback and, optionally, earlier values to restore.
 * initViewControls wires every control, and a text watcher keeps the number box starting with "+"
 * while updating the flag from the dialling prefix typed. The yes button normalises and validates
 * the input, then sends the addPhone request. On success the callback's completed method receives
 * the image, the name and the number.
 */
package com.garlador.aviddev.subfragment;

import android.app.Activity;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.garlador.aviddev.R;
import com.garlador.aviddev.activity.AvidBaseActivity;
import com.garlador.aviddev.api.output.ErrorObject;
import com.garlador.aviddev.fragment.AvidBaseFragment;
import com.garlador.aviddev.fragment.helper.CountryPickerListenerIHelper;
import com.garlador.aviddev.fragment.helper.ImageVideoDataIHelper;
import com.garlador.aviddev.httpClient.AppRequestBuilder;
import com.garlador.aviddev.httpClient.AppResponseListener;
import com.garlador.aviddev.httpClient.AppRestClient;
import com.garlador.aviddev.intrface.ICreateAccount;
import com.garlador.aviddev.model.bo.CapturedData;
import com.garlador.aviddev.util.AppUtil;
import com.garlador.aviddev.util.CountryCodeMap;
import com.garlador.aviddev.util.Logger;
import com.garlador.aviddev.util.PreferenceKeeper;
import com.garlador.aviddev.util.Validator;
import com.garlador.aviddev.util.view.CustomEditText;

import java.util.Locale;

/**
 * Implements Parcelable but writes no fields, so a parcelled copy carries none of this fragment's
 * state.
 */
public class CreateAccountFragment extends AvidBaseFragment
        implements View.OnTouchListener, Parcelable {

    protected static final String API_TAG = "CreateAccountDialog";

    private View rootView;
    private AvidBaseActivity activity;

    private ImageView camImageView;
    private ImageView countryImageView;
    private CustomEditText unCustomEditText;
    private CustomEditText mobileNoEditText;

    /**
     * Required: onCreateView calls launched() on it, so the arguments must always include
     * "iCreateAccount".
     */
    private ICreateAccount createAccout;
    private CountryCodeMap countryCodeMap;
    private CapturedData profileImageData;

    private String userName;
    private String mobile;
    private String defaultCountryCode;
    /**
     * When true, the image, number and name from the arguments are put back into the views once
     * they exist.
     */
    private boolean setDefalutData = false;

    /**
     * Drawable id of the last flag chosen here; 0 means none, and onResume uses it to restore the
     * flag image.
     */
    private int currentFlagId;

    private View touchedView;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = (AvidBaseActivity) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Arguments are read before super.onCreate, so the fields are already set when the views
        // are built.
        Bundle b = getArguments();
        if (b != null) {
            setDefalutData = b.getBoolean("setDefalutData");
            if (setDefalutData) {
                profileImageData = b.getParcelable("capturedData");
                mobile = b.getString("mobile");
                userName = b.getString("userName");
            }
            createAccout = (ICreateAccount) b.getParcelable("iCreateAccount");
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.layout_create_new_profile, container, false);

        initViewControls();
        // Views are wired before the callback is told the screen has launched.
        createAccout.launched();
        PreferenceKeeper.getInstance();
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mobileNoEditText.setFilters(AppUtil.getEdittextFilters());

    }

    /**
     * Opens the camera fragment with a callback that stores the captured data and shows its large
     * image, if there is one.
     */
    private void openCapturedCameraFragment() {
        ImageVideoDataIHelper imageVideoDataIHelper = new ImageVideoDataIHelper() {

            @Override
            public void onDataReceive(CapturedData capturedData, int preId) {
                profileImageData = capturedData;
                if (profileImageData != null && profileImageData.getLargeImage() != null)
                    camImageView.setImageBitmap(profileImageData.getLargeImage());
            }

        };
        replaceFragment(R.id.activity_spalsh_capture_media_fragment,
                "CHAT_MESSAGE_CAMERA_FRAGMENT", "",
                getCaptureCameraFragmentInstance(imageVideoDataIHelper,
                        R.id.activity_spalsh_capture_media_fragment, true, false, false),
                R.anim.animation_up, R.anim.animation_down, R.anim.animation_up,
                R.anim.animation_down, true, false);

    }

    private void initViewControls() {
        // Supplies the prefix-to-ISO map that changeCountryFlag looks up as the user types.
        countryCodeMap = new CountryCodeMap();
        // ( Root Layout )
        final RelativeLayout layout_create_new_profile_root_layout
                = (RelativeLayout) rootView.findViewById(R.id.layout_create_new_profile_root_layout);
        layout_create_new_profile_root_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.hideSoftKeyboard();
            }
        });
        // Camera button
        camImageView = (ImageView)
                rootView.findViewById(R.id.layout_create_new_profile_cam_imageView);
        // Shows an image restored from the arguments, because onCreate can set profileImageData
        // before these views exist.
        if (profileImageData != null && profileImageData.getLargeImage() != null)
            camImageView.setImageBitmap(profileImageData.getLargeImage());
        camImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((AvidBaseActivity) getActivity()).hideSoftKeyboard();
                openCapturedCameraFragment();
            }
        });

        //Country selection button...
        countryImageView = (ImageView)
                rootView.findViewById(R.id.layout_create_new_profile_country_imageview);

        //User name text box
        unCustomEditText = (CustomEditText)
                rootView.findViewById(R.id.layout_create_new_profile_un_editText);

        // Mobile number edit box
        mobileNoEditText = (CustomEditText)
                rootView.findViewById(R.id.layout_create_new_profile_mobile_number_editText);
        mobileNoEditText.setOnTouchListener(this);
        unCustomEditText.setOnTouchListener(this);
        // Fills the number box with the default country code first, so defaultCountryCode below holds that
        // prefix length. Validation rejects any number shorter than it.
        activity.setDefaultCountryCodeAndFlag(countryImageView, mobileNoEditText);
        defaultCountryCode = mobileNoEditText.getText().toString();

        // Yes button
        ImageView yesImageView = (ImageView)
                rootView.findViewById(R.id.layout_create_new_profile_yes_button);

        // No Button
        ImageView noImageView = (ImageView)
                rootView.findViewById(R.id.layout_create_new_profile_no_button);


        countryImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CountryPickerListenerIHelper countryPickerListenerIHelper
                        = new CountryPickerListenerIHelper() {
                    @Override
                    public void onSelectCountry(String name, String code, String iso) {
                        // Pops the picker first, so this screen is showing again when the flag and
                        // number are updated.
                        activity.onBackPressed();
                        // Locale.ENGLISH keeps lowercasing independent of the device locale, so
                        // that, for example, "TR" becomes "flag_tr".
                        String drawableName = "flag_" + iso.toLowerCase(Locale.ENGLISH);
                        currentFlagId = ((AvidBaseActivity) getActivity()).getResId(drawableName);
                        countryImageView.setImageResource(((AvidBaseActivity) getActivity()
                                ).getResId(drawableName));
                        // This resets the number to just the new prefix. The watcher fires with
                        // start 0, so no lookup by prefix follows.
                        mobileNoEditText.setText("+" + code);
                        mobileNoEditText.requestFocus();
                        mobileNoEditText.setSelection(mobileNoEditText.getText().length());
                    }

                };
                CountrySelectorFragment countrySelectorFragment = new CountrySelectorFragment();
                Bundle b = new Bundle();
                b.putParcelable("listener", countryPickerListenerIHelper);
                countrySelectorFragment.setArguments(b);

                replaceFragment(R.id.activity_spalsh_fragment_layout,
                        "country", "S", countrySelectorFragment,
                        R.anim.country_selector_flip_right_in,
                        R.anim.country_selector_flip_right_out,
                        R.anim.country_selector_flip_left_in,
                        R.anim.country_selector_flip_left_out, true,
                        false);
            }
        });

        // mobile text box listener...
        mobileNoEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String input = s.toString();
                boolean flagCodeFound = false;
                while (start > 0 && start <= 4) {
                    if (flagCodeFound == false) {

                        if (count > 0) {
                            flagCodeFound = true;
                            changeCountryFlag(input.substring(1, start + 1));
                            continue;
                        }

                    }
                    break;
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String textString = mobileNoEditText.getText().toString();

                // Puts back a deleted "+". The resulting setText runs the watcher again, but the
                // text then starts with "+", so it does not loop.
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
                String mobileNumber = mobileNoEditText.getText().toString().trim();
                // Removes dashes and whitespace before validating, for example "+12 34-56" becomes
                // "+123456".
                mobileNumber = getCorrectNumber(mobileNumber);
                String userName = unCustomEditText.getText().toString().trim();
                // Validation also stores the name and number in fields, and the request below
                // sends that stored, normalised number.
                if (isEnteredDataValid(userName, mobileNumber)) {
                    showProgressBarApi(API_TAG);
                    // Cancels any request still in flight under this tag, so only the newest
                    // addPhone answers.
                    AppRestClient.getClient().cancelAll(API_TAG);
                    AppRestClient.getClient().sendRequest(AppRequestBuilder
                            .addPhone(mobile, new AppResponseListener<String>(
                                            String.class, getActivity()) {
                        @Override
                        public void onSuccess(String response, Long serverTime) {
                            hideProgressBarApi();
                            // The number passed here is the raw trimmed box text, which may still
                            // contain spaces or dashes, unlike the one sent to the server.
                            createAccout.completed(profileImageData,
                                    CreateAccountFragment.this.userName,
                                    mobileNoEditText.getText().toString().trim(), false);
                        }

                        @Override
                        public void onError(ErrorObject error) {
                            hideProgressBarApi();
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
                createAccout.canceled();
            }
        });
        if (setDefalutData) {
            setDefaultValue();
        }
    }

    /**
     * Must run after onCreateView, because it draws into camImageView.
     */
    public void setImage(CapturedData profileImageData) {
        this.profileImageData = profileImageData;
        if (profileImageData != null && profileImageData.getLargeImage() != null)
            camImageView.setImageBitmap(profileImageData.getLargeImage());
    }

    /**
     * The dash pass removes whole runs of "-" and the second pass removes all whitespace, leaving
     * only the other characters in order.
     */
    private String getCorrectNumber(String number) {
        String mNumber = number.replaceAll("\\-+", "");
        Logger.INFO("phone", "new number=" + mNumber.replaceAll("\\s+", ""));
        return mNumber.replaceAll("\\s+", "");
    }

    /**
     * Checks run in a fixed order and only the first failure is shown: a missing image, then a
     * number shorter than the default prefix or rejected by Validator, then an empty name.
     * Example: with default "+1" the number "+" is shorter than the prefix and fails the second
     * check. Each failure shows a toast and returns false.
     */
    private boolean isEnteredDataValid(String userName, String mobileNumber) {

        boolean validation = false;
        this.userName = userName;
        mobile = mobileNumber;
        if (profileImageData == null) {
            activity.showToast(activity.getResources().getString(
                    R.string.msg_create_account_image_or_video));
        } else if (defaultCountryCode.length() > mobileNumber.length()
                || !Validator.isValidMobileNumber(mobileNumber)) {
            activity.showToast(activity.getResources().getString(
                    R.string.msg_create_account_mobile_number));
        } else if (userName.equalsIgnoreCase("") && mobileNumber.equalsIgnoreCase("")) {
            activity.showToast(activity.getResources().getString(
                    R.string.msg_create_account_image_or_video));
        } else if (userName.length() == 0) {
            activity.showToast(activity.getResources().getString(
                    R.string.msg_create_account_image_or_video));
        } else {
            validation = true;
        }

        return validation;
    }

    /**
     * Putting back the number runs the text watcher, which restores a missing "+".
     */
    public void setDefaultValue() {
        setImage(profileImageData);
        mobileNoEditText.setText(mobile);
        unCustomEditText.setText(userName);
    }

    /**
     * An unknown prefix leaves the current flag as it is.
     */
    private void changeCountryFlag(String prefix) {

        String iso = countryCodeMap.getFlagCodeMap().get(prefix);
        if (iso != null) {
            String drawableName = "flag_" + iso.toLowerCase(Locale.ENGLISH);
            currentFlagId = ((AvidBaseActivity) getActivity()).getResId(drawableName);
            countryImageView.setImageResource(((AvidBaseActivity) getActivity()).getResId(
                    drawableName));
        }
    }

    @Override
    public boolean onBackPressed() {
        // Returns false, leaving back handling to the caller.
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Puts back the flag chosen here when the fragment is shown again, for example after the
        // picker closes.
        if (currentFlagId != 0) {
            countryImageView.setImageResource(currentFlagId);
        }
    }

    @Override
    public boolean onTouch(final View v, MotionEvent event) {
        // On finger lift, waits 400 ms and then scrolls to the bottom and focuses the touched box.
        // The cast assumes the inflated root view is a ScrollView.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            v.postDelayed(new Runnable() {
                public void run() {
                    ((ScrollView) rootView).fullScroll(ScrollView.FOCUS_DOWN);

                    touchedView = v;
                    v.requestFocus();
                }
            }, 400);
        }

        // Passing the event on keeps the box's normal touch handling, such as cursor placement.
        return v.onTouchEvent(event);
    }

    @Override
    public int describeContents() {
        // The empty writeToParcel below means nothing is written, so 0 is reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}
