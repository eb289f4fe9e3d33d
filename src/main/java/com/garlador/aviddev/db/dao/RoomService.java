package com.garlador.aviddev.db.dao;

import android.content.Context;
import android.net.Uri;

import com.garlador.aviddev.db.RoomMessageTable;
import com.garlador.aviddev.db.model.AppRoom;
import com.garlador.aviddev.db.model.RoomMessage;
import com.garlador.aviddev.notifier.BroadCastManager;
import com.garlador.aviddev.util.DBUtil;
import com.garlador.aviddev.util.PreferenceKeeper;

import java.util.List;

/**
 * Stores chat messages together with their room's last message, and tracks the room on screen.
 */
public class RoomService {

	/**
	 * Id of the room whose chat is on screen, null when none is; its messages are saved as read.
	 */
	public static volatile String CURRENT_ROOM_ID;

	/**
	 * Saves one sent or received message and returns its row id (-1 if it was stored already).
	 */
	public static int saveChatMessages(Context context, RoomMessage message) {
		if (message.getIsSender() == null) {
			// Set only when the message has no isSender yet, by comparing the sender with the own
			// profile id, ignoring case.
			message.setIsSender(message.getFrm().equalsIgnoreCase(PreferenceKeeper.getProfileId()));
		}
		// Own messages and messages of the room on screen are stored as read.
		message.setIsRead(message.getIsSender() || message.getRoomId().equals(CURRENT_ROOM_ID));
		Uri uri = context.getContentResolver().insert(RoomMessageTable.TABLE_URI, DBUtil.getContentValues(message));
		// A refused insert returns no URI and gives -1; otherwise the last path segment is the new
		// row id.
		int rowId = uri == null ? -1 : Integer.parseInt(uri.getLastPathSegment());
		// The other user's id is passed only for a received message.
		saveLastMessage(context, message.getRoomId(), message, message.getIsSender() ? null : message.getFrm());
		BroadCastManager.getInstance().updateUnreadMsgCount(context);
		return rowId;
	}

	/**
	 * Saves a room's history, oldest first; messages already stored are skipped by the table.
	 * A received message is unread when it is newer than the room's last read time.
	 */
	public static void saveBulkChatMessages(Context context, List<RoomMessage> messages, long lastMessageTime, boolean toSubscribe) {
		// The list must not be empty; as it runs oldest first, its last element is the room's
		// newest message.
		RoomMessage lastMessage = messages.get(messages.size() - 1);
		String roomId = lastMessage.getRoomId();
		long lrt = AppRoomDao.getLRT(context, roomId);
		String userId = null;
		for (RoomMessage message : messages) {
			boolean read = message.getIsSender() || roomId.equals(CURRENT_ROOM_ID)
					|| (message.getTime() != null && message.getTime() <= lrt);
			message.setIsRead(read);
			if (!message.getIsSender()) {
				// Ends as the sender of the newest received message; null when every message is
				// our own.
				userId = message.getFrm();
			}
		}
		context.getContentResolver().bulkInsert(RoomMessageTable.TABLE_URI, DBUtil.getContentValuesList(messages));
		saveLastMessage(context, roomId, lastMessage, userId);
		// The caller supplies lastMessageTime; it is stored as the room's LCT.
		AppRoomDao.updateLCT(context, roomId, lastMessageTime);
		BroadCastManager.getInstance().updateUnreadMsgCount(context);
	}

	/**
	 * Upserts the room with its newest message; a room first seen here is created with the other
	 * user's id when known.
	 */
	private static void saveLastMessage(Context context, String roomId, RoomMessage message, String userId) {
		AppRoom room = new AppRoom();
		room.set_id(roomId);
		room.setLastMessage(message);
		room.setUserId(userId);
		AppRoomDao.saveRoom(context, room);
	}
}
