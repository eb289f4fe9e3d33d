/*
 * Runs a one-to-one chat screen for the room named by the appRoomId argument. A cursor loader
 * feeds the room's stored messages into ChatMessageAdapter, and the bottom bar sends text,
 * stickers, typing notices and uploaded image, video or audio. Each outgoing item is published
 * through MessagePublisher as a room message plus a user-channel notice to the friend; media is
 * first uploaded with AppRestClient and published from the upload callback. Broadcast listeners
 * registered in onStart and removed in onStop refresh the friend's profile, show the typing
 * indicator and reload the room after block changes. onResume marks the room current, marks its
 * messages read and subscribes to its channel, while onPause clears the marker and sends the
 * last-read time.
 */
package com.garlador.aviddev.subfragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.LoaderManager;
import android.content.Loader;
import android.database.Cursor;
import android.gesture.GestureOverlayView;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.garlador.aviddev.R;
import com.garlador.aviddev.activity.AvidFragmentBaseActivity;
import com.garlador.aviddev.activity.VideoCallActivity;
import com.garlador.aviddev.adapter.ChatMessageAdapter;
import com.garlador.aviddev.alert_dialogs.RetryMsgsAlertDialog;
import com.garlador.aviddev.api.output.ErrorObject;
import com.garlador.aviddev.channel.ChannelSubscriber;
import com.garlador.aviddev.channel.MessagePublisher;
import com.garlador.aviddev.channel.PublishNotifier;
import com.garlador.aviddev.channel.RoomMessageDBHandler;
import com.garlador.aviddev.channel.UserMessage;
import com.garlador.aviddev.db.dao.AppRoomDao;
import com.garlador.aviddev.db.dao.RoomMessageDao;
import com.garlador.aviddev.db.dao.RoomService;
import com.garlador.aviddev.db.dao.UserDao;
import com.garlador.aviddev.db.model.AppRoom;
import com.garlador.aviddev.db.model.Profile;
import com.garlador.aviddev.db.model.RoomMessage;
import com.garlador.aviddev.db.model.RoomMessageFactory;
import com.garlador.aviddev.db.model.UserMessageFactory;
import com.garlador.aviddev.fragment.AvidBaseFragment;
import com.garlador.aviddev.fragment.UserProfileFragment;
import com.garlador.aviddev.fragment.helper.ImageVideoDataIHelper;
import com.garlador.aviddev.fragment.helper.StateChangeListenerIHelper;
import com.garlador.aviddev.httpClient.AppHttpRequest;
import com.garlador.aviddev.httpClient.AppRequestBuilder;
import com.garlador.aviddev.httpClient.AppResponseListener;
import com.garlador.aviddev.httpClient.AppRestClient;
import com.garlador.aviddev.intrface.IStickers;
import com.garlador.aviddev.intrface.OnHotIconClick;
import com.garlador.aviddev.model.bo.CapturedData;
import com.garlador.aviddev.model.bo.MediaContent;
import com.garlador.aviddev.notification.NotificationBuilder;
import com.garlador.aviddev.notifier.BlockUnblockBroadcastListener;
import com.garlador.aviddev.notifier.BroadCastManager;
import com.garlador.aviddev.notifier.TypingStartListener;
import com.garlador.aviddev.notifier.UserStateChangedListener;
import com.garlador.aviddev.util.AppUtil;
import com.garlador.aviddev.util.CallUtil;
import com.garlador.aviddev.util.DBUtil;
import com.garlador.aviddev.util.FavUtil;
import com.garlador.aviddev.util.Logger;
import com.garlador.aviddev.util.PreferenceKeeper;
import com.garlador.aviddev.util.ProfileUtils;
import com.garlador.aviddev.util.ViewUtil;
import com.garlador.aviddev.util.WinkUtil;

/**
 * Serves as its own loader callback for the message cursor, its own scroll listener for deciding
 * when the bottom bar may reappear, and its own listener for the retry dialog; clicks on the
 * bottom-bar buttons are routed to onClick through setOnClickListener(this).
 */
public class ChatMessageFragment extends AvidBaseFragment implements
        LoaderManager.LoaderCallbacks<Cursor>, AbsListView.OnScrollListener,
        RetryMsgsAlertDialog.OnOptionRetryClickListener {
    /**
     * Tag passed to showProgressBarApi and AppRestClient.sendRequest for the upload and
     * self-destruct requests, so the progress call and the request for one upload share the same
     * string.
     */
    private static final String API_TAG = AvidBaseFragment.class.getName();
    /**
     * Token objects for mTypingHandler: removeCallbacksAndMessages matches a token by identity, so
     * passing one of these removes only the pending runnables posted with it and leaves the other
     * kinds scheduled. Each constant is a single interned string, so every post and removal with
     * the same constant uses the same object.
     */
    private static final String TYPING_START = "TYPING_START";
    private static final String TYPING_STOP = "TYPING_STOP";
    private static final String isSELF_DESTRUCT = "isSELF_DESTRUCT";
    private ListView list_view_chat_message;
    private ImageView iv_chat_message_attach_file_ic, iv_chat_message_favorite,
            iv_chat_message_winks;
    private LinearLayout ll_chat_message_camera_wink_voice;

    private EditText etChatBox;
    private GestureOverlayView gestureOverLayListView;
    private ChatMessageAdapter messageAdapter;
    private AppRoom appRoom;
    /**
     * Set by onScroll: true when the list is scrolled so its last row is fully shown, or when the
     * list has no visible rows. The gesture listener reads it to decide whether an upward swipe
     * may show the bottom bar.
     */
    private boolean showBottomBar;
    private LinearLayout bottom_inner_layout;
    /**
     * myProfile is the signed-in user read from PreferenceKeeper; selectedUDProfile is this room's
     * friend read from UserDao and can be null when the friend isn't stored locally, which is why
     * most uses check it first.
     */
    private Profile myProfile, selectedUDProfile;
    /**
     * The activity given to onAttach; used instead of getActivity() by the favourite broadcast,
     * the last-read-time callbacks and the retry publish.
     */
    private Activity mContext;
    private FragmentManager fm;
    private UserStateChangedListener eventListener;
    private OnHotIconClick  mOnHotIconClick;
    private AnimationDrawable frameAnimation;
    private TypingStartListener typingStartListener;
    /**
     * Static, so one handler is shared by every instance of this fragment. The typing-start,
     * typing-stop and self-destruct runnables are posted on it with the token constants above, so
     * each kind can be cancelled and rescheduled without touching the others.
     */
    public static final Handler mTypingHandler = new Handler();
    /**
     * Root view inflated in onCreateView; setUI, the block helpers and openDrawer look views up
     * from it, so it has to be inflated before any of them run.
     */
    private View view;
    /**
     * isTypingStartMessageSent keeps afterTextChanged from sending more than one typing message
     * per 2500 ms window; oneTimeClick stops the smile button from opening a second sticker panel
     * until a sticker callback or onBackPressed clears it.
     */
    private boolean isTypingStartMessageSent = false, oneTimeClick;
    private ImageView iv_typing;
    private BlockUnblockBroadcastListener blockUnblockBroadcastListener;
    private UserProfileFragment userProflieFragment;
    /**
     * Message row the user last tapped; kept so that onOptionOkListener, called later by the retry
     * dialog, knows which message to publish again.
     */
    private RoomMessage mRoomMessage;

    @SuppressLint("ValidFragment")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fm = getFragmentManager();

        // appRoom is loaded only when arguments exist. onCreateView, onResume and the loader all
        // dereference appRoom, so the fragment has to be created with an appRoomId argument.
        Bundle b = getArguments();
        if (b != null) {
            appRoom = AppRoomDao.getRoomUsingRoomId(getActivity(),
                    b.getString("appRoomId"));
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.mContext = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Keep the keyboard hidden on start and resize the layout when it opens
        getActivity().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                        | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // The view is inflated before the profiles are read and before setUI, setUIListener and
        // setUIData, because each of those looks up views from it. Their order matters as well:
        // the listeners and the adapter attach to the views setUI finds.
        view = inflater.inflate(R.layout.layout_chat_message_list_view,
                container, false);
        myProfile = PreferenceKeeper.getProfile();
        this.selectedUDProfile = UserDao.getFriendProfile(getActivity(),
                appRoom.getUserId());
        setUI();
        setUIListener();
        setUIData();
        setOnHotIconClick();
        setOnTextChangeListener();
        // Read after setUI, which assigns iv_typing; the typing listener starts and stops this
        // drawable.
        frameAnimation = (AnimationDrawable) iv_typing.getBackground();
        // Reacts to a user-state broadcast for this room's friend. It reloads the friend's profile
        // from UserDao, refreshes the favourite and wink icons only when the profile has just
        // become available, and hands both profiles to the adapter so the rows redraw with current
        // data.
        eventListener = new UserStateChangedListener() {
            @Override
            public void handleEvent(String userId) {
                if (userId.equalsIgnoreCase(appRoom.getUserId())) {
                    if (null == selectedUDProfile) {
                        selectedUDProfile = UserDao.getFriendProfile(
                                getActivity(), appRoom.getUserId());
                        if (selectedUDProfile != null) {
                            updateFavWink();
                        }
                    } else {
                        selectedUDProfile = UserDao.getFriendProfile(
                                getActivity(), appRoom.getUserId());
                    }
                    messageAdapter.setCurrentProfile(myProfile,
                            selectedUDProfile);
                    messageAdapter.notifyDataSetChanged();
                    // A deactivated friend puts the input area into the deleted-account state.
                    // The profile and its Boolean flag may both be unset, as in the check below.
                    if (selectedUDProfile != null && Boolean.TRUE.equals(selectedUDProfile.getIsDeactivate())) {
                        setBlockedUI(false);
                    }
                }
            }
        };
        // Shows the typing animation when a typing broadcast names this room. Each event cancels
        // the pending stop and schedules a new one 3000 ms ahead, so a stream of events keeps the
        // indicator on; for example, events at 0 ms and 2000 ms hide it at 5000 ms.
        typingStartListener = new TypingStartListener() {
            @Override
            public void handleEvent(String roomId) {
                if (roomId.equalsIgnoreCase(appRoom.get_id())) {
                    iv_typing.setVisibility(View.VISIBLE);
                    frameAnimation.start();

                    mTypingHandler.removeCallbacksAndMessages(TYPING_STOP);
                    mTypingHandler.postAtTime(new Runnable() {
                        @Override
                        public void run() {
                            frameAnimation.stop();
                            iv_typing.setVisibility(View.GONE);
                        }
                    }, TYPING_STOP, SystemClock.uptimeMillis() + 3000);
                }
            }
        };
        // Reloads appRoom by the friend's user id when a block or unblock broadcast names that
        // friend, so later sends pass the current getIsBlockByHim value to publishMsg.
        blockUnblockBroadcastListener = new BlockUnblockBroadcastListener() {
            @Override
            public void handleEvent(String userId) {
                if (userId.equalsIgnoreCase(appRoom.getUserId())) {
                    appRoom = AppRoomDao.getRoomUsingUserId(getActivity(),
                            userId);
                }
            }
        };

        // Tapping a row converts its cursor position into a RoomMessage. Only a row whose
        // msgStatus is 3 opens the retry dialog, and the message is kept in mRoomMessage for that
        // dialog's OK callback.
        list_view_chat_message
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View itemView,
                                            int childPos, long id) {

                        Cursor cursor = (Cursor) messageAdapter.getItem(childPos);
                        mRoomMessage = DBUtil.getFromContentValue(cursor,
                                RoomMessage.class);

                        if (mRoomMessage.getMsgStatus() == 3) {

                            showAlertDialog();

                        }

                    }
                });

        // Applies the deleted-account state on first display when the stored friend profile is
        // flagged as deactivated; later changes arrive through eventListener.
        if (selectedUDProfile!=null && selectedUDProfile.getIsDeactivate()!=null && selectedUDProfile.getIsDeactivate()) {

            setBlockedUI(false);

        }


        return view;
    }


    /**
     * Reverses setBlockedUI: it clears the input text and re-enables the text box and every
     * bottom-bar button that setBlockedUI disables.
     */
    protected void resetBlockedUI() {
        etChatBox.setText("");
        etChatBox.setEnabled(true);
        iv_chat_message_attach_file_ic.setEnabled(true);
        iv_chat_message_favorite.setEnabled(true);
        view.findViewById(R.id.iv_chat_message_friends).setEnabled(true);
        iv_chat_message_winks.setEnabled(true);
        view.findViewById(R.id.iv_chat_message_phone_call).setEnabled(true);
        view.findViewById(R.id.iv_chat_message_audio_video_call).setEnabled(
                true);
        view.findViewById(R.id.iv_chat_message_open_smile).setEnabled(true);
        view.findViewById(R.id.iv_chat_message_open_voice_record).setEnabled(
                true);
        view.findViewById(R.id.iv_chat_message_open_camera).setEnabled(true);
        view.findViewById(R.id.iv_chat_message_send_message).setEnabled(true);

    }

    /**
     * Replaces the input with a red notice and disables the text box and each bottom-bar button.
     * isBlocked chooses the notice: true gives the blocked-user text, while false builds "<first
     * name> has deleted account" from selectedUDProfile, so false needs a non-null friend profile.
     */
    private void setBlockedUI(boolean isBlocked) {
            if(isBlocked){
                etChatBox.setText("This is blocked user");
            }else{
                etChatBox.setText(AppUtil.getUserFirstName(selectedUDProfile.getName())+" has deleted account");
            }


            etChatBox.setTextColor(getActivity().getResources().getColor(
                    R.color.red));

            etChatBox.setEnabled(false);
            iv_chat_message_attach_file_ic.setEnabled(false);
            iv_chat_message_favorite.setEnabled(false);
            view.findViewById(R.id.iv_chat_message_friends).setEnabled(false);
            iv_chat_message_winks.setEnabled(false);
            view.findViewById(R.id.iv_chat_message_phone_call)
                    .setEnabled(false);
            view.findViewById(R.id.iv_chat_message_audio_video_call)
                    .setEnabled(false);
            view.findViewById(R.id.iv_chat_message_open_smile).setEnabled(false);
            view.findViewById(R.id.iv_chat_message_open_voice_record)
                    .setEnabled(false);
            view.findViewById(R.id.iv_chat_message_open_camera).setEnabled(false);
            view.findViewById(R.id.iv_chat_message_send_message).setEnabled(false);

    }

    @Override
    public void onResume() {
        // Clears chat notifications and refreshes the friend's profile before marking this room as
        // current in RoomService.CURRENT_ROOM_ID; onPause sets that marker back to null.
        NotificationBuilder.cancelNotificationForChat(getActivity());
        ProfileUtils.updateUserProfile(getActivity(), appRoom.getUserId(),
                "AvidBaseFragment", null);
        RoomService.CURRENT_ROOM_ID = appRoom.get_id();
        // Re-read on each resume because the saved profile can change while paused, for example
        // when setSelfDesCount saves a new quota.
        myProfile = PreferenceKeeper.getProfile();
        // Marks this room's unread messages as read in the local database as the chat comes to the
        // foreground.
        RoomMessageDao.updateUnReadMessagesStatus(getActivity(),
                appRoom.get_id());
        loadSenderAndReceiverImageInCache();
        ChannelSubscriber mChannelSubscriber = ChannelSubscriber
                .getInstance(getActivity());

        Logger.INFO(API_TAG, "CHANNEL ID : " + appRoom.get_id());

        // Channel listening starts only when the friend profile is known and neither block flag is
        // set; in any other case no subscription is started here.
        if (selectedUDProfile != null && !selectedUDProfile.getIsBlock()
                && !selectedUDProfile.getIsBlockByHim()) {
            mChannelSubscriber.startListening(appRoom.get_id(),
                    new RoomMessageDBHandler(getActivity()));
        }
        ((AvidFragmentBaseActivity) getActivity())
                .setFooterPosition(11);
        super.onResume();
    }

    /**
     * Calls ViewUtil.getUrlChat for the friend's primary media, skipped when the friend profile is
     * null, and for the signed-in user's primary media.
     */
    private void loadSenderAndReceiverImageInCache() {
        if (selectedUDProfile != null) {
            ViewUtil.getUrlChat(getActivity(),
                    selectedUDProfile.getPrimaryMedia());
        }
        ViewUtil.getUrlChat(getActivity(), PreferenceKeeper.getProfile()
                .getPrimaryMedia());
    }

    @Override
    public void onPause() {
        // Clears the current-room marker first and then sends this room's last-read time to the
        // server.
        RoomService.CURRENT_ROOM_ID = null;
        updateLRT();

        super.onPause();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The three listeners are registered here and unregistered in onStop, so broadcasts reach
        // this fragment only between those calls. They are created in onCreateView, which runs
        // before onStart, so they are non-null here.
        BroadCastManager.getInstance().listenForUserStateChange(getActivity(),
                eventListener);
        BroadCastManager.getInstance().listenForTypingStartMessage(
                getActivity(), typingStartListener);

        BroadCastManager.getInstance().listenForBlockUnblockMessage(
                getActivity(), blockUnblockBroadcastListener);
    }

    /**
     * Looks up the views that later methods keep in fields; buttons used only for clicks and
     * enabled state are looked up again from view where they are needed.
     */
    private void setUI() {
        list_view_chat_message = (ListView) view
                .findViewById(R.id.list_view_chat_message);
        iv_chat_message_attach_file_ic = (ImageView) view
                .findViewById(R.id.iv_chat_message_attach_file_ic);
        ll_chat_message_camera_wink_voice = (LinearLayout) view
                .findViewById(R.id.ll_chat_message_camera_wink_voice);

        iv_chat_message_favorite = (ImageView) view
                .findViewById(R.id.iv_chat_message_favourate);
        iv_chat_message_winks = (ImageView) view
                .findViewById(R.id.iv_chat_message_winks);

        iv_typing = (ImageView) view.findViewById(R.id.iv_typing);

        etChatBox = (EditText) view.findViewById(R.id.et_chat_message);
        gestureOverLayListView = (GestureOverlayView) view
                .findViewById(R.id.gestureOverLayListView);
        this.bottom_inner_layout = (LinearLayout) view.findViewById(R.id.ll_chat_message_bottom_bar);

    }

    private void setUIListener() {

        iv_chat_message_attach_file_ic.setOnClickListener(this);
        iv_chat_message_favorite.setOnClickListener(this);
        view.findViewById(R.id.iv_chat_message_friends).setOnClickListener(
                this);
        iv_chat_message_winks.setOnClickListener(this);
        view.findViewById(R.id.iv_chat_message_phone_call).setOnClickListener(
                this);
        view.findViewById(R.id.iv_chat_message_audio_video_call)
                .setOnClickListener(this);
        view.findViewById(R.id.iv_chat_message_open_smile).setOnClickListener(
                this);
        view.findViewById(R.id.iv_chat_message_open_voice_record)
                .setOnClickListener(this);
        view.findViewById(R.id.iv_chat_message_open_camera).setOnClickListener(
                this);
        view.findViewById(R.id.iv_chat_message_send_message).setOnClickListener(
                this);

        view.findViewById(R.id.bottom_write_bar).setOnClickListener(
                this);

        // Tracks vertical drags over the list to show or hide the bottom bar, measured from the
        // drag's start point. Starting at y=500 and moving to y=480 gives -20, which shows the bar
        // if showBottomBar is true; moving to y=520 gives +20, which hides it. Moves of 10 pixels
        // or less do nothing, and nothing changes while the friend is unknown or deactivated.
        gestureOverLayListView
                .addOnGestureListener(new GestureOverlayView.OnGestureListener() {

                    private float yOnMotionStart;
                    private float changeINY;

                    @Override
                    public void onGestureStarted(GestureOverlayView overlay,
                                                 MotionEvent event) {
                        yOnMotionStart = event.getY();
                    }

                    @Override
                    public void onGestureEnded(GestureOverlayView overlay,
                                               MotionEvent event) {
                    }

                    @Override
                    public void onGestureCancelled(GestureOverlayView overlay,
                                                   MotionEvent event) {
                    }

                    @Override
                    public void onGesture(GestureOverlayView overlay,
                                          MotionEvent event) {
                        if (selectedUDProfile != null && !Boolean.TRUE.equals(selectedUDProfile.getIsDeactivate())) {
                            changeINY = event.getY() - yOnMotionStart;
                            if (changeINY < 0 && Math.abs(changeINY) > 10
                                    && showBottomBar) {
                                bottom_inner_layout
                                        .setVisibility(View.VISIBLE);
                            } else if (changeINY > 0 && Math.abs(changeINY) > 10) {
                                bottom_inner_layout
                                        .setVisibility(View.GONE);
                            }
                        }

                    }
                });
        // onScroll keeps showBottomBar current for the gesture listener above.
        list_view_chat_message.setOnScrollListener(this);
    }

    /**
     * Shows the retry dialog with this fragment as its listener, so choosing OK calls
     * onOptionOkListener.
     */
    private void showAlertDialog() {


        RetryMsgsAlertDialog newFragment = RetryMsgsAlertDialog.newInstance(
                getActivity(), this);
        newFragment.show(getFragmentManager(), "dialog");

    }

    /**
     * Creates the adapter with both profiles, attaches it and starts the message loader with id 2;
     * onCreateLoader then supplies the cursor and onLoadFinished swaps it into the adapter.
     */
    private void setUIData() {
        messageAdapter = new ChatMessageAdapter(
                (AvidFragmentBaseActivity) getActivity(), appRoom, this);
        messageAdapter.setCurrentProfile(myProfile, selectedUDProfile);
        list_view_chat_message.setAdapter(messageAdapter);
        this.getLoaderManager().initLoader(2, null, ChatMessageFragment.this);
        if (selectedUDProfile != null) {
            updateFavWink();
        }
    }

    /**
     * Sets the favourite icon from the friend's isFav flag and the wink icon from whether the last
     * wink time has expired; needs a non-null selectedUDProfile.
     */
    private void updateFavWink() {
        FavUtil.manageFavIcon(selectedUDProfile.isFav,
                iv_chat_message_favorite);
        WinkUtil.manageWinkImage(
                !AppUtil.isLastWinkedTimeExpired(selectedUDProfile
                        .getLastWinkTime()), iv_chat_message_winks);
    }

    @Override
    public void onClick(View v) {

        // Every button except send hides the soft keyboard, so the keyboard stays open while the
        // user sends several messages in a row.
        if (v.getId() != R.id.iv_chat_message_send_message) {
            hideSoftKeyboard();
        }
        super.onClick(v);
        switch (v.getId()) {
            case R.id.iv_chat_message_favourate:
                if (isUserProfileActive() && selectedUDProfile != null) {
                    // The new favourite state is the opposite of the current one; a null isFav
                    // counts as not favourite, so the first tap turns it on.
                    boolean isFav;
                    if (null != selectedUDProfile.isFav
                            && selectedUDProfile.isFav) {
                        isFav = false;
                    } else {
                        isFav = true;
                    }

                    // Turning favourite on goes through FavUtil.setFragmentOpen when the
                    // confirmation preference is set, and the local flag is left unchanged here.
                    // Turning it off, or on without confirmation, updates the icon, calls the
                    // favourite API, stores the flag on the profile and broadcasts a user-state
                    // change for the friend.
                    if (isFav
                            && PreferenceKeeper.getInstance()
                            .isFavoriteConfirmationRequired()) {
                        FavUtil.setFragmentOpen(true, selectedUDProfile,
                                this, (AvidFragmentBaseActivity) getActivity(),
                                iv_chat_message_favorite);
                    } else {
                        FavUtil.manageFavIcon(isFav, iv_chat_message_favorite);
                        FavUtil.setResFavoriteApi(isFav, selectedUDProfile,
                                this, (AvidFragmentBaseActivity) getActivity(),
                                iv_chat_message_favorite);

                        selectedUDProfile.isFav = isFav;
                        BroadCastManager.getInstance().updateUserStateChanged(
                                mContext, selectedUDProfile.get_id());
                    }
                }
                break;

            case R.id.iv_chat_message_friends:
                replaceFragment(R.id.activity_avid_base_no_footer,
                        "CONFIRM_FLAME_TOGGLE_FRAGMENT",
                        "S1",
                        ConfirmFlameToggleFragment.getInstance(mOnHotIconClick),
                        0, 0, 0, 0, true, false);
                break;

            case R.id.iv_chat_message_winks:
                if (selectedUDProfile != null) {
                    WinkUtil.wink(this, (AvidFragmentBaseActivity) getActivity(),
                            selectedUDProfile, iv_chat_message_winks);
                }
                break;
            case R.id.iv_chat_message_phone_call:
                phone();
                break;
            case R.id.iv_chat_message_audio_video_call:
                video();
                break;
            // Toggles the camera, wink and voice panel, and switches the attach icon between the
            // cross and the attach image to match.
            case R.id.iv_chat_message_attach_file_ic:
                if (ll_chat_message_camera_wink_voice.getVisibility() == View.GONE) {
                    ll_chat_message_camera_wink_voice
                            .setVisibility(View.VISIBLE);
                    iv_chat_message_attach_file_ic
                            .setImageResource(R.drawable.msg_list_cross_footer_tab_ic);
                } else {
                    ll_chat_message_camera_wink_voice.setVisibility(View.GONE);
                    iv_chat_message_attach_file_ic
                            .setImageResource(R.drawable.msg_list_attach_file_ic);
                }

                break;
            case R.id.iv_chat_message_open_smile:
                // oneTimeClick stops a second tap from opening another sticker panel before the
                // first one reports back.
                if (!oneTimeClick) {
                    oneTimeClick = true;
                    showSmile();
                }
                break;
            case R.id.iv_chat_message_open_voice_record:
                showVoiceRecord();
                break;
            case R.id.iv_chat_message_open_camera:
                openCapturedCameraFragment(true);
                break;
            case R.id.iv_chat_message_send_message:

                // Whitespace-only text trims to empty and nothing is sent; otherwise the box is
                // cleared before publishing.
                String msg = etChatBox.getText().toString().trim();

                if (msg.length() > 0) {
                    this.etChatBox.setText("");

                    // Publishes the text as a room message with the room's getIsBlockByHim flag,
                    // scrolls the list, then publishes a separate user-channel message to the
                    // friend. The image, video, audio and sticker paths below repeat this two-step
                    // pattern, each with a text user message.
                    RoomMessage message = RoomMessageFactory
                            .getTextRoomMessage(appRoom.get_id(),
                                    myProfile.get_id(), msg);

                    MessagePublisher
                            .getInstance(getActivity())
                            .publishMsg(
                                    message,
                                    appRoom.getUserId(),
                                    new PublishNotifier() {

                                        @Override
                                        public void handleSuccessMessage(long time) {

                                            Logger.DEBUG("AvidBaseFragment",
                                                    "room message sent at- "
                                                            + time, null);
                                        }

                                        @Override
                                        public void handleErrorMessage(
                                                String error) {

                                            Logger.ERROR(
                                                    "AvidBaseFragment",
                                                    "room message error  "
                                                            + error, null);

                                        }
                                    }, appRoom.getIsBlockByHim());
                    handleListScrolling();

                    UserMessage userMessage = UserMessageFactory
                            .getTextUserMessage(appRoom.get_id(),
                                    myProfile.get_id());

                    MessagePublisher.getInstance(getActivity())
                            .publishUserChannelMsg(appRoom.getUserId(),
                                    userMessage, new PublishNotifier() {

                                        @Override
                                        public void handleSuccessMessage(long time) {

                                            Logger.DEBUG("AvidBaseFragment",
                                                    "User message sent at- "
                                                            + time, null);
                                        }

                                        @Override
                                        public void handleErrorMessage(
                                                String error) {

                                            Logger.ERROR("AvidBaseFragment",
                                                    "User message error  "
                                                            + error, null);

                                        }
                                    });
                }
                break;

            default:
                break;
        }
    }

    private void setOnHotIconClick() {
        mOnHotIconClick = new OnHotIconClick() {
            @Override
            public void isTickClicked() {

            }

            @Override
            public void isCrossClicked() {

            }
        };
    }

    /**
     * Opens the sticker panel in the second layout with up and down animations. The callback maps
     * the panel index to a sticker key before publishing: -1 only clears oneTimeClick; 0 to 13
     * give "_sticker_N"; 14 to 22 give "_premium_sticker_" plus the index minus 13, so 14 gives 1
     * and 22 gives 9; 23 and above add one more, so 23 gives 11.
     */
    private void showSmile() {

        replaceFragment(
                R.id.activity_avid_base_no_footer_second_layout,
                "STICKERS_FRAGMENT",
                "",
                new StickersFragment(new IStickers() {

                    @Override
                    public void onClickStickers(int resIdLayoutNo) {

                        if (resIdLayoutNo == -1) {
                            oneTimeClick = false;
                        } else {

                            if (resIdLayoutNo > 13) {
                                Logger.INFO("POSITION", "Pos  :  "
                                        + resIdLayoutNo);

                                if (resIdLayoutNo >= 23) {
                                    publishSticker("_premium_sticker_"
                                            + (resIdLayoutNo + 1 - 13));


                                } else {
                                    publishSticker("_premium_sticker_"
                                            + (resIdLayoutNo - 13));
                                }
                            } else {
                                publishSticker("_sticker_" + resIdLayoutNo);
                            }

                            // After publishing, the panel is removed and the guard cleared, so the
                            // smile button can open it again.
                            removeFragmentWithAnimation("STICKERS_FRAGMENT");

                            oneTimeClick = false;
                        }
                    }

                    @Override
                    public void onCancelStickers() {
                        removeFragmentWithAnimation("STICKERS_FRAGMENT");
                        oneTimeClick = false;
                    }
                }), R.anim.animation_up, R.anim.animation_down,
                R.anim.animation_up, R.anim.animation_down, true, false);
    }

    /**
     * Opens the audio recorder with this fragment passed to it; uploadAudioMedia removes a
     * fragment by the same tag after its request finishes.
     */
    private void showVoiceRecord() {

        replaceFragment(R.id.activity_avid_base_no_footer,
                "CONFIRM_AUDIO_RECORD_FRAGMENT",
                "S1",
                new AudioRecordFragment(this), 0, 0, 0, 0, true, false);

    }

    /**
     * Clears the sticker guard so the smile button works again after back navigation, then returns
     * false.
     */
    @Override
    public boolean onBackPressed() {
        oneTimeClick = false;
        return false;
    }

    /**
     * Opens the capture fragment with a callback that receives either a new capture or a private
     * library choice. A privateLibraryIndex of -2 uploads the captured file through
     * callMediaUpload with its self-destruct flag; any other value is an index into the saved
     * profile's library.
     */
    public void openCapturedCameraFragment(boolean isFromChat) {

        ImageVideoDataIHelper imageVideoDataIHelper = new ImageVideoDataIHelper() {

            @Override
            public void onDataReceive(CapturedData capturedData,
                                      int privateLibraryIndex) {
                if (privateLibraryIndex == -2) {
                    callMediaUpload(capturedData, capturedData.isSD());

                } else {
                    // Library path: the entry's isSD is set from the capture's flag. A
                    // self-destruct entry is requested again from the server through
                    // callSDMediaFromPrivateLib, which publishes the returned media; any other
                    // entry is published directly, an "image" type in any letter case as an image
                    // and every other type as a video. The library fragment is removed in both
                    // cases.
                    Profile profile = PreferenceKeeper.getProfile();

                    String type = (profile.getLibrary().get(privateLibraryIndex))
                            .getType();
                    MediaContent mediaContent = profile.getLibrary().get(
                            privateLibraryIndex);
                    mediaContent.setIsSD(capturedData.isSD() ? 1 : 0);

                    if (capturedData.isSD()) {

                        callSDMediaFromPrivateLib(mediaContent.getKey());

                    } else {
                        if (type.equalsIgnoreCase("image")) {
                            publishUploadedImage(mediaContent);
                        } else {
                            publishUploadedVideo(mediaContent);
                        }
                    }

                    removeFragmentWithAnimation("PRIVATELIBPROFILEFRAGMENT");
                }

            }

        };
        replaceFragment(R.id.activity_avid_base_no_footer,
                "CHAT_MESSAGE_CAMERA_FRAGMENT",
                "",
                getCaptureCameraFragmentInstance(imageVideoDataIHelper,
                        R.id.activity_avid_base_no_footer_second_layout, false, false, isFromChat), 0,
                0, 0, 0, true, false);
    }

    /**
     * Asks the server for a self-destruct copy of a private library item in this room, identified
     * by its key, and publishes the returned media as an image or, for any type other than
     * "image", as a video. The progress bar shown first is hidden on both success and error.
     */
    private void callSDMediaFromPrivateLib(long libraryKey) {
        showProgressBarApi(API_TAG);
        AppHttpRequest request = AppRequestBuilder.mediaUploadForSDPrivateLib(
                appRoom.get_id(), libraryKey,
                new AppResponseListener<MediaContent>(MediaContent.class,
                        getActivity()) {

                    @Override
                    public void onSuccess(MediaContent t, Long serverTime) {
                        if (t.getType().equalsIgnoreCase("image")) {
                            publishUploadedImage(t);
                        } else {
                            publishUploadedVideo(t);
                        }

                        hideProgressBarApi();
                    }

                    @Override
                    public void onError(ErrorObject error) {

                        hideProgressBarApi();
                        showToast(error.getErrorMessage());

                        hideProgressBarApi();

                    }
                });

        AppRestClient.getClient().sendRequest(request, API_TAG);
    }

    /**
     * Uploads a captured file as an image or a video, chosen by capturedData.isImage(), with a
     * MIME type built from the file extension (for example "video/mp4" for clip.mp4) plus its
     * rotation, flip and self-destruct flag. On success the returned media is published; success
     * and error both hide the progress bar and pass the file path and extra-delete flag to
     * deleteAvidMediaFolder.
     */
    protected void callMediaUpload(final CapturedData capturedData,
                                   boolean isSelfDistruct) {
        showProgressBarApi(API_TAG);
        AppHttpRequest request;
        if (capturedData.isImage()) {

            request = AppRequestBuilder.mediaUpload(
                    capturedData.getFilePath(), "image", appRoom.get_id(),
                    "image/" + getExt(capturedData.getFilePath()),
                    capturedData.getRotation(), capturedData.getFlip(),
                    isSelfDistruct,
                    new AppResponseListener<MediaContent>(MediaContent.class,
                            getActivity()) {

                        @Override
                        public void onSuccess(MediaContent t, Long serverTime) {
                            showToast(" image uploaded successfully");

                            publishUploadedImage(t);

                            hideProgressBarApi();
                            AppUtil.deleteAvidMediaFolder(getActivity(),
                                    capturedData.getFilePath(),
                                    capturedData.isExtraDelete());

                        }

                        @Override
                        public void onError(ErrorObject error) {
                            hideProgressBarApi();
                            showToast(error.getErrorMessage());

                            hideProgressBarApi();
                            AppUtil.deleteAvidMediaFolder(getActivity(),
                                    capturedData.getFilePath(),
                                    capturedData.isExtraDelete());

                        }
                    });
        } else {

            request = AppRequestBuilder.mediaUpload(
                    capturedData.getFilePath(), "video", appRoom.get_id(),
                    "video/" + getExt(capturedData.getFilePath()),
                    capturedData.getRotation(), capturedData.getFlip(),
                    isSelfDistruct,
                    new AppResponseListener<MediaContent>(MediaContent.class,
                            getActivity()) {

                        @Override
                        public void onSuccess(MediaContent t, Long serverTime) {
                            showToast(" video uploaded successfully");
                            hideProgressBarApi();
                            publishUploadedVideo(t);
                            AppUtil.deleteAvidMediaFolder(getActivity(),
                                    capturedData.getFilePath(),
                                    capturedData.isExtraDelete());

                        }

                        @Override
                        public void onError(ErrorObject error) {
                            hideProgressBarApi();
                            showToast(error.getErrorMessage());

                            hideProgressBarApi();
                            AppUtil.deleteAvidMediaFolder(getActivity(),
                                    capturedData.getFilePath(),
                                    capturedData.isExtraDelete());

                        }
                    });
        }

        AppRestClient.getClient().sendRequest(request, API_TAG);

    }

    /**
     * Counts one more self-destruct send in the saved profile, only when the media's isSD is
     * exactly 1 and profile.getPm() is false. For example, a quota of 4 is saved as 5; a null isSD
     * or any other value leaves the profile untouched. It is called from the publish success
     * callbacks, so a failed publish isn't counted.
     */
    private void setSelfDesCount(MediaContent mediaContent) {

        Profile profile = PreferenceKeeper.getProfile();

        if (mediaContent.getIsSD() != null && !profile.getPm()) {

            if (mediaContent.getIsSD() == 1) {

                int selfDesCount = profile.getSdQuota();
                profile.setSdQuota(selfDesCount + 1);
                PreferenceKeeper.saveProfile(profile);

            }

        }

    }

    /**
     * Publishes uploaded media as an image room message; setSelfDesCount runs only in the success
     * callback, after the publisher reports the send.
     */
    protected void publishUploadedImage(final MediaContent mediaContent) {

        Logger.INFO("TYPE", "TYPE  " + mediaContent.getType());

        RoomMessage message = RoomMessageFactory.getImageRoomMessage(
                appRoom.get_id(), myProfile.get_id(), mediaContent);
        MessagePublisher.getInstance(getActivity()).publishMsg(message,
                appRoom.getUserId(), new PublishNotifier() {

                    @Override
                    public void handleSuccessMessage(long time) {

                        setSelfDesCount(mediaContent);
                        Logger.DEBUG("AvidBaseFragment",
                                "room message sent at- " + time, null);
                    }

                    @Override
                    public void handleErrorMessage(String error) {

                        Logger.ERROR("AvidBaseFragment",
                                "room message error  " + error, null);

                    }
                }, appRoom.getIsBlockByHim());
        handleListScrolling();

        UserMessage userMessage = UserMessageFactory.getTextUserMessage(
                appRoom.get_id(), myProfile.get_id());

        MessagePublisher.getInstance(getActivity()).publishUserChannelMsg(
                appRoom.getUserId(), userMessage, new PublishNotifier() {

                    @Override
                    public void handleSuccessMessage(long time) {

                        Logger.DEBUG("AvidBaseFragment",
                                "User message sent at- " + time, null);
                    }

                    @Override
                    public void handleErrorMessage(String error) {

                        Logger.ERROR("AvidBaseFragment",
                                "User message error  " + error, null);

                    }
                });
    }

    /**
     * Ten seconds after the call, sets the message media's isSD to 2 and saves it with
     * RoomMessageDao.updateSD. Pending isSELF_DESTRUCT runnables are removed first, so only the
     * most recently scheduled message is updated and an earlier one still waiting is dropped.
     */
    private void deleteSDImageAfter10Sec(final RoomMessage message) {
        mTypingHandler.removeCallbacksAndMessages(isSELF_DESTRUCT);
        mTypingHandler.postAtTime(new Runnable() {
            @Override
            public void run() {
                message.getMedia().setIsSD(2);
                RoomMessageDao.updateSD(message);
            }
        }, isSELF_DESTRUCT, SystemClock.uptimeMillis() + 10 * 1000);
    }

    /**
     * Same flow as publishUploadedImage with a video room message; a null media is ignored.
     */
    protected void publishUploadedVideo(final MediaContent mediaContent) {
        if (mediaContent != null) {
            RoomMessage message = RoomMessageFactory.getVideoRoomMessage(
                    appRoom.get_id(), myProfile.get_id(), mediaContent);
            MessagePublisher.getInstance(getActivity()).publishMsg(message,
                    appRoom.getUserId(), new PublishNotifier() {

                        @Override
                        public void handleSuccessMessage(long time) {
                            setSelfDesCount(mediaContent);
                            Logger.DEBUG("AvidBaseFragment",
                                    "room message sent at- " + time, null);
                        }

                        @Override
                        public void handleErrorMessage(String error) {

                            Logger.ERROR("AvidBaseFragment",
                                    "room message error  " + error, null);

                        }
                    }, appRoom.getIsBlockByHim());
            handleListScrolling();

            UserMessage userMessage = UserMessageFactory.getTextUserMessage(
                    appRoom.get_id(), myProfile.get_id());

            MessagePublisher.getInstance(getActivity()).publishUserChannelMsg(
                    appRoom.getUserId(), userMessage, new PublishNotifier() {

                        @Override
                        public void handleSuccessMessage(long time) {

                            Logger.DEBUG("AvidBaseFragment",
                                    "User message sent at- " + time, null);
                        }

                        @Override
                        public void handleErrorMessage(String error) {

                            Logger.ERROR("AvidBaseFragment",
                                    "User message error  " + error, null);

                        }
                    });
        }
    }

    /**
     * Returns the cursor loader over this room's messages; the loader delivers its results to
     * onLoadFinished.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return RoomMessageDao.getCursorLoaderForMessages(getActivity(),
                appRoom.get_id());
    }

    /**
     * Swaps in the new cursor and scrolls to the newest row, so each delivered cursor moves the
     * list to the bottom.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        messageAdapter.swapCursor(data);
        handleListScrolling();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's cursor so the loader can release it.
        messageAdapter.swapCursor(null);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onStop() {
        // Matches the three registrations in onStart.
        BroadCastManager.getInstance()
                .unregister(eventListener, getActivity());
        BroadCastManager.getInstance().unregister(typingStartListener,
                getActivity());
        BroadCastManager.getInstance().unregister(
                blockUnblockBroadcastListener, getActivity());
        super.onStop();
    }

    /**
     * Jumps to the last row only when the adapter has more than two rows; with two or fewer
     * nothing moves. For example, 15 rows select position 14.
     */
    public void handleListScrolling() {

        if (messageAdapter.getCount() > 2) {
            list_view_chat_message.setSelection(messageAdapter.getCount() - 1);
        }
    }

    private void phone() {
        // A call starts only when DND is explicitly false. A null or true value, or a friend not
        // yet stored locally, shows the DND toast and sends an "audio" chat notice instead.
        if (selectedUDProfile != null && selectedUDProfile.getDnd() != null
                && !selectedUDProfile.getDnd()) {
            getActivity()
                    .startActivity(VideoCallActivity.getIntentToLaunch(
                            getActivity(), false, appRoom.getUserId()));
        } else {
            showToast(getActivity().getString(R.string.dnd_message));
            CallUtil.callApiForChatMsg(getActivity(), appRoom.getUserId(), "audio");
        }
    }

    /**
     * Same DND rule as phone(), but the call activity is launched with true and the fallback
     * notice type is "video".
     */
    private void video() {
        if (selectedUDProfile != null && selectedUDProfile.getDnd() != null
                && !selectedUDProfile.getDnd()) {
            getActivity()
                    .startActivity(VideoCallActivity.getIntentToLaunch(
                            getActivity(), true, appRoom.getUserId()));
        } else {
            showToast(getActivity().getString(R.string.dnd_message));
            CallUtil.callApiForChatMsg(getActivity(), appRoom.getUserId(), "video");
        }
    }

    /**
     * Returns the text after the last dot of the file's name. For example, "/a.b/clip.mp4" gives
     * "mp4", which becomes the MIME type "video/mp4". A name with no dot gives "".
     */
    private static String getExt(String fileName) {
        // Cutting at the last '/' first keeps dots in directory names out of the result. A null
        // file name throws here, and a name ending in a dot gives an empty extension.
        String name = fileName.substring(fileName.lastIndexOf('/') + 1);
        return name.lastIndexOf('.') < 0 ? "" : name.substring(name.lastIndexOf('.') + 1);
    }

    /**
     * Uploads a recorded audio file with an "audio/<ext>" MIME type, zero rotation and flip, and
     * no self-destruct. Both outcomes hide the progress bar, remove the audio record fragment by
     * its tag and delete the local file; only success publishes the media.
     */
    public void uploadAudioMedia(final String audioOutputFile) {
        showProgressBarApi(API_TAG);
        AppHttpRequest request = AppRequestBuilder.mediaUpload(
                audioOutputFile, "audio", appRoom.get_id(), "audio/"
                        + getExt(audioOutputFile), 0, 0, false,
                new AppResponseListener<MediaContent>(MediaContent.class,
                        getActivity()) {

                    @Override
                    public void onSuccess(MediaContent t, Long serverTime) {
                        showToast("audio uploaded successfully");
                        hideProgressBarApi();
                        publishUploadedAudio(t);

                        removeFragmentWithAnimation("CONFIRM_AUDIO_RECORD_FRAGMENT");
                        AppUtil.deleteAvidMediaFolder(getActivity(),
                                audioOutputFile, false);
                    }

                    @Override
                    public void onError(ErrorObject error) {
                        hideProgressBarApi();
                        showToast(error.getErrorMessage());

                        hideProgressBarApi();
                        removeFragmentWithAnimation("CONFIRM_AUDIO_RECORD_FRAGMENT");
                        AppUtil.deleteAvidMediaFolder(getActivity(),
                                audioOutputFile, false);
                    }
                });
        AppRestClient.getClient().sendRequest(request, API_TAG);

    }

    /**
     * Publishes uploaded audio like the video path but without updating the self-destruct count; a
     * null media is ignored.
     */
    protected void publishUploadedAudio(MediaContent mediaContent) {
        if (mediaContent != null) {
            RoomMessage message = RoomMessageFactory.getAudioRoomMessage(
                    appRoom.get_id(), myProfile.get_id(), mediaContent);
            MessagePublisher.getInstance(getActivity()).publishMsg(message,
                    appRoom.getUserId(), new PublishNotifier() {

                        @Override
                        public void handleSuccessMessage(long time) {

                            Logger.DEBUG("AvidBaseFragment",
                                    "room message sent at- " + time, null);
                        }

                        @Override
                        public void handleErrorMessage(String error) {

                            Logger.ERROR("AvidBaseFragment",
                                    "room message error  " + error, null);

                        }
                    }, appRoom.getIsBlockByHim());
            handleListScrolling();

            UserMessage userMessage = UserMessageFactory.getTextUserMessage(
                    appRoom.get_id(), myProfile.get_id());

            MessagePublisher.getInstance(getActivity()).publishUserChannelMsg(
                    appRoom.getUserId(), userMessage, new PublishNotifier() {

                        @Override
                        public void handleSuccessMessage(long time) {

                            Logger.DEBUG("AvidBaseFragment",
                                    "User message sent at- " + time, null);
                        }

                        @Override
                        public void handleErrorMessage(String error) {

                            Logger.ERROR("AvidBaseFragment",
                                    "User message error  " + error, null);

                        }
                    });
        }
    }

    /**
     * Reads the date-sent of this room's last read message and sends it to the server; only after
     * a successful response is the same value stored locally with AppRoomDao.updateLRT. The value
     * is captured before the request, so reads made in the meantime don't change what gets stored.
     * Errors show a toast through mContext.
     */
    private void updateLRT() {
        final long lastReadTime = RoomMessageDao
                .getLastReadMessageDateSent(getActivity(), appRoom.get_id());
        AppRestClient
                .getClient()
                .sendRequest(
                        AppRequestBuilder.updateLRT(appRoom.get_id(),
                                lastReadTime,
                                new AppResponseListener<String>(String.class,
                                        null) {

                                    @Override
                                    public void onError(ErrorObject error) {
                                        AppUtil.showToast(mContext,
                                                error.getErrorMessage());
                                    }

                                    @Override
                                    public void onSuccess(String response,
                                                          Long serverTime) {

                                        Logger.INFO("AvidBaseFragment", response);
                                        AppRoomDao.updateLRT(mContext,
                                                appRoom.get_id(),
                                                lastReadTime);

                                    }
                                }), "AvidBaseFragment");
    }

    /**
     * After each edit that leaves text in the box, sends one typing message, then blocks further
     * sends until a runnable 2500 ms later clears the flag. For example, continuous typing from 0
     * ms sends at 0 ms and again on the first keystroke after 2500 ms; clearing the box sends
     * nothing.
     */
    private void setOnTextChangeListener() {

        etChatBox.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                if (!isTypingStartMessageSent && s.length() > 0) {
                    isTypingStartMessageSent = true;
                    publishTypingMessage();
                    mTypingHandler.removeCallbacksAndMessages(TYPING_START);
                    mTypingHandler.postAtTime(new Runnable() {
                        @Override
                        public void run() {
                            isTypingStartMessageSent = false;

                        }
                    }, TYPING_START, SystemClock.uptimeMillis() + 2500);
                }

            }
        });
    }

    /**
     * Builds a typing room message and publishes it on this room's channel through
     * publishStartTyping; results are only logged.
     */
    private void publishTypingMessage() {
        RoomMessage message = RoomMessageFactory.getTypingRoomMessage(
                appRoom.get_id(), myProfile.get_id());

        MessagePublisher.getInstance(getActivity()).publishStartTyping(
                appRoom.get_id(), new PublishNotifier() {
                    @Override
                    public void handleSuccessMessage(long time) {

                        Logger.DEBUG("AvidBaseFragment",
                                "typing message sent at- " + time, null);
                    }

                    @Override
                    public void handleErrorMessage(String error) {

                        Logger.ERROR("AvidBaseFragment",
                                "typing message error  " + error, null);

                    }
                }, message);
    }

    /**
     * Publishes a sticker key from showSmile as a sticker room message followed by the
     * user-channel notice; a null key sends nothing.
     */
    protected void publishSticker(String resIdkey) {

        if (resIdkey != null) {
            RoomMessage message = RoomMessageFactory.getStickerRoomMessage(
                    appRoom.get_id(), myProfile.get_id(), resIdkey);
            MessagePublisher.getInstance(getActivity()).publishMsg(message,
                    appRoom.getUserId(), new PublishNotifier() {

                        @Override
                        public void handleSuccessMessage(long time) {

                            Logger.DEBUG("AvidBaseFragment",
                                    "room message sent at- " + time, null);
                        }

                        @Override
                        public void handleErrorMessage(String error) {

                            Logger.ERROR("AvidBaseFragment",
                                    "room message error  " + error, null);

                        }
                    }, appRoom.getIsBlockByHim());
            handleListScrolling();

            UserMessage userMessage = UserMessageFactory.getTextUserMessage(
                    appRoom.get_id(), myProfile.get_id());

            MessagePublisher.getInstance(getActivity()).publishUserChannelMsg(
                    appRoom.getUserId(), userMessage, new PublishNotifier() {

                        @Override
                        public void handleSuccessMessage(long time) {

                            Logger.DEBUG("AvidBaseFragment",
                                    "User message sent at- " + time, null);
                        }

                        @Override
                        public void handleErrorMessage(String error) {

                            Logger.ERROR("AvidBaseFragment",
                                    "User message error  " + error, null);

                        }
                    });
        }

    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    /**
     * Sets showBottomBar when the last adapter row is visible and its bottom edge fits inside the
     * list. For example, 20 rows with rows 15 to 19 visible and the last child's bottom at 780 in
     * an 800-pixel list give true, while a bottom at 820 gives false. With no visible rows it is
     * true.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {

        int listHeight = view.getHeight();

        if (visibleItemCount > 0) {
            int bottomPos = view.getChildAt(visibleItemCount - 1).getBottom();

            showBottomBar = ((firstVisibleItem + visibleItemCount) == totalItemCount && listHeight >= bottomPos) ? true
                    : false;

        } else {
            showBottomBar = true;
        }

    }

    /**
     * Shows a profile in the drawer container. When the profile fragment is already visible, it is
     * refreshed with the friend profile from UserDao and animated up; otherwise a new fragment
     * sized to the drawer's parent height replaces the container's content with the up animation.
     */
    public void openDrawer(Profile profile) {
        hideSoftKeyboard();
        if (userProflieFragment != null && userProflieFragment.isVisible()) {
            Profile friendProfile = UserDao.getFriendProfile(getActivity(),
                    profile.get_id());
            userProflieFragment.setProfile(friendProfile);
            userProflieFragment.setUserDrawerData();
            userProflieFragment.setScrollTrue();
            userProflieFragment.animateUp(true);
        } else {
            final View frameLayout = view
                    .findViewById(R.id.fragment_browse_user_drawer);
            // The height is read when the drawer opens, so the container's parent has to be laid
            // out by then for a non-zero value.
            final int parentHeight = ((View) frameLayout.getParent())
                    .getHeight();
            FragmentTransaction trans = fm.beginTransaction();
            userProflieFragment = getUserProfileFragment(profile, parentHeight,
                    parentHeight);
            int containerId = R.id.fragment_browse_user_drawer;
            trans.setCustomAnimations(R.anim.animation_up, 0, 0, 0);

            String PROFILE_FRAGMENT_TAG = "userProfile";
            trans.replace(containerId, userProflieFragment,
                    PROFILE_FRAGMENT_TAG);
            trans.commit();

            // These setters follow commit(), which only schedules the transaction, so they act on
            // the fragment object before it is attached and make this fragment its parent.
            userProflieFragment.isHalfAnimationRequired(false);
            userProflieFragment.setMyState(2);
            userProflieFragment.setParent(ChatMessageFragment.this);

        }

    }

    /**
     * Builds the profile fragment through the base class's factory, passing the same height for
     * both height arguments together with a state listener whose callback has an empty body.
     */
    private UserProfileFragment getUserProfileFragment(Profile profile,
                                                       int parentHeight, int height) {

        StateChangeListenerIHelper userProfileInterfacce = new StateChangeListenerIHelper() {

            @Override
            public void stateChanged(int state) {

            }

        };
        return getUserProfileFragmentInstance(userProfileInterfacce,
                profile.get_id(), parentHeight, height, false);
    }

    /**
     * Called by the retry dialog's OK option; publishes again the row saved by the last item click
     * through publishFailedMsg with the current block-by-him flag. Results are only logged.
     */
    @Override
    public void onOptionOkListener() {

        MessagePublisher.getInstance(mContext).publishFailedMsg(mRoomMessage, appRoom.getUserId(), new PublishNotifier() {

            @Override
            public void handleSuccessMessage(long time) {

                Logger.DEBUG("AvidBaseFragment",
                        "room message sent at- " + time, null);
            }

            @Override
            public void handleErrorMessage(String error) {

                Logger.ERROR("AvidBaseFragment",
                        "room message error  " + error, null);

            }
        }, appRoom.getIsBlockByHim());

    }


}
