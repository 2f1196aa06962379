/*
 * Adapts the SDK's modal ads to a mediation listener. A request fetches the SDK from the factory,
 * adds this object to its delegate list, reads the "type" parameter and checks availability; when
 * ads are not loaded yet, onAdsLoaded repeats the check. m_listenerAlreadyNotified keeps the load
 * outcome to one report per request: didLoadAd, a no-ad failure, or a display failure, whichever
 * comes first. presentInterstitial then asks the SDK to show the ad, and display and dismiss
 * events are forwarded to the listener, with the state-changing methods synchronized on this
 * instance.
 */
package com.norvinex.adUnitJAR.mediation;

import android.app.Activity;
import android.util.Log;

import com.norvinex.adUnitJAR.exceptions.AFAdAlreadyDisplayedException;
import com.norvinex.adUnitJAR.sdk.AFAdSDK;
import com.norvinex.adUnitJAR.sdk.AFAdSDKEventsDelegate;
import com.norvinex.adUnitJAR.sdkimpl.AFSDKFactory;

import java.util.Map;

/**
 * Mediation adapter for Norvinex modal ads. It registers itself as an SDK events delegate and
 * turns SDK events into listener calls.
 */
public class AFNorvinexInterstitialCustomEvent implements AFMedInterstitialCustomEvent, AFAdSDKEventsDelegate 
{
	/// Static members
	private static final String CLASS_TAG = "AFNorvinexInterstitialCustomEvent";

	
	/// Member variables
	private AFMedInterstitialCustomEventListener m_listener;
	/**
	 * Reset by each request and set by whichever outcome is reported first; it stays false while
	 * no listener is set.
	 */
	private boolean m_listenerAlreadyNotified;
	private Map<String, String> m_parameters;

	private AFAdSDK m_adSdk;
	private Activity m_activity;
	private AFAdSDK.AFAdSDKModalType m_adType = AFAdSDK.AFAdSDKModalType.AFAdSDKModalTypeSushi;

	
	
	/// AFMedInterstitialCustomEvent interface
	
	@Override
	public void destroy() 
	{
		Log.d( CLASS_TAG, "destroy");
		if (m_adSdk != null)
		{
			m_adSdk.setEventsDelegate(null);
		}		
	}

	@Override
	public void pause() 
	{	
		Log.d( CLASS_TAG, "pause");
		
	}

	@Override
	public void resume() 
	{	
		Log.d( CLASS_TAG, "resume");
	}

	@Override
	public void setListener(AFMedInterstitialCustomEventListener listener) 
	{
		m_listener = listener;
	}
	
	@Override
	public void requestInterstitialWithCustomParameters( Activity activity, Map<String, String> parameters )
	{
		synchronized (this) 
		{
			Log.d( CLASS_TAG, "requestInterstitialWithCustomParameters: " + parameters );

			m_adSdk = AFSDKFactory.getAFAdSDK();
			if ( m_adSdk != null )
			{
				// Joining the delegate list is what delivers onAdsLoaded and the display and
				// dismiss events below.
				m_adSdk.addEventsDelegate( this );
			}	
			
			m_listenerAlreadyNotified = false;
			m_activity = activity;
			m_parameters = parameters;
			
			parseParameters();
			
			// Reports at once if ads are already loaded; otherwise onAdsLoaded runs this check
			// again later.
			checkAdAvailability();
		}
	}
	
	@Override
	public void presentInterstitial() 
	{
		synchronized (this) 
		{
				Log.d( CLASS_TAG, "presentInterstitial" );
			// Does nothing when no request has run or no ad of the type is ready, and the listener
			// is not told.
			if ( m_adSdk!=null 
				&& m_activity!=null 
				&& m_adSdk.isAModalAdOfTypeAvailable( m_adType ) )
			{
				if ( m_activity != null )
				{
					try
					{
						m_adSdk.requestModalAd( m_adType, m_activity );
					}
					catch (AFAdAlreadyDisplayedException e) 
					{
						// A modal already on screen is logged and the call otherwise ignored.
						Log.d( CLASS_TAG, "modal ad already displaying" );
					}					
				}
			}
		}
	}
	
	/// Private methods
	
	private void parseParameters()
	{
		// A missing "type" key, or any value other than "sushi", keeps the default set just below.
		String type = m_parameters.get("type");
		
		// Default type
		m_adType = AFAdSDK.AFAdSDKModalType.AFAdSDKModalTypeSushi;
		
		if( type != null )
		{
			if( type.equalsIgnoreCase("sushi"))
				m_adType = AFAdSDK.AFAdSDKModalType.AFAdSDKModalTypeSushi;
			
			if( type.equalsIgnoreCase("sushi"))
				m_adType = AFAdSDK.AFAdSDKModalType.AFAdSDKModalTypeSushi;
	
		}
	}
	
	private void checkAdAvailability()
	{
		synchronized (this) 
		{
			if ( m_adSdk != null )
			{
				// Three outcomes: loaded and available gives didLoadAd, loaded but unavailable
				// gives a no-ad failure, and not loaded waits for onAdsLoaded.
				if ( m_adSdk.areAdsLoaded() )
				{
					if ( m_adSdk.isAModalAdOfTypeAvailable(m_adType) )
					{
						// With no listener set the flag stays false, so a later check can still
						// report.
						if ( m_listener != null && !m_listenerAlreadyNotified )
						{
							Log.i(CLASS_TAG, "checkAdAvailability: ads available");				
							m_listenerAlreadyNotified = true;
							m_listener.didLoadAd( this );
						}
					}
					else if ( m_listener != null && !m_listenerAlreadyNotified )
					{
						Log.i(CLASS_TAG, "checkAdAvailability: ads available");				
						m_listenerAlreadyNotified = true;
						m_listener.didFailToLoadAdWithError( this, AFAdSDK.AFAdSDKError.AFSDKErrorCodeAdvertisingNoAd);					
					}
				}
				else
				{
					Log.i(CLASS_TAG, "checkAdAvailability: pending");				
				}
			}	
		}
	}
	
	/// Override inherited methods.
	
	// AFAdSDKEventsDelegate interface
	
	public void onEngageSDKInitialized()
	{
	}
	
	public void onAdUnitInitialized()
	{
		Log.i(CLASS_TAG, "onAdUnitInitialized");
	}
	
	public void onAdsLoaded()
	{
		Log.i(CLASS_TAG, "onAdsLoaded");
		
		checkAdAvailability();
	}

	public void onModalAdAvailable()
	{
		Log.i(CLASS_TAG, "onModalAdAvailable");	
	}

	
	public void onInStreamAdAvailable()
	{
		
	}

	
	public void onModalAdPreDisplay()
	{
		synchronized (this) 
		{
			Log.i(CLASS_TAG, "onModalAdPreDisplay");		
			if ( m_listener != null )
			{
				m_listener.interstitialCustomEventWillAppear( this );
			}
		}
	}

	
	public void onModalAdDisplayed()
	{
		synchronized (this) 
		{
			Log.i(CLASS_TAG, "onModalAdDisplayed");
			if ( m_listener != null )
			{
				m_listener.interstitialCustomEventDidAppear( this );
			}
		}
	}

	
	public void onModalAdFailedToDisplay(AFAdSDK.AFAdSDKError errCode)
	{
		synchronized (this) 
		{
			Log.i(CLASS_TAG, "onModalAdFailedToDisplay");
			
			// Skipped once a load outcome was sent, so a display failure after didLoadAd does not
			// reach the listener.
			if ( m_listener != null && !m_listenerAlreadyNotified )
			{
				m_listenerAlreadyNotified = true;
				m_listener.didFailToLoadAdWithError( this, errCode );
			}
		}
	}

	
	public void onModalAdPreDismiss()
	{
		synchronized (this) 
		{
			Log.i(CLASS_TAG, "onModalAdPreDismiss");
			
			// Dismiss events are forwarded on every call, without the one-report flag.
			if ( m_listener != null  )
			{				
				m_listener.interstitialCustomEventWillDisappear( this );
			}
		}
	}

	
	public void onModalAdDismissed()
	{
		synchronized (this) 
		{
			Log.i(CLASS_TAG, "onModalAdDismissed");
			
			if ( m_listener != null  )
			{
				m_listener.interstitialCustomEventDidDisappear( this );
			}
		}
	}

}
