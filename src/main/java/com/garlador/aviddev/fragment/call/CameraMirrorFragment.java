/*
 * Shows the outgoing-call screen with the caller's and friend's pictures, and for video calls a
 * live camera preview behind a mirror-mode banner that fades after 1.5 seconds. Once the bottom
 * row appears, a ringtone plays and, if the call has no session id yet, a create-call request goes
 * to the server. The result of each path goes back through ICameraMirror: success with the
 * server's CallMessage, canceled, or failed. The end-call click and the create-call response share
 * callMessage and isCallAbleToEnd, so hanging up before the response arrives still ends the call
 * on the server.
 */
package com.garlador.aviddev.fragment.call;

import android.annotation.SuppressLint;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garlador.aviddev.R;
import com.garlador.aviddev.api.output.ErrorObject;
import com.garlador.aviddev.db.model.Profile;
import com.garlador.aviddev.fragment.AvidBaseFragment;
import com.garlador.aviddev.httpClient.AppHttpRequest;
import com.garlador.aviddev.httpClient.AppRequestBuilder;
import com.garlador.aviddev.httpClient.AppResponseListener;
import com.garlador.aviddev.httpClient.AppRestClient;
import com.garlador.aviddev.intrface.ICameraMirror;
import com.garlador.aviddev.model.bo.CallMessage;
import com.garlador.aviddev.model.bo.MediaContent;
import com.garlador.aviddev.util.CameraUtil;
import com.garlador.aviddev.util.PreferenceKeeper;
import com.garlador.aviddev.util.ViewUtil;
import com.garlador.aviddev.util.view.CameraPreview;
import com.garlador.aviddev.util.view.RingtoneUtil;
import com.garlador.aviddev.view.AppImageView;
import com.garlador.aviddev.view.CircularImageView;

@SuppressLint("ValidFragment")
public class CameraMirrorFragment extends AvidBaseFragment {

	/**
	 * Both animations are loaded first in onCreateView, before showBottomLayout or the delayed
	 * banner runnable can use them.
	 */
	private Animation fadeInAnimation, fadeoutAnimation;

	private RelativeLayout mirrorModeInfoRelativeLayout;
	private FrameLayout previewLayout;
	private LinearLayout friendsViewBottomLayout,
			ll_video_call_mirror_mode_video_recording;
	private Profile friendProfile;
	private CheckBox disableMirrorMode;

	private ICameraMirror cameraMirror;
	private boolean isVideoCall;
	/**
	 * Its session id decides whether end-call cancels or fails, and whether showBottomLayout sends
	 * a create-call request; sendCallApi replaces it with the server's response.
	 */
	private CallMessage callMessage;
	/**
	 * Kept per fragment, so one call's early hang-up never ends a later call. It is set to false
	 * when the user ends the call before the server has returned a session id, and it is reset
	 * once the late create-call response has been answered with an end-call request.
	 */
	private boolean isCallAbleToEnd = true;
	private View view;

	/**
	 * All data comes in through constructor arguments rather than a Bundle, which is why the
	 * ValidFragment lint check is suppressed on the class.
	 */
	public CameraMirrorFragment(String friendId, Profile profile,
			ICameraMirror cameraMirror, boolean isVideoCall,
			CallMessage callMessage) {
		this.cameraMirror = cameraMirror;
		this.isVideoCall = isVideoCall;
		this.callMessage = callMessage;
		this.friendProfile = profile;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_video_call_mirror_mode,
				container, false);

		// Animations and view references must be set before openCamera and showBottomLayout, which
		// use previewLayout, friendsViewBottomLayout and fadeInAnimation.
		loadAnimations();
		initializeUI();
		setUIListener();
		if (isVideoCall) {
			openCamera();
			setAnimationOnMirrorModeText();
		} else {
			mirrorModeInfoRelativeLayout.setVisibility(View.GONE);
			showBottomLayout();
		}
		// When mirror mode is turned off in preferences, a video call goes out straight away too.
		// Voice calls already called showBottomLayout above.
		if (isVideoCall && !PreferenceKeeper.isShowMirror()) {
			showBottomLayout();
		}
		return view;
	}

	private void initializeUI() {
		previewLayout = (FrameLayout) view.findViewById(R.id.camera_preview);
		mirrorModeInfoRelativeLayout = (RelativeLayout) view
				.findViewById(R.id.rl_video_call_mirror_mode_info);
		friendsViewBottomLayout = (LinearLayout) view
				.findViewById(R.id.ll_video_call_mirror_mode_round_image);
		ll_video_call_mirror_mode_video_recording = (LinearLayout) view
				.findViewById(R.id.ll_video_call_mirror_mode_video_recording);

		AppImageView selfImageView = (AppImageView) view
				.findViewById(R.id.video_call_users_self_imageview);
		AppImageView friendImageView = (CircularImageView) view
				.findViewById(R.id.video_call_friend_imageView);
		ImageView friendBorderImageView = (ImageView) view
				.findViewById(R.id.video_call_outgoing_outline_border_imageview);
		TextView friendNameTextView = (TextView) view
				.findViewById(R.id.video_call_friend_name_textview);

		friendNameTextView.setText(friendProfile.getName());

		disableMirrorMode = (CheckBox) view
				.findViewById(R.id.fragment_mirror_disable_mirror_mode_checkBox);

		// The user's own picture uses the full-size URL when there is one, and otherwise falls
		// back to the same choice as the friend's picture.
		if (PreferenceKeeper.getProfile().getPrimaryMedia().getFull() != null) {
			selfImageView.setImageUrl(PreferenceKeeper.getProfile()
					.getPrimaryMedia().getFull(), defaultResId, defaultResId);
		} else {
			loadImage(PreferenceKeeper.getProfile(), selfImageView);
		}
		loadImage(friendProfile, friendImageView);
		friendBorderImageView
				.setImageResource(R.drawable.user_drawer_white_border);
	}

	private void loadImage(Profile profile, AppImageView imageView) {
		// Image media get a URL chosen by ViewUtil for this view; any other media type shows its
		// thumbnail URL instead.
		MediaContent mediaContent = profile.getPrimaryMedia();
		String imageUrl;
		if (mediaContent.isImage())
			imageUrl = ViewUtil.getUrl(imageView, mediaContent);
		else {
			imageUrl = mediaContent.getTn();
		}
		imageView.setImageUrl(imageUrl, defaultResId, defaultResId);
	}

	private void setUIListener() {
		view.findViewById(R.id.iv_video_call_video_recording)
				.setOnClickListener(this);
		view.findViewById(R.id.fragment_video_call_end_call_imageView)
				.setOnClickListener(this);
		view.findViewById(R.id.video_call_cancel_button).setOnClickListener(
				this);
		// Only checking the box writes the preference, and it is read in onCreateView, so it takes
		// effect from the next call screen.
		disableMirrorMode
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) {
							PreferenceKeeper.setShowMirror(false);
						}
					}
				});
	}

	private void setAnimationOnMirrorModeText() {
		// Posting on the banner view runs the fade-out on the UI thread 1500 ms after the view is
		// created.
		mirrorModeInfoRelativeLayout.postDelayed(new Runnable() {
			@Override
			public void run() {
				mirrorModeInfoRelativeLayout
						.setAnimation(fadeoutAnimation);
				mirrorModeInfoRelativeLayout.setVisibility(View.GONE);
			}
		}, 1500);
	}

	private void loadAnimations() {
		fadeInAnimation = AnimationUtils.loadAnimation(getActivity(),
				R.anim.fadein);
		fadeoutAnimation = AnimationUtils.loadAnimation(getActivity(),
				R.anim.fadeout);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// With a session id the call exists on the server and is canceled; without one, the flag
		// is cleared so the pending create-call response is followed by an end-call request.
		case R.id.fragment_video_call_end_call_imageView:
			if (callMessage.getSId() != null) {
				cameraMirror.canceled();
			} else {
				isCallAbleToEnd = false;
				cameraMirror.failed();
			}
			break;
		case R.id.video_call_cancel_button:
			cameraMirror.failed();
			break;
		case R.id.iv_video_call_video_recording:
			showBottomLayout();
			break;
		}
		// The base class still receives every click after the call-specific handling.
		super.onClick(v);
	}

	/**
	 * Reached from the recording button, or straight from onCreateView for voice calls and for
	 * video calls with mirror mode off. It plays the ringtone, hides the recording row and cancel
	 * button, and fades in the friend row.
	 */
	private void showBottomLayout() {
		RingtoneUtil.playRingTone(getActivity());
		friendsViewBottomLayout.setAnimation(fadeInAnimation);
		ll_video_call_mirror_mode_video_recording.setVisibility(View.GONE);
		view.findViewById(R.id.video_call_cancel_button)
				.setVisibility(View.GONE);
		friendsViewBottomLayout.setVisibility(View.VISIBLE);
		// A call that already has a session id is not created again.
		if (callMessage.getSId() == null) {
			sendCallApi();
		}
	}

	private void sendCallApi() {
		String uId = friendProfile.get_id();
		AppHttpRequest request = AppRequestBuilder.createCall(uId, isVideoCall,
				new AppResponseListener<CallMessage>(CallMessage.class,
						getActivity()) {

					@Override
					public void onSuccess(CallMessage t, Long serverTime) {
						// Storing the response lets later end-call clicks take the cancel path. If
						// the user already hung up, the flag is reset and the new session id is
						// ended at once.
						callMessage = t;
						cameraMirror.success(t);
						if (!isCallAbleToEnd) {
							isCallAbleToEnd = true;
							callEndCallApi(t);
						}
					}

					@Override
					public void onError(ErrorObject error) {
						// A failed create-call shows the server's message and reports failure
						// through the same path as the cancel button.
						showToast(error.getErrorMessage());
						cameraMirror.failed();
					}
				});
		AppRestClient.getClient().sendRequest(request, "VIDEO_CALL_ACTIVITY");
	}

	@Override
	public boolean onBackPressed() {
		return false;
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@SuppressWarnings("deprecation")
	private void openCamera() {
		// The same id goes to the orientation helper, so the preview is rotated for the camera
		// that was actually opened.
		int currentCameraId = 1;

		Camera camera = getCameraInstance(currentCameraId);
		// If the camera could not be opened, no preview is added and the rest of the screen still
		// works.
		if (camera != null) {
			CameraUtil.setCameraDisplayOrientation(getActivity(),
					currentCameraId, camera);
			CameraPreview preview = new CameraPreview(getActivity(), camera,
					null);
			previewLayout.addView(preview);
		}
	}

	private Camera getCameraInstance(int currentCameraId) {
		Camera camera = null;
		try {
			// Camera.open throws when the camera is in use or absent; that is caught and null is
			// returned.
			camera = Camera.open(currentCameraId);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return camera;
	}

	/**
	 * Sent once and never checked: both callbacks are empty and no context is given. The session
	 * id comes from the fresh response passed in.
	 */
	private void callEndCallApi(CallMessage callMessage) {
		AppHttpRequest request = AppRequestBuilder.endCall(
				callMessage.getSId(),
				new AppResponseListener<Integer>(Integer.class, null) {

					@Override
					public void onSuccess(Integer t, Long serverTime) {

					}

					@Override
					public void onError(ErrorObject error) {

					}
				});
		AppRestClient.getClient().sendRequest(request, null);
	}
}
