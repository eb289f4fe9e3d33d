/*
 * Static queries and updates on the message table, all through the content resolver of the context
 * stored by init, so init must run before any call. The unread counts share the UNREAD clause and
 * go through count. updateUnReadMessagesStatus also syncs the room's cached last message through
 * AppRoomDao, then asks BroadCastManager to refresh the unread count.
 */
package com.garlador.aviddev.db.dao;

import android.content.ContentValues;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;

import com.garlador.aviddev.db.RoomMessageTable;
import com.garlador.aviddev.db.model.AppRoom;
import com.garlador.aviddev.db.model.RoomMessage;
import com.garlador.aviddev.notifier.BroadCastManager;
import com.garlador.aviddev.util.AppUtil;
import com.garlador.aviddev.util.DBUtil;
import com.garlador.aviddev.util.Logger;

/**
 * Static DAO for chat messages; like AppRoomDao it works through the context given to init.
 * A message is unread while it was received (isSender 0) and isRead is 0 or NULL.
 */
public class RoomMessageDao {

	/**
	 * The parentheses keep the OR grouped when more conditions are joined with AND, as in "roomId
	 * = ? AND (isRead = 0 OR isRead IS NULL) AND isSender = 0".
	 */
	private static final String UNREAD = "(" + RoomMessageTable.IS_READ + " = 0 OR " + RoomMessageTable.IS_READ
			+ " IS NULL) AND isSender = 0";

	private static Context mContext;

	public static void init(Context context) {
		mContext = context;
	}

	/**
	 * Writes the message over its row, found by its _id.
	 */
	public static void updateChatMessage(Context context, RoomMessage roomMessage) {
		int rows = mContext.getContentResolver().update(RoomMessageTable.TABLE_URI, DBUtil.getContentValues(roomMessage), null, null);
		Logger.INFO(RoomMessageDao.class.getSimpleName(), "message " + roomMessage.get_id() + " status " + roomMessage.getMsgStatus() + " : " + rows);
	}

	/**
	 * Rewrites only the media column, as JSON, of the row whose _id is the message's.
	 */
	public static void updateSD(RoomMessage roomMessage) {
		ContentValues cv = new ContentValues();
		cv.put("media", AppUtil.getJson(roomMessage.getMedia()));
		mContext.getContentResolver().update(RoomMessageTable.TABLE_URI, cv, RoomMessageTable.COLUMN_ID + " = ?",
				new String[]{String.valueOf(roomMessage.get_id())});
	}

	public static int getUnReadMsgCount(Context context) {
		return count(new String[]{"count(*)"}, UNREAD, null);
	}

	public static int getUnReadMsgsGroupCount(Context context) {
		// Counts rooms with at least one unread message: 3 unread in room A and 1 in room B give
		// 2.
		return count(new String[]{"count(DISTINCT " + RoomMessageTable.ROOM_ID + ")"}, UNREAD, null);
	}

	public static int getUnReadMsgCountForRoom(Context context, String roomId, Long since) {
		// Only unread messages of the room with time at or after since are counted.
		return count(new String[]{"count(*)"}, RoomMessageTable.ROOM_ID + " = ? AND " + RoomMessageTable.TIME + " >= ? AND " + UNREAD,
				new String[]{roomId, String.valueOf(since)});
	}

	/**
	 * Returns the first column of the first row, or 0 when the cursor is null or empty; the cursor
	 * is closed in both cases.
	 */
	private static int count(String[] projection, String selection, String[] selectionArgs) {
		Cursor cursor = mContext.getContentResolver().query(RoomMessageTable.TABLE_URI, projection, selection, selectionArgs, null);
		int count = 0;
		if (cursor != null && cursor.moveToFirst()) {
			count = cursor.getInt(0);
		}
		if (cursor != null) {
			cursor.close();
		}
		return count;
	}

	/**
	 * Marks the room's messages read, and its last message too, as the room list shows that one.
	 */
	public static void updateUnReadMessagesStatus(Context context, String roomId) {
		ContentValues cv = new ContentValues();
		// The boolean is stored as 1, which is what getLastReadMessageDateSent selects on.
		cv.put(RoomMessageTable.IS_READ, true);
		mContext.getContentResolver().update(RoomMessageTable.TABLE_URI, cv, RoomMessageTable.ROOM_ID + " = ? AND " + UNREAD,
				new String[]{roomId});
		AppRoom room = AppRoomDao.getRoomUsingRoomId(mContext, roomId);
		// The room is saved again only when its last message is still marked unread.
		if (room != null && room.getLastMessage() != null && !room.getLastMessage().getIsRead()) {
			room.getLastMessage().setIsRead(true);
			AppRoomDao.saveRoom(mContext, room);
		}
		BroadCastManager.getInstance().updateUnreadMsgCount(mContext);
	}

	public static Loader<Cursor> getCursorLoaderForMessages(Context context, String roomId) {
		// Oldest first, so the chat reads top to bottom.
		return new CursorLoader(mContext, RoomMessageTable.TABLE_URI, null, RoomMessageTable.ROOM_ID + " = ?",
				new String[]{roomId}, RoomMessageTable.TIME + " ASC");
	}

	/**
	 * Time of the newest read message of the room, 0 when there is none.
	 */
	public static long getLastReadMessageDateSent(Context context, String roomId) {
		Cursor cursor = mContext.getContentResolver().query(RoomMessageTable.TABLE_URI,
				new String[]{"max(" + RoomMessageTable.TIME + ")"},
				RoomMessageTable.ROOM_ID + " = ? AND " + RoomMessageTable.IS_READ + " = 1", new String[]{roomId}, null);
		long time = 0;
		if (cursor != null && cursor.moveToFirst()) {
			// max over no matching rows still yields one row holding NULL, read here as 0.
			time = cursor.getString(0) == null ? 0 : cursor.getLong(0);
		}
		if (cursor != null) {
			cursor.close();
		}
		return time;
	}

	public static void deleteAllMessagesUsingRoomId(Context context, String roomId) {
		// Removes every message of the room; the room row itself is not touched here.
		mContext.getContentResolver().delete(RoomMessageTable.TABLE_URI, RoomMessageTable.ROOM_ID + " = ?", new String[]{roomId});
	}
}
