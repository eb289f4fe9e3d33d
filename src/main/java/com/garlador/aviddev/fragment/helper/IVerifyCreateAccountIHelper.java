/*
 * A no-op IVerifyCreateAccount that can travel in a Parcel: every callback is empty, writeToParcel
 * writes nothing, and CREATOR rebuilds a fresh empty instance.
 */
package com.garlador.aviddev.fragment.helper;

import android.os.Parcel;
import android.os.Parcelable;

import com.garlador.aviddev.intrface.IVerifyCreateAccount;

public class IVerifyCreateAccountIHelper implements IVerifyCreateAccount, Parcelable {

	@Override
	public void launched() {
		
	}
	
	@Override
	public void canceled() {

	}

	@Override
	public void success() {

	}

	@Override
	public void failed() {
	}

	@Override
	public void showProcess() {
	}

	@Override
	public void wrongNumber() {

	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {

	}

	/**
	 * Android uses this to unparcel the type. Since nothing is written, createFromParcel reads
	 * nothing and just constructs a new instance.
	 */
	public static final Parcelable.Creator<IVerifyCreateAccountIHelper> CREATOR = new Parcelable.Creator<IVerifyCreateAccountIHelper>() {
		@Override
		public IVerifyCreateAccountIHelper createFromParcel(Parcel source) {
			return new IVerifyCreateAccountIHelper();
		}

		@Override
		public IVerifyCreateAccountIHelper[] newArray(int size) {
			return new IVerifyCreateAccountIHelper[size];
		}
	};
}
