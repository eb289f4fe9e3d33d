/*
 * Sends chat, typing and user-channel messages through PubnubWrapper, using a lazily created
 * shared instance that keeps the first Context it receives. publishMsg stores a new chat message
 * locally and builds a sender-name notification line for its type. It also builds a push payload
 * unless the chat is blocked, strips local fields from the JSON body and publishes with a callback
 * that gets the stored row id. publishFailedMsg resends an already stored message the same way,
 * reusing its row. Typing and user-channel messages skip storage and push.
 */
package com.garlador.aviddev.channel;

import android.content.Context;
import android.text.Html;

import com.google.gson.JsonObject;
import com.garlador.aviddev.R;
import com.garlador.aviddev.db.dao.RoomService;
import com.garlador.aviddev.db.model.Profile;
import com.garlador.aviddev.db.model.RoomMessage;
import com.garlador.aviddev.gcm.AppPushMessage;
import com.garlador.aviddev.gcm.ChatPushMessageFactory;
import com.garlador.aviddev.gcm.NewChatPushMessage;
import com.garlador.aviddev.model.MessageType;
import com.garlador.aviddev.util.AppUtil;
import com.garlador.aviddev.util.Logger;
import com.garlador.aviddev.util.PreferenceKeeper;

public class MessagePublisher {
	/**
	 * Shared instance set by getInstance; the public constructor still allows separate instances.
	 */
	private static MessagePublisher mMessagePublisher = null;

	private static String TAG = MessagePublisher.class.getSimpleName();

	private Context mContext;

	public MessagePublisher(Context context) {
		mContext = context;
	}

	/**
	 * Synchronized so concurrent first calls create only one instance; later calls ignore the
	 * passed context and return the one built with the first.
	 */
	public static synchronized MessagePublisher getInstance(Context context) {

		if (mMessagePublisher == null) {

			mMessagePublisher = new MessagePublisher(context);
		}
		return mMessagePublisher;

	}

	public void publishMsg(RoomMessage roomMessage, String otherUserId,
			PublishNotifier handler, boolean isBlock) {
		
		AppPushMessage<NewChatPushMessage> pushMessage = null;
		// When isBlock is true the payload stays null, and that null is what the publish call
		// receives.
		if (!isBlock) {
			pushMessage = ChatPushMessageFactory.getPushMessage(roomMessage,
					otherUserId);
		}

		// Saving first yields the row id that is attached to the message and handed, with it, to
		// the publish callback.
		int rowId = RoomService.saveChatMessages(mContext, roomMessage);

		// The id matters only locally; getFormattedMsgJson removes _id from the published body.
		roomMessage.set_id(rowId);

		// Stays empty for any type outside the five handled, so the publish then gets an empty
		// notification text.
		String msg = "";
		Profile profile = PreferenceKeeper.getProfile();
		if (AppUtil.getMessageType(roomMessage.getType()) == MessageType.TEXT) {
			
			// Html.fromHtml then toString turns the joined text into plain text; with first name
			// Ann and message hi the result is Ann:hi.
			msg = Html.fromHtml(
					AppUtil.getUserFirstName(profile.getName()) + ":"
							+ roomMessage.getMsg()).toString();
		} else if (AppUtil.getMessageType(roomMessage.getType()) == MessageType.AUDIO) {
			// Media types pass the first name as an argument to a format string resource, so the
			// resource text decides where the name appears.
			msg = Html.fromHtml(
					mContext.getResources().getString(
							R.string.notification_audio,
							AppUtil.getUserFirstName(profile.getName())))
					.toString();
		} else if (AppUtil.getMessageType(roomMessage.getType()) == MessageType.VIDEO) {
			
			msg = Html.fromHtml(
					mContext.getResources().getString(
							R.string.notification_video,
							AppUtil.getUserFirstName(profile.getName())))
					.toString();
		} else if (AppUtil.getMessageType(roomMessage.getType()) == MessageType.IMG) {
			
			msg = Html.fromHtml(
					mContext.getResources().getString(
							R.string.notification_img,
							AppUtil.getUserFirstName(profile.getName())))
					.toString();
		} else if (AppUtil.getMessageType(roomMessage.getType()) == MessageType.STICKER) {
			
			msg = Html.fromHtml(
					mContext.getResources().getString(
							R.string.notification_sticker,
							AppUtil.getUserFirstName(profile.getName())))
					.toString();
		}
		String body = getFormattedMsgJson(roomMessage);
		Logger.INFO(TAG, "PUBLISH ROOM MESSAGE :before SUCCESS on channel:"
				+ roomMessage.getRoomId() + " :  : " + body, null);
		PubnubWrapper
				.getInstance()
				.publishChatMessage(
						roomMessage.getRoomId(),
						body,
						pushMessage,
						msg,
						PubnubCallbackFactory.getPublishMessageHandler(
								mContext, roomMessage, rowId, handler));

	}

	public void publishFailedMsg(RoomMessage roomMessage, String otherUserId,
			PublishNotifier handler, boolean isBlock) {

		
		// Refreshes the timestamp so the resend carries the current time rather than the earlier
		// attempt's.
		roomMessage.setTime(AppUtil.getCurrentTime(true));
		AppPushMessage<NewChatPushMessage> pushMessage = null;

		if (!isBlock) {
			pushMessage = ChatPushMessageFactory.getPushMessage(roomMessage,
					otherUserId);
		}

		// Reuses the row stored by the first attempt instead of saving again, so a retry adds no
		// second row.
		int rowId = roomMessage.get_id();

		String msg = "";
		Profile profile = PreferenceKeeper.getProfile();
		if (AppUtil.getMessageType(roomMessage.getType()) == MessageType.TEXT) {
			// Unlike publishMsg, the text is built as name, space-colon-space, content, without
			// Html.fromHtml; media resources are fetched with no format argument.
			msg = AppUtil.getUserFirstName(profile.getName()) + " : "
					+ roomMessage.getMsg();
		} else if (AppUtil.getMessageType(roomMessage.getType()) == MessageType.AUDIO) {
			msg = AppUtil.getUserFirstName(profile.getName()) + " : "
					+ mContext.getResources().getString(R.string.notification_audio);
		} else if (AppUtil.getMessageType(roomMessage.getType()) == MessageType.VIDEO) {
			// For video and image, an isSD value of 2 is rewritten to 1 before serialisation, so
			// the resent body carries 1; null or other values are left unchanged.
			if(roomMessage.getMedia().getIsSD() !=null && roomMessage.getMedia().getIsSD()==2)
				roomMessage.getMedia().setIsSD(1);
			msg = AppUtil.getUserFirstName(profile.getName()) + " : "
					+ mContext.getResources().getString(R.string.notification_video);
		} else if (AppUtil.getMessageType(roomMessage.getType()) == MessageType.IMG) {
			if(roomMessage.getMedia().getIsSD() !=null && roomMessage.getMedia().getIsSD()==2)
				roomMessage.getMedia().setIsSD(1);
			msg = AppUtil.getUserFirstName(profile.getName()) + " : "
					+ mContext.getResources().getString(R.string.notification_img);
		} else if (AppUtil.getMessageType(roomMessage.getType()) == MessageType.STICKER) {
			msg = AppUtil.getUserFirstName(profile.getName()) + " : "
					+ mContext.getResources().getString(R.string.notification_sticker);
		}
		String body = getFormattedMsgJson(roomMessage);
		Logger.INFO(TAG, "PUBLISH ROOM MESSAGE :before SUCCESS on channel:"
				+ roomMessage.getRoomId() + " :  : " + body, null);
		PubnubWrapper
				.getInstance()
				.publishChatMessage(
						roomMessage.getRoomId(),
						body,
						pushMessage,
						msg,
						PubnubCallbackFactory.getPublishMessageHandler(
								mContext, roomMessage, rowId, handler));

	}

	/**
	 * Typing notices are neither stored nor given a push payload, but their body is still stripped
	 * of local fields.
	 */
	public void publishStartTyping(String channel, PublishNotifier handler,
			RoomMessage message) {

		String body = getFormattedMsgJson(message);
		Logger.INFO(TAG, "PUBLISH Typing message :before SUCCESS on channel:"
				+ message.getRoomId() + " :  : " + body, null);
		PubnubWrapper.getInstance().publish(channel, body,
				PubnubCallbackFactory.getPublishStartTypingHandler(handler));

	}

	public void publishUserChannelMsg(String channel, UserMessage msg,
			PublishNotifier handler) {
		// User-channel messages are serialised whole, with no fields removed.
		String body = getFormattedUserChannelMsgJson(msg);
		PubnubWrapper
				.getInstance()
				.publishUserChannel(
						channel,
						body,
						PubnubCallbackFactory
								.getPublishUserChannelMessageHandler(handler));
	}

	// Strips local-only fields before the message is published
	private String getFormattedMsgJson(RoomMessage message) {
		// Serialises the message and parses it back into a Gson JsonObject, so fields can be
		// dropped by name; removing a key that is absent leaves the object unchanged.
		JsonObject jsonObject = AppUtil.parseJson(AppUtil.getJson(message));
		jsonObject.remove("isSender");
		jsonObject.remove("msgStatus");
		jsonObject.remove("_id");
		jsonObject.remove("isRead");
		jsonObject.remove("duration");

		jsonObject.remove("ender");
		return jsonObject.toString();
	}

	private String getFormattedUserChannelMsgJson(UserMessage msg) {
		return AppUtil.getJson(msg);
	}
}
