/*
 * Callback a download task uses to hand over the HTTP status it ended with.
 */
package com.norvinex.adUnitJAR.sdkimpl;

/**
 * Told when an ad unit download task ends, whatever its outcome, with the HTTP status it got.
 */
public interface AFAdSDKDownloadEvents {

	public void onDownloadTaskEnd(int httpRetCode);
}
