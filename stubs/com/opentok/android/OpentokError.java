// Stand-in for the OpenTok error type (the stand-in session reports no errors).
package com.opentok.android;

public class OpentokError {
	private final String message;

	OpentokError(String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}
}
