/*
 * Parcelable implementation of IConfirmWink's cancel, send-wink, launch and don't-prompt callbacks
 * that does nothing. A subclass can override only what it needs, and writeToParcel writes nothing.
 */
package com.garlador.aviddev.fragment.helper;

import android.os.Parcel;
import android.os.Parcelable;

import com.garlador.aviddev.intrface.IConfirmWink;

public class ConfirmWinkIHelper implements IConfirmWink, Parcelable {

	@Override
	public void canceled() {
	}

	@Override
	public void sendWink() {
	}

	@Override
	public void launched() {
	}

	@Override
	public void checkedDontPrompt(boolean isPrompt) {
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
	}
}
