/*
 * Unchecked; its message is the toString of the max-retries error code, so logs show the code
 * itself.
 */
package com.norvinex.adUnitJAR.exceptions;

import com.norvinex.adUnitJAR.sdk.AFAdSDK.AFAdSDKError;

/**
 * Thrown when the ad unit download has failed too many times in a row.
 */
public class AFAdMaxDownloadRetriesExceedException extends RuntimeException {

	public AFAdMaxDownloadRetriesExceedException() {
		super(AFAdSDKError.AFSDKErrorCodeMaxDownloadRetriesExceeded.toString());
	}
}
