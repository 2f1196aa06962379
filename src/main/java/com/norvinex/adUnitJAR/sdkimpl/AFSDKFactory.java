/*
 * Lazily creates one shared ad SDK instance and hands it to every caller.
 */
package com.norvinex.adUnitJAR.sdkimpl;

import com.norvinex.adUnitJAR.sdk.AFAdSDK;

/**
 * Entry point of the ad SDK. Every caller gets the same DefaultAFAdSDK, created on first use.
 */
public class AFSDKFactory {

	private static AFAdSDK sAdSDK;

	/**
	 * Synchronized, since it is also reached from background threads (AFNetwork's tasks).
	 */
	public static synchronized AFAdSDK getAFAdSDK() {
		// The test and the assignment run under the class lock, so two threads arriving at once
		// still create only one instance.
		if (sAdSDK == null) {
			sAdSDK = new DefaultAFAdSDK();
		}
		return sAdSDK;
	}
}
