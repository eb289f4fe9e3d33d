/*
 * Implements CountryPickerListener and Parcelable with empty bodies: picking a country does
 * nothing and writeToParcel writes no data, so an instance holds no state.
 */
package com.garlador.aviddev.fragment.helper;

import android.os.Parcel;
import android.os.Parcelable;

import com.garlador.aviddev.intrface.CountryPickerListener;

public class CountryPickerListenerIHelper implements
		CountryPickerListener, Parcelable {

	@Override
	public void onSelectCountry(String name, String code, String flag) {

	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {		
	}

}
