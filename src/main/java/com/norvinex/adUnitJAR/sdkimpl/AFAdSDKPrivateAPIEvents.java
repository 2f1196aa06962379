/*
 * Success or failure callback for one private API call.
 */
package com.norvinex.adUnitJAR.sdkimpl;

/**
 * Outcome of an AFNetwork.ApiCallTask, delivered on the main thread.
 */
public interface AFAdSDKPrivateAPIEvents {

	/**
	 * The response body of a 2xx/3xx reply.
	 */
	public void onAPISuccess(String apiResponse);

	public void onAPIFailure();
}
