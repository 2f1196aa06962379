/*
 * Empty Parcelable, so ads that hold filters can be parcelled; CREATOR returns a new empty
 * instance and reads nothing from the parcel.
 */
package com.norvinex.adUnitJAR.adUnit;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An ad's "filters", mapped by Gson from a JSON object (an array is refused).
 * None of its contents are used, so nothing is written to or read from a parcel.
 */
public class Filters implements Parcelable {

	public Filters() {
	}

	public int describeContents() {
		// Zero, as no file descriptors are written.
		return 0;
	}

	public void writeToParcel(Parcel out, int flags) {
	}

	public static final Parcelable.Creator<Filters> CREATOR = new Parcelable.Creator<Filters>() {
		public Filters createFromParcel(Parcel in) {
			return new Filters(in);
		}

		public Filters[] newArray(int size) {
			// Arrays come back unfilled, with every slot null.
			return new Filters[size];
		}
	};

	private Filters(Parcel in) {
	}
}
