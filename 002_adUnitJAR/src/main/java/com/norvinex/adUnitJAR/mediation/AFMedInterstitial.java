/*
 * Tries a list of ad-network adapters in order until one loads an interstitial for one placement.
 * loadAd checks SDK state and the placement id, then popNetwork creates the next adapter by
 * reflection, starts a timeout and asks the adapter to load on the UI thread. Adapters report back
 * through the listener methods, and calls from any adapter other than the current one are ignored.
 * A timeout or failure moves on to the next network, wrapping to the start once per load, and an
 * exhausted list ends with MediationNoAds. A static registry lets pause and resume reach every
 * live instance, and instance state is guarded by synchronizing on the instance.
 */
package com.norvinex.adUnitJAR.mediation;

import android.app.Activity;
import android.util.Log;

import com.norvinex.adUnitJAR.sdk.AFAdSDK;
import com.norvinex.adUnitJAR.sdk.AFAdSDK.AFAdSDKError;
import com.norvinex.adUnitJAR.sdkimpl.AFSDKFactory;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class AFMedInterstitial implements AFMedInterstitialCustomEventListener {
	
	private final static String CLASS_TAG = "AFMedInterstitial";
	
	/**
	 * Converted to milliseconds when scheduled: 30.0 * 1000.0 = 30000 ms.
	 */
	private final static double AFMedInterstitialDefaultTimeout = 30.0; // in seconds
	
    private Activity m_activity;
    private String m_placementId;
    private AFMedInterstitialListener m_listener;
    private AFAdSDK m_adSdk;
    
    /**
     * Index of the next network to try, not the current one; popNetwork takes the entry and then
     * increments, so after trying network 0 it holds 1.
     */
    private int m_currentNetworkIndex = 0;
    private ArrayList<AFMedNetwork> m_networks;
    private AFMedNetwork m_currentNetwork = null;
    /**
     * The only adapter whose callbacks are acted on; each callback compares its instance against
     * this by identity.
     */
    private AFMedInterstitialCustomEvent m_curAdapter = null;
	private double m_timeout = AFMedInterstitialDefaultTimeout;
	private Timer m_timeoutTimer;
	/**
	 * Set true only in didLoadAd, and cleared whenever a new network is popped, a load fails or
	 * the ad disappears.
	 */
	private boolean m_ready;
	private boolean m_paused;
	/**
	 * Records that pause stopped a running timer, so resume restarts it; the restart uses the full
	 * timeout, not the time left.
	 */
	private boolean m_timeoutPaused;
	/**
	 * Limits wrapping to the start of the list to once per loadAd call.
	 */
	private boolean m_wrappedAround;
	
	/**
	 * Every constructed instance stays here until destroy removes it; pause and resume walk this
	 * list under its own lock.
	 */
	private static ArrayList<AFMedInterstitial> m_interstitialsList = new ArrayList<AFMedInterstitial>();
	
	/**
	 * Pauses every registered instance; pauseInterstitial ignores instances already paused.
	 */
	public static void pause() 
	{
		Log.d(CLASS_TAG, "pause");
		synchronized(m_interstitialsList) {
			for (AFMedInterstitial curInterstitial:m_interstitialsList)
			{
				curInterstitial.pauseInterstitial();
			}
		}
	}
	public static void resume() {
		Log.d(CLASS_TAG, "resume");
		synchronized(m_interstitialsList) {
			for (AFMedInterstitial curInterstitial:m_interstitialsList) 
			{
				curInterstitial.resumeInterstitial();
			}
		}
	}
    
	/**
	 * Registers the new instance so class-wide pause and resume reach it.
	 */
	public AFMedInterstitial(Activity activity, String placementId) {
		m_activity = activity;
		m_placementId = placementId;
		synchronized(m_interstitialsList) {
			m_interstitialsList.add(this);
		}
	}
	
	/**
	 * Removes the instance from the registry, cancels any pending timeout and drops the activity
	 * reference.
	 */
	public void destroy() {
		Log.d(CLASS_TAG, "destroy");
		synchronized(m_interstitialsList) {
			try {
				if (m_interstitialsList.contains(this)) {
					m_interstitialsList.remove(this);
				}
			} catch (Exception e) {
				
			}
		}
		stopTimeoutTimer();
		m_activity = null;
	}
	
	/**
	 * Replaces the network list; unparsable JSON yields an empty list, which makes the next load
	 * report MediationNoAds. The index is not reset here.
	 */
	public void setCustomNetworksData(String json) {
		m_networks = AFMedNetwork.networksFromJson(json);
	}
	
	public void setListener(AFMedInterstitialListener listener) {
		m_listener = listener;
	}
	
	public void loadAd() {
		// Unknown serves as the no-error value; the SDK check comes first, so an uninitialized SDK
		// with an empty id reports LibraryNotInitialized.
		AFAdSDKError error = AFAdSDKError.AFSDKErrorCodeUnknown;
		Log.d(CLASS_TAG, "loading ad with ad placement id: " + m_placementId);
		
		m_adSdk = AFSDKFactory.getAFAdSDK();
		
		if (m_adSdk == null || !m_adSdk.isInitialized()) {
			error = AFAdSDKError.AFSDKErrorCodeLibraryNotInitialized;
		} else if (m_placementId == null || m_placementId.length() == 0) {
			error = AFAdSDKError.AFSDKErrorCodeMediationAdPlacementIdNotValid;
		}
		
		if (error != AFAdSDKError.AFSDKErrorCodeUnknown) {
			if (m_listener != null) {
				m_listener.interstitialDidFailToLoadAd(this, error);
			}
			return;
		}
		
		// Loads continue from where the previous load stopped; with 3 networks and a success on
		// network 1 the index is 2, so the next load starts at the third network. It resets only
		// once past the end.
		if (m_networks != null && m_currentNetworkIndex >= m_networks.size()) {
			Log.d(CLASS_TAG, "start networks list over");
			m_currentNetworkIndex = 0;
		}
		// Each load may go back to the start of the list once after a timeout or failure.
		m_wrappedAround = false;
				
		popNetwork();
	}
	
	public boolean isReady() {
		return m_ready;
	}
	
	/**
	 * Does nothing unless an ad has loaded and an adapter is still current; the UI-thread task
	 * checks the adapter again because popNetwork or a disappear callback may clear it before the
	 * task runs.
	 */
	public void presentInterstitial() {
		synchronized(this) {
			final AFMedInterstitial interstitial = this;
			try {
				if (!isReady() || m_curAdapter == null) {
					Log.d(CLASS_TAG, "interstitial not ready");
					return;
				}
				m_activity.runOnUiThread(new Runnable() {
					
					public void run() {
						synchronized(interstitial) {
							if (m_curAdapter != null) {
								m_curAdapter.presentInterstitial();
							}
						}
					}
				});
			} catch (Exception e) {
				Log.d(CLASS_TAG, "exception in presentInterstitial(): " + e.toString());
			}
		}
	}
	
	private void popNetwork()
	{
		synchronized(this) {
			final AFMedInterstitial interstitial = this;
			try {
				
                AFMedInterstitialCustomEvent adapterInstance = null;
				
				// Clearing the current adapter first means late callbacks from the previous
				// adapter fail the identity check and are ignored.
				stopTimeoutTimer();
				m_currentNetwork = null;
				m_curAdapter = null;
				m_ready = false;
				
				// An index past the end is how walking the list finishes a load.
				if (m_networks == null || m_networks.size() == 0 || m_currentNetworkIndex >= m_networks.size())
				{
					Log.d(CLASS_TAG, "popNetwork(): no ad network available");
					if (m_listener != null) {
						m_listener.interstitialDidFailToLoadAd(this, AFAdSDKError.AFSDKErrorCodeMediationNoAds);
					}
					return;
				}
				
				m_currentNetwork = m_networks.get(m_currentNetworkIndex);
				// Incremented before the class is loaded, so each recursive popNetwork after a bad
				// class moves to the next entry until the list runs out.
				m_currentNetworkIndex++;
				
				String className = m_currentNetwork.getClassName();
				// A null class name or a class that cannot be found leaves no instance and is
				// reported as CustomClassNotFound below.
				if (className != null) {
					Class<?> adapterClass = null;
					try {
						adapterClass = Class.forName(className);
					} catch (ClassNotFoundException e) {
						Log.d(CLASS_TAG, "adapter class not found: " + className);
					}
					if (adapterClass != null) {
						Constructor<?> classConstructor = null;
						try {
							classConstructor = adapterClass.getConstructor();
						} catch (NoSuchMethodException e) {
							Log.d(CLASS_TAG, "adapter class has no public no-argument constructor: " + className);
							if (m_listener != null) {
								m_listener.interstitialDidFailToLoadAd(this, AFAdSDKError.AFSDKErrorCodeMediationCustomClassNotConformToInterface);
							}
							popNetwork();
							return;
						}
						if (classConstructor != null) {
							try {
								// A class that does not implement AFMedInterstitialCustomEvent
								// throws ClassCastException here, reported as
								// NotConformToInterface.
								adapterInstance = (AFMedInterstitialCustomEvent) classConstructor.newInstance();
							} catch (Exception e) {
								 Log.d(CLASS_TAG, "exception creating adapter instance: " + e.toString());
								 if (m_listener != null) {
									 m_listener.interstitialDidFailToLoadAd(this, AFAdSDKError.AFSDKErrorCodeMediationCustomClassNotConformToInterface);
								 }
								 popNetwork();
								 return;
							}
						}
					}
				}

				if (adapterInstance == null) {
					if (m_listener != null) {
						m_listener.interstitialDidFailToLoadAd(this, AFAdSDKError.AFSDKErrorCodeMediationCustomClassNotFound);
					}
					popNetwork();
					return;
				}
				
				Log.d(CLASS_TAG, "initialize adapter");

				m_curAdapter = adapterInstance;
                // The adapter must know this object before the request so that its callbacks reach
                // didLoadAd and the other handlers.
                m_curAdapter.setListener(this);
                
                // Started before the request, so an adapter that never answers is abandoned after
                // m_timeout seconds.
                startTimeoutTimer();
				
				Log.d(CLASS_TAG, "requesting interstitial; (network: " + m_currentNetwork.getName() + ", class: " + m_currentNetwork.getClassName());
				// Runs later on the UI thread under the instance lock and reads m_curAdapter and
				// m_currentNetwork as they are then.
				m_activity.runOnUiThread(new Runnable() {
					
					public void run() {
						synchronized(interstitial) {
							if (interstitial != null) {
								m_curAdapter.requestInterstitialWithCustomParameters(m_activity, m_currentNetwork.getParameters());
							}
						}
					}
				});
            } catch (Exception e) {
            	Log.d(CLASS_TAG, "exception in popNetwork(): " + e.toString());
            	e.printStackTrace();
                // An unexpected exception ends this load with MediationNoAds instead of trying
                // further networks.
                if (m_listener != null) {
					m_listener.interstitialDidFailToLoadAd(this, AFAdSDKError.AFSDKErrorCodeMediationNoAds);
				}
            }
		}
	}

	private void pauseInterstitial()
	{
		synchronized(this)
		{
		    // The m_paused flag makes repeated pause calls no-ops.
		    if (!m_paused)
			{
		    	m_paused = true;
		    	if (m_timeoutTimer != null)
				{
		    		Log.d(CLASS_TAG, "stop timer");
		    		stopTimeoutTimer();
		    		// Set after stopTimeoutTimer because that method clears this flag.
		    		m_timeoutPaused = true;
				}
		    	if (m_curAdapter != null)
				{
					m_curAdapter.pause();
				}
			}
		}
	}
	
	/**
	 * Resumes only a paused instance; the timeout restarts at its full length.
	 */
	private void resumeInterstitial()
	{
		synchronized(this)
		{
		    if (m_paused)
			{
				m_paused = false;
				if (m_timeoutPaused)
				{
					m_timeoutPaused = false;
					Log.d(CLASS_TAG, "restart timer");
					startTimeoutTimer();
				}
				if (m_curAdapter != null)
				{
					m_curAdapter.resume();
				}
			}
		}
	}

	private void startTimeoutTimer()
	{
	    synchronized(this)
		{
			// Keeps at most one pending timer; each Timer runs its task on its own thread.
			stopTimeoutTimer();
			m_timeoutTimer = new Timer();
			m_timeoutTimer.schedule(new TimeoutTimerTask(), (long)(m_timeout * 1000.0));
		}
	}

	private void stopTimeoutTimer()
	{
	    synchronized(this)
		{
		    // Cleared here too, so callers that need the flag kept set it again afterwards.
		    m_timeoutPaused = false;
		    if (m_timeoutTimer != null)
			{
		        m_timeoutTimer.cancel();
		        m_timeoutTimer = null;
			}
		}
	}
	
	/**
	 * Runs on the Timer's own thread. When the last network timed out, the index wraps to 0 once
	 * per load; when the list runs out again, popNetwork() reports MediationNoAds. A task whose
	 * timer was already stopped or replaced does nothing.
	 */
	class TimeoutTimerTask extends TimerTask
	{
		/**
		 * Captured when the task is built, after startTimeoutTimer stores the new Timer, so it
		 * names the timer that runs this task.
		 */
		private final Timer m_timer = m_timeoutTimer;
		
	    public void run()
		{
			synchronized(AFMedInterstitial.this)
			{
				if (m_timer != m_timeoutTimer) {
					return;
				}
				Log.d(CLASS_TAG, "timed out");
		        stopTimeoutTimer();
		        // With 2 networks, a timeout on the second leaves index 2, so it resets to 0 and
		        // marks the wrap; a second timeout there finds the wrap used and popNetwork
		        // reports MediationNoAds.
		        if (m_networks != null && m_currentNetworkIndex >= m_networks.size() && !m_wrappedAround) {
					Log.d(CLASS_TAG, "start networks list over");
					m_currentNetworkIndex = 0;
					m_wrappedAround = true;
				}
		        popNetwork();
			}
		}
	}
	
	@Override
	public void didLoadAd(AFMedInterstitialCustomEvent instance) {
		Log.d(CLASS_TAG, "didLoadAd");
		synchronized(this)
		{
			if (instance == m_curAdapter)
			{
				// Stopping the timer keeps a late timeout from replacing the adapter that just
				// loaded.
				stopTimeoutTimer();
				Log.d(CLASS_TAG, "interstitial loaded (network: " + m_currentNetwork.getName() + ", class:" + m_currentNetwork.getClassName());
				m_ready = true;
				if (m_listener != null) {
					m_listener.interstitialDidLoadAd(this);
				}
			}
		}
	}
	
	@Override
	public void didFailToLoadAdWithError(AFMedInterstitialCustomEvent instance, AFAdSDKError error) {
		Log.d(CLASS_TAG, "didFailToLoadAdWithError");
		synchronized(this)
		{
			if (instance == m_curAdapter)
			{
				// Stopped before popNetwork so no stale timeout fires while the next network
				// starts.
				stopTimeoutTimer();
				Log.d(CLASS_TAG, "interstitial failed to load with error: " + error + " (network: " + m_currentNetwork.getName() + ", class:" + m_currentNetwork.getClassName());
				m_ready = false;
				// A failure on the last network wraps to the first once per load and keeps mediating.
				if (m_networks != null && m_currentNetworkIndex >= m_networks.size() && !m_wrappedAround) {
					Log.d(CLASS_TAG, "start networks list over");
					m_currentNetworkIndex = 0;
					m_wrappedAround = true;
				}
				popNetwork();
			}
		}
	}
	
	@Override
	public void interstitialCustomEventWillLeaveApplication(AFMedInterstitialCustomEvent instance) {
		Log.d(CLASS_TAG, "interstitialCustomEventWillLeaveApplication");
	}
	
	@Override
	public void interstitialCustomEventWillAppear(AFMedInterstitialCustomEvent instance) {
		Log.d(CLASS_TAG, "interstitialCustomEventWillAppear");
		synchronized(this)
		{
			if (instance == m_curAdapter)
			{
				if (m_listener != null) {
					m_listener.interstitialWillAppear(this);
				}
			}
		}
	}
	
	@Override
	public void interstitialCustomEventDidAppear(AFMedInterstitialCustomEvent instance) {
		Log.d(CLASS_TAG, "interstitialCustomEventDidAppear");
		synchronized(this)
		{
			if (instance == m_curAdapter)
			{
				if (m_listener != null) {
					m_listener.interstitialDidAppear(this);
				}
			}
		}

	}
	
	@Override
	public void interstitialCustomEventWillDisappear(AFMedInterstitialCustomEvent instance) {
		Log.d(CLASS_TAG, "interstitialCustomEventWillDisappear");
		synchronized(this)
		{
			if (instance == m_curAdapter)
			{
				if (m_listener != null) {
					m_listener.interstitialWillDisappear(this);
				}
			}
		}

	}
	
	@Override
	public void interstitialCustomEventDidDisappear(AFMedInterstitialCustomEvent instance) {
		Log.d(CLASS_TAG, "interstitialCustomEventDidDisappear");
		synchronized(this)
		{
			if (instance == m_curAdapter)
			{
				// Clearing the adapter makes presentInterstitial a no-op until another load
				// succeeds.
				m_curAdapter = null;
				m_ready = false;
				if (m_listener != null) {
					m_listener.interstitialDidDisappear(this);
				}
			}
		}
	}
	
	@Override
	public void interstitialCustomEventDidExpire(AFMedInterstitialCustomEvent instance) {
		Log.d(CLASS_TAG, "interstitialCustomEventDidExpire");
		synchronized(this)
		{
			if (instance == m_curAdapter)
			{
				if (m_listener != null) {
					m_listener.interstitialDidExpire(this);
				}
			}
		}
	}
	
	@Override
	public void interstitialCustomEventDidReceiveTapEvent(AFMedInterstitialCustomEvent instance) {
		Log.d(CLASS_TAG, "interstitialCustomEventDidReceiveTapEvent");
	}

}
