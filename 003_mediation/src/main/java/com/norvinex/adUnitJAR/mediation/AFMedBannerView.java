/*
 * Runs a banner ad slot that tries ad networks from a JSON list one at a time until one of them
 * delivers a view. loadAd checks that the SDK is ready and the placement id is set, then
 * popNetwork builds the next network's adapter by reflection and asks it for a banner on the UI
 * thread. The adapter answers through the listener callbacks, and the view acts on most of them
 * only when they come from the current adapter. A timeout timer moves on to the next network when
 * no answer arrives, and a refresh timer restarts the rotation. A static list of live views lets
 * the static pause and resume reach every view, and destroy must be called to leave that list.
 */
package com.norvinex.adUnitJAR.mediation;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.norvinex.adUnitJAR.sdk.AFAdSDK;
import com.norvinex.adUnitJAR.sdkimpl.AFSDKFactory;
import com.norvinex.appbooster.jar.af_Log;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class AFMedBannerView extends FrameLayout implements AFMedBannerViewCustomEventListener
{
	// general information

	private final static String CLASS_TAG							= "AFMedBannerView";

	// configurable attributes

	private final static double AFMedBannerViewDefaultTimeout		= 30;
	/**
	 * Both values are in seconds; the timers multiply by 1000, so 30 becomes a 30000 ms delay. The
	 * refresh value is also the floor that setRefreshInterval enforces.
	 */
	private final static double AFMedBannerViewMinRefreshInterval	= 30;

	/**
	 * Used to post the banner request to the UI thread and handed to each adapter; destroy sets it
	 * to null.
	 */
	private Activity m_activity;

	private AFAdSDK	m_adSdk;

	private String m_placementId;
	private AFMedBannerViewListener m_listener;
	/**
	 * The order of this list is the order in which networks are tried; it stays null until
	 * setCustomNetworksData runs.
	 */
	private ArrayList<AFMedNetwork>	m_networks;
	/**
	 * Index of the next network to try, not of the current one. popNetwork reads it and then
	 * increments it, so with 3 networks it reaches 3 after the last one, which callers treat as
	 * the list end and reset to 0.
	 */
	private int	m_currentNetworkIndex						= 0;
	private AFMedNetwork m_currentNetwork					= null;
	private AFMedBannerViewCustomEvent m_curAdapter = null;
	/**
	 * Keeps the adapter whose ad is still on screen until the new adapter's ad loads. didLoadAd or
	 * the next popNetwork destroys it.
	 */
	private AFMedBannerViewCustomEvent m_previousAdapter = null;
	private View m_curHostedAdapterView = null;

	private double m_timeout									= AFMedBannerViewDefaultTimeout;
	private double m_refreshInterval							= AFMedBannerViewMinRefreshInterval;
	private boolean	m_bIsRefreshingAutomatically				= true;
	/**
	 * Set when a timeout or failure wraps the list back to the first network, cleared by a load;
	 * while set, a timeout or failure at the list end reports MediationNoAds.
	 */
	private boolean m_wrappedAround								= false;
	private Timer m_timeoutTimer;
	private Timer m_refreshTimer;
	private boolean m_paused;
	/**
	 * Records that pause stopped a running timeout so that resume restarts it. stopTimeoutTimer
	 * clears it, so pauseBannerView sets it only after stopping.
	 */
	private boolean m_timeoutPaused;

	// static items

	private static ArrayList<AFMedBannerView> m_bannerViewsList	= new ArrayList<AFMedBannerView>();

	/**
	 * Passed unchanged as width and height to each adapter's banner request.
	 */
	private int m_viewWidth = 800;
	private int m_viewHeight = 300;

	/**
	 * Pauses every registered view while holding the list lock, so a constructor or destroy cannot
	 * change the list during the loop.
	 */
	public static void pause()
	{
		af_Log.d(CLASS_TAG, "pause");

		synchronized (m_bannerViewsList)
		{
			for (AFMedBannerView curBannerView : m_bannerViewsList)
			{
				curBannerView.pauseBannerView();
			}
		}
	}

	public static void resume()
	{
		af_Log.d(CLASS_TAG, "resume");

		synchronized (m_bannerViewsList)
		{
			for (AFMedBannerView curBannerView : m_bannerViewsList)
			{
				curBannerView.resumeBannerView();
			}
		}
	}

	/**
	 * Registers the new view in the static list, which keeps a reference to it until destroy
	 * removes it.
	 */
	public AFMedBannerView(Activity activity, String placementId)
	{
		super(activity);

		m_activity=activity;

		m_placementId = placementId;

		// add bannerView to those whose life-cycle are tracked

		synchronized (m_bannerViewsList)
		{
			m_bannerViewsList.add(this);
		}
	}

	/**
	 * Synchronized so the caller sees the view that didLoadAd last assigned.
	 */
	public View getHostedBannerView()
	{
		synchronized (this)
		{
			return m_curHostedAdapterView;
		}
	}

	/**
	 * Clamps the value to the minimum: 10 becomes 30 and 45 stays 45. The new value only takes
	 * effect at the next startRefreshTimer, so a timer already running keeps its old delay.
	 */
	public void setRefreshInterval(double refreshInterval)
	{
		if (refreshInterval<AFMedBannerViewMinRefreshInterval)
		{
			refreshInterval=AFMedBannerViewMinRefreshInterval;
		}

		m_refreshInterval=refreshInterval;
	}

	/**
	 * Does nothing when the value is unchanged, so enabling twice does not reschedule. Enabling
	 * starts the timer right away, and when it fires refreshBanner tries a network even if loadAd
	 * was never called.
	 */
	public void setRefreshAutomatically(boolean refreshAutomatically)
	{
		if (refreshAutomatically==m_bIsRefreshingAutomatically)
		{
			return;
		}

		m_bIsRefreshingAutomatically=refreshAutomatically;

		if (m_bIsRefreshingAutomatically==true)
		{
			startRefreshTimer();
		}
		else
		{
			stopRefreshTimer();
		}
	}

	/**
	 * Removes this view from the static list so the static pause and resume no longer reach it,
	 * stops both timers, destroys the adapters and drops the activity reference.
	 */
	public void destroy()
	{
		af_Log.d(CLASS_TAG, "destroy");

		synchronized (m_bannerViewsList)
		{
			try
			{
				if (m_bannerViewsList.contains(this))
				{
					m_bannerViewsList.remove(this);
				}
			}
			catch (Exception e)
			{
			}
		}

		// Cancelled here so no pending timeout or refresh fires after destroy.
		stopTimeoutTimer();
		stopRefreshTimer();

		synchronized (this)
		{
			// Clearing the current adapter makes its late callbacks be ignored.
			if (m_curAdapter!=null)
			{
				m_curAdapter.destroy();
				m_curAdapter=null;
			}

			if (m_previousAdapter!=null)
			{
				m_previousAdapter.destroy();
				m_previousAdapter=null;
			}
		}

		m_activity=null;
	}

	/**
	 * Replaces the list but keeps m_currentNetworkIndex. loadAd resets the index only when it is
	 * at or past the new size.
	 */
	public void setCustomNetworksData(String json)
	{
		m_networks=AFMedNetwork.networksFromJson(json);
	}

	public void setListener(AFMedBannerViewListener listener)
	{
		m_listener=listener;
	}

	/**
	 * Checks run in order, so a missing SDK is reported ahead of a bad placement id.
	 * AFSDKErrorCodeUnknown stands for "no error". On an error the listener is told at once and no
	 * network is tried.
	 */
	public void loadAd()
	{
		AFAdSDK.AFAdSDKError error=AFAdSDK.AFAdSDKError.AFSDKErrorCodeUnknown;

		af_Log.d(CLASS_TAG, "loading ad with ad placement id: "+m_placementId);

		m_adSdk= AFSDKFactory.getAFAdSDK();

		if ((m_adSdk==null) || (m_adSdk.isInitialized()==false))
		{
			error=AFAdSDK.AFAdSDKError.AFSDKErrorCodeLibraryNotInitialized;
		}
		else
		{
			if ((m_placementId==null) || (m_placementId.length()==0))
			{
				error=AFAdSDK.AFAdSDKError.AFSDKErrorCodeMediationAdPlacementIdNotValid;
			}
		}

		if (error!=AFAdSDK.AFAdSDKError.AFSDKErrorCodeUnknown)
		{
			// return error

			if (m_listener!=null)
			{
				m_listener.bannerViewDidFailToLoadAd(this, error);
			}
		}
		else
		{
			// A null list skips this reset, and popNetwork then reports MediationNoAds.
			if ((m_networks!=null) && (m_currentNetworkIndex>=m_networks.size()))
			{
				af_Log.d(CLASS_TAG, "start networks list over");

				m_currentNetworkIndex=0;
			}

			popNetwork();
		}
	}

	/**
	 * Retires the current adapter into the previous slot, destroying the older one, then takes the
	 * network at the index and advances the index. When an adapter cannot be built, the method
	 * calls itself for the next network and reports one failure per skipped network. The recursion
	 * depth is bounded by the list length because the index only grows.
	 */
	private void popNetwork()
	{
		synchronized (this)
		{
			try
			{
				AFMedBannerViewCustomEvent adapterInstance=null;

				// Stopped first so an old timeout cannot fire against the adapter chosen here.
				stopTimeoutTimer();

				m_currentNetwork=null;

				// destroy previous adapter (if any)

				if (m_previousAdapter!=null)
				{
					m_previousAdapter.destroy();

					m_previousAdapter=null;
				}

				// first, set previous adapter does cur adapter
				// then find the following adapter

				m_previousAdapter=m_curAdapter;
				// Clearing this makes the instance checks in the callbacks ignore the retiring
				// adapter.
				m_curAdapter=null;

				// network list available
				// ensure there is something to be tried

				if ((m_networks==null) || (m_networks.size()==0) || (m_currentNetworkIndex>=m_networks.size()))
				{
					af_Log.d(CLASS_TAG, "popNetwork(): no ad network available");

					if (m_listener!=null)
					{
						m_listener.bannerViewDidFailToLoadAd(this, AFAdSDK.AFAdSDKError.AFSDKErrorCodeMediationNoAds);
					}
				}
				else
				{
					m_currentNetwork=m_networks.get(m_currentNetworkIndex);

					// Advanced before loading so that each recursive call moves on to a different
					// network.
					m_currentNetworkIndex++;

					String className=m_currentNetwork.getClassName();

					if (className!=null)
					{
						// Load the adapter class

						Class<?> adapterClass = null;

						// An unknown class name is reported below as CustomClassNotFound and the
						// next network is tried. A class with no public no-arg constructor throws
						// into the outer catch, which reports MediationNoAds and tries no further
						// network.
						try
						{
							adapterClass = Class.forName(className);
						}
						catch (ClassNotFoundException e)
						{
							af_Log.d(CLASS_TAG, "adapter class not found: "+className);
						}

						if (adapterClass!=null)
						{
							// Create an instance of the adapter

							Constructor<?> ctor = adapterClass.getConstructor();

							if (ctor!=null)
							{
								try
								{
									// A class that exists and has a no-arg constructor but does
									// not implement AFMedBannerViewCustomEvent fails this cast and
									// is reported as not conforming.
									adapterInstance = (AFMedBannerViewCustomEvent)ctor.newInstance();
								}
								catch (Exception e)
								{
									// failed to create adapter

									af_Log.d(CLASS_TAG, "exception creating adapter instance: "+e.toString());

									if (m_listener!=null)
									{
										m_listener.bannerViewDidFailToLoadAd(this, AFAdSDK.AFAdSDKError.AFSDKErrorCodeMediationCustomClassNotConformToInterface);
									}

									// failed, pop another adapter

									popNetwork();

									return;
								}
							}
						}
					}

					// Null here means the network gave no class name or its class was not found.
					if (adapterInstance==null)
					{
						if (m_listener!=null)
						{
							m_listener.bannerViewDidFailToLoadAd(this, AFAdSDK.AFAdSDKError.AFSDKErrorCodeMediationCustomClassNotFound);
						}

						popNetwork();
					}
					else
					{
						// use adapter
						// set event listener then load the ad...

						af_Log.d(CLASS_TAG, "initialize adapter");

						m_curAdapter=adapterInstance;
						m_curAdapter.setListener(this);

						// The timeout starts before the UI runnable runs, so the window also
						// covers the wait for the UI thread.
						startTimeoutTimer();

						// The refresh timer fires once, so restarting it on each attempt is what
						// makes refreshing repeat.
						if (m_bIsRefreshingAutomatically==true)
						{
							startRefreshTimer();
						}

						af_Log.d(CLASS_TAG, "requesting banner ad; (network: "+m_currentNetwork.getName()+", class: "+m_currentNetwork.getClassName()+")");

						// Captured because `this` inside the Runnable refers to the Runnable and
						// not to the view.
						final AFMedBannerView bannerView=this;

						m_activity.runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								synchronized (bannerView)
								{
									// Rechecked because a later popNetwork or destroy can clear the
									// adapter before this runnable runs.
									if ((bannerView!=null) && (m_curAdapter!=null))
									{
										if (m_listener!=null)
										{
											m_listener.bannerViewDidChangeNetwork(bannerView, m_currentNetwork.getName());
										}

										// request banner

										m_curAdapter.requestBannerViewWithSize(m_viewWidth, m_viewHeight, m_activity, m_currentNetwork.getParameters());
									}
								}
							}
						});
					}
				}
			}
			catch (Exception e)
			{
				// Catches the getConstructor failure and other runtime errors, reports
				// MediationNoAds and tries no further network in this call.
				af_Log.d(CLASS_TAG, "exception in popNetwork(): "+e.toString());

				e.printStackTrace();

				if (m_listener!=null)
				{
					m_listener.bannerViewDidFailToLoadAd(this, AFAdSDK.AFAdSDKError.AFSDKErrorCodeMediationNoAds);
				}
			}
		}
	}

	/**
	 * m_paused makes repeated pauses do nothing.
	 */
	private void pauseBannerView()
	{
		synchronized (this)
		{
			if (m_paused==false)
			{
				m_paused=true;

				// first, freeze all timers

				if (m_refreshTimer!=null)
				{
					af_Log.d(CLASS_TAG, "stop refresh timer");

					stopRefreshTimer();
				}

				if (m_timeoutTimer!=null)
				{
					af_Log.d(CLASS_TAG, "stop timeout timer");

					stopTimeoutTimer();
					m_timeoutPaused=true;
				}

				if (m_curAdapter!=null)
				{
					m_curAdapter.pause();
				}
			}
		}
	}

	/**
	 * The timeout restarts with its full length, not with the time that was left. With
	 * auto-refresh on, resuming moves on to the next network immediately.
	 */
	private void resumeBannerView()
	{
		synchronized (this)
		{
			if (m_paused==true)
			{
				m_paused=false;

				if (m_timeoutPaused==true)
				{
					m_timeoutPaused=false;

					af_Log.d(CLASS_TAG, "restart timer");

					startTimeoutTimer();
				}

				// try to recover adapter

				if (m_curAdapter!=null)
				{
					m_curAdapter.resume();
				}

				// also restart refresh timer

				if (m_bIsRefreshingAutomatically==true)
				{
					refreshBanner();
				}
			}
		}
	}

	/**
	 * Each start creates a new Timer with its own thread, so the task runs off the UI thread. Any
	 * previous timer is cancelled first.
	 */
	private void startTimeoutTimer()
	{
		synchronized (this)
		{
			stopTimeoutTimer();

			m_timeoutTimer = new Timer();
			m_timeoutTimer.schedule(new TimeoutTimerTask(), (long)(m_timeout*1000));
		}
	}

	private void stopTimeoutTimer()
	{
		synchronized(this)
		{
			m_timeoutPaused=false;

			if (m_timeoutTimer!=null)
			{
				m_timeoutTimer.cancel();
				m_timeoutTimer=null;
			}
		}
	}

	/**
	 * With 3 networks that never answer: after the third times out the index is 3 and the flag is
	 * false, so the index becomes 0 and the flag true; after the third times out again, popNetwork
	 * reports MediationNoAds.
	 */
	class TimeoutTimerTask extends TimerTask
	{
		@Override
		public void run()
		{
			af_Log.d(CLASS_TAG, "timed out");

			// timed-out, pop next network

			stopTimeoutTimer();

			if ((m_networks!=null) && (m_currentNetworkIndex>=m_networks.size()) && (m_wrappedAround==false))
			{
				af_Log.d(CLASS_TAG, "start networks list over");

				m_currentNetworkIndex=0;
				m_wrappedAround=true;
			}

			popNetwork();
		}
	}

	/**
	 * The task runs once, not repeatedly; popNetwork starts the timer again on each attempt.
	 */
	private void startRefreshTimer()
	{
		synchronized (this)
		{
			stopRefreshTimer();

			af_Log.d(CLASS_TAG, "schedule refresh timer for "+m_refreshInterval+" seconds");

			m_refreshTimer = new Timer();
			m_refreshTimer.schedule(new RefreshTimerTask(), (long)(m_refreshInterval*1000));
		}
	}

	private void stopRefreshTimer()
	{
		synchronized(this)
		{
			if (m_refreshTimer!=null)
			{
				m_refreshTimer.cancel();
				m_refreshTimer=null;
			}
		}
	}

	class RefreshTimerTask extends TimerTask
	{
		@Override
		public void run()
		{
			af_Log.d(CLASS_TAG, "refresh timer fired");

			refreshBanner();
		}
	}

	/**
	 * Resets the index at the list end without touching m_wrappedAround, so a refresh starts again
	 * from the first network.
	 */
	private void refreshBanner()
	{
		synchronized (this)
		{
			stopRefreshTimer();

			if ((m_networks!=null) && (m_currentNetworkIndex>=m_networks.size()))
			{
				af_Log.d(CLASS_TAG, "start networks list over");

				m_currentNetworkIndex=0;
			}

			popNetwork();
		}
	}

	// AFMedBannerViewCustomEventListener methods

	@Override
	public void didLoadAd(AFMedBannerViewCustomEvent instance, View adView)
	{
		af_Log.d(CLASS_TAG, "didLoadAd");

		synchronized (this)
		{
			// Late loads from a retired adapter are dropped, and their view is never added.
			if (instance==m_curAdapter)
			{
				stopTimeoutTimer();
				// Cleared so the next round of failures can wrap around once more.
				m_wrappedAround=false;

				af_Log.d(CLASS_TAG, "banner ad loaded (network: "+m_currentNetwork.getName()+", class:"+m_currentNetwork.getClassName()+")");

				// if a hostedAdapterView is available, remove it

				if (m_curHostedAdapterView!=null)
				{
					try
					{
						removeView(m_curHostedAdapterView);
					}
					catch (Exception e)
					{
						af_Log.d(CLASS_TAG, "exception removing hosted view: "+e.toString());
					}

					m_curHostedAdapterView=null;
				}

				// destroy curPreviousAdapter (if any) after removing the hosted adapter view

				if (m_previousAdapter!=null)
				{
					m_previousAdapter.destroy();
					m_previousAdapter=null;
				}

				// set the adapterView

				try
				{
					// The banner fills the width, wraps its content height and is pinned to the
					// top centre.
					FrameLayout.LayoutParams params=new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP| Gravity.CENTER_HORIZONTAL);

					m_curHostedAdapterView=adView;

					addView(adView,params);

					// force update

					invalidate();

					// notify listener

					if (m_listener!=null)
					{
						m_listener.bannerViewDidLoadAd(this);
					}
				}
				catch (Exception e)
				{
					af_Log.d(CLASS_TAG, "exception adding hosted view: "+e.toString());

					if (m_listener!=null)
					{
						// After this failure no further network is tried, and the timeout is
						// already stopped.
						m_listener.bannerViewDidFailToLoadAd(this,AFAdSDK.AFAdSDKError.AFSDKErrorCodeInternalError);
					}
				}
			}
		}
	}


	@Override
	public void didFailToLoadAdWithError(AFMedBannerViewCustomEvent instance, AFAdSDK.AFAdSDKError error)
	{
		af_Log.d(CLASS_TAG, "didFailToLoadAdWithError");

		synchronized (this)
		{
			// Failures from a retired adapter are ignored.
			if (instance==m_curAdapter)
			{
				stopTimeoutTimer();

				af_Log.d(CLASS_TAG, "banner ad failed to load with error: "+error+" (network: "+m_currentNetwork.getName()+", class:"+m_currentNetwork.getClassName()+")");

				// Wraps once; if every network fails again, popNetwork reports MediationNoAds.
				if ((m_networks!=null) && (m_currentNetworkIndex>=m_networks.size()) && (m_wrappedAround==false))
				{
					af_Log.d(CLASS_TAG, "start networks list over");

					m_currentNetworkIndex=0;
					m_wrappedAround=true;
				}

				popNetwork();
			}
		}
	}

	@Override
	public void bannerViewCustomEventBeginOverlayPresentation(AFMedBannerViewCustomEvent instance)
	{
		af_Log.d(CLASS_TAG, "bannerViewCustomEventBeginOverlayPresentation");

		synchronized (this)
		{
			if (instance==m_curAdapter)
			{
				if (m_listener!=null)
				{
					m_listener.bannerViewBeginOverlayPresentation(this);
				}

				// The refresh is stopped so the banner is not replaced while its overlay is
				// showing.
				if (m_bIsRefreshingAutomatically==true)
				{
					stopRefreshTimer();
				}
			}
		}
	}

	@Override
	public void bannerViewCustomEventEndOverlayPresentation(AFMedBannerViewCustomEvent instance)
	{
		af_Log.d(CLASS_TAG, "bannerViewCustomEventEndOverlayPresentation");

		synchronized (this)
		{
			if (instance==m_curAdapter)
			{
				if (m_listener!=null)
				{
					m_listener.bannerViewEndOverlayPresentation(this);
				}

				// Rather than rescheduling, this moves on to the next network as soon as the
				// overlay closes.
				if (m_bIsRefreshingAutomatically==true)
				{
					refreshBanner();
				}
			}
		}
	}

	/**
	 * Only logs; the listener is not told.
	 */
	@Override
	public void bannerViewCustomEventWillLeaveApplication(AFMedBannerViewCustomEvent instance)
	{
		af_Log.d(CLASS_TAG, "bannerViewCustomEventWillLeaveApplication");
	}
}
