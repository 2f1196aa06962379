/*
 * Unchecked; its message is the bad-call error code's toString, so the code appears in any stack
 * trace.
 */
package com.norvinex.adUnitJAR.exceptions;

import com.norvinex.adUnitJAR.sdk.AFAdSDK.AFAdSDKError;

/**
 * Thrown by requestModalAd for a modal type it cannot serve.
 */
public class AfAdRequestBadCallException extends RuntimeException {

	public AfAdRequestBadCallException() {
		super(AFAdSDKError.AFSDKErrorCodeAdvertisingBadCall.toString());
	}
}
