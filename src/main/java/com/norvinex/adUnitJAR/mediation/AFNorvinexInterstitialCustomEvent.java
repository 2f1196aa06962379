/*
 * Adapts the ad SDK's modal ads to a mediation interstitial interface. A request registers this
 * object as an SDK event delegate, picks the modal type from the "type" parameter, and reports
 * load success or failure to the mediation listener at most once. If the SDK has not finished
 * loading, the report waits until the onAdsLoaded callback runs the availability check again.
 * presentInterstitial then shows the chosen type, and the SDK's display, dismiss and leave-app
 * callbacks are forwarded to the listener. A load result is only sent to a listener that is
 * already set when the check runs.
 */
package com.norvinex.adUnitJAR.mediation;

import android.app.Activity;
import android.view.KeyEvent;

import com.norvinex.adUnitJAR.exceptions.AFAdAlreadyDisplayedException;
import com.norvinex.adUnitJAR.sdk.AFAdSDK;
import com.norvinex.adUnitJAR.sdk.AFAdSDK.AFAdSDKError;
import com.norvinex.adUnitJAR.sdk.AFAdSDK.AFAdSDKModalType;
import com.norvinex.adUnitJAR.sdk.AFAdSDKEventsDelegate;
import com.norvinex.adUnitJAR.sdkimpl.AFSDKFactory;
import com.norvinex.appbooster.jar.af_Log;

import java.util.Map;

public class AFNorvinexInterstitialCustomEvent implements AFMedInterstitialCustomEvent, AFAdSDKEventsDelegate {

	//--------------------------------------------------------------------------------------------
	private static final String						CLASS_TAG = "AFNorvinexInterstitialCustomEvent";
	
	//--------------------------------------------------------------------------------------------
	private Activity								m_activity;
	private AFMedInterstitialCustomEventListener	m_listener;
	private Map<String, String>						m_parameters; 
	private AFAdSDK									m_adSdk;
	/**
	 * Allows one load result per request: cleared by each request, then set by checkAdAvailability
	 * or onModalAdFailedToDisplay before they call the listener.
	 */
	private boolean									m_listenerAlreadyNotified;
	/**
	 * parseParameters resets this to Sushi on every request, so a type never carries over from an
	 * earlier request.
	 */
	private AFAdSDKModalType						m_adType = AFAdSDKModalType.AFAdSDKModalTypeSushi;
	
	//--------------------------------------------------------------------------------------------
	@Override
	public void destroy()
	{
		af_Log.d(CLASS_TAG, "destroy");
		// Only unregisters from SDK events, so a later onAdsLoaded no longer reaches this object;
		// the listener and activity stay referenced.
		if (m_adSdk != null)
			m_adSdk.removeEventsDelegate(this);
	}
	
	@Override
	public void pause()
	{
		af_Log.d(CLASS_TAG, "pause");
	}
	
	@Override
	public void resume()
	{
		af_Log.d(CLASS_TAG, "resume");
	}
	
	@Override
	public boolean onBackPressed()
	{	
		af_Log.d(CLASS_TAG, "onBackPressed");
		// Returning false leaves back-key handling to the caller.
		return (false);
	}
	
	@Override
	public void onKeyDown(int keyCode, KeyEvent event)
	{	
		af_Log.d(CLASS_TAG, "onKeyDown");
	}
	
	@Override
	public void onKeyUp(int keyCode, KeyEvent event)
	{	
		af_Log.d(CLASS_TAG, "onKeyUp");
	}
	
	//--------------------------------------------------------------------------------------------
	@Override
	public void setListener(AFMedInterstitialCustomEventListener listener)
	{
		m_listener = listener;
	}
	
	@Override
	public void requestInterstitialWithCustomParameters(Activity activity, Map<String, String> parameters)
	{
		synchronized (this) {
			af_Log.d(CLASS_TAG, "requestInterstitialWithCustomParameters: " + parameters);

			// Register for callbacks
			m_adSdk = AFSDKFactory.getAFAdSDK();
			// If the factory gives null, no callbacks arrive and checkAdAvailability returns at
			// once, so the listener is never told anything.
			if (m_adSdk != null)
				m_adSdk.addEventsDelegate(this);
			// Cleared before the check so that a repeated request can report again.
			m_listenerAlreadyNotified = false;
	
			// Store the activity and parameters
			m_activity = activity;
			m_parameters = parameters;
			// Parse out the parameters
			parseParameters();
			// Make sure the ad has been loaded
			checkAdAvailability();
		}
	}
	
	@Override
	public void presentInterstitial()
	{
		synchronized (this) {
			af_Log.d(CLASS_TAG, "presentInterstitial");

			if ((m_adSdk == null) || (m_activity == null))
				return;
			
			// When no ad of the chosen type is ready, this returns without notifying the listener.
			if (m_adSdk.isAModalAdOfTypeAvailable(m_adType) == false)
				return;

			if (m_activity != null) {
				try
				{
					m_adSdk.requestModalAd(m_adType, m_activity);
				}
				catch (AFAdAlreadyDisplayedException e)
				{
					// Swallowed, so the listener receives no callback for this attempt.
					af_Log.d(CLASS_TAG, "modal ad already displaying");
				}
			}
		}
	}
	
	//--------------------------------------------------------------------------------------------
	private void parseParameters()
	{
		String				type;
		
		// m_parameters must not be null, or the get call throws. For example, "UraMaki" matches
		// case-insensitively and selects UraMaki, while "maki" or a missing key leaves Sushi.
		type = m_parameters.get("type");
		
		m_adType = AFAdSDKModalType.AFAdSDKModalTypeSushi;

		if (type != null) {
			if (type.equalsIgnoreCase("sushi"))
				m_adType = AFAdSDKModalType.AFAdSDKModalTypeSushi;
			if (type.equalsIgnoreCase("uramaki"))
				m_adType = AFAdSDKModalType.AFAdSDKModalTypeUraMaki;
		}
	}

	private void checkAdAvailability()
	{
		synchronized (this) {
			if(m_adSdk == null) {
				return;
			}
			// While ads are still loading, nothing is reported; onAdsLoaded calls this method
			// again later.
			if (m_adSdk.areAdsLoaded()) {

				if (m_adSdk.isAModalAdOfTypeAvailable(m_adType)) {
					// The flag stops a second onAdsLoaded from sending didLoadAd twice for the
					// same request.
					if(m_listener != null && m_listenerAlreadyNotified == false) {
						af_Log.i(CLASS_TAG, "checkAdAvailability: ads available");
						m_listenerAlreadyNotified = true;
						m_listener.didLoadAd(this);
					}
				}
				else {
					if(m_listener != null && m_listenerAlreadyNotified == false) {
						af_Log.i(CLASS_TAG, "checkAdAvailability: no ad available");
						m_listenerAlreadyNotified = true;	
						m_listener.didFailToLoadAdWithError(this, AFAdSDKError.AFSDKErrorCodeAdvertisingNoAd);
					}
				}
			}
			else {
				af_Log.i(CLASS_TAG, "checkAdAvailability: pending");
			}
		}
	}
	//--- AFAdSDKEventsDelegate callbacks
	// in these methods we send the listener notifications depending on the event
	@Override
	public void onEngageSDKInitialized() {
	}

	@Override
	public void onAdUnitInitialized() {
		af_Log.i(CLASS_TAG, "onAdUnitInitialized");
	}

	@Override
	public void onAdsLoaded() {
		af_Log.i(CLASS_TAG, "onAdsLoaded");
		// Completes a request that found ads still loading; the flag makes it a no-op if a result
		// was already sent.
		checkAdAvailability();
	}

	@Override
	public void onModalAdAvailable() {
		af_Log.i(CLASS_TAG, "onModalAdAvailable");
	}

	@Override
	public void onInStreamAdAvailable() {
	}

	@Override
	public void onNativeAdAvailable() {
	}

	@Override
	public void onModalAdPreDisplay() {
		// Uses the same lock as request and present, so forwarded callbacks do not interleave with
		// a request that is changing the fields.
		synchronized (this) {
			af_Log.i(CLASS_TAG, "onModalAdPreDisplay");
			if (m_listener != null)
				m_listener.interstitialCustomEventWillAppear(this);
		}
	}

	@Override
	public void onModalAdDisplayed() {
		synchronized (this) {
			af_Log.i(CLASS_TAG, "onModalAdDisplayed");
			if (m_listener != null)
				m_listener.interstitialCustomEventDidAppear(this);
		}
	}

	@Override
	public void onModalAdFailedToDisplay(AFAdSDKError errCode) {
		synchronized (this) {
			af_Log.i(CLASS_TAG, "onModalAdFailedToDisplay");
			// Shares the load flag, so a display failure reaches the listener only if no load
			// result was sent for this request; after didLoadAd it is dropped.
			if(m_listener != null && m_listenerAlreadyNotified == false) {
				m_listenerAlreadyNotified = true;	
				m_listener.didFailToLoadAdWithError(this, errCode);
			}
		}
	}

	@Override
	public void onModalAdPreDismiss() {
		synchronized (this) {
			af_Log.i(CLASS_TAG, "onModalAdPreDismiss");
			if (m_listener != null)
				m_listener.interstitialCustomEventWillDisappear(this);
		}
	}

	@Override
	public void onModalAdDismissed() {
		synchronized (this) {
			af_Log.i(CLASS_TAG, "onModalAdDismissed");
			if (m_listener != null)
				m_listener.interstitialCustomEventDidDisappear(this);
		}
	}

	@Override
	public void onLeaveApplication() {
		synchronized (this) {
			af_Log.i(CLASS_TAG, "onLeaveApplication");
			if (m_listener != null)
				m_listener.interstitialCustomEventWillLeaveApplication(this);
		}
	}
}
