/*
 * Serves the room, message and profile tables through one content provider, plus a read-only room
 * list built by joining rooms with profiles. getType maps each URI to a table name, and every
 * operation then uses that name as the SQLite table. Writes notify the URI's observers, and room
 * or profile writes also notify the room-list URI, so cursors registered in query reload the
 * joined list. update doubles as an upsert, and bulkInsert runs it row by row inside one
 * transaction.
 */
package com.garlador.aviddev.db;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import com.garlador.aviddev.db.model.AppRoom;
import com.garlador.aviddev.db.model.Profile;
import com.garlador.aviddev.db.model.RoomMessage;

public class AvidMediaContentProvider extends ContentProvider {

	private static final UriMatcher sUriMatcher;
	private static final String TAG = "AvidContentProvider";
	public static final String ROOM_LIST_NAME = "rljq";

	static {
		// The 0 is the code for the root URI. Unregistered paths match as UriMatcher.NO_MATCH, and
		// getType leaves the table name null for them.
		sUriMatcher = new UriMatcher(0);
		sUriMatcher.addURI(ContentProviderData.AUTHORITY, RoomTable.TABLE_NAME, ContentProviderData.ID_ROOM_TABLE);
		sUriMatcher.addURI(ContentProviderData.AUTHORITY, RoomMessageTable.TABLE_NAME, ContentProviderData.ID_ROOM_MESSAGE_TABLE);
		sUriMatcher.addURI(ContentProviderData.AUTHORITY, Profile.class.getSimpleName(), ContentProviderData.ID_USER_CONTENT);
		sUriMatcher.addURI(ContentProviderData.AUTHORITY, ROOM_LIST_NAME, ContentProviderData.ID_ROOMLIST_CONTENT);
	}

	/**
	 * Sentinel that update returns when it inserts instead of updating; callers compare against it
	 * to tell a new row from an edited one.
	 */
	public static final int RECORD_INSERTED = 7890;
	private SQLiteDatabase db;


	/**
	 * Returns a table name rather than a MIME type. The other methods pass it straight to SQLite
	 * as the table, and the room-list name marks the joined view.
	 */
	@Override
	public String getType(Uri uri) {
		String dbTableName = null;

		int sUriToMatchType = sUriMatcher.match(uri);
		switch (sUriToMatchType) {
		case ContentProviderData.ID_ROOM_TABLE:
			dbTableName = AppRoom.class.getSimpleName();
			break;

		case ContentProviderData.ID_ROOM_MESSAGE_TABLE:
			dbTableName = RoomMessage.class.getSimpleName();
			break;
		case ContentProviderData.ID_USER_CONTENT:
			dbTableName=Profile.class.getSimpleName();
			break;
		case ContentProviderData.ID_ROOMLIST_CONTENT:
			dbTableName = ROOM_LIST_NAME;
			break;
		}

		return dbTableName;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		db = AvidDBHelper.getdbInstance(getContext());
		db.beginTransaction();
		long id = db.insert(getType(uri), null, values);
		db.setTransactionSuccessful();
		db.endTransaction();
		getContext().getContentResolver().notifyChange(uri, null);
		notifyRoomListIfRequired(uri);
		// SQLite returns -1 when the insert fails, which yields null. Otherwise the row id is
		// appended: id 12 gives the table URI followed by /12.
		return(id != -1 ? Uri.withAppendedPath(uri, id + "") : null);
	}

	@Override
	public boolean onCreate() {
		boolean dbCreated = true;
		try	{
			db = AvidDBHelper.getdbInstance(getContext());
		}catch(SQLException e) {
			dbCreated  = false;
		}

		return dbCreated;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		Cursor c = null;
		db = AvidDBHelper.getdbInstance(getContext());

		// The room list has no table of its own, so only it gets the raw join; every other name is
		// queried directly with the caller's arguments.
		if(!getType(uri).equals(ROOM_LIST_NAME)) {
			c = db.query(getType(uri), projection, selection, selectionArgs, null , null, sortOrder);
		} else {
			// Joins each room to its user's profile and keeps rooms that have a last message and a
			// user id and are not blocked either way (flag 0 or null), newest lmt first. The room
			// _id is aliased roomId because pr._id is selected too.
			String query = "SELECT ar."+ RoomTable.COLUMN_ID
					+" as roomId , ar."+RoomTable.COLUMN_USER_ID+
					", ar."+RoomTable.LAST_MESSAGE+
					",ar."+RoomTable.COLUMN_LAST_MESSAGE_TIME+
					", pr.hot"+
					", pr.isFav"+
					", pr.dnd"+
					", pr._id"+
					", pr.isDeactivate"+
					", pr.online"+
					", pr.name"+
					", pr.distance"+
					", pr.primaryMedia"+
					" FROM "+RoomTable.TABLE_NAME+" ar JOIN "+Profile.class.getSimpleName()+" pr ON ar."+RoomTable.COLUMN_USER_ID + " = pr._id" +
					" WHERE ar."+RoomTable.LAST_MESSAGE+" not null and (ar."+RoomTable.IS_BLOCK_BY_HIM+"=0 or ar."+RoomTable.IS_BLOCK_BY_HIM+" is null) and " +
					"(ar."+RoomTable.IS_BLOCK_BY_ME+"=0 or ar."+RoomTable.IS_BLOCK_BY_ME+" is null) and ar."+RoomTable.COLUMN_USER_ID+
					" not null order by ar."+ RoomTable.COLUMN_LAST_MESSAGE_TIME +" desc";
			c = db.rawQuery(query, null);
		}
		// Registering the cursor on this URI lets notifyChange on it, including the room-list
		// notice, re-run loaders.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		db = AvidDBHelper.getdbInstance(getContext());
		int deleteCount =  db.delete(getType(uri), selection, selectionArgs);

		Log.d(TAG, "deleted row :: "+deleteCount);

		// Like insert and update, delete tells the URI's observers and, where it applies, the
		// room list's.
		getContext().getContentResolver().notifyChange(uri, null);
		notifyRoomListIfRequired(uri);

		return(deleteCount);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		String tableName = getType(uri);
		db = AvidDBHelper.getdbInstance(getContext());

		// stays RECORD_INSERTED when the row is inserted instead of updated
		int rowUpdated = RECORD_INSERTED;

		// With no selection but an _id in the values, the row is looked up by _id, then updated if
		// it exists or inserted if not.
		if(selection == null && values.get("_id") != null) {
			String sel = "_id=?";
			String args[] = {values.get("_id").toString()};

			Cursor cursor = db.query(tableName, new String[] {"_id"}, sel, args, null, null, null, "1");

			if(cursor != null && cursor.getCount() > 0) {
				rowUpdated = db.update(tableName, values, sel, args);	
			} else {
				insert(uri, values);
			}
			if(cursor != null) {
				cursor.close();
			}
		}
		else if ("*".equals(selection)) {          //updating all the records
			rowUpdated = db.update(tableName, values, null, null);
		}
		else if(selection != null) {
			rowUpdated = db.update(tableName, values, selection, selectionArgs);
		} else {
			// With no selection and no _id, this is always an insert, and the method returns the
			// RECORD_INSERTED sentinel.
			insert(uri, values);
		}

		// RECORD_INSERTED is positive, so inserts also pass this check.
		if(rowUpdated > 0) {
			getContext().getContentResolver().notifyChange(uri, null);
			notifyRoomListIfRequired(uri);
		}
		return rowUpdated;
	}

	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
		// A null array gives -1, so the loop is skipped and 0 is returned.
		int numInserted = values == null ? -1 : values.length;
		int returnCount = 0;

		db = AvidDBHelper.getdbInstance(getContext());
		db.beginTransaction();
		try {
			for (int s = 0; s < numInserted; s++) {
				// Each row goes through update's upsert, so the total mixes row counts and
				// sentinels. For example, two new rows and one existing row give 7890 + 7890 + 1 =
				// 15781.
				returnCount += update(uri, values[s], null, null);
			}
			// Every row runs inside one transaction. endTransaction in finally rolls all of them
			// back if any row throws.
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		getContext().getContentResolver().notifyChange(uri, null);
		notifyRoomListIfRequired(uri);
		return returnCount;
	}

	/**
	 * The room list is derived from both the room and profile tables, so a change to either must
	 * reach its observers.
	 */
	private void notifyRoomListIfRequired(Uri uri) {
		if (getType(uri).equals(Profile.class.getSimpleName()) ||
				(getType(uri).equals(AppRoom.class.getSimpleName()))) {
			getContext().getContentResolver().notifyChange(AvidCPHelper.Uris.URI_ROOM_LIST, null);
		}
	}
}
