/*
 * Declares the callbacks an implementer receives about an interstitial's loading, appearing,
 * disappearing and expiry; each one passes the interstitial itself, so a single listener can serve
 * several instances.
 */
package com.norvinex.adUnitJAR.mediation;

import com.norvinex.adUnitJAR.sdk.AFAdSDK.AFAdSDKError;

/**
 * Callbacks from AFMedInterstitial. interstitialDidFailToLoadAd may fire several times for one
 * load, once per network that fails.
 */
public interface AFMedInterstitialListener {
	public void interstitialDidLoadAd (AFMedInterstitial interstitial);
	public void interstitialDidFailToLoadAd (AFMedInterstitial interstitial, AFAdSDKError error);
	public void interstitialWillAppear (AFMedInterstitial interstitial);
	public void interstitialDidAppear (AFMedInterstitial interstitial);
	public void interstitialWillDisappear (AFMedInterstitial interstitial);
	public void interstitialDidDisappear (AFMedInterstitial interstitial);
	public void interstitialDidExpire (AFMedInterstitial interstitial);
	/**
	 * Reports a network change by name only, as a String, with no error or reason attached.
	 */
	public void interstitialDidChangeNetwork (AFMedInterstitial interstitial, String networkName);
}
