/*
 * Runs interstitial mediation: it tries ad network adapters one at a time, in list order, until
 * one loads, and then shows that ad at once. loadAd checks the SDK state and then either uses the
 * list given to setCustomNetworksData or fetches the placement's list from the API. popNetwork
 * takes the next entry, builds its adapter class by reflection, and asks it for an ad on the UI
 * thread while a timeout timer runs. The adapter reports back through the custom-event callbacks.
 * A failure or a timeout moves on to the next entry, and when the list is used up it starts again
 * from the top once per load. Every constructed instance sits in a static list so that pause() and
 * resume() can stop and restart each instance's timer and adapter.
 */
package com.norvinex.adUnitJAR.mediation;

import android.app.Activity;
import android.view.KeyEvent;

import com.norvinex.adUnitJAR.sdk.AFAdSDK;
import com.norvinex.adUnitJAR.sdkimpl.AFAdSDKPrivateAPIEvents;
import com.norvinex.adUnitJAR.sdkimpl.AFSDKFactory;
import com.norvinex.adUnitJAR.utils.AFNetwork;
import com.norvinex.appbooster.jar.af_Log;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class AFMedInterstitial implements  AFMedInterstitialCustomEventListener 
{
	private static final String CLASS_TAG 							= "AFMedInterstitial";
	private AFAdSDK m_adSdk;
    private AFMedInfo m_information									= null;
    /**
     * Time allowed for one network attempt; startTimeoutTimer multiplies it by 1000, so the
     * default schedules the timeout 30000 ms after the request.
     */
    private static final double AFMedInterstitialDefaultTimeout		= 30;	// in seconds

    private AFMedInterstitialListener m_listener;
	
    private Activity m_activity;
    
    private String m_placementId;
    
    private ArrayList<AFMedNetwork> m_networks;
	/**
	 * Index of the next entry popNetwork will take, not of the one in use. It is incremented as
	 * soon as an entry is taken, so after taking the last of 3 entries it is 3, which is the value
	 * the wraparound checks compare with the list size.
	 */
	private int	m_currentNetworkIndex										= 0;
	/**
	 * Set when the list has been restarted from index 0 during the current load, so a second pass
	 * that also fails ends with a NoAds failure instead of looping. It is cleared by loadAd and by
	 * a successful load.
	 */
	private boolean m_wrappedAround											= false;
	private AFMedNetwork m_currentNetwork									= null;
	/**
	 * Only callbacks from this exact adapter instance are acted on; the callbacks compare by
	 * identity and ignore any other adapter. It is cleared when a new entry is popped or when the
	 * shown ad disappears.
	 */
	private AFMedInterstitialCustomEvent m_curAdapter						= null;

    private double m_timeout												= AFMedInterstitialDefaultTimeout;
    private Timer m_timeoutTimer;
    
    private	boolean m_ready;
    private	boolean m_paused;
    /**
     * Set by pauseInterstitial only when a timer was running, so that resumeInterstitial knows to
     * start one again. The restarted timer gets the full timeout, not the time that was left.
     */
    private	boolean m_timeoutPaused;
    
    /**
     * Registry of every instance built by the constructor; destroy removes an instance. The static
     * pause() and resume() walk it to reach each instance.
     */
    private static ArrayList<AFMedInterstitial> m_interstitialsList		= new ArrayList<AFMedInterstitial>();
    
    public static void pause()
    {
    	af_Log.d(CLASS_TAG, "pause");
    	synchronized(m_interstitialsList)
    	{
	    	for (AFMedInterstitial curInterstitial : m_interstitialsList)
				curInterstitial.pauseInterstitial();
    	}
    }
    
    public static void resume()
    {
    	af_Log.d(CLASS_TAG, "resume");
    	for (AFMedInterstitial curInterstitial : m_interstitialsList)
    		curInterstitial.resumeInterstitial();
    }
    
    /**
     * Registers the new instance in the static list, which makes pause() and resume() reach it
     * from now on.
     */
    public AFMedInterstitial(Activity i_activity, String i_placementId)
    {
		this.m_activity			= i_activity;
		this.m_placementId		= i_placementId;
		
		synchronized (m_interstitialsList) 
		{
			m_interstitialsList.add(this);
		}
    }
    
    /**
     * Removes the instance from the registry, cancels any pending timeout and drops the activity
     * reference.
     */
    public void destroy()
    {
    	af_Log.d(CLASS_TAG, "destroy");
    	
    	synchronized (m_interstitialsList) 
    	{
			try
			{
				if (m_interstitialsList.contains(this) == true)
					m_interstitialsList.remove(this);
			}
			catch (Exception e) {}
    	}
    	
    	stopTimeoutTimer();
    	m_activity		= null;
    }
    
    /**
     * Returns the current adapter's answer, or false when no adapter is active, for example after
     * the ad has disappeared.
     */
    public boolean onBackPressed()
    {
    	synchronized (this)
    	{
	    	if (m_curAdapter != null)
	    		return m_curAdapter.onBackPressed();
	    	else
	    		return false;
    	}
    }
    
    public void onKeyDown(int i_keyCode, KeyEvent i_event)
    {
    	synchronized (this)
    	{
	    	if (m_curAdapter != null)
	    		m_curAdapter.onKeyDown(i_keyCode, i_event);
    	}
    }
    
    public void onKeyUp(int i_keyCode, KeyEvent i_event)
    {
    	synchronized (this)
    	{
	    	if (m_curAdapter != null)
	    		m_curAdapter.onKeyUp(i_keyCode, i_event);
    	}
    }
    
	/**
	 * Replaces the network list and restarts at its first entry. loadAd tries this list only when
	 * the placement id is null or empty; with a placement id, the fetched list overwrites it.
	 */
	public void setCustomNetworksData(String i_jsonNetworksData)
	{
		m_networks		=  AFMedNetwork.networksFromJson(i_jsonNetworksData);
		m_currentNetworkIndex	= 0;
	}
    
    public void setListener(AFMedInterstitialListener i_listener)
    {
    	this.m_listener		= i_listener;
    }

	public AFMedInfo getInformation()
	{
		return m_information;
	}

	public void setInformation(AFMedInfo i_information) 
	{
		this.m_information = i_information;
	}

	public void loadAd()
    {
    	synchronized (this)
    	{
    		// AFSDKErrorCodeUnknown serves as the "no error found" marker; any other value below
    		// ends the load with a failure callback.
    		AFAdSDK.AFAdSDKError l_err 			= AFAdSDK.AFAdSDKError.AFSDKErrorCodeUnknown;
	    	af_Log.d(CLASS_TAG, "loading ad with ad placement id: " + m_placementId);
			final AFMedInterstitial mediator	= this;
			m_adSdk								= AFSDKFactory.getAFAdSDK();
			// The SDK check comes first. A missing placement id is an error only when no custom
			// list was set either.
			if (m_adSdk == null || m_adSdk.isInitialized() == false)
				l_err							= AFAdSDK.AFAdSDKError.AFSDKErrorCodeLibraryNotInitialized;
			else if (m_networks == null && (m_placementId == null || m_placementId.length() == 0))
				l_err							= AFAdSDK.AFAdSDKError.AFSDKErrorCodeMediationAdPlacementIdNotValid;
			
			if (l_err != AFAdSDK.AFAdSDKError.AFSDKErrorCodeUnknown)
			{
				if (m_listener != null)
					m_listener.interstitialDidFailToLoadAd(this, l_err);
	    		return;
			}
			
			// A new load may wrap around the list once again, whatever happened in earlier loads.
			m_wrappedAround	= false;
			
			// Without a placement id, the list set by setCustomNetworksData is tried as is.
			if (m_placementId == null || m_placementId.length() == 0)
			{
				m_currentNetworkIndex	= 0;
				popNetwork();
				return;
			}
			
			// Requests "adPlacements/<placement id>". The callbacks run when the call completes,
			// after loadAd has returned, and they report failures to the listener themselves.
			AFNetwork.ApiCallTask l_task = new AFNetwork.ApiCallTask(
				new AFAdSDKPrivateAPIEvents() 
	    		{
	    			public void onAPISuccess(String i_result)
	    			{
	    				try
	    				{
	    					// replace an empty "parameters" array by "{}" so that it parses as a JSON object
	    					i_result		= i_result.replace("\"parameters\":[]", "\"parameters\":{}");
	    					JSONObject jObj	= new JSONObject(i_result);
	    					JSONArray l_networks = jObj.getJSONArray("networks");
	    					if (l_networks != null)
	    					{
	    						af_Log.d(CLASS_TAG, "networks list received for interstitials placement");	
	        					// The fetched list replaces any earlier one, and popping starts
	        					// from its first entry.
	        					m_networks =  AFMedNetwork.networksFromJsonArray(l_networks);
	        					m_currentNetworkIndex = 0;
	        					popNetwork();
	    					}
	    					else
	    					{
	    						af_Log.e(CLASS_TAG, "Error, no network list for interstitials placement");
	    						if (m_listener != null)
	    							m_listener.interstitialDidFailToLoadAd(mediator, AFAdSDK.AFAdSDKError.AFSDKErrorCodeMediationNoAds);
	    					}
	    				}
	    				catch (Exception e)
	    				{
	    					af_Log.e(CLASS_TAG, "Exception parsing network list for interstitials placement: " + e.toString());		
    						if (m_listener != null)
    							m_listener.interstitialDidFailToLoadAd(mediator, AFAdSDK.AFAdSDKError.AFSDKErrorCodeMediationNoAds);
	    				}
	    			}
	    			
	    			public void onAPIFailure()
	    			{
	    				af_Log.e(CLASS_TAG, "Error getting the network list for interstitials placement");
    					if (m_listener != null)
	    					m_listener.interstitialDidFailToLoadAd(mediator, AFAdSDK.AFAdSDKError.AFSDKErrorCodeMediationRequestFailed);
	    			}
	    		}
	    	);
			
			l_task.execute("adPlacements/" + m_placementId);
    	}
    }
    
    public boolean isReady()
    {
    	return m_ready;
    }
    
    /**
     * Called only from didLoadAd, so a loaded ad is shown straight away. The adapter is checked
     * again inside the posted Runnable because it may have been cleared before the UI thread runs
     * it.
     */
    private void presentInterstitial()
    {    	
    	synchronized (this) 
    	{
			final AFMedInterstitial interstitial	= this;
			
    		try
    		{
    			if (isReady() == false || m_curAdapter == null)
    			{
    				af_Log.d(CLASS_TAG, "interstitial not ready");
    				return;
    			}
    			
    			m_activity.runOnUiThread(new Runnable() 
    			{
					public void run() 
					{
						synchronized (interstitial) 
						{
							if (m_curAdapter != null)
				    			m_curAdapter.presentInterstitial();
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
     * Takes the next entry and starts its adapter. An entry whose adapter can't be built reports a
     * failure and recurses to the following entry, so one load can give the listener several
     * failures. Example: two entries with unknown classes produce CustomClassNotFound,
     * CustomClassNotFound, then NoAds. These recursive steps never wrap around the list.
     */
    private void popNetwork()
    {    	
    	synchronized (this) 
    	{
    		try
    		{
	    		// Cancels the previous attempt's timer first, so that it cannot fire against the
	    		// new adapter.
	    		stopTimeoutTimer();
	    		
	    		m_currentNetwork					= null;
	    		m_curAdapter						= null;
	    		AFMedInterstitialCustomEvent l_adapter				= null;
	
	    		if (m_networks == null || m_networks.size() == 0 || m_currentNetworkIndex >= m_networks.size())
	    		{
	    			af_Log.d(CLASS_TAG, "popNetwork(): no ad network available");
					if (m_listener != null)
						m_listener.interstitialDidFailToLoadAd(this, AFAdSDK.AFAdSDKError.AFSDKErrorCodeMediationNoAds);
	    			return;
	    		}
	
	    		m_currentNetwork		= m_networks.get(m_currentNetworkIndex);
	    		m_currentNetworkIndex++;
	    		
	    		// A null class name leaves l_adapter null and is reported below as
	    		// CustomClassNotFound.
	    		String l_className		= m_currentNetwork.getClassName();
	    		if (l_className != null)
	    		{
					// An unknown class, or one without a public no-argument constructor, is reported
					// below as CustomClassNotFound, and the next network is tried.
					Class<?> l_class 				= null;
					try
					{
						l_class						= Class.forName(l_className);
					}
					catch (ClassNotFoundException e)
					{
						af_Log.d(CLASS_TAG, "adapter class not found: " + l_className);
					}
					if (l_class != null)
					{
						Constructor<?> l_constructor 	= null;
						try
						{
							l_constructor				= l_class.getConstructor();
						}
						catch (NoSuchMethodException e)
						{
							af_Log.d(CLASS_TAG, "adapter class has no public no-argument constructor: " + l_className);
						}
						if (l_constructor != null)
						{
							try
							{
								// A class that isn't an AFMedInterstitialCustomEvent fails this
								// cast. The resulting exception, like one thrown by the
								// constructor, is reported as CustomClassNotConformToInterface.
								l_adapter 				= (AFMedInterstitialCustomEvent)l_constructor.newInstance();
							}
							catch (Exception e)
							{
			    				af_Log.d(CLASS_TAG, "exception creating adapter instance: " + e.toString());
			    				if (m_listener != null)
			    					m_listener.interstitialDidFailToLoadAd(this, 
			    						AFAdSDK.AFAdSDKError.AFSDKErrorCodeMediationCustomClassNotConformToInterface);
			    				popNetwork();
			    				return;
							}
						}
					}
	    		}
	    		
	    		if (l_adapter == null)
	    		{
	    			if (m_listener != null)
	    				m_listener.interstitialDidFailToLoadAd(this, 
	    					AFAdSDK.AFAdSDKError.AFSDKErrorCodeMediationCustomClassNotFound);
	    			
	    			popNetwork();
	    			return;
	    		}
	    		
	    		af_Log.d(CLASS_TAG, "initialize adapter");
	
	    		// The listener is set and the timer started before the request is posted, so the
	    		// adapter's callbacks are routed here and a silent adapter is timed out.
	    		m_curAdapter				= l_adapter;
	    		m_curAdapter.setListener(this);
	    		startTimeoutTimer();
	    		
	    		af_Log.d(CLASS_TAG, "requesting interstitial; (network: " + m_currentNetwork.getName() + ", class: " + m_currentNetwork.getClassName());
	    		final AFMedInterstitial l_interstitial				= this;
	    		
	    		// The request runs later on the UI thread under the instance lock. The listener
	    		// hears about the network change before the adapter is asked for an ad.
	    		m_activity.runOnUiThread(new Runnable() 
	    		{
					public void run() 
					{
						synchronized (l_interstitial) 
						{
							if (l_interstitial != null)
							{
								if (m_listener != null)
									m_listener.interstitialDidChangeNetwork(l_interstitial, m_currentNetwork.getName());
				    			m_curAdapter.requestInterstitialWithCustomParameters(m_activity, m_currentNetwork.getParameters());
							}
						}
					}
				});
    		}
    		catch (Exception e)
    		{
    			// Any other exception ends the load with a NoAds failure, without trying the next
    			// entry.
    			af_Log.d(CLASS_TAG, "exception in popNetwork(): " + e.toString());
    			e.printStackTrace();
				if (m_listener != null)
					m_listener.interstitialDidFailToLoadAd(this, AFAdSDK.AFAdSDKError.AFSDKErrorCodeMediationNoAds);
    		}
    	}
    }
    
    /**
     * Runs once per pause: a second call while paused does nothing.
     */
    private void pauseInterstitial()
    {
    	synchronized (this) 
    	{
    		if (m_paused == false)
    		{
    			m_paused			= true;
    			
    			if (m_timeoutTimer != null)
    			{
    				af_Log.d(CLASS_TAG, "stop timer");
    				stopTimeoutTimer();
    				// Must come after stopTimeoutTimer, which clears this flag.
    				m_timeoutPaused	= true;
    			}
    			
    			if (m_curAdapter != null)
    				m_curAdapter.pause();
    		}
		}
    }
    
    private void resumeInterstitial()
    {
    	synchronized (this) 
    	{
	    	if (m_paused == true)
	    	{
	    		m_paused			= false;
	
	    		if (m_timeoutPaused == true)
	    		{
	    			m_timeoutPaused	= false;
	    			af_Log.d(CLASS_TAG, "restart timer");
	    			startTimeoutTimer();
	    		}
	    		
	    		if (m_curAdapter != null)
	    			m_curAdapter.resume();
	    	}
    	}
    }
    
    /**
     * Cancels any existing timer first, so at most one timeout is pending per instance. Each Timer
     * runs its task on its own background thread.
     */
    private void startTimeoutTimer()
    {
    	synchronized (this) 
    	{
	    	stopTimeoutTimer();
	    	m_timeoutTimer 				= new Timer();
	    	m_timeoutTimer.schedule(new TimeoutTimerTask(), (long)(m_timeout * 1000));
    	}
    }
    
    private void stopTimeoutTimer()
    {
    	synchronized (this) 
    	{
	    	// Clearing the flag here makes any stop, including one from a load or a failure,
	    	// cancel a timer restart that a pause had marked.
	    	m_timeoutPaused				= false;
	    	
			if (m_timeoutTimer != null)
			{
				m_timeoutTimer.cancel();
				m_timeoutTimer	= null;
			}
    	}
    }
    
    /**
     * Fires on the timer thread when an adapter neither loads nor fails in time. It takes the same
     * wraparound step as didFailToLoadAdWithError and then moves to the next entry. The timed-out
     * adapter is dropped without being told.
     */
    class TimeoutTimerTask extends TimerTask
    {
    	public void run() 
    	{
    		synchronized (AFMedInterstitial.this)
    		{
	    		// A task already running when its timer was stopped (by a load, a failure or a
	    		// pause) does nothing.
	    		if (m_timeoutTimer == null)
	    			return;
	    		af_Log.d(CLASS_TAG, "timed out");
	    		stopTimeoutTimer();
	    		
	    		// Example with 3 entries: after the third times out the index is 3, so it is reset
	    		// to 0 and the list is tried once more. A timeout in that second pass leaves the
	    		// index at 3, and popNetwork reports NoAds.
	    		if (m_networks != null && m_currentNetworkIndex >= m_networks.size() && m_wrappedAround == false)
	    		{
	    			af_Log.d(CLASS_TAG, "start networks list over");
	    			m_currentNetworkIndex			= 0;
	    			m_wrappedAround					= true;
	    		}
	    		
	    		popNetwork();
    		}
    	}

	}

    /**
     * Gives adapters the same info object that setInformation stored.
     */
    public AFMedInfo interstitialCustomEventInformation(AFMedInterstitialCustomEvent i_customEvent)
	{
		return m_information;
	}

	/**
	 * The load counts only if it comes from the current adapter. Clearing the wraparound flag lets
	 * a later failure cycle restart the list again.
	 */
	public void didLoadAd(AFMedInterstitialCustomEvent i_customEvent) 
	{
		af_Log.d(CLASS_TAG, "didLoadAd");
    	synchronized (this) 
    	{
			if (i_customEvent == m_curAdapter)
			{
				stopTimeoutTimer();
				af_Log.d(CLASS_TAG, "interstitial loaded (network: " + m_currentNetwork.getName() + ", class:" + m_currentNetwork.getClassName());
				m_wrappedAround		= false;
				m_ready				= true;
				
				if (m_listener != null)
					m_listener.interstitialDidLoadAd(this);
				
				presentInterstitial();
			}
    	}
	}

	public void didFailToLoadAdWithError(AFMedInterstitialCustomEvent i_customEvent, AFAdSDK.AFAdSDKError i_error) 
	{
		af_Log.d(CLASS_TAG, "didFailToLoadAdWithError");
    	synchronized (this) 
    	{
			if (i_customEvent == m_curAdapter)
			{
				stopTimeoutTimer();
				af_Log.d(CLASS_TAG, "interstitial failed to load with error: " + i_error + " (network: " + m_currentNetwork.getName() + ", class:" + m_currentNetwork.getClassName());
				// After this the wraparound step runs, then popNetwork. If the entries are used up
				// and the list has already wrapped once, popNetwork reports NoAds.
				m_ready				= false;
				
				if (m_networks != null && m_currentNetworkIndex >= m_networks.size() && m_wrappedAround == false)
				{
					af_Log.d(CLASS_TAG, "start networks list over");
					m_currentNetworkIndex			= 0;
					m_wrappedAround					= true;
				}
				
				popNetwork();
			}
    	}
	}

	public void interstitialCustomEventWillAppear(AFMedInterstitialCustomEvent i_customEvent) 
	{
		af_Log.d(CLASS_TAG, "interstitialCustomEventWillAppear");
    	synchronized (this) 
    	{
			if (i_customEvent == m_curAdapter && m_listener != null)
				m_listener.interstitialWillAppear(this);
    	}
	}

	public void interstitialCustomEventDidAppear(AFMedInterstitialCustomEvent i_customEvent) 
	{
		af_Log.d(CLASS_TAG, "interstitialCustomEventDidAppear");
    	synchronized (this) 
    	{
			if (i_customEvent == m_curAdapter && m_listener != null)
				m_listener.interstitialDidAppear(this);
    	}
	}

	public void interstitialCustomEventWillDisappear(AFMedInterstitialCustomEvent i_customEvent) 
	{
		af_Log.d(CLASS_TAG, "interstitialCustomEventWillDisappear");
    	synchronized (this) 
    	{
			if (i_customEvent == m_curAdapter && m_listener != null)
				m_listener.interstitialWillDisappear(this);
    	}
	}

	public void interstitialCustomEventDidDisappear(AFMedInterstitialCustomEvent i_customEvent) 
	{
		af_Log.d(CLASS_TAG, "interstitialCustomEventDidDisappear");
    	synchronized (this) 
    	{
			// With the adapter cleared, back and key events are no longer forwarded, and later
			// callbacks from this adapter are ignored.
			if (i_customEvent == m_curAdapter)
			{
				m_curAdapter				= null;
				
				if (m_listener != null)
					m_listener.interstitialDidDisappear(this);
			}
    	}
	}

	public void interstitialCustomEventDidExpire(AFMedInterstitialCustomEvent i_customEvent) 
	{
		af_Log.d(CLASS_TAG, "interstitialCustomEventDidExpire");
    	synchronized (this) 
    	{
			if (i_customEvent == m_curAdapter && m_listener != null)
				m_listener.interstitialDidExpire(this);
    	}
	}

	/**
	 * Taps are only logged and are not passed to the listener; the same holds for leaving the
	 * application below.
	 */
	public void interstitialCustomEventDidReceiveTapEvent(AFMedInterstitialCustomEvent i_customEvent) 
	{
		af_Log.d(CLASS_TAG, "interstitialCustomEventDidReceiveTapEvent");
	}

	public void interstitialCustomEventWillLeaveApplication(AFMedInterstitialCustomEvent i_customEvent) 
	{
		af_Log.d(CLASS_TAG, "interstitialCustomEventWillLeaveApplication");
	}
}
