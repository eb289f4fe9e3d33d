package com.garlador.aviddev.fragment.helper;

import android.os.Parcel;
import android.os.Parcelable;

import android.widget.ImageView;

import com.garlador.aviddev.intrface.ISelfDes;

/**
 * No-op implementation of every callback; extend it and override only the events needed. It is
 * Parcelable but writes nothing, so a parcelled copy carries no state.
 */
public class SelfDesIHelper implements ISelfDes, Parcelable {

	@Override
	public void onTickYesSelf(boolean isChecked) {
	}

	@Override
	public void onLaunch(ImageView ivTick) {
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
	}
}
