/*
 * Holds the shared pull-to-refresh log tag and an empty-bodied warnDeprecation method.
 */
package com.garlador.aviddev.pullToRefresh;

public class Utils {

	static final String LOG_TAG = "PullToRefresh";

	@SuppressWarnings("unused")
	public static void warnDeprecation(String depreacted, String replacement) {

	}

}
