/*
 * Parcelable implementation of the blocked-user tick and cross callbacks that does nothing. A
 * subclass can override what it needs, and nothing is written to the parcel.
 */
package com.garlador.aviddev.fragment.helper;

import android.os.Parcel;
import android.os.Parcelable;

import com.garlador.aviddev.intrface.OnBlockedUserListener;

public class BlockedUserIHelper implements OnBlockedUserListener, Parcelable {

	@Override
	public void isCrossClicked() {
	}

	@Override
	public void isTickClicked() {
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
	}
}
