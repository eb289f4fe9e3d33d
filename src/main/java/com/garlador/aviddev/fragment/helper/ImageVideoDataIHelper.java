/*
 * Parcelable receiver for captured media that does nothing. ProfileFragment subclasses it to
 * upload a capture. writeToParcel writes nothing, so no state travels through a parcel.
 */
package com.garlador.aviddev.fragment.helper;

import android.os.Parcel;
import android.os.Parcelable;

import com.garlador.aviddev.model.bo.CapturedData;
import com.garlador.aviddev.util.ImageVideoManager;

public class ImageVideoDataIHelper implements ImageVideoManager.ImageVideoData, Parcelable {

	@Override
	public void onDataReceive(CapturedData capturedData, int index) {
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
	}
}
