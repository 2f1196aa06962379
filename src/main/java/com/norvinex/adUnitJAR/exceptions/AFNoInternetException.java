/*
 * Unchecked; the message is the toString of the internet-not-reachable error code.
 */
package com.norvinex.adUnitJAR.exceptions;

import com.norvinex.adUnitJAR.sdk.AFAdSDK.AFAdSDKError;

/**
 * Thrown when the ad unit download cannot start because the device is offline.
 */
public class AFNoInternetException extends RuntimeException {

	public AFNoInternetException() {
		super(AFAdSDKError.AFSDKErrorCodeInternetNotReachable.toString());
	}
}
