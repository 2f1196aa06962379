/*
 * Hosts one mediated banner inside a RelativeLayout and tries ad networks from a list in order
 * until one of them returns a view. loadAd gets the list from the adPlacements API call, or uses
 * the list from setCustomNetworksData when there is no placement id. popNetwork then builds an
 * adapter for the next network by reflection, starts a timeout timer and an optional refresh
 * timer, and asks the adapter for a banner on the UI thread. The adapter answers through the
 * listener methods at the end: only answers from the current adapter count, a success swaps the
 * hosted view, and a failure or timeout moves on to the next network. Every instance registers in
 * a static list so that the static pause and resume reach all of them, and timer tasks and
 * UI-thread runnables take the view's own monitor before touching its state.
 */
package com.norvinex.adUnitJAR.mediation;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.norvinex.adUnitJAR.sdk.AFAdSDK;
import com.norvinex.adUnitJAR.sdk.AFAdSDK.AFAdSDKError;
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

/**
 * The view is its own adapter listener, so each adapter reports back here and is compared with
 * m_curAdapter to drop stale answers.
 */
public class AFMedBannerView extends RelativeLayout implements AFMedBannerViewCustomEventListener {
	
	private final static String CLASS_TAG = "AFMedBannerView";
	
	/**
	 * Seconds an adapter gets to answer before the next network is tried; startTimeoutTimer turns
	 * 30.0 into a 30000 ms delay.
	 */
	private final static double AFMedBannerViewDefaultTimeout = 30.0;
	/**
	 * Lower bound in seconds for the refresh interval, enforced by setRefreshInterval unless test
	 * mode is on.
	 */
	private final static double AFMedBannerViewMinRefreshInterval = 30.0;
	
	private String                          m_placementId;
	private AFMedBannerViewListener         m_listener;
	private AFAdSDK                         m_adSdk;
	
	private AFMedInfo                       m_information = null;
	private Activity                        m_activity;
	private ArrayList<AFMedNetwork>         m_networks;
	/**
	 * Index of the next network popNetwork will take, so it is one past the network in use.
	 */
	private int                             m_currentNetworkIndex = 0;
	private AFMedNetwork                    m_currentNetwork = null;
	/**
	 * Set when a failure, timeout or refresh at the end of the list restarts it from 0, and
	 * cleared when an ad loads, so a run of failures goes through the list at most twice before
	 * NoAds is reported.
	 */
	private boolean                         m_wrappedAround = false;
	/**
	 * The adapter asked for the newest ad; m_previousAdapter is the one whose banner may still be
	 * on screen, so at most these two are alive.
	 */
	private AFMedBannerViewCustomEvent      m_curAdapter = null;
	private AFMedBannerViewCustomEvent      m_previousAdapter = null;
	private View                            m_curHostedAdapterView = null;
	private double                          m_timeout = AFMedBannerViewDefaultTimeout;
	private double                          m_refreshInterval = AFMedBannerViewMinRefreshInterval;
	private boolean                         m_bIsRefreshingAutomatically = true;
	private Timer                           m_timeoutTimer;
	private Timer                           m_refreshTimer;
	
	private boolean                         m_paused;
	/**
	 * Record which timers pauseBannerView stopped, so that resumeBannerView restarts only those.
	 */
	private boolean                         m_timeoutPaused;
	private boolean                         m_refreshPaused;
	
	/**
	 * Holds every constructed view until destroy removes it, and is walked by the static pause and
	 * resume.
	 */
	private static ArrayList<AFMedBannerView> m_bannerViewsList = new ArrayList<AFMedBannerView>();
	private static boolean                    m_bTestMode = false;
	
	
	// ---------------------------------------
	// runtime global pause/resume mechanism
	// ---------------------------------------

	public static void pause() {
		// Stops timers and pauses the adapter of every registered view; a view that is already
		// paused is left alone.
		af_Log.d(CLASS_TAG, "pause");
		synchronized(m_bannerViewsList) {
			for(AFMedBannerView curBannerView: m_bannerViewsList)
				curBannerView.pauseBannerView();
		}
	}
	
	public static void resume() {
		af_Log.d(CLASS_TAG, "resume");
		for(AFMedBannerView curBannerView: m_bannerViewsList)
			curBannerView.resumeBannerView();
	}
	
	// -------------
	// test mode: allow low refresh interval
	// -------------
	
	public static void enableTestMode() {
		// Affects only setRefreshInterval calls made afterwards; an interval already stored keeps
		// its value.
		m_bTestMode = true;
	}

	
	// -----------------
	// basic view life cycle
	// -----------------

	public AFMedBannerView(Activity activity, String placementId) {
		super(activity);
		m_activity = activity;
		m_placementId = placementId;
		
		synchronized(m_bannerViewsList) {
			m_bannerViewsList.add(this);
		}
	}

	public View getHostedBannerView() {
		synchronized(this) {
			return m_curHostedAdapterView;
		}
	}

	public double getRefreshInterval() {
		return m_refreshInterval;
	}


	public void setRefreshInterval(double refreshInterval) {
		// Example: 10 becomes 30 unless test mode is on. The stored value is used the next time
		// startRefreshTimer runs, and a running timer keeps its delay.
		if ((refreshInterval < AFMedBannerViewMinRefreshInterval) && !m_bTestMode)
			refreshInterval = AFMedBannerViewMinRefreshInterval;
		m_refreshInterval = refreshInterval;
	}


	public boolean isRefreshingAutomatically() {
		return m_bIsRefreshingAutomatically;
	}


	public void setRefreshAutomatically(boolean refreshAutomatically) {
		// Returning early on no change keeps a repeated true from rescheduling a refresh timer
		// that is already running.
		if (refreshAutomatically == m_bIsRefreshingAutomatically) {
			af_Log.d(CLASS_TAG, "setRefreshAutomatically: no change");
			return;
		}
		
		m_bIsRefreshingAutomatically = refreshAutomatically;
		
		if (m_bIsRefreshingAutomatically) {
			af_Log.d(CLASS_TAG, "setRefreshAutomatically: enable refresh timer");
			// Turning refresh on starts a full interval from now, even if no ad has been requested
			// yet.
			startRefreshTimer();
		} else {
			af_Log.d(CLASS_TAG, "setRefreshAutomatically: disable refresh timer");
			stopRefreshTimer();
		}
	}

	
	public void destroy() {
		af_Log.d(CLASS_TAG, "destroy");
		
		// Leaving the static list means the global pause and resume no longer reach this view.
		synchronized(m_bannerViewsList) {
			try {
				if (m_bannerViewsList.contains(this))
					m_bannerViewsList.remove(this);
			} catch(Exception e) {}
		}
		
		stopTimeoutTimer();
		stopRefreshTimer();
		// The adapters go too; with no current adapter, a late answer from one is ignored.
		synchronized(this) {
			if (m_curAdapter != null) {
				m_curAdapter.destroy();
				m_curAdapter = null;
			}
			if (m_previousAdapter != null) {
				m_previousAdapter.destroy();
				m_previousAdapter = null;
			}
			m_activity = null;
		}
	}


	// -------------------
	// load the banner
	// -------------------
	
	public void setCustomNetworksData(String customNetworksData) {
		// The index resets so that the next load starts at the first of the new networks. A later
		// loadAd with a placement id replaces this list with the fetched one.
		m_networks = AFMedNetwork.networksFromJson(customNetworksData);
		m_currentNetworkIndex = 0;
	}
	

	public void setListener(AFMedBannerViewListener listener) {
		m_listener = listener;
	}
	
	
	public AFMedInfo getInformation() {
		return m_information;
	}

	
	public void setInformation(AFMedInfo information) {
		m_information = information;
	}
	
	
	public void loadAd() {
		final AFMedBannerView bannerView = this;
		
		synchronized(this) {	
			// Unknown serves as "no error found"; any other value after the checks below aborts
			// the load.
			AFAdSDKError error = AFAdSDKError.AFSDKErrorCodeUnknown;
			
			af_Log.d(CLASS_TAG, "loading ad with ad placement id: " + m_placementId);
			
			m_adSdk = AFSDKFactory.getAFAdSDK();
			
			// A missing or uninitialized SDK is checked first; after that, a load needs either a
			// placement id or a custom network list.
			if ((m_adSdk == null) || !m_adSdk.isInitialized()) {
				error = AFAdSDKError.AFSDKErrorCodeLibraryNotInitialized;
			} else if ((m_networks == null) && (m_placementId == null || m_placementId.length() == 0)) {
				error = AFAdSDKError.AFSDKErrorCodeMediationAdPlacementIdNotValid;
			}
			
			if (error != AFAdSDKError.AFSDKErrorCodeUnknown) {
				if (m_listener != null)
					m_listener.bannerViewDidFailToLoadAd(this, error);
				return;
			}
			
			// Without a placement id, the list set by setCustomNetworksData is tried as is.
			if (m_placementId == null || m_placementId.length() == 0) {
				m_currentNetworkIndex = 0;
				popNetwork();
				return;
			}
			
			AFNetwork.ApiCallTask task = new AFNetwork.ApiCallTask(new AFAdSDKPrivateAPIEvents() {
				@Override
				public void onAPISuccess(String apiResponse) {
					try {
						// Rewrites each empty parameters array that is followed by a comma into an
						// empty object, so those entries are parsed in object form.
						apiResponse = apiResponse.replace("\"parameters\":[],", "\"parameters\":{},");
						JSONObject rootObject = new JSONObject(apiResponse);
						// With org.json a missing networks key throws instead of returning null,
						// so that case lands in the catch below and reports NoAds.
						JSONArray networksJSONArray = rootObject.getJSONArray("networks");
						
						if (networksJSONArray != null) {
							int nRefreshInterval = -1;
							af_Log.d(CLASS_TAG, "networks list received for banners placement");
							m_networks = AFMedNetwork.networksFromJsonArray(networksJSONArray);
							m_currentNetworkIndex = 0;
							
							try {
								// An absent or non-numeric refreshInterval throws and leaves -1,
								// so the current interval is kept; positive values still pass
								// through the 30-second floor.
								nRefreshInterval = rootObject.getInt("refreshInterval");
							} catch(Exception e) {}
							if (nRefreshInterval > 0) {
								Log.d(CLASS_TAG, "received refresh rate: " + nRefreshInterval);
								setRefreshInterval((double)nRefreshInterval);
							}
							
						} else {
							af_Log.e(CLASS_TAG, "Error, no network list for banners placement");
							if (m_listener != null)
								m_listener.bannerViewDidFailToLoadAd(bannerView, AFAdSDKError.AFSDKErrorCodeMediationNoAds);
							return;
						}
					} catch (Exception e) {
						af_Log.e(CLASS_TAG, "Exception parsing network list for banners placement: " + e.toString());
						if (m_listener != null)
							m_listener.bannerViewDidFailToLoadAd(bannerView, AFAdSDKError.AFSDKErrorCodeMediationNoAds);
						return;
					}
					
					// Reached only when the list was parsed; this starts the first request.
					popNetwork();
				}
	
				@Override
				public void onAPIFailure() {
					af_Log.e(CLASS_TAG, "Error getting the network list for banners placement");
					if (m_listener != null)
						m_listener.bannerViewDidFailToLoadAd(bannerView, AFAdSDKError.AFSDKErrorCodeMediationRequestFailed);
				}
			});
			
			task.execute("adPlacements/" + m_placementId);
		}
	}

	
	private void popNetwork() {
		synchronized(this) {		
			try {
				// Any pending timeout belongs to the adapter being replaced, so it is cancelled
				// first.
				stopTimeoutTimer();
				m_currentNetwork = null;
				
				// The older previous adapter is destroyed, and the current one becomes previous
				// instead of being destroyed, so its banner stays visible until didLoadAd swaps in
				// a new one.
				if (m_previousAdapter != null) {
					m_previousAdapter.destroy();
					m_previousAdapter = null;
				}
				
				m_previousAdapter = m_curAdapter;
				m_curAdapter = null;
				
				// At the end of the list, NoAds is reported and the attempt stops; restarting the
				// list is left to the callers that check m_wrappedAround.
				if ((m_networks == null) || (m_networks.size() == 0) || (m_currentNetworkIndex >= m_networks.size())) {
					af_Log.d(CLASS_TAG, "popNetwork(): no ad network available");
					if (m_listener != null)
						m_listener.bannerViewDidFailToLoadAd(this, AFAdSDKError.AFSDKErrorCodeMediationNoAds);
					return;
				}
				
				m_currentNetwork = m_networks.get(m_currentNetworkIndex);
				// The index advances before the adapter is built, so a network whose adapter
				// cannot be built is skipped by the next call.
				++m_currentNetworkIndex;
				
				String className = m_currentNetwork.getClassName();
				AFMedBannerViewCustomEvent adapterInstance = null;
				
				// A null class name leaves adapterInstance null and is reported below as
				// CustomClassNotFound.
				if (className != null) {
					// An unknown class, or one without a public no-argument constructor, is reported
					// below as CustomClassNotFound, and the next network is tried.
					Class<?> adapterClass = null;
					try {
						adapterClass = Class.forName(className);
					} catch (ClassNotFoundException e) {
						af_Log.d(CLASS_TAG, "adapter class not found: " + className);
					}
					if (adapterClass != null) {
						Constructor<?> ctor = null;
						try {
							ctor = adapterClass.getConstructor();
						} catch (NoSuchMethodException e) {
							af_Log.d(CLASS_TAG, "adapter class has no public no-argument constructor: " + className);
						}
						if (ctor != null) {
							try {
								// A failed cast or a constructor exception is reported as
								// CustomClassNotConformToInterface, then the next network is tried
								// by recursion; each call advances the index, so the recursion
								// ends at the list's end.
								adapterInstance = (AFMedBannerViewCustomEvent)ctor.newInstance();
							} catch(Exception e) {
								af_Log.d(CLASS_TAG, "exception creating adapter instance: " + e.toString());
								if (m_listener != null)
									m_listener.bannerViewDidFailToLoadAd(this, AFAdSDKError.AFSDKErrorCodeMediationCustomClassNotConformToInterface);
								popNetwork();
								return;
							}
						}
					}
				}
				
				if (adapterInstance == null) {
					af_Log.d(CLASS_TAG, "adapter implementation not found for " + className);
					if (m_listener != null)
						m_listener.bannerViewDidFailToLoadAd(this, AFAdSDKError.AFSDKErrorCodeMediationCustomClassNotFound);
					popNetwork();
					return;
				}
				
				af_Log.d(CLASS_TAG, "initialize adapter");
				
				m_curAdapter = adapterInstance;
				m_curAdapter.setListener(this);
				// The timeout starts before the request is posted, so the 30 seconds include the
				// wait for the UI thread.
				startTimeoutTimer();
				
				// The refresh timer is restarted on every network change, so the interval counts
				// from the latest request, whether that request succeeds or not.
				if (m_bIsRefreshingAutomatically)
					startRefreshTimer();
				
				af_Log.d(CLASS_TAG, "requesting banner ad; (network: " + m_currentNetwork.getName() + ", class: " + m_currentNetwork.getClassName() + ")");
				
				final AFMedBannerView bannerView = this;
				
				// Activity.runOnUiThread runs the request at once when already on the UI thread
				// and posts it otherwise; the runnable takes the view's monitor before it reads
				// the current network and adapter.
				m_activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						synchronized(bannerView) {
							if (bannerView != null) {
								if (m_listener != null)
									m_listener.bannerViewDidChangeNetwork(bannerView, m_currentNetwork.getName());
								m_curAdapter.requestBannerViewWithSize(m_activity, m_currentNetwork.getParameters());
							}
						}
					}
				});
			} catch (Exception e) {
				// Any other exception here ends the attempt with NoAds, without trying the next
				// network.
				af_Log.d(CLASS_TAG, "exception in popNetwork(): " + e.toString());
				e.printStackTrace();
				if (m_listener != null)
					m_listener.bannerViewDidFailToLoadAd(this, AFAdSDKError.AFSDKErrorCodeMediationNoAds);
			}
		}
	}
	
	
	// -------------------------------
	// adapter pause/resume mechanism
	// -------------------------------
	
	private void pauseBannerView() {
		synchronized(this) {
			if (!m_paused) {
				m_paused = true;
				
				// Only timers that are actually running get flagged, so resume restarts only what
				// pause stopped.
				if (m_refreshTimer != null) {
					af_Log.d(CLASS_TAG, "stop refresh timer");
					stopRefreshTimer();
					m_refreshPaused = true;
				}
				
				if (m_timeoutTimer != null) {
					af_Log.d(CLASS_TAG, "stop timeout timer");
					stopTimeoutTimer();
					// The flag is set after stopTimeoutTimer because that call clears
					// m_timeoutPaused.
					m_timeoutPaused = true;
				}
				
				if (m_curAdapter != null)
					m_curAdapter.pause();
			}
		}
	}
	
	
	private void resumeBannerView() {
		synchronized(this) {
			if (m_paused) {
				m_paused = false;
				
				// restart a timeout timer if one was paused
				if (m_timeoutPaused) {
					m_timeoutPaused = false;
					af_Log.d(CLASS_TAG, "restart timer");
					// The timeout restarts with the full m_timeout, not with the time that was
					// left when the view was paused.
					startTimeoutTimer();
				}
				
				// resume adapter
				if (m_curAdapter != null)
					m_curAdapter.resume();				
				
				// refresh banner since it was paused
				if (m_refreshPaused) {
					m_refreshPaused = false;
					// Instead of rescheduling, a paused refresh moves to the next network right
					// away, provided auto refresh is still on.
					if (m_bIsRefreshingAutomatically) {
						af_Log.d(CLASS_TAG, "resumeBannerView: refresh banner");
						refreshBanner();
					}
				}
			}
		}
	}
	

	// -----------
	// timeouts
	// -----------
	
	private void startTimeoutTimer() {
		synchronized(this) {
			// Cancelling first keeps a single timeout timer per view; each Timer runs its task on
			// its own background thread.
			stopTimeoutTimer();
			m_timeoutTimer = new Timer();
			m_timeoutTimer.schedule(new TimeoutTimerTask(), (long)(m_timeout * 1000));
		}
	}
	
	
	private void stopTimeoutTimer() {
		synchronized(this) {
			// Clearing m_timeoutPaused here means that any explicit stop, including popNetwork's,
			// also drops a timeout that resume would otherwise restart.
			m_timeoutPaused = false;
			if (m_timeoutTimer != null) {
				m_timeoutTimer.cancel();
				m_timeoutTimer = null;
			}
		}
	}
	
	
	class TimeoutTimerTask extends TimerTask {
		@Override
		public void run() {
			// Runs on the Timer's thread and locks the outer view, the same monitor that the
			// adapter callbacks take.
			synchronized(AFMedBannerView.this) {
				af_Log.d(CLASS_TAG, "timed out");
				stopTimeoutTimer();
			
				// Same end-of-list rule as in didFailToLoadAdWithError: a timeout on the last
				// network restarts the list once.
				if (m_networks != null && m_currentNetworkIndex >= m_networks.size() && !m_wrappedAround) {
					af_Log.d(CLASS_TAG, "start networks list over");
					m_currentNetworkIndex = 0;
					m_wrappedAround = true;
				}
				popNetwork();
			}
		}
	}
	

	
	// ---------------------------
	// banner refresh management
	// ---------------------------
	
	private void startRefreshTimer() {
		synchronized(this) {
			stopRefreshTimer();
			af_Log.d(CLASS_TAG, "schedule refresh timer for " + m_refreshInterval + " seconds");
			m_refreshTimer = new Timer();
			// Example: the default 30.0 seconds schedules the task after 30000 ms. The timer fires
			// once and is not periodic; the next popNetwork schedules a new one.
			m_refreshTimer.schedule(new RefreshTimerTask(), (long)(m_refreshInterval * 1000));
		}
	}
	
	
	private void stopRefreshTimer() {
		synchronized(this) {
			if (m_refreshTimer != null) {
				m_refreshTimer.cancel();
				m_refreshTimer = null;
			}
		}
	}
	
	
	class RefreshTimerTask extends TimerTask {
		@Override
		public void run() {
			af_Log.d(CLASS_TAG, "refresh timer fired");
			// Runs on the Timer's background thread; refreshBanner takes the view's monitor.
			refreshBanner();
		}
	}
	
	
	private void refreshBanner() {
		synchronized(this) {
			stopRefreshTimer();
			af_Log.d(CLASS_TAG, "refresh banner");
			// A refresh after the last network goes back to the first. Example: after B, the last
			// of networks A and B, has loaded, the index is 2 and m_wrappedAround is false, so the
			// refresh resets the index to 0 and requests A.
			if (m_networks != null && m_currentNetworkIndex >= m_networks.size() && !m_wrappedAround) {
				af_Log.d(CLASS_TAG, "start networks list over");
				m_currentNetworkIndex = 0;
				m_wrappedAround = true;
			}
			popNetwork();
		}
	}
	

	// ---------------------------------------------
	// interface needed by AFMedBannerViewCustomEvent
	// ---------------------------------------------
	
	@Override
	public AFMedInfo bannerViewCustomEventInformation(AFMedBannerViewCustomEvent instance) {
		// Hands adapters whatever setInformation stored, which is null by default.
		return m_information;
	}


	@Override
	public boolean bannerViewIsRefreshingAutomatically() {
		return m_bIsRefreshingAutomatically;
	}


	@Override
	public void didLoadAd(AFMedBannerViewCustomEvent instance, final View adView) {
		af_Log.d(CLASS_TAG, "didLoadAd");
		synchronized(this) {
			final AFMedBannerView bannerView = this;
			
			// Answers from an adapter that is no longer current, such as one replaced after a
			// timeout, are ignored.
			if (instance == m_curAdapter) {
				stopTimeoutTimer();
				// A success clears the wrap, so the list may again restart once on later failures
				// or refreshes.
				m_wrappedAround = false;
				
				af_Log.d(CLASS_TAG, "banner ad loaded (network: " + m_currentNetwork.getName() + ", class:" + m_currentNetwork.getClassName() + ")");

				m_activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						synchronized(bannerView) {
							// The view hierarchy is changed on the UI thread: the old view is
							// removed and its adapter destroyed before the new view goes in.
							if (m_curHostedAdapterView != null) {
								try {
									removeView(m_curHostedAdapterView);
								} catch(Exception e) {
									af_Log.d(CLASS_TAG, "exception removing hosted view: " + e.toString());
								}
								
								m_curHostedAdapterView = null;
							}
							
							if (m_previousAdapter != null) {
								m_previousAdapter.destroy();
								m_previousAdapter = null;
							}
							
							try {
								// Full width and wrapped height, pinned to the top center of this
								// layout.
								RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
								params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
								params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);

								m_curHostedAdapterView = adView;
								addView(adView, params);
								invalidate();
								
								if (m_listener != null)
									m_listener.bannerViewDidLoadAd(bannerView);
							} catch (Exception e) {
								af_Log.d(CLASS_TAG, "exception adding hosted view: " + e.toString());
								e.printStackTrace();
								if (m_listener != null)
									m_listener.bannerViewDidFailToLoadAd(bannerView, AFAdSDKError.AFSDKErrorCodeInternalError);
							}
						}
					}
				});
			}
		}
	}


	@Override
	public void didFailToLoadAdWithError(AFMedBannerViewCustomEvent instance, AFAdSDKError error) {
		af_Log.d(CLASS_TAG, "didFailToLoadAdWithError");
		synchronized(this) {
			if (instance == m_curAdapter) {
				stopTimeoutTimer();
				
				af_Log.d(CLASS_TAG, "banner ad failed to load with error: " + error + " (network: " + m_currentNetwork.getName() + ", class:" + m_currentNetwork.getClassName() + ")");
				
				// Example with networks A and B: A fails and B is tried; B fails with the index at
				// 2, so the index resets to 0 and A is tried again; after A and B fail once more,
				// the flag is still set and popNetwork reports NoAds.
				if (m_networks != null && m_currentNetworkIndex >= m_networks.size() && !m_wrappedAround) {
					af_Log.d(CLASS_TAG, "start networks list over");
					m_currentNetworkIndex = 0;
					m_wrappedAround = true;
				}
				popNetwork();
			}
		}
	}


	@Override
	public void bannerViewCustomEventBeginOverlayPresentation(AFMedBannerViewCustomEvent instance) {
		af_Log.d(CLASS_TAG, "bannerViewCustomEventBeginOverlayPresentation");
		synchronized(this) {
			if (instance == m_curAdapter) {
				if (m_listener != null)
					m_listener.bannerViewBeginOverlayPresentation(this);
				
				// While an overlay is showing, the banner is not swapped; the refresh timer stays
				// off until the overlay ends.
				if (m_bIsRefreshingAutomatically) {
					af_Log.d(CLASS_TAG, "begin overlay: stop refresh timer");
					stopRefreshTimer();
				}
			}
		}
	}


	@Override
	public void bannerViewCustomEventEndOverlayPresentation(AFMedBannerViewCustomEvent instance) {
		af_Log.d(CLASS_TAG, "bannerViewCustomEventEndOverlayPresentation");
		synchronized(this) {
			if (instance == m_curAdapter) {
				if (m_listener != null)
					m_listener.bannerViewEndOverlayPresentation(this);
				
				if (m_bIsRefreshingAutomatically) {
					af_Log.d(CLASS_TAG, "end overlay: refresh banner");
					// Ending the overlay refreshes at once instead of waiting a full interval.
					refreshBanner();
				}
			}
		}
	}


	@Override
	public void bannerViewCustomEventWillLeaveApplication(AFMedBannerViewCustomEvent instance) {
		// Only logged; the listener is not told.
		af_Log.d(CLASS_TAG, "bannerViewCustomEventWillLeaveApplication");
	}
}
