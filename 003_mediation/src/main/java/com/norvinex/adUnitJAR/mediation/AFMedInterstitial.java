/*
 * Runs interstitial ad mediation: it walks an ordered list of ad networks parsed from JSON,
 * creates each network's adapter class by reflection and asks that adapter for an ad on the UI
 * thread. loadAd checks the SDK and placement id and then calls popNetwork, which takes the next
 * network, starts a timeout timer and issues the request. The adapter's callbacks either mark the
 * ad ready or move on to the next network, and the timer does the same when no answer comes.
 * Callbacks from any adapter other than the current one are ignored. A static registry of live
 * instances lets pause() and resume() reach every instance's timer and adapter until destroy
 * removes it.
 */
package com.norvinex.adUnitJAR.mediation;

import android.app.Activity;

import com.norvinex.adUnitJAR.sdk.AFAdSDK;
import com.norvinex.adUnitJAR.sdk.AFAdSDK.AFAdSDKError;
import com.norvinex.adUnitJAR.sdkimpl.AFSDKFactory;
import com.norvinex.appbooster.jar.af_Log;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class AFMedInterstitial implements AFMedInterstitialCustomEventListener
{
	private static final String CLASS_TAG = "AFMedInterstitial";
	/**
	 * Timeout in seconds; startTimeoutTimer multiplies it by 1000, so the default becomes 30000
	 * ms.
	 */
	private static final double AFMedInterstitialDefaultTimeout = 30.0;

	private Activity m_activity;
	private String m_placementId;
	/**
	 * Index of the next network to try. popNetwork increments it when it takes a network, so it
	 * equals the list size once the last network has been taken.
	 */
	private int m_currentNetworkIndex = 0;
	private ArrayList<AFMedNetwork> m_networks;
	private AFMedInterstitialListener m_listener;
	private AFMedNetwork m_currentNetwork = null;
	private AFMedInterstitialCustomEvent m_curAdapter = null;
	private AFAdSDK m_adSdk;
	private double m_timeout = AFMedInterstitialDefaultTimeout;
	private Timer m_timeoutTimer;
	private boolean m_ready;
	private boolean m_paused;
	/**
	 * Set when pause stopped a running timer, so that resume knows to start it again.
	 */
	private boolean m_timeoutPaused;
	/**
	 * Set when a timeout or failure wraps the list back to the first network, cleared by a load;
	 * while set, a timeout or failure at the list end reports MediationNoAds.
	 */
	private boolean m_wrappedAround = false;
	
	// static list of current interstitial instances
	private static ArrayList<AFMedInterstitial> m_interstitialsList = new ArrayList<AFMedInterstitial>();

	/**
	 * Iterates under the registry's lock so that a constructor or destroy running at the same time
	 * can't change the list mid-loop.
	 */
	public static void pause()
	{
		af_Log.d(CLASS_TAG, "pause");
		synchronized (m_interstitialsList)
		{
			for (AFMedInterstitial curInterstitial:m_interstitialsList)
			{
				curInterstitial.pauseInterstitial();
			}
		}
	}
	
	public static void resume()
	{
		af_Log.d(CLASS_TAG, "resume");
		synchronized (m_interstitialsList)
		{
			for (AFMedInterstitial curInterstitial:m_interstitialsList)
			{
				curInterstitial.resumeInterstitial();
			}
		}
	}
	
	/**
	 * Registers the instance so pause() and resume() reach it; it stays registered until destroy.
	 */
	public AFMedInterstitial(Activity activity, String placementId)
	{
		m_activity = activity;
		m_placementId = placementId;

		synchronized (m_interstitialsList)
		{
			m_interstitialsList.add(this);
		}
	}
	
	/**
	 * Removes the instance from the registry, so pause() and resume() no longer reach it, and
	 * cancels any pending timeout.
	 */
	public void destroy()
	{
		af_Log.d(CLASS_TAG, "destroy");
		synchronized (m_interstitialsList)
		{
			try
			{
				if (m_interstitialsList.contains(this))
				{
					m_interstitialsList.remove(this);
				}
			}
			catch (Exception e)
			{
			}
		}
		stopTimeoutTimer();
		m_activity = null;
	}
	
	/**
	 * The network index is left as it is; loadAd resets it only when it is past the end of the new
	 * list.
	 */
	public void setCustomNetworksData(String json)
	{
		// create networks data structure
		m_networks = AFMedNetwork.networksFromJson(json);
	}
	
	public void setListener(AFMedInterstitialListener listener)
	{
		m_listener = listener;
	}
	
	public void loadAd()
	{
		// AFSDKErrorCodeUnknown acts as "no error": it is replaced only when a check below fails.
		AFAdSDKError error = AFAdSDKError.AFSDKErrorCodeUnknown;

		af_Log.d(CLASS_TAG, "loading ad with ad placement id: " + m_placementId);

		m_adSdk = AFSDKFactory.getAFAdSDK();
		
		if ((m_adSdk == null) || (!m_adSdk.isInitialized()))
		{
			error = AFAdSDKError.AFSDKErrorCodeLibraryNotInitialized;
		}
		else
		{
			if ((m_placementId == null) || (m_placementId.length() == 0))
			{
				error = AFAdSDKError.AFSDKErrorCodeMediationAdPlacementIdNotValid;
			}
		}
		
		// When either check failed, the listener gets that error and no network is requested.
		if (error != AFAdSDKError.AFSDKErrorCodeUnknown)
		{
			if (m_listener != null)
			{
				m_listener.interstitialDidFailToLoadAd(this, error);
			}
			return;
		}
		
		// Example: with 3 networks and the index at 3, the next load starts again at network 0. If
		// network 1 loaded last time, the index is 2, so this load begins with the third network.
		if ((m_networks != null) && (m_currentNetworkIndex >= m_networks.size()))
		{
			// reinitialize the position, restart over.
			af_Log.d(CLASS_TAG, "start networks list over");
			m_currentNetworkIndex = 0;
		}
		popNetwork();
	}
	
	public boolean isReady()
	{
		return m_ready;
	}
	
	/**
	 * Presents only while a loaded adapter is current. The actual call is posted to the UI thread
	 * and checks the adapter again, because a disappearance or popNetwork can clear it in between.
	 */
	public void presentInterstitial()
	{
		final AFMedInterstitial interstitial = this;
		synchronized (interstitial)
		{
			try
			{
				if ((!isReady()) || (m_curAdapter == null))
				{
					af_Log.d(CLASS_TAG, "interstitial not ready");
					return;
				}

				m_activity.runOnUiThread(new Runnable() {
					@Override
					public void run()
					{
						synchronized (interstitial)
						{
							if (m_curAdapter != null)
							{
								m_curAdapter.presentInterstitial();
							}
						}
					}
				});
			}
			catch (Exception e)
			{
				af_Log.d(CLASS_TAG, "exception in presentInterstitial(): " + e.toString());
			}
		}
	}

	/**
	 * Clears the timer, adapter and ready flag first, so callbacks from the previous adapter fail
	 * the identity checks and are dropped. Each network that can't be built reports its own
	 * failure, then the method recurses to the next one; the chain ends when the index passes the
	 * list end.
	 */
	private void popNetwork()
	{
		final AFMedInterstitial interstitial = this;
		synchronized (interstitial)
		{
			try
			{
				stopTimeoutTimer();
	
				m_currentNetwork = null;
				m_curAdapter = null;
				m_ready = false;
				AFMedInterstitialCustomEvent adapterInstance = null;
				// Reached on an empty or missing list and at the end of a failure chain, and
				// reported as MediationNoAds.
				if ((m_networks == null) || (m_networks.size() == 0) || (m_currentNetworkIndex >= m_networks.size()))
				{
					af_Log.d(CLASS_TAG, "popNetwork(): no ad network available");
					if (m_listener != null)
					{
						m_listener.interstitialDidFailToLoadAd(this, AFAdSDKError.AFSDKErrorCodeMediationNoAds);
					}
					return;
				}
	
				m_currentNetwork = m_networks.get(m_currentNetworkIndex);
				// Advanced before the adapter is built, so the recursive calls below move on to
				// the next network instead of retrying this one.
				m_currentNetworkIndex++;
	
				Class<?> adapterClass = null;
				Constructor<?> ctor = null;
				String className = m_currentNetwork.getClassName();
				if (className != null)
				{
					// An unknown class is reported below as CustomClassNotFound and the next network
					// is tried.
					try
					{
						adapterClass = Class.forName(className);
					}
					catch (ClassNotFoundException e)
					{
						af_Log.d(CLASS_TAG, "adapter class not found: " + className);
					}
					if (adapterClass != null)
					{
						// The adapter class needs a public no-argument constructor.
						ctor = adapterClass.getConstructor();
						if (ctor != null)
						{
							// create instance; a class not implementing the adapter interface fails here
							try
							{
								adapterInstance = (AFMedInterstitialCustomEvent)ctor.newInstance();
							}
							catch(Exception e)
							{
								af_Log.d(CLASS_TAG, "exception creating adapter instance: " + e.toString());
	
								if (m_listener != null)
								{
									m_listener.interstitialDidFailToLoadAd(this, AFAdSDKError.AFSDKErrorCodeMediationCustomClassNotConformToInterface);
								}
								popNetwork();
								return;
							}
						}
					}
				}
	
				// Also reached when the network has no class name or its class is not found.
				if (adapterInstance == null)
				{
					if (m_listener != null)
					{
						m_listener.interstitialDidFailToLoadAd(this, AFAdSDKError.AFSDKErrorCodeMediationCustomClassNotFound);
					}
					
					popNetwork();
					return;
				}

				af_Log.d(CLASS_TAG, "initialize adapter");
				m_curAdapter = adapterInstance;
				// The listener is set before the timer starts and the request is made, so every
				// callback comes back to this instance.
				m_curAdapter.setListener(this);

				// start timer
				startTimeoutTimer();

				af_Log.d(CLASS_TAG, "requesting interstitial; (network: " + m_currentNetwork.getName() + ", class: " + m_currentNetwork.getClassName());
				// The timer is already running, so any delay before the UI thread runs the request
				// counts toward the timeout.
				m_activity.runOnUiThread(new Runnable() {
					@Override
					public void run()
					{
						synchronized (interstitial)
						{
							// Rechecked because a later popNetwork can clear the adapter before this
							// runnable runs.
							if ((interstitial != null) && (m_curAdapter != null))
							{
								if (m_listener != null)
								{
									m_listener.interstitialDidChangeNetwork(interstitial, m_currentNetwork.getName());
								}
								
								m_curAdapter.requestInterstitialWithCustomParameters(m_activity, m_currentNetwork.getParameters());
							}
						}
					}
				});
			}
			catch (Exception e)
			{
				// getConstructor failing lands here, which ends the chain with MediationNoAds
				// instead of trying the next network.
				af_Log.d(CLASS_TAG, "exception in popNetwork(): " + e.toString());
				e.printStackTrace();
				if (m_listener != null)
				{
					m_listener.interstitialDidFailToLoadAd(this, AFAdSDKError.AFSDKErrorCodeMediationNoAds);
				}
			}
		}
	}
	
	/**
	 * The m_paused guard makes a second pause do nothing until resume runs.
	 */
	private void pauseInterstitial()
	{
		synchronized (this)
		{
			if (!m_paused)
			{
				m_paused = true;
				
				if (m_timeoutTimer != null)
				{
					af_Log.d(CLASS_TAG, "stop timer");
					stopTimeoutTimer();
					// This must come after stopTimeoutTimer, because stopTimeoutTimer clears this
					// flag.
					m_timeoutPaused = true;
				}
	
				if (m_curAdapter != null)
				{
					m_curAdapter.pause();
				}
			}
		}
	}

	private void resumeInterstitial()
	{
		synchronized (this)
		{
			if (m_paused)
			{
				m_paused = false;
	
				if (m_timeoutPaused)
				{
					m_timeoutPaused = false;
					af_Log.d(CLASS_TAG, "restart timer");
					// Restarts with the full m_timeout, not the time that was left when the timer
					// was paused.
					startTimeoutTimer();
				}
	
				if (m_curAdapter != null)
				{
					m_curAdapter.resume();
				}
			}
		}
	}

	/**
	 * Cancels any existing timer first, so each instance has at most one pending timeout. The task
	 * runs on the Timer's own background thread.
	 */
	private void startTimeoutTimer()
	{
		synchronized (this)
		{
			stopTimeoutTimer();

			m_timeoutTimer = new Timer();
			// Example: 30.0 s gives 30000 ms; 2.5 s would give 2500 ms, because any fraction of a
			// millisecond is cut off by the long cast.
			m_timeoutTimer.schedule(new TimeoutTimerTask(), (long)(m_timeout * 1000));
		}
    }

	private void stopTimeoutTimer()
	{
		synchronized (this)
		{
			// Clearing the flag here means an explicit stop from popNetwork or a callback also
			// cancels the restart that resume would otherwise do.
			m_timeoutPaused =  false;
			if (m_timeoutTimer != null)
			{
				m_timeoutTimer.cancel();
				m_timeoutTimer =  null;
			}
		}
    }
    
    /**
     * Fires when the current network didn't answer in time. It wraps to the first network after
     * the last once, until a load succeeds; past that the list end reports MediationNoAds.
     */
    class TimeoutTimerTask extends TimerTask
    {
		@Override
		public void run()
		{
			af_Log.d(CLASS_TAG, "timed out");
			
			// Cancels the Timer that owns this task, so its thread ends before popNetwork starts a
			// new one.
			stopTimeoutTimer();

			// Example: with 3 networks, the third times out with the index at 3 and the flag
			// clear, so the index goes back to 0 and the flag is set. If all three then time out
			// again, the flag stays set and popNetwork reports MediationNoAds.
			if ((m_networks != null) && (m_currentNetworkIndex >= m_networks.size()) && (!m_wrappedAround))
			{
				// reinitialize, restart over
				af_Log.d(CLASS_TAG, "start networks list over");
				m_currentNetworkIndex = 0;
				m_wrappedAround = true;
			}
			popNetwork();
		}
    }

    // AFMedInterstitialCustomEventListener methods
	@Override
	public void didLoadAd(AFMedInterstitialCustomEvent instance)
	{
		af_Log.d(CLASS_TAG, "didLoadAd");
		synchronized (this)
		{
			// The identity check drops late callbacks from adapters that popNetwork has already
			// replaced.
			if (instance == m_curAdapter)
			{
				stopTimeoutTimer();
				af_Log.d(CLASS_TAG, "interstitial loaded (network: " + m_currentNetwork.getName() + ", class:" + m_currentNetwork.getClassName());
				m_wrappedAround = false;
				// m_ready lets presentInterstitial go ahead; it stays true until popNetwork, a
				// failure or a disappearance resets it.
				m_ready = true;
				if (m_listener != null)
				{
					m_listener.interstitialDidLoadAd(this);
				}
			}
		}
	}

	@Override
	public void didFailToLoadAdWithError(AFMedInterstitialCustomEvent instance, AFAdSDKError error)
	{
		af_Log.d(CLASS_TAG, "didFailToLoadAdWithError");
		synchronized (this)
		{
			// A failure from the current adapter cancels its timeout and moves on, exactly as a
			// timeout does.
			if (instance == m_curAdapter)
			{
				stopTimeoutTimer();
				af_Log.d(CLASS_TAG, "interstitial failed to load with error: " + error + " (network: " + m_currentNetwork.getName() + ", class:" + m_currentNetwork.getClassName());
				m_ready = false;
	
				// Wraps once; if every adapter fails again, popNetwork reports MediationNoAds.
				if ((m_networks != null) && (m_currentNetworkIndex >= m_networks.size()) && (!m_wrappedAround))
				{
					// reinitialize, restart over
					af_Log.d(CLASS_TAG, "start networks list over");
					m_currentNetworkIndex = 0;
					m_wrappedAround = true;
				}
				
				popNetwork();
			}
		}
	}

	@Override
	public void interstitialCustomEventWillAppear(AFMedInterstitialCustomEvent instance)
	{
		af_Log.d(CLASS_TAG, "interstitialCustomEventWillAppear");
		synchronized (this)
		{
			// Appearance and expiry events are forwarded only for the current adapter, and only
			// when a listener is set.
			if ((instance == m_curAdapter) && (m_listener != null))
			{
				m_listener.interstitialWillAppear(this);
			}
		}
	}

	@Override
	public void interstitialCustomEventDidAppear(AFMedInterstitialCustomEvent instance)
	{
		af_Log.d(CLASS_TAG, "interstitialCustomEventDidAppear");
		synchronized (this)
		{
			if ((instance == m_curAdapter) && (m_listener != null))
			{
				m_listener.interstitialDidAppear(this);
			}
		}
	}

	@Override
	public void interstitialCustomEventWillDisappear(AFMedInterstitialCustomEvent instance)
	{
		af_Log.d(CLASS_TAG, "interstitialCustomEventWillDisappear");
		synchronized (this)
		{
			if ((instance == m_curAdapter) && (m_listener != null))
			{
				m_listener.interstitialWillDisappear(this);
			}
		}
	}

	@Override
	public void interstitialCustomEventDidDisappear(AFMedInterstitialCustomEvent instance)
	{
		af_Log.d(CLASS_TAG, "interstitialCustomEventDidDisappear");
		synchronized (this)
		{
			if (instance == m_curAdapter)
			{
				// presentInterstitial does nothing and isReady is false after this until a later
				// load sets a new adapter.
				m_curAdapter = null;
				m_ready = false;
				
				if (m_listener != null)
				{
					m_listener.interstitialDidDisappear(this);
				}
			}
		}
	}

	@Override
	public void interstitialCustomEventDidExpire(AFMedInterstitialCustomEvent instance)
	{
		af_Log.d(CLASS_TAG, "interstitialCustomEventDidExpire");
		synchronized (this)
		{
			if ((instance == m_curAdapter) && (m_listener != null))
			{
				m_listener.interstitialDidExpire(this);
			}
		}
	}

	@Override
	public void interstitialCustomEventDidReceiveTapEvent(AFMedInterstitialCustomEvent instance)
	{
		// Tap and leave-application events are only logged and are not passed on to the listener.
		af_Log.d(CLASS_TAG, "interstitialCustomEventDidReceiveTapEvent");
	}

	@Override
	public void interstitialCustomEventWillLeaveApplication(AFMedInterstitialCustomEvent instance)
	{
		af_Log.d(CLASS_TAG, "interstitialCustomEventWillLeaveApplication");
	}
}
