/*
 * Serves interstitials from the SDK that AFSDKFactory returns, acting as an adapter for mediation.
 * A request registers this object as an SDK event delegate, picks the modal type from the "type"
 * parameter and reports load success or failure once the SDK says its ads are loaded.
 * presentInterstitial asks the SDK to show a modal ad, and the SDK's display and dismiss events
 * are passed on to the mediation listener. m_listenerAlreadyNotified allows at most one load
 * result per request. setListener must come before the request, because the check can report
 * synchronously.
 */
package com.norvinex.adUnitJAR.mediation;

import android.app.Activity;

import com.norvinex.adUnitJAR.exceptions.AFAdAlreadyDisplayedException;
import com.norvinex.adUnitJAR.sdk.AFAdSDK;
import com.norvinex.adUnitJAR.sdk.AFAdSDKEventsDelegate;
import com.norvinex.adUnitJAR.sdkimpl.AFSDKFactory;
import com.norvinex.appbooster.jar.af_Log;

import java.util.Map;

public class AFNorvinexInterstitialCustomEvent implements AFMedInterstitialCustomEvent, AFAdSDKEventsDelegate
{
	private static final String CLASS_TAG			= "AFNorvinexInterstitialCustomEvent";

	private AFAdSDK m_adSdk;

	private Activity m_activity;

	private AFMedInterstitialCustomEventListener m_listener;

	/**
	 * Kept from the request; a null map makes parseParameters throw.
	 */
	private Map<String, String> m_parameters;
	
	private AFAdSDK.AFAdSDKModalType m_adType = AFAdSDK.AFAdSDKModalType.AFAdSDKModalTypeSushi;

	/**
	 * Reset on each request and set by the first success, failure or display failure that is
	 * reported.
	 */
	private boolean m_listenerAlreadyNotified;

	/**
	 * Clears the SDK's events delegate; the activity and listener references stay set.
	 */
	@Override
	public void destroy()
	{
		af_Log.d(CLASS_TAG, "destroy");

		if (m_adSdk!=null)
		{
			m_adSdk.setEventsDelegate(null);
		}
	}

	@Override
	public void pause()
	{
		af_Log.d(CLASS_TAG, "pause");

		// nothing to do
	}

	@Override
	public void resume()
	{
		af_Log.d(CLASS_TAG, "resume");

		// nothing to do
	}

	@Override
	public void setListener(AFMedInterstitialCustomEventListener listener)

	{
		m_listener = listener;
	}

	@Override
	public void requestInterstitialWithCustomParameters(Activity activity, Map<String, String> parameters)
	{
		synchronized (this)
		{
			af_Log.d(CLASS_TAG,"requestInterstitialWithCustomParameters: "+parameters);

			m_adSdk= AFSDKFactory.getAFAdSDK();

			if (m_adSdk!=null)
			{
				// Added before the check so a later onAdsLoaded runs the check again. With no SDK,
				// nothing is reported.
				m_adSdk.addEventsDelegate(this);
			}

			m_listenerAlreadyNotified=false;

			m_activity=activity;

			m_parameters=parameters;

			parseParameters();

			checkAdAvailability();
		}
	}

	@Override
	public void presentInterstitial()
	{
		synchronized (this)
		{
			af_Log.d(CLASS_TAG,"presentInterstitial");

			// Does nothing when no request has run or no ad of the type is available; an
			// already-displayed exception is only logged.
			if ((m_adSdk!=null) && (m_activity!=null))
			{
				if (m_adSdk.isAModalAdOfTypeAvailable(m_adType))
				{
					if (m_activity!=null)
					{
						try
						{
							m_adSdk.requestModalAd(m_adType, m_activity);
						}
						catch (AFAdAlreadyDisplayedException e)
						{
							af_Log.d(CLASS_TAG, "modal ad already displaying");
						}
					}
				}
			}
		}
	}

	/**
	 * Missing, unknown and "sushi" values, compared case-insensitively, all leave m_adType as
	 * Sushi.
	 */
	private void parseParameters()
	{
		String type = m_parameters.get("type");
		
		m_adType=AFAdSDK.AFAdSDKModalType.AFAdSDKModalTypeSushi;
		
		if (type!=null)
		{
			if (type.equalsIgnoreCase("sushi"))
			{
				m_adType=AFAdSDK.AFAdSDKModalType.AFAdSDKModalTypeSushi;
			}
			
			if (type.equalsIgnoreCase("sushi"))
			{
				m_adType=AFAdSDK.AFAdSDKModalType.AFAdSDKModalTypeSushi;
			}
		}
		
		
	}

	/**
	 * Returns without reporting while the SDK ads are not yet loaded, and onAdsLoaded calls it
	 * again later. If ads are loaded but none of the type is available, it reports
	 * AdvertisingNoAd.
	 */
	private void checkAdAvailability()
	{
		synchronized (this)
		{
			if (m_adSdk!=null)
			{
				if (m_adSdk.areAdsLoaded()==true)
				{
					if (m_adSdk.isAModalAdOfTypeAvailable(m_adType))
					{
						// With no listener the flag stays false, so a later check can still
						// report.
						if ((m_listener!=null) && (m_listenerAlreadyNotified==false))
						{
							af_Log.i(CLASS_TAG,"checkAdAvailability: ads available");

							m_listenerAlreadyNotified=true;

							m_listener.didLoadAd(this);
						}
					}
					else
					{
						if ((m_listener!=null) && (m_listenerAlreadyNotified==false))
						{
							af_Log.i(CLASS_TAG,"checkAdAvailability: ads available");

							m_listenerAlreadyNotified=true;

							m_listener.didFailToLoadAdWithError(this, AFAdSDK.AFAdSDKError.AFSDKErrorCodeAdvertisingNoAd);
						}
					}
				}
				else
				{
					af_Log.i(CLASS_TAG,"checkAdAvailability: pending");
				}
			}
		}
	}
	
	@Override
	public void onEngageSDKInitialized()
	{
		// not needed
	}

	@Override
	public void onAdUnitInitialized()
	{
		af_Log.i(CLASS_TAG,"onAdUnitInitialized");
	}

	@Override
	public void onAdsLoaded()
	{
		af_Log.i(CLASS_TAG,"onAdsLoaded");

		checkAdAvailability();
	}

	@Override
	public void onModalAdAvailable()
	{
		af_Log.i(CLASS_TAG,"onModalAdAvailable");
	}

	@Override
	public void onInStreamAdAvailable()
	{
		// nothing to do
	}

	@Override
	public void onModalAdPreDisplay()
	{
		synchronized (this)
		{
			af_Log.i(CLASS_TAG,"onModalAdPreDisplay");

			if (m_listener!=null)
			{
				m_listener.interstitialCustomEventWillAppear(this);
			}
		}
	}

	@Override
	public void onModalAdDisplayed()
	{
		synchronized (this)
		{
			af_Log.i(CLASS_TAG,"onModalAdDisplayed");

			if (m_listener!=null)
			{
				m_listener.interstitialCustomEventDidAppear(this);
			}
		}
	}

	@Override
	public void onModalAdFailedToDisplay(AFAdSDK.AFAdSDKError errCode)
	{
		synchronized (this)
		{
			af_Log.i(CLASS_TAG,"onModalAdFailedToDisplay");

			// Reported as a load failure only when no load result was sent yet, so after didLoadAd
			// it is dropped.
			if ((m_listener!=null) && (m_listenerAlreadyNotified==false))
			{
				m_listenerAlreadyNotified=true;

				m_listener.didFailToLoadAdWithError(this, errCode);
			}
		}
	}

	@Override
	public void onModalAdPreDismiss()
	{
		synchronized (this)
		{
			af_Log.i(CLASS_TAG,"onModalAdPreDismiss");

			if (m_listener!=null)
			{
				m_listener.interstitialCustomEventWillDisappear(this);
			}
		}
	}

	@Override
	public void onModalAdDismissed()
	{
		synchronized (this)
		{
			af_Log.i(CLASS_TAG,"onModalAdDismissed");

			if (m_listener!=null)
			{
				m_listener.interstitialCustomEventDidDisappear(this);
			}
		}
	}
}
