/*
 * Runs one audio or video call over an OpenTok session. It reads a CallMessage from the launching
 * intent, connects the session, publishes the local camera and microphone, and subscribes to the
 * friend's stream. An outgoing call first shows a mirror fragment and connects only after
 * ICameraMirror.success hands back the CallMessage; an incoming call connects at once. Session,
 * publisher and subscriber callbacks then move each side's video between a full-screen view, a
 * floating circle and split half-screen containers, and fall back to profile images while video is
 * off. Broadcast listeners, timers and buttons that end the call go through disconnectCall and
 * then finish, which resets the static isCallRunning flag this activity sets on creation.
 */
package com.garlador.aviddev.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.opentok.android.OpentokError;
import com.opentok.android.Publisher;
import com.opentok.android.PublisherKit;
import com.opentok.android.Session;
import com.opentok.android.Stream;
import com.opentok.android.Subscriber;
import com.opentok.android.SubscriberKit;
import com.garlador.aviddev.R;
import com.garlador.aviddev.api.output.ErrorObject;
import com.garlador.aviddev.channel.ChannelSubscriber;
import com.garlador.aviddev.db.dao.AppRoomDao;
import com.garlador.aviddev.db.dao.RoomMessageDao;
import com.garlador.aviddev.db.dao.UserDao;
import com.garlador.aviddev.db.model.AppRoom;
import com.garlador.aviddev.db.model.Profile;
import com.garlador.aviddev.fragment.call.CameraMirrorFragment;
import com.garlador.aviddev.fragment.call.VideoCallChatFragment;
import com.garlador.aviddev.httpClient.AppHttpRequest;
import com.garlador.aviddev.httpClient.AppRequestBuilder;
import com.garlador.aviddev.httpClient.AppResponseListener;
import com.garlador.aviddev.httpClient.AppRestClient;
import com.garlador.aviddev.intrface.ICallChat;
import com.garlador.aviddev.intrface.ICameraMirror;
import com.garlador.aviddev.model.bo.CallMessage;
import com.garlador.aviddev.model.bo.MediaContent;
import com.garlador.aviddev.notification.NotificationBuilder;
import com.garlador.aviddev.notifier.AppBroadcastListener;
import com.garlador.aviddev.notifier.BroadCastManager;
import com.garlador.aviddev.notifier.NetworkConnectivityChangeListener;
import com.garlador.aviddev.notifier.UnReadMessageBroadcastListener;
import com.garlador.aviddev.util.AppUtil;
import com.garlador.aviddev.util.Logger;
import com.garlador.aviddev.util.PreferenceKeeper;
import com.garlador.aviddev.util.ViewUtil;
import com.garlador.aviddev.util.view.PublisherVideoRenderer;
import com.garlador.aviddev.util.view.RingtoneUtil;
import com.garlador.aviddev.view.AppImageView;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Registers itself as the session, publisher and subscriber-video listener, so the OpenTok SDK
 * reports connection, stream and video state changes straight to the overrides below.
 */
public class VideoCallActivity extends AvidBaseActivity implements
		Session.SessionListener, PublisherKit.PublisherListener,
		SubscriberKit.VideoListener {
	/**
	 * Also used as the request tag for updateLRT, so onDestroy's cancelAll(TAG) drops a pending
	 * LRT update; the reminder and end-call requests are sent with a null tag and are not
	 * cancelled there.
	 */
	public static final String TAG = "VIDEO_CALL_ACTIVITY";
	private final String LOGTAG = "open_tok";
	/**
	 * Held at false, so onStreamReceived and onStreamDropped subscribe to or unsubscribe from
	 * every remote stream they are given.
	 */
	private final boolean SUBSCRIBE_TO_SELF = false;

	/**
	 * Comes from the intent and is replaced on an outgoing call by the one returned from the
	 * mirror fragment; its session id, app key, token and room drive the session connect, the
	 * backend calls and the chat.
	 */
	private CallMessage callMessage;
	/**
	 * The session
	 */
	private Session mSession;
	/**
	 * The publisher
	 */
	private Publisher mPublisher;
	/**
	 * The subscriber for the other person
	 */
	private Subscriber mSubscriber;
	/**
	 * All the streams to manage the views for the user and contact
	 */
	private ArrayList<Stream> mStreams;

	/**
	 * The UI elements
	 */
	private RelativeLayout mPublisherViewContainer;
	private RelativeLayout mSubscriberViewContainer;
	private ProgressBar mLoadingSub;
	/**
	 * Created in attachPublisherView; the split-mode and chat-fragment code calls it without a
	 * null check, so those paths rely on the publisher having been attached first.
	 */
	private PublisherVideoRenderer publisherVideoRenderer;

	protected Handler mHandler = new Handler();

	/**
	 * Lets the first onResume, which directly follows onCreate, pass without touching the session;
	 * only later resumes resume the session and show the controls.
	 */
	private boolean resumeHasRun = false;

	/**
	 * Flipped in onClick before disableMic applies it; disableMic flips it back if the publisher
	 * call throws, so it keeps matching the published audio state.
	 */
	private boolean isMic = true;

	/**
	 * Set to false in initializeUI for an audio call; otherwise handled like isMic, with
	 * disableCam reverting it on an exception.
	 */
	private boolean isCam = true;

	private ImageView micImageView, flipCamImageView, camImageView;
	/**
	 * Sized to the full display in pixels, measured once in initializeUI and reused for each
	 * full-screen attach of the subscriber.
	 */
	private RelativeLayout.LayoutParams subsriberlayoutParams;

	private Animation fadeoutAnimation;
	private RelativeLayout callScreenComponentsLayout;

	private String friendId = null;
	private ImageView selfBorderImageView;
	private AppImageView friendImageView, selfImageView, friendSplitModeImageView, selfSplitModeImageView;
	private UnReadMessageBroadcastListener eventChatCountListener;
	private AppBroadcastListener eventEndCallListener;
	/**
	 * isVideoCall is true only when the CallMessage type is "video"; isIncomingCall comes from the
	 * IS_INCOMING_CALL extra and defaults to false.
	 */
	private boolean isVideoCall, isIncomingCall;
	private final String MIRROR_TAG = "MIRROR_FRAGMENT_VIDEO_CALL_ACTIVITY";
	/**
	 * Taken once when the activity is constructed and passed to every unread-count query, so the
	 * badge counts are always taken against the same reference time.
	 */
	private Long callStartTime = AppUtil.getCurrentTime(true);
	private RelativeLayout publisherViewHalfContainer;
	private RelativeLayout subscriberViewHalfContainer;
	/**
	 * Chooses, in every video-state callback and toggle, between the full-screen and floating
	 * containers and the two half-screen containers.
	 */
	private boolean isScreenSplited;
	private ImageView splitScreenImageView;
	/**
	 * hidePopUpTimer ends an unanswered outgoing call after 70 seconds, checkConnectivityTimer
	 * ends the call 30 seconds after the network or the remote stream is lost, and
	 * callRemiderTimer pings the backend every 20 seconds; their tasks run on each Timer's own
	 * thread.
	 */
	private Timer hidePopUpTimer, checkConnectivityTimer, callRemiderTimer;
	/**
	 * Static so other classes can read it without an instance; set true at the start of onCreate
	 * and false in disconnectCall.
	 */
	public static boolean isCallRunning;
	private AppBroadcastListener eventDeclineCallListener;
	private NetworkConnectivityChangeListener networkChangeListener;
	private Profile friendProfile;
	/**
	 * Non-null only while the chat fragment is shown; video callbacks then forward to
	 * friendVideoStateChanged instead of changing the layout, and the back key closes the chat
	 * rather than asking to end the call.
	 */
	private VideoCallChatFragment videoCallChatFragment;
	/**
	 * Full screen width by half the screen height, centred; built at the end of onCreate and
	 * shared by both half-screen containers.
	 */
	private FrameLayout.LayoutParams halfScreenParams;
	/**
	 * Set for audio calls so the first onVideoEnabled only clears it instead of attaching the
	 * friend's video; the first video data with no chat fragment open also clears it.
	 */
	private boolean isConvertingVideoCallFirstTime;
	private boolean isFlipCam;
	/**
	 * Guard for publishOwnVideoOnce, so the outgoing video call attaches and publishes its camera
	 * once, whichever of the two trigger paths comes first.
	 */
	private boolean isOwnVideoPublished;

	/*
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Raised before any setup, so code elsewhere that checks the static flag already sees a
		// call in progress while this activity is still being built.
		isCallRunning = true;
		super.onCreate(savedInstanceState);

		setContentView(R.layout.fragment_video_call_active_tb_mode);

		// setting audiomode
		restartAudioMode();
		// get data from the intent call arguments
		getDataFromIntent();

		// An outgoing call waits for the mirror fragment to return session data and starts the 70
		// second answer timeout; an incoming call already carries session data and connects
		// straight away.
		if (!isIncomingCall) {
			launchMirrorFragment();
			startTimer();
		} else {
			int count = RoomMessageDao.getUnReadMsgCountForRoom(this,
					callMessage.getRoom(), callStartTime);
			setUnreadChatMessageCount(count);
			// The stream list must exist before connecting, because onStreamReceived adds to it;
			// the outgoing path creates it in the mirror fragment's success callback for the same
			// reason.
			mStreams = new ArrayList<Stream>();
			sessionConnect();
		}

		// initialize the ui widgets
		initializeUI();
		// initialize the listeners
		initalizeListeners();
		// Loading animations
		loadAnimations();

		// end call listener
		eventEndCallListener = new AppBroadcastListener() {

			@Override
			public void handleEvent(Context context, Intent intent) {
				// Only the end-call broadcast for this call's session id is acted on, so events
				// for other sessions are ignored.
				if (intent.getExtras() != null
						&& intent.getStringExtra("CALL_SESSION_ID")
								.equals(callMessage.getSId())) {
					disconnectCall();
					finish();
				}

			}
		};
		BroadCastManager.getInstance().listenForCallEnd(eventEndCallListener);

		// Ignores the count passed in and recounts from the database for this room; only a
		// positive count updates the badge and reveals the controls, so a zero count leaves the
		// badge as it is.
		eventChatCountListener = new UnReadMessageBroadcastListener() {

			@Override
			public void handleEvent(int unreadCount) {
				if (callMessage.getRoom() != null) {
					int count = RoomMessageDao.getUnReadMsgCountForRoom(
							VideoCallActivity.this, callMessage.getRoom(),
							callStartTime);
					if (count > 0) {
						setUnreadChatMessageCount(count);
						showCallScreenComponents();
					}
				}

			}
		};
		BroadCastManager.getInstance().listenForUnReadMessage(this,
				eventChatCountListener);

		eventDeclineCallListener = new AppBroadcastListener() {

			@Override
			public void handleEvent(Context context, Intent intent) {
				if (intent.getExtras() != null
						&& intent.getStringExtra("CALL_SESSION_ID")
								.equals(callMessage.getSId())) {
					disconnectCall();
					finish();
				}

			}
		};
		BroadCastManager.getInstance()
				.listenForCallDecline(eventDeclineCallListener);

		// Losing the network starts the 30 second countdown that ends the call; regaining it
		// before then cancels and clears that countdown.
		networkChangeListener = new NetworkConnectivityChangeListener() {

			@Override
			public void handleEvent(boolean isNetConnected) {
				if (!isNetConnected) {
					checkNetworkConnectivity();
				} else {
					if (checkConnectivityTimer != null) {
						checkConnectivityTimer.cancel();
						checkConnectivityTimer = null;
					}
				}
			}
		};
		BroadCastManager.getInstance().listenForNetworkConnectivityChange(
				networkChangeListener);

		// Unlike the end and decline listeners, a missed call is matched by room id rather than
		// session id.
		eventMissCallListener = new AppBroadcastListener() {

			@Override
			public void handleEvent(Context context, Intent intent) {
				if (intent.getExtras() != null
						&& intent.getStringExtra("CALL_ROOM_ID")
								.equals(callMessage.getRoom())) {
					disconnectCall();
					finish();
				}

			}
		};
		BroadCastManager.getInstance().listenForMissCall(eventMissCallListener);

		// Keeps the call visible over the lock screen and wakes the display while the activity is
		// shown.
		manageScreenKeepOn();

		int screenWidth = getResources().getDisplayMetrics().widthPixels;
		int screenHeight = getResources().getDisplayMetrics().heightPixels;

		// For a 1080 by 1920 pixel display the half-screen slot is 1080 by 960, centred in its
		// container.
		halfScreenParams = new FrameLayout.LayoutParams(screenWidth,
				screenHeight / 2);
		halfScreenParams.gravity = Gravity.CENTER;

	}

	/**
	 * Launch the mirror fragment
	 */
	private void launchMirrorFragment() {
		// failed pops the mirror and ends the call without the end-call API; success stores the
		// returned CallMessage, refreshes the badge and connects; canceled uses
		// performEndCallOperation, which also notifies the backend when a session id is known.
		CameraMirrorFragment fragment = new CameraMirrorFragment(friendId,
				friendProfile, new ICameraMirror() {

					@Override
					public void failed() {
						if (!isFinishing()) {
							// Popping inclusively by MIRROR_TAG removes the mirror's back stack
							// entry along with anything added above it.
							if (getFragmentManager() != null)
								getFragmentManager().popBackStack(MIRROR_TAG,
										FragmentManager.POP_BACK_STACK_INCLUSIVE);
							disconnectCall();
							finish();
							// Stops the 70 second answer timeout so its task cannot call
							// performEndCallOperation after this activity is finishing.
							if (hidePopUpTimer != null) {
								hidePopUpTimer.cancel();
							}
						}

					}

					@Override
					public void success(CallMessage t) {
						callMessage = t;
						int count = RoomMessageDao.getUnReadMsgCountForRoom(
								VideoCallActivity.this, callMessage.getRoom(),
								callStartTime);
						setUnreadChatMessageCount(count);
						mStreams = new ArrayList<Stream>();
						sessionConnect();
					}

					@Override
					public void canceled() {
						performEndCallOperation();

					}
				}, isVideoCall, callMessage);

		// Added to the back stack under MIRROR_TAG with no animations, which is what lets the
		// later popBackStack(MIRROR_TAG, POP_BACK_STACK_INCLUSIVE) calls remove it once the call
		// is answered.
		replaceFragment(R.id.activity_video_call_fragment_layout, MIRROR_TAG,
				fragment, 0, 0, 0, 0, true, false);
	}

	/**
	 * Get the data from the intent
	 */
	private void getDataFromIntent() {
		// Reads the extras written by getIntentToLaunch or getIncomingCallIntentToLaunch; any type
		// other than "video" is an audio call and also sets isConvertingVideoCallFirstTime.
		Intent i = getIntent();
		if (i != null) {
			callMessage = i.getParcelableExtra("VIDEO_CALL_MESSAGE");
			isIncomingCall = i.getBooleanExtra("IS_INCOMING_CALL", false);
			if (callMessage.getType().equals("video")) {
				isVideoCall = true;
			} else {
				isVideoCall = false;
				isConvertingVideoCallFirstTime = true;
			}
			friendId = callMessage.getToUserId();
			// The friend's profile is read from local storage; listener setup and split-screen
			// code later call getPrimaryMedia on it.
			friendProfile = UserDao.getFriendProfile(this, friendId);
		}

	}

	/**
	 * initialize the ui widgets
	 */
	private void initializeUI() {
		// Initialize views
		mPublisherViewContainer = (RelativeLayout) findViewById(R.id.publisherview);
		// Looks up the views and sets the initial selected state of each button: camera selected
		// only for a video call, mic and split selected, flip not selected.
		mSubscriberViewContainer = (RelativeLayout) findViewById(R.id.subscriberview);
		publisherViewHalfContainer = (RelativeLayout) findViewById(R.id.publisherview_half);
		subscriberViewHalfContainer = (RelativeLayout) findViewById(R.id.subscriberview_half);
		mLoadingSub = (ProgressBar) findViewById(R.id.loadingSpinner);
		callScreenComponentsLayout = (RelativeLayout) findViewById(R.id.rl_video_call_active_left_right);

		camImageView = (ImageView) findViewById(R.id.fragment_call_recording_imageView);
		flipCamImageView = (ImageView) findViewById(R.id.fragment_call_flip_cam_imageView);
		micImageView = (ImageView) findViewById(R.id.fragment_call_mic_imageView);

		selfImageView = (AppImageView) findViewById(R.id.video_call_users_self_imageview);
		friendImageView = (AppImageView) findViewById(R.id.video_call_friend_imageView);

		splitScreenImageView = (ImageView) findViewById(R.id.iv_video_call_split_screen);

		selfSplitModeImageView = (AppImageView) findViewById(R.id.video_call_split_mode_users_self_imageview);
		friendSplitModeImageView = (AppImageView) findViewById(R.id.video_call_split_mode_friend_imageView);

		// set button selected && deselected
		if (!isVideoCall) {
			isCam = false;
			camImageView.setSelected(false);
		} else
			camImageView.setSelected(true);

		flipCamImageView.setSelected(false);
		micImageView.setSelected(true);
		splitScreenImageView.setSelected(true);

		// create layout params for subscriber
		subsriberlayoutParams = new RelativeLayout.LayoutParams(
				getResources().getDisplayMetrics().widthPixels,
				getResources().getDisplayMetrics().heightPixels);
		selfBorderImageView = (ImageView) findViewById(R.id.video_call_self_image_border_imageview);
		selfBorderImageView
				.setImageResource(R.drawable.user_drawer_white_border);
	}

	/**
	 * initialize the listeners
	 */
	private void initalizeListeners() {
		// Every control routes to this activity's onClick; chat and split start unclickable and
		// are enabled once a stream is subscribed or the friend's video is attached.
		mSubscriberViewContainer.setOnClickListener(this);
		findViewById(R.id.rl_video_call_chat).setOnClickListener(this);
		findViewById(R.id.fragment_call_end_call_imageView).setOnClickListener(
				this);
		selfSplitModeImageView.setOnClickListener(this);
		friendSplitModeImageView.setOnClickListener(this);

		camImageView.setOnClickListener(this);
		micImageView.setOnClickListener(this);
		flipCamImageView.setOnClickListener(this);
		splitScreenImageView.setOnClickListener(this);
		friendImageView.setOnClickListener(this);

		// disable the buttons
		findViewById(R.id.rl_video_call_chat).setClickable(false);
		splitScreenImageView.setClickable(false);

		loadImage(PreferenceKeeper.getProfile(), selfImageView);
		// Uses the friend's full-size media URL when present, otherwise loadImage picks a sized
		// image URL or a thumbnail.
		if (friendProfile.getPrimaryMedia().getFull() != null) {
			friendImageView.setImageUrl(friendProfile.getPrimaryMedia()
					.getFull(), R.drawable.user_image, R.drawable.user_image);
		} else {
			loadImage(friendProfile, friendImageView);
		}

	}

	@Override
	public void onPause() {
		super.onPause();

		// Passes the pause to the session so the SDK can pause its media while the activity is in
		// the background.
		if (mSession != null) {
			mSession.onPause();

		}
	}

	@Override
	public void onResume() {

		super.onResume();

		if (!resumeHasRun) {
			resumeHasRun = true;
		} else {
			if (mSession != null) {
				mSession.onResume();
				if (mPublisher != null) {
					// Re-applies the camera toggle so the publisher's video state follows isCam
					// once the session resumes.
					mPublisher.setPublishVideo(isCam);
				}
			}
			showCallScreenComponents();
		}

	}

	@Override
	public void onStop() {
		super.onStop();

	}

	@Override
	public void onDestroy() {
		// Cancels this activity's tagged requests, restores normal audio, unregisters each
		// broadcast listener and cancels the timers so no scheduled task ends a call on a
		// destroyed activity.
		AppRestClient.getClient().cancelAll(TAG);
		restartAudioMode();

		BroadCastManager.getInstance().unregister(eventEndCallListener);
		BroadCastManager.getInstance().unregister(eventDeclineCallListener);
		BroadCastManager.getInstance().unregister(eventChatCountListener, this);
		BroadCastManager.getInstance().unregister(eventMissCallListener);
		// Registered through BroadCastManager on the application's context.
		getApplicationContext().unregisterReceiver(networkChangeListener.getReceiver());
		if (callRemiderTimer != null) {
			callRemiderTimer.cancel();
		}
		if (hidePopUpTimer != null) {
			hidePopUpTimer.cancel();
		}
		if (checkConnectivityTimer != null) {
			checkConnectivityTimer.cancel();
		}
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// While the chat fragment is open the back key only closes it; otherwise it asks before
		// ending the call.
		if (videoCallChatFragment != null) {
			videoCallChatFragment.removeChatFragment();
		} else {

			showEndCallDialog();
		}
	}

	// Restarting audio
	private void restartAudioMode() {
		// Returns audio to normal mode with the speakerphone off; it runs both on creation and on
		// destroy.
		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		audioManager.setMode(AudioManager.MODE_NORMAL);
		audioManager.setSpeakerphoneOn(false);
		setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
	}

	// calling the opentok session
	private void sessionConnect() {
		// Creates at most one session, and none until the CallMessage carries a session id;
		// connect is asynchronous and reports back through onConnected or onError.
		if (mSession == null && callMessage.getSId() != null) {
			mSession = new Session(this, callMessage.getAppKey(),
					callMessage.getSId());
			mSession.setSessionListener(this);
			mSession.connect(callMessage.getTkn());
		}
	}

	private AppBroadcastListener eventMissCallListener;

	/**
	 * Creates the publisher once. An incoming video call publishes its camera here; an audio call
	 * publishes with video off and shows both profile images; an outgoing video call creates the
	 * publisher but leaves attaching and publishing to publishOwnVideoOnce.
	 */
	@Override
	public void onConnected(Session session) {
		Logger.INFO(LOGTAG, "Connected to the session.", null);
		if (mPublisher == null) {
			mPublisher = new Publisher(this, "publisher");
			mPublisher.setPublisherListener(this);
			if (isIncomingCall && isVideoCall) {
				selfImageView.setVisibility(View.GONE);
				selfBorderImageView.setVisibility(View.GONE);
				attachPublisherView(mPublisher);
				mSession.publish(mPublisher);
			} else if (!isVideoCall) {
				mPublisher.setPublishVideo(false);
				attachPublisherView(mPublisher);
				
				// show self and friend images
				selfImageView.setVisibility(View.VISIBLE);
				selfBorderImageView.setVisibility(View.VISIBLE);
				friendImageView.setVisibility(View.VISIBLE);
				mSession.publish(mPublisher);
			}
		}
		// Starts the 20 second backend reminder each time the session connects.
		startActiveCallReminder();
	}

	/**
	 * Removes both SDK views and clears the session objects, so a later sessionConnect would build
	 * a new session.
	 */
	@Override
	public void onDisconnected(Session session) {
		Logger.INFO(LOGTAG, "Disconnected from the session.", null);
		if (mPublisher != null) {
			mPublisherViewContainer.removeView(mPublisher.getView());
		}
		if (mSubscriber != null) {
			mSubscriberViewContainer.removeView(mSubscriber.getView());
		}

		mPublisher = null;
		mSubscriber = null;
		mStreams.clear();
		mSession = null;
	}

	/**
	 * Always creates the subscriber with this activity as its video listener; the branch below
	 * then decides whether the call counts as answered now or only after the first video data.
	 */
	private void subscribeToStream(Stream stream) {
		mSubscriber = new Subscriber(VideoCallActivity.this, stream);
		mSubscriber.setVideoListener(this);

		// An audio call still subscribes to video, so video the friend turns on later can be
		// shown. It is treated as answered as soon as a stream is subscribed: the mirror fragment
		// goes, the ringtone stops, the timeout is cancelled and chat and split become usable. So
		// is a video call whose friend answers with the camera off. A video call otherwise waits
		// with a spinner for the first video data.
		if (!isVideoCall || !stream.hasVideo()) {
			mSubscriber.setSubscribeToVideo(true);
			mSession.subscribe(mSubscriber);
			getFragmentManager().popBackStack(MIRROR_TAG,
					FragmentManager.POP_BACK_STACK_INCLUSIVE);

			((RelativeLayout) findViewById(R.id.activity_video_call_fragment_layout))
					.removeAllViews();

			// stop playing the ring tone
			RingtoneUtil.stopRingTone();
			// remove the timer and related handler if running
			if (hidePopUpTimer != null) {
				hidePopUpTimer.cancel();
			}

			// enable the buttons
			findViewById(R.id.rl_video_call_chat).setClickable(true);
			splitScreenImageView.setClickable(true);

			// No video data may ever come, so an outgoing video call publishes its own camera now.
			publishOwnVideoOnce();
		} else {
			// A video call whose friend is sending video shows the spinner until
			// onVideoDataReceived hides it.
			mSession.subscribe(mSubscriber);
			mLoadingSub.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Forgets the dropped stream; if it was the one shown, the subscriber is removed and the
	 * oldest remaining stream, if any, is subscribed in its place.
	 */
	private void unsubscribeFromStream(Stream stream) {
		mStreams.remove(stream);
		if (mSubscriber.getStream().equals(stream)) {
			mSubscriberViewContainer.removeView(mSubscriber.getView());
			mSubscriber = null;
			if (!mStreams.isEmpty()) {
				subscribeToStream(mStreams.get(0));
			}
		}
	}

	/**
	 * Puts the subscriber view full-screen with a fill style, replacing whatever the container
	 * held, then shows the controls and enables chat and split.
	 */
	private void attachSubscriberView(Subscriber subscriber) {
		mSubscriberViewContainer.setVisibility(View.VISIBLE);
		mSubscriberViewContainer.removeAllViews();
		mSubscriberViewContainer.addView(subscriber.getView(),
				subsriberlayoutParams);
		subscriber.setStyle(
				"STYLE_VIDEO_SCALE",
				"STYLE_VIDEO_FILL");

		showCallScreenComponents();

		findViewById(R.id.rl_video_call_chat).setClickable(true);
		splitScreenImageView.setClickable(true);


	}

	// Attach the publisher
	private void attachPublisherView(Publisher publisher) {
		// Places the own video in a 140 dp circle near the bottom centre: at density 2 on a 1080
		// by 1920 display it is 280 px wide, at x = (1080 - 280) / 2 = 400 and y = 1920 - 280 -
		// 120 = 1520.
		float screenDensity = getResources().getDisplayMetrics().density;
		int screenWidth = getResources().getDisplayMetrics().widthPixels;
		int screenHeight = getResources().getDisplayMetrics().heightPixels;
		publisher
				.setStyle(
						"STYLE_VIDEO_FIT",
						"STYLE_VIDEO_SCALE");
		int publisherWidth = (int) (screenDensity * 140);
		
		// The static circle flag is set before the renderer is built, and the renderer replaces
		// the SDK's default one for this publisher.
		PublisherVideoRenderer.toShowCircle = true;
		publisherVideoRenderer = new PublisherVideoRenderer(this);
		
		publisher
				.setRenderer(publisherVideoRenderer);
		int publisherInitialPosX = (screenWidth - publisherWidth) / 2;
		int publisherInitialPosY = screenHeight - publisherWidth
				- (int) (screenDensity * 60);

		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
				publisherWidth, publisherWidth);
		layoutParams.gravity = Gravity.CENTER;

		mPublisherViewContainer.removeAllViews();
		mPublisherViewContainer.addView(publisher.getView(), layoutParams);
		
		Logger.INFO(LOGTAG, "publisher view class : "+publisher.getView().getClass().getName());

		mPublisherViewContainer.setX(publisherInitialPosX);
		mPublisherViewContainer.setY(publisherInitialPosY);

		// Makes the floating circle draggable through touchListenerPublisherView.
		mPublisherViewContainer.setOnTouchListener(touchListenerPublisherView);

	}

	@Override
	public void onError(Session session, OpentokError exception) {

	}

	@Override
	public void onStreamReceived(Session session, Stream stream) {
		// Every stream is recorded, but only the first one, while no subscriber exists, is
		// subscribed; arriving streams also cancel the 30 second network countdown.
		mStreams.add(stream);
		if (mSubscriber == null) {

			if (checkConnectivityTimer != null) {
				checkConnectivityTimer.cancel();
				checkConnectivityTimer = null;
			}
			if (!SUBSCRIBE_TO_SELF) {
				subscribeToStream(stream);

			}
		}
	}

	/**
	 * Only acts while a subscriber exists; unsubscribeFromStream may then resubscribe to another
	 * recorded stream.
	 */
	@Override
	public void onStreamDropped(Session session, Stream stream) {
		if (mSubscriber != null) {
			if (!SUBSCRIBE_TO_SELF) {
				unsubscribeFromStream(stream);

				// A dropped stream that leaves no subscriber starts the 30 second timeout that
				// ends the call. It is cancelled if a new stream arrives or the network-connected
				// event fires.
				if (mSubscriber == null) {
					checkNetworkConnectivity();
				}
			}
		}

	}

	@Override
	public void onStreamCreated(PublisherKit publisherKit, Stream stream) {

	}

	@Override
	public void onStreamDestroyed(PublisherKit publisherKit, Stream stream) {

	}

	@Override
	public void onError(PublisherKit publisherKit, OpentokError exception) {
		Logger.INFO(LOGTAG, "Publisher exception: " + exception.getMessage(),
				null);
	}

	/**
	 * The friend's video is showing, so the spinner, ringtone and mirror fragment go, and the
	 * friend's video is placed in the current layout unless the chat fragment is open.
	 */
	@Override
	public void onVideoDataReceived(SubscriberKit subscriber) {
		// hide the progress bar for loading subscriber
		mLoadingSub.setVisibility(View.GONE);

		RingtoneUtil.stopRingTone();

		if (videoCallChatFragment == null) {
			isConvertingVideoCallFirstTime = false;
			getFragmentManager().popBackStack(MIRROR_TAG,
					FragmentManager.POP_BACK_STACK_INCLUSIVE);

			((RelativeLayout) findViewById(R.id.activity_video_call_fragment_layout))
					.removeAllViews();
			
			// if split screen set
			if (isScreenSplited) {
				friendSplitModeImageView.setVisibility(View.GONE);
				showFriendSplittedScreen();
			}
			// no split screen so show full screen
			else {
				friendImageView.setVisibility(View.GONE);
				attachSubscriberView(mSubscriber);
			}
		} else {
			videoCallChatFragment.friendVideoStateChanged();
		}

		// remove the timer and related handler if running
		if (hidePopUpTimer != null) {
			hidePopUpTimer.cancel();
		}

		// An outgoing video call attaches and publishes its own camera here, once the friend's
		// first video data has arrived, unless it did so when the friend's stream came without
		// video, because onConnected skips publishing in that case; incoming video and audio calls
		// publish in onConnected instead.
		publishOwnVideoOnce();
	}

	/**
	 * An outgoing video call attaches and publishes its own camera once: when the friend's stream
	 * comes without video, or when its first video data arrives, whichever is first.
	 */
	private void publishOwnVideoOnce() {
		// Only an outgoing video call qualifies; the flag is set before publishing so the second
		// trigger path finds it true and does nothing.
		if (!isIncomingCall && isVideoCall && !isOwnVideoPublished) {
			isOwnVideoPublished = true;
			selfImageView.setVisibility(View.GONE);
			selfBorderImageView.setVisibility(View.GONE);
			attachPublisherView(mPublisher);
			mSession.publish(mPublisher);
		}
	}

	/**
	 * Converts density-independent pixels by multiplying by the display density and truncating,
	 * for example 60 dp at density 3.0 gives 180 px.
	 */
	private int dpToPx(int dp) {
		double screenDensity = this.getResources().getDisplayMetrics().density;
		return (int) (dp * screenDensity);
	}

	/**
	 * The friend has stopped sending video, so the friend's video view is removed and the profile
	 * image is shown in whichever layout is active, or the chat fragment is told instead.
	 */
	@Override
	public void onVideoDisabled(SubscriberKit subscriber, String reason) {

		Logger.INFO(LOGTAG, "Video disabled:" + reason, null);
		if (videoCallChatFragment == null) {

			// if screen split is set
			if (isScreenSplited) {
				subscriberViewHalfContainer.removeAllViews();
				subscriberViewHalfContainer.setVisibility(View.GONE);
				showFriendSplittedScreen();
			} else {
				mSubscriberViewContainer.removeAllViews();
				mSubscriberViewContainer.setVisibility(View.GONE);
				friendImageView.setVisibility(View.VISIBLE);
			}
			showCallScreenComponents();
		} else {
			videoCallChatFragment.friendVideoStateChanged();
		}
	}

	/**
	 * Acts only when the friend's stream reports video; on an audio call the first enabled event
	 * only clears isConvertingVideoCallFirstTime and leaves the layout unchanged.
	 */
	@Override
	public void onVideoEnabled(SubscriberKit subscriber, String reason) {
		Logger.INFO(LOGTAG, "Video enabled:" + reason, null);
		showCallScreenComponents();
		if (mSubscriber.getStream().hasVideo()) {
			if (!isConvertingVideoCallFirstTime) {
				if (videoCallChatFragment == null) {
					
					// if screen split is set. show half screen size
					if (isScreenSplited) {
						friendSplitModeImageView.setVisibility(View.GONE);
						showFriendSplittedScreen();
					}
					// no screen split is set so resize the screen
					else {
						friendImageView.setVisibility(View.GONE);
						attachSubscriberView(mSubscriber);
					}
				} else {
					videoCallChatFragment.friendVideoStateChanged();
				}
			} else {
				isConvertingVideoCallFirstTime = false;
			}
		}

	}

	@Override
	public void onVideoDisableWarning(SubscriberKit subscriber) {
		Logger.INFO(LOGTAG,"Video may be disabled soon due to network quality degradation. Add UI handling here.",null);
	}

	@Override
	public void onVideoDisableWarningLifted(SubscriberKit subscriber) {
		Logger.INFO(LOGTAG,"Video may no longer be disabled as stream quality improved. Add UI handling here.",null);
	}

	/**
	 * Asks before ending: Yes runs performEndCallOperation, No or a back press on the dialog only
	 * dismisses it.
	 */
	private void showEndCallDialog() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(
				"Do you want to end the call?")
				.setCancelable(true)
				.setPositiveButton(
						"Yes",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								performEndCallOperation();

							}

						})
				.setNegativeButton(
						"No",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});

		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * perform the end call operation
	 */
	public void performEndCallOperation() {
		// Disconnects first, then notifies the backend only when a session id is known; an
		// outgoing call ended before the mirror returned session data skips the API.
		disconnectCall();

		if (callMessage.getSId() != null) {
			callEndCallApi();
		}
		finish();
	}

	/**
	 * Stops the ringtone and every timer and disconnects the session; onDisconnected then clears
	 * the publisher, subscriber and session fields.
	 */
	private void disconnectCall() {
		hideSoftKeyboard();
		isCallRunning = false;
		RingtoneUtil.stopRingTone();

		if (mSession != null) {
			mSession.disconnect();
		}

		if (callRemiderTimer != null) {
			callRemiderTimer.cancel();
			callRemiderTimer = null;
		}
		if (hidePopUpTimer != null) {
			hidePopUpTimer.cancel();
		}
		if (checkConnectivityTimer != null) {
			checkConnectivityTimer.cancel();
			checkConnectivityTimer = null;
		}
	}

	/**
	 * Lets the base class handle the click first. Camera flip only acts while the publisher is
	 * sending video; the mic and camera flags flip before being applied; the split button's
	 * selected state is the inverse of isScreenSplited.
	 */
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.subscriberview:
			showCallScreenComponents();
			break;
		case R.id.fragment_call_flip_cam_imageView:
			if (mPublisher != null
					&& mPublisher.getPublishVideo()) {
				isFlipCam = !isFlipCam;
				flipCamera(isFlipCam);
			}
			break;
		case R.id.fragment_call_mic_imageView:
			isMic = !isMic;
			disableMic(isMic);
			
			break;
		case R.id.fragment_call_recording_imageView:
			isCam = !isCam;
			disableCam(isCam);
			
			break;
		case R.id.iv_video_call_split_screen:
			if (isScreenSplited) {
				hideSplittedScreen();
				isScreenSplited = false;
				splitScreenImageView.setSelected(true);
			} else {
				showSplittedScreen();
				isScreenSplited = true;
				splitScreenImageView.setSelected(false);
			}

			break;
		case R.id.rl_video_call_chat:
			getChatRoomId();
			break;
		case R.id.fragment_call_end_call_imageView:
			performEndCallOperation();
			break;
		case R.id.video_call_friend_imageView:
			showCallScreenComponents();
			break;
		case R.id.video_call_split_mode_friend_imageView:
			showCallScreenComponents();
			break;
		case R.id.video_call_split_mode_users_self_imageview:
			showCallScreenComponents();
			break;
		case R.id.publisherview_half:
			showCallScreenComponents();
			break;
		case R.id.subscriberview_half:
			showCallScreenComponents();
			break;
		}
	}

	/**
	 * Loading the custom animations
	 */
	private void loadAnimations() {

		// Loads the fade animations used when showing and auto-hiding the call controls.
		fadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.fadein);
		fadeoutAnimation = AnimationUtils.loadAnimation(this, R.anim.fadeout);

	}

	/**
	 * Hides the controls with the fade-out animation; showCallScreenComponents schedules it on the
	 * main thread.
	 */
	Handler showCallComponentsHandler = new Handler();
	Runnable callScreenComponentsRunnable = new Runnable() {
		@Override
		public void run() {
			callScreenComponentsLayout.setAnimation(fadeoutAnimation);
			callScreenComponentsLayout.setVisibility(View.INVISIBLE);
		}
	};

	/**
	 * Shows the controls and restarts the 2.5 second countdown, so each tap, drag or video change
	 * keeps them visible for a further 2.5 seconds.
	 */
	private void showCallScreenComponents() {
		callScreenComponentsLayout.setVisibility(View.VISIBLE);
		showCallComponentsHandler.removeCallbacks(callScreenComponentsRunnable);
		showCallComponentsHandler.postDelayed(callScreenComponentsRunnable,
				2500);
	}

	// flipping camera
	private void flipCamera(boolean isFlipCam) {
		// Swaps between the device cameras and marks the flip icon with the new toggle state.
		try {
			mPublisher.swapCamera();
			flipCamImageView.setSelected(isFlipCam);
		} catch (Exception e) {

		}
	}

	// Disabling the camera
	private void disableCam(boolean enable) {
		// Turning video on puts the own video back in the half container when split, or shows the
		// floating view; turning it off removes that view and shows the own profile image instead.
		try {
			mPublisher
					.setPublishVideo(enable);
			camImageView.setSelected(enable);
			
			if (enable) {
				
				if (isScreenSplited) {
					mPublisherViewContainer.removeAllViews();
					mPublisherViewContainer.setVisibility(View.GONE);
					selfSplitModeImageView.setVisibility(View.GONE);
					attachHalfPublisherView(mPublisher);
					showCallScreenComponents();
					
				} else {
					selfImageView.setVisibility(View.GONE);
					selfBorderImageView.setVisibility(View.GONE);
					showPublisherView();
				}
			} else {
				
				

				if (isScreenSplited) {
					publisherViewHalfContainer.removeAllViews();
					publisherViewHalfContainer.setVisibility(View.GONE);
					selfSplitModeImageView.setVisibility(View.VISIBLE);
					
					selfSplitModeImageView
							.setImageUrl(
									ViewUtil.getUrl(
											selfSplitModeImageView,
											PreferenceKeeper.getProfile()
													.getPrimaryMedia()),
									R.drawable.mc_user_drawer_default_logo,
									R.drawable.mc_user_drawer_default_logo);
				} else {
					mPublisherViewContainer.removeAllViews();
					mPublisherViewContainer.setVisibility(View.GONE);
					selfImageView.setVisibility(View.VISIBLE);
					selfBorderImageView.setVisibility(View.VISIBLE);
				}
			}
		} catch (Exception e) {
			isCam = !isCam;
		}

	}

	// disabling the mic
	private void disableMic(boolean enable) {
		// Starts or stops sending audio and marks the mic icon; on an exception the flag is
		// toggled back.
		try {
			mPublisher
					.setPublishAudio(enable);
			micImageView.setSelected(enable);
		} catch (Exception e) {
			isMic = !isMic;
		}
	}

	/**
	 * The base class's API progress hooks are left empty here, so requests from this screen show
	 * no progress indicator.
	 */
	@Override
	public void showProgressBarApiBase(String urlPath) {

	}

	@Override
	public void hideProgressBarApiBase() {
	}

	/**
	 * Does not call super, so no view or fragment state is written to outState.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {

	}

	/**
	 * Periodically informing the backend that the call is active
	 */

	private void startActiveCallReminder() {
		// First run is immediate, then every 20 seconds at a fixed rate on the Timer's thread,
		// until disconnectCall or onDestroy cancels it.
		TimerTask task = new TimerTask() {

			@Override
			public void run() {
				callActiveCallReminder();

			}
		};
		final long CALL_REMINDER_DELAY_TIME = 20 * 1000;
		callRemiderTimer = new Timer();
		callRemiderTimer.scheduleAtFixedRate(task, 0, CALL_REMINDER_DELAY_TIME);

	}

	/**
	 * Tells the backend this session is still active; the response is ignored, and the request has
	 * no tag, so onDestroy does not cancel it.
	 */
	private void callActiveCallReminder() {

		AppHttpRequest request = AppRequestBuilder.informActiveCall(
				callMessage.getSId(),
				new AppResponseListener<Integer>(Integer.class,
						VideoCallActivity.this) {

					@Override
					public void onSuccess(Integer t, Long serverTime) {

					}

					@Override
					public void onError(ErrorObject error) {

					}
				});
		AppRestClient.getClient().sendRequest(request, null);
	}

	/**
	 * The response listener is built on the application context because finish follows straight
	 * after sending; a successful reply clears the session id on callMessage.
	 */
	private void callEndCallApi() {

		AppHttpRequest request = AppRequestBuilder.endCall(
				callMessage.getSId(),
				new AppResponseListener<Integer>(Integer.class,
						getApplicationContext()) {

					@Override
					public void onSuccess(Integer t, Long serverTime) {
						callMessage.setSessionId(null);
					}

					@Override
					public void onError(ErrorObject error) {

					}
				});
		AppRestClient.getClient().sendRequest(request, null);
	}

	/**
	 * replace fragment
	 */
	private void replaceFragment(int containerId,
			String fragmentTagToBeAddedToBackStack, Fragment fragment,
			int enter, int exit, int enterPop, int exitPop,
			boolean isNextFragmentNeedsTobeAdded, boolean isCommitIsStateLoss) {

		// A transaction is built only when a back stack tag is given or nothing is to be added;
		// both callers pass a tag and request the back stack entry. Animation ids of zero mean no
		// custom animation.
		FragmentTransaction fragmentTransaction = getFragmentManager()
				.beginTransaction();
		if (fragmentTagToBeAddedToBackStack != null
				|| !isNextFragmentNeedsTobeAdded) {
			fragmentTransaction
					.setCustomAnimations(enter, exit, enterPop, exitPop);
			fragmentTransaction.replace(containerId, fragment);
			fragmentTransaction
					.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);

			if (isNextFragmentNeedsTobeAdded) {
				fragmentTransaction.addToBackStack(fragmentTagToBeAddedToBackStack);
			}
			if (isCommitIsStateLoss) {

				fragmentTransaction.commitAllowingStateLoss();
			} else {
				fragmentTransaction.commit();
			}
		}
	}

	/**
	 * The incoming path expects callMessage to already carry the session id, app key and token,
	 * because onCreate connects at once.
	 */
	public static Intent getIncomingCallIntentToLaunch(Context activity,
			CallMessage callMessage) {
		Intent intent = new Intent(activity, VideoCallActivity.class);
		intent.putExtra("VIDEO_CALL_MESSAGE", callMessage);
		intent.putExtra("IS_INCOMING_CALL", true);
		return intent;
	}

	public static Intent getIntentToLaunch(Context activity,
			CallMessage callMessage) {
		Intent intent = new Intent(activity, VideoCallActivity.class);
		intent.putExtra("VIDEO_CALL_MESSAGE", callMessage);
		intent.putExtra("IS_INCOMING_CALL", false);
		return intent;
	}

	/**
	 * Load the image in the view
	 */
	private void loadImage(Profile profile, AppImageView view) {

		// An image media item gets a URL sized for the view through ViewUtil; any other media
		// falls back to its thumbnail, with user_image as the placeholder.
		MediaContent mediaContent = profile.getPrimaryMedia();

		String imageUrl;
		if (mediaContent.isImage()) {
			imageUrl = ViewUtil.getUrl(view, mediaContent);
		} else {
			imageUrl = mediaContent.getTn();
		}
		view.setImageUrl(imageUrl, R.drawable.user_image, R.drawable.user_image);
	}

	/**
	 * Show the subscriber view
	 */

	private void showSubscriberView() {
		// Re-adds the subscriber view with the container's default layout params.
		if (mSubscriber != null) {
			mSubscriberViewContainer.removeAllViews();
			mSubscriberViewContainer.addView(mSubscriber.getView());
			mSubscriberViewContainer.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Show the publisher view
	 */
	private void showPublisherView() {
		// Re-adds the publisher view with the container's default layout params; used after the
		// camera is turned on and after the chat fragment closes.
		if (mPublisher != null) {
			mPublisherViewContainer.removeAllViews();
			mPublisherViewContainer.addView(mPublisher.getView());
			mPublisherViewContainer.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * screen keep on
	 */
	private void manageScreenKeepOn() {
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
	}

	/**
	 * Builds a CallMessage with only a type and a target user; the session id, app key and token
	 * arrive later through the mirror fragment's success callback.
	 */
	public static Intent getIntentToLaunch(Activity activity,
			boolean isVideoCall, String userId) {

		CallMessage callMessage = new CallMessage();
		if (isVideoCall) {
			callMessage.setType("video");
		} else {
			callMessage.setType("audio");
		}
		callMessage.setToUserId(userId);
		return getIntentToLaunch(activity, callMessage);
	}

	// end the call if it is not answered within the call screen duration
	private void startTimer() {
		// Ends the call from the Timer's background thread when it fires.
		TimerTask task = new TimerTask() {

			@Override
			public void run() {
				performEndCallOperation();

			}
		};
		hidePopUpTimer = new Timer();
		// If nothing answers within 70 seconds the call is ended. Subscribing to an audio stream or
		// one without video, receiving the first video data, ending the call or closing the screen
		// cancels this.
		final long CALL_SCREEN_SHOW_DURATION = 70 * 1000;
		hidePopUpTimer.schedule(task, CALL_SCREEN_SHOW_DURATION);

	}

	/**
	 * Hands the live publisher and subscriber to the chat fragment. loaded hides both video
	 * layouts while the chat covers the screen; removed updates the read time, refreshes the badge
	 * and rebuilds the layout for the current split mode and video states.
	 */
	private void launchVideoChatFragment(String appRoomId) {

		videoCallChatFragment = new VideoCallChatFragment(mPublisher,
				mSubscriber, new ICallChat() {

					@Override
					public void removed() {
						// Records that the chat was read up to now before the badge is recounted
						// below.
						updateLRT();
						((RelativeLayout) findViewById(R.id.activity_video_call_fragment_layout))
								.removeAllViews();
						videoCallChatFragment = null;
						int count = RoomMessageDao.getUnReadMsgCountForRoom(
								VideoCallActivity.this, callMessage.getRoom(),
								callStartTime);
						setUnreadChatMessageCount(count);

						// if subscriber view is being shown show it
						if (mSubscriber != null) {
							if (isScreenSplited) {
								showSplittedScreen();
								showCallScreenComponents();
							} else {
								// If friend has video enabled
								if (mSubscriber.getStream().hasVideo()) {
									friendImageView.setVisibility(View.GONE);
									attachSubscriberView(mSubscriber);
								} else {
									friendImageView.setVisibility(View.VISIBLE);
								}

								if (mPublisher.getPublishVideo()) {
									selfImageView.setVisibility(View.GONE);
									selfBorderImageView.setVisibility(View.GONE);
									// Brings the floating own video back on top once the chat is
									// gone; loaded lowers it while the chat is shown.
									publisherVideoRenderer
											.setZOrderForPublisher(true);
									showPublisherView();
								} else {
									selfImageView.setVisibility(View.VISIBLE);
								}
							}
						}
						// show the call screen components layout
						showCallScreenComponents();
					}

					@Override
					public void loaded() {
						NotificationBuilder.cancelNotificationForChat(VideoCallActivity.this);
						// Only lowers the renderer's z-order while the own camera is being sent.
						if (mPublisher.getPublishVideo()) {
							publisherVideoRenderer.setZOrderForPublisher(false);
						}
						if (isScreenSplited) {
							publisherViewHalfContainer.removeAllViews();
							publisherViewHalfContainer
									.setVisibility(View.GONE);
							subscriberViewHalfContainer.removeAllViews();
							subscriberViewHalfContainer
									.setVisibility(View.GONE);
						} else {
							mSubscriberViewContainer.removeAllViews();
							mSubscriberViewContainer.setVisibility(View.GONE);
							mPublisherViewContainer.removeAllViews();
							mPublisherViewContainer.setVisibility(View.GONE);
						}
					}
				}, appRoomId, friendProfile);
		replaceFragment(R.id.activity_video_call_fragment_layout,
				"VIDEO_CHAT_FRAGMENT", videoCallChatFragment,
				R.anim.animation_up, R.anim.animation_down,
				R.anim.animation_up, R.anim.animation_down, true, false);
	}

	/**
	 * Get the chat room id from the db or create the room locally
	 */
	private void getChatRoomId() {
		// Uses the local chat room for this call's room id, or creates and saves one with the
		// current time and the friend's id and subscribes to the friend's channel before opening
		// the chat.
		AppRoom appRoom = AppRoomDao.getRoomUsingRoomId(this,
				callMessage.getRoom());
		if (appRoom != null) {

			launchVideoChatFragment(appRoom.get_id());
		} else {

			AppRoom newAppRoom = new AppRoom();
			newAppRoom.set_id(callMessage.getRoom());
			newAppRoom.setLmt(System.currentTimeMillis());
			newAppRoom.setUserId(friendId);
			AppRoomDao.saveRoom(this, newAppRoom);
			// Have to create a channel with this friend
			ChannelSubscriber.getInstance(VideoCallActivity.this)
					.addChannelToGroup(friendId);

			launchVideoChatFragment(newAppRoom.get_id());
		}
	}

	// Showing unread message count
	private void setUnreadChatMessageCount(int count) {
		// Zero hides the badge; any other count is shown as text.
		if (count == 0) {
			findViewById(R.id.textView1).setVisibility(View.INVISIBLE);
		} else {
			findViewById(R.id.textView1).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.textView1)).setText("" + count);
		}

	}

	/**
	 * Show the splitted screen
	 */
	private void showSplittedScreen() {

		// Lays out both halves; each half shows video when that side is sending it, otherwise that
		// side's profile image.
		showSelfSplittedScreen();
		showFriendSplittedScreen();

	}

	/**
	 * Show the self screen half
	 */
	private void showSelfSplittedScreen() {
		// self screen
		if (mPublisher.getPublishVideo()) {
			// Moves the own video from the floating circle into the top half container.
			mPublisherViewContainer.removeAllViews();
			mPublisherViewContainer.setVisibility(View.GONE);
			attachHalfPublisherView(mPublisher);
		} else {
			selfImageView.setVisibility(View.GONE);
			selfBorderImageView.setVisibility(View.GONE);
			selfSplitModeImageView.setVisibility(View.VISIBLE);
			selfSplitModeImageView.setImageUrl(ViewUtil.getUrl(
					selfSplitModeImageView, PreferenceKeeper.getProfile()
							.getPrimaryMedia()),
					R.drawable.mc_user_drawer_default_logo,
					R.drawable.mc_user_drawer_default_logo);
		}

	}

	/**
	 * Show the friend screen half
	 */
	private void showFriendSplittedScreen() {
		// Friend screen
		if (mSubscriber.getStream().hasVideo()) {
			// Moves the friend's video from the full-screen container into its half container;
			// without video, the split-mode image replaces the full-screen one.
			mSubscriberViewContainer.removeAllViews();
			mSubscriberViewContainer.setVisibility(View.GONE);
			attachHalfSubscriberView(mSubscriber);
		} else {
			friendImageView.setVisibility(View.GONE);
			friendSplitModeImageView.setVisibility(View.VISIBLE);
			friendSplitModeImageView.setImageUrl(ViewUtil.getUrl(
					friendSplitModeImageView, friendProfile.getPrimaryMedia()),
					R.drawable.mc_user_drawer_default_logo,
					R.drawable.mc_user_drawer_default_logo);
		}
	}

	/**
	 * hide the splitted screen and bring back to normal full screen
	 */
	private void hideSplittedScreen() {

		// Returns each side to its full-screen or floating form: the own video goes back to the
		// circle and the friend's video back to full screen, or the profile images return when no
		// video is sent.
		if (!mPublisher.getPublishVideo()) {
			selfSplitModeImageView.setVisibility(View.GONE);
			selfImageView.setVisibility(View.VISIBLE);
			selfBorderImageView.setVisibility(View.VISIBLE);
		} else {
			publisherViewHalfContainer.removeAllViews();
			publisherViewHalfContainer.setVisibility(View.GONE);
			attachPublisherViewFromSplitMode();
			showCallScreenComponents();
		}

		if (!mSubscriber.getStream().hasVideo()) {
			friendSplitModeImageView.setVisibility(View.GONE);
			friendImageView.setVisibility(View.VISIBLE);
		} else {
			subscriberViewHalfContainer.removeAllViews();
			subscriberViewHalfContainer.setVisibility(View.GONE);
			attachSubscriberView(mSubscriber);
		}

	}

	/**
	 * Attach the publisher view from the split mode half container
	 */
	private void attachPublisherViewFromSplitMode() {
		
		// The renderer is paused while its view is moved to another container and resumed
		// afterwards, and switches back to circle drawing for the floating view.
		publisherVideoRenderer.onPause();
		publisherVideoRenderer.setToShowCircle(true);
		mPublisherViewContainer.setVisibility(View.VISIBLE);
		float screenDensity = getResources().getDisplayMetrics().density;
		int publisherWidth = (int) (screenDensity * 140);
		mPublisher
				.setStyle(
						"STYLE_VIDEO_FIT",
						"STYLE_VIDEO_SCALE");
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
				publisherWidth, publisherWidth);
		layoutParams.gravity = Gravity.CENTER;

		mPublisherViewContainer.removeAllViews();
		mPublisherViewContainer.addView(mPublisher.getView(), layoutParams);
		publisherVideoRenderer.onResume();

	}

	/**
	 * Show the publisher video on top half screen
	 */

	private void attachHalfPublisherView(Publisher publisher) {

		// Same re-parenting as the floating case, but with circle drawing turned off so the video
		// fills the half-screen slot; the half container also becomes a tap target for showing the
		// controls.
		publisherVideoRenderer.onPause();

		publisherVideoRenderer.setToShowCircle(false);
		publisherViewHalfContainer.setVisibility(View.VISIBLE);
		publisherViewHalfContainer.removeAllViews();
		publisher.setStyle("STYLE_VIDEO_FIT",
				"STYLE_VIDEO_SCALE");
		publisherViewHalfContainer.addView(publisher.getView(),
				halfScreenParams);

		publisherVideoRenderer.onResume();

		publisherViewHalfContainer.setOnClickListener(this);

	}

	/**
	 * Show the subscriber video to the half screen
	 */

	private void attachHalfSubscriberView(Subscriber subscriber) {
		// Fills the half slot with the friend's video and makes the half container a tap target
		// for showing the controls.
		subscriberViewHalfContainer.setVisibility(View.VISIBLE);
		subscriberViewHalfContainer.removeAllViews();
		subscriber.setStyle("STYLE_VIDEO_SCALE",
				"STYLE_VIDEO_FILL");
		subscriberViewHalfContainer.addView(subscriber.getView(),
				halfScreenParams);
		subscriberViewHalfContainer.setOnClickListener(this);

	}

	/**
	 * Cancels any countdown already running before scheduling a new one, so repeated losses
	 * restart the 30 seconds instead of stacking several end-call tasks.
	 */
	private void checkNetworkConnectivity() {
		TimerTask task = new TimerTask() {

			@Override
			public void run() {
				performEndCallOperation();

			}
		};
		if (checkConnectivityTimer != null) {
			checkConnectivityTimer.cancel();
		}
		checkConnectivityTimer = new Timer();
		final long NETWORK_CONNECTIVITY_DURATION = 30 * 1000;
		checkConnectivityTimer.schedule(task, NETWORK_CONNECTIVITY_DURATION);

	}

	// detect touch event and move the view accordingly
	private int _xDelta;

	/**
	 * _xDelta and _yDelta hold the offset between the finger and the view's margins captured on
	 * ACTION_DOWN, so a drag moves the view without jumping to the finger.
	 */
	private int _yDelta;

	/**
	 * Needs the dragged view's layout params to be RelativeLayout params. For example, pressing at
	 * raw x 500 with leftMargin 400 gives a delta of 100, and moving to 650 sets leftMargin to
	 * 550. Every touch also shows the controls, and returning true consumes the event.
	 */
	private View.OnTouchListener touchListenerPublisherView = new View.OnTouchListener() {

		public boolean onTouch(View view, MotionEvent event) {

			final int X = (int) event.getRawX();
			final int Y = (int) event.getRawY();
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) view
						.getLayoutParams();
				_xDelta = X - lParams.leftMargin;
				_yDelta = Y - lParams.topMargin;
				break;
			case MotionEvent.ACTION_UP:
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				break;
			case MotionEvent.ACTION_POINTER_UP:
				break;
			case MotionEvent.ACTION_MOVE:
				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view
						.getLayoutParams();
				layoutParams.leftMargin = X - _xDelta;
				layoutParams.topMargin = Y - _yDelta;
				view.setLayoutParams(layoutParams);
				break;
			}
			
			showCallScreenComponents();
			
			return true;
		}
	};

	/**
	 * Updating the lrt for chat messages
	 */
	private void updateLRT() {
		// The time is taken once before sending, and the same value is stored locally on success,
		// so the server and the local room record the same read time; a failure only shows a
		// toast.
		final long currentServerTime = AppUtil.getCurrentTime(true);

		AppHttpRequest request = AppRequestBuilder.updateLRT(
				callMessage.getRoom(), currentServerTime,
				new AppResponseListener<String>(String.class, null) {

					@Override
					public void onError(ErrorObject error) {

						AppUtil.showToast(VideoCallActivity.this, error
								.getErrorMessage());

					}

					@Override
					public void onSuccess(String response, Long serverTime) {
						Logger.INFO(TAG, response);

						AppRoomDao.updateLRT(VideoCallActivity.this,
								callMessage.getRoom(), currentServerTime);

					}

				});
		AppRestClient.getClient().sendRequest(request, TAG);
	}

}
