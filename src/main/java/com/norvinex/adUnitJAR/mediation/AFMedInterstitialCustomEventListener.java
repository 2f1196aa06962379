/*
 * Callbacks that an interstitial adapter makes to the listener registered through its setListener
 * method, covering load results, the show and dismiss lifecycle, expiry, taps and leaving the app.
 */
package com.norvinex.adUnitJAR.mediation;

import com.norvinex.adUnitJAR.sdk.AFAdSDK.AFAdSDKError;

/**
 * Adapter callbacks; each passes the adapter itself so the receiver can ignore callbacks from
 * adapters that are no longer current.
 */
public interface AFMedInterstitialCustomEventListener
{
	void didLoadAd(AFMedInterstitialCustomEvent instance);
	void didFailToLoadAdWithError(AFMedInterstitialCustomEvent instance, AFAdSDKError error);
	void interstitialCustomEventWillAppear(AFMedInterstitialCustomEvent instance);
	void interstitialCustomEventDidAppear(AFMedInterstitialCustomEvent instance);
	void interstitialCustomEventWillDisappear(AFMedInterstitialCustomEvent instance);
	void interstitialCustomEventDidDisappear(AFMedInterstitialCustomEvent instance);
	void interstitialCustomEventDidExpire(AFMedInterstitialCustomEvent instance);
	void interstitialCustomEventDidReceiveTapEvent(AFMedInterstitialCustomEvent instance);
	void interstitialCustomEventWillLeaveApplication(AFMedInterstitialCustomEvent instance);
	/**
	 * Unlike the other methods, this one returns a value, so the adapter uses it to query the
	 * listener rather than to report an event.
	 */
	AFMedInfo interstitialCustomEventInformation(AFMedInterstitialCustomEvent instance);
}
