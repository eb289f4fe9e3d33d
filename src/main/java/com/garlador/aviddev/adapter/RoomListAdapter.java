/*
 * Shows the user's chat rooms, one row per room read from a cursor, each row describing the room's
 * last message and the other user's status. Rows are built in newView, filled in bindView through
 * setData, and wired to click and touch listeners that share the adapter's swipe state. A short
 * horizontal swipe on a row opens either a call-and-actions panel (right) or a delete panel
 * (left). A tap opens the room's chat. The delete, favourite, wink and call actions then go
 * through the REST client, local DAOs and utility classes. Swipe state (isSwipeActive,
 * swipe_holder, xDownInSwipe) lives on the adapter, not on each row, so one gesture's values are
 * read by the next gesture on any row.
 */
package com.garlador.aviddev.adapter;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.widget.CursorAdapter;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garlador.aviddev.R;
import com.garlador.aviddev.activity.AvidFragmentBaseActivity;
import com.garlador.aviddev.activity.VideoCallActivity;
import com.garlador.aviddev.api.output.ErrorObject;
import com.garlador.aviddev.channel.ChannelSubscriber;
import com.garlador.aviddev.db.dao.AppRoomDao;
import com.garlador.aviddev.db.dao.RoomMessageDao;
import com.garlador.aviddev.db.dao.UserDao;
import com.garlador.aviddev.db.model.AppRoom;
import com.garlador.aviddev.db.model.Profile;
import com.garlador.aviddev.db.model.RoomMessage;
import com.garlador.aviddev.fragment.AvidBaseFragment;
import com.garlador.aviddev.fragment.RoomFragment;
import com.garlador.aviddev.fragment.helper.BlockedUserIHelper;
import com.garlador.aviddev.httpClient.AppRequestBuilder;
import com.garlador.aviddev.httpClient.AppResponseListener;
import com.garlador.aviddev.httpClient.AppRestClient;
import com.garlador.aviddev.intrface.OnHotIconClick;
import com.garlador.aviddev.model.MessageType;
import com.garlador.aviddev.notifier.BroadCastManager;
import com.garlador.aviddev.roundedimageview.RoundedAppImageView;
import com.garlador.aviddev.subfragment.ConfirmDeleteRoomListFragment;
import com.garlador.aviddev.subfragment.ConfirmFlameToggleFragment;
import com.garlador.aviddev.util.AppUtil;
import com.garlador.aviddev.util.CallUtil;
import com.garlador.aviddev.util.DBUtil;
import com.garlador.aviddev.util.FavUtil;
import com.garlador.aviddev.util.Logger;
import com.garlador.aviddev.util.PreferenceKeeper;
import com.garlador.aviddev.util.ViewUtil;
import com.garlador.aviddev.util.WinkUtil;
import com.garlador.aviddev.view.AppImageView;

/**
 * Cursor-backed list adapter whose rows are recycled by the framework, so bindView must reset
 * every view and listener it relies on rather than assume a fresh row.
 */
public class RoomListAdapter extends CursorAdapter {
    private static final String TAG = RoomListAdapter.class.getSimpleName();
    /**
     * Used both as the Context for resources and as the host for fragment replacement, toasts,
     * progress bars and starting the call screen.
     */
    private final AvidFragmentBaseActivity activity;
    private final LayoutInflater inflater;
    private final Typeface mNormalTypeface;
    private final Typeface mItalicTypeface;
    private final PreferenceKeeper prefs;
    private final RoomFragment fragment;
    /**
     * Container outside the rows; tapping it closes whichever row panel was opened last.
     */
    final RelativeLayout ll_chat_user_root;
    /**
     * True while a swipe panel is open; a later tap on any row only clears this flag instead of
     * opening the chat, so the first tap after a swipe just dismisses.
     */
    private boolean isSwipeActive;
    /**
     * Holder of the row touched most recently; closeSwipeView hides its panels, which is how one
     * row's open panel is closed when another row is released.
     */
    private ViewHolder swipe_holder;
    /**
     * X coordinate saved on ACTION_DOWN and read on ACTION_UP to get the swipe distance; shared by
     * every row because only one touch is tracked at a time.
     */
    private int xDownInSwipe;

    private OnHotIconClick mOnHotIconClick;



    /**
     * Loads both typefaces once here so each bind only switches between the cached instances.
     */
    public RoomListAdapter(AvidFragmentBaseActivity activity, RoomFragment fragment, RelativeLayout ll_chat_user_root) {
        // Starts with no cursor, so the list is empty until a cursor is supplied; the third
        // argument is CursorAdapter's auto-requery flag.
        super(activity, null, true);
        this.activity = activity;
        this.inflater = LayoutInflater.from(activity);
        mNormalTypeface = Typeface.createFromAsset(activity.getAssets(), "fonts/GlyphaLTStd.otf");
        mItalicTypeface = Typeface.createFromAsset(activity.getAssets(), "fonts/GlyphaLTStd-Oblique.otf");
        prefs = PreferenceKeeper.getInstance();
        this.fragment = fragment;
        this.ll_chat_user_root = ll_chat_user_root;
    }


    /**
     * Called by CursorAdapter when no recycled row is available; the row's child views are looked
     * up once and cached in a ViewHolder.
     */
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {

        View vi = inflater.inflate(R.layout.layout_chat_list_custome, null);
        ViewHolder holder = new ViewHolder();

        holder.rl_chat_list_root = (RelativeLayout) vi.findViewById(R.id.rl_chat_list_root);
        holder.iv_chat_list_user_image = (RoundedAppImageView) vi.findViewById(R.id.iv_chat_list_user_image);
        holder.iv_chat_list_user_border = (ImageView) vi.findViewById(R.id.iv_chat_list_user_border);
        holder.iv_chat_list_user_icon = (ImageView) vi.findViewById(R.id.iv_chat_list_user_icon);
        holder.tv_chat_list_user_name = (TextView) vi.findViewById(R.id.tv_chat_list_user_name);
        holder.tv_chat_list_user_you = (TextView) vi.findViewById(R.id.tv_chat_list_user_you);
        holder.tv_chat_list_user_message = (TextView) vi.findViewById(R.id.tv_chat_list_user_message);
        holder.tv_chat_list_message_time = (TextView) vi.findViewById(R.id.tv_chat_list_message_time);

        // The wink image field is bound to the layout's wink-or-missed-call view, which setData
        // also reuses for call, sticker, audio and self-destruct icons.
        holder.iv_chat_list_wink_message_image = (ImageView) vi.findViewById(R.id.iv_chat_list_wink_miss_call_image);


        holder.rl_chat_list_upload_image_video = (RelativeLayout) vi.findViewById(R.id.rl_chat_list_upload_image_video);
        holder.iv_chat_list_upload_image_video = (AppImageView) vi.findViewById(R.id.iv_chat_list_upload_image_video);
        holder.iv_chat_list_play_btn = (ImageView) vi.findViewById(R.id.iv_chat_list_play_btn);

        holder.ll_chat_list_remove_list = (LinearLayout) vi.findViewById(R.id.ll_chat_list_remove_list);
        holder.iv_chat_list_remove_image = (ImageView) vi.findViewById(R.id.iv_chat_list_remove_image);

        holder.iv_chat_list_blue_circle = (ImageView) vi.findViewById(R.id.iv_chat_list_blue_circle);

        /* Chat View user image on Swipe right*/
        holder.ll_chat_list_calling_swipe = (LinearLayout) vi.findViewById(R.id.ll_chat_list_calling_swipe);
        holder.ll_chat_list_remove_list = (LinearLayout) vi.findViewById(R.id.ll_chat_list_remove_list);
        holder.iv_chat_view_user_image_swipe = (ImageView) vi.findViewById(R.id.iv_chat_view_user_image_swipe);
        holder.iv_chat_view_user_icon_swipe = (AppImageView) vi.findViewById(R.id.iv_chat_view_user_icon_swipe);
        holder.iv_chat_swipe_favourate = (ImageView) vi.findViewById(R.id.iv_chat_swipe_favourate);
        holder.iv_chat_swipe_friends = (ImageView) vi.findViewById(R.id.iv_chat_swipe_friends);
        holder.iv_chat_swipe_winks = (ImageView) vi.findViewById(R.id.iv_chat_swipe_winks);
        holder.iv_chat_swipe_phone_call = (ImageView) vi.findViewById(R.id.iv_chat_swipe_phone_call);
        holder.iv_chat_swipe_audio_video_call = (ImageView) vi.findViewById(R.id.iv_chat_swipe_audio_video_call);


        // The holder stored as the tag is what bindView reads back for every later bind of this
        // row.
        vi.setTag(holder);
        return vi;
    }


    /**
     * Called for each visible position, including recycled rows; reads the room at the cursor's
     * current position and rebinds data and all listeners to that room.
     */
    @Override
    public void bindView(final View view, Context context, Cursor cursor) {

        final ViewHolder holder = (ViewHolder) view.getTag();

        // Builds the room from the cursor's current row; when it returns null the view is left
        // exactly as its previous bind left it.
        final AppRoom room = DBUtil.getRoomListData(cursor);
        // Cursor position captured now, because the listeners created below outlive this call
        // while the cursor keeps moving.
        final int pos = cursor.getPosition();//get current position


        if (room != null) {
            // The friend profile may be null; the click and swipe handlers below check it.
            final Profile friendProfile = UserDao.getFriendProfile(context, room.getUserProfile().get_id());

            setData(room, holder, friendProfile);


            // When the user has turned delete confirmation on, a confirm fragment is shown first
            // and deletes only on its tick; otherwise the room is deleted at once.
            holder.iv_chat_list_remove_image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (prefs.isDeleteRoomListConfirmationRequired()) {
                        setOpenFragment(holder, room);
                    } else {
                        deleteThread(holder, room);
                    }
                }
            });

            // Rebound on every bind, so the listener from the most recent bind is the one in
            // effect; it closes the last opened panel and clears the swipe flag.
            ll_chat_user_root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    isSwipeActive = false;
                    closeSwipeView(v, swipe_holder);
                }
            });

            // Tapping the avatar opens the profile drawer only for a known profile that is not
            // marked deactivated.
            holder.iv_chat_list_user_image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (friendProfile != null && !Boolean.TRUE.equals(friendProfile.getIsDeactivate()))
                        fragment.openDrawer(friendProfile);
                }

            });

            // One MyListenerOnClick per action icon, each holding this bind's holder, room and
            // profile; the listener picks the action by the clicked view's id.
            holder.iv_chat_swipe_favourate.setOnClickListener(new MyListenerOnClick(holder, room, pos, friendProfile));

            holder.iv_chat_swipe_friends.setOnClickListener(new MyListenerOnClick(holder, room, pos, friendProfile));

            holder.iv_chat_swipe_winks.setOnClickListener(new MyListenerOnClick(holder, room, pos, friendProfile));

            holder.iv_chat_swipe_phone_call.setOnClickListener(new MyListenerOnClick(holder, room, pos, friendProfile));

            holder.iv_chat_swipe_audio_video_call.setOnClickListener(new MyListenerOnClick(holder, room, pos, friendProfile));

            // The same touch logic is attached to both panels and the row body, so a swipe or tap
            // is measured wherever the finger lands on the row.
            holder.ll_chat_list_calling_swipe.setOnTouchListener(new MyListenerOnTouch(holder, room, pos, friendProfile));

            holder.ll_chat_list_remove_list.setOnTouchListener(new MyListenerOnTouch(holder, room, pos, friendProfile));

            holder.rl_chat_list_root.setOnTouchListener(new MyListenerOnTouch(holder, room, pos, friendProfile));


        }

    }

    /**
     * Fills one row from the room's last message and the friend's profile; visibility, text and
     * images are all set explicitly because the row may still show another room's content.
     */
    private void setData(AppRoom room, ViewHolder holder, Profile friendProfile) {

        // Cleared first so a recycled row never shows the previous room's wink, call or sticker
        // icon.
        holder.iv_chat_list_wink_message_image.setImageBitmap(null);

        RoomMessage mRoomMessage = room.getLastMessage();

        // Without a last message or a stored profile the rest of the row is not touched, so name,
        // avatar and text keep the values of the previous bind.
        if (mRoomMessage != null && friendProfile != null) {
            String url = ViewUtil.getUrl(holder.iv_chat_list_user_image, friendProfile.getPrimaryMedia());
            // A deactivated profile does not load the profile's own media; the avatar gets a fixed
            // address with the user image as the second argument and null as the third.
            if (!Boolean.TRUE.equals(friendProfile.getIsDeactivate())) {
                holder.iv_chat_list_user_image.setImageUrl(url,
                        R.drawable.user_image,
                        R.drawable.user_image);

            } else {
                holder.iv_chat_list_user_image.setImageUrl("https://encrypted-tbn2.gstatic.asdds",
                        R.drawable.user_image,
                        null);
            }
            // Border colour reflects live presence from the channel subscriber at bind time; it
            // changes only when the row is bound again.
            if (ChannelSubscriber.getInstance(mContext).isUserOnline(friendProfile.get_id())) {
                holder.iv_chat_list_user_image.setBorderColor(mContext.getResources().getColor(R.color.green_online));
            } else {
                holder.iv_chat_list_user_image.setBorderColor(mContext.getResources().getColor(R.color.grey_offilne));

            }

            holder.iv_chat_list_user_icon.setVisibility(View.VISIBLE);

            // Only one status icon is shown, chosen in priority order do-not-disturb, then hot,
            // then favourite; a null flag counts as false, and with none set the icon is hidden
            // but still takes its space.
            if (friendProfile.getDnd() != null && friendProfile.getDnd()) {
                holder.iv_chat_list_user_icon.setImageResource(R.drawable.collapse_ic);
            } else if (friendProfile.getHot() != null && friendProfile.getHot()) {
                holder.iv_chat_list_user_icon.setImageResource(R.drawable.hot_ic);
            } else if (friendProfile.getIsFav() != null && friendProfile.getIsFav()) {
                holder.iv_chat_list_user_icon.setImageResource(R.drawable.star_ic);
            } else {
                holder.iv_chat_list_user_icon.setVisibility(View.INVISIBLE);
            }

            holder.tv_chat_list_user_name.setText(friendProfile.getName());


            // The stored time is divided by 10000 before formatting, so a stored value of
            // 16000000000000000 reaches converdatetime as 1600000000000.
            holder.tv_chat_list_message_time.setText(AppUtil.converdatetime(mRoomMessage.getTime() / 10000));

            // Prefix for text messages: "You: " when this user sent it, else the friend's first
            // name, for example a friend named "Ana Lee" gives "Ana: " if getUserFirstName returns
            // the first word.
            if (mRoomMessage.getIsSender()) {
                holder.tv_chat_list_user_you.setText("You: ");
            } else
                holder.tv_chat_list_user_you.setText(AppUtil.getUserFirstName(friendProfile.getName()) + ": ");
            // Hidden by default; only the video branch below shows it again.
            holder.iv_chat_list_play_btn.setVisibility(View.INVISIBLE);


            // The unread dot depends only on the last message's read flag; GONE lets the layout
            // reclaim its space.
            if (mRoomMessage.getIsRead() == false) {
                holder.iv_chat_list_blue_circle.setVisibility(View.VISIBLE);
            } else
                holder.iv_chat_list_blue_circle.setVisibility(View.GONE);


            // Defaults for every type: prefix hidden and italic message text; only the TEXT case
            // restores the normal face and shows the prefix.
            holder.tv_chat_list_user_you.setVisibility(View.GONE);
            holder.tv_chat_list_user_message.setTypeface(mItalicTypeface);

            // Three groups: plain text, icon-style events (winks, calls, stickers, busy), and
            // media (video, audio, image); any other type leaves the defaults set above.
            switch (AppUtil.getMessageType(mRoomMessage.getType())) {
                case TEXT:
                    holder.tv_chat_list_user_message.setTypeface(mNormalTypeface, Typeface.NORMAL);
                    holder.tv_chat_list_user_you.setVisibility(View.VISIBLE);
                    holder.iv_chat_list_wink_message_image.setVisibility(View.GONE);
                    holder.rl_chat_list_upload_image_video.setVisibility(View.GONE);

                    holder.tv_chat_list_user_message.setText(mRoomMessage.getMsg());
                    break;

                // All these types share one layout: thumbnail panel hidden, icon view shown; the
                // type-specific checks below choose the icon and message string.
                case WINK:
                case WINK_FROM_WINK_GAME:
                case MISS_CALL:
                case AUDIO_MISS_CALL:
                case AUDIO_RECV_CALL:
                case VIDEO_MISS_CALL:
                case VIDEO_RECV_CALL:
                case STICKER:
                case CALL_BUSY:
                    holder.rl_chat_list_upload_image_video.setVisibility(View.GONE);
                    holder.iv_chat_list_wink_message_image.setVisibility(View.VISIBLE);
                    // Both wink sources get the same smile icon and text; the string differs only
                    // by whether this user sent the wink.
                    if (AppUtil.getMessageType(mRoomMessage.getType()) == MessageType.WINK
                            || AppUtil.getMessageType(mRoomMessage.getType()) == MessageType.WINK_FROM_WINK_GAME) {

                        holder.iv_chat_list_wink_message_image.setImageResource(R.drawable.messages_smile_ic);
                        if (mRoomMessage.getIsSender()) {
                            holder.tv_chat_list_user_message.setText(this.activity.getString(R.string.wink_sender, AppUtil.getUserFirstName(friendProfile.getName())));
                        } else {
                            holder.tv_chat_list_user_message.setText(this.activity.getString(R.string.wink_receiver, AppUtil.getUserFirstName(friendProfile.getName())));
                        }
                    }// handle wink sender and reciever side messages

                    // A sticker's icon comes from a drawable whose name is the message text plus
                    // "_small", for example a message "heart" looks up "heart_small" through the
                    // activity.
                    if (AppUtil.getMessageType(mRoomMessage.getType()) == MessageType.STICKER) {
                        holder.iv_chat_list_wink_message_image.setVisibility(View.VISIBLE);
                        if (activity != null) {
                            String resName = mRoomMessage.getMsg() + "_small";
                            int id = activity.getResId(resName);
                            holder.iv_chat_list_wink_message_image.setImageResource(id);

                        }

                        if (mRoomMessage.getIsSender()) {
                            holder.tv_chat_list_user_message.setText(this.activity.getString(R.string.sticker_sender, AppUtil.getUserFirstName(friendProfile.getName())));
                        } else {
                            holder.tv_chat_list_user_message.setText(this.activity.getString(R.string.sticker_receiver, AppUtil.getUserFirstName(friendProfile.getName())));
                        }
                    } else if (AppUtil.getMessageType(mRoomMessage.getType()) == MessageType.AUDIO_MISS_CALL) {
                        holder.iv_chat_list_wink_message_image.setImageResource(R.drawable.phone_chat_ic);

                        if (mRoomMessage.getIsSender()) {
                            // Caller side of a missed audio call: no ender means the call timed
                            // out; an ender equal to the sender means the caller hung up; any
                            // other ender means the receiver did.
                            if (mRoomMessage.getEnder() == null) {
                                holder.tv_chat_list_user_message.setText(this.activity.getString(R.string.timeout_audio_call_sender, AppUtil.getUserFirstName(friendProfile.getName())));
                            } else if (mRoomMessage.getEnder().equals(mRoomMessage.getFrm())) {
                                holder.tv_chat_list_user_message.setText(this.activity.getString(R.string.msg_at_caller_audio_call_disconnected_by_sender, AppUtil.getUserFirstName(friendProfile.getName())));
                            } else {
                                holder.tv_chat_list_user_message.setText(this.activity.getString(R.string.msg_at_caller_audio_call_disconnected_by_receiver, AppUtil.getUserFirstName(friendProfile.getName())));
                            }
                        } else {
                            // Receiver side has only two outcomes: ended by the sender, or
                            // otherwise (including a null ender) ended by the receiver.
                            if (mRoomMessage.getEnder() != null && mRoomMessage.getEnder().equals(mRoomMessage.getFrm())) {
                                holder.tv_chat_list_user_message.setText(this.activity.getString(R.string.msg_at_receiver_audio_call_disconnected_by_sender, AppUtil.getUserFirstName(friendProfile.getName())));
                            } else {
                                holder.tv_chat_list_user_message.setText(this.activity.getString(R.string.msg_at_receiver_audio_call_disconnected_by_receiver, AppUtil.getUserFirstName(friendProfile.getName())));
                            }
                        }

                    } else
                        // handle the audio call between sender and reciever
                        if (AppUtil.getMessageType(mRoomMessage.getType()) == MessageType.AUDIO_RECV_CALL) {
                        holder.iv_chat_list_wink_message_image.setImageResource(R.drawable.phone_chat_ic);

                        if (mRoomMessage.getIsSender()) {
                            // Answered calls show their duration as formatted by getCallDuration
                            // instead of the friend's name.
                            holder.tv_chat_list_user_message.setText(this.activity.getString(R.string.outgoing_audio_call, AppUtil.getCallDuration(mRoomMessage.getDuration())));
                        } else {
                            holder.tv_chat_list_user_message.setText(this.activity.getString(R.string.incoming_audio_call, AppUtil.getCallDuration(mRoomMessage.getDuration())));
                        }


                    } else
                        // handle video call between sender and reciever
                        if (AppUtil.getMessageType(mRoomMessage.getType()) == MessageType.VIDEO_MISS_CALL) {
                        // Video missed calls follow the same ender rules as audio ones, with video
                        // strings and the video icon.
                        holder.iv_chat_list_wink_message_image.setImageResource(R.drawable.video_chat_ic);

                        if (mRoomMessage.getIsSender()) {
                            if (mRoomMessage.getEnder() == null) {
                                holder.tv_chat_list_user_message.setText(this.activity.getString(R.string.timeout_video_call_sender, AppUtil.getUserFirstName(friendProfile.getName())));
                            } else if (mRoomMessage.getEnder().equals(mRoomMessage.getFrm())) {
                                holder.tv_chat_list_user_message.setText(this.activity.getString(R.string.msg_at_caller_video_call_disconnected_by_sender, AppUtil.getUserFirstName(friendProfile.getName())));
                            } else {
                                holder.tv_chat_list_user_message.setText(this.activity.getString(R.string.msg_at_caller_video_call_disconnected_by_receiver, AppUtil.getUserFirstName(friendProfile.getName())));
                            }

                        } else {
                            if (mRoomMessage.getEnder() != null && mRoomMessage.getEnder().equals(mRoomMessage.getFrm())) {
                                holder.tv_chat_list_user_message.setText(this.activity.getString(R.string.msg_at_receiver_video_call_disconnected_by_sender, AppUtil.getUserFirstName(friendProfile.getName())));
                            } else {
                                holder.tv_chat_list_user_message.setText(this.activity.getString(R.string.msg_at_receiver_video_call_disconnected_by_receiver, AppUtil.getUserFirstName(friendProfile.getName())));
                            }
                        }
                    } else
                        // handle received video call between sender and reciever
                        if (AppUtil.getMessageType(mRoomMessage.getType()) == MessageType.VIDEO_RECV_CALL) {
                        holder.iv_chat_list_wink_message_image.setImageResource(R.drawable.video_chat_ic);

                        if (mRoomMessage.getIsSender()) {
                            holder.tv_chat_list_user_message.setText(this.activity.getString(R.string.outgoing_video_call, AppUtil.getCallDuration(mRoomMessage.getDuration())));
                        } else {
                            holder.tv_chat_list_user_message.setText(this.activity.getString(R.string.incoming_video_call, AppUtil.getCallDuration(mRoomMessage.getDuration())));
                        }
                    } else {
                        if (AppUtil.getMessageType(mRoomMessage.getType()) == MessageType.CALL_BUSY) {
                            holder.iv_chat_list_wink_message_image.setImageResource(R.drawable.phone_chat_ic);
                            if (mRoomMessage.getIsSender()) {
                                holder.tv_chat_list_user_message.setText(this.activity.getString(R.string.busy_call_sender, AppUtil.getUserFirstName(friendProfile.getName())));
                            } else {
                                holder.tv_chat_list_user_message.setText(this.activity.getString(R.string.busy_call_receiver, AppUtil.getUserFirstName(friendProfile.getName())));
                            }
                        } else if (AppUtil.getMessageType(mRoomMessage.getType()) == MessageType.MISS_CALL) {
                            // A plain missed call reuses the audio timeout and audio "disconnected
                            // by sender" strings.
                            holder.iv_chat_list_wink_message_image.setImageResource(R.drawable.phone_chat_ic);
                            if (mRoomMessage.getIsSender()) {
                                holder.tv_chat_list_user_message.setText(this.activity.getString(R.string.timeout_audio_call_sender, AppUtil.getUserFirstName(friendProfile.getName())));
                            } else {
                                holder.tv_chat_list_user_message.setText(this.activity.getString(R.string.msg_at_receiver_audio_call_disconnected_by_sender, AppUtil.getUserFirstName(friendProfile.getName())));
                            }
                        }
                    }
                    Logger.INFO("CHAT", "MISS");
                    break;

                // Media messages default to the thumbnail panel; self-destruct media and audio
                // switch back to the icon view.
                case VIDEO:
                case AUDIO:
                case IMG:

                    holder.iv_chat_list_wink_message_image.setVisibility(View.GONE);
                    holder.rl_chat_list_upload_image_video.setVisibility(View.VISIBLE);

                    if (AppUtil.getMessageType(mRoomMessage.getType()) == MessageType.VIDEO) {
                        holder.iv_chat_list_play_btn.setVisibility(View.VISIBLE);
                        // An isSD of null or 0 is an ordinary video with a thumbnail and play
                        // button; any other value swaps in the timer icon and self-destruct text.
                        if (mRoomMessage.getMedia().getIsSD() == null || mRoomMessage.getMedia().getIsSD() == 0) {
                            if (mRoomMessage.getIsSender()) {
                                holder.tv_chat_list_user_message.setText(Html.fromHtml(activity.getResources().getString(R.string.video_msg_text_sender)));
                            } else {
                                holder.tv_chat_list_user_message.setText(Html.fromHtml(activity.getResources().getString(R.string.video_msg_text_receiver, AppUtil.getUserFirstName(friendProfile.getName()))));
                            }
                        } else {
                            holder.rl_chat_list_upload_image_video.setVisibility(View.GONE);
                            holder.iv_chat_list_wink_message_image.setVisibility(View.VISIBLE);
                            holder.iv_chat_list_wink_message_image.setImageResource(R.drawable.time_count_1080);

                            if (mRoomMessage.getIsSender()) {
                                holder.tv_chat_list_user_message.setText(Html.fromHtml(activity.getResources().getString(R.string.self_distruct_video_sender)));
                            } else {
                                holder.tv_chat_list_user_message.setText(Html.fromHtml(activity.getResources().getString(R.string.self_distruct_video_receiver, AppUtil.getUserFirstName(friendProfile.getName()))));
                            }
                        }
                    } else if (AppUtil.getMessageType(mRoomMessage.getType()) == MessageType.AUDIO) {

                        // Audio never uses the thumbnail panel, so the play icon in the icon view
                        // stands in for it.
                        holder.iv_chat_list_wink_message_image.setVisibility(View.VISIBLE);
                        holder.rl_chat_list_upload_image_video.setVisibility(View.GONE);
                        holder.iv_chat_list_wink_message_image.setImageResource(R.drawable.auto_message_play_ic);

                        if (mRoomMessage.getIsSender()) {
                            holder.tv_chat_list_user_message.setText(Html.fromHtml(activity.getResources().getString(R.string.audio_msg_text_sender)));
                        } else {
                            holder.tv_chat_list_user_message.setText(Html.fromHtml(activity.getResources().getString(R.string.audio_msg_text_receiver, AppUtil.getUserFirstName(friendProfile.getName()))));
                        }


                    } else {
                        // Anything reaching this branch is an image; it follows the same isSD rule
                        // as video.
                        if (mRoomMessage.getMedia().getIsSD() == null || mRoomMessage.getMedia().getIsSD() == 0) {


                            if (mRoomMessage.getIsSender()) {
                                holder.tv_chat_list_user_message.setText(Html.fromHtml(activity.getResources().getString(R.string.image_msg_text_sender)));
                            } else {
                                holder.tv_chat_list_user_message.setText(Html.fromHtml(activity.getResources().getString(R.string.image_msg_text_receiver, AppUtil.getUserFirstName(friendProfile.getName()))));
                            }
                        } else {
                            holder.rl_chat_list_upload_image_video.setVisibility(View.GONE);
                            holder.iv_chat_list_wink_message_image.setVisibility(View.VISIBLE);
                            holder.iv_chat_list_wink_message_image.setImageResource(R.drawable.time_count_1080);

                            if (mRoomMessage.getIsSender()) {
                                holder.tv_chat_list_user_message.setText(Html.fromHtml(activity.getResources().getString(R.string.self_distruct_image_sender)));
                            } else {
                                holder.tv_chat_list_user_message.setText(Html.fromHtml(activity.getResources().getString(R.string.self_distruct_image_receiver, AppUtil.getUserFirstName(friendProfile.getName()))));
                            }
                        }
                    }


                    // The thumbnail URL is loaded for video and image even when the panel was
                    // hidden for self-destruct media; audio has no thumbnail to load.
                    if (friendProfile != null && AppUtil.getMessageType(mRoomMessage.getType()) != MessageType.AUDIO) {
                        holder.iv_chat_list_upload_image_video.setImageUrl(ViewUtil.getUrl(holder.iv_chat_list_upload_image_video, mRoomMessage.getMedia()),
                                R.drawable.user_image,
                                R.drawable.user_image);
                    }


                    break;

                default:
                    break;
            }

        }
    }



    //delete room chat room
    private void deleteThread(final ViewHolder holder, final AppRoom room) {
        // The progress bar is hidden again on both the success and error paths.
        this.activity.showProgressBarApiBase(TAG);
        AppRestClient.getClient().sendRequest(AppRequestBuilder.deleteRoom(
                room.get_id(), new AppResponseListener<String>(String.class, null) {
                    @Override
                    public void onError(ErrorObject error) {
                        // On failure the remove panel is made visible again so the user can retry.
                        AppUtil.showToast(activity, error.getErrorMessage());
                        holder.ll_chat_list_remove_list.setVisibility(View.VISIBLE);
                        activity.hideProgressBarApiBase();
                    }

                    @Override
                    public void onSuccess(String pubNubTime, Long serverTime) {

                        // After the server confirms, local messages for the room are removed and
                        // the room's last message and LCT updated with the time string from the
                        // response, before the panel is hidden.
                        RoomMessageDao.deleteAllMessagesUsingRoomId(
                                activity, room.get_id()
                        );
                        AppRoomDao.updateLastMessageAndLCT(
                                activity, room.get_id(), pubNubTime
                        );

                        holder.ll_chat_list_remove_list.setVisibility(View.GONE);
                        activity.hideProgressBarApiBase();
                        // Broadcast so other screens recompute the unread count now that this
                        // room's messages are gone.
                        BroadCastManager.getInstance().updateUnreadMsgCount(activity);

                    }
                }), TAG);

    }

    /**
     * Shows a delete confirmation fragment; its tick runs the same deleteThread as the
     * no-confirmation path and its cross only hides the remove panel.
     */
    private void setOpenFragment(final ViewHolder holder, final AppRoom room) {
        BlockedUserIHelper blockedUserIHelper = new BlockedUserIHelper() {


            @Override
            public void isTickClicked() {
                deleteThread(holder, room);
            }

            @Override
            public void isCrossClicked() {
                holder.ll_chat_list_remove_list.setVisibility(View.GONE);
            }
        };
        // The callback travels to the fragment as a Parcelable argument; index -1 and isSetting
        // false are passed along with it.
        Bundle args = new Bundle();
        args.putParcelable("OnBlockedUserListener", blockedUserIHelper);
        args.putInt("index", -1);
        args.putBoolean("isSetting", false);
        ConfirmDeleteRoomListFragment mConfirmDeleteRoomListFragment = new ConfirmDeleteRoomListFragment();
        mConfirmDeleteRoomListFragment.setArguments(args);
        activity.replaceFragment(R.id.activity_avid_base_no_footer, "CONFIRM_ROOM_LIST_DELETE_FRAGMENT", "S1", mConfirmDeleteRoomListFragment, R.anim.animation_up, R.anim.animation_down, R.anim.animation_up, R.anim.animation_down, true, false);
    }

    /**
     * Works only on the swipe_holder field, whatever arguments are passed, which is why callers
     * pass null; it hides both panels of the last touched row.
     */
    private void closeSwipeView(View v, ViewHolder holder) {
        if (swipe_holder != null) {
            swipe_holder.ll_chat_list_calling_swipe.setVisibility(View.INVISIBLE);
            swipe_holder.ll_chat_list_remove_list.setVisibility(View.INVISIBLE);
        }
    }



    /**
     * Turns a horizontal distance in pixels into an action. Values from -39 to 39 are a tap. Above
     * 100 the movement counts as a right swipe, and below -100 as a left swipe. Distances from 40
     * to 100 in either direction do nothing. For example, down at x=50 and up at x=180 gives 130,
     * a right swipe.
     */
    private void setSwipView(int diffX, final ViewHolder holder, final AppRoom room, final int pos, final Profile selectedProfile) {
        if (diffX < 40 && diffX > -40) {
            // A tap opens the room's chat only when no panel was open and the fragment reports the
            // user profile as active; if a panel was open the tap just clears the flag.
            if (!isSwipeActive) {
                if (fragment.isUserProfileActive()) {
                    activity.setPrePositionToChatMessageFragment(11);
                    activity.replaceFragment(R.id.base_fragment_body_layout, "CHAT_MESSAGE_FRAGMENT", "", AvidBaseFragment.getInstance().getChatMessageFragmentInstance(room.get_id()), 0, 0, 0, 0, true, false);
                    Logger.INFO("ROOM", "on down ");

                }
            } else if (isSwipeActive) {
                isSwipeActive = false;

            }

        } else if (diffX > 100) {
            // A right swipe first closes an open delete panel; only when that panel is not visible
            // does it open the call panel, and only from INVISIBLE, so a GONE panel is never
            // opened here.
            if (holder.ll_chat_list_remove_list.getVisibility() == View.VISIBLE) {
                holder.ll_chat_list_remove_list.setVisibility(View.INVISIBLE);
                isSwipeActive = false;
            } else {
                if (holder.ll_chat_list_calling_swipe.getVisibility() == View.INVISIBLE) {
                    holder.ll_chat_list_calling_swipe.setVisibility(View.VISIBLE);
                    swipeLR(holder.ll_chat_list_calling_swipe);
                    isSwipeActive = true;
                    // The favourite and wink icons are refreshed each time the panel opens,
                    // because the profile may have changed since the row was bound; without a
                    // stored profile both show as off.
                    FavUtil.manageFavIcon(selectedProfile != null ? selectedProfile.isFav : null, holder.iv_chat_swipe_favourate);
                    WinkUtil.manageWinkImage(selectedProfile != null && !AppUtil.isLastWinkedTimeExpired(selectedProfile.getLastWinkTime()), holder.iv_chat_swipe_winks);
                }
            }

        } else if (diffX < -100) {
            // Mirror of the right swipe: a left swipe closes an open call panel first, otherwise
            // it opens the delete panel if that panel is INVISIBLE.
            if (holder.ll_chat_list_calling_swipe.getVisibility() == View.VISIBLE) {
                holder.ll_chat_list_calling_swipe.setVisibility(View.INVISIBLE);
                isSwipeActive = false;
            } else {

                if (holder.ll_chat_list_remove_list.getVisibility() == View.INVISIBLE) {
                    swipeRL(holder.ll_chat_list_remove_list);
                    isSwipeActive = true;
                }
            }
        }

    }

    /**
     * Slides the panel in from the left over 200 ms, from one panel width to the left back to its
     * resting place; the caller makes it visible first.
     */
    private void swipeLR(final LinearLayout layout) {
        Logger.INFO("animate", "view animator");
        ValueAnimator animatePass = ObjectAnimator.ofFloat(layout, "translationX", -layout.getWidth(), 0);
        animatePass.setDuration(200);
        animatePass.start();
    }

    /**
     * Makes the panel visible and slides it in from the right over 200 ms.
     */
    private void swipeRL(final LinearLayout layout) {
        layout.setVisibility(View.VISIBLE);
        Logger.INFO("animate", "view animator");
        ValueAnimator animatePass = ObjectAnimator.ofFloat(layout, "translationX", layout.getWidth(), 0);
        animatePass.setDuration(200);
        animatePass.start();
    }

    /**
     * Maps a status code to an avatar border: 1 gives the green border, 0 and every other value
     * the grey one.
     */
    private int getLargeBorderResource(int type) {
        int borderRes;
        switch (type) {
            case 0:
                borderRes = R.drawable.grey_border;
                break;
            case 1:
                borderRes = R.drawable.green_border;
                break;
            default:
                borderRes = R.drawable.grey_border;
                break;
        }
        return borderRes;
    }


    /**
     * Closes the open panel, then for an active user starts the call screen in audio mode or,
     * under do-not-disturb, shows a toast and sends an audio request through CallUtil instead.
     */
    private void phone(String userId, boolean isDnd, boolean isDeleted) {
        closeSwipeView(null, null);

        // A deleted or unknown user gets no call, toast or request.
        if (!isDeleted) {

            if (!isDnd) {
                activity.startActivity(
                        VideoCallActivity.getIntentToLaunch(
                                activity, false, userId));
            } else {
                activity.showToast(activity.getString(R.string.dnd_message));
                // method to call for dnd
                CallUtil.callApiForChatMsg(activity, userId, "audio");

            }
        }
    }

    /**
     * Same flow as phone, but the call screen is launched with the video flag set and the
     * do-not-disturb request is sent as "video".
     */
    private void video(String userId, boolean isDnd, boolean isDeleted) {
        closeSwipeView(null, null);

        if (!isDeleted) {
            if (!isDnd) {
                activity.startActivity(
                        VideoCallActivity.getIntentToLaunch(
                                activity, true, userId));
            } else {
                activity.showToast(activity.getString(R.string.dnd_message));
                //method to call for dnd
                CallUtil.callApiForChatMsg(activity, userId, "video");

            }
        }

    }

    /**
     * Caches one row's child views so binding avoids repeated findViewById calls; created in
     * newView and read from the view's tag.
     */
    private class ViewHolder {
        public RelativeLayout rl_chat_list_root;
        public RoundedAppImageView iv_chat_list_user_image;
        public ImageView iv_chat_list_user_border;
        public ImageView iv_chat_list_user_icon;
        public TextView tv_chat_list_user_name;
        public TextView tv_chat_list_user_you;
        public TextView tv_chat_list_message_time;
        public TextView tv_chat_list_user_message;
        public RelativeLayout rl_chat_list_upload_image_video;
        public AppImageView iv_chat_list_upload_image_video;
        public ImageView iv_chat_list_play_btn;
        public ImageView iv_chat_list_wink_message_image;
        public ImageView iv_chat_list_remove_image;
        public LinearLayout ll_chat_list_remove_list;
        public ImageView iv_chat_list_blue_circle;


        /**
         * Views of the right-swipe panel holding the user and the favourite, friends, wink and
         * call actions.
         */
        public LinearLayout ll_chat_list_calling_swipe;
        public ImageView iv_chat_view_user_image_swipe;
        public AppImageView iv_chat_view_user_icon_swipe;
        public ImageView iv_chat_swipe_favourate;
        public ImageView iv_chat_swipe_friends;
        public ImageView iv_chat_swipe_winks;
        public ImageView iv_chat_swipe_phone_call;
        public ImageView iv_chat_swipe_audio_video_call;


    }

    /**
     * Measures the horizontal swipe between press and release and passes it to setSwipView along
     * with the room and profile captured at bind time.
     */
    private class MyListenerOnTouch implements View.OnTouchListener {
        final ViewHolder holder;
        final int pos;
        final AppRoom appRoom;
        final Profile selectedProfile;

        public MyListenerOnTouch(ViewHolder holder, AppRoom room, int pos, Profile selectedProfile) {
            this.holder = holder;
            this.pos = pos;
            this.appRoom = room;
            this.selectedProfile = selectedProfile;
        }

        @Override
        public boolean onTouch(final View v, MotionEvent event) {
            // Called for every event, so press and release on the row each count as a click.
            v.performClick();
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    xDownInSwipe = (int) event.getX();
                    break;
                case MotionEvent.ACTION_UP:
                    // The last touched row's panels are hidden before the new swipe is applied, so
                    // a panel on another row closes when this row is released.
                    closeSwipeView(v, swipe_holder);
                    setSwipView((int) (event.getX() - xDownInSwipe), holder, appRoom, pos, selectedProfile);
                    // Recorded after setSwipView so the next release or outside tap closes this
                    // row's panel.
                    swipe_holder = holder;
                    break;
            }
            // Returning true consumes the whole gesture, which is needed to receive ACTION_UP
            // after ACTION_DOWN.
            return true;
        }
    }

    /**
     * Handles the swipe panel's action icons for one bound row, dispatching on the clicked view's
     * id.
     */
    private class MyListenerOnClick implements View.OnClickListener {
        final ViewHolder holder;
        final int pos;
        final AppRoom appRoom;
        final Profile selectedUDProfile;

        public MyListenerOnClick(ViewHolder holder, AppRoom room, int pos, Profile selectedUDProfile) {
            this.holder = holder;
            this.pos = pos;
            this.appRoom = room;
            this.selectedUDProfile = selectedUDProfile;
        }

        @Override
        public void onClick(View v) {

            switch (v.getId()) {

                case R.id.iv_chat_swipe_favourate:
                    if (fragment.isUserProfileActive() && selectedUDProfile != null && !Boolean.TRUE.equals(selectedUDProfile.getIsDeactivate())) {

                        // New favourite state is the opposite of the stored one, with null treated
                        // as not favourite; for example null or false gives true.
                        boolean isFav = !(selectedUDProfile.isFav != null && selectedUDProfile.isFav);

                        // Only adding a favourite can ask for confirmation; removing one always
                        // updates the icon, the server and the cached profile at once.
                        if (isFav && PreferenceKeeper.getInstance().isFavoriteConfirmationRequired()) {
                            FavUtil.setFragmentOpen(isFav, selectedUDProfile, fragment, activity, holder.iv_chat_swipe_favourate);
                        } else {
                            // The icon and the profile field change before the server replies, and
                            // other screens are told through the broadcast that this user's state
                            // changed.
                            FavUtil.manageFavIcon(isFav, holder.iv_chat_swipe_favourate);
                            FavUtil.setResFavoriteApi(isFav, selectedUDProfile, fragment, activity, holder.iv_chat_swipe_favourate);
                            selectedUDProfile.isFav = isFav;
                            BroadCastManager.getInstance().updateUserStateChanged(activity, selectedUDProfile.get_id());
                        }

                    }
                    break;

                case R.id.iv_chat_swipe_friends:
                    // Opens the flame toggle confirmation over the base layout, passing the
                    // adapter's hot-icon callback.
                    activity.replaceFragment(R.id.activity_avid_base_no_footer, "CONFIRM_FLAME_TOGGLE_FRAGMENT", "S1",
                            ConfirmFlameToggleFragment.getInstance(mOnHotIconClick), 0, 0, 0, 0, true, false);
                    break;

                case R.id.iv_chat_swipe_winks:
                    // Winks are sent only for a known, non-deactivated profile; WinkUtil receives
                    // the icon so it can update it.
                    if (selectedUDProfile != null && !Boolean.TRUE.equals(selectedUDProfile.getIsDeactivate()))
                        WinkUtil.wink(fragment, activity, selectedUDProfile, holder.iv_chat_swipe_winks);
                    break;

                case R.id.iv_chat_swipe_phone_call:
                    // A null DND flag is treated as off; without a stored profile no call is made,
                    // as the call screen reads that profile.
                    RoomListAdapter.this.phone(
                            appRoom.getUserId(),
                            selectedUDProfile != null && selectedUDProfile.getDnd() != null ? selectedUDProfile.getDnd() : false,
                            selectedUDProfile == null || Boolean.TRUE.equals(selectedUDProfile.getIsDeactivate()));
                    break;

                // Same arguments as the phone case, routed to the video call path.
                case R.id.iv_chat_swipe_audio_video_call:
                    RoomListAdapter.this.video(
                            appRoom.getUserId(),
                            selectedUDProfile != null && selectedUDProfile.getDnd() != null ? selectedUDProfile.getDnd() : false,
                            selectedUDProfile == null || Boolean.TRUE.equals(selectedUDProfile.getIsDeactivate()));
                    break;

            }
        }
    }


}
