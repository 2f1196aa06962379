/*
 * A default events delegate that only writes SDK and ad lifecycle callbacks to the log and changes
 * no state. The displayed and dismissed callbacks ask the SDK from AFSDKFactory for
 * isModalAdDisplayingNow, so the log shows that flag as it stands when each callback runs. The
 * pre-display, pre-dismiss and display-failure callbacks do nothing.
 */
package com.norvinex.adUnitJAR.sdkimpl;

import com.norvinex.adUnitJAR.sdk.AFAdSDK;
import com.norvinex.adUnitJAR.sdk.AFAdSDKEventsDelegate;
import com.norvinex.appbooster.jar.af_Log;

public class DefaultAFAdSDKDelegate implements AFAdSDKEventsDelegate {

	private static String CLASS_TAG = "DefaultAFAdSDKDelegate";

	@Override
	public void onEngageSDKInitialized() {
		af_Log.d(CLASS_TAG, "SDK initialized");
	}

	@Override
	public void onAdUnitInitialized() {
		af_Log.d(CLASS_TAG, "ad unit initialized");
	}

	@Override
	public void onAdsLoaded() {
		af_Log.d(CLASS_TAG, "ads loaded");
	}

	@Override
	public void onModalAdPreDisplay() {
	}

	@Override
	public void onModalAdDisplayed() {
		// Fetches the SDK from the factory on each call rather than keeping a reference, so the
		// logged value is read live.
		af_Log.d(CLASS_TAG, "adSdk.isModalAdDisplayingNow"
		+ "set to " + AFSDKFactory.getAFAdSDK ().isModalAdDisplayingNow ());
	}

	@Override
	public void onModalAdPreDismiss() {
	}

	@Override
	public void onModalAdDismissed() {
		// Logged after dismissal so the flag's value at that point can be compared with the one
		// logged at display.
		af_Log.d(CLASS_TAG, "adSdk.isModalAdDisplayingNow"
		+ "set to " + AFSDKFactory.getAFAdSDK ().isModalAdDisplayingNow ());
	}

	@Override
	public void onModalAdAvailable () {
		af_Log.i(CLASS_TAG, "At least one modal ad is available following your request");
	}

	@Override
	public void onInStreamAdAvailable () {
		af_Log.i(CLASS_TAG, "At least one in-stream ad is available following your request");
	}

	@Override
	public void onNativeAdAvailable () {
		af_Log.i(CLASS_TAG, "At least one native ad is available following your request");
	}

	@Override
	public void onLeaveApplication() {
		af_Log.d(CLASS_TAG, "leaving the application for the ad's store page");
	}

	/**
	 * errCode is ignored, so a failed display leaves no log entry from this delegate.
	 */
	@Override
	public void onModalAdFailedToDisplay(AFAdSDK.AFAdSDKError errCode) {
	}

}
