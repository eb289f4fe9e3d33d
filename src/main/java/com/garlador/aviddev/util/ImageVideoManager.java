package com.garlador.aviddev.util;

import android.os.Parcelable;

import com.garlador.aviddev.model.bo.CapturedData;

/**
 * Holder of the callback that receives captured or picked media.
 */
public class ImageVideoManager {

	/**
	 * Passed to the capture screens in a Bundle, hence Parcelable. parentId: -2 new media to upload,
	 * -1 a crop or profile picture change, 0 and up the tapped private library item.
	 */
	public interface ImageVideoData extends Parcelable {

		/**
		 * Implementations must provide writeToParcel, describeContents and a CREATOR to travel in
		 * a Bundle.
		 */
		void onDataReceive(CapturedData data, int parentId);
	}
}
