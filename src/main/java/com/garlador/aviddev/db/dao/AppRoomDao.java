/*
 * Reads and writes chat rooms, mostly through the content resolver against the room table URI, so
 * the provider sends change notices. Every method except updateIsBlockByHim uses the static
 * context set by init rather than its own argument, so init must run first. saveRoom relies on the
 * provider's upsert and its RECORD_INSERTED sentinel to react to newly created rooms. The two bulk
 * block-flag methods instead run SQL directly on the database.
 */
package com.garlador.aviddev.db.dao;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.garlador.aviddev.channel.ChannelSubscriber;
import com.garlador.aviddev.db.AvidCPHelper;
import com.garlador.aviddev.db.AvidDBHelper;
import com.garlador.aviddev.db.AvidMediaContentProvider;
import com.garlador.aviddev.db.RoomTable;
import com.garlador.aviddev.db.model.AppRoom;
import com.garlador.aviddev.util.AppUtil;
import com.garlador.aviddev.util.DBUtil;
import com.garlador.aviddev.util.Logger;
import com.garlador.aviddev.util.ProfileUtils;

import java.util.List;

public class AppRoomDao {

	/**
	 * Set by init. While it is null, the resolver calls that use it throw NullPointerException.
	 */
	private static Context mContext;

	public static void init(Context context) {
		mContext = context;
	}

	/**
	 * The null selection makes the provider upsert by the room's _id. A RECORD_INSERTED result
	 * means the room is new, so its user is added to the channel group and the profile is
	 * refreshed.
	 */
	public static void saveRoom(Context context, AppRoom room) {

		ContentResolver cr = mContext.getContentResolver();
		ContentValues cv = getContentValuesForRoomTable(mContext, room);
		int result = cr.update(RoomTable.TABLE_URI, cv, null, null);
		if (result == AvidMediaContentProvider.RECORD_INSERTED) { // new room created
			ChannelSubscriber.getInstance(mContext).addChannelToGroup(room.getUserId());
			if (room.getUserId() != null) {
				ProfileUtils.updateUserProfile(mContext, room.getUserId(), AppRoomDao.class.getSimpleName(), null);
			}
		}
	}

	private static ContentValues getContentValuesForRoomTable(Context context, AppRoom room) {
		return DBUtil.getContentValues(room);
	}

	public static Cursor getAllRooms(Context context) {
		ContentResolver cr = mContext.getContentResolver();
		// Newest last message first.
		return cr.query(RoomTable.TABLE_URI, null, null, null,
				RoomTable.COLUMN_LAST_MESSAGE_TIME + " DESC");
	}

	/**
	 * Returns the first room for the user, or null when none matches or the cursor is null.
	 */
	public static AppRoom getRoomUsingUserId(Context context, String userID) {
		ContentResolver cr = mContext.getContentResolver();
		Cursor cursor = cr.query(RoomTable.TABLE_URI, null, RoomTable.COLUMN_USER_ID+" = ?", new String[]{userID}, null);

		AppRoom room = null;
		if(cursor != null && cursor.moveToFirst()) {
			room = DBUtil.getFromContentValue(cursor, AppRoom.class);
		}

		if(cursor != null) {
			cursor.close();
		}

		return room;
	}

	public static AppRoom getRoomUsingRoomId(Context context, String roomId) {
		ContentResolver cr = mContext.getContentResolver();
		Cursor cursor = cr.query(RoomTable.TABLE_URI, null, RoomTable.COLUMN_ID+" = ?", new String[]{roomId}, null);

		AppRoom room = null;

		if(cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			room = DBUtil.getFromContentValue(cursor, AppRoom.class);
		}

		if(cursor != null) {
			cursor.close();
		}

		return room;
	}

	/**
	 * Projection, selection and sort stay null because the provider's room-list branch ignores
	 * them and runs its own join.
	 */
	public static Loader<Cursor> getCursorLoader(Context context) {

		String projection [] = null;
		String selection = null;
		String selectionArgs[] = null;
		String sortOrder = null;
		return new CursorLoader(mContext, AvidCPHelper.Uris.URI_ROOM_LIST, projection, selection, selectionArgs, sortOrder);
	}

	public static void updateLCT(Context context, String roomId, long lct) {

		if (lct <= 0) {
			// no valid time given, fall back to the current time
			lct = AppUtil.getCurrentTime(true);
		}
		ContentValues cv=new ContentValues();
		cv.put(RoomTable.LCT, lct);
		String selection=RoomTable.COLUMN_ID+" = ?";
		String []selectionArgs={roomId};
		// When a row changes, the provider also notifies the room-list observers, since this is a
		// room-table write.
		int rowsUpdated = mContext.getContentResolver().update(RoomTable.TABLE_URI, cv, selection, selectionArgs);

		Logger.INFO(AppRoomDao.class.getSimpleName(), "No Of Rows Updated : " + rowsUpdated);
	}

	public static long getLCT(Context context, String roomId) {

		ContentResolver cr = mContext.getContentResolver();
		Cursor cursor = cr.query(RoomTable.TABLE_URI,
				new String []{RoomTable.LCT},
				RoomTable.COLUMN_ID + " = ?",
				new String[]{roomId}, null);
		long lastConnectionTime = 0;
		if (cursor!=null && cursor.getCount()>0) {
			cursor.moveToFirst();
			// getString is checked first so that a NULL lct is read as 0 explicitly.
			lastConnectionTime = cursor.getString(0)==null?0:cursor.getLong(0);
		}
		if(cursor != null) {
			cursor.close();
		}
		return lastConnectionTime;
	}


	public static String[] getAllUserIDsForGroupPresence(Context context) {
		ContentResolver cr = mContext.getContentResolver();
		Cursor cursor = cr.query(AvidCPHelper.Uris.URI_ROOM_TABLE,
				new String[] { RoomTable.COLUMN_USER_ID }, null,
				null, null);
		String[] data = null;
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				data = new String[cursor.getCount()+ 1];
				do {
					data[cursor.getPosition()] = cursor.getString(0);
				} while (cursor.moveToNext());
			}
		}

		if(cursor != null) {
			cursor.close();
		}

		// A null cursor or no rows yields an empty array rather than null.
		if (data == null) {
			data = new String[0];
		}

		return data;
	}

	//insert Bulk Rooms
	public static int insertBulkRooms(Context context, List<AppRoom> roomList) {
		// The provider upserts each room by _id, so the returned total includes RECORD_INSERTED
		// once for every new room.
		return mContext.getContentResolver().bulkInsert(RoomTable.TABLE_URI, DBUtil.getContentValuesList(roomList));
	}

	/*
	 * clear the last message and update the LCT
	 */
	public static void updateLastMessageAndLCT(Context context, String roomId, String serverTime) {

		ContentValues cv = new ContentValues();
		// serverTime must be a decimal number; otherwise parseLong throws NumberFormatException
		// before anything is written.
		cv.put(RoomTable.LCT, Long.parseLong(serverTime));
		// A null last message drops the room from the joined room list, whose query requires
		// lastMessage to be not null.
		cv.put(RoomTable.LAST_MESSAGE, (String) null);

		String selection = RoomTable.COLUMN_ID + " = ?";
		String[] selectionArgs = { roomId };
		int rowsUpdated = mContext.getContentResolver().update(RoomTable.TABLE_URI, cv, selection, selectionArgs);
		Logger.INFO(AppRoomDao.class.getSimpleName(), "No Of Rows Updated : " + rowsUpdated);
	}

	public static long getLRT(Context context, String roomId) {

		ContentResolver cr = mContext.getContentResolver();
		Cursor cursor = cr.query(RoomTable.TABLE_URI,
				new String []{RoomTable.LRT},
				RoomTable.COLUMN_ID + " = ?",
				new String[]{roomId}, null);
		long lastMessageReceivedTime = 0;
		if (cursor!=null && cursor.getCount()>0) {
			cursor.moveToFirst();
			// NULL is handled the same way as in getLCT.
			lastMessageReceivedTime = cursor.getString(0)==null?0:cursor.getLong(0);
		}
		if(cursor != null) {
			cursor.close();
		}
		return lastMessageReceivedTime;
	}

	public static void updateLRT(Context context, String roomId, long currentServerTime) {
		ContentValues cv = new ContentValues();
		cv.put(RoomTable.LRT, currentServerTime);
		String selection = RoomTable.COLUMN_ID + " = ?";
		String[] selectionArgs = { roomId };
		int rowsUpdated = mContext.getContentResolver().update(RoomTable.TABLE_URI, cv, selection, selectionArgs);
		Logger.INFO(AppRoomDao.class.getSimpleName(), "No Of Rows Updated for LRT : " + rowsUpdated);
	}

	public static String getRoomIdUsingUserId(Context context, String userId) {
		ContentResolver cr = mContext.getContentResolver();
		Cursor cursor = cr.query(RoomTable.TABLE_URI, null, RoomTable.COLUMN_USER_ID+" = ?", new String[]{userId}, null);

		String roomId = null;
		if(cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			// Reads the column by name because the null projection returns every column.
			roomId = cursor.getString(cursor.getColumnIndex(RoomTable.COLUMN_ID));
		}

		if(cursor != null) {
			cursor.close();
		}
		return roomId;
	}

	public static void deleteAllRooms(Context context) {
		mContext.getContentResolver().delete(RoomTable.TABLE_URI, null, null);
	}

	/*
	 * update block room
	 */
	public static void updateIsBlockByMe(Context context, String userId, boolean isBlock) {

		ContentValues cv = new ContentValues();
		// The boolean is stored as 1 or 0, which matches the =0 checks in the room-list query.
		cv.put(RoomTable.IS_BLOCK_BY_ME, isBlock);
		String selection = RoomTable.COLUMN_USER_ID + " = ?";
		String[] selectionArgs = { userId };
		int rowsUpdated = mContext.getContentResolver().update(RoomTable.TABLE_URI, cv, selection,
				selectionArgs);
		Logger.INFO(AppRoomDao.class.getSimpleName(), "No of Rows Updated for updateBlockByMe : " + rowsUpdated);
	}

	/*
	 * update block room
	 */
	public static void updateIsBlockByHim(Context context, String userId, boolean isBlock) {

		ContentValues cv = new ContentValues();
		cv.put(RoomTable.IS_BLOCK_BY_HIM, isBlock);
		String selection = RoomTable.COLUMN_USER_ID + " = ?";
		String[] selectionArgs = { userId };
		int rowsUpdated = context.getContentResolver().update(RoomTable.TABLE_URI, cv, selection,
				selectionArgs);
		Logger.INFO(AppRoomDao.class.getSimpleName(), "No of Rows Updated for updateIsBlockByHim : "
				+ rowsUpdated);
	}

	public static void updateBlockedByMe(Context context) {
		// Runs SQL directly on SQLite, so no change notice reaches room-list observers. It only
		// sets the flag to 1 for users whose profile has isBlock=1 and never clears it.
		SQLiteDatabase db = AvidDBHelper.getdbInstance(mContext);
		String query="update "+RoomTable.TABLE_NAME+" set "+RoomTable.IS_BLOCK_BY_ME+"=1 where "+ RoomTable.COLUMN_USER_ID +" in (select _id from Profile where isBlock=1)";
		db.execSQL(query);
		Logger.INFO(AppRoomDao.class.getSimpleName(), "total "+RoomTable.IS_BLOCK_BY_ME +" user count : "+db.query(RoomTable.TABLE_NAME, null, RoomTable.IS_BLOCK_BY_ME +"=1", null, null, null, null).getCount());
	}

	public static void updateBlockedByHim(Context context,List<String> blockedBy) {
		Object[] peopleWhoBlockedMe = blockedBy == null ? new Object[0] : blockedBy.toArray();
		// Builds one placeholder per id, so three ids give "?,?,?". The ids are then bound as
		// arguments rather than spliced into the SQL.
		StringBuilder placeholders = new StringBuilder();
		for (int i = 0; i < peopleWhoBlockedMe.length; i++) {
			if (i > 0) {
				placeholders.append(',');
			}
			placeholders.append('?');
		}
		SQLiteDatabase db = AvidDBHelper.getdbInstance(mContext);
		String query="update "+RoomTable.TABLE_NAME+" set "+RoomTable.IS_BLOCK_BY_HIM+"=1 where "+ RoomTable.COLUMN_USER_ID +" in ("+placeholders+")";
		Logger.INFO(AppRoomDao.class.getSimpleName(), "query : "+query);
		// Like updateBlockedByMe, this bypasses the provider and only ever sets the flag.
		db.execSQL(query, peopleWhoBlockedMe);
		Logger.INFO(AppRoomDao.class.getSimpleName(), "total blockedbyhim user count : "+db.query(RoomTable.TABLE_NAME, null, RoomTable.IS_BLOCK_BY_HIM +"=1", null, null, null, null).getCount());
	}

	public static long getMaxLCT(Context context) {

		ContentResolver cr = mContext.getContentResolver();
		// The maximum is computed in SQL. With no rooms, max() still returns one row holding NULL.
		Cursor cursor = cr.query(RoomTable.TABLE_URI,
				new String []{"max("+RoomTable.LCT+")"},
				null,
				null, null);
		long lastConnectionTime = 0;
		if (cursor!=null && cursor.getCount()>0) {
			cursor.moveToFirst();
			lastConnectionTime = cursor.getLong(0);
		}
		if(cursor != null) {
			cursor.close();
		}
		return lastConnectionTime;
	}

	/**
	 * Returns the first matching room's userId, or null when the id matches no room.
	 */
	public static String getUserIdFromRoomId(String roomId) {
		ContentResolver cr = mContext.getContentResolver();
		Cursor cursor = cr.query(RoomTable.TABLE_URI, null, RoomTable.COLUMN_ID + " = ?", new String[]{roomId}, null);
		String userId = null;
		if(cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			userId = cursor.getString(cursor.getColumnIndex(RoomTable.COLUMN_USER_ID));
		}

		if(cursor != null) {
			cursor.close();
		}
		return userId;

	}
}
