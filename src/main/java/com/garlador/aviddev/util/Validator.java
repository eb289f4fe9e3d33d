package com.garlador.aviddev.util;

import java.util.regex.Pattern;

/**
 * Input checks for the account screens.
 */
public class Validator {

	/**
	 * E.164: "+", a country code that does not start with 0, 7 to 15 digits in all.
	 */
	private static final Pattern MOBILE_NUMBER = Pattern.compile("^\\+[1-9][0-9]{6,14}$");

	/**
	 * The number comes "+"-prefixed, with hyphens and spaces already removed.
	 */
	public static boolean isValidMobileNumber(String number) {
		// Null is invalid rather than an error. Example: "+4412345678" passes; "4412345678" and
		// "+0412345678" fail.
		return number != null && MOBILE_NUMBER.matcher(number).matches();
	}
}
