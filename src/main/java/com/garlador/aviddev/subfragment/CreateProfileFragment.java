/*
 * Lets a new user take a photo or video through the capture camera fragment and enter a name, then
 * registers both with the server. The captured data is kept in a field across view rebuilds, so
 * the preview comes back. register checks both inputs, builds an image or a video request, shows a
 * progress bar and sends the request tagged with this screen's tag. On success the keys and
 * profile are stored, the profile is activated and PubNub is started before the screen closes and
 * ICreateProfile.completed runs. On error a toast shows the server's message and the screen stays
 * open.
 */
package com.garlador.aviddev.subfragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.garlador.aviddev.R;
import com.garlador.aviddev.api.output.ErrorObject;
import com.garlador.aviddev.api.output.RegisterOutput;
import com.garlador.aviddev.channel.ChannelSubscriber;
import com.garlador.aviddev.fragment.AvidBaseFragment;
import com.garlador.aviddev.fragment.helper.ImageVideoDataIHelper;
import com.garlador.aviddev.httpClient.AppHttpRequest;
import com.garlador.aviddev.httpClient.AppRequestBuilder;
import com.garlador.aviddev.httpClient.AppResponseListener;
import com.garlador.aviddev.httpClient.AppRestClient;
import com.garlador.aviddev.intrface.ICreateProfile;
import com.garlador.aviddev.model.bo.CapturedData;
import com.garlador.aviddev.util.PreferenceKeeper;

/**
 * Creates a profile for someone who chose "I am new": a photo or video and a name are
 * registered, the profile is stored and activated, and the ICreateProfile from the arguments is
 * told.
 */
public class CreateProfileFragment extends AvidBaseFragment {

	private static final String TAG = "CREATE_PROFILE_FRAGMENT";

	private ICreateProfile iCreateProfile;
	/**
	 * enter and exit are animation resources taken from the arguments and used for all four
	 * transitions of the camera fragment; they are 0 when the arguments lack them.
	 */
	private int enter;
	private int exit;
	private View view;
	private ImageView imageView;
	private EditText nameEditText;
	/**
	 * Null until the camera fragment returns data, and register refuses to send while it is null.
	 */
	private CapturedData capturedData;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle b = getArguments();
		if (b != null) {
			iCreateProfile = (ICreateProfile) b.getParcelable("iCreateProfile");
			enter = b.getInt("enter");
			exit = b.getInt("exit");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_create_profile, container, false);
		imageView = (ImageView) view.findViewById(R.id.create_profile_cam_imageview);
		nameEditText = (EditText) view.findViewById(R.id.create_profile_name_edittext);
		// Brings the preview back when the view is rebuilt after a capture.
		if (capturedData != null && capturedData.getLargeImage() != null) {
			imageView.setImageBitmap(capturedData.getLargeImage());
		}
		imageView.setOnClickListener(this);
		view.findViewById(R.id.create_profile_yes_button).setOnClickListener(this);
		view.findViewById(R.id.create_profile_no_button).setOnClickListener(this);
		view.findViewById(R.id.create_profile_root).setOnClickListener(this);
		// Called on each view creation.
		iCreateProfile.launched();
		return view;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.create_profile_cam_imageview:
			hideSoftKeyboard();
			openCapturedCameraFragment();
			break;
		case R.id.create_profile_yes_button:
			hideSoftKeyboard();
			register();
			break;
		case R.id.create_profile_no_button:
			hideSoftKeyboard();
			removeFragmentWithAnimation(TAG);
			iCreateProfile.canceled();
			break;
		default:
			super.onClick(v);
			break;
		}
	}

	private void openCapturedCameraFragment() {
		ImageVideoDataIHelper helper = new ImageVideoDataIHelper() {
			@Override
			public void onDataReceive(CapturedData data, int index) {
				// Stored even when null, so a capture that returns no data clears the earlier one;
				// the index is not used.
				capturedData = data;
				if (data != null && data.getLargeImage() != null) {
					imageView.setImageBitmap(data.getLargeImage());
				}
			}
		};
		replaceFragment(R.id.activity_avid_base_no_footer_second_layout, "CHAT_MESSAGE_CAMERA_FRAGMENT", "",
				getCaptureCameraFragmentInstance(helper, R.id.activity_avid_base_no_footer_second_layout, true, false,
						false), enter, exit, enter, exit, true, false);
	}

	private void register() {
		final String name = nameEditText.getText().toString().trim();
		// The name is trimmed first, so a name of only spaces counts as empty.
		if (capturedData == null || name.length() == 0) {
			showToast(getString(R.string.msg_create_account_image_or_video));
			return;
		}
		// Sent as did with either request.
		String did = PreferenceKeeper.getGcmId();
		AppResponseListener<RegisterOutput> listener = new AppResponseListener<RegisterOutput>(RegisterOutput.class,
				getActivity()) {
			@Override
			public void onSuccess(RegisterOutput output, Long serverTime) {
				hideProgressBarApi();
				// The profile id that PubNub is started with is read from preferences after
				// saveProfile has stored the new profile, so these steps must stay in this order.
				PreferenceKeeper.savePubNubKeys(output.getPk());
				PreferenceKeeper.saveProfile(output.getProfile());
				PreferenceKeeper.setProfileActivate(true);
				ChannelSubscriber.getInstance(activity).startPubNub(PreferenceKeeper.getProfileId());
				removeFragmentWithAnimation(TAG);
				iCreateProfile.completed();
			}

			@Override
			public void onError(ErrorObject error) {
				hideProgressBarApi();
				showToast(error.getErrorMessage());
			}
		};
		AppHttpRequest request;
		if (capturedData.isImage()) {
			// An image registration sends the crop corners x1, y1, x2 and y2; a video registration
			// sends rotation and flip instead.
			request = AppRequestBuilder.registerMeWithImage(capturedData.getFilePath(), name, did, capturedData.getX1(),
					capturedData.getY1(), capturedData.getX2(), capturedData.getY2(), listener);
		} else {
			request = AppRequestBuilder.registerMeWithVideo(capturedData.getFilePath(), name, did,
					capturedData.getRotation(), capturedData.getFlip(), listener);
		}
		// Both callbacks hide this progress bar.
		showProgressBarApi(TAG);
		AppRestClient.getClient().sendRequest(request, TAG);
	}

	@Override
	public boolean onBackPressed() {
		return false;
	}
}
