/*
 * Empty value that an app's data can hold and still be parcelled; writeToParcel adds no bytes, so
 * the private parcel constructor must read none, or fields written after it would be misread.
 */
package com.norvinex.adUnitJAR.adUnit;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An app's "supportedOnScreens", mapped by Gson from a JSON object (an array is refused).
 * None of its contents are used, so nothing is written to or read from a parcel.
 */
public class SupportedOnScreens implements Parcelable {

	public SupportedOnScreens() {
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel out, int flags) {
	}

	public static final Parcelable.Creator<SupportedOnScreens> CREATOR = new Parcelable.Creator<SupportedOnScreens>() {
		public SupportedOnScreens createFromParcel(Parcel in) {
			return new SupportedOnScreens(in);
		}

		public SupportedOnScreens[] newArray(int size) {
			// The slots start null and the caller fills them.
			return new SupportedOnScreens[size];
		}
	};

	private SupportedOnScreens(Parcel in) {
	}
}
