/*
 * Callbacks a banner adapter uses to report load results, overlay start and end, and leaving the
 * app. Each callback passes the adapter so the host can tell which adapter is calling.
 */
package com.norvinex.adUnitJAR.mediation;

import android.view.View;

import com.norvinex.adUnitJAR.sdk.AFAdSDK;

public interface AFMedBannerViewCustomEventListener
{
	public void didLoadAd(AFMedBannerViewCustomEvent instance, View adView);
	public void didFailToLoadAdWithError(AFMedBannerViewCustomEvent instance, AFAdSDK.AFAdSDKError error);
	public void bannerViewCustomEventBeginOverlayPresentation(AFMedBannerViewCustomEvent instance);
	public void bannerViewCustomEventEndOverlayPresentation(AFMedBannerViewCustomEvent instance);
	public void bannerViewCustomEventWillLeaveApplication(AFMedBannerViewCustomEvent instance);
	public AFMedInfo bannerViewCustomEventInformation(AFMedBannerViewCustomEvent instance);
	public boolean bannerViewIsRefreshingAutomatically();
}
