/*
 * Previews an image or video before it is sent, reading the media path, type flags and a
 * caller-supplied callback helper from the fragment arguments. Once the view is built, it hands
 * its preview ImageView to the helper's onLaunch so the caller can fill it. The tick sends the
 * item normally, while the self-destruct area sends it as self-destructing, either at once or
 * after a confirmation screen, depending on a stored preference. Non-premium chat users have a
 * limit of 10 self-destruct sends, and reaching it opens the premium subscription dialog instead.
 * When hosted by SplashActivity, its background video is hidden while this screen shows.
 */
package com.garlador.aviddev.subfragment;

import android.annotation.SuppressLint;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.garlador.aviddev.R;
import com.garlador.aviddev.activity.SplashActivity;
import com.garlador.aviddev.db.model.Profile;
import com.garlador.aviddev.fragment.AvidBaseFragment;
import com.garlador.aviddev.fragment.helper.IConfirmSelDestructIHelper;
import com.garlador.aviddev.fragment.helper.SelfDesIHelper;
import com.garlador.aviddev.util.PreferenceKeeper;

@SuppressLint("ValidFragment")
public class SelfDesUIFragment extends AvidBaseFragment implements
		View.OnClickListener {

	private boolean isImage;
	private String filePath;
	private View view;
	private VideoView mVideoView;
	private ImageView self_des_ui_store_image, self_ui_play_stop;
	/**
	 * isPlayPause is true while the video plays; isOneTime is true once playVideo has loaded it,
	 * so later taps only toggle playback.
	 */
	private boolean isPlayPause, isOneTime;
	/**
	 * Callbacks from the arguments: onLaunch fills the preview image, and onTickYesSelf reports
	 * whether the item is sent as self-destructing.
	 */
	private SelfDesIHelper iSelfDes;
	private VideoView videoViewSplash;
	private RelativeLayout rl_self_ui_self_des_image;
	private boolean isFromChat;
	private boolean isPrivate;
	private Profile profile;
	/**
	 * Self-destruct sends already used, taken from the profile's quota only for chat use and left
	 * at 0 otherwise.
	 */
	private int selfDesCount;
	
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle b = getArguments();
		if (null != b) {
			iSelfDes = b.getParcelable("iSelfDes");
			isImage = b.getBoolean("isImage");
			filePath = b.getString("filePath");
			isFromChat = b.getBoolean("isFromChat");
			isPrivate = b.getBoolean("isPrivate");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		view = inflater.inflate(R.layout.fragment_self_des_ui, container, false);
		profile = PreferenceKeeper.getProfile();
		if (isFromChat) {
			selfDesCount = profile.getSdQuota();
		}
		setUI();
		// Called unconditionally, so the arguments must carry iSelfDes; the caller fills the
		// preview image, possibly after a download.
		iSelfDes.onLaunch(self_des_ui_store_image);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// The splash video is made visible again when the user closes this screen or sends with
		// the tick.
		if (getActivity() instanceof SplashActivity) {
			videoViewSplash = ((SplashActivity) getActivity()).getVideoView();

			if (null != videoViewSplash) {
				videoViewSplash.setVisibility(View.INVISIBLE);
			}
		}
	}

	private void setUI() {
		isOneTime = false;
		mVideoView = (VideoView) view.findViewById(R.id.self_des_video_view);
		rl_self_ui_self_des_image = (RelativeLayout) view
				.findViewById(R.id.rl_self_ui_self_des_image);
		self_ui_play_stop = (ImageView) view
				.findViewById(R.id.self_ui_play_stop);
		self_des_ui_store_image = (ImageView) view
				.findViewById(R.id.self_des_ui_store_image);
		setVisibility();
		setUIListener();
		setSelfCount();
	}

	/**
	 * Sets the self count.
	 */
	private void setSelfCount() {
	
		// Non-premium users see how many of 10 self-destruct sends remain, so a quota of 7 shows
		// 3; premium users see no counter.
		if (!PreferenceKeeper.getProfile().getPm()) {
			((TextView) view.findViewById(R.id.tv_self_destruct_count))
					.setText(String
							.valueOf(10
									- selfDesCount));

		} else {
			view.findViewById(R.id.tv_self_destruct_count).setVisibility(
					View.INVISIBLE);
		}

	}

	/**
	 * Sets the ui listener.
	 */
	private void setUIListener() {
		self_ui_play_stop.setOnClickListener(this);
		view.findViewById(R.id.self_root).setOnClickListener(this);
		view.findViewById(R.id.self_ui_tick_yes).setOnClickListener(this);
		view.findViewById(R.id.rl_self_ui_self_des_image).setOnClickListener(
				this);
		view.findViewById(R.id.iv_self_des_crop_cross_ic).setOnClickListener(
				this);
		rl_self_ui_self_des_image.setOnClickListener(this);
		mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
				isPlayPause = false;
				// Resetting isOneTime makes the next tap go through playVideo again, reloading the
				// source and starting playback.
				isOneTime = false;
				self_ui_play_stop.setImageResource(R.drawable.play_ic_130x130);
			}
		});

	}

	/**
	 * Shows the preview image and the controls that fit the media type.
	 */
	private void setVisibility() {
		mVideoView.setVisibility(View.INVISIBLE);
		self_des_ui_store_image.setVisibility(View.VISIBLE);

		if (isImage) {
			view.findViewById(R.id.self_ui_play_stop)
					.setVisibility(View.INVISIBLE);
		} else {
			view.findViewById(R.id.self_ui_play_stop)
					.setVisibility(View.VISIBLE);
		}
		if (isFromChat) {

			rl_self_ui_self_des_image.setVisibility(View.VISIBLE);

		} else {

			rl_self_ui_self_des_image.setVisibility(View.INVISIBLE);

		}

	}

	/**
	 * Starts playing the video in place of the preview image.
	 */
	private void playVideo() {
		self_des_ui_store_image.setVisibility(View.INVISIBLE);
		mVideoView.setVisibility(View.VISIBLE);

		Uri uri = Uri.parse(filePath);

		// Private chat media is set as a parsed URI; everything else is passed as a path.
		if (isFromChat && isPrivate) {

			mVideoView.setVideoURI(uri);

		} else {
			mVideoView.setVideoPath(filePath);
		}

		// The spinner stays until the player reports it is prepared.
		view.findViewById(R.id.progress_bar_self).setVisibility(View.VISIBLE);
		mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {

				view.findViewById(R.id.progress_bar_self).setVisibility(
						View.GONE);
			}
		});
		mVideoView.requestFocus();
		// isPlayPause is false on the first load and after completion, so this call starts
		// playback.
		playPause();
	}

	/**
	 * play pause
	 */
	void playPause() {
		if (isPlayPause) {
			mVideoView.pause();
			isPlayPause = false;
			self_ui_play_stop.setImageResource(R.drawable.play_ic_130x130);
		} else {
			mVideoView.start();
			isPlayPause = true;
			self_ui_play_stop.setImageResource(R.drawable.pause_ic_130x130);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.self_root:
			break;
		case R.id.iv_self_des_crop_cross_ic:
			hideProgressBar();
			removeFragmentWithAnimation("SELF_DESTRUCT_UI_FRAGMENT");
			if (null != videoViewSplash) {
				videoViewSplash.setVisibility(View.VISIBLE);
			}

			break;
		case R.id.self_ui_play_stop:
			if (!isOneTime) {
				playVideo();
				isOneTime = true;
			} else {
				playPause();
			}

			break;
		case R.id.rl_self_ui_self_des_image:
			// Only a count of exactly 10 blocks a non-premium user; both overlays close and the
			// premium subscription dialog opens instead.
			if (selfDesCount == 10 && !profile.getPm()) {

				removeFragmentWithAnimation("PRIVATELIBPROFILEFRAGMENT");
				removeFragmentWithAnimation("SELF_DESTRUCT_UI_FRAGMENT");
				replaceFragment(R.id.activity_avid_base_no_footer_third_layout,
						"PREMIUM_SUB_DIALOG_FRAGMENT", "",
						new PremiumSubDialogFragment(), R.anim.animation_up, R.anim.animation_down,
						0, 0, true, false);

			} else {
				// With confirmation required, the confirm screen decides; otherwise the item is
				// sent as self-destructing at once.
				if (PreferenceKeeper.getInstance()
						.isSelfDesConfirmationRequire()) {
					openFragment();
				} else {
					iSelfDes.onTickYesSelf(true);
					removeFragmentWithAnimation("SELF_DESTRUCT_UI_FRAGMENT");
				}
			}

			break;

		case R.id.self_ui_tick_yes:
			// The tick sends the item without self-destruct.
			removeFragmentWithAnimation("SELF_DESTRUCT_UI_FRAGMENT");
			iSelfDes.onTickYesSelf(false);
			if (null != videoViewSplash) {
				videoViewSplash.setVisibility(View.VISIBLE);
			}
			break;
		}
	}

	/**
	 * Opens the self-destruct confirmation screen.
	 */
	private void openFragment() {

		IConfirmSelDestructIHelper iConfirmSelDestructIHelper = new IConfirmSelDestructIHelper() {

			@Override
			public void onLaunch() {

			}

			@Override
			public void onClickYes() {
				iSelfDes.onTickYesSelf(true);
				removeFragmentWithAnimation("SELF_DESTRUCT_UI_FRAGMENT");
			}

			@Override
			public void onClickNo() {
				// Declining closes only the confirm screen and leaves this preview open.
				removeFragmentWithAnimation("SELF_DESTRUCT_ANIMATION_FRAGMENT");
			}
		};

		Bundle b = new Bundle();
		b.putParcelable("iConfirmSelfDes", iConfirmSelDestructIHelper);

		SelfDestructAnimationFragment confirmSelfDesFragment = new SelfDestructAnimationFragment();
		confirmSelfDesFragment.setArguments(b);
		replaceFragment(R.id.activity_avid_base_no_footer_third_layout,
				"SELF_DESTRUCT_ANIMATION_FRAGMENT", "", confirmSelfDesFragment,
				R.anim.animation_up, R.anim.animation_down, R.anim.animation_up,
				R.anim.animation_down, true, false);

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.garlador.aviddev.fragment.AvidBaseFragment#onBackPressed()
	 */
	@Override
	public boolean onBackPressed() {
		return false;
	}
}
