package com.garlador.aviddev.notification;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.text.Html;

import com.garlador.aviddev.R;
import com.garlador.aviddev.activity.AvidFragmentBaseActivity;
import com.garlador.aviddev.db.dao.RoomMessageDao;
import com.garlador.aviddev.db.dao.RoomService;
import com.garlador.aviddev.db.dao.UserDao;
import com.garlador.aviddev.db.model.Profile;
import com.garlador.aviddev.db.model.RoomMessage;
import com.garlador.aviddev.model.MessageType;
import com.garlador.aviddev.util.AppUtil;
import com.garlador.aviddev.util.BedgeUtil;
import com.garlador.aviddev.util.Logger;
import com.garlador.aviddev.util.PreferenceKeeper;

import java.util.Random;

public class NotificationBuilder {

	private static boolean wasAppInBG = true;
	public static String MSG_FOR = "msgFor";
	public static String CHAT_MSG = "chat";

	private static String TAG = NotificationBuilder.class.getName();

	public static boolean isWasAppInBG() {
		return wasAppInBG;
	}

	public static void setWasAppInBG(boolean appInBG) {
		wasAppInBG = appInBG;
	}

	public static void getNotificationForNewChat(Context context,
			RoomMessage message) {

		if (!PreferenceKeeper.getProfile().getDnd()
				&& !message.getFrm().equals(PreferenceKeeper.getProfileId())
				&& !(AppUtil.getMessageType(message.getType()) == MessageType.VIDEO_RECV_CALL)
				&& !(AppUtil.getMessageType(message.getType()) == MessageType.AUDIO_RECV_CALL)
				&& !(RoomService.CURRENT_ROOM_ID != null && RoomService.CURRENT_ROOM_ID
						.equals(message.getRoomId()))) {
			if (!isWasAppInBG() && (AvidFragmentBaseActivity.previousPosition == 1)) {
				getDeviceNotificationSoundAndVibrate(context);
			} else {
				String msg = message.getMsg();
				String title = context.getString(R.string.app_name);

				int noOfConversations = RoomMessageDao
						.getUnReadMsgsGroupCount(context);
				int noOfUnReadMsgs = RoomMessageDao.getUnReadMsgCount(context);
				String username = null;

				BedgeUtil.setBadge(context, noOfUnReadMsgs);
				if (noOfConversations > 1) {
					msg = Html
							.fromHtml(
									context.getResources()
											.getString(
													R.string.notification_multiple_conversations,
													noOfUnReadMsgs,
													noOfConversations))
							.toString();
				} else {
					Profile profile = UserDao.getFriendProfile(context,
							message.getFrm());
					if (profile != null) {
						username = AppUtil.getUserFirstName(profile.getName());
					} else {
						username = "NewUser";
					}
					if (noOfUnReadMsgs > 1) {
						msg = Html
								.fromHtml(
										context.getResources()
												.getString(
														R.string.notification_single_conversations,
														noOfUnReadMsgs))
								.toString();
					} else {

						switch (AppUtil.getMessageType(message.getType())) {
						case TEXT:
							msg = username + ": " + msg;
							break;
						case AUDIO:
							msg = Html
									.fromHtml(
											context.getResources()
													.getString(
															R.string.notification_audio,
															username))
									.toString();
							break;
						case AUDIO_MISS_CALL:
							msg = Html
									.fromHtml(
											context.getResources()
													.getString(
															R.string.notification_audio_missed,
															username))
									.toString();
							break;
						case VIDEO_MISS_CALL:
							msg = Html
									.fromHtml(
											context.getResources()
													.getString(
															R.string.notification_video_missed,
															username))
									.toString();
							break;
						case AUDIO_RECV_CALL:
							msg = Html
									.fromHtml(
											context.getResources()
													.getString(
															R.string.notification_audio_ended,
															username))
									.toString();
							break;
						case VIDEO_RECV_CALL:
							msg = Html
									.fromHtml(
											context.getResources()
													.getString(
															R.string.notification_video_ended,
															username))
									.toString();
							break;
						case IMG:
							msg = Html
									.fromHtml(
											context.getResources()
													.getString(
															R.string.notification_img,
															username))
									.toString();
							break;
						case STICKER:
							msg = Html
									.fromHtml(
											context.getResources()
													.getString(
															R.string.notification_sticker,
															username))
									.toString();
							break;
						case CALL_BUSY:
							msg = Html
									.fromHtml(
											context.getResources()
													.getString(
															R.string.notification_call_busy,
															username))
									.toString();
							break;
						case VIDEO:
							msg = Html
									.fromHtml(
											context.getResources()
													.getString(
															R.string.notification_video,
															username))
									.toString();
							break;
						case WINK:
							msg = Html
									.fromHtml(
											context.getResources()
													.getString(
															R.string.notification_wink,
															username))
									.toString();
							break;
						case WINK_FROM_WINK_GAME:
							msg = Html
									.fromHtml(
											context.getResources()
													.getString(
															R.string.notification_wink,
															username))
									.toString();
							break;
						default:
							break;
						}
					}
				}

				if (msg != null && !msg.equalsIgnoreCase("")) {

					PendingIntent mIntent = PendingIntent.getActivity(context,
							new Random().nextInt(1000),
							getNotificationIntentForChatPush(context),
							PendingIntent.FLAG_UPDATE_CURRENT);
					NotificationManager mNotifyMgr = (NotificationManager) context
							.getSystemService(android.app.Activity.NOTIFICATION_SERVICE);
					NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
							context.getApplicationContext())
							.setSmallIcon(R.drawable.app_notification_icon)
							.setContentTitle(title).setTicker(msg)
							.setContentText(msg).setAutoCancel(true);
					int notifyID = 0;
					mBuilder.setSound(Uri.parse("android.resource://"
							+ context.getPackageName() + "/"
							+ R.raw.chat_message_notification));

					mBuilder.setContentIntent(mIntent);
					mBuilder.setVibrate(new long[] { 1000, 1000 });
					mNotifyMgr.notify(notifyID, mBuilder.build());
				}
			}
		}
	}


	public static void cancelNotificationForChat(Context context) {
		if (context != null) {
			try {
				NotificationManager notificationManager = (NotificationManager) context
						.getSystemService(android.app.Activity.NOTIFICATION_SERVICE);
				notificationManager
						.cancel(0);
			} catch (Exception ex) {
				Logger.ERROR(context.getClass().getSimpleName(),
						"ERROR IN CANCEL NOTIFICATION BAR : " + ex.getMessage(), ex.getCause());
			}
		}
	}

	public static void getDeviceNotificationSoundAndVibrate(Context context) {
			if (!PreferenceKeeper.getProfile().getDnd()) {
				try {
					Vibrator v = (Vibrator) context
							.getSystemService(Context.VIBRATOR_SERVICE);
					v.vibrate(300);
				} catch (Exception ex) {
					Logger.ERROR(context.getClass().getSimpleName(), "ERROR IN VIBRATION : "
							+ ex.getMessage(), ex.getCause());
				}
			} 
	}

	public static Intent getNotificationIntentForChatPush(Context context) {
		return new Intent(context, AvidFragmentBaseActivity.class).setFlags(
				Intent.FLAG_ACTIVITY_SINGLE_TOP
						| Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra(MSG_FOR,
				CHAT_MSG);
	}

}
