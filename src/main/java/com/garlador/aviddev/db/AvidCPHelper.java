/*
 * Builds the content URIs that callers pass to the content resolver. Each one is the provider's
 * root URI with a table or view name appended. The provider resolves only the paths its UriMatcher
 * registers. The room-list URI is also the one the provider notifies when rooms or profiles
 * change.
 */
package com.garlador.aviddev.db;

import android.net.Uri;

import com.garlador.aviddev.db.model.Profile;
import com.garlador.aviddev.model.bo.Block;

public class AvidCPHelper {

	public static class Uris
	{
		public static final Uri URI_ROOM_TABLE = Uri.withAppendedPath(ContentProviderData.CONTENT_URI, RoomTable.TABLE_NAME);
		public static final Uri URI_ROOM_MESSAGE_TABLE = Uri.withAppendedPath(ContentProviderData.CONTENT_URI, RoomMessageTable.TABLE_NAME);
		public static final Uri URI_USER_CONTENT = Uri.withAppendedPath(ContentProviderData.CONTENT_URI, Profile.class.getSimpleName());
		public static final Uri URI_BLOCK_CONTENT = Uri.withAppendedPath(ContentProviderData.CONTENT_URI, Block.class.getSimpleName());
		public static final Uri URI_ROOM_LIST = Uri.withAppendedPath(ContentProviderData.CONTENT_URI, AvidMediaContentProvider.ROOM_LIST_NAME);
	}
}
