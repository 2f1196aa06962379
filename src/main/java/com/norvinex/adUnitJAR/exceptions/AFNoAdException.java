/*
 * Unchecked, with the no-ad error code's toString as its message; checking availability before
 * requesting avoids it.
 */
package com.norvinex.adUnitJAR.exceptions;

import com.norvinex.adUnitJAR.sdk.AFAdSDK.AFAdSDKError;

/**
 * Thrown by requestModalAd when no ad matches the request.
 */
public class AFNoAdException extends RuntimeException {

	public AFNoAdException() {
		super(AFAdSDKError.AFSDKErrorCodeAdvertisingNoAd.toString());
	}
}
