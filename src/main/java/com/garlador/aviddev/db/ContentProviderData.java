/*
 * Holds the provider authority, the root content URI built from it, and the match codes the
 * provider's UriMatcher returns for each registered path.
 */
package com.garlador.aviddev.db;

import android.net.Uri;

import com.garlador.aviddev.constant.AppConstant;

public class ContentProviderData {

	public static final String SCHEME = "content";
	public static final String AUTHORITY = AppConstant.CONTENT_PROVIDER_AUTHORITY_NAME();
	public static final Uri CONTENT_URI = Uri.parse(SCHEME + "://" + AUTHORITY);

	/**
	 * getType switches on these codes, so they must stay distinct from each other and from the
	 * root code 0.
	 */
	public static final int ID_ROOM_TABLE = 4;
	public static final int ID_ROOM_MESSAGE_TABLE = 5;
	public static final int ID_USER_CONTENT = 6;
	public static final int ID_ROOMLIST_CONTENT = 7;
}
