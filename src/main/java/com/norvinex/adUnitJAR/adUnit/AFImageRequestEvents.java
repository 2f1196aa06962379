/*
 * A failure reports only the request, not which image failed or why.
 */
package com.norvinex.adUnitJAR.adUnit;

/**
 * Told once per AFImageRequest, on the main thread: when all its images are in, or on the first
 * failure.
 */
public interface AFImageRequestEvents {

	public void onImageRequestSuccess(AFImageRequest request);

	public void onImageRequestFailure(AFImageRequest request);
}
