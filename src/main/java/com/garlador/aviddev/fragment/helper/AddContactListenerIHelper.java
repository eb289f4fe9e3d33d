/*
 * Implements AddContactListener and Parcelable with empty bodies: every callback, including
 * onDetachCalled, does nothing, and writeToParcel writes no data, so an instance carries no state.
 */
package com.garlador.aviddev.fragment.helper;

import android.os.Parcel;
import android.os.Parcelable;

import com.garlador.aviddev.db.model.Profile;
import com.garlador.aviddev.intrface.AddContactListener;

public class AddContactListenerIHelper implements AddContactListener,
			Parcelable {

		@Override
		public void showProcess() {
		}

		@Override
		public void failed() {
		}

		@Override
		public void success(Profile profile) {
		}

		@Override
		public void success(String mobileNo, String email) {
		}

		@Override
		public void canceled() {
		}

		@Override
		public void claimCodeClicked() {
		}

		/**
		 * Returns 0, meaning the parcel holds no special objects such as file descriptors.
		 */
		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {

		}



	@Override
	public void onDetachCalled() {
		
	}
}
