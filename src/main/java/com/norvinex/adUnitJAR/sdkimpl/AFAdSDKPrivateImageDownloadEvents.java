/*
 * Callbacks for one image download, each keyed by the image URL so one listener can follow several
 * downloads.
 */
package com.norvinex.adUnitJAR.sdkimpl;

import android.graphics.Bitmap;

/**
 * Outcome of one image download; the id is the image URL.
 */
public interface AFAdSDKPrivateImageDownloadEvents {

	public void onDownloadSuccess(String downloadId, Bitmap bitmap);

	public void onDownloadFailure(String downloadId);

	public void onDownloadException(String downloadId, Exception exn);

	public void onDownloadCancelled(String downloadId);
}
