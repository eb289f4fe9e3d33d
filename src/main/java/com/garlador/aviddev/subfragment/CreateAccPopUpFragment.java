/*
 * Collects a user name, a mobile number with country code and an optional profile picture,
 * validates them, and registers the phone through a network request before reporting back to an
 * ICreateAccount callback taken from the arguments. onCreate reads optional prefilled data and the
 * callback, and onCreateView builds the controls and then calls launched(). The mobile field keeps
 * a leading plus and updates the country flag from its first digits. The flag picker and the
 * camera open in other fragments and report back through listeners. On yes, valid input goes to
 * addPhone when the stored profile has no phone, otherwise to addContact, and success hands the
 * data to completed().
 */
package com.garlador.aviddev.subfragment;

import android.app.Activity;
import android.graphics.Bitmap;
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

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.garlador.aviddev.R;
import com.garlador.aviddev.activity.AvidBaseActivity;
import com.garlador.aviddev.api.output.ErrorObject;
import com.garlador.aviddev.db.model.Profile;
import com.garlador.aviddev.fragment.AvidBaseFragment;
import com.garlador.aviddev.fragment.helper.CountryPickerListenerIHelper;
import com.garlador.aviddev.fragment.helper.ImageVideoDataIHelper;
import com.garlador.aviddev.httpClient.AppRequestBuilder;
import com.garlador.aviddev.httpClient.AppResponseListener;
import com.garlador.aviddev.httpClient.AppRestClient;
import com.garlador.aviddev.intrface.ICreateAccount;
import com.garlador.aviddev.model.bo.CapturedData;
import com.garlador.aviddev.model.bo.MediaContent;
import com.garlador.aviddev.util.CountryCodeMap;
import com.garlador.aviddev.util.Logger;
import com.garlador.aviddev.util.PreferenceKeeper;
import com.garlador.aviddev.util.Validator;
import com.garlador.aviddev.util.ViewUtil;
import com.garlador.aviddev.util.view.CustomEditText;

import java.util.Locale;

/**
 * This page will be shown to enter UserName, MobileNumber
 * and person Image at the time of registration.
 *
 */
public class CreateAccPopUpFragment extends AvidBaseFragment implements
		View.OnTouchListener,Parcelable {
	/** Used to store the view */
	private View rootView, touchedView;

	/** Used for handling change in country with mobile number */
	private CountryCodeMap countryCodeMap;
	/**
	 * Set in onAttach and used for hiding the keyboard, toasts, the default country code and flag
	 * resource lookups.
	 */
	private AvidBaseActivity activity;
	/** Used for handling Country flag image */
	private ImageView countryImageView, camImageView;

	/** UserName Edit text field */
	private CustomEditText unCustomEditText;

	/** Mobile Number Edit text field */
	private CustomEditText mobileNoEditText;

	/**
	 * userName and mobile may be prefilled from the arguments and are overwritten by
	 * isEnteredDataValid; defaultCountryCode is the mobile text right after the default code is
	 * applied, and it serves as a minimum length.
	 */
	private String userName, mobile, defaultCountryCode;
	
	/**
	 * The profile picture, taken from the arguments or from the camera fragment, is passed
	 * unchanged to completed().
	 */
	private CapturedData profileImageData;
	
	/**
	 * Set to true only when the camera fragment returns a non-null bitmap.
	 */
	private boolean profileImageChanged;
	
	private ICreateAccount createAccout;
	
	/**
	 * Holds the resource id of the last flag set by the picker or by typing; 0 means none, which
	 * onResume checks.
	 */
	private int currentFlagId;
	
	/**
	 * Only when the arguments hold true are the prefilled picture, mobile and name read.
	 */
	private boolean setDefalutData;
	
	private Profile profile;
	/** Tag used for showing progress bar */
	protected static final String API_TAG = "acc_pop_up";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The arguments are read before super.onCreate runs.
		Bundle arguments = getArguments();
		if(arguments!=null){
			setDefalutData= arguments.getBoolean("setDefalutData");
			if(setDefalutData){
				profileImageData = (CapturedData) arguments.getParcelable("capturedData");
				mobile = arguments.getString("mobile");
				userName = arguments.getString("userName");
			}
			// The callback is read whether or not prefilled data is present, since every later
			// step reports to it.
			createAccout =(ICreateAccount) arguments.getParcelable("iCreateAccount");
			// This profile is used by initViewControls to fill the form when the profile is
			// active.
			profile=PreferenceKeeper.getProfile();
		}
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.layout_create_new_profile,
				container, false);
		initViewControls();
		// The callback is told of the launch only after all controls are built and wired.
		createAccout.launched();
		PreferenceKeeper.getInstance();
		
		return rootView;
	}
	public void onAttach(Activity activity) 
	{
	
		super.onAttach(activity);
		// The cast requires the host activity to be an AvidBaseActivity.
		this.activity = (AvidBaseActivity) activity;
	}

	/**
	 * Initializing all the UI ViewControls
	 */
	private void initViewControls() {
		RelativeLayout layout_create_new_profile_root_layout= null;
		countryCodeMap = new CountryCodeMap();
		
		layout_create_new_profile_root_layout=(RelativeLayout) rootView.findViewById(R.id.layout_create_new_profile_root_layout);
		layout_create_new_profile_root_layout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				activity.hideSoftKeyboard();
				
			}
		});
		camImageView = (ImageView) rootView
				.findViewById(R.id.layout_create_new_profile_cam_imageView);
		camImageView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				((AvidBaseActivity)getActivity()).hideSoftKeyboard();
				openCapturedCameraFragment();
			}
		});
		// A prefilled picture is shown immediately; the camera listener or the profile image load
		// may replace it later.
		if (profileImageData != null && profileImageData.getLargeImage()!=null)
			camImageView.setImageBitmap(profileImageData.getLargeImage());

		countryImageView = (ImageView) rootView
				.findViewById(R.id.layout_create_new_profile_country_imageview);
		unCustomEditText = (CustomEditText) rootView
				.findViewById(R.id.layout_create_new_profile_un_editText);

		mobileNoEditText = (CustomEditText) rootView
				.findViewById(R.id.layout_create_new_profile_mobile_number_editText);
		// For an active profile, the stored name and picture are loaded into the form.
		if(PreferenceKeeper.isProfileActivate()){
			mediaContentDataUpdate(profile);
		}
				
		mobileNoEditText.setOnTouchListener(this);
		unCustomEditText.setOnTouchListener(this);
		activity.setDefaultCountryCodeAndFlag(countryImageView, mobileNoEditText);
		// Captured after the default code is written, so a number shorter than this text fails
		// validation; for example, if the default is "+44", a number needs at least three
		// characters.
		defaultCountryCode = mobileNoEditText.getText().toString();

		ImageView yesImageView = (ImageView) rootView
				.findViewById(R.id.layout_create_new_profile_yes_button);

		ImageView noImageView = (ImageView) rootView
				.findViewById(R.id.layout_create_new_profile_no_button);
		
	
		
		countryImageView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// On selection, the picker is closed through back handling, the flag is set, and
				// the mobile text is replaced by "+" plus the dial code with the cursor at its
				// end.
				CountryPickerListenerIHelper countryPickerListenerIHelper= new CountryPickerListenerIHelper() {

					@Override
					public void onSelectCountry(String name, String dialCode, String code) {
						
						activity.onBackPressed();
						// For example, country code "IN" becomes the drawable name "flag_in",
						// which is then resolved to a resource id.
						String drawableName="flag_"+code.toLowerCase(Locale.ENGLISH);
						currentFlagId=((AvidBaseActivity)getActivity()).getResId(drawableName);
						countryImageView.setImageResource(((AvidBaseActivity)getActivity()).getResId(drawableName));
						mobileNoEditText.setText("+"+dialCode);
						mobileNoEditText.requestFocus();
						mobileNoEditText.setSelection(mobileNoEditText.getText().length());
					}
				};
				CountrySelectorFragment countrySelectorFragment= new CountrySelectorFragment();
				Bundle arguments= new Bundle();
				arguments.putParcelable("listener", countryPickerListenerIHelper);
				countrySelectorFragment.setArguments(arguments);				
				replaceFragment(R.id.activity_avid_base_no_footer_pop_up, "country", "S",
						countrySelectorFragment, R.anim.country_selector_flip_right_in,
						R.anim.country_selector_flip_right_out, R.anim.country_selector_flip_left_in,
						R.anim.country_selector_flip_left_out, true, false);							
			}
		});

		mobileNoEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				boolean updated = false;
				String input=s.toString();
				// The loop body runs at most once because updated becomes true, so it acts as an
				// if: only insertions at positions 1 to 4 trigger a lookup with the digits after
				// the plus up to the inserted character. For example, typing the second 4 of "+44"
				// gives start 2 and the prefix substring(1,3) = "44".
				while (start > 0 && start <= 4 && !updated && count > 0) {
					updated = true;
					changeCountryFlag(input.substring(1,start + 1));
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

				// If the plus is deleted, it is put back and the cursor is placed after it;
				// setText fires the watcher again, but that pass finds the plus and stops.
				String textString = mobileNoEditText.getText().toString();
				if(!textString.startsWith("+")){
					mobileNoEditText.setText("+" + textString);
					mobileNoEditText.setSelection(1);
				}
			}

		});

		yesImageView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				activity.hideSoftKeyboard();
				// The number loses its hyphens and whitespace before validation; for example, "+1
				// 555-0100" becomes "+15550100".
				String number=getCorrectNumber(mobileNoEditText.getText()
						.toString().trim());
				boolean isValid = isEnteredDataValid(unCustomEditText.getText()
						.toString().trim(),number );
				if(isValid){
					showProgressBarApi(API_TAG);
					// Any earlier request with the same tag is cancelled before a new one is sent.
					AppRestClient.getClient().cancelAll(API_TAG);
					Profile profile=PreferenceKeeper.getProfile();
					// With no stored profile or phone, the phone is added; otherwise the number is
					// added as a contact.
					if(profile==null || profile.getPhone()==null)
						calladdPhoneApi();
					else 
						calladdContactApi();
				}
			}

		});
		noImageView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				activity.hideSoftKeyboard();
				createAccout.canceled(); 
			}
		});
	}

	private void calladdContactApi() {
		// mobile here is the cleaned number stored by isEnteredDataValid, while completed()
		// receives the trimmed field text, which may still contain spaces or hyphens.
		AppRestClient.getClient().sendRequest(AppRequestBuilder.addContact(mobile, null,
		new AppResponseListener<String>(String.class, getActivity()) {

				@Override
				public void onSuccess(String response, Long serverTime) {
					hideProgressBarApi();
					createAccout.completed(profileImageData, userName,
							mobileNoEditText.getText().toString().trim(),
							profileImageChanged);					
				}
				
				@Override
				public void onError(ErrorObject error) {
					// On error the progress bar is hidden and the server message is shown, and the
					// form stays open for another try.
					hideProgressBarApi();
					activity.showToast(error.getErrorMessage());
				}
		}),API_TAG);			
	}
	private void calladdPhoneApi() {
		AppRestClient.getClient()
				.sendRequest(
						AppRequestBuilder.addPhone(mobile,
								new AppResponseListener<String>(String.class, getActivity()) {
									@Override
									public void onSuccess(String response, Long serverTime) {
										hideProgressBarApi();
										createAccout.completed(profileImageData,
												userName,
												mobileNoEditText.getText().toString().trim(),
												profileImageChanged);
										
									}
									
									@Override
									public void onError(ErrorObject error) {
										hideProgressBarApi();
										activity.showToast(error.getErrorMessage());
									}
								}), API_TAG);

	}

	private String getCorrectNumber(String number) {
		// Runs of hyphens are removed first, then runs of whitespace.
		String mNumber=number.replaceAll("\\-+", "");				
		Logger.INFO("phone","new number="+mNumber.replaceAll("\\s+",""));
		return mNumber.replaceAll("\\s+","");
	}
	/**
	 * Checks whether entered data by the user is valid or in-valid.
	 * 
	 * @return true, if is entered data valid
	 */
	private boolean isEnteredDataValid(String userName, String mobileNumber) {
		// The inputs are stored in fields even when validation fails; the request methods read
		// mobile from here.
		this.userName = userName;
		mobile = mobileNumber;
		boolean isValid = false;
		// The mobile number is checked first, against both the default code length and the
		// Validator, so a bad number reports the mobile message even when the name is also empty.
		if (defaultCountryCode.length() > mobileNumber.length()
				|| !Validator.isValidMobileNumber(mobileNumber)) {
			activity.showToast(activity.getResources().getString(
					R.string.msg_create_account_mobile_number));
		} else if (userName.equalsIgnoreCase("")
				&& mobileNumber.equalsIgnoreCase("")) {
			activity.showToast(activity.getResources().getString(
					R.string.msg_create_account_image_or_video));
		} else if (userName.length() == 0) {
			activity.showToast(activity.getResources().getString(
					R.string.msg_create_account_image_or_video));
		} else {
			isValid = true;
		}
		return isValid;
	}

	private void openCapturedCameraFragment(){		
		ImageVideoDataIHelper imageVideoDataIHelper= new ImageVideoDataIHelper() {
			
			@Override
			public void onDataReceive(CapturedData profileImage, int callFrom) {
				// The picture is replaced on every callback, but the view and the changed flag are
				// updated only when a large bitmap is present.
				profileImageData = profileImage;
				if (profileImageData != null && profileImageData.getLargeImage()!=null) {
					camImageView.setImageBitmap(profileImageData.getLargeImage());
					profileImageChanged=true;
				}				
			}
		};
		
		// The camera fragment opens in the third layout, with the listener above receiving the
		// captured picture.
		replaceFragment(R.id.activity_avid_base_no_footer_third_layout, "CHAT_MESSAGE_CAMERA_FRAGMENT", "",
				getCaptureCameraFragmentInstance(imageVideoDataIHelper, R.id.activity_spalsh_capture_media_fragment, true, false, false), R.anim.animation_up,
				R.anim.animation_down, R.anim.animation_up, R.anim.animation_down,
				true, false);
	}
	
	/**
	 * Changes the country flag image based on the country code
	 * prefix of the entered mobile number.
	 */
	private void changeCountryFlag(String prefix) {

		// Prefixes with no entry leave the flag unchanged; for example, "4" may have no match
		// while "44" does.
		String flagName = countryCodeMap.getFlagCodeMap().get(prefix);
		if (flagName != null) {
			String drawableName = "flag_"
					+ flagName.toLowerCase(Locale.ENGLISH);
			currentFlagId=((AvidBaseActivity)getActivity()).getResId(drawableName);
			countryImageView.setImageResource(((AvidBaseActivity)getActivity()).getResId(drawableName));
		}
	}

	/* onTouch() of onTouchListener() to scroll the page down when an edit text field is touched */
	@Override
	public boolean onTouch(final View v, MotionEvent event) {
		// On finger up, after 400 ms the root, which this cast requires to be a ScrollView,
		// scrolls to the bottom and the touched field takes focus.
		if (event.getAction() == event.ACTION_UP) {
			v.postDelayed(new Runnable() {
				public void run() {

					((ScrollView) rootView).fullScroll(View.FOCUS_DOWN);
					touchedView = v;
					v.requestFocus();
				}
			}, 400);
		}
		// The event is still passed to the view's own handler, so normal editing and cursor
		// placement keep working.
		return v.onTouchEvent(event);
	}
	
	/**
	 * To Update content data
	 */
	private void mediaContentDataUpdate(Profile profile) {
		MediaContent primaryMedia = profile.getPrimaryMedia();
		String url = null;

		if (primaryMedia != null) {
			// Images get their URL from ViewUtil for camImageView; any other type uses the
			// thumbnail URL.
			if (primaryMedia.getType().equalsIgnoreCase("image")) {
				url = ViewUtil.getUrl(camImageView, primaryMedia);
			} else {
				url = primaryMedia.getVideoUrl();
				url = primaryMedia.getTn();
			}
		}
		// Without primary media there is no URL, so no image is requested.
		if (url != null) AppRestClient.getImageLoader().get(url, new ImageLoader.ImageListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
			}

			@Override
			public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
				// A loaded bitmap is cropped before display; load errors are ignored, leaving the
				// current image in place.
				if (response != null && response.getBitmap() != null) {
					Bitmap croppedBitmap = ViewUtil.getCroppedBitmap(response
							.getBitmap());
					camImageView.setImageBitmap(croppedBitmap);
				}
			}
		});
		// The stored profile name fills the name field, replacing whatever it held.
		if (profile != null && profile.getName() != null) {
			unCustomEditText.setText(profile.getName());
		}

	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Reapplies the last flag set by the picker or by typing whenever the fragment resumes.
		if(currentFlagId!=0)
			countryImageView.setImageResource(currentFlagId);
	}
	@Override
	public void onDetach() {
		super.onDetach();
		// The callback is told of every detach.
		createAccout.onDetachCalled();
	}
	
	@Override
	public boolean onBackPressed() 
	{
		return false;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
			
	}
	
}
