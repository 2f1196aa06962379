package com.norvinex.adUnitJAR.sdkimpl;

/**
 * Bridge to a native (e.g. Unity/C++) host. The host loads the library that implements
 * onSdkEvent; DefaultAFAdSDK calls it only after extEnableJNIFeatures().
 */
public class afadunitnative {

	/**
	 * Event codes: 1 ads loaded, 2 ad unit initialised, 3 engage SDK initialised, 4 modal ad
	 * available, 5 modal ad failed (image download), 6 pending request cancelled, 7 modal ad
	 * failed (bad call), 10 modal pre-display, 11 displayed, 12 pre-dismiss, 13 dismissed,
	 * 14 leave application.
	 */
	public static native void onSdkEvent(int nSdkEvent);
}
