/*
 * Names the room table and its columns for queries and ContentValues. The table name is AppRoom's
 * simple name, the same string the provider's getType returns for the room URI, so renaming that
 * class renames the table.
 */
package com.garlador.aviddev.db;

import android.net.Uri;

import com.garlador.aviddev.db.model.AppRoom;

public class RoomTable {

	public static final String TABLE_NAME = AppRoom.class.getSimpleName();
	public static final Uri TABLE_URI = ContentProviderData.CONTENT_URI.buildUpon().appendPath(TABLE_NAME).build();

	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_USER_ID = "userId";
	public static final String COLUMN_LAST_MESSAGE_TIME = "lmt";
	public static final String LCT="lct";
	public static final String LAST_MESSAGE = "lastMessage";
	public static final String LRT="lrt";
	public static final String IS_BLOCK_BY_ME="isBlockByMe";
	public static final String IS_BLOCK_BY_HIM="isBlockByHim";
}
