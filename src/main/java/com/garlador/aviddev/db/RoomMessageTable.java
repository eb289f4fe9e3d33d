/*
 * Names the message table and its columns. The table name is RoomMessage's simple name, the same
 * string the provider's getType returns for the message URI.
 */
package com.garlador.aviddev.db;

import android.net.Uri;

import com.garlador.aviddev.db.model.RoomMessage;

public class RoomMessageTable {

	public static final String TABLE_NAME = RoomMessage.class.getSimpleName();
	public static final Uri TABLE_URI = ContentProviderData.CONTENT_URI.buildUpon().appendPath(TABLE_NAME).build();

	public static final String COLUMN_ID = "_id";
	public static final String ROOM_ID = "roomId";
	public static final String TIME = "time";
	public static final String IS_READ = "isRead";
	public static String TYPE = "type";
	public static String FRM = "frm";
	public static String MSG_STATUS = "msgStatus";
}
