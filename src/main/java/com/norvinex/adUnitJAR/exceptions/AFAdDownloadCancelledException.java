/*
 * Signals a cancelled download as an unchecked exception whose message is the text of the
 * cancelled-by-developer error code.
 */
package com.norvinex.adUnitJAR.exceptions;

import com.norvinex.adUnitJAR.sdk.AFAdSDK.AFAdSDKError;

/**
 * Thrown when the ad unit download task was cancelled.
 */
public class AFAdDownloadCancelledException extends RuntimeException {

	public AFAdDownloadCancelledException() {
		super(AFAdSDKError.AFSDKErrorCodeAdDownloadCancelledByDeveloper.toString());
	}
}
