/*
 * Unchecked, so callers need no throws clause; the message is the toString of the
 * already-displayed error code.
 */
package com.norvinex.adUnitJAR.exceptions;

import com.norvinex.adUnitJAR.sdk.AFAdSDK.AFAdSDKError;

/**
 * Thrown by requestModalAd when a modal ad is already showing.
 */
public class AFAdAlreadyDisplayedException extends RuntimeException {

	public AFAdAlreadyDisplayedException() {
		super(AFAdSDKError.AFSDKErrorCodeAdvertisingAlreadyDisplayed.toString());
	}
}
