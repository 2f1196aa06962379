/*
 * Callbacks reporting connectivity changes, the library init task, and the four ways an ad unit
 * download can end.
 */
package com.norvinex.adUnitJAR.sdkimpl;

/**
 * Callbacks from AFNetwork's connectivity receiver, library init task and ad unit download task.
 */
public interface AFAdSDKPrivateDownloadEvents {

	public void onNetworkConnectivityChange(boolean bConnected);

	public void onLibInitTaskSuccess();

	/**
	 * The exception is null when the task was cancelled.
	 */
	public void onLibInitTaskFailure(Exception ex);

	public void onDownloadSuccess(String jSonStr);

	/**
	 * Gets the failing HTTP status, unlike onDownloadException, which gets the exception thrown
	 * during the download.
	 */
	public void onDownloadFailure(int httpErrorCode);

	public void onDownloadException(Exception someDownloadRelatedException);

	public void onDownloadCancelled();
}
