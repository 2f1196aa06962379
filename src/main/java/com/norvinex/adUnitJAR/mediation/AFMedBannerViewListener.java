/*
 * Callbacks a mediated banner sends to the app: load success or failure, a switch to another ad
 * network, and the start and end of an overlay the banner presents.
 */
package com.norvinex.adUnitJAR.mediation;

import com.norvinex.adUnitJAR.sdk.AFAdSDK.AFAdSDKError;

/**
 * Callbacks from AFMedBannerView. bannerViewDidFailToLoadAd may fire several times for one load,
 * once per network that fails.
 */
public interface AFMedBannerViewListener {
	public void bannerViewDidLoadAd (AFMedBannerView bannerView);
	public void bannerViewDidFailToLoadAd (AFMedBannerView bannerView, AFAdSDKError error);
	public void bannerViewDidChangeNetwork (AFMedBannerView bannerView, String networkName);
	public void bannerViewBeginOverlayPresentation (AFMedBannerView bannerView);
	public void bannerViewEndOverlayPresentation (AFMedBannerView bannerView);
}
