/*
 * Serializable pair of an app id and its package name, saved so the app can be checked later.
 */
package com.norvinex.adUnitJAR.sdkimpl;

import java.io.Serializable;

/**
 * An app whose store page the user was sent to, checked until it shows up as installed; kept in
 * trkapps.ser.
 */
class TrackedAppInstall implements Serializable {

	/**
	 * Changing this value makes previously serialized instances unreadable.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Both fields are set only by the constructor and read through the getters.
	 */
	private long mAppId;
	private String mAppPackageName;

	TrackedAppInstall(long nAppId, String strAppPackageName) {
		mAppId = nAppId;
		mAppPackageName = strAppPackageName;
	}

	long getAppId() {
		return mAppId;
	}

	String getAppPackageName() {
		return mAppPackageName;
	}
}
