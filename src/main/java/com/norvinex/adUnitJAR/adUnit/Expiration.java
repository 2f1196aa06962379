/*
 * Lets an ad that carries this object go through a Parcel: writing adds nothing, and reading
 * builds a fresh empty Expiration through the private constructor.
 */
package com.norvinex.adUnitJAR.adUnit;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An ad's "expiration", mapped by Gson from a JSON object (an array is refused).
 * None of its contents are used, so nothing is written to or read from a parcel.
 */
public class Expiration implements Parcelable {

	public Expiration() {
	}

	public int describeContents() {
		// Zero, because the parcel holds no file descriptors for this type.
		return 0;
	}

	public void writeToParcel(Parcel out, int flags) {
	}

	public static final Parcelable.Creator<Expiration> CREATOR = new Parcelable.Creator<Expiration>() {
		public Expiration createFromParcel(Parcel in) {
			return new Expiration(in);
		}

		public Expiration[] newArray(int size) {
			return new Expiration[size];
		}
	};

	private Expiration(Parcel in) {
	}
}
