/*
 * Implements the ad SDK's runtime around one shared instance: prepare switches on the configured
 * features, and init reloads persisted state and then, on a background thread, resolves a device
 * ID, builds the download URL and starts the library-init task, whose success callback downloads
 * the ad unit. onDownloadSuccess parses the JSON into modal and in-stream queues and drains ad
 * requests queued before initialization. Modal requests flow through findMatchingAds, applyCapping
 * and filterInstalledApps, then wait on AFImageRequest downloads whose listeners display the ad;
 * in-stream requests produce sashimi views. Tracked events, app installs and missed opportunities
 * are serialized to private files and sent by executors that run between the first onStart and the
 * last onStop. Most shared state is guarded by the instance monitor, and several private helpers
 * expect the caller to hold it.
 */
package com.norvinex.adUnitJAR.sdkimpl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.norvinex.adUnitJAR.adUnit.AFAdRequest;
import com.norvinex.adUnitJAR.adUnit.AFAdRequest.AFAdSDKRequestStatus;
import com.norvinex.adUnitJAR.adUnit.AFImageRequest;
import com.norvinex.adUnitJAR.adUnit.AFImageRequestEvents;
import com.norvinex.adUnitJAR.adUnit.Ad;
import com.norvinex.adUnitJAR.adUnit.Ad.AFFlatAdType;
import com.norvinex.adUnitJAR.adUnit.AdUnit;
import com.norvinex.adUnitJAR.adUnit.adFormats.AdFormat;
import com.norvinex.adUnitJAR.display.AFSashimiView;
import com.norvinex.adUnitJAR.display.AFSushiView;
import com.norvinex.adUnitJAR.display.AFUraMakiView;
import com.norvinex.adUnitJAR.exceptions.AFAdAlreadyDisplayedException;
import com.norvinex.adUnitJAR.exceptions.AFAdDownloadCancelledException;
import com.norvinex.adUnitJAR.exceptions.AFAdMaxDownloadRetriesExceedException;
import com.norvinex.adUnitJAR.exceptions.AFNoAdException;
import com.norvinex.adUnitJAR.exceptions.AFNoInternetException;
import com.norvinex.adUnitJAR.exceptions.AfAdRequestBadCallException;
import com.norvinex.adUnitJAR.mediation.AFMedBannerView;
import com.norvinex.adUnitJAR.mediation.AFMedInterstitial;
import com.norvinex.adUnitJAR.sdk.AFAdSDK;
import com.norvinex.adUnitJAR.sdk.AFAdSDKEventsDelegate;
import com.norvinex.adUnitJAR.sdk.AFAdSDKSashimiView;
import com.norvinex.adUnitJAR.utils.AFAdSDKMsgs;
import com.norvinex.adUnitJAR.utils.AFNetwork;
import com.norvinex.adUnitJAR.utils.AFURL;
import com.norvinex.adUnitJAR.utils.AFUtils;
import com.norvinex.appbooster.jar.af_AdvertisingIdClient;
import com.norvinex.appbooster.jar.af_Log;
import com.norvinex.appbooster.jar.af_NotificationsManager;
import com.norvinex.appbooster.jar.tools.af_Network;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DefaultAFAdSDK implements AFAdSDK, 
										AFAdSDKDownloadEvents, 
										AFAdSDKPrivateDownloadEvents, 
										AFAdSDKPrivateAdDisplayEvents
{

	
	/**
	 * Used in download-failure logging; DOWNLOAD_MAX_FAILED_RETRIES also bounds how many
	 * consecutive download failures onDownloadFailure tolerates before it throws.
	 */
	private static final int DOWNLOAD_RETRY_INTERVAL_SECONDS = 5;
	private static final int DOWNLOAD_MAX_FAILED_RETRIES = 10;

	/**
	 * Period of the executor started in onStart that calls publishEvents and
	 * publishMissedOpportunities; MAX_EVENTS_PER_PAYLOAD caps how many pending events move into
	 * one send batch.
	 */
	private static final int ADEVENTS_PUBLISH_INTERVAL_SECONDS = 15;
	private static final int MAX_EVENTS_PER_PAYLOAD = 30;
	
	/**
	 * Period of the executor that calls verifyAppInstalls to detect newly installed advertised
	 * apps.
	 */
	private static final int APPINSTALLS_VERIFY_INTERVAL_SECONDS = 45;

	/**
	 * Starting value for both download-interval fields until setAdUnit copies the TTL of a parsed
	 * ad unit.
	 */
	private static final int DEFAULT_ADUNIT_TTL_SECONDS = 10;
	
	/**
	 * Delay after a missed ad opportunity before the session is flagged as having a global missed
	 * opportunity; the other constant caps granular missed opportunities per send batch.
	 */
	private static final int GLOBAL_MISSED_OPPORTUNITY_SECONDS = 10;
	private static final int MAX_MISSED_OPPORTUNITIES_PER_PAYLOAD = 10;

	
	private static final String CLASS_TAG = "AFAdSDK.DefaultAFAdSDK";

	/**
	 * Sent as the SDK token in the download URL, in every event payload and to the notifications
	 * manager.
	 */
	private String apiKey;
	private String apiSecret;
	
	/**
	 * Read only by prepare, so setFeatures must be called before prepare for a different list to
	 * take effect.
	 */
	private List<AFSDKFeature> mFeatures = Arrays.asList(AFSDKFeature.AFSDKFeatureEngage, AFSDKFeature.AFSDKFeatureMonetization);
	private boolean mEngagementEnabled = false;
	private boolean mMonetizationEnabled = false;
	
	/**
	 * Ensures the call-to-action text request runs once per instance, not on every first onStart.
	 */
	private boolean mTextStringsRequested = false;

	/**
	 * Count of onStart calls not yet matched by onStop; only the 0-to-1 start and the 1-to-0 stop
	 * start or stop background work.
	 */
	private int mCallers = 0;

	/**
	 * isPrepared stops prepare from running twice; isInitialized becomes true on library-init
	 * success; isLibInitCompleted becomes true on success or failure and lets
	 * onNetworkConnectivityChange retry.
	 */
	private boolean isPrepared 								= false;
	private boolean isInitialized 							= false;
	private boolean isLibInitCompleted 						= false;

	/**
	 * True once a parsed ad unit has at least one ad; cleared by download failures and by a
	 * debug-mode reset.
	 */
	private boolean areAdsLoaded 							= false;
	
	private boolean isDebugModeEnabled						= false;
	private boolean isVerboseLoggingEnabled					= false;
	
	/**
	 * When true, state changes are also reported through afadunitnative.onSdkEvent with a fixed
	 * integer code per event.
	 */
	private boolean jniFeaturesEnabled						= false;
	
	/**
	 * Every notification goes to the single delegate first and then to each listed delegate;
	 * addEventsDelegate skips duplicates.
	 */
	private AFAdSDKEventsDelegate adEventsDelegate 			= null;
	private ArrayList<AFAdSDKEventsDelegate> adEventsDelegateList 
		= new ArrayList<AFAdSDKEventsDelegate>();
    
    private AdUnit adUnit;

	/**
	 * Modal requests made before initialization wait here until onDownloadSuccess drains them.
	 */
	private Queue<AFAdRequest> adRequestQueue         		= new ConcurrentLinkedQueue<AFAdRequest>();
	/**
	 * Ads already matched and capped for modal requests, consumed from the head; an ad whose image
	 * download fails goes back to the tail.
	 */
	private Queue<Ad> matchingModalAds 						= new ConcurrentLinkedQueue<Ad>();
	/**
	 * In-stream candidates; the sashimi methods refill this queue from the ad unit when it is
	 * empty.
	 */
	private Queue<Ad> matchingInStreamAds 					= new ConcurrentLinkedQueue<Ad>();
	
	private Queue<Ad> modalAds;
	private Queue<Ad> inStreamAds;
	
	/**
	 * One image request per advertised app, keyed by the app ID as a decimal string, shared by
	 * every ad of that app until flushAdImageBitmaps releases it.
	 */
	private Map<String, AFImageRequest> imageRequests 		= new HashMap<String, AFImageRequest>();
	/**
	 * Ads taken from a queue whose images are still downloading; while it is non-empty,
	 * processPendingAdRequestsInQueue does not start another modal display.
	 */
	private List<Ad> adsWaitingOnImage						= new ArrayList<Ad>();

	/**
	 * In-stream ads whose views already received images; together with activeSashimiViews and
	 * adsWaitingOnImage this keeps their image request from being flushed.
	 */
	private List<Ad> displayedInStreamAds					= new ArrayList<Ad>();
	private List<AFAdSDKSashimiView> activeSashimiViews		= new ArrayList<AFAdSDKSashimiView>();
	
	/**
	 * Built once on the init thread and reused by every tryAdUnitDownload.
	 */
	private String downloadURL;
	/**
	 * Consecutive download failures; reset to zero by a download that yields a non-null ad unit.
	 */
	private int nAdDownloadFailedTries						= 0;
	
	private Context mContext;

	/**
	 * Registered contexts keyed by simple class name, so two contexts of the same class replace
	 * each other.
	 */
	private Map<String, Context> m_appContexts				= new HashMap<String, Context>();

	/**
	 * Empty until the init thread stores the advertising ID or the persisted fallback UUID; URLs
	 * and payloads built earlier carry the empty value.
	 */
	private String mDeviceUUID								= "";
	
	private String mExtUserValue							= "";
	
	/**
	 * setAdUnit moves the current interval into previousDownloadInterval and takes the ad unit TTL
	 * as the new one; tryAdUnitDownload stamps lastDownloadStartTime on every attempt.
	 */
	private long previousDownloadInterval 					= DEFAULT_ADUNIT_TTL_SECONDS;
	private long currentDownloadInterval 					= DEFAULT_ADUNIT_TTL_SECONDS;
	private long lastDownloadStartTime;
	/**
	 * Set by attemptModalAdDisplay before the view is posted and cleared by onModalAdFinished, so
	 * only one modal ad is shown at a time.
	 */
	private boolean isModalAdDisplayingNow 					= false;
	
	/**
	 * The most recently created modal views, kept so onStart and onStop can resume, pause or
	 * dismiss them.
	 */
	private AFSushiView mModalSushiView 					= null;
	private AFUraMakiView mModalUraMakiView 				= null;
	
	/**
	 * Latches after the first in-stream announcement so onInStreamAdAvailable fires once per
	 * instance, while onModalAdAvailable fires on every download with modal ads.
	 */
	private boolean areInStreamAdsAvailable 				= false;

	/**
	 * Events move from pending to sending in batches; the sending batch stays put until the server
	 * acknowledges it, and the flag prevents overlapping send tasks.
	 */
	private List<TrackedEvent> mPendingEvents					= new ArrayList<TrackedEvent>();
	private List<TrackedEvent> mSendingEvents					= new ArrayList<TrackedEvent>();
	private boolean mIsSendingEventsNow							= false;
	
	/**
	 * Installs to verify, installs being sent (one per task), and installs already acknowledged,
	 * which trackAppInstall and verifyAppInstalls use to skip repeats by package name.
	 */
	private List<TrackedAppInstall> mPendingAppInstalls			= new ArrayList<TrackedAppInstall>();
	private List<TrackedAppInstall> mSendingAppInstalls			= new ArrayList<TrackedAppInstall>();
	private List<TrackedAppInstall> mReportedAppInstalls		= new ArrayList<TrackedAppInstall>();
	private boolean mIsSendingAppInstalls						= false;
	
	/**
	 * Created by the first onStart and shut down by the last onStop.
	 */
	private ScheduledExecutorService mEventsPublisher;
	private ScheduledExecutorService mAppInstallsVerifier;
	
	/**
	 * Both flags are the inverse of debug mode after setDebugModeEnabled, so debug mode shows
	 * uncapped ads from installed apps too and records no missed opportunities.
	 */
	private boolean mIsCappingEnabled							= true;
	private boolean mAreMissedOpportunitiesTracked				= true;

	/**
	 * Reported limits the global flag to once per session; Suspended records that onStop cancelled
	 * a running timer so onStart can restart it.
	 */
	private boolean mGlobalMissedOpportunityReported			= false;
	private boolean mGlobalMissedOpportunityTimerSuspended		= false;
	private Timer mGlobalMissedOpportunityTimer;
	
	/**
	 * Replaced by the deserialized copies in loadCapping and loadMissedOpportunities when the
	 * files exist.
	 */
	private DailyCappingData mDailyCappingData 					= new DailyCappingData();
	private AllTimeCappingData mAllTimeCappingData 				= new AllTimeCappingData();

	private MissedOpportunitiesData mMissedOpportunitiesData	= new MissedOpportunitiesData();
	private boolean mIsSendingMissedOpportunitiesNow			= false;
	
	public DefaultAFAdSDK()
	{
		// Constructing the SDK only logs; no state is touched until prepare.
		af_Log.v(CLASS_TAG, "SDK version " + this.getSDKVersion() + " build " + this.getSDKBuild());
	}

	public synchronized AdUnit getAdUnit()
	{
		return adUnit;
	}

	/**
	 * Stores the parsed ad unit and announces it; a null ad unit is stored without touching any
	 * flag or interval. An ad list of size zero leaves areAdsLoaded unchanged, a null ad list
	 * clears it, and any non-null ad unit rotates the download intervals to its TTL.
	 */
	private synchronized AFAdSDK setAdUnit(AdUnit adUnit) {
		this.adUnit = adUnit;
		if (adUnit != null) {
			List<Ad> ads = adUnit.getAds();
			if (ads != null) {
				af_Log.d(CLASS_TAG,
									String.format(AFAdSDKMsgs.AFSDKGenericVarValueAsString.getDescription(),
											"downloadJSonStr",
											AFUtils.asJSonStr(adUnit)
											)
									);
				int nAds = adUnit.getAds().size();
		    	af_Log.d(CLASS_TAG,
								String.format(AFAdSDKMsgs.AFSDKMsgNumberOfAds.getDescription(),nAds)
								);
		    	if (nAds > 0) {
		    		areAdsLoaded = true;
					if (adEventsDelegate != null) {
						adEventsDelegate.onAdsLoaded();
					}
					for (AFAdSDKEventsDelegate curDelegate : adEventsDelegateList) {
						curDelegate.onAdsLoaded();
					}
					if (this.jniFeaturesEnabled) {
						afadunitnative.onSdkEvent(1);
					}
				}		    	
			} else {
				areAdsLoaded = false;
				af_Log.d(CLASS_TAG,
									AFAdSDKMsgs.AFSDKMsgJSONParseResultedInNullObject.getDescription()
									);
			}
			previousDownloadInterval = currentDownloadInterval;
			currentDownloadInterval = adUnit.getTtl();
		}
		
		return this;
	}

	public String getDeviceID() {
		return mDeviceUUID;
	}
	
	@Override
	public String getAPIKey()
	{
		return apiKey;
	}
	
	@Override
	public AFAdSDK setAPIKey(String apiKey)
	{
		this.apiKey = apiKey;
		return this;
	}

	@Override
	public AFAdSDK setAPISecret(String apiSecret)
	{
		this.apiSecret = apiSecret;
		return this;
	}

	@Override
	public String getAPISecret()
	{
		return apiSecret;
	}
	
	@Override
	public boolean isDebugModeEnabled() {
		return isDebugModeEnabled;
	}

	@Override
	public AFAdSDK setDebugModeEnabled(boolean use) {
		// Debug mode disables capping and missed-opportunity tracking and turns on verbose
		// logging. If the value actually changes after prepare has run and ads are loaded, all
		// lifecycle flags and request queues are reset and prepare runs again with the saved
		// context, which repeats init and downloads a fresh ad unit whose URL carries the new
		// debug flag. Setting the same value again changes nothing.
		synchronized (this) {
			boolean bWasEnabled = isDebugModeEnabled;
			isDebugModeEnabled = use;
			mIsCappingEnabled = !isDebugModeEnabled;
			mAreMissedOpportunitiesTracked = !isDebugModeEnabled;
			af_Log.m_logDebugMessages = isVerboseLoggingEnabled = isDebugModeEnabled;
			if ((bWasEnabled != isDebugModeEnabled) && isPrepared && areAdsLoaded) {
				Context c = mContext;
				af_Log.d(CLASS_TAG, "reset SDK, debug mode enabled: " + isDebugModeEnabled);
				isPrepared = false;
				isInitialized = false;
				isLibInitCompleted = false;
				areAdsLoaded = false;
				adRequestQueue = new ConcurrentLinkedQueue<AFAdRequest>();
				matchingModalAds = new ConcurrentLinkedQueue<Ad>();
				matchingInStreamAds = new ConcurrentLinkedQueue<Ad>();
				prepare(c);
			}
		}
		return this;
	}
	
	
	@Override
	public AFAdSDK setVerboseLoggingEnabled(boolean use) {
		isVerboseLoggingEnabled = use;
		af_Log.m_logDebugMessages = use;
		return this;
	}

	@Override
	public boolean isVerboseLoggingEnabled() {
		return isVerboseLoggingEnabled;
	}

	@Override
	public AFAdSDK setFeatures(List<AFSDKFeature> features)
	{
		mFeatures = features;
		return this;
	}

	@Override
	public AFAdSDKEventsDelegate getEventsDelegate()
	{
		return adEventsDelegate;
	}

	@Override
	public AFAdSDK setEventsDelegate(AFAdSDKEventsDelegate delegate)
	{
		adEventsDelegate = delegate;
		return this;
	}
	
	public List<AFAdSDKEventsDelegate> getEventsDelegateList() {
		return adEventsDelegateList;
	}
	
	@Override
	public AFAdSDK addEventsDelegate(AFAdSDKEventsDelegate delegate) {
		// Duplicates are ignored because contains uses equals, so a delegate registered twice is
		// still notified once.
		try {
			if (!adEventsDelegateList.contains(delegate))
			{
				adEventsDelegateList.add(delegate);
			}
		}
		catch (Exception e)
		{
		}
		return this;
	}

	@Override
	public void removeEventsDelegate(AFAdSDKEventsDelegate delegate) {
		try {
			if (adEventsDelegateList.contains(delegate))
			{
				adEventsDelegateList.remove(delegate);
			}
		}
		catch (Exception e)
		{
		}
	}

	@Override
	public String getSDKVersion()
	{
		return "2.1.8";   
	}
	
	public String getSDKBuild()
	{
		return "5424425";   
	}

	@Override
	public boolean isInitialized() {
		return isInitialized;
	}
	
	/**
	 * Marks the SDK initialized and notifies all delegates; called by onLibInitTaskSuccess while
	 * holding the monitor.
	 */
	private void setInitialized() {
		this.isInitialized = true;
		if (adEventsDelegate != null) {
			adEventsDelegate.onAdUnitInitialized();
		}
		for (AFAdSDKEventsDelegate curDelegate : adEventsDelegateList) {
			curDelegate.onAdUnitInitialized();
		}
		if (this.jniFeaturesEnabled) {
			afadunitnative.onSdkEvent(2);
		}
	}

	/**
	 * Returns a persisted fallback device ID: the stored UUID when present, otherwise a name-based
	 * UUID from ANDROID_ID, or a random UUID when ANDROID_ID is null or equals one excluded value.
	 * The new ID is committed to private preferences so later runs read back the same value.
	 */
	private String getDeviceUUID() {
		
		String PREFS_FILE = "kanji_device_id";
		String PREFS_DEVICE_ID = "device_id_str";
		
		SharedPreferences prefs = mContext.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);  
        String id = prefs.getString(PREFS_DEVICE_ID, null);
        // Pre-filled with a random UUID, so if getBytes throws the random value is the one
        // returned and stored.
        UUID uuid = UUID.randomUUID();
		
        if (id != null) {  
            af_Log.v(CLASS_TAG, "Device ID: read from preferences");
            uuid = UUID.fromString(id);  
        } else {  
            String androidId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
            af_Log.v(CLASS_TAG, "Device ID: ANDROID_ID=" + androidId);
            try {  
                if (androidId != null && !"9774d56d682e549c".equals(androidId)) {
                	af_Log.v(CLASS_TAG, "Device ID: use ANDROID_ID");
                    uuid = UUID.nameUUIDFromBytes(androidId.getBytes("utf8"));  
                } else {  
                	af_Log.v(CLASS_TAG, "Device ID: use random number");
                    uuid = UUID.randomUUID();  
                }  
            } catch (UnsupportedEncodingException e) {}
            prefs.edit().putString(PREFS_DEVICE_ID, uuid.toString()).commit();  
        }

        return uuid.toString();

	}
	

	/**
	 * Fills the download URL template with device, locale, screen and network details. Any
	 * exception while reading them is swallowed, leaving the defaults ldpi, phone and empty
	 * network fields.
	 */
	public String generateURL()
	{
		String strDeviceLang = "";
		String strDensity = "ldpi";
		String strDeviceType = "phone";
		String strOperatorName = "";
		String strNetworkType = "";
		String strNetworkSubType = "";
		String strNetworkIsRoaming = "0";
		
        try
        {
        	strDeviceLang = mContext.getResources().getConfiguration().locale.getLanguage();
        	
        	WindowManager wm = (WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE);
    		if (wm != null)
    		{
    			Display display = wm.getDefaultDisplay();
    			if (display != null)
    			{
    				// Compute screen size
    	    		DisplayMetrics dm = new DisplayMetrics();
    	    		display.getMetrics(dm);
    	    		// Unlisted densities keep the ldpi default.
    	    		switch(dm.densityDpi)
    	    		{
    	    			case DisplayMetrics.DENSITY_LOW:    				strDensity = "ldpi"; 	break;
    	    			case DisplayMetrics.DENSITY_MEDIUM: 				strDensity = "mdpi"; 	break;
    	    			case DisplayMetrics.DENSITY_TV: 					strDensity = "tv"; 		break;
    	    			case DisplayMetrics.DENSITY_HIGH:   				strDensity = "hdpi"; 	break;
    	    			case DisplayMetrics.DENSITY_XHIGH:  				strDensity = "xhdpi"; 	break;
    	    			case DisplayMetrics.DENSITY_400: 					strDensity = "400"; 	break;
    	    			case /* 480 */ DisplayMetrics.DENSITY_XXHIGH: 		strDensity = "xxhdpi"; 	break;
    	    			case DisplayMetrics.DENSITY_XXXHIGH:  				strDensity = "xxxhdpi"; break;
    	    		}

    	    		// Estimate device size
    	    		double x = Math.pow(dm.widthPixels/dm.xdpi,2);
    	    		double y = Math.pow(dm.heightPixels/dm.ydpi,2);
    	    		Double fInches = Math.sqrt(x+y);
    	    		// Screen diagonal in inches from pixels over dpi; for example 1080x1920 at 480
    	    		// dpi gives sqrt(2.25² + 4²) ≈ 4.59, a phone. A tablet also needs landscape
    	    		// ads to be allowed.
    	    		if (fInches >= 6.50)
    	    		{
    	    			if (AFUtils.areLandscapeAdsAllowed())
    	    			{
    	    				strDeviceType = "tablet";
    	    			}
    	    		}
    			}
    		}
    		
    		
    		ConnectivityManager connectivityManager = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE); 
    		NetworkInfo[] networkInfo = connectivityManager.getAllNetworkInfo();
    		int i;

    		// Search for Bluetooth connection
    		for (i = 0; i < networkInfo.length; i++)
    		{
    			// The three passes run Bluetooth, then mobile, then Wi-Fi, and each connected
    			// match overwrites the previous one, so Wi-Fi wins over mobile and mobile over
    			// Bluetooth.
    			if (networkInfo[i].getType() == ConnectivityManager.TYPE_BLUETOOTH)
    			{
    				if (networkInfo[i].isConnected())
    				{
    					strNetworkType = networkInfo[i].getTypeName();
    					strNetworkSubType = networkInfo[i].getSubtypeName();
    					strNetworkIsRoaming = networkInfo[i].isRoaming() ? "1" : "0";
    				}
    			}
    		}
    		
    		// Search for mobile data network
    		for (i = 0; i < networkInfo.length; i++)
    		{
    			int nType = networkInfo[i].getType();
    			if (nType == ConnectivityManager.TYPE_MOBILE ||
    				nType == ConnectivityManager.TYPE_MOBILE_DUN ||
    				nType == ConnectivityManager.TYPE_MOBILE_HIPRI ||
    				nType == ConnectivityManager.TYPE_MOBILE_MMS ||
    				nType == ConnectivityManager.TYPE_MOBILE_SUPL
    			)
    			{
    				if (networkInfo[i].isConnected())
    				{
    					strNetworkType = networkInfo[i].getTypeName();
    					strNetworkSubType = networkInfo[i].getSubtypeName();
    					strNetworkIsRoaming = networkInfo[i].isRoaming() ? "1" : "0";
    				}
    			}
    		}
    		
    		// Search for WiFi network
    		for (i = 0; i < networkInfo.length; i++)
    		{
    			int nType = networkInfo[i].getType();
    			if (nType == ConnectivityManager.TYPE_WIFI ||
    				nType == ConnectivityManager.TYPE_WIMAX
    			)
    			{
    				if (networkInfo[i].isConnected())
    				{
    					strNetworkType = networkInfo[i].getTypeName();
    					strNetworkSubType = networkInfo[i].getSubtypeName();
    					strNetworkIsRoaming = networkInfo[i].isRoaming() ? "1" : "0";
    				}
    			}
    		}

    		
    		// Get operator name
        	try
        	{
        		// Wrapped separately so a missing telephony service leaves the operator name empty
        		// without discarding the network values already found.
        		TelephonyManager telephonyManager = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
        		strOperatorName = telephonyManager.getNetworkOperatorName();
        	}
        	catch (Exception e)
        	{
        	}
        }
        catch (Exception e)
        {
        }

        
		
		// Finally, write the URL
		AFURL afUrl = AFURL.getInstance();
		afUrl.replaceParam("[SDK_TOKEN]", 					getAPIKey());
		afUrl.replaceParam("[SDK_VERSION]",					"2.1.8");
		
		afUrl.replaceParam("[ADUNIT_VERSION]", 				"1.0");
		afUrl.replaceParam("[ADUNIT_DEBUG]", 				(isDebugModeEnabled ? "1" : "0"));
		
		afUrl.replaceParam("[APP_VERSION]", 				"2.0");
		
		afUrl.replaceParam("[DEVICE_LANG]",	 				strDeviceLang);
		// Formatted with Locale.US so the date digits do not depend on the device locale.
		afUrl.replaceParam("[DEVICE_DATE]", 				new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()));
		afUrl.replaceParam("[DEVICE_BRAND]", 				Build.MANUFACTURER);
		afUrl.replaceParam("[DEVICE_ID_MODEL]", 			Build.MODEL);
		afUrl.replaceParam("[DEVICE_SCREEN_DENSITY]", 		strDensity);
		afUrl.replaceParam("[DEVICE_TYPE]", 				strDeviceType);
		afUrl.replaceParam("[DEVICE_ID]",	 				mDeviceUUID);
		afUrl.replaceParam("[DEVICE_ID_IS_ADVERTISER_ID]",	"0");
		afUrl.replaceParam("[DEVICE_OS]", 					Build.VERSION.RELEASE);
		
		afUrl.replaceParam("[NETWORK_PROVIDER]", 			strOperatorName);
		afUrl.replaceParam("[NETWORK_TYPE]", 				strNetworkType);
		afUrl.replaceParam("[NEWORK_SUBTYPE]", 				strNetworkSubType);
		afUrl.replaceParam("[NETWORK_IS_ROAMING]",			strNetworkIsRoaming);	

		return afUrl.generateURL();
	}
	
	/**
	 * Reads persisted events, capping and missed opportunities before any network work, and needs
	 * mContext set first because each loader reads files through it.
	 */
	private void init(Context c) {
		
		mContext = c;

		final DefaultAFAdSDK sdk = this;
		
		loadEvents();
		
		loadCapping();
		
		loadMissedOpportunities();
		
		
		// run the network tasks on a background thread, off the main thread
        new Thread(new Runnable() {
               // The thread prepares a Looper so the AsyncTask can be created and run from it, and
               // Looper.loop then blocks to keep the thread alive.
               public void run() {
                       Looper.prepare(); //For Preparing Message Pool for the child Thread

                       try {
                           // The advertising ID lookup blocks. If it fails for any reason, the ID
                           // falls back to the persisted UUID from getDeviceUUID.
                           af_AdvertisingIdClient.AdInfo adInfo = af_AdvertisingIdClient.getAdvertisingIdInfo(mContext);			   
                           mDeviceUUID = adInfo.getId();
                       } catch (Exception e) {
                           af_Log.v(CLASS_TAG, "Exception using af_AdvertisingIdClient: "+e.toString());
                           mDeviceUUID = getDeviceUUID();
                       }
                       
            			// Built only after mDeviceUUID is set because generateURL embeds it.
            			downloadURL = generateURL();
            			af_Log.d(CLASS_TAG, AFAdSDKMsgs.AFSDKMsgInitializingAdUnitLib.getDescription()+" from "+downloadURL);

            			AFNetwork.LibInitAsyncTask libInitTask = new AFNetwork.LibInitAsyncTask(sdk, mContext);
            		    libInitTask.execute(new String[] { downloadURL });

                       Looper.loop(); //Loop in the message queue
               }
        }).start();

		
	}
	
	@Override
	public void onStart(Context c) {
		// Only the first caller does the work; nested starts only raise mCallers.
		synchronized(this) {
            if (mCallers == 0) {
                af_Log.d(CLASS_TAG, "start");

                if (c != null) {
                    AFNetwork.onStart(c.getApplicationContext(), this);
                }

                if (mEngagementEnabled) {
                    af_NotificationsManager.resume(c);
                }

                // A modal ad still flagged as showing when the app comes back is dismissed with
                // false before the views are resumed.
                if (isModalAdDisplayingNow()) {
                    if (mModalSushiView != null) {
                        mModalSushiView.onAdDismissed(false);
                    }

                    if (mModalUraMakiView != null) {
                        mModalUraMakiView.onAdDismissed(false);
                    }
                }

                // Both executors start with zero delay, so pending events and installs are tried
                // at once and then at their fixed periods.
                mEventsPublisher = Executors.newSingleThreadScheduledExecutor();
                mEventsPublisher.scheduleAtFixedRate(new Runnable() {
                    public void run() {
                        publishEvents();
                        publishMissedOpportunities();
                    }
                }, 0, ADEVENTS_PUBLISH_INTERVAL_SECONDS, TimeUnit.SECONDS);

                mAppInstallsVerifier = Executors.newSingleThreadScheduledExecutor();
                mAppInstallsVerifier.scheduleAtFixedRate(new Runnable() {
                    public void run() {
                        verifyAppInstalls();
                    }
                }, 0, APPINSTALLS_VERIFY_INTERVAL_SECONDS, TimeUnit.SECONDS);

                // A timer suspended by onStop restarts with the full delay, not the time that was
                // left.
                if (mGlobalMissedOpportunityTimerSuspended) {
                    mGlobalMissedOpportunityTimerSuspended = false;
                    if (mGlobalMissedOpportunityTimer != null) {
                        mGlobalMissedOpportunityTimer.cancel();
                    }
                    af_Log.d(CLASS_TAG, "resume global missed opportunity timer");
                    mGlobalMissedOpportunityTimer = new Timer();
                    mGlobalMissedOpportunityTimer.schedule(new GlobalMissedOpportunityTimerTask(), (long)GLOBAL_MISSED_OPPORTUNITY_SECONDS*1000);
                }

				if (mModalSushiView != null) {
                    mModalSushiView.resume();
                }

                if (mModalUraMakiView != null) {
                    mModalUraMakiView.resume();
                }

                AFMedInterstitial.resume();
                AFMedBannerView.resume();

                // The fetch runs on an AsyncTask with the context passed here;
                // mTextStringsRequested is set first so later starts never repeat it.
                if (!mTextStringsRequested) {
                    //
                    // Request CTA text strings in a separate task
                    //
                    mTextStringsRequested = true;
                    getTextStringsTask textStringsTask = new getTextStringsTask(c);
                    textStringsTask.execute();
                }

            }
            mCallers++;
        }


    }
	
	@Override
	public void onStop() {
		synchronized(this) {
			// Floored at zero so an unmatched onStop cannot push the count negative.
			if (mCallers > 0) {
				mCallers--;
			}
			if (mCallers == 0) {
				af_Log.d(CLASS_TAG, "stop");

				// Executors stop first, then one last publish runs directly so queued items are
				// sent before the app goes to the background.
				if (mAppInstallsVerifier != null) {
					mAppInstallsVerifier.shutdown();
					mAppInstallsVerifier = null;
				}
				if (mEventsPublisher != null) {
					mEventsPublisher.shutdown();
					mEventsPublisher = null;
				}

				publishEvents();
				publishMissedOpportunities();
				
				AFMedBannerView.pause();
				AFMedInterstitial.pause();
				
                AFNetwork.onStop();

				synchronized(this) {
					if (mModalSushiView != null) {
						mModalSushiView.pause();
					}
					if (mModalUraMakiView != null) {
						mModalUraMakiView.pause();
					}
					
					// Only a running timer is marked suspended, and the per-session reported flag
					// is cleared so the next session can report again.
					if (mGlobalMissedOpportunityTimer != null) {
						mGlobalMissedOpportunityTimer.cancel();
						mGlobalMissedOpportunityTimer = null;
						mGlobalMissedOpportunityTimerSuspended = true;
						af_Log.d(CLASS_TAG, "suspend global missed opportunity timer");
					}
					mGlobalMissedOpportunityReported = false;
				}

				if (mEngagementEnabled) {
					af_NotificationsManager.pause();
				}

			}
		}
	}

	@Override
	public void onLibInitTaskFailure(Exception ex) {
		synchronized (this)
		{
			
			isLibInitCompleted = true;

		}

		if (!AFNetwork.checkInternetConnection(mContext))
		{
			//
			// NO_NETWORK: This message can be quite long to output...
			//
			String msg = AFAdSDKMsgs.AFSDKMsgExceptionDuringDownload.getDescription() 
							+ ex.getMessage() 
							+ "," 
							+ AFAdSDKMsgs.AFSDKMsgNoURLReachability.getDescription();
			
	    	af_Log.e(CLASS_TAG, String.format(msg,
    							DOWNLOAD_RETRY_INTERVAL_SECONDS, 
    							DOWNLOAD_MAX_FAILED_RETRIES, 
    							(DOWNLOAD_MAX_FAILED_RETRIES-nAdDownloadFailedTries)) );
		}
	}

	@Override
	public void onLibInitTaskSuccess() {
		synchronized (this)
		{
			
			setInitialized();
			isLibInitCompleted = true;

		}

    	af_Log.i(CLASS_TAG, "adUnitLibInit Success");
    	
    	try
		{
    		tryAdUnitDownload();
    	}
    	catch (Exception e)
    	{
	    	af_Log.i(CLASS_TAG, "Exception downloading the ads payload: "+e.toString());
		}
	}

	@Override
	public void onNetworkConnectivityChange(boolean bConnected) {
		af_Log.d(CLASS_TAG, "network connectivity now available: " + bConnected);
		synchronized (this)
		{
			if (!isInitialized() && isLibInitCompleted && bConnected) {
				af_Log.d(CLASS_TAG, "try initializing again");
				init(mContext);
			} else if (isInitialized() && isLibInitCompleted && adUnit == null && bConnected) {
				af_Log.d(CLASS_TAG, "try downloading ad unit again");
				try
				{
		    		tryAdUnitDownload();
		    	}
		    	catch (Exception e)
		    	{
	    	    	af_Log.i(CLASS_TAG, "Exception downloading the ads payload: "+e.toString());
				}
			}
		}
	}


	
	@Override
	public AFAdSDK setAppContext(Context c) {
		af_Log.d(CLASS_TAG, "setAppContext");
		mContext = c;
		return this;
	}
    
    @Override
    public void prepare(Context c) {
        
    	if (!isPrepared) {	
	        
    		isPrepared = true;
    		
        	mEngagementEnabled = false;
        	mMonetizationEnabled = false;
        	
			Iterator<AFSDKFeature> iterator = mFeatures.iterator();
		    while (iterator.hasNext())
		    {
		    	AFSDKFeature feature = iterator.next();
		    	switch(feature)
		    	{
		    	case AFSDKFeatureEngage:
		    		af_Log.d(CLASS_TAG, "engagement features enabled");
		    		mEngagementEnabled = true;
		    		break;
		    	case AFSDKFeatureMonetization:
		    		af_Log.d(CLASS_TAG, "monetization features enabled");
		    		mMonetizationEnabled = true;
		    		break;
		    	}
		    }

	        if (mEngagementEnabled) {

	        	af_NotificationsManager.init(c, this.getAPIKey(), mEngagementEnabled);
	        	if (af_NotificationsManager.sdkOK())
	        	{
					if (adEventsDelegate != null)
					{
						adEventsDelegate.onEngageSDKInitialized();
					}
					for (AFAdSDKEventsDelegate curDelegate : adEventsDelegateList)
					{
						curDelegate.onEngageSDKInitialized();
					}
	        	}
	        	if (this.jniFeaturesEnabled) {
	        		afadunitnative.onSdkEvent(3);
	        	}
	        	
	        } else {
	        	
	        	/* send device data even when engagement features are disabled */
	        	af_NotificationsManager.sendDeviceDataOnInstall(c, this.getAPIKey());

	        }

			if (mMonetizationEnabled) {
		        
				init(c);
		        
			}
			
    	}

    }
		
	
	/**
	 * Records the attempt time, then throws AFNoInternetException when offline, so every caller
	 * wraps it. On success the ad unit arrives asynchronously through onDownloadSuccess or
	 * onDownloadFailure.
	 */
	private void tryAdUnitDownload() {
		af_Log.i(CLASS_TAG, String.format(AFAdSDKMsgs.AFSDKMsgTryingAdUnitDownload.getDescription()));
		lastDownloadStartTime = System.currentTimeMillis();

		if (!AFNetwork.checkInternetConnection(mContext))
	    {		
    		throw new AFNoInternetException();
	    }
	    
     	AFNetwork.DownloadAdsAsyncTask downloadAdsTask = new AFNetwork.DownloadAdsAsyncTask(this);
	    downloadAdsTask.execute(new String[] { downloadURL });
        
	}
	
	public class AdUnitDownloadTimerTask extends TimerTask {
		/**
		 * Swallows every exception, including the no-internet one, so the timer thread keeps
		 * running.
		 */
		public void  run() {
			try
			{
				tryAdUnitDownload();
			}
			catch(Exception e)
			{
			}
		}
	}
	
	
	/**
	 * Starts or joins the image download for an ad's app. The first ad for an app creates a
	 * request for screenshot 0 and the icon, each added in its own try so a missing screenshot
	 * list still leaves the icon. For an existing request the listener is added only while it is
	 * incomplete; a completed request is read through getAdImageBitmap.
	 */
	private void requestAdImageBitmaps(Ad forAd, AFImageRequestEvents listener) {
		AFImageRequest imageReq = imageRequests.get(Long.valueOf(forAd.getApp().getId()).toString());
		if (imageReq == null) {
			imageReq = new AFImageRequest(mContext, forAd.getApp().getId());
			imageReq.addListener(listener);
			try {
				imageReq.addImageForDownload(forAd.getApp().getScreenShotURLs().get(0));
			} catch(Exception e) {}
			try {
				imageReq.addImageForDownload(forAd.getApp().getIconURL());
			} catch(Exception e) {}
			imageRequests.put(Long.valueOf(forAd.getApp().getId()).toString(), imageReq);
			imageReq.download();			
		} else {
			if (! imageReq.isCompleted()) {
				imageReq.addListener(listener);
			}
		}
	}
	
	// Call with "synchronized (this);" in calling code
	private Bitmap getAdImageBitmap(Ad ad, String imageUrl) {
		// Returns null when no request exists for the app or the URL has no downloaded bitmap yet.
		Bitmap theBitmap = null;
		AFImageRequest imageReq = imageRequests.get(Long.valueOf(ad.getApp().getId()).toString());
		if (imageReq != null) {
			theBitmap = imageReq.getImageBitmapForUrl(imageUrl);
		}
		return theBitmap;
	}
	
	
	// Call with "synchronized (this);" in calling code
	private void flushAdImageBitmaps(long nAppId) {
		// Releases an app's images only when its request has completed and no waiting ad, live
		// sashimi view or displayed in-stream ad has the same app ID; otherwise the request stays
		// cached.
		String strAppIdKey = Long.valueOf(nAppId).toString();
		boolean bImagesInUse = false;
		AFImageRequest imageReq = imageRequests.get(strAppIdKey);
		if (imageReq != null && imageReq.isCompleted()) {
			int nAdsToCheck = adsWaitingOnImage.size();
			for (int i = 0; !bImagesInUse && i < nAdsToCheck;i++) {
				Ad checkedAd = adsWaitingOnImage.get(i);
				if (checkedAd.getApp().getId() == nAppId) {
					bImagesInUse = true;
				}
			}
			nAdsToCheck = activeSashimiViews.size();
			for (int i = 0; !bImagesInUse && i < nAdsToCheck;i++) {
				AFAdSDKSashimiView checkedView = activeSashimiViews.get(i);
				if (checkedView.getAdAppId() == nAppId) {
					bImagesInUse = true;
				}
			}
			nAdsToCheck = displayedInStreamAds.size();
			for (int i = 0; !bImagesInUse && i < nAdsToCheck;i++) {
				Ad checkedAd = displayedInStreamAds.get(i);
				if (checkedAd.getApp().getId() == nAppId) {
					bImagesInUse = true;
				}
			}
			if (! bImagesInUse) {
				imageRequests.remove(strAppIdKey);
				imageReq.finish();
			}
		}
	}

	/**
	 * Handles images for sushi modal ads: on success the first waiting ad of that app is shown; on
	 * failure it is returned to the modal queue and delegates are told the connection failed.
	 */
	AFImageRequestEvents m_sushiAdImageRequestListener = new AFImageRequestEvents() {
		
		@Override
		public void onImageRequestSuccess(AFImageRequest request) {
			synchronized (DefaultAFAdSDK.this) {
				long appId = request.getAdAppId();
				// Callbacks for requests already removed from imageRequests are ignored.
				if (imageRequests.containsKey(Long.valueOf(appId).toString())) {
					int count = adsWaitingOnImage.size();
					for (int i =0; i < count;i++) {
						Ad ad = adsWaitingOnImage.get(i);
						if (ad.getApp().getId() == request.getAdAppId()) {
							af_Log.d(CLASS_TAG, "image successfully downloaded for ad");
							// Breaking right after the removal is needed because removing shifts
							// the indexed list and the loop bound is stale.
							adsWaitingOnImage.remove(ad);
							
							// Display the Ad
							try {
								attemptModalAdDisplay(mContext, ad, request.getImageBitmapForUrl(ad.getApp().getIconURL()),request.getImageBitmapForUrl(ad.getApp().getScreenShotURLs().get(0)), AFFlatAdType.AFFlatAdTypeSushi);
							} catch (Exception e) {
								af_Log.d(CLASS_TAG, "exception calling attemptModalAdDisplay for Sushi:" + e.toString());
							}
							break;
						}
					}
				}
			}
		}
		
		@Override
		public void onImageRequestFailure(AFImageRequest request) {
			synchronized (DefaultAFAdSDK.this) {
				long appId = request.getAdAppId();
				if (imageRequests.containsKey(Long.valueOf(appId).toString())) {
					
					int count = adsWaitingOnImage.size();
					for (int i =0; i < count; i++) {
						Ad ad = adsWaitingOnImage.get(i);
						if (ad.getApp().getId() == request.getAdAppId()) {
							af_Log.d(CLASS_TAG,"failed to download image for modal ad, notify failure");
				
							// Undo the ad pop
							adsWaitingOnImage.remove(ad);
							
							// Dropping the request makes the next display attempt download the
							// images again instead of reusing a failed request.
							imageRequests.remove(Long.valueOf(appId).toString());
							matchingModalAds.add(ad);
							
							// Notify delegates
							if (adEventsDelegate != null) {
								adEventsDelegate.onModalAdFailedToDisplay(AFAdSDKError.AFSDKErrorCodeInternetNotReachable);
							}
							for (AFAdSDKEventsDelegate curDelegate : adEventsDelegateList) {
								curDelegate.onModalAdFailedToDisplay(AFAdSDKError.AFSDKErrorCodeInternetNotReachable);
							}
							if (jniFeaturesEnabled) {
								afadunitnative.onSdkEvent(5);
							}
							break;
						}
					}
				}
			}
		}
	};	

	/**
	 * Same flow as the sushi listener, except that successful downloads are shown as UraMaki ads.
	 */
	AFImageRequestEvents m_uraMakiAdImageRequestListener = new AFImageRequestEvents() {
		
		@Override
		public void onImageRequestSuccess(AFImageRequest request) {
			synchronized (DefaultAFAdSDK.this) {
				long appId = request.getAdAppId();
				if (imageRequests.containsKey(Long.valueOf(appId).toString())) {
					int nAdsWaiting = adsWaitingOnImage.size();
					for (int i =0;i < nAdsWaiting;i++) {
						Ad ad = adsWaitingOnImage.get(i);
						if (ad.getApp().getId() == request.getAdAppId()) {
							af_Log.d(CLASS_TAG, "image successfully downloaded for ad");
							adsWaitingOnImage.remove(ad);
							
							// Display the Ad
							try {
								attemptModalAdDisplay(mContext, ad, request.getImageBitmapForUrl(ad.getApp().getIconURL()),request.getImageBitmapForUrl(ad.getApp().getScreenShotURLs().get(0)), AFFlatAdType.AFFlatAdTypeUraMaki);
							} catch (Exception e) {
								af_Log.d(CLASS_TAG, "exception calling attemptModalAdDisplay for Ura Maki:" + e.toString());
							}
							break;
						}
					}
				}
			}
		}
		
		@Override
		public void onImageRequestFailure(AFImageRequest request) {
			synchronized (DefaultAFAdSDK.this) {
				long appId = request.getAdAppId();
				if (imageRequests.containsKey(Long.valueOf(appId).toString())) {
					int nAdsWaiting = adsWaitingOnImage.size();
					for (int i =0;i < nAdsWaiting;i++) {
						Ad ad = adsWaitingOnImage.get(i);
						if (ad.getApp().getId() == request.getAdAppId()) {
							af_Log.d(CLASS_TAG,"failed to download image for modal ad, notify failure");

							// Undo the ad pop
							adsWaitingOnImage.remove(ad);
							
							imageRequests.remove(Long.valueOf(appId).toString());
							matchingModalAds.add(ad);
										
							// Notify delegates
							if (adEventsDelegate != null) {
								adEventsDelegate.onModalAdFailedToDisplay(AFAdSDKError.AFSDKErrorCodeInternetNotReachable);
							}
							for (AFAdSDKEventsDelegate curDelegate : adEventsDelegateList) {
								curDelegate.onModalAdFailedToDisplay(AFAdSDKError.AFSDKErrorCodeInternetNotReachable);
							}
							if (jniFeaturesEnabled) {
								afadunitnative.onSdkEvent(5);
							}
							break;
						}
					}
				}
			}
		}
	};	
	
	/**
	 * Handles images for in-stream ads: on success the ad moves to displayedInStreamAds and every
	 * sashimi view for the same app gets its icon and screenshot; on failure the ad goes back to
	 * matchingInStreamAds without notifying delegates.
	 */
	AFImageRequestEvents m_inStreamAdImageRequestListener = new AFImageRequestEvents() {
		
		@Override
		public void onImageRequestSuccess(AFImageRequest request) {
			synchronized (DefaultAFAdSDK.this) {
				long appId = request.getAdAppId();
				if (imageRequests.containsKey(Long.valueOf(appId).toString())) {
					int nAdsWaiting = adsWaitingOnImage.size();
					for (int i =0;i < nAdsWaiting;i++) {
						Ad ad = adsWaitingOnImage.get(i);
						if (ad.getApp().getId() == request.getAdAppId()) {
							af_Log.d(CLASS_TAG, "image successfully downloaded for ad");
							adsWaitingOnImage.remove(ad);
							
							af_Log.d(CLASS_TAG, "in-stream ad ready for app " + ad.getApp().getDisplayableTitle());
							displayedInStreamAds.add(ad);
							
							// Activate any sashimi views needing assets, if we find a match
							int nActiveSashimiViews = activeSashimiViews.size();
							for (int j =0;j < nActiveSashimiViews; j++) {
								AFAdSDKSashimiView checkedView = activeSashimiViews.get(j);
								if (checkedView.getAdAppId() == request.getAdAppId()) {
									Bitmap iconBitmap = getAdImageBitmap(ad, ad.getApp().getIconURL());
									Bitmap screenshotBitmap = getAdImageBitmap(ad, ad.getApp().getScreenShotURLs().get(0));
									af_Log.d(CLASS_TAG, "supply assets to ad for app " + ad.getApp().getDisplayableTitle());
									checkedView.onAssetsReceived(iconBitmap, screenshotBitmap);
								}
							}

							// A view receiving real assets counts as a served opportunity and
							// cancels any pending global missed-opportunity timer.
							handleMissedOpportunitiesWithResult(true, "onImageRequestSuccess");
							break;
						}
					}
				}
			}
		}
		
		@Override
		public void onImageRequestFailure(AFImageRequest request) {
			synchronized (DefaultAFAdSDK.this) {
				long appId = request.getAdAppId();
				if (imageRequests.containsKey(Long.valueOf(appId).toString())) {
					int nAdsWaiting = adsWaitingOnImage.size();
					for (int i =0;i < nAdsWaiting;i++) {
						Ad ad = adsWaitingOnImage.get(i);
						if (ad.getApp().getId() == request.getAdAppId()) {
							af_Log.d(CLASS_TAG,"failed to download image for in-stream ad");

							// Undo the ad pop
							adsWaitingOnImage.remove(ad);
							
							imageRequests.remove(Long.valueOf(appId).toString());
							matchingInStreamAds.add(ad);
										
							break;
						}
					}
				}
			}
		}
	};	

	@Override
	public void onDownloadSuccess(String jSonStr) 
	{

		af_Log.d(CLASS_TAG,jSonStr);

		try
		{
				
			//
			// Here we parse the JSON payload
			//
			setAdUnit(AdUnit.parseFromJSon(jSonStr));

			modalAds = adUnit.getModalAds();
			
	    	if (modalAds.size() > 0) {
				if (adEventsDelegate != null) {
					adEventsDelegate.onModalAdAvailable();
				}
				for (AFAdSDKEventsDelegate curDelegate : adEventsDelegateList) {
					curDelegate.onModalAdAvailable();
				}
	    	}
			if ((modalAds.size() > 0) && this.jniFeaturesEnabled) {
	    	
				afadunitnative.onSdkEvent(4);
			
			}
			
			inStreamAds = adUnit.getInStreamAds();

			if (inStreamAds.size() > 0) {
				af_Log.d(CLASS_TAG, inStreamAds.size() + " in-stream ads received in ad unit");
			}
			
			// In-stream availability is announced once per instance, unlike modal availability,
			// which is announced on every download containing modal ads.
			if (!areInStreamAdsAvailable && inStreamAds.size() > 0) {
				areInStreamAdsAvailable = true;
				if (adEventsDelegate != null) {
					adEventsDelegate.onInStreamAdAvailable();
				}
				for (AFAdSDKEventsDelegate curDelegate : adEventsDelegateList) {
					curDelegate.onInStreamAdAvailable();
				}
			}
			
			int nPendingAdRequests;
			
			af_Log.d(CLASS_TAG, "Examining adRequestQueue to process pending ad requests..");
			nPendingAdRequests = this.adRequestQueue.size();
			
			// Process the pending requests in the queue, which will determine if there are matching ads
			if (!this.adRequestQueue.isEmpty()) {
					
					af_Log.d(CLASS_TAG, "Processing " + nPendingAdRequests + " pending ad requests...");
					
					int nAdsRdy = this.processPendingAdRequestsInQueue();
						
					af_Log.i(CLASS_TAG, nAdsRdy + " ads appended to matchingModalAds queue as results of processing " + nPendingAdRequests + " pending ad requests.");
				} else {
					af_Log.d(CLASS_TAG, "adRequestQueue has no pending ad requests..");
				}

			
		}
		catch (Exception e)
		{ 
			e.printStackTrace();
		}
		
		// Only a download that produced an ad unit resets the failure count.
		if( nAdDownloadFailedTries > 0 )
		{
			if( adUnit != null )
			{
				nAdDownloadFailedTries = 0; 
			}
		}
	}

	@Override
	public void onDownloadFailure(int httpErrorCode) {

		nAdDownloadFailedTries++;
		if (!AFNetwork.checkInternetConnection(mContext)) {
			
			String msg = AFAdSDKMsgs.AFSDKMsgDownloadFailed.getDescription() + "Reason httpErrorCode:" + httpErrorCode + "," 
					+ AFAdSDKMsgs.AFSDKMsgNoURLReachability.getDescription();
			
			af_Log.i(CLASS_TAG,
					String.format(msg, DOWNLOAD_RETRY_INTERVAL_SECONDS,
							DOWNLOAD_MAX_FAILED_RETRIES, (DOWNLOAD_MAX_FAILED_RETRIES - nAdDownloadFailedTries)));
		}
		
		if( (areAdsLoaded && nAdDownloadFailedTries==1) || nAdDownloadFailedTries <= DOWNLOAD_MAX_FAILED_RETRIES)
		{
			areAdsLoaded = false;
		}
		else
		{
			af_Log.i(CLASS_TAG, String.format(AFAdSDKMsgs.AFSDKMsgMaxDownloadFailedTriesExcceded.getDescription(), DOWNLOAD_MAX_FAILED_RETRIES));
			throw new AFAdMaxDownloadRetriesExceedException();
		}
	}

	@Override
	public void onDownloadException(Exception someDownloadRelatedException) {
		try
		{	
			af_Log.e(CLASS_TAG, AFAdSDKMsgs.AFSDKMsgExceptionDuringDownload.getDescription() + someDownloadRelatedException.getMessage());
			someDownloadRelatedException.printStackTrace();
		}
		catch (Exception e)
		{
			e.printStackTrace();			
		}
		finally
		{
			this.onDownloadFailure(0);
		}
		
	}

	@Override
	public void onDownloadCancelled() {
		throw new AFAdDownloadCancelledException();
	}

	@Override
	public void onDownloadTaskEnd(int httpRetCode) {
	}

	@Override
	public boolean areAdsLoaded() {
		return areAdsLoaded;
	}
	
	@Override
	public boolean cancelAllPendingAdRequests(AFAdSDKModalType modalType) {
		try
		{
			AFAdRequest adRequest = this.adRequestQueue.remove();
			this.adRequestQueue.clear();
		    af_Log.i(CLASS_TAG,String.format(AFAdSDKMsgs.AFSDKMsgAdRequestRemovedFromQueue.getDescription(),adRequest.getFlatType().name()));
	
			if (adEventsDelegate != null) {
				adEventsDelegate.onModalAdFailedToDisplay(AFAdSDKError.AFSDKErrorCodeAdvertisingCanceledByDeveloper);
			}
			for (AFAdSDKEventsDelegate curDelegate : adEventsDelegateList) {
				curDelegate.onModalAdFailedToDisplay(AFAdSDKError.AFSDKErrorCodeAdvertisingCanceledByDeveloper);
			}
			if (jniFeaturesEnabled) {
				afadunitnative.onSdkEvent(6);
			}
		    return true;
		}
		catch(NoSuchElementException e)
		{
		    af_Log.i(CLASS_TAG,String.format(AFAdSDKMsgs.AFSDKMsgRemoveFromEmptyAdRequestQueue.getDescription()));
		    return false;
		}
	}

	@Override
	public boolean isModalAdDisplayingNow() {
		synchronized(this)
		{
			return isModalAdDisplayingNow;
		}
	}
	
	
	// Call with "synchronized (this);" in calling code
	private Queue<Ad> applyCapping(Queue<Ad> ads, AFFlatAdType forType) {
		// Returns only ads of forType that are under their caps, or the input unchanged when
		// capping is off, the type has no format key, no positive cap can be derived, or the
		// capping data throws. Without a format cap the daily cap is 4 per campaign entry, for
		// example 3 campaigns give 12. Each admitted ad raises a local copy of the format count,
		// so with cap 12 and 10 views already only 2 ads pass; later ones are rejected for the
		// format cap.
		if (ads == null) {
			af_Log.d(CLASS_TAG, "applyCapping: null ad queue");
			return null;
		}
		if (mIsCappingEnabled) {
			String strFormat = "";
			if (forType == AFFlatAdType.AFFlatAdTypeSushi) {
				strFormat = "modal";
			}
			if (forType == AFFlatAdType.AFFlatAdTypeUraMaki) {
				strFormat = "modal_um";
			}
			if (forType == AFFlatAdType.AFFlatAdTypeSashimi_gm) {
				strFormat = "ssm_gm";
			}
			if (forType == AFFlatAdType.AFFlatAdTypeSashimi_ge) {
				strFormat = "ssm_ge";
			}
			if (forType == AFFlatAdType.AFFlatAdTypeSashimi_c) {
				strFormat = "ssm_c";
			}
			if (! strFormat.equals("")) {
				try {
					int nDailyCapping = -1;
					if (adUnit.getCapping().getAdFormats().containsKey(strFormat)) {
						AdFormat format = adUnit.getCapping().getAdFormats().get(strFormat);
						nDailyCapping = format.getDaily();
					}
					if (nDailyCapping < 0 && adUnit.getCapping().getCampaigns().size() > 0) {
						nDailyCapping = 4 * adUnit.getCapping().getCampaigns().size();
						af_Log.d(CLASS_TAG, "no capping defined for type " + forType + ", use default: " + nDailyCapping);
					}
					if (nDailyCapping > 0) {
						long nViewsForFormat = mDailyCappingData.getViewsForFlatAdType(forType);
						Queue<Ad> cappedAds = new ConcurrentLinkedQueue<Ad>();
						af_Log.d(CLASS_TAG, "capping for type " + forType + ": " + nDailyCapping);
						for (Ad ad : ads) {
							if (ad.isAdFormatOfType(forType)) {
								AFAdSDKMissedOpportunity moType = AFAdSDKMissedOpportunity.AFAdSDKMissedOpportunityNone;
								if (nViewsForFormat < nDailyCapping) {
									long nCampaignId = ad.getUid();
									// A per-app daily limit of 0 means no limit; the all-time
									// campaign limit defaults to 6 views when the ad unit has no
									// entry.
									long nDailyMaxForApp = 0;
									long nCurViewsForApp = mDailyCappingData.getViewsForApp(ad.getApp().getId());
									long nCurViewsForCampaign = mAllTimeCappingData.getViewsForCampaign(nCampaignId);
									int nAllTimeMaxForCampaign = 6;
									try {
										// The apps capping map is keyed by Integer, so the long
										// app ID is narrowed with intValue for the lookup.
										Integer nAppId = Long.valueOf(ad.getApp().getId()).intValue();
										if (adUnit.getCapping().getApps().containsKey(nAppId)) {
											nDailyMaxForApp = adUnit.getCapping().getApps().get(nAppId).getDaily();
										}
									} catch (Exception e) {
									}
									try {
										if (adUnit.getCapping().getCampaigns().containsKey(nCampaignId)) {
											nAllTimeMaxForCampaign = adUnit.getCapping().getCampaigns().get(nCampaignId).getAlltime();
										}
									} catch (Exception e) {
										nAllTimeMaxForCampaign = 6;
									}
									if (nDailyMaxForApp > 0 && nCurViewsForApp >= nDailyMaxForApp) {
										af_Log.d(CLASS_TAG, "reached daily capping for app " + ad.getApp().getId());
										moType = AFAdSDKMissedOpportunity.AFAdSDKMissedOpportunityCappingViewsAppidGlobal;
									} else {
										if (nAllTimeMaxForCampaign > 0 && nCurViewsForCampaign >= nAllTimeMaxForCampaign) {
											af_Log.d(CLASS_TAG, "reached all-time capping for campaign ID " + nCampaignId);
											moType = AFAdSDKMissedOpportunity.AFAdSDKMissedOpportunityCappingViewsCampaignidGlobal;
										} else {
											cappedAds.add(ad);
											++nViewsForFormat;
										}
									}
								} else {
									moType = AFAdSDKMissedOpportunity.AFAdSDKMissedOpportunityCappingViewsFormatGlobal;
								}
								// Every rejected ad is recorded as a granular missed opportunity
								// with its app, campaign and format code.
								if (moType != AFAdSDKMissedOpportunity.AFAdSDKMissedOpportunityNone) {
									Map<String,String> params = new HashMap<String,String>();
									params.put("target_app_id", Long.valueOf(ad.getApp().getId()).toString());
									params.put("campaign_id", Long.valueOf(ad.getUid()).toString());
									params.put("ad_format", ((Integer) AFUtils.getEventAdFormat(forType)).toString());
									addMissedOpportunityForType(moType, params);
								}
							}
						}
						af_Log.d(CLASS_TAG, "capping enabled, return " + cappedAds.size() + "/" + ads.size() + " ads");
						return cappedAds;
					}
				} catch (Exception e) {
					af_Log.d(CLASS_TAG, "exception getting capping data");
				}
			}
		}
		af_Log.d(CLASS_TAG, "capping disabled, return " + ads.size() + " ads");
		return ads;
	}

	// Call with "synchronized (this);" in calling code
	private Queue<Ad> filterInstalledApps(Queue<Ad> ads) {
		// Drops ads whose package has a launcher activity on the device; with capping off all ads
		// pass.
		if (ads == null) {
			af_Log.d(CLASS_TAG, "filterInstalledApps: null ad queue");
			return null;
		}
		if (mIsCappingEnabled) {
			Queue<Ad> filteredAds = new ConcurrentLinkedQueue<Ad>();
			HashMap<String,Integer> appsMap = new HashMap<String,Integer>();
			Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
			mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			List<ResolveInfo> appsList = mContext.getPackageManager().queryIntentActivities(mainIntent, 0);
			for (int i = 0; i < appsList.size(); i++) {
				appsMap.put(appsList.get(i).activityInfo.applicationInfo.packageName, 1);
			}
			for (Ad ad : ads) {
				if (!appsMap.containsKey(ad.getApp().getPkgName())) {
					filteredAds.add(ad);
				} else {
					af_Log.d(CLASS_TAG, "filter ad for already installed app " + ad.getApp().getId() + ", package is " + ad.getApp().getPkgName());
				}
			}
			af_Log.d(CLASS_TAG, "filtering enabled, return " + filteredAds.size() + "/" + ads.size() + " ads");
			return filteredAds;
		}
		af_Log.d(CLASS_TAG, "filtering disabled, return " + ads.size() + " ads");
		return ads;
	}

	/**
	 * Moves every ad matched for each queued request into matchingModalAds and returns how many
	 * were added, then after each request tries to show one ad if no modal is showing and none is
	 * waiting on images. The chosen ad counts toward capping as soon as it is popped, before its
	 * images exist.
	 */
	private int processPendingAdRequestsInQueue(){
	      AFAdRequest adReq = null;
	      int nAdRequests = 0;

	      af_Log.d(CLASS_TAG,"About to process " + this.adRequestQueue.size() + " ad requests.");
	      int countNAdsReady = 0;
	      
	      while(! this.adRequestQueue.isEmpty())
	    {
	      adReq = this.adRequestQueue.remove();
		  adReq.setReqStatus(AFAdSDKRequestStatus.DEQUEUED);
	      af_Log.d(CLASS_TAG, "Treating pending ad request " + (nAdRequests+1) + " from queue and finding matching ads of type " + adReq.getFlatType().name());
		  // findMatchingAds may return null, which applyCapping and filterInstalledApps pass
		  // through, so a request with no match adds nothing.
		  Queue<Ad> adMatches = filterInstalledApps(applyCapping(adUnit.findMatchingAds(adReq), adReq.getFlatType()));
		  
		  if(adMatches != null){
		    af_Log.d(CLASS_TAG, "Found adMatches hashset of size=" + adMatches.size());
		        
		    for (Ad ad : adMatches)
		    {
	          af_Log.d(CLASS_TAG, "Adding matching ad to matching ads queue " + ad.toString());
	          this.matchingModalAds.add(ad);
	    	  countNAdsReady++;
	        }

		  }

	      nAdRequests++;
		  adReq.setReqStatus(AFAdSDKRequestStatus.DEQUEUED);

	      synchronized(this)
	      {
	    	  if (!isModalAdDisplayingNow && adsWaitingOnImage.isEmpty() && !matchingModalAds.isEmpty())
	    	  {
	    		Ad ad = matchingModalAds.remove();
	    		Bitmap screenshotBitmap = null;
				Bitmap iconBitmap = null;

				// increment daily capping variables for ad format, app, and all-time capping for campaign ID
				mDailyCappingData.addViewForFlatAdType(adReq.getFlatType());
				mDailyCappingData.addViewForApp(ad.getApp().getId());
				mAllTimeCappingData.addViewForCampaign(ad.getUid());
				saveCapping();
				
				try
				{
					int nScreenshots = ad.getApp().getScreenShotURLs().size();
					if (nScreenshots > 0)
					{
						// The request's flat type picks the listener, so delayed images display
						// the same modal type that was requested.
						requestAdImageBitmaps(ad,(adReq.getFlatType() == AFFlatAdType.AFFlatAdTypeUraMaki ? m_uraMakiAdImageRequestListener : m_sushiAdImageRequestListener));
						screenshotBitmap = getAdImageBitmap(ad, ad.getApp().getScreenShotURLs().get(0));
				        iconBitmap = getAdImageBitmap(ad,ad.getApp().getIconURL());
					}
				}
				catch(Exception e)
				{
				}
				
				// The screenshot is present only when an earlier completed request for the same
				// app is cached; otherwise the ad waits and the listener shows it later.
				if (screenshotBitmap != null)
				{
					handleMissedOpportunitiesWithResult(true, "processPendingAdRequestsInQueue");
					attemptModalAdDisplay(this.mContext, ad, iconBitmap, screenshotBitmap, adReq.getFlatType());
				}
				else
				{
					adsWaitingOnImage.add(ad);
				}
				
	    	  }
	      }

		  adReq.setReqStatus(AFAdSDKRequestStatus.TREATED);

	    }
	    
		return countNAdsReady;
	}

    /**
     * Tracks whether ads were available when the app asked. A success cancels the pending timer; a
     * miss restarts the 10-second timer unless the session already reported. Misses at t=0 and t=4
     * therefore report at t=14 unless a success comes in between. Nothing happens while tracking
     * is disabled.
     */
    private void handleMissedOpportunitiesWithResult(boolean hasAdToDisplay, String callSite) {
        synchronized (this) {
            if (!mAreMissedOpportunitiesTracked) {
                return;
            }
            if (hasAdToDisplay) {
                //
                // With an ad to display, we're converting a former missed opportunity
                // Depending on the current state, either
                // - cancel the timer that will count how much time we've had a missed opportunity, or
                // - let it go if we've done this before
                //
                af_Log.d(CLASS_TAG, callSite + ": global ad opportunity successful");
                if (mGlobalMissedOpportunityTimer != null) {
                    mGlobalMissedOpportunityTimer.cancel();
                    mGlobalMissedOpportunityTimer = null;
                    af_Log.d(CLASS_TAG, "  cancel reporting global missed opportunity");
                }
            } else {
                //
                // Missed opportunity case
                // - if we've already waited the required time without displaying ads, do not reschedule
                // - if that's the first missed opportunity since we've had an ad to display,
                //   we do need to reschedule a report after waiting that amount of time
                //
                af_Log.d(CLASS_TAG, callSite + ": global ad opportunity missed");
                if (mGlobalMissedOpportunityReported) {
                    af_Log.d(CLASS_TAG, "  already reported for this session");
                } else {
                    af_Log.d(CLASS_TAG, "  schedule reporting");
                    if (mGlobalMissedOpportunityTimer != null) {
                        mGlobalMissedOpportunityTimer.cancel();
                    }
                    mGlobalMissedOpportunityTimer = new Timer();
                    mGlobalMissedOpportunityTimer.schedule(new GlobalMissedOpportunityTimerTask(), (long)GLOBAL_MISSED_OPPORTUNITY_SECONDS*1000);
                }
            }
        }
    }

	class GlobalMissedOpportunityTimerTask extends TimerTask {
        /**
         * Cancels its own Timer so the timer thread ends, then flags the global missed
         * opportunity.
         */
        public void run() {
            if (mGlobalMissedOpportunityTimer != null) {
                mGlobalMissedOpportunityTimer.cancel();
                mGlobalMissedOpportunityTimer = null;
            }
            addGlobalMissedOpportunity();
        }
    }

	/**
	 * Sets the flag once per session and persists it; the next missed-opportunities payload sends
	 * it as mo=1.
	 */
	public void addGlobalMissedOpportunity() {
		synchronized (this) {
			if (! mGlobalMissedOpportunityReported) {
				af_Log.d(CLASS_TAG, "flag global missed opportunity");
				mGlobalMissedOpportunityReported = true;
				mMissedOpportunitiesData.mGlobalMissedOpportunity = true;
				saveMissedOpportunities();
			}
		}
	}

	/**
	 * Queues a granular missed opportunity unless the server's pause is still running, campaign_id
	 * is missing, or the last recorded type for that campaign is the same. For campaign 42, a
	 * format-cap miss then an app-cap miss are both queued, but a second app-cap miss is skipped.
	 */
	public void addMissedOpportunityForType(AFAdSDKMissedOpportunity type, Map<String,String> params) {
		synchronized (this) {
			af_Log.d(CLASS_TAG, "granular missed opportunity, type: " + type + ", params: " + params);
			if (mMissedOpportunitiesData.mReenableTime != 0) {
				long time = System.currentTimeMillis() / 1000;
				// mReenableTime is in epoch seconds; once it has passed it is cleared and
				// persisted before reporting resumes.
				if (time < mMissedOpportunitiesData.mReenableTime) {
					af_Log.d(CLASS_TAG, "  reporting disabled by server for " + (mMissedOpportunitiesData.mReenableTime - time) + " seconds");
					return;
				} else {
					mMissedOpportunitiesData.mReenableTime = 0;
					saveMissedOpportunities();
					af_Log.d(CLASS_TAG, "  reporting re-enabled");
				}
			}
			if(params == null || params.get("campaign_id") == null) {
				af_Log.d(CLASS_TAG, "  missing campaign_id, not reporting");
				return;
			}
			if (mMissedOpportunitiesData.mLastTypeForCampaign.containsKey(params.get("campaign_id")) &&
					(mMissedOpportunitiesData.mLastTypeForCampaign.get(params.get("campaign_id")) == type)){
				af_Log.d(CLASS_TAG, "  already reported for campaign_id " + params.get("campaign_id") + " and type " + type.toString());
				return;
			}
			mMissedOpportunitiesData.mLastTypeForCampaign.put(params.get("campaign_id"), type);
			af_Log.d(CLASS_TAG, "  enqueue for reporting");
			mMissedOpportunitiesData.mPendingMissedOpportunities.add(new TrackedEvent(type.value(), params));
			saveMissedOpportunities();
		}
	}

	private void loadMissedOpportunities() {
		synchronized (this) {
			af_Log.d(CLASS_TAG, "reload missed opportunities data");
			if (mContext != null) {
				// Restores the serialized missed-opportunity state; a missing file keeps the
				// in-memory defaults, and check runs on the loaded object.
				try (FileInputStream fis = mContext.openFileInput("missedop.ser")) {
					ObjectInputStream ois = new ObjectInputStream(fis);
					mMissedOpportunitiesData = (MissedOpportunitiesData)ois.readObject();  
					ois.close();
					mMissedOpportunitiesData.check();
					af_Log.d(CLASS_TAG, "reloaded missed opportunities data");
				} catch (FileNotFoundException e) {
					af_Log.d(CLASS_TAG, "no missed opportunities data stored");
				} catch (Exception e) {
					af_Log.d(CLASS_TAG, "exception loading missed opportunities data: " + e.toString());
					e.printStackTrace();
				}
			} else {
				af_Log.d(CLASS_TAG, "context is null, not reloading events and app installs");
			}
		}
	}
	
	private void saveMissedOpportunities() {
		synchronized (this) {
			if (mContext != null) {
				// Rewrites the whole state object on every change, so the file always mirrors
				// memory.
				try (FileOutputStream fos = mContext.openFileOutput("missedop.ser", Context.MODE_PRIVATE)) {
					ObjectOutputStream oos = new ObjectOutputStream(fos);
					oos.writeObject(mMissedOpportunitiesData);
					oos.close();
					af_Log.d(CLASS_TAG, "saved missed opportunities data");
				} catch (Exception e) {
					af_Log.d(CLASS_TAG, "exception saving missed opportunities data: " + e.toString());
					e.printStackTrace();
				}
			}
		}		
	}
	
    /**
     * Fills the sending batch with up to 10 pending entries only when it is empty, so an
     * unacknowledged batch is resent unchanged before newer entries. A task starts when there is a
     * batch or the global flag is set, after saving so the moved entries survive a restart.
     */
    private void publishMissedOpportunities() {
    	synchronized (this) {
	    	if (mContext != null && AFNetwork.checkInternetConnection(mContext) && (mIsSendingMissedOpportunitiesNow == false)) {
	    		if (mMissedOpportunitiesData.mSendingMissedOpportunities.isEmpty()) {
	    			int i = 0;
	    			while ((mMissedOpportunitiesData.mPendingMissedOpportunities.isEmpty() == false) && (i < MAX_MISSED_OPPORTUNITIES_PER_PAYLOAD)) {
	    				TrackedEvent ev = mMissedOpportunitiesData.mPendingMissedOpportunities.get(0);
	    				mMissedOpportunitiesData.mPendingMissedOpportunities.remove(0);
	    				mMissedOpportunitiesData.mSendingMissedOpportunities.add(ev);
	    				i++;
	    			}
	    		}
	    		if (! mMissedOpportunitiesData.mSendingMissedOpportunities.isEmpty() || mMissedOpportunitiesData.mGlobalMissedOpportunity) {
	    			saveMissedOpportunities();
	    			af_Log.d(CLASS_TAG, "start task to send missed opportunities");
    				mIsSendingMissedOpportunitiesNow = true;
	    			sendMissedOpportunitiesAsyncTask task = new sendMissedOpportunitiesAsyncTask();
	    			task.execute();
	    		}
	    	}
    	}
    }

	@Override
	public void trackEvent(int nEventType, Map<String,String> parameters) {
		af_Log.d(CLASS_TAG, "track event " + nEventType + ", parameters: " + parameters);
		synchronized (this) {
			TrackedEvent ev = new TrackedEvent(nEventType, parameters);
			mPendingEvents.add(ev);
			saveEvents();
		}
	}

	/**
	 * Records an app to watch for installation unless its package was already reported; the list
	 * is persisted at once.
	 */
	public void trackAppInstall(long appId, String appPackageName) {
		af_Log.d(CLASS_TAG, "track install of " + appPackageName);
		synchronized (this) {
			boolean bAlreadyReported = false;
			for (int i = 0; ! bAlreadyReported && i < mReportedAppInstalls.size(); i++) {
				try {
					TrackedAppInstall reportedApp = mReportedAppInstalls.get(i);
					if (reportedApp.getAppPackageName().equals(appPackageName)) {
						bAlreadyReported = true;
					}
				} catch(Exception e) {					
				}
			}
			if (! bAlreadyReported) {
				TrackedAppInstall app = new TrackedAppInstall(appId, appPackageName);
				mPendingAppInstalls.add(app);
				saveEvents();
			} else {
				af_Log.d(CLASS_TAG, "app " + appPackageName + " already reported as installed");
			}
		}
	}
	
	private void loadEvents() {
		synchronized (this) {
			af_Log.d(CLASS_TAG, "reload pending events and app installs");
			if (mContext != null) {
				// The two lists are read in the same order saveEvents writes them; changing one
				// order without the other breaks the load.
				try (FileInputStream fis = mContext.openFileInput("events.ser")) {
					ObjectInputStream ois = new ObjectInputStream(fis);
					mPendingEvents = (List<TrackedEvent>)ois.readObject();  
					mSendingEvents = (List<TrackedEvent>)ois.readObject();  
					ois.close();
				} catch (FileNotFoundException e) {
					af_Log.d(CLASS_TAG, "no events stored");
				} catch (Exception e) {
					af_Log.d(CLASS_TAG, "exception loading events: " + e.toString());
					e.printStackTrace();
				}
				// Loaded independently, so a corrupt events file does not block restoring tracked
				// installs.
				try (FileInputStream fis = mContext.openFileInput("trkapps.ser")) {
					ObjectInputStream ois = new ObjectInputStream(fis);
					mPendingAppInstalls = (List<TrackedAppInstall>)ois.readObject();  
					mSendingAppInstalls = (List<TrackedAppInstall>)ois.readObject();  
					mReportedAppInstalls = (List<TrackedAppInstall>)ois.readObject();  
					ois.close();
				} catch (FileNotFoundException e) {
					af_Log.d(CLASS_TAG, "no tracked apps stored");
				} catch (Exception e) {
					af_Log.d(CLASS_TAG, "exception loading tracked app installs: " + e.toString());
					e.printStackTrace();
				}
				af_Log.d(CLASS_TAG, "reloaded " + mPendingEvents.size() + " pending events");
				af_Log.d(CLASS_TAG, "reloaded " + mSendingEvents.size() + " sending events");
				af_Log.d(CLASS_TAG, "reloaded " + mPendingAppInstalls.size() + " pending installs");
				af_Log.d(CLASS_TAG, "reloaded " + mSendingAppInstalls.size() + " sending installs");
				af_Log.d(CLASS_TAG, "reloaded " + mReportedAppInstalls.size() + " reported installs");				
			} else {
				af_Log.d(CLASS_TAG, "context is null, not reloading events and app installs");
			}
		}
	}
	
	private void saveEvents() {
		synchronized (this) {
			if (mContext != null) {
				// Both files are rewritten on every call, whether events or installs changed.
				try (FileOutputStream fos = mContext.openFileOutput("events.ser", Context.MODE_PRIVATE)) {
					ObjectOutputStream oos = new ObjectOutputStream(fos);
					oos.writeObject(mPendingEvents);
					oos.writeObject(mSendingEvents);
					oos.close();  
				} catch (Exception e) {
					af_Log.d(CLASS_TAG, "exception saving events: " + e.toString());
					e.printStackTrace();
				}
				try (FileOutputStream fos = mContext.openFileOutput("trkapps.ser", Context.MODE_PRIVATE)) {
					ObjectOutputStream oos = new ObjectOutputStream(fos);
					oos.writeObject(mPendingAppInstalls);
					oos.writeObject(mSendingAppInstalls);
					oos.writeObject(mReportedAppInstalls);
					oos.close();  
				} catch (Exception e) {
					af_Log.d(CLASS_TAG, "exception saving tracked app installs: " + e.toString());
					e.printStackTrace();
				}
			}
		}		
		
	}
	
	private void loadCapping() {
		synchronized (this) {
			af_Log.d(CLASS_TAG, "reload capping data");
			if (mContext != null) {
				// Daily data is read before all-time data to match saveCapping, and check runs on
				// both after loading.
				try (FileInputStream fis = mContext.openFileInput("capping.ser")) {
					ObjectInputStream ois = new ObjectInputStream(fis);
					mDailyCappingData = (DailyCappingData)ois.readObject();  
					mAllTimeCappingData = (AllTimeCappingData)ois.readObject();  
					ois.close();
					mDailyCappingData.check();
					mAllTimeCappingData.check();
					af_Log.d(CLASS_TAG, "reloaded capping data");
				} catch (FileNotFoundException e) {
					af_Log.d(CLASS_TAG, "no capping data stored");
				} catch (Exception e) {
					af_Log.d(CLASS_TAG, "exception loading capping data: " + e.toString());
					e.printStackTrace();
				}
			} else {
				af_Log.d(CLASS_TAG, "context is null, not reloading events and app installs");
			}
		}		
	}
	
	private void saveCapping() {
		synchronized (this) {
			if (mContext != null) {
				try (FileOutputStream fos = mContext.openFileOutput("capping.ser", Context.MODE_PRIVATE)) {
					ObjectOutputStream oos = new ObjectOutputStream(fos);
					oos.writeObject(mDailyCappingData);
					oos.writeObject(mAllTimeCappingData);
					oos.close();  
					af_Log.d(CLASS_TAG, "saved capping data");
				} catch (Exception e) {
					af_Log.d(CLASS_TAG, "exception saving capping data: " + e.toString());
					e.printStackTrace();
				}
			}
		}		
	}
	
    /**
     * Same batching rule as missed opportunities: up to 30 pending events move into an empty
     * sending batch, the batch is persisted, then one send task starts. Nothing runs offline,
     * without a context, or while a send is in progress.
     */
    public void publishEvents() {
    	synchronized(this) {
	    	if (mContext != null && AFNetwork.checkInternetConnection(mContext) && (mIsSendingEventsNow == false)) {
	    		if (mSendingEvents.isEmpty()) {
	    			int i = 0;
	    			while ((mPendingEvents.isEmpty() == false) && (i < MAX_EVENTS_PER_PAYLOAD)) {
	    				TrackedEvent ev = mPendingEvents.get(0);
	    				mPendingEvents.remove(0);
	    				mSendingEvents.add(ev);
	    				i++;
	    			}
	    		}
	    		if (! mSendingEvents.isEmpty()) {
	    			saveEvents();
	    			mIsSendingEventsNow = true;
	    			sendAdEventsAsyncTask task = new sendAdEventsAsyncTask();
	    			task.execute();
	    		}
	    	}
    	}
    }

    /**
     * Checks pending installs against packages that have launcher activities. Once one installed
     * app moves to the sending list the loop stops, so each task sends a single install; installs
     * already reported are dropped from pending without sending.
     */
    public void verifyAppInstalls() {
    	synchronized(this) {
    		af_Log.d(CLASS_TAG, "verify app installs");
	    	if (mContext != null && AFNetwork.checkInternetConnection(mContext) && (mIsSendingAppInstalls == false)) {
	    		if (mSendingAppInstalls.isEmpty()) {
	        		HashMap<String,Integer> appsMap = new HashMap<String,Integer>();
	        		Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
	    			mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
	    			List<ResolveInfo> appsList = mContext.getPackageManager().queryIntentActivities(mainIntent, 0);
	    			for (int i = 0; i < appsList.size(); i++) {
	    				appsMap.put(appsList.get(i).activityInfo.applicationInfo.packageName,1);
	    			}
	    			for (int i = 0; (i < mPendingAppInstalls.size()) && (mSendingAppInstalls.isEmpty()); i++) {
	    				try {
		    				TrackedAppInstall pendingApp = mPendingAppInstalls.get(i);
		    				if (appsMap.containsKey(pendingApp.getAppPackageName())) {
		    					boolean bAlreadyReported = false;
		    					af_Log.e(CLASS_TAG, " app package installed: " + pendingApp.getAppPackageName());
		    					mPendingAppInstalls.remove(i);
		    					for (int j = 0; (bAlreadyReported == false) && (j < mReportedAppInstalls.size()); j++) {
		    						try {
		    							TrackedAppInstall reportedApp = mReportedAppInstalls.get(j);
		    							if (reportedApp.getAppPackageName().equals(pendingApp.getAppPackageName())) {
		    								bAlreadyReported = true;
		    							}
		    						} catch(Exception e) {
		    						}				
		    					}
		        				if (! bAlreadyReported) {
		        					mSendingAppInstalls.add(pendingApp);		        						        					
		        				} else {
		        					af_Log.e(CLASS_TAG, "  already reported");
		        				}
		    				}
	    				} catch(Exception e) {					
	    				}
	    			}
	    		}
	    		if (! mSendingAppInstalls.isEmpty()) {
	    			saveEvents();
	    			mIsSendingAppInstalls = true;
	    			sendAppInstallsAsyncTask task = new sendAppInstallsAsyncTask();
	    			task.execute();
	    		}
	    	}
    	}
    }

	/**
	 * Appends device fields to the given list and returns the same list. deviceid and idfa both
	 * carry mDeviceUUID, and d_n combines the phone-or-tablet type with the density, computed as
	 * in generateURL.
	 */
	private List<NameValuePair> insertDeviceValues(List<NameValuePair> values)
	{

		String strDensity = "ldpi";
		String strDeviceType = "phone";
		
        try
        {
        	WindowManager wm = (WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE);
    		if (wm != null)
    		{
    			Display display = wm.getDefaultDisplay();
    			if (display != null)
    			{
    				// Compute screen size
    	    		DisplayMetrics dm = new DisplayMetrics();
    	    		display.getMetrics(dm);
    	    		switch(dm.densityDpi)
    	    		{
    	    			case DisplayMetrics.DENSITY_LOW:    				strDensity = "ldpi"; 	break;
    	    			case DisplayMetrics.DENSITY_MEDIUM: 				strDensity = "mdpi"; 	break;
    	    			case DisplayMetrics.DENSITY_TV: 					strDensity = "tv"; 		break;
    	    			case DisplayMetrics.DENSITY_HIGH:   				strDensity = "hdpi"; 	break;
    	    			case DisplayMetrics.DENSITY_XHIGH:  				strDensity = "xhdpi"; 	break;
    	    			case DisplayMetrics.DENSITY_400: 					strDensity = "400"; 	break;
    	    			case /* 480 */ DisplayMetrics.DENSITY_XXHIGH: 		strDensity = "xxhdpi"; 	break;
    	    			case DisplayMetrics.DENSITY_XXXHIGH:  				strDensity = "xxxhdpi"; 	break;
    	    		}

    	    		// Estimate device size
    	    		double x = Math.pow(dm.widthPixels/dm.xdpi,2);
    	    		double y = Math.pow(dm.heightPixels/dm.ydpi,2);
    	    		Double fInches = Math.sqrt(x+y);
    	    		if (fInches >= 6.50)
    	    		{
    	    			if (AFUtils.areLandscapeAdsAllowed())
    	    			{
    	    				strDeviceType = "tablet";
    	    			}
    	    		}
    			}
    		}
    		
        }
        catch (Exception e)
        {
        }

        
        values.add(new BasicNameValuePair("platform", "android"));
        values.add(new BasicNameValuePair("d_m", Build.MANUFACTURER+";"+ Build.MODEL));
        values.add(new BasicNameValuePair("d_n", strDeviceType+";"+ strDensity));
        values.add(new BasicNameValuePair("d_o", Build.VERSION.RELEASE));
        values.add(new BasicNameValuePair("deviceid", mDeviceUUID));
        values.add(new BasicNameValuePair("idfa",mDeviceUUID));
        values.add(new BasicNameValuePair("sdktoken", getAPIKey()));
        values.add(new BasicNameValuePair("sdkversion", "2.1.8"));
        
        return values;
	}

	@Override
	public void onModalAdFinished(long nAppId) {
		synchronized (this) {
			this.isModalAdDisplayingNow = false;
			flushAdImageBitmaps(nAppId);
		}
	}
	
	
	/**
	 * Shows a sushi or UraMaki modal ad on the UI thread of c, which must be an Activity. The flag
	 * is set before the view is posted, so a second call in between throws
	 * AFAdAlreadyDisplayedException. Any other type notifies delegates of a bad call without
	 * setting the flag.
	 */
	private void attemptModalAdDisplay(final Context c, final Ad ad, final Bitmap iconBitmap, final Bitmap screenshotBitmap, AFFlatAdType adType)
	{
		synchronized(this)
		{
    		final AFAdSDKPrivateAdDisplayEvents adDisplayEvents = this;

    		af_Log.d(CLASS_TAG,"attemptModalAdDisplay (" + adType + ")");
    		if(isModalAdDisplayingNow)
    		{
    			throw new AFAdAlreadyDisplayedException();
    		}
    		else
    		{
				af_Log.p(CLASS_TAG,"attemptModalAdDisplay: "+System.currentTimeMillis());
    			if (adType == AFFlatAdType.AFFlatAdTypeSushi)
    			{

    				isModalAdDisplayingNow = true;
    				
		            ((Activity) c).runOnUiThread(new Runnable()
		            {
		                @Override
		                public void run()
		                {
		                	FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT,Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
		                	mModalSushiView = new AFSushiView(c, ad, iconBitmap, screenshotBitmap, adDisplayEvents);
		                	((Activity) c).addContentView(mModalSushiView,params);
		                }
		            });
		            
		            handleMissedOpportunitiesWithResult(true, "attemptModalAdDisplay");

    			}	
    			else if (adType == AFFlatAdType.AFFlatAdTypeUraMaki)
    			{

    				isModalAdDisplayingNow = true;
    				
		            ((Activity) c).runOnUiThread(new Runnable()
		            {
		                @Override
		                public void run()
		                {
		                	FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT,Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
		                	mModalUraMakiView = new AFUraMakiView(c, ad, iconBitmap, screenshotBitmap, adDisplayEvents);
		                	((Activity) c).addContentView(mModalUraMakiView,params);
		                }
		            });
		            
		            handleMissedOpportunitiesWithResult(true, "attemptModalAdDisplay");

    			}	
    			else
    			{
	    			if(adEventsDelegate!=null)
	    			{
	    				adEventsDelegate.onModalAdFailedToDisplay(AFAdSDKError.AFSDKErrorCodeAdvertisingBadCall);
		    		}
	    			for (AFAdSDKEventsDelegate curDelegate : adEventsDelegateList)
	    			{
	    				curDelegate.onModalAdFailedToDisplay(AFAdSDKError.AFSDKErrorCodeAdvertisingBadCall);
	    			}
	    			if (this.jniFeaturesEnabled)
	    			{
			    		afadunitnative.onSdkEvent(7);
			    	}
    			}
    		}
		}
	}

	
	@Override
	public void requestModalAd(AFAdSDKModalType modalType, Context c)
	{
	    if (modalType == AFAdSDKModalType.AFAdSDKModalTypeSushi || modalType == AFAdSDKModalType.AFAdSDKModalTypeUraMaki)
	    {
			final AFAdRequest adRequest = new AFAdRequest(c).setFlatType(Ad.getFlatAdTypeForModalAd(modalType)).setReqStatus(AFAdRequest.AFAdSDKRequestStatus.CREATED);
		    if (!isInitialized())
		    {
				adRequestQueue.add(adRequest);
			    adRequest.setReqStatus(AFAdRequest.AFAdSDKRequestStatus.QUEUED);
				af_Log.d(CLASS_TAG, "ads not ready yet, request added to queue");
			    handleMissedOpportunitiesWithResult(false, "requestModalAd");
		    }
		    else
		    {
		    	if (areAdsLoaded)
		    	{
					af_Log.p(CLASS_TAG,"requestModalAd: "+System.currentTimeMillis());

		    		// The queue is refilled only when empty, so capping is evaluated at refill
		    		// time and later requests pop from that earlier result.
		    		if (matchingModalAds == null || matchingModalAds.isEmpty())
		    		{
		    			matchingModalAds = filterInstalledApps(applyCapping(adUnit.findMatchingAds(adRequest), adRequest.getFlatType()));
		    		}
		    		Ad ad = null;
		    		if ((matchingModalAds != null) && ! matchingModalAds.isEmpty()) {
		    			ad = matchingModalAds.remove();
		    		}
				    adRequest.setReqStatus(AFAdSDKRequestStatus.DEQUEUED);
		    		if (ad != null) {
					    synchronized(this) {

							Bitmap screenshotBitmap = null;
							Bitmap iconBitmap = null;
							
							// increment daily capping variables for ad format, app, and all-time capping for campaign ID
							mDailyCappingData.addViewForFlatAdType(Ad.getFlatAdTypeForModalAd(modalType));
							// The view is counted toward the daily and all-time caps when the ad
							// is popped, before its images are available.
							mDailyCappingData.addViewForApp(ad.getApp().getId());
							mAllTimeCappingData.addViewForCampaign(ad.getUid());
							saveCapping();
					    	
					    	try
							{
					    		int nScreenshots = ad.getApp().getScreenShotURLs().size();
								if (nScreenshots > 0)
								{
									requestAdImageBitmaps(ad,(Ad.getFlatAdTypeForModalAd(modalType) == AFFlatAdType.AFFlatAdTypeUraMaki ? m_uraMakiAdImageRequestListener : m_sushiAdImageRequestListener));
									screenshotBitmap = getAdImageBitmap(ad, ad.getApp().getScreenShotURLs().get(0));
									iconBitmap = getAdImageBitmap(ad,ad.getApp().getIconURL());
								}
							}
							catch(Exception e)
							{
							}
							
							// Without a cached screenshot the ad waits on its download and the
							// request counts as a miss, even though the listener may show it
							// shortly after.
							if (screenshotBitmap != null)
							{
						        handleMissedOpportunitiesWithResult(true, "requestModalAd");
								attemptModalAdDisplay(c, ad, iconBitmap, screenshotBitmap, Ad.getFlatAdTypeForModalAd(modalType));
							}
							else
							{
								adsWaitingOnImage.add(ad);
							    handleMissedOpportunitiesWithResult(false, "requestModalAd");
							}
					    }
		    		}
		    		adRequest.setReqStatus(AFAdSDKRequestStatus.TREATED);
		    		if (ad == null)
		    		{
		    			handleMissedOpportunitiesWithResult(false, "requestModalAd");
		    			throw new AFNoAdException();
		    		}
			    }
		    	
		    }
	    }
	    else
	    {
	    	handleMissedOpportunitiesWithResult(false, "requestModalAd");
	    	throw new AfAdRequestBadCallException();
	    }
	}
	
	@Override
	public boolean isAModalAdOfTypeAvailable(AFAdSDKModalType modalType) {
		
		boolean result = false;
		
		if (! isInitialized() || ! this.areAdsLoaded || (this.adUnit == null) ) {
			result = false;
		} else {
			
			int nAds = 0;
			AFFlatAdType flatType = Ad.getFlatAdTypeForModalAd(modalType);
			
			AFAdRequest adRequest = new AFAdRequest(mContext).setFlatType(flatType).setReqStatus(AFAdRequest.AFAdSDKRequestStatus.CREATED);
			Queue<Ad> checkedModalAds = filterInstalledApps(applyCapping(adUnit.findMatchingAds(adRequest), adRequest.getFlatType()));
    		if (checkedModalAds != null) {
    			for (Ad ad : checkedModalAds) {
    				if (ad.isAdFormatOfType(flatType)) {
						nAds++;
					}
				}
    		}
    		result = (nAds != 0);
			
		}
		
		handleMissedOpportunitiesWithResult(result, "isAModalAdOfTypeAvailable");
		return result;
	}

	// Call with "synchronized (this);" in calling code
	private void requestAssetsForInStreamAd(Ad ad) {
		// Starts the image download for an in-stream ad and moves it from the candidate queue to
		// the waiting list; the in-stream listener later delivers the assets to matching views.
		if (isInitialized() && this.areAdsLoaded && (ad != null)) {
			af_Log.d(CLASS_TAG, "fetch in-stream ad assets for app " + ad.getApp().getDisplayableTitle());
			
    		// Select the ad and remove it from the queue,
		    // begin the download of the image assets
	    	try
			{
				requestAdImageBitmaps(ad,m_inStreamAdImageRequestListener);
			}
			catch(Exception e)
			{
			}
			
			af_Log.d(CLASS_TAG, "begin downloading ad assets for app " + ad.getApp().getDisplayableTitle());
	    	
			matchingInStreamAds.remove(ad);
			adsWaitingOnImage.add(ad);
			
		}
	}
	
	@Override
	public int numberOfSashimiAdsAvailableForFormat(AFAdSDKSashimiFormat format) {
		synchronized (this) {
			int nAds = 0; 
			AFFlatAdType flatType = Ad.getFlatAdTypeForInStreamAd(format);
			if ((flatType != AFFlatAdType.AFFlatAdTypeInvalid) && adUnit != null) {
				
				if (matchingInStreamAds == null || matchingInStreamAds.isEmpty()) {
	    			af_Log.d(CLASS_TAG, "refill in-stream ads");
					matchingInStreamAds = this.adUnit.getInStreamAds();
	    		}
				Queue<Ad> cappedAds = filterInstalledApps(applyCapping(matchingInStreamAds, flatType));
				for (Ad ad : cappedAds) {
					if (ad.isAdFormatOfType(flatType)) {
						nAds++;
					}
				}
			}
			handleMissedOpportunitiesWithResult(nAds > 0,"numberOfSashimiAdsAvailableForFormat");
			return nAds;
		}
	}
	
	@Override
	public AFAdSDKSashimiView sashimiViewForFormat(AFAdSDKSashimiFormat format, AFAdSizeProvider sizeProvider, Context c) {
		synchronized (this) {
			AFFlatAdType flatType = Ad.getFlatAdTypeForInStreamAd(format);
			if ((flatType != AFFlatAdType.AFFlatAdTypeInvalid) && adUnit != null) {
				
				if (matchingInStreamAds == null || matchingInStreamAds.isEmpty()) {
	    			af_Log.d(CLASS_TAG, "refill in-stream ads");
					matchingInStreamAds = adUnit.getInStreamAds();
	    		}
				Queue<Ad> cappedAds = filterInstalledApps(applyCapping(matchingInStreamAds, flatType));
				for (Ad ad : cappedAds) {
					if (ad.isAdFormatOfType(flatType)) {
						Bitmap iconBitmap = getAdImageBitmap(ad,ad.getApp().getIconURL());
						Bitmap screenshotBitmap = getAdImageBitmap(ad,ad.getApp().getScreenShotURLs().get(0));				
						// Create the sashimi view
						AFSashimiView sashimiView = new AFSashimiView(c,ad,sizeProvider);
						// Registered before the assets arrive so the in-stream listener can find
						// the view by app ID.
						activeSashimiViews.add(sashimiView);
						
						// Set the ad data
						sashimiView.setTitleText(ad.getApp().getDisplayableTitle());
						sashimiView.setCategoryText(ad.getApp().getCategory());
						sashimiView.setTaglineText(ad.getApp().getTagline());
						// This is a hack for apps with price 0 and no price tag
						String strPrice = ad.getApp().getPrice();
						// A null price or the literal "0" is replaced by the free-price text.
						if (strPrice == null || strPrice.equalsIgnoreCase("0")) {
							strPrice = AFUtils.getFreePriceText();
						}
						sashimiView.setPriceText(strPrice);
						sashimiView.setAppDetails(ad.getApp().getId(), ad.getUid(), ad.getApp().getPkgName(), flatType, this);
						
						// increment daily capping variables for ad format, app, and all-time capping for campaign ID
						mDailyCappingData.addViewForFlatAdType(flatType);
						mDailyCappingData.addViewForApp(ad.getApp().getId());
						mAllTimeCappingData.addViewForCampaign(ad.getUid());
						saveCapping();
						
						if (iconBitmap != null && screenshotBitmap != null) {
							matchingInStreamAds.remove(ad);
							displayedInStreamAds.add(ad);
							if (flatType == AFFlatAdType.AFFlatAdTypeSashimi_gm) {
								sashimiView.onAssetsReceived(iconBitmap,null);
							} else {
								sashimiView.onAssetsReceived(iconBitmap,screenshotBitmap);
							}
							handleMissedOpportunitiesWithResult(true,"sashimiViewForFormat");
						} else {
							requestAssetsForInStreamAd(ad);
							handleMissedOpportunitiesWithResult(false,"sashimiViewForFormat");

						}
						return sashimiView;
					}
				}
			}
			return null;
		}
	}

	@Override
	public AFAdSDKSashimiView sashimiViewForSubclass(Class<?> subclass, AFAdSizeProvider sizeProvider, Context c) {
		synchronized (this) {
			try {
				Constructor<?> ctor = subclass.getConstructor(Context.class, AFAdSizeProvider.class);
				if (ctor != null) {
					if (matchingInStreamAds == null || matchingInStreamAds.isEmpty()) {
		    			af_Log.d(CLASS_TAG, "refill in-stream ads");
						matchingInStreamAds = adUnit.getInStreamAds();
		    		}
					Queue<Ad> cappedAds = filterInstalledApps(applyCapping(matchingInStreamAds, AFFlatAdType.AFFlatAdTypeSashimi_c));
					for (Ad ad : cappedAds) {
						if (ad.isAdFormatOfType(AFFlatAdType.AFFlatAdTypeSashimi_c)) {
		
		    				Bitmap iconBitmap = getAdImageBitmap(ad,ad.getApp().getIconURL());
		    				Bitmap screenshotBitmap = getAdImageBitmap(ad,ad.getApp().getScreenShotURLs().get(0));				
		    				// Create the sashimi view
		    				AFAdSDKSashimiView sashimiView = (AFAdSDKSashimiView)ctor.newInstance(c,sizeProvider);
		    				activeSashimiViews.add(sashimiView);
		    				
		    				// Set the ad data
		    				sashimiView.setTitleText(ad.getApp().getDisplayableTitle());
		    				sashimiView.setCategoryText(ad.getApp().getCategory());
		    				sashimiView.setTaglineText(ad.getApp().getTagline());
		    				// This is a hack for apps with price 0 and no price tag
		    				String strPrice = ad.getApp().getPrice();
		    				if (strPrice == null || strPrice.equalsIgnoreCase("0")) {
		    					strPrice = AFUtils.getFreePriceText();
		    				}
		    				sashimiView.setPriceText(strPrice);
		    				sashimiView.setAppDetails(ad.getApp().getId(), ad.getUid(), ad.getApp().getPkgName(), AFFlatAdType.AFFlatAdTypeSashimi_c, this);
		    				
		    				// increment daily capping variables for ad format, app, and all-time capping for campaign ID
		    				mDailyCappingData.addViewForFlatAdType(AFFlatAdType.AFFlatAdTypeSashimi_c);
		    				mDailyCappingData.addViewForApp(ad.getApp().getId());
		    				mAllTimeCappingData.addViewForCampaign(ad.getUid());
		    				saveCapping();
		    				
		    				if (iconBitmap != null && screenshotBitmap != null) {
		    					matchingInStreamAds.remove(ad);
		    					displayedInStreamAds.add(ad);
		    					sashimiView.onAssetsReceived(iconBitmap,screenshotBitmap);
		    					handleMissedOpportunitiesWithResult(true,"sashimiViewForSubclass");
		    				} else {
		    					requestAssetsForInStreamAd(ad);
		    					handleMissedOpportunitiesWithResult(false,"sashimiViewForSubclass");
		    				}
		    				return sashimiView;
		    			}
					}
					af_Log.d(CLASS_TAG, "sashimiViewForSubclass: no ad found for AFFlatAdType.AFFlatAdTypeSashimi_c");
		    	} else {
		    		af_Log.d(CLASS_TAG, "sashimiViewForSubclass: constructor not found");
		    	}
			} catch (Exception e) {
				af_Log.d(CLASS_TAG, "sashimiViewForSubclass: exception: " + e.toString());
			}
	    	return null;
		}
	}

	
	@Override
	public void releaseSashimiView(AFAdSDKSashimiView view) {
		synchronized (this) {
			try {
				if (view != null) {
					long nAppId = view.getAdAppId();
					Ad releasedAd = null;
					AFAdSDKSashimiView releasedView = null;
	
					for (AFAdSDKSashimiView checkedView : activeSashimiViews) {
						if (checkedView.getAdAppId() == nAppId) {
							releasedView = checkedView;
						}
					}
					if (releasedView != null) {
						af_Log.d(CLASS_TAG, "release view for AppID " + nAppId);
						activeSashimiViews.remove(releasedView);
					}
					
					view.trackDismissal(false);
					view.finish();
					view.internalCleanup();
		    		
					for (Ad ad : displayedInStreamAds) {
						if (ad.getApp().getId() == nAppId) {
							releasedAd = ad;
						}
					}
					if (releasedAd != null) {
						af_Log.d(CLASS_TAG, "release in-stream ad assets for AppID " + nAppId);
						displayedInStreamAds.remove(releasedAd);
						flushAdImageBitmaps(nAppId);
					}
				}
			} catch(Exception e) {
			}
		}
	}

	@Override
	public void registerContext(Context c) {
    	// Keyed by simple class name, so unRegisterContext removes whatever context of that class
    	// was registered last.
    	String contextName = c.getClass().getSimpleName();
    	m_appContexts.put(contextName, c);
	}

	@Override
	public void unRegisterContext(Context c) {
    	String contextName = c.getClass().getSimpleName();
    	m_appContexts.remove(contextName);
	}
	
	@Override
	public Context getContext(String contextClassName) {
		try {
			return m_appContexts.get(contextClassName);
		}
		catch (Exception e) {
			return null;
		}
	}

	public boolean isCappingEnabled() {
		return mIsCappingEnabled;
	}

	public void enableCapping() {
		mIsCappingEnabled = true;
	}

	public void disableCapping() {
		mIsCappingEnabled = false;
	}

	public void resetCapping() {
		// Zeroes the daily and all-time counters and persists them at once.
		mDailyCappingData.reset();
		mAllTimeCappingData.reset();
		saveCapping();
	}

	public boolean areMissedOpportunitiesEnabled() {
		return mAreMissedOpportunitiesTracked;
	}

	public void enableMissedOpportunities() {
		mAreMissedOpportunitiesTracked = true;
	}

	public void disableMissedOpportunities() {
		mAreMissedOpportunitiesTracked = false;
	}

	public void reportSDKEventToJNI(int nSdkEvent) {
		if (this.jniFeaturesEnabled) {
			afadunitnative.onSdkEvent(nSdkEvent);
		}
	}

	public void extEnableJNIFeatures() {
		af_Log.d(CLASS_TAG, "enable JNI features");
		this.jniFeaturesEnabled = true;
	}
	
	public void extSetAPIKey(String strApiKey) {
		this.setAPIKey(strApiKey);
	}
	
	public void extSetDebugModeEnabled(String strEnabled) {
		// Any value other than "0" in any case enables debug mode.
		this.setDebugModeEnabled(!strEnabled.equalsIgnoreCase("0"));
	}

	public void extPrepare() {
		this.prepare(this.mContext);
	}

	public String extGetUserValue() {
		return mExtUserValue;
	}

	public void extSetUserValue(String strUserValue) {
		mExtUserValue = strUserValue;
	}

	public Integer extAreAdsLoaded() {
		return areAdsLoaded() ? 1 : 0;
	}

	public Integer extIsModalAdDisplayingNow() {
		return isModalAdDisplayingNow() ? 1 : 0;
	}

	/**
	 * Accepts the modal type names case-insensitively; unknown names return 0.
	 */
	public Integer extIsAModalAdOfTypeAvailable(String strModalAdType) {
		synchronized(this)
		{
			if (strModalAdType.equalsIgnoreCase("AFAdSDKModalTypeSushi")) {
				return isAModalAdOfTypeAvailable(AFAdSDKModalType.AFAdSDKModalTypeSushi) ? 1 : 0;
			}
			if (strModalAdType.equalsIgnoreCase("AFAdSDKModalTypeUraMaki")) {
				return isAModalAdOfTypeAvailable(AFAdSDKModalType.AFAdSDKModalTypeUraMaki) ? 1 : 0;
			}
		}
		return 0;
	}

	/**
	 * Returns an integer status: 0 when the request went through, -2 when not initialized or no
	 * context, -3 offline, -5 no ad of that type, -6 unknown type or bad call, -7 a modal is
	 * already showing, -1 any other exception. A 0 can mean the ad is still waiting on its images.
	 */
	public Integer extRequestModalAd(String strModalAdType) {
		synchronized(this)
		{
			if (!this.isInitialized()||this.mContext==null) 
			{
				return -2;
			}
			if (!AFNetwork.checkInternetConnection(mContext)) 
			{
				return -3;
			}
	    	try
	    	{
				if (strModalAdType.equalsIgnoreCase("AFAdSDKModalTypeSushi")) {
					if (isAModalAdOfTypeAvailable(AFAdSDKModalType.AFAdSDKModalTypeSushi)) {
						requestModalAd(AFAdSDKModalType.AFAdSDKModalTypeSushi,this.mContext);
					} else {
						return -5;
					}
				} else if (strModalAdType.equalsIgnoreCase("AFAdSDKModalTypeUraMaki")) {
					if (isAModalAdOfTypeAvailable(AFAdSDKModalType.AFAdSDKModalTypeUraMaki)) {
						requestModalAd(AFAdSDKModalType.AFAdSDKModalTypeUraMaki,this.mContext);
					} else {
						return -5;
					}
				} else {
					return -6;
				}
			}
			catch(AfAdRequestBadCallException e)
			{
				return -6;
			}
			catch(AFAdAlreadyDisplayedException e)
			{
				return -7;
			}
			catch (Exception e)
			{
				return -1;
			}
		}
		return 0;
	}

    /**
     * Fetches localized call-to-action text once: it posts the device language and expects a JSON
     * object keyed by that language holding a DOWNLOAD string, which becomes the default
     * action-button text for both flag values.
     */
    public class getTextStringsTask extends AsyncTask<Object, Void, Void> {

		private Context mTextStringsContext;
    	
		public getTextStringsTask(Context c) {
			mTextStringsContext = c;
		}
    	
        @Override
        protected Void doInBackground(Object... params) {
    		try {
    			String strDeviceLang = mTextStringsContext.getResources().getConfiguration().locale.getLanguage();
    			// Falls back to the display language when the language code is null.
    			if (strDeviceLang == null)
    			{
    				strDeviceLang = mTextStringsContext.getResources().getConfiguration().locale.getDisplayLanguage();
    			}

    			List<NameValuePair> values = new ArrayList<NameValuePair>();
    			values.add(new BasicNameValuePair("lang", strDeviceLang));
    			values.add(new BasicNameValuePair("sets", "COMMON"));
    			String ret = af_Network.postRequest("http://sdk.adplatform.example/ws/generic/dictionary.php", values);
    			
    			if (ret != null) {
    				JSONObject retJSon = new JSONObject(ret);
        			if (retJSon.has(strDeviceLang)) {
        				JSONObject langJSon = retJSon.getJSONObject(strDeviceLang);
            			if (langJSon.has("DOWNLOAD")) {
            				String ctaString = langJSon.getString("DOWNLOAD");
            				Log.d(CLASS_TAG, "CTA text: " + ctaString);
            				AFUtils.setDefaultActionButtonText(ctaString, true);
                			AFUtils.setDefaultActionButtonText(ctaString, false);
            			}
        			}
    			}
    		} catch (Exception e) {
    			af_Log.e(CLASS_TAG, "exception getting text strings: " + e.toString());
    			e.printStackTrace();
    		}
    		return null;
        }
    	
    }
    
    public class sendAdEventsAsyncTask extends AsyncTask<Object, Void, Void> {

        @Override
        protected Void doInBackground(Object... params) {
        	try {
            	List<NameValuePair> values = new ArrayList<NameValuePair>();
            	
        		synchronized(DefaultAFAdSDK.this) {
        			if (mSendingEvents == null || mSendingEvents.isEmpty()) {
        				return null;
        			}
                    values = insertDeviceValues(values);                    
    	    		JSONArray eventsArray = new JSONArray();
    	    		JSONObject eventObject = null;
    	    		try {
    	    			long time = System.currentTimeMillis() / 1000;
    	    			for (TrackedEvent trackedEvent : mSendingEvents) {
		    				eventObject = new JSONObject();
		    				eventObject.put("e", trackedEvent.getEventType());
		    				eventObject.put("t", time - trackedEvent.getTimestamp());
		    				eventObject.put("ta", trackedEvent.getParameters().get("target_app_id"));
							eventObject.put("campaignid", trackedEvent.getParameters().get("campaign_id"));
							eventObject.put("fmt", trackedEvent.getParameters().get("ad_format"));
							eventsArray.put(eventObject);
    	    			}
    	    		} catch (Exception e) {
    					af_Log.e(CLASS_TAG, "exception packaging ad event: " + e.toString());    	    					
    	    		}
    	    		values.add(new BasicNameValuePair("events", eventsArray.toString()));
        		}

				af_Log.d(CLASS_TAG, "send ad events to webservice");

				String ret = af_Network.postRequest("http://eve.adplatform.example/ws/sdk/generic/v2/processevents.php",values);
				if ((ret != null) && !ret.equals("ACK")) {
					af_Log.e(CLASS_TAG, "webservice responded: " + ret);
				} 
				if ((ret != null) && ret.equals("ACK")) {
					synchronized(DefaultAFAdSDK.this) {
						mSendingEvents.clear();
						saveEvents();
	        			af_Log.d(CLASS_TAG, "ad events sent successfully");
					}
				}

				// The in-progress flag is cleared after success or failure so the next scheduled
				// publish can run.
				synchronized(DefaultAFAdSDK.this) {
    				mIsSendingEventsNow = false;
				}
					
            }
        	catch (RuntimeException e) {
        		af_Log.e(CLASS_TAG, "exception publishing ad events: " + e.toString());
            }
            
            return null;
        }

    }

    public class sendAppInstallsAsyncTask extends AsyncTask<Object, Void, Void> {

        @Override
        protected Void doInBackground(Object... params) {
        	try {
        		String url = null;
        		
        		String strDensity = "ldpi";
        		String strDeviceType = "phone";
        		
                try
                {
                	WindowManager wm = (WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE);
            		if (wm != null)
            		{
            			Display display = wm.getDefaultDisplay();
            			if (display != null)
            			{
            				// Compute screen size
            	    		DisplayMetrics dm = new DisplayMetrics();
            	    		display.getMetrics(dm);
            	    		switch(dm.densityDpi)
            	    		{
            	    			case DisplayMetrics.DENSITY_LOW:    strDensity = "ldpi"; 	break;
            	    			case DisplayMetrics.DENSITY_MEDIUM: strDensity = "mdpi"; 	break;
            	    			case DisplayMetrics.DENSITY_TV: 	strDensity = "tv"; 		break;
            	    			case DisplayMetrics.DENSITY_HIGH:   strDensity = "hdpi"; 	break;
            	    			case DisplayMetrics.DENSITY_XHIGH:  	strDensity = "xhdpi"; 	break;
            	    			case DisplayMetrics.DENSITY_400: 		strDensity = "400"; 	break;
            	    			case /* 480 */ DisplayMetrics.DENSITY_XXHIGH: 		strDensity = "xxhdpi"; 	break;
            	    			case DisplayMetrics.DENSITY_XXXHIGH:  	strDensity = "xxxhdpi"; break;
            	    		}
            	    		// Estimate device size
            	    		double x = Math.pow(dm.widthPixels/dm.xdpi,2);
            	    		double y = Math.pow(dm.heightPixels/dm.ydpi,2);
            	    		Double fInches = Math.sqrt(x+y);
            	    		if (fInches >= 6.50)
            	    		{
            	    			if (AFUtils.areLandscapeAdsAllowed())
            	    			{
            	    				strDeviceType = "tablet";
            	    			}
            	    		}
            			}
            		}
            		
                }
                catch (Exception e)
                {
                }
	    		
        		synchronized(DefaultAFAdSDK.this) {
        			if (mSendingAppInstalls == null || mSendingAppInstalls.isEmpty()) {
        				return null;
        			}
                    url = "http://installs.example/callback.php?source=appsfiresdk&auto=1&appid="+mSendingAppInstalls.get(0).getAppId()+"&"
	    	        		+"idfa="+mDeviceUUID+"&"
	    	        		+"d_n=" + strDeviceType +";"+ strDensity;   
        		}

				af_Log.e(CLASS_TAG, "send app install to webservice");

				String ret = af_Network.getRequest(url);
				if ((ret != null) && !ret.equals("OK")) {
					af_Log.e(CLASS_TAG, "webservice responded: " + ret);
				} 
				if ((ret != null) && ret.equals("OK")) {
					synchronized(DefaultAFAdSDK.this) {
						boolean bAlreadyListed = false;
						for (int i = 0; ! bAlreadyListed && i < mReportedAppInstalls.size(); i++) {
							try {
								TrackedAppInstall reportedApp = mReportedAppInstalls.get(i);
								if (reportedApp.getAppPackageName().equals(mSendingAppInstalls.get(0).getAppPackageName())) {
									bAlreadyListed = true;
								}
							} catch(Exception e) {					
							}
						}
						if (! bAlreadyListed) {
							mReportedAppInstalls.add(mSendingAppInstalls.get(0));
						}
						mSendingAppInstalls.remove(0);
						saveEvents();
						mIsSendingAppInstalls = false;
						af_Log.e(CLASS_TAG, "app installs sent successfully");
					}
				} else {
					synchronized(DefaultAFAdSDK.this) {
						mIsSendingAppInstalls = false;
						af_Log.e(CLASS_TAG, "error sending app installs, will retry");
					}
				}

            }
        	catch (RuntimeException e) {
        		af_Log.e(CLASS_TAG, "exception publishing app install: " + e.toString());
            }
            
            return null;
        }

    }

    public class sendMissedOpportunitiesAsyncTask extends AsyncTask<Object, Void, Void> {

        @Override
        protected Void doInBackground(Object... params) {
        	try {
        		synchronized(DefaultAFAdSDK.this) {
        			if ((mMissedOpportunitiesData.mSendingMissedOpportunities == null || mMissedOpportunitiesData.mSendingMissedOpportunities.isEmpty()) && ! mMissedOpportunitiesData.mGlobalMissedOpportunity) {
        				return null;
        			}
            	}
        		int serverErrCode = -1;
        		long dttl = 0;
        		long time = System.currentTimeMillis() / 1000;
        		String strParams = "";
        		synchronized(DefaultAFAdSDK.this) {
        			List<NameValuePair> values = new ArrayList<NameValuePair>();
                    values = insertDeviceValues(values);                    
                    if (mMissedOpportunitiesData.mGlobalMissedOpportunity) {
    					values.add(new BasicNameValuePair("mo","1"));
    				}
        			if (mMissedOpportunitiesData.mSendingMissedOpportunities != null) {
		        		JSONArray eventsArray = new JSONArray();
		        		JSONObject eventObject = null;
		        		try {
		        			for (TrackedEvent trackedEvent : mMissedOpportunitiesData.mSendingMissedOpportunities) {
			    				eventObject = new JSONObject();
			    				eventObject.put("e", trackedEvent.getEventType());
			    				eventObject.put("t", time - trackedEvent.getTimestamp());
			    				eventObject.put("ta", trackedEvent.getParameters().get("target_app_id"));
								// This payload uses ci for the campaign ID, while the ad events
								// payload uses campaignid.
								eventObject.put("ci", trackedEvent.getParameters().get("campaign_id"));
								eventObject.put("fmt", trackedEvent.getParameters().get("ad_format"));
								eventsArray.put(eventObject);
		        			}
		        		} catch (Exception e) {
		        			af_Log.e(CLASS_TAG, "exception packaging ad event: " + e.toString());    	    					
		        		}
		        		values.add(new BasicNameValuePair("mo_events", eventsArray.toString()));
        			}
        			try
        			{
            			for(NameValuePair value : values)
            			{
            				if (strParams.length() > 0)
            				{
            					strParams += "&";
            				}
            				strParams += value.getName() + "=" + URLEncoder.encode(value.getValue(),"UTF-8");
            			}
        			}
        			catch(Exception e)
        			{
        			}
        		}
				af_Log.e(CLASS_TAG, "send missed opportunities to webservice");
        		String requestURL = "http://eve.adplatform.example/ws/adunit/ops.php" + "?" + strParams;
        		String ret = af_Network.getRequest(requestURL);
				if (ret != null) {
					af_Log.e(CLASS_TAG, "webservice responded: " + ret);
					try {
				        JSONObject retJSon = new JSONObject(ret);
				        if (retJSon.has("error")) {
				        	serverErrCode = retJSon.getInt("error");
				        }
				        if (retJSon.has("dttl")) {
				        	dttl = retJSon.getLong("dttl");
				        }
						af_Log.d(CLASS_TAG, "webservice result: " + serverErrCode);
						if (dttl > 0) {
							af_Log.d(CLASS_TAG, "webservice missed opportunities disable ttl: " + dttl);							
						}
					} catch (JSONException ex) {
						af_Log.d(CLASS_TAG, "webservice is not sending correct JSON.");
					}			        
				}
				if (serverErrCode == 0) {
					synchronized(DefaultAFAdSDK.this) {
						if (dttl > 0) {
							mMissedOpportunitiesData.mReenableTime = time + dttl;
						}
						mMissedOpportunitiesData.mSendingMissedOpportunities.clear();
						mMissedOpportunitiesData.mGlobalMissedOpportunity = false;
						saveMissedOpportunities();
	        			af_Log.e(CLASS_TAG, "missed opportunities sent successfully");
					}
				}

				// Cleared after success or failure so publishMissedOpportunities can start the
				// next attempt.
				synchronized(DefaultAFAdSDK.this) {
    				mIsSendingMissedOpportunitiesNow = false;
				}
					
            }
        	catch (RuntimeException e) {
        		af_Log.e(CLASS_TAG, "exception publishing missed opportunities: " + e.toString());
            }
            
            return null;
        }

    }

}
