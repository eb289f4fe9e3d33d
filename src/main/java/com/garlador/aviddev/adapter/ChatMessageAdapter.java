/*
 * Renders one chat conversation from a database cursor as a list of message rows, one layout for
 * the current user's messages and one for the friend's. newView inflates the layout and caches its
 * child views in a ViewHolder. bindView reads the row into a RoomMessage, and setData then resets
 * every view and fills in the avatar, text, media, sticker or call entry. setCurrentProfile must
 * supply both profiles before rows are built or bound, because view-type selection and layout
 * inflation dereference the current profile. Playing audio messages goes through one MediaPlayer
 * and one on/off flag shared by the whole adapter, so only one clip plays at a time.
 */
package com.garlador.aviddev.adapter;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.Uri;
import android.support.v4.widget.CursorAdapter;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader.ImageContainer;
import com.android.volley.toolbox.ImageLoader.ImageListener;
import com.garlador.aviddev.R;
import com.garlador.aviddev.activity.AvidFragmentBaseActivity;
import com.garlador.aviddev.activity.ImageViewActivity;
import com.garlador.aviddev.activity.VideoCallActivity;
import com.garlador.aviddev.activity.VideoPlayerActivity;
import com.garlador.aviddev.channel.ChannelSubscriber;
import com.garlador.aviddev.db.RoomMessageTable;
import com.garlador.aviddev.db.dao.RoomMessageDao;
import com.garlador.aviddev.db.model.AppRoom;
import com.garlador.aviddev.db.model.Profile;
import com.garlador.aviddev.db.model.RoomMessage;
import com.garlador.aviddev.httpClient.AppRestClient;
import com.garlador.aviddev.model.MessageType;
import com.garlador.aviddev.model.bo.MediaContent;
import com.garlador.aviddev.roundedimageview.RoundedImageView;
import com.garlador.aviddev.subfragment.ChatMessageFragment;
import com.garlador.aviddev.subfragment.StickerAnimationFragment;
import com.garlador.aviddev.util.AppImageUtils;
import com.garlador.aviddev.util.AppUtil;
import com.garlador.aviddev.util.CallUtil;
import com.garlador.aviddev.util.DBUtil;
import com.garlador.aviddev.util.Logger;
import com.garlador.aviddev.util.ViewUtil;
import com.garlador.aviddev.view.AppImageView;
import com.garlador.aviddev.view.CustomLoaderView;

/**
 * A CursorAdapter whose rows come in two view types, each kept in its own recycling pool. Media
 * thumbnails are loaded asynchronously, and the views that hold them are tagged with the requested
 * URL. A late response is applied only if the recycled view still carries that URL.
 */
public class ChatMessageAdapter extends CursorAdapter {
	private final AvidFragmentBaseActivity activity;
	private final ChatMessageFragment fragment;
	private final LayoutInflater inflater;
	private final AppRoom appRoom;
	/**
	 * Both profiles stay null until setCurrentProfile runs. While friendsProfile is null, bindView
	 * leaves a row's views as they were. A null myCurrentProfile makes getItemViewType and newView
	 * throw.
	 */
	private Profile friendsProfile;
	private Profile myCurrentProfile;
	/**
	 * One player for the whole adapter. startAudio creates it and it is released on a second tap
	 * or when playback completes.
	 */
	private MediaPlayer player;
	/**
	 * True from the moment a clip is set up until it is stopped or completes. Any audio row's tap
	 * reads this shared flag, so a tap on a different row also stops the clip that is playing.
	 */
	boolean playStopAudio;
	/**
	 * The holder of the audio row tapped last. closePre uses it to put that row's icon back to
	 * "play" before another clip starts.
	 */
	protected ViewHolder new_holder;

	public ChatMessageAdapter(AvidFragmentBaseActivity activity, AppRoom appRoom, ChatMessageFragment fragment) {
		// Starts with no cursor, and the cursor is swapped in later. The boolean selects the
		// CursorAdapter constructor with auto-requery turned on.
		super(activity, null, true);
		this.activity = activity;
		this.inflater = LayoutInflater.from(activity);
		this.appRoom = appRoom;
		this.fragment = fragment;
	}

	/**
	 * Reads the row at the given position through getItem, which moves the adapter's cursor there,
	 * and then classifies it.
	 */
	@Override
	public int getItemViewType(int position) {
		Cursor cursor = (Cursor) getItem(position);
		return getItemViewType(cursor);
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	/**
	 * Returns 1 when the row's FRM column matches the current profile's id (ignoring case) and 0
	 * otherwise. This is the same test newView uses to choose a layout, so type and layout stay
	 * consistent.
	 */
	private int getItemViewType(Cursor cursor) {
		String frm = cursor.getString(cursor.getColumnIndex(RoomMessageTable.FRM));
		if (myCurrentProfile.get_id().equalsIgnoreCase(frm)) {
			return 1;
		} else {
			return 0;
		}
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View vi;
		String frm = cursor.getString(cursor.getColumnIndex(RoomMessageTable.FRM));

		// Picks the layout by sender, using the same FRM comparison as getItemViewType. Inflating
		// with a null parent gives a view without parent layout params.
		if (myCurrentProfile.get_id().equalsIgnoreCase(frm)) {
			vi = inflater.inflate(R.layout.layout_chat_message_sender, null);
		} else {
			vi = inflater.inflate(R.layout.layout_chat_message_receiver, null);
		}

		final ViewHolder holder = new ViewHolder();
		holder.progress_bar_chat_message = (CustomLoaderView) vi.findViewById(R.id.progress_bar_chat_message);
		holder.progress_bar_chat_message.setBackgroundTran();
		holder.fl_chat_message_sender = (FrameLayout) vi.findViewById(R.id.fl_chat_message_sender);
		holder.fl_chat_message_receiver = (FrameLayout) vi.findViewById(R.id.fl_chat_message_receiver);
		holder.iv_chat_message_receiver_border = (ImageView) vi.findViewById(R.id.iv_chat_message_receiver_border);
		holder.iv_chat_message_receiver_user_icon = (ImageView) vi.findViewById(R.id.iv_chat_message_receiver_user_icon);
		holder.iv_chat_message_sender_border = (ImageView) vi.findViewById(R.id.iv_chat_message_sender_border);
		holder.iv_chat_message_sender_user_icon = (ImageView) vi.findViewById(R.id.iv_chat_message_sender_user_icon);
		holder.iv_chat_message_sender = (AppImageView) vi.findViewById(R.id.iv_chat_message_sender);
		holder.iv_chat_message_receiver = (AppImageView) vi.findViewById(R.id.iv_chat_message_receiver);
		holder.rl_chat_message_box_root = (RelativeLayout) vi.findViewById(R.id.rl_chat_message_box_root);
		holder.rl_chat_message_image_btn_video_root = (RelativeLayout) vi.findViewById(R.id.rl_chat_message_image_btn_video_root);
		holder.iv_chat_message_image_video = (RoundedImageView) vi.findViewById(R.id.iv_chat_message_image_video);
		holder.iv_chat_message_image = (RoundedImageView) vi.findViewById(R.id.iv_chat_message_image);
		holder.rl_chat_message_wink = (RelativeLayout) vi.findViewById(R.id.rl_chat_message_wink);
		holder.iv_chat_message_wink_image = (ImageView) vi.findViewById(R.id.iv_chat_message_wink_image);
		holder.tv_chat_message_wink = (TextView) vi.findViewById(R.id.tv_chat_message_wink);
		holder.iv_chat_message_video_play_btn = (ImageView) vi.findViewById(R.id.iv_chat_message_video_play_btn);
		holder.tv_chat_message_first_message = (TextView) vi.findViewById(R.id.tv_chat_message_first_message);
		holder.tv_chat_message_time = (TextView) vi.findViewById(R.id.tv_chat_message_time);
		holder.ll_chat_message_miss_call = (LinearLayout) vi.findViewById(R.id.ll_chat_message_miss_call);
		holder.tv_chat_message_miss_call = (TextView) vi.findViewById(R.id.tv_chat_message_miss_call);
		holder.tv_chat_message_miss_call_time = (TextView) vi.findViewById(R.id.tv_chat_message_miss_call_time);
		holder.iv_chat_message_audio_image = (ImageView) vi.findViewById(R.id.iv_chat_message_audio_image);
		holder.ll_chat_message_box_root = (RelativeLayout) vi.findViewById(R.id.ll_chat_message_box_root);
		holder.iv_call_type = (ImageView) vi.findViewById(R.id.iv_call_type);
		holder.iv_self_distruct_icon = (ImageView) vi.findViewById(R.id.iv_self_distruct_icon);

		// Listeners that depend only on the adapter's fields are attached once here, not on every
		// bind. They read the profile fields at click time, so they follow later setCurrentProfile
		// calls.
		holder.iv_chat_message_sender.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping your own avatar hides the keyboard, pops the fragment back stack and
				// then selects bottom tab 0, in that order.
				activity.hideSoftKeyboard();
				activity.getFragmentManager().popBackStack();
				activity.onBottomIconClick(0);

			}
		});

		holder.iv_chat_message_receiver.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only opens the friend's drawer when the deactivation flag is not TRUE. A null
				// flag counts as active.
				if (!Boolean.TRUE.equals(friendsProfile.getIsDeactivate()))
					fragment.openDrawer(friendsProfile);
			}
		});

		// The holder rides on the view's tag, so bindView can get the cached children back without
		// looking them up again.
		vi.setTag(holder);
		return vi;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		final ViewHolder holder = (ViewHolder) view.getTag();
		final RoomMessage mRoomMessage;
		// Builds a RoomMessage from the cursor's current row. The cursor is already positioned by
		// the adapter.
		mRoomMessage = DBUtil.getFromContentValue(cursor, RoomMessage.class);
		Logger.INFO(getClass().getSimpleName(), "Index : " + cursor.getPosition() + " Message : " + mRoomMessage.getMsg() + " Time : " + mRoomMessage.getTime());
		// Without a friend profile the row is left unbound, and a recycled view keeps whatever the
		// previous row put there.
		if (friendsProfile != null)
			setData(mRoomMessage, holder);

	}

	private void setData(final RoomMessage mRoomMessage, final ViewHolder holder) {
		// DEFAULT SETTINGS
		holder.ll_chat_message_miss_call.setVisibility(View.GONE);
		// Recycled views keep the visibility from their last binding. Each optional piece is
		// therefore reset first, and the branches below turn on only what this message needs.
		holder.iv_chat_message_video_play_btn.setVisibility(View.GONE);
		holder.iv_chat_message_audio_image.setVisibility(View.GONE);
		holder.ll_chat_message_box_root.setVisibility(View.VISIBLE);
		holder.rl_chat_message_wink.setVisibility(View.GONE);
		holder.iv_chat_message_image_video.setVisibility(View.VISIBLE);
		holder.tv_chat_message_wink.setVisibility(View.GONE);
		holder.iv_self_distruct_icon.setVisibility(View.GONE);
		holder.iv_chat_message_image.setVisibility(View.GONE);
		holder.progress_bar_chat_message.hideView();
		// The frame is chosen by the message's own isSender flag, not by the FRM test used to
		// choose the layout, and the other frame is hidden.
		if (mRoomMessage.getIsSender()) {
			// SHOW SENDER ITEM
			holder.fl_chat_message_receiver.setVisibility(View.GONE);
			holder.fl_chat_message_sender.setVisibility(View.VISIBLE);

			// Status 3 turns the message text red. Status 0 and every other value use the normal
			// chat colour. The time label at the end of setData applies the same status 3 rule.
			if (mRoomMessage.getMsgStatus() == 0) {
				holder.tv_chat_message_first_message.setTextColor(mContext.getResources().getColor(R.color.chat_text_color));
			} else if (mRoomMessage.getMsgStatus() == 3) {
				holder.tv_chat_message_first_message.setTextColor(mContext.getResources().getColor(R.color.red));
			} else {
				holder.tv_chat_message_first_message.setTextColor(mContext.getResources().getColor(R.color.chat_text_color));
			}

			// Your own avatar always gets the green border, because type 1 maps to green_border.
			holder.iv_chat_message_sender.setImageUrl(ViewUtil.getUrl(holder.iv_chat_message_sender, myCurrentProfile.getPrimaryMedia()), R.drawable.about_mc_logo, R.drawable.about_mc_logo);
			holder.iv_chat_message_sender_border.setImageResource(getLargeBorderResource(1));
			holder.iv_chat_message_sender_user_icon.setVisibility(View.VISIBLE);
			// Only one badge is shown, in priority order: DND, then hot, then favourite. A null
			// Boolean counts as false. With none set, the icon is made INVISIBLE, which keeps its
			// space in the layout, rather than GONE.
			if (myCurrentProfile.getDnd() != null && myCurrentProfile.getDnd()) {
				holder.iv_chat_message_sender_user_icon.setImageResource(R.drawable.collapse_ic);
			} else if (myCurrentProfile.getHot() != null && myCurrentProfile.getHot()) {
				holder.iv_chat_message_sender_user_icon.setImageResource(R.drawable.hot_ic);
			} else if (myCurrentProfile.getIsFav() != null && myCurrentProfile.getIsFav()) {
				holder.iv_chat_message_sender_user_icon.setImageResource(R.drawable.star_ic);
			} else {
				holder.iv_chat_message_sender_user_icon.setVisibility(View.INVISIBLE);
			}
		} else {
			// SHOW RECEIVER ITEM
			holder.fl_chat_message_sender.setVisibility(View.GONE);
			holder.fl_chat_message_receiver.setVisibility(View.VISIBLE);
			holder.tv_chat_message_first_message.setTextColor(mContext.getResources().getColor(R.color.chat_text_color));

			if (friendsProfile != null) {
				if (!Boolean.TRUE.equals(friendsProfile.getIsDeactivate()))

					holder.iv_chat_message_receiver.setImageUrl(ViewUtil.getUrl(holder.iv_chat_message_receiver, friendsProfile.getPrimaryMedia()), R.drawable.about_mc_logo, R.drawable.about_mc_logo);
				else
					holder.iv_chat_message_receiver.setImageUrl("https://encrypted-tbn2.gstatic.asdds", R.drawable.user_image, null);

				// The border is green when the friend is online according to ChannelSubscriber.
				// Otherwise type 0 falls to the default grey border.
				if (ChannelSubscriber.getInstance(mContext).isUserOnline(friendsProfile.get_id()))
					holder.iv_chat_message_receiver_border.setImageResource(getLargeBorderResource(1));
				else
					holder.iv_chat_message_receiver_border.setImageResource(getLargeBorderResource(0));
				holder.iv_chat_message_receiver_user_icon.setVisibility(View.VISIBLE);
				if (friendsProfile.getDnd() != null && friendsProfile.getDnd()) {
					holder.iv_chat_message_receiver_user_icon.setImageResource(R.drawable.collapse_ic);
				} else if (friendsProfile.getHot() != null && friendsProfile.getHot()) {
					holder.iv_chat_message_receiver_user_icon.setImageResource(R.drawable.hot_ic);
				} else if (friendsProfile.getIsFav() != null && friendsProfile.getIsFav()) {
					holder.iv_chat_message_receiver_user_icon.setImageResource(R.drawable.star_ic);
				} else {
					holder.iv_chat_message_receiver_user_icon.setVisibility(View.INVISIBLE);
				}
			}
		}

		// The type code is mapped to MessageType again at each test. TEXT shows only the text
		// view, and every other type starts from the media container and may hide it again.
		if (AppUtil.getMessageType(mRoomMessage.getType()) == MessageType.TEXT) {
			holder.rl_chat_message_image_btn_video_root.setVisibility(View.GONE);
			holder.tv_chat_message_first_message.setVisibility(View.VISIBLE);
			holder.tv_chat_message_first_message.setText(mRoomMessage.getMsg());
		} else {
			holder.rl_chat_message_image_btn_video_root.setVisibility(View.VISIBLE);
			holder.tv_chat_message_first_message.setVisibility(View.GONE);
			if (AppUtil.getMessageType(mRoomMessage.getType()) == MessageType.IMG) {
				holder.iv_chat_message_image.setVisibility(View.VISIBLE);
				holder.iv_chat_message_image_video.setVisibility(View.GONE);
				holder.iv_chat_message_video_play_btn.setVisibility(View.GONE);
				holder.iv_chat_message_image.setImageBitmap(null);
				holder.iv_chat_message_image.setTag(R.string.TYPE, "image");
				// A null or 0 isSD value is an ordinary image. The spinner shows until the
				// download succeeds or fails.
				if (mRoomMessage.getMedia().getIsSD() == null || mRoomMessage.getMedia().getIsSD() == 0) {
					holder.progress_bar_chat_message.showView("TAG");
					final String thumbnailUrl = mRoomMessage.getMedia().getDefaultUrl();
					holder.iv_chat_message_image.setTag(R.string.URL, thumbnailUrl);

					// Volley's ImageLoader can call onResponse right away with a null bitmap while
					// the network request is still pending. The null check below skips that call,
					// and the real bitmap arrives in a later callback.
					AppRestClient.getImageLoader().get(thumbnailUrl, new ImageListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							// On error the spinner is hidden and the list is asked to rebind,
							// which runs setData for the visible rows again.
							ChatMessageAdapter.this.notifyDataSetChanged();
							holder.progress_bar_chat_message.hideView();
						}

						@Override
						public void onResponse(ImageContainer response, boolean isImmediate) {

							// Applies the bitmap only if the view's URL tag still equals the
							// request URL. If the view was recycled for another message in the
							// meantime, the late result is dropped. The bitmap is then scaled for
							// chat and passed through the orientation helper.
							if (response.getBitmap() != null && response.getRequestUrl().equalsIgnoreCase((holder.iv_chat_message_image.getTag(R.string.URL).toString()))) {
								Bitmap bitmap = AppImageUtils.getScaledBitmapForChat(activity, response.getBitmap());
								holder.iv_chat_message_image.setImageBitmap(ViewUtil.imageOreintationValidator(bitmap, response.getRequestUrl()));
								holder.progress_bar_chat_message.hideView();
								ChatMessageAdapter.this.notifyDataSetChanged();
							}
						}
					});
					// The TYPE tag written above is "image" on every path that sets this listener,
					// so the click opens the full-screen viewer. In this branch IMAGE_URL and
					// THUMBNAIL_URL both hold getDefaultUrl.
					holder.iv_chat_message_image.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							if (holder.iv_chat_message_image.getTag(R.string.TYPE).toString().equalsIgnoreCase("image")) {
								startImageViewActivity(mRoomMessage, thumbnailUrl);
							}
						}
					});
				} else {
					// isSD 1 on a received message shows the image with the self-destruct icon.
					// isSD 1 on your own message, or any other non-zero value, goes to the text
					// placeholder below.
					if (mRoomMessage.getMedia().getIsSD() == 1 && !mRoomMessage.getIsSender()) {
						holder.progress_bar_chat_message.showView("TAG");
						final String thumbnailUrl = mRoomMessage.getMedia().getDefaultUrl();
						holder.iv_chat_message_image.setTag(R.string.URL, thumbnailUrl);

						AppRestClient.getImageLoader().get(thumbnailUrl, new ImageListener() {
							@Override
							public void onErrorResponse(VolleyError error) {
								holder.progress_bar_chat_message.hideView();
								// A failed download marks the message as isSD 2 and stores that
								// through RoomMessageDao.updateSD. The rebind that follows then
								// takes the placeholder branch. For example, 1 fails, becomes 2,
								// and the row shows the "time count" icon with the receiver's
								// self-destruct text.
								mRoomMessage.getMedia().setIsSD(2);
								RoomMessageDao.updateSD(mRoomMessage);
								ChatMessageAdapter.this.notifyDataSetChanged();
							}

							@Override
							public void onResponse(ImageContainer response, boolean isImmediate) {

								if (response.getBitmap() != null && response.getRequestUrl().equalsIgnoreCase((holder.iv_chat_message_image.getTag(R.string.URL).toString()))) {
									Bitmap bitmap = AppImageUtils.getScaledBitmapForChat(activity, response.getBitmap());
									holder.iv_chat_message_image.setImageBitmap(ViewUtil.imageOreintationValidator(bitmap, response.getRequestUrl()));
									holder.progress_bar_chat_message.hideView();
									ChatMessageAdapter.this.notifyDataSetChanged();
								}
							}
						});
						// Set visible only on this path. The reset at the top of setData hides it
						// again for every other row.
						holder.iv_self_distruct_icon.setVisibility(View.VISIBLE);
						holder.iv_chat_message_image.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								if (holder.iv_chat_message_image.getTag(R.string.TYPE).toString().equalsIgnoreCase("image")) {
									startImageViewActivity(mRoomMessage, thumbnailUrl);
								}
							}
						});
					} else {
						// The media container is hidden and the audio icon and text view are
						// reused to show a timer image and a message naming the friend by first
						// name. The sender and receiver string resources differ.
						holder.iv_chat_message_video_play_btn.setVisibility(View.GONE);
						holder.rl_chat_message_image_btn_video_root.setVisibility(View.GONE);
						holder.iv_chat_message_audio_image.setVisibility(View.VISIBLE);
						holder.tv_chat_message_first_message.setVisibility(View.VISIBLE);

						holder.iv_chat_message_audio_image.setImageResource(R.drawable.time_count_1080);
						if (mRoomMessage.getIsSender())
							holder.tv_chat_message_first_message.setText(Html.fromHtml(activity.getString(R.string.chat_self_distruct_image_sender, AppUtil.getUserFirstName(friendsProfile.getName()))));
						else
							holder.tv_chat_message_first_message.setText(Html.fromHtml(activity.getString(R.string.chat_self_distruct_image_receiver, AppUtil.getUserFirstName(friendsProfile.getName()))));

					}

				}
			} else if (AppUtil.getMessageType(mRoomMessage.getType()) == MessageType.VIDEO) {
				// The TYPE tag marks this view as a video, and the play button's click handler
				// checks it before starting the player.
				holder.iv_chat_message_image_video.setTag(R.string.TYPE, "video");
				// Same isSD split as images: null or 0 plays normally. The thumbnail URL comes
				// from ViewUtil.getUrl, sized for this view, not from the media's default URL.
				if (mRoomMessage.getMedia().getIsSD() == null || mRoomMessage.getMedia().getIsSD() == 0) {
					holder.iv_chat_message_video_play_btn.setVisibility(View.INVISIBLE);
					holder.progress_bar_chat_message.showView("TAG");
					final String thumbnailUrl = ViewUtil.getUrl(holder.iv_chat_message_image_video, mRoomMessage.getMedia());
					Logger.INFO("VIDEO", "video " + thumbnailUrl);
					holder.iv_chat_message_image_video.setTag(R.string.URL, thumbnailUrl);
					holder.iv_chat_message_image_video.setImageBitmap(null);
					AppRestClient.getImageLoader().get(thumbnailUrl, new ImageListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							ChatMessageAdapter.this.notifyDataSetChanged();
							holder.progress_bar_chat_message.hideView();
						}

						@Override
						public void onResponse(ImageContainer response, boolean isImmediate) {

							if (response.getBitmap() != null && response.getRequestUrl().equalsIgnoreCase((holder.iv_chat_message_image_video.getTag(R.string.URL).toString()))) {
								Bitmap bitmap = AppImageUtils.getScaledBitmapForChat(activity, response.getBitmap());
								holder.iv_chat_message_image_video.setImageBitmap(ViewUtil.imageOreintationValidator(bitmap, response.getRequestUrl()));
								holder.progress_bar_chat_message.hideView();
								// The play button stays INVISIBLE until a thumbnail matching the
								// view's URL tag has been shown. Until then a video cannot be
								// started from this row.
								holder.iv_chat_message_video_play_btn.setVisibility(View.VISIBLE);
							}
						}
					});
					holder.iv_chat_message_video_play_btn.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							if (holder.iv_chat_message_image_video.getTag(R.string.TYPE).toString().equalsIgnoreCase("video")) {
								startVideo(mRoomMessage);
							}
						}
					});
				} else {
					// A received video with isSD 1 shows the self-destruct icon. Unlike images, a
					// failed thumbnail here does not change isSD.
					if (mRoomMessage.getMedia().getIsSD() == 1 && !mRoomMessage.getIsSender()) {
						holder.iv_chat_message_video_play_btn.setVisibility(View.INVISIBLE);
						holder.progress_bar_chat_message.showView("TAG");
						holder.iv_self_distruct_icon.setVisibility(View.VISIBLE);
						final String thumbnailUrl = ViewUtil.getUrl(holder.iv_chat_message_image_video, mRoomMessage.getMedia());
						holder.iv_chat_message_image_video.setTag(R.string.URL, thumbnailUrl);
						holder.iv_chat_message_image_video.setImageBitmap(null);
						AppRestClient.getImageLoader().get(thumbnailUrl, new ImageListener() {

							@Override
							public void onErrorResponse(VolleyError error) {
								holder.progress_bar_chat_message.hideView();
								ChatMessageAdapter.this.notifyDataSetChanged();
							}

							@Override
							public void onResponse(ImageContainer response, boolean isImmediate) {

								if (response.getBitmap() != null && response.getRequestUrl().equalsIgnoreCase((holder.iv_chat_message_image_video.getTag(R.string.URL).toString()))) {
									Bitmap bitmap = AppImageUtils.getScaledBitmapForChat(activity, response.getBitmap());
									holder.iv_chat_message_image_video.setImageBitmap(ViewUtil.imageOreintationValidator(bitmap, response.getRequestUrl()));
									holder.progress_bar_chat_message.hideView();
									holder.iv_chat_message_video_play_btn.setVisibility(View.VISIBLE);
									ChatMessageAdapter.this.notifyDataSetChanged();
								}
							}
						});
						holder.iv_chat_message_video_play_btn.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								if (holder.iv_chat_message_image_video.getTag(R.string.TYPE).toString().equalsIgnoreCase("video")) {
									startVideo(mRoomMessage);
								}
							}
						});
					} else {
						// Text placeholder for self-destruct videos that cannot be shown here,
						// built like the image one but with the video strings.
						holder.iv_chat_message_video_play_btn.setVisibility(View.GONE);
						holder.rl_chat_message_image_btn_video_root.setVisibility(View.GONE);
						holder.rl_chat_message_image_btn_video_root.setVisibility(View.GONE);
						holder.iv_chat_message_audio_image.setVisibility(View.VISIBLE);
						holder.tv_chat_message_first_message.setVisibility(View.VISIBLE);

						holder.iv_chat_message_audio_image.setImageResource(R.drawable.time_count_1080);
						if (mRoomMessage.getIsSender())
							holder.tv_chat_message_first_message.setText(Html.fromHtml(activity.getString(R.string.chat_self_distruct_video_sender, AppUtil.getUserFirstName(friendsProfile.getName()))));
						else
							holder.tv_chat_message_first_message.setText(Html.fromHtml(activity.getString(R.string.chat_self_distruct_video_receiver, AppUtil.getUserFirstName(friendsProfile.getName()))));
					}
				}
			} else if (AppUtil.getMessageType(mRoomMessage.getType()) == MessageType.AUDIO) {
				// Audio rows reuse the media thumbnail view only as a data holder. The view itself
				// is hidden through its container, and its tag carries the MediaContent.
				holder.iv_chat_message_video_play_btn.setVisibility(View.VISIBLE);
				holder.rl_chat_message_image_btn_video_root.setVisibility(View.GONE);
				holder.iv_chat_message_audio_image.setVisibility(View.VISIBLE);
				holder.tv_chat_message_first_message.setVisibility(View.VISIBLE);
				holder.iv_chat_message_audio_image.setImageResource(R.drawable.auto_message_play_ic);
				if (mRoomMessage.getIsSender())
					holder.tv_chat_message_first_message.setText(Html.fromHtml(activity.getResources().getString(R.string.audio_msg_text_sender_chat)));
				else
					holder.tv_chat_message_first_message.setText(Html.fromHtml(activity.getResources().getString(R.string.audio_msg_text_receiver_chat, AppUtil.getUserFirstName(friendsProfile.getName()))));
				// On tap the previous audio row's icon is reset to "play", and the clip is toggled
				// through startAudio. This row then becomes new_holder for the next tap.
				holder.iv_chat_message_audio_image.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						closePre(new_holder, v);
						startAudio(holder.iv_chat_message_audio_image, (MediaContent) holder.iv_chat_message_image_video.getTag());
						new_holder = holder;
					}
				});
				holder.iv_chat_message_image_video.setImageBitmap(null);
				// Stores this message's media on the hidden view. The click handler above reads it
				// back at tap time, so the clip played always belongs to the message currently
				// bound to the row.
				holder.iv_chat_message_image_video.setTag(mRoomMessage.getMedia());
			} else if (AppUtil.getMessageType(mRoomMessage.getType()) == MessageType.WINK || AppUtil.getMessageType(mRoomMessage.getType()) == MessageType.WINK_FROM_WINK_GAME) {
				holder.iv_chat_message_image_video.setVisibility(View.GONE);
				holder.rl_chat_message_wink.setVisibility(View.VISIBLE);
				holder.iv_chat_message_wink_image.setImageResource(R.drawable.wink_sticker);
				holder.iv_chat_message_wink_image.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						fragment.replaceFragment(R.id.activity_avid_base_no_footer_third_layout, "STICKERS_ANIMARION_FRAGMENT", "", new StickerAnimationFragment(1, null), R.anim.animation_up, R.anim.animation_down,
								R.anim.animation_up, R.anim.animation_down, true, false);
					}
				});
			} else if (AppUtil.getMessageType(mRoomMessage.getType()) == MessageType.STICKER) {
				holder.iv_chat_message_image_video.setVisibility(View.GONE);
				holder.rl_chat_message_wink.setVisibility(View.VISIBLE);
				// Looks up the drawable named by the message text through reflection. An unknown
				// name yields -1.
				holder.iv_chat_message_wink_image.setImageResource(getResStickersId(mRoomMessage.getMsg()));
				holder.iv_chat_message_wink_image.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Turns the sticker name into an animation index. For a premium name, n is
						// 11 or more goes to n-1, n is 10 goes to 12, and 13 is then added.
						// Examples: _premium_sticker_3 gives 16, _premium_sticker_10 gives 25,
						// _premium_sticker_11 gives 23, and _sticker_5 gives 5. The pre-decrement
						// then passes 15, 24, 22 and 4. A remainder that is not a number throws
						// NumberFormatException from parseInt.
						int i = 0;
						if (mRoomMessage.getMsg().startsWith("_premium_sticker_")) {
							i = Integer.parseInt(mRoomMessage.getMsg().replaceAll("_premium_sticker_", ""));
							if (i >= 11)
								i = i - 1;
							else if (i == 10)
								i = 12;
							i = i + 13;
						} else {
							i = Integer.parseInt(mRoomMessage.getMsg().replaceAll("_sticker_", ""));
						}
						fragment.replaceFragment(R.id.activity_avid_base_no_footer_third_layout, "STICKERS_ANIMARION_FRAGMENT", "", new StickerAnimationFragment(--i, null), R.anim.animation_up, R.anim.animation_down,
								R.anim.animation_up, R.anim.animation_down, true, false);
					}
				});
			} else {
				// Call entries hide the message bubble and media container and show the call row
				// instead. Any type not named below leaves the bubble with the defaults set above.
				switch (AppUtil.getMessageType(mRoomMessage.getType())) {
				case VIDEO_MISS_CALL:
					holder.ll_chat_message_box_root.setVisibility(View.GONE);
					holder.rl_chat_message_image_btn_video_root.setVisibility(View.GONE);
					holder.ll_chat_message_miss_call.setVisibility(View.VISIBLE);
					holder.iv_call_type.setImageResource(R.drawable.video_chat_ic);
					// The stored time is divided by 10000 before formatting, the same scaling used
					// for the time label at the end of setData.
					holder.tv_chat_message_miss_call_time.setText(AppUtil.getReadableTime(mRoomMessage.getTime() / 10000));
					if (mRoomMessage.getIsSender()) {
						// For your own call, a null ender selects the timeout text. Ender equal to
						// frm means you hung up, and any other ender means the friend did.
						if (mRoomMessage.getEnder() == null) {
							holder.tv_chat_message_miss_call.setText(Html.fromHtml(activity.getString(R.string.chat_timeout_video_call_sender, AppUtil.getUserFirstName(friendsProfile.getName()))));
						} else if (mRoomMessage.getEnder().equals(mRoomMessage.getFrm())) {
							holder.tv_chat_message_miss_call.setText(Html.fromHtml(activity.getString(R.string.chat_msg_at_caller_video_call_disconnected_by_sender, AppUtil.getUserFirstName(friendsProfile.getName()))));
						} else {
							holder.tv_chat_message_miss_call.setText(Html.fromHtml(activity.getString(R.string.chat_msg_at_caller_video_call_disconnected_by_receiver, AppUtil.getUserFirstName(friendsProfile.getName()))));
						}
					} else {
						// On the friend's call, a null ender is not treated separately and gets
						// the "disconnected by receiver" text.
						if (mRoomMessage.getEnder() != null && mRoomMessage.getEnder().equals(mRoomMessage.getFrm())) {
							holder.tv_chat_message_miss_call.setText(Html.fromHtml(activity.getString(R.string.chat_msg_at_receiver_video_call_disconnected_by_sender, AppUtil.getUserFirstName(friendsProfile.getName()))));
						} else {
							holder.tv_chat_message_miss_call.setText(Html.fromHtml(activity.getString(R.string.chat_msg_at_receiver_video_call_disconnected_by_receiver, AppUtil.getUserFirstName(friendsProfile.getName()))));
						}
					}
					// Tapping a video call entry calls the friend back by video through video(),
					// subject to the same deactivation and DND checks as phone().
					holder.ll_chat_message_miss_call.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							video();
						}
					});
					break;

				case AUDIO_MISS_CALL:
					holder.ll_chat_message_box_root.setVisibility(View.GONE);
					holder.rl_chat_message_image_btn_video_root.setVisibility(View.GONE);
					holder.ll_chat_message_miss_call.setVisibility(View.VISIBLE);
					if (mRoomMessage.getIsSender()) {
						if (mRoomMessage.getEnder() == null) {
							holder.tv_chat_message_miss_call.setText(Html.fromHtml(activity.getString(R.string.chat_timeout_audio_call_sender, AppUtil.getUserFirstName(friendsProfile.getName()))));
						} else if (mRoomMessage.getEnder().equals(mRoomMessage.getFrm())) {
							holder.tv_chat_message_miss_call.setText(Html.fromHtml(activity.getString(R.string.chat_msg_at_caller_audio_call_disconnected_by_sender, AppUtil.getUserFirstName(friendsProfile.getName()))));
						} else {
							holder.tv_chat_message_miss_call.setText(Html.fromHtml(activity.getString(R.string.chat_msg_at_caller_audio_call_disconnected_by_receiver, AppUtil.getUserFirstName(friendsProfile.getName()))));
						}
					} else {
						if (mRoomMessage.getEnder() != null && mRoomMessage.getEnder().equals(mRoomMessage.getFrm())) {
							holder.tv_chat_message_miss_call.setText(Html.fromHtml(activity.getString(R.string.chat_msg_at_receiver_audio_call_disconnected_by_sender, AppUtil.getUserFirstName(friendsProfile.getName()))));
						} else {
							holder.tv_chat_message_miss_call.setText(Html.fromHtml(activity.getString(R.string.chat_msg_at_receiver_audio_call_disconnected_by_receiver, AppUtil.getUserFirstName(friendsProfile.getName()))));
						}
					}
					holder.tv_chat_message_miss_call_time.setText(AppUtil.getReadableTime(mRoomMessage.getTime() / 10000));
					holder.iv_call_type.setImageResource(R.drawable.phone_chat_ic);
					holder.ll_chat_message_miss_call.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							phone();

						}
					});
					break;

				case VIDEO_RECV_CALL:
					holder.ll_chat_message_box_root.setVisibility(View.GONE);
					holder.rl_chat_message_image_btn_video_root.setVisibility(View.GONE);
					holder.ll_chat_message_miss_call.setVisibility(View.VISIBLE);
					holder.iv_call_type.setImageResource(R.drawable.video_chat_ic);
					if (mRoomMessage.getIsSender()) {
						holder.tv_chat_message_miss_call.setText(Html.fromHtml(activity.getString(R.string.chat_outgoing_video_call, AppUtil.getCallDuration(mRoomMessage.getDuration()))));
					} else {
						holder.tv_chat_message_miss_call.setText(Html.fromHtml(activity.getString(R.string.chat_incoming_video_call, AppUtil.getCallDuration(mRoomMessage.getDuration()))));
					}
					holder.tv_chat_message_miss_call_time.setText(AppUtil.getReadableTime(mRoomMessage.getTime() / 10000));
					holder.ll_chat_message_miss_call.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							video();

						}
					});
					break;

				case AUDIO_RECV_CALL:
					holder.ll_chat_message_box_root.setVisibility(View.GONE);
					holder.rl_chat_message_image_btn_video_root.setVisibility(View.GONE);
					holder.ll_chat_message_miss_call.setVisibility(View.VISIBLE);
					holder.iv_call_type.setImageResource(R.drawable.phone_chat_ic);
					if (mRoomMessage.getIsSender()) {
						holder.tv_chat_message_miss_call.setText(Html.fromHtml(activity.getString(R.string.chat_outgoing_audio_call, AppUtil.getCallDuration(mRoomMessage.getDuration()))));
					} else {
						holder.tv_chat_message_miss_call.setText(Html.fromHtml(activity.getString(R.string.chat_incoming_audio_call, AppUtil.getCallDuration(mRoomMessage.getDuration()))));
					}
					holder.tv_chat_message_miss_call_time.setText(AppUtil.getReadableTime(mRoomMessage.getTime() / 10000));
					holder.ll_chat_message_miss_call.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							phone();

						}
					});
					break;

				// Busy entries always use the phone icon and, unlike the other call entries, set
				// no click listener in this branch.
				case CALL_BUSY:
					holder.ll_chat_message_box_root.setVisibility(View.GONE);
					holder.rl_chat_message_image_btn_video_root.setVisibility(View.GONE);
					holder.ll_chat_message_miss_call.setVisibility(View.VISIBLE);
					holder.iv_call_type.setImageResource(R.drawable.phone_chat_ic);
					if (mRoomMessage.getIsSender()) {
						holder.tv_chat_message_miss_call.setText(Html.fromHtml(activity.getString(R.string.busy_call_sender, AppUtil.getUserFirstName(friendsProfile.getName()))));
					} else {
						holder.tv_chat_message_miss_call.setText(Html.fromHtml(activity.getString(R.string.busy_call_receiver, AppUtil.getUserFirstName(friendsProfile.getName()))));
					}
					holder.tv_chat_message_miss_call_time.setText(AppUtil.getReadableTime(mRoomMessage.getTime() / 10000));
					break;
				default:
					break;
				}

			}
		}
		// Status 3 replaces the timestamp with the red "tap to retry" text, and every other status
		// shows the formatted time.
		if (mRoomMessage.getMsgStatus() == 3) {
			holder.tv_chat_message_time.setTextColor(mContext.getResources().getColor(R.color.red));
			holder.tv_chat_message_time.setText(mContext.getResources().getString(R.string.tap_to_retry));
		} else {
			holder.tv_chat_message_time.setTextColor(mContext.getResources().getColor(R.color.chat_time_color));
			holder.tv_chat_message_time.setText(AppUtil.getReadableTime(mRoomMessage.getTime() / 10000));
		}

	}

	/**
	 * Nothing happens for a deactivated friend. When the friend is in DND mode, a toast is shown
	 * and the server is told about the audio call attempt instead of ringing. A null DND flag
	 * counts as off.
	 */
	private void phone() {
		if (!Boolean.TRUE.equals(friendsProfile.getIsDeactivate())) {
			if (friendsProfile.getDnd() == null || !friendsProfile.getDnd()) {
				activity.startActivity(VideoCallActivity.getIntentToLaunch(activity, false, appRoom.getUserId()));
			} else {
				activity.showToast(activity.getString(R.string.dnd_message));
				CallUtil.callApiForChatMsg(activity, appRoom.getUserId(), "audio");
			}
		}
	}

	/**
	 * Same as phone(), but the call is launched with the video flag true, and on DND the server is
	 * told "video" instead of "audio".
	 */
	private void video() {
		if (!Boolean.TRUE.equals(friendsProfile.getIsDeactivate())) {
			if (friendsProfile.getDnd() == null || !friendsProfile.getDnd()) {
				activity.startActivity(VideoCallActivity.getIntentToLaunch(activity, true, appRoom.getUserId()));
			} else {
				activity.showToast(activity.getString(R.string.dnd_message));
				CallUtil.callApiForChatMsg(activity, appRoom.getUserId(), "video");
			}
		}
	}

	/**
	 * Only puts the previous audio row's icon back to "play". It does not stop its player, because
	 * the shared flag in startAudio handles that. The view argument is not read.
	 */
	protected void closePre(ViewHolder previousHolder, View v) {
		if (previousHolder != null) {
			previousHolder.iv_chat_message_audio_image.setImageResource(R.drawable.auto_message_play_ic);
		}
	}

	/**
	 * Hands the media's video URL as a Uri and the whole message as a Serializable or Parcelable
	 * extra to the player activity.
	 */
	private void startVideo(final RoomMessage mRM) {
		Uri uri = Uri.parse(mRM.getMedia().getVideoUrl());
		Intent startVideoPlayer = new Intent(activity, VideoPlayerActivity.class);
		startVideoPlayer.putExtra("VIDEO_URI", uri);
		startVideoPlayer.putExtra("rm", mRM);
		activity.startActivity(startVideoPlayer);
	}

	/**
	 * Opens the full-screen viewer with the media's default URL, the thumbnail URL and the
	 * message.
	 */
	private void startImageViewActivity(final RoomMessage mRoomMessage, final String thumbnailUrl) {
		Intent imageViewActivity = new Intent(activity, ImageViewActivity.class);
		imageViewActivity.putExtra("IMAGE_URL", mRoomMessage.getMedia().getDefaultUrl());
		imageViewActivity.putExtra("THUMBNAIL_URL", thumbnailUrl);
		imageViewActivity.putExtra("rm", mRoomMessage);
		activity.startActivity(imageViewActivity);
	}

	/**
	 * Maps 1 to the green border. 2 and every other value give the grey border.
	 */
	private int getLargeBorderResource(final int type) {
		switch (type) {
		case 1:
			return R.drawable.green_border;
		case 2:
			return R.drawable.grey_border;
		default:
			return R.drawable.grey_border;
		}
	}

	/**
	 * Holds one row's child views after one findViewById pass in newView. Sender and receiver
	 * layouts share these ids, so one holder type serves both.
	 */
	private class ViewHolder {
		private FrameLayout fl_chat_message_sender;
		private FrameLayout fl_chat_message_receiver;
		public RoundedImageView iv_chat_message_image;
		public CustomLoaderView progress_bar_chat_message;
		private RoundedImageView iv_chat_message_image_video;
		private ImageView iv_self_distruct_icon;

		private AppImageView iv_chat_message_sender;
		private AppImageView iv_chat_message_receiver;
		private ImageView iv_chat_message_receiver_border;
		private ImageView iv_chat_message_receiver_user_icon;

		private ImageView iv_chat_message_sender_border;
		private ImageView iv_chat_message_sender_user_icon;
		private RelativeLayout rl_chat_message_box_root;

		private RelativeLayout rl_chat_message_image_btn_video_root;

		private RelativeLayout rl_chat_message_wink;
		private ImageView iv_chat_message_wink_image;
		private TextView tv_chat_message_wink;

		private ImageView iv_chat_message_video_play_btn;
		private TextView tv_chat_message_first_message;
		private TextView tv_chat_message_time;
		private ImageView iv_chat_message_audio_image;

		private ImageView iv_call_type;
		private LinearLayout ll_chat_message_miss_call;
		private TextView tv_chat_message_miss_call;
		private RelativeLayout ll_chat_message_box_root;
		private TextView tv_chat_message_miss_call_time;

	}

	/**
	 * Must be called before the adapter builds or binds rows. Swapping the profiles affects later
	 * binds only, and rows already shown change when the list rebinds them.
	 */
	public void setCurrentProfile(final Profile mCurrentProfile, final Profile mFriendsProfile) {
		myCurrentProfile = mCurrentProfile;
		friendsProfile = mFriendsProfile;
	}

	/**
	 * Resolves a drawable resource id by field name through reflection on R.drawable. Any failure,
	 * such as a missing field, is logged and gives -1.
	 */
	public int getResStickersId(String resourceName) {
		int resId = -1;
		try {
			resId = R.drawable.class.getField(resourceName).getInt(null);
		} catch (Exception e) {
			Logger.ERROR("COUNTRYPICKER", "Failure to get drawable id.", e.getCause());
		}
		return resId;
	}

	/**
	 * Toggles playback of one audio clip. Showing "stop" happens right away, and the player is
	 * created in a Runnable posted with a 10 ms delay. Because the state lives in the adapter, a
	 * second tap anywhere stops the current clip rather than starting another.
	 */
	public void startAudio(final ImageView iv_chat_message_audio_image, final MediaContent content) {

		// The second tap stops playback and releases the player, also one whose stream failed to
		// open.
		if (playStopAudio) {
			playStopAudio = false;
			player.release();
			iv_chat_message_audio_image.setImageResource(R.drawable.auto_message_play_ic);
		} else {
			iv_chat_message_audio_image.setImageResource(R.drawable.auto_message_stop_ic);
			// The Runnable is posted through the icon view, so it runs on that view's UI thread
			// after the icon change has been queued.
			iv_chat_message_audio_image.postDelayed(new Runnable() {
				@Override
				public void run() {

					// The stream is prepared off the UI thread and starts once it has buffered.
					// playStopAudio is set before preparing, so a failure still leaves the next
					// tap in "stop" mode.
					player = new MediaPlayer();
					playStopAudio = true;
					player.setAudioStreamType(AudioManager.STREAM_MUSIC);
					try {
						player.setDataSource(content.getDefaultUrl());
						player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
							@Override
							public void onPrepared(MediaPlayer mp) {
								mp.start();
							}
						});
						player.prepareAsync();
						// On completion the player is released, the flag clears and the icon
						// captured for this row returns to "play". If the view has been recycled,
						// that icon belongs to whatever row now uses it.
						player.setOnCompletionListener(new OnCompletionListener() {
							@Override
							public void onCompletion(MediaPlayer mp) {
								mp.release();
								playStopAudio = false;
								iv_chat_message_audio_image.setImageResource(R.drawable.auto_message_play_ic);
							}
						});
					} catch (Exception e) {
						e.getCause();
					}
				}
			}, 10);
		}

	}

}
