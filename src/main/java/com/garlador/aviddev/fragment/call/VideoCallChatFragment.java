/*
 * Shows a text chat during an ongoing video call. The fragment takes an already-connected
 * publisher and subscriber and places their video views in small centered boxes, or profile
 * pictures when video is off. It lists the room's messages from a cursor loader. Text sent from
 * the edit box goes to the room channel, and a notice also goes to the friend's personal channel
 * when they are offline. Typing sends a typing notice at most once per 2.5 seconds. Broadcast
 * listeners registered in onCreateView refresh the list on the friend's state changes and show a
 * typing animation; onDestroy unregisters them. Tapping the video strip calls removeChatFragment,
 * which pops the fragment and reports back through ICallChat.
 */
package com.garlador.aviddev.fragment.call;

import android.app.FragmentManager;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.opentok.android.Publisher;
import com.opentok.android.Subscriber;
import com.garlador.aviddev.R;
import com.garlador.aviddev.channel.ChannelSubscriber;
import com.garlador.aviddev.channel.MessagePublisher;
import com.garlador.aviddev.channel.PublishNotifier;
import com.garlador.aviddev.channel.RoomMessageDBHandler;
import com.garlador.aviddev.channel.UserMessage;
import com.garlador.aviddev.db.dao.AppRoomDao;
import com.garlador.aviddev.db.dao.RoomMessageDao;
import com.garlador.aviddev.db.dao.RoomService;
import com.garlador.aviddev.db.model.AppRoom;
import com.garlador.aviddev.db.model.Profile;
import com.garlador.aviddev.db.model.RoomMessage;
import com.garlador.aviddev.db.model.RoomMessageFactory;
import com.garlador.aviddev.db.model.UserMessageFactory;
import com.garlador.aviddev.fragment.AvidBaseFragment;
import com.garlador.aviddev.intrface.ICallChat;
import com.garlador.aviddev.notifier.BroadCastManager;
import com.garlador.aviddev.notifier.TypingStartListener;
import com.garlador.aviddev.notifier.UserStateChangedListener;
import com.garlador.aviddev.util.Logger;
import com.garlador.aviddev.util.PreferenceKeeper;
import com.garlador.aviddev.util.ViewUtil;
import com.garlador.aviddev.view.AppImageView;
import com.garlador.aviddev.view.CircularImageView;

public class VideoCallChatFragment extends AvidBaseFragment implements
		LoaderManager.LoaderCallbacks<Cursor> {

	private View view;
	private VideoCallChatAdapter messageAdapter;
	private ListView videoCallChatListView;
	private RelativeLayout publisherViewContainer;
	private RelativeLayout subscriberViewContainer;
	private Publisher publisher;
	private Subscriber subscriber;
	/**
	 * One 140dp square, centered set of params, built in onCreateView and reused for every view
	 * added to the four containers; it must exist before the attach methods run.
	 */
	private FrameLayout.LayoutParams layoutParams;
	
	/**
	 * Token tagging the delayed hide of the typing animation, so a new typing event can cancel
	 * just that pending callback.
	 */
	private static final String TYPING_STOP = "TYPING_STOP";
	/**
	 * Handler bound to the thread that constructs the fragment; both typing timers post to it.
	 */
	private Handler mTypingHandler = new Handler();
	
	/**
	 * Token tagging the delayed reset of isTypingStartMessageSent.
	 */
	private static final String TYPING_START = "TYPING_START";
	/**
	 * True while a typing notice has been sent within the last 2.5 seconds; blocks further notices
	 * until the reset runs.
	 */
	private boolean isTypingStartMessageSent = false;
	
	private EditText chatMessageEditText;
	private String myID;
	private AppRoom appRoom;

	private FrameLayout subscriberViewContainerOuter;
	private FrameLayout publisherViewContainerOuter;

	private AppImageView selfImageView;

	private AppImageView friendImageView;

	private UserStateChangedListener eventListener;

	private String roomId;

	private ICallChat callChat;

	private Profile friendProfile;
	
	private ImageView typingImageView;
	private AnimationDrawable frameAnimation;
	
	private TypingStartListener typingStartListener;

	/**
	 * Leaves the call fields unset; they are only assigned by the five-argument constructor.
	 */
	public VideoCallChatFragment() {

	}

	/**
	 * Stores the live call objects and the room id; myID is read from preferences once here and
	 * used as the sender id of every message this fragment publishes.
	 */
	public VideoCallChatFragment(final Publisher publisher,
			final Subscriber subscriber, final ICallChat callChat,
			final String roomId, final Profile friendProfile) {
		this.publisher = publisher;
		this.subscriber = subscriber;
		this.callChat = callChat;
		this.roomId = roomId;
		this.friendProfile = friendProfile;
		myID = PreferenceKeeper.getProfileId();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The room is looked up before anything else, because both listeners, the loader, onResume
		// and message sending read its id and user id.
		appRoom = AppRoomDao.getRoomUsingRoomId(getActivity(), roomId);
		view = inflater.inflate(R.layout.fragment_video_call_chat, container,
				false);
		callChat.loaded();
		initializeUI();
		chatMessageEditText.requestFocus();
		setOnTextChangeListener();
		// Converts 140dp to pixels; at density 2.0 this gives a 280 by 280 pixel box.
		float scale = getResources().getDisplayMetrics().density;
		int dpAsPixels = (int) (140 * scale);
		layoutParams = new FrameLayout.LayoutParams(
				dpAsPixels, dpAsPixels);
		layoutParams.gravity = Gravity.CENTER;
		// Must follow initializeUI, since both attach methods use the containers and image views
		// found there.
		attachSubscriberView(subscriber);
		attachPublisherView(publisher);
		setAdapterDataListView();

		// Listen for any userState change msg
		eventListener = new UserStateChangedListener() {

			@Override
			public void handleEvent(String userId) {
				// Only a state change of this room's friend triggers a redraw of the message list.
				if (userId.equalsIgnoreCase(appRoom.getUserId())) {
					messageAdapter.notifyDataSetChanged();
				}
			}
		};
		BroadCastManager.getInstance().listenForUserStateChange(getActivity(),
				eventListener);
		
		typingStartListener = new TypingStartListener() {
			
			@Override
			public void handleEvent(String roomId) {
				// Each typing event for this room shows the animation and replaces any pending
				// hide with one due 3000ms from now, so the indicator stays up while notices keep
				// arriving and hides 3 seconds after the last one.
				if (roomId.equalsIgnoreCase(appRoom.get_id())) {
					typingImageView.setVisibility(View.VISIBLE);
					frameAnimation.start();
					mTypingHandler.removeCallbacksAndMessages(TYPING_STOP);
					mTypingHandler.postAtTime(new Runnable() {
						@Override
						public void run() {
							frameAnimation.stop();
							typingImageView.setVisibility(View.INVISIBLE);
						}
					}, TYPING_STOP, SystemClock.uptimeMillis()
							+ 3000);
				}
			}
		};
		BroadCastManager.getInstance().listenForTypingStartMessage(getActivity(),
				typingStartListener);
		return view;
	}
	
	private void setOnTextChangeListener() {
		chatMessageEditText.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void afterTextChanged(Editable s) {
				// Sends a notice only for non-empty text, and at most once per window: the flag is
				// set, then a callback tagged TYPING_START clears it 2500ms later. Keystrokes at
				// 0s, 1s and 3s send notices at 0s and 3s only; clearing the box sends nothing.
				if (!isTypingStartMessageSent && s.length() > 0) {
					isTypingStartMessageSent = true;
					publishTypingMessage();
					mTypingHandler.removeCallbacksAndMessages(TYPING_START);
					mTypingHandler.postAtTime(new Runnable() {
						@Override
						public void run() {
							isTypingStartMessageSent = false;
						}
					}, TYPING_START, SystemClock.uptimeMillis()
							+ 2500);
				}
			}
		});
	}
	
	/**
	 * Builds a typing RoomMessage for this room with this user as sender and publishes it; success
	 * and failure are only logged.
	 */
	private void publishTypingMessage() {
		RoomMessage message = RoomMessageFactory
				.getTypingRoomMessage(appRoom.get_id(), myID);

		MessagePublisher.getInstance(getActivity()).publishStartTyping(
				appRoom.get_id(), new PublishNotifier() {

					@Override
					public void handleSuccessMessage(long timetoken) {
						Logger.DEBUG(AvidBaseFragment.class.getSimpleName(),
								"typing message sent at- " + timetoken, null);
					}

					@Override
					public void handleErrorMessage(String error) {
						Logger.ERROR(AvidBaseFragment.class.getSimpleName(),
								"typing message error  " + error, null);
					}
				}, message);
	}

	@Override
	public void onResume() {
		// Records this room as the current one and updates the unread status of its messages. It
		// then subscribes to the room channel, handing incoming messages to a
		// RoomMessageDBHandler. removeChatFragment sets CURRENT_ROOM_ID back to null.
		RoomService.CURRENT_ROOM_ID = appRoom.get_id();
		RoomMessageDao.updateUnReadMessagesStatus(getActivity(),
				appRoom.get_id());
		ChannelSubscriber.getInstance(getActivity()).startListening(
				appRoom.get_id(), new RoomMessageDBHandler(getActivity()));
		// Each call adds a new pair of background images to the outer frames; removeChatFragment
		// clears them.
		loadOuterLayouts();
		showSoftKeyBoard();
		super.onResume();
	}

	@Override
	public void onDestroy() {
		// Unregisters both listeners registered in onCreateView.
		BroadCastManager.getInstance().unregister(eventListener, getActivity());
		BroadCastManager.getInstance().unregister(typingStartListener, getActivity());
		super.onDestroy();
	}

	private void initializeUI() {
		videoCallChatListView = (ListView) view
				.findViewById(R.id.video_call_chat_list_view);
		publisherViewContainer = (RelativeLayout) view
				.findViewById(R.id.call_chat_publisherview);
		subscriberViewContainer = (RelativeLayout) view
				.findViewById(R.id.call_chat_subscriberview);
		subscriberViewContainerOuter = (FrameLayout) view
				.findViewById(R.id.call_chat_subscriberview_outer);
		publisherViewContainerOuter = (FrameLayout) view
				.findViewById(R.id.call_chat_publisherview_outer);
		chatMessageEditText = (EditText) view
				.findViewById(R.id.fragment_video_call_chat_message_editText);
		selfImageView = (CircularImageView) view
				.findViewById(R.id.video_call_chat_self_imageView);
		friendImageView = (CircularImageView) view
				.findViewById(R.id.video_call_chat_friend_imageView);
		typingImageView = (ImageView) view.findViewById(R.id.iv_typing);
		// The cast requires the typing icon's background to be an AnimationDrawable.
		frameAnimation = (AnimationDrawable) typingImageView.getBackground();
		

		LinearLayout videoLayout = (LinearLayout) view
				.findViewById(R.id.video_call_chat_video_layout);
		// The fragment itself handles this click; onClick closes the chat when it comes from this
		// layout.
		videoLayout.setOnClickListener(this);

		chatMessageEditText
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {

					@Override
					public boolean onEditorAction(final TextView v,
							final int actionId, final KeyEvent event) {
						// The text is trimmed and the box cleared on every editor action, even for
						// blank input, which is then dropped. The method returns true in all
						// cases, so the action is always consumed.
						final String msg = chatMessageEditText.getText()
								.toString().trim();
						chatMessageEditText.setText("");

						if (msg.trim().length() > 0) {
							final RoomMessage message = RoomMessageFactory
									.getTextRoomMessage(appRoom.get_id(),
											myID, msg);

							// Publishes to the room, passing the friend's user id and the room's
							// getIsBlockByHim flag; the outcome is only logged.
							MessagePublisher.getInstance(getActivity())
									.publishMsg(message, appRoom.getUserId(),
											new PublishNotifier() {

												@Override
												public void handleSuccessMessage(
														long timetoken) {
													Logger.DEBUG(
															AvidBaseFragment.class
																	.getSimpleName(),
															"room message sent at- "
																	+ timetoken, null);
												}

												@Override
												public void handleErrorMessage(
														String error) {
													Logger.ERROR(
															AvidBaseFragment.class
																	.getSimpleName(),
															"room message error  "
																	+ error, null);
												}
											},
											appRoom.getIsBlockByHim());

							// If user is not online , publish to his/her
							// personal channel
							if (!ChannelSubscriber.getInstance(getActivity())
									.isUserOnline(appRoom.getUserId())) {
								// The personal-channel message is built from the room id and
								// sender id only, not from the typed text.
								UserMessage userMessage = UserMessageFactory
										.getTextUserMessage(appRoom.get_id(),
												myID);
								MessagePublisher
										.getInstance(getActivity())
										.publishUserChannelMsg(
												appRoom.getUserId(),
												userMessage,
												new PublishNotifier() {

													@Override
													public void handleSuccessMessage(
															long timetoken) {
														Logger.DEBUG(
																AvidBaseFragment.class
																		.getSimpleName(),
																"User message sent at- "
																		+ timetoken, null);
													}

													@Override
													public void handleErrorMessage(
															String error) {
														Logger.ERROR(
																AvidBaseFragment.class
																		.getSimpleName(),
																"User message error  "
																		+ error, null);
													}
												});
							}
						}
						return true;
					}

				});
		// Returning false lets the list still handle the touch, such as scrolling, after the
		// keyboard is hidden.
		videoCallChatListView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					hideSoftKeyboard();
				}
				return false;
			}
		});
	}

	private void setAdapterDataListView() {
		messageAdapter = new VideoCallChatAdapter(getActivity());
		videoCallChatListView.setAdapter(messageAdapter);
		// In normal transcript mode the list follows new rows only when its last row is already
		// visible.
		videoCallChatListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);
		// Loader id 2; onCreateLoader ignores the id and always builds the message loader for this
		// room.
		getLoaderManager().initLoader(2, null, this);
	}

	@Override
	public boolean onBackPressed() {
		return false;
	}

	private void attachPublisherView(Publisher publisher) {
		// With video on, the container's content is replaced by the publisher's own view.
		// Otherwise the user's stored profile picture is shown, with the same default drawable
		// passed for both fallback arguments.
		if (publisher.getPublishVideo()) {
			publisherViewContainer.removeAllViews();
			publisherViewContainer.setVisibility(View.VISIBLE);
			publisher.setStyle("STYLE_VIDEO_FIT",
					"STYLE_VIDEO_SCALE");
			publisherViewContainer.addView(publisher.getView(), layoutParams);
		} else {
			selfImageView.setVisibility(View.VISIBLE);
			selfImageView.setImageUrl(
					ViewUtil.getUrl(selfImageView, PreferenceKeeper
							.getProfile().getPrimaryMedia()),
					R.drawable.mc_user_drawer_default_logo,
					R.drawable.mc_user_drawer_default_logo);

		}
	}

	private void attachSubscriberView(Subscriber subscriber) {
		// Makes the same choice for the friend, based on whether the subscribed stream carries
		// video.
		if (subscriber.getStream().hasVideo()) {
			subscriberViewContainer.removeAllViews();
			subscriberViewContainer.setVisibility(View.VISIBLE);
			subscriberViewContainer.addView(subscriber.getView(), layoutParams);
		} else {
			friendImageView.setVisibility(View.VISIBLE);
			friendImageView.setImageUrl(
					ViewUtil.getUrl(friendImageView,
							friendProfile.getPrimaryMedia()),
					R.drawable.mc_user_drawer_default_logo,
					R.drawable.mc_user_drawer_default_logo);

		}
	}

	/**
	 * Pops the back stack up to and including the entry named VIDEO_CHAT_FRAGMENT. It then empties
	 * and hides all four containers and both pictures before telling the call screen through
	 * callChat.removed().
	 */
	public void removeChatFragment() {
		hideSoftKeyboard();
		getFragmentManager().popBackStack("VIDEO_CHAT_FRAGMENT",
				FragmentManager.POP_BACK_STACK_INCLUSIVE);
		subscriberViewContainer.removeAllViews();
		subscriberViewContainer.setVisibility(View.GONE);
		publisherViewContainer.removeAllViews();
		publisherViewContainer.setVisibility(View.GONE);
		publisherViewContainerOuter.removeAllViews();
		publisherViewContainerOuter.setVisibility(View.GONE);
		subscriberViewContainerOuter.removeAllViews();
		subscriberViewContainerOuter.setVisibility(View.GONE);
		selfImageView.setVisibility(View.GONE);
		friendImageView.setVisibility(View.GONE);
		// Undoes the assignment made in onResume.
		RoomService.CURRENT_ROOM_ID = null;
		callChat.removed();
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return RoomMessageDao.getCursorLoaderForMessages(getActivity(),
				appRoom.get_id());
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		messageAdapter.swapCursor(cursor);
		// Selecting the position equal to the row count moves to the end; with 12 messages, the
		// list lands on its last row.
		videoCallChatListView.setSelection(cursor.getCount());
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's cursor when the loader resets, so the list no longer reads from it.
		messageAdapter.swapCursor(null);
	}

	private void loadOuterLayouts() {
		ImageView publisherBackground = new ImageView(getActivity());
		publisherBackground.setBackgroundResource(R.drawable.call_chat_bg);
		ImageView subscriberBackground = new ImageView(getActivity());
		subscriberBackground.setBackgroundResource(R.drawable.call_chat_bg);
		publisherViewContainerOuter.setVisibility(View.VISIBLE);
		publisherViewContainerOuter.addView(publisherBackground, layoutParams);
		subscriberViewContainerOuter.setVisibility(View.VISIBLE);
		subscriberViewContainerOuter.addView(subscriberBackground, layoutParams);
	}

	@Override
	public void onClick(View v) {
		// The base class sees every click before the id switch runs.
		super.onClick(v);
		switch (v.getId()) {
		case R.id.video_call_chat_video_layout:
			removeChatFragment();
			break;
		default:
			break;
		}
	}

	public void friendVideoStateChanged() {
		// Switches to the friend's video view, restyled, or to their profile picture. Unlike
		// attachSubscriberView, it also hides whichever of the two is not shown, so it can be
		// called repeatedly as the stream's video toggles.
		if (subscriber.getStream().hasVideo()) {
			friendImageView.setVisibility(View.GONE);
			subscriberViewContainer.removeAllViews();
			subscriberViewContainer.setVisibility(View.VISIBLE);
			subscriber.setStyle("STYLE_VIDEO_SCALE",
					"STYLE_VIDEO_FILL");
			subscriberViewContainer.addView(subscriber.getView(), layoutParams);
		} else {
			subscriberViewContainer.setVisibility(View.GONE);
			friendImageView.setVisibility(View.VISIBLE);
			friendImageView.setImageUrl(
					ViewUtil.getUrl(friendImageView,
							friendProfile.getPrimaryMedia()),
					R.drawable.mc_user_drawer_default_logo,
					R.drawable.mc_user_drawer_default_logo);

		}
	}

	@Override
	public void hideSoftKeyboard() {
		InputMethodManager inputManager = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// HIDE_NOT_ALWAYS hides the keyboard unless it was shown with SHOW_FORCED.
		inputManager.hideSoftInputFromWindow(chatMessageEditText.getWindowToken(),
				InputMethodManager.HIDE_NOT_ALWAYS);
	}

	public void showSoftKeyBoard() {
		InputMethodManager imm = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Focus is requested first, because showSoftInput acts on the view that currently has
		// input focus.
		chatMessageEditText.requestFocus();
		imm.showSoftInput(chatMessageEditText, 0);
	}

}
