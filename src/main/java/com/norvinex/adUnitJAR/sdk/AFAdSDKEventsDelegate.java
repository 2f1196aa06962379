/*
 * Callback interface for SDK events: initialization, ads loaded, each stage of modal ad display
 * and dismissal, display failures carrying an AFAdSDKError, leaving the application, and in-stream
 * or native ad availability.
 */
package com.norvinex.adUnitJAR.sdk;

public interface AFAdSDKEventsDelegate {

    public void onEngageSDKInitialized();

    public void onAdUnitInitialized();

    public void onAdsLoaded();

    public void onModalAdAvailable();

    public void onModalAdPreDisplay();

    public void onModalAdDisplayed();

    public void onModalAdPreDismiss();

    public void onModalAdDismissed();

    public void onModalAdFailedToDisplay(AFAdSDK.AFAdSDKError error);

    public void onLeaveApplication();

    public void onInStreamAdAvailable();

    public void onNativeAdAvailable();
}
