/*
 * Runs an ad SDK facade. prepare() turns on the requested features, and for monetization init()
 * resolves a device ID on a background looper thread, builds the payload URL and starts the
 * library init task; that task's success callback starts the ad unit download. onDownloadSuccess
 * parses the ad unit, tells the delegates and serves modal requests that were queued earlier. The
 * request methods pick ads through applyCapping and filterInstalledApps, count the views, and
 * display each ad once its icon and screenshot bitmaps exist. Reference-counted onStart/onStop
 * drive scheduled publishers that batch events, missed opportunities and app installs to web
 * services, with state serialized to private files under the instance monitor.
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
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.norvinex.adUnitJAR.adUnit.AFAdRequest;
import com.norvinex.adUnitJAR.adUnit.AFImageRequest;
import com.norvinex.adUnitJAR.adUnit.AFImageRequestEvents;
import com.norvinex.adUnitJAR.adUnit.Ad;
import com.norvinex.adUnitJAR.adUnit.AdUnit;
import com.norvinex.adUnitJAR.adUnit.adFormats.AdFormat;
import com.norvinex.adUnitJAR.display.AFSashimiView;
import com.norvinex.adUnitJAR.display.AFSushiView;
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
import com.norvinex.adUnitJAR.sdk.AFNativeAd;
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
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Queue;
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

/**
 * A facade class which provide way of interacting with the Norvinex ad units feature. This class make also sure that
 * you will have queuing and caching mechanisms operating behind the scene so that you don't have to bother of slow response
 * of the remote ad server and you will still be able to display ads efficiently.
 * 
 * This is a private implementation, and should not be reused by the user library, otherwise
 * headaches may occur.
 * 
 */
public class DefaultAFAdSDK implements AFAdSDK,
        AFAdSDKDownloadEvents, AFAdSDKPrivateDownloadEvents, AFAdSDKPrivateAdDisplayEvents {
	// How much time (seconds) we wait in case of several consecutive download failures
    final static private int DOWNLOAD_RETRY_INTERVAL_SECONDS = 5;
    // How much times we try to download an ad before to give up
    final static private int DOWNLOAD_MAX_FAILED_RETRIES = 10;    

    // Events are sent to the webservice every 15 seconds
    final static private int ADEVENTS_PUBLISH_INTERVAL_SECONDS = 15;
    /**
     * Upper bound on one events upload: publishEvents moves at most this many entries from
     * mPendingEvents into mSendingEvents, and only when the sending batch is empty. For example,
     * 75 pending events leave over three publish cycles as batches of 30, 30 and 15.
     */
    final static private int MAX_EVENTS_PER_PAYLOAD = 30;
    // App installs are checked every 45 seconds
    final static private int APPINSTALLS_VERIFY_INTERVAL_SECONDS = 45;
        
    // Default ad unit cache TTL
    final static private int DEFAULT_ADUNIT_TTL_SECONDS = 10;
    
    // Global missed opportunity reporting interval (in seconds)
    final static private int GLOBAL_MISSED_OPPORTUNITY_SECONDS = 10;
    /**
     * Same batching limit for granular missed opportunities: publishMissedOpportunities moves at
     * most 10 pending entries into the sending list per request. The global missed opportunity
     * flag travels alongside any batch and does not count toward this limit.
     */
    final static private int MAX_MISSED_OPPORTUNITIES_PER_PAYLOAD = 10;

    // TAG
    final static  private String CLASS_TAG = "DefaultAFAdSDK";
    
    // application context
    private Context mContext;

    // this is a list of all the possible the context of the SDK,
    // the key of the map is the name of the activity
    private Map<String, Context> m_appContexts = new HashMap<String, Context>();
    
    // adUnit token
    private String apiKey;
    // adUnit secret
    private String apiSecret;
    
    // Features to enable
    private List<AFSDKFeature> mFeatures = Arrays.asList(AFAdSDK.AFSDKFeature.AFSDKFeatureEngage,
                                                         AFAdSDK.AFSDKFeature.AFSDKFeatureMonetization);
    
    // Features enabled
    private boolean mEngagementEnabled = false;
    /**
     * prepare recomputes both feature flags from mFeatures. Monetization makes prepare call init,
     * which starts the whole ads pipeline. Engagement decides whether onStart and onStop resume
     * and pause the notifications manager.
     */
    private boolean mMonetizationEnabled = false;
    /**
     * Set by the first onStart that finds mCallers at zero, so getTextStringsTask runs once for
     * the life of this instance rather than on every resume.
     */
    private boolean mTextStringsRequested = false;
    
    // Track started/paused callers
    private int mCallers = 0;
    
    // prepare called on SDK
    private boolean isPrepared = false;
    
    // flag if the processing has been already processed
    private boolean isInitialized = false;
    /**
     * Becomes true once the init task reports either success or failure.
     * onNetworkConnectivityChange only starts a new init when this is true and isInitialized is
     * still false, so a retry never overlaps a running init task.
     */
    private boolean isLibInitCompleted = false;
    
    // True if we downloaded already the ad unit content and parsed it
    private boolean areAdsLoaded = false;
    
    // debug mode
    private boolean isDebugModeEnabled = false;
    
    // Enable/disable verbose logging
    private boolean isVerboseLoggingEnabled = false;
    
    // SDK events delegate object
    private AFAdSDKEventsDelegate adEventsDelegate;
    /**
     * Notifications always go first to the single adEventsDelegate and then to every delegate in
     * this list, in insertion order. addEventsDelegate ignores an object that is already listed.
     */
    private ArrayList<AFAdSDKEventsDelegate> adEventsDelegateList = new ArrayList<AFAdSDKEventsDelegate>();
    
    // adUnit instance
    private AdUnit adUnit;
    
    // adUnit request queue (used when ads are not available at the moment the SDK was called)
    private Queue<AFAdRequest> adRequestQueue = new ConcurrentLinkedQueue<AFAdRequest>();

    // adUnit matching ads, we use a Queue because retrieval MUST be FIFO compliant
    private Queue<Ad> matchingModalAds = new ConcurrentLinkedQueue<Ad>();
    /**
     * In-stream candidates. They are refilled from adUnit.getInStreamAds whenever the queue is
     * empty or null. An ad leaves the queue when its view gets cached assets or when it moves to
     * adsWaitingOnImage, and it comes back here if its image download fails.
     */
    private Queue<Ad> matchingInStreamAds = new ConcurrentLinkedQueue<Ad>();
    /**
     * Native candidates in ad unit order. getCappedNativeAds refills the queue only when it is
     * empty, and nativeAd removes each ad it serves, so successive calls rotate through the native
     * ads.
     */
    private Queue<Ad> matchingNativeAds = new ConcurrentLinkedQueue<Ad>();
    
    // modal ads are stored in an ordered queue
    private Queue<Ad> modalAds;
    
    // in-stream ads are stored in an ordered queue
    private Queue<Ad> inStreamAds;
    
    // array of ads for which we require images right now
    private Map<String, AFImageRequest> imageRequests = new HashMap<String, AFImageRequest>();
    /**
     * Ads chosen for display whose bitmaps are still downloading. The image listeners find them by
     * app ID. While this list is non-empty, processPendingAdRequestsInQueue pops no further modal
     * ad, and flushAdImageBitmaps keeps the images of any app listed here.
     */
    private List<Ad> adsWaitingOnImage = new ArrayList<Ad>();
    /**
     * In-stream ads whose assets reached a view. releaseSashimiView removes an entry by app ID and
     * only then lets flushAdImageBitmaps release that app's images.
     */
    private List<Ad> displayedInStreamAds = new ArrayList<Ad>();
    /**
     * Sashimi views handed to the host. They are matched by getAdAppId, both to deliver
     * late-arriving bitmaps and to keep the images they show from being flushed.
     */
    private List<AFAdSDKSashimiView> activeSashimiViews = new ArrayList<AFAdSDKSashimiView>();
    
    // download variables
    private String downloadURL;
    /**
     * Consecutive download failures. onDownloadFailure increments the count, and it drops back to
     * zero only after a later download parses into a non-null ad unit. onDownloadFailure compares
     * it with DOWNLOAD_MAX_FAILED_RETRIES.
     */
    private int nAdDownloadFailedTries;

    // For storing device's UUID
	private String mDeviceUUID = "";
	/**
	 * Opaque value for language bindings. It is stored by extSetUserValue and returned by
	 * extGetUserValue, and nothing else in this class reads it.
	 */
	private String mExtUserValue = "";

    // For holding previous and current values of TTL, so that we know whether to re-download or not
    private long previousDownloadInterval = DEFAULT_ADUNIT_TTL_SECONDS;
    /**
     * setAdUnit shifts the current TTL into previousDownloadInterval and then takes the new ad
     * unit's TTL. For example, downloads carrying TTLs of 10 and then 30 leave previous at 10 and
     * current at 30.
     */
    private long currentDownloadInterval = DEFAULT_ADUNIT_TTL_SECONDS;
    // For remembering when we last started an asset download
    private long lastDownloadStartTime;
    
    // displaying now a modal ad?
    private boolean isModalAdDisplayingNow = false;
    
    /**
     * Modal view created on the UI thread by attemptModalAdDisplay. onStop pauses it and onStart
     * resumes it. If a modal ad is still flagged as displaying when onStart runs, onStart first
     * dismisses this view with onAdDismissed(false).
     */
    private AFSushiView mModalSushiView = null;
    
    // in-stream ads available?
    private boolean areInStreamAdsAvailable = false;
    
    // events
    private List<TrackedEvent> mPendingEvents = new ArrayList<TrackedEvent>();
    /**
     * Batch currently being uploaded. It is refilled from mPendingEvents only when empty and
     * cleared only after the server answers ACK, so a failed batch is resent unchanged on the next
     * cycle. Both lists are persisted together in events.ser.
     */
    private List<TrackedEvent> mSendingEvents = new ArrayList<TrackedEvent>();
    /**
     * Set before sendAdEventsAsyncTask starts and cleared by that task, so publishEvents never
     * starts a second upload while one is in flight.
     */
    private boolean mIsSendingEventsNow = false;
    /**
     * Apps passed to trackAppInstall that are not yet confirmed installed. verifyAppInstalls moves
     * an entry out once its package appears among the launcher activities.
     */
    private List<TrackedAppInstall> mPendingAppInstalls = new ArrayList<TrackedAppInstall>();
    /**
     * Install waiting to be reported. verifyAppInstalls stops scanning as soon as it adds one
     * entry, and sendAppInstallsAsyncTask reports only the entry at index 0, so each cycle handles
     * one app.
     */
    private List<TrackedAppInstall> mSendingAppInstalls = new ArrayList<TrackedAppInstall>();
    /**
     * Packages the server has acknowledged with OK. trackAppInstall and verifyAppInstalls check
     * this list by package name so that the same app is not reported again, and it survives
     * restarts through trkapps.ser.
     */
    private List<TrackedAppInstall> mReportedAppInstalls = new ArrayList<TrackedAppInstall>();
    /**
     * Guard for a single install upload at a time. It is set before sendAppInstallsAsyncTask runs
     * and cleared by that task on any reply.
     */
    private boolean mIsSendingAppInstalls = false;
    /**
     * Created on each onStart from zero callers and shut down by onStop. It runs publishEvents and
     * then publishMissedOpportunities every 15 seconds, with the first run at once.
     */
    private ScheduledExecutorService mEventsPublisher;
    /**
     * Same lifecycle as mEventsPublisher. It runs verifyAppInstalls immediately and then every 45
     * seconds while the SDK is started.
     */
    private ScheduledExecutorService mAppInstallsVerifier;
    
    // whether capping and filtering of installed apps are applied
    private boolean mIsCappingEnabled = true;
    
    // whether to track missed opportunities
    private boolean mAreMissedOpportunitiesTracked = true;
    
    // whether the global missed opportunity has been reported already for this session
    private boolean mGlobalMissedOpportunityReported = false;
    /**
     * onStop sets this when it cancels a pending global missed opportunity timer, so the next
     * onStart schedules a fresh timer with the full 10 second delay instead of losing the pending
     * report.
     */
    private boolean mGlobalMissedOpportunityTimerSuspended = false;
    
    // timer to report global missed opportunity
    private java.util.Timer mGlobalMissedOpportunityTimer;
        
    // capping data
    private DailyCappingData mDailyCappingData = new DailyCappingData();
    /**
     * All-time view counts per campaign, checked against the server's all-time limits. The daily
     * data holds per-format and per-app counts. saveCapping writes both objects in this order to
     * capping.ser, and loadCapping reads them back in the same order.
     */
    private AllTimeCappingData mAllTimeCappingData = new AllTimeCappingData();
    
    // missed opportunities data
    private MissedOpportunitiesData mMissedOpportunitiesData = new MissedOpportunitiesData();
    /**
     * Guard so that publishMissedOpportunities never starts a second
     * sendMissedOpportunitiesAsyncTask while one is running. The task itself clears it.
     */
    private boolean  mIsSendingMissedOpportunitiesNow = false;
    
    /**
     * Default constructor, logs the SDK version
     */
    public DefaultAFAdSDK() {
        // Only logs. No context, feature or network state is set up here, so prepare must be
        // called with a context, or setAppContext then extPrepare, before ads can load.
        af_Log.v(CLASS_TAG, "SDK version "+getSDKVersion()+" build "+getSDKBuild());
    }
    
    /**
     * @return the adUnit
     */
    public synchronized AdUnit getAdUnit() {
        // Null until the first successful download has been parsed. It can also become null again
        // if a later parse returns null.
        return adUnit;
    }

    /**
     * @param adUnit the adUnit to set
     */
    private synchronized AFAdSDK setAdUnit(AdUnit adUnit) {
        // Stores whatever the parser returned. When it is null, the flags and TTLs keep their
        // previous values.
        this.adUnit = adUnit;

        if (adUnit != null) {
            // check if we have ads data
            List<Ad> ads = adUnit.getAds();

            // if we have ads is good
            if (ads != null) {
                af_Log.d(CLASS_TAG,
                         String.format(AFAdSDKMsgs.AFSDKGenericVarValueAsString.getDescription(),
                                       "downloadJSonStr",
                                       AFUtils.asJSonStr(adUnit)));

                int nAds = adUnit.getAds().size();

                af_Log.d(CLASS_TAG,
                         String.format(AFAdSDKMsgs.AFSDKMsgNumberOfAds.getDescription(),
                                       nAds));

                // areAdsLoaded only becomes true when the list holds at least one ad. An empty
                // list leaves the flag as it was, while a null list clears it below.
                if (nAds > 0) {
                    areAdsLoaded = true;

                    if (adEventsDelegate != null) {
                        adEventsDelegate.onAdsLoaded();
                    }
                    
                    for (AFAdSDKEventsDelegate curDelegate : adEventsDelegateList) {
                        curDelegate.onAdsLoaded();
                    }

					// Event code 1 is forwarded right after the onAdsLoaded notifications.
					if (jniFeaturesEnabled) {
                        afadunitnative.onSdkEvent(1);
                    }
                }
            }
            else {
                areAdsLoaded = false;
                af_Log.d(CLASS_TAG, AFAdSDKMsgs.AFSDKMsgJSONParseResultedInNullObject.getDescription());
            }

            // The TTL shift happens for every non-null ad unit, whatever its ad count.
            previousDownloadInterval = currentDownloadInterval;
            currentDownloadInterval = adUnit.getTtl();
        }

        return this;
    }

    /*
     * Returns the device ID in use
     */
    public String getDeviceID()
    {
    	// Empty until init's background thread stores either the advertising ID or the fallback
    	// from getDeviceUUID.
    	return mDeviceUUID;
    }
    
    /**
     * @return the adUnit Token
     */
    @Override
    public String getAPIKey() {
        return apiKey;
    }
    
    /**
     * @param a new adUnit Token
     */
    @Override
    public AFAdSDK setAPIKey(String apiKey) {
        this.apiKey = apiKey;
        return this;
    }

    /**
     * Set adUnit secret
     */
    @Override
    public AFAdSDK setAPISecret(String apiSecret) {
    	this.apiSecret = apiSecret;
    	return this;
    }
    
    @Override
    public String getAPISecret() {
    	return apiSecret;
    }
    
    /**
     * @return is a debug mode enabled?
     */
    @Override
    public boolean isDebugModeEnabled() {
        return isDebugModeEnabled;
    }

    /**
     * @param Sets the debug mode
     */
    @Override
    public AFAdSDK setDebugModeEnabled(boolean use) {
        // Debug mode also turns off capping together with installed-app filtering, turns off
        // missed opportunity tracking, and forces verbose logging on. This overrides any earlier
        // setVerboseLoggingEnabled call.
        synchronized(this) {
            boolean bWasEnabled = isDebugModeEnabled;
            
            isDebugModeEnabled = use;
            mIsCappingEnabled = !isDebugModeEnabled;
            mAreMissedOpportunitiesTracked = !isDebugModeEnabled;
            af_Log.m_logDebugMessages = isVerboseLoggingEnabled = isDebugModeEnabled;
            
            // Mode changed after ads were loaded: reset the SDK and prepare it again
            if (bWasEnabled != isDebugModeEnabled && isPrepared && areAdsLoaded) {
                // prepare is handed the context already held, because the reset below clears no
                // context.
                Context c = mContext;
                
                af_Log.d(CLASS_TAG, "reset SDK, debug mode enabled: " + isDebugModeEnabled);
                
                // Clearing isPrepared lets prepare run again. New empty queues drop the requests
                // and matches that were chosen under the old mode's capping rules.
                isPrepared = false;
                isInitialized = false;
                isLibInitCompleted = false;
                areAdsLoaded = false;
                adRequestQueue = new ConcurrentLinkedQueue<AFAdRequest>();
                matchingModalAds = new ConcurrentLinkedQueue<Ad>();
                matchingInStreamAds = new ConcurrentLinkedQueue<Ad>();
                matchingNativeAds = new ConcurrentLinkedQueue<Ad>();
                
                // prepare reruns feature setup and, with monetization, init. init reloads
                // persisted state, rebuilds the URL so its debug parameter reflects the new mode,
                // and downloads again.
                prepare(c);
            }
        }
        return this;
    }

    /**
     * Set verbose logging enabled/disabled.  Default is to MATCH debug mode
     */
    @Override
    public AFAdSDK setVerboseLoggingEnabled(boolean use) {
    	// A later setDebugModeEnabled call overwrites this choice with the debug flag.
    	isVerboseLoggingEnabled = use;
    	af_Log.m_logDebugMessages = use;
    	return this;
    }
	
    @Override
    public boolean isVerboseLoggingEnabled() {
    	return isVerboseLoggingEnabled;
    }
    
    @Override
    public AFAdSDK setFeatures(List<AFSDKFeature> features) {
        // Takes effect only on the next prepare that runs, because prepare reads the list once,
        // while isPrepared is false.
        mFeatures = features;
        
        return this;
    }
    
    /**
     * @return the adUnit events delegate object registered from outside.
     */
    @Override
    public AFAdSDKEventsDelegate getEventsDelegate() {
        return adEventsDelegate;
    }

    /**
     * @param adUnit events delegate object to register.
     */
    @Override
    public AFAdSDK setEventsDelegate(AFAdSDKEventsDelegate adEventsDelegate) {
        this.adEventsDelegate = adEventsDelegate;
        return this;
    }
    
    /**
     * @return the adUnit events delegate object list registered from outside.
     */
    public List<AFAdSDKEventsDelegate> getEventsDelegateList()
    {
    	return adEventsDelegateList;
    }
    
    @Override
    public AFAdSDK addEventsDelegate(AFAdSDKEventsDelegate adEventsDelegate)
    {
    	try
		{
			// The contains check makes repeated registration of the same delegate a no-op. Any
			// exception from the list is ignored.
			if(! adEventsDelegateList.contains(adEventsDelegate))
			{
				adEventsDelegateList.add(adEventsDelegate);
			}
		}
		catch (Exception e)
		{
		}
    	return this;
    }
    
    @Override
    public void removeEventsDelegate(AFAdSDKEventsDelegate adEventsDelegate)
    {
    	try
		{
			if(adEventsDelegateList.contains(adEventsDelegate))
			{
				adEventsDelegateList.remove(adEventsDelegate);
			}
		}
		catch (Exception e)
		{
		}
    }
    
    @Override
    public String getSDKVersion() {
        return "2.1.4";
    }

    public String getSDKBuild() {
        return "5415361";
    }

    @Override
    public boolean isInitialized() {
        return isInitialized;
    }

    /**
     * Set the processing flag
     */
    private void setInitialized() {
        // Called from onLibInitTaskSuccess under the monitor. The flag is set before the callbacks
        // so that delegates already see isInitialized as true. Event code 2 follows them.
        isInitialized = true;
        
        // send message to delegate if available
        if (adEventsDelegate != null) {
            adEventsDelegate.onAdUnitInitialized();
        }
		
		for(AFAdSDKEventsDelegate curDelegate : adEventsDelegateList)
		{
			curDelegate.onAdUnitInitialized();
		}
		
		if (jniFeaturesEnabled) {
            afadunitnative.onSdkEvent(2);
        }
    }

    /**
     * Get the device UUID
     * 
     * @return String representation of the current device ID
     */
    private String getDeviceUUID() {
        // Fallback identity. A UUID stored in preferences wins. Otherwise a name-based UUID is
        // derived from ANDROID_ID, so the same ANDROID_ID always yields the same UUID, or a random
        // one is used. The result is stored so that later calls return the same value.
        final String PREFS_FILE = "kanji_device_id";
        final String PREFS_DEVICE_ID = "device_id_str";

        UUID uuid;
        SharedPreferences prefs;
        String id;

        prefs = mContext.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);

        id = prefs.getString(PREFS_DEVICE_ID, null);

        // First, try loading our own last set device ID
        uuid = UUID.randomUUID();

        if (id != null) {
            af_Log.v(CLASS_TAG, "Device ID: read from preferences");
            uuid = UUID.fromString(id);
        }
        else {
            // Second, try loading Android ID
            String androidId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);

            af_Log.v(CLASS_TAG, "Device ID: ANDROID_ID="+androidId);

            // 9774d56d682e549c is a known broken ANDROID_ID value, don't use it
            if (androidId != null && !"9774d56d682e549c".equals(androidId)) {
                af_Log.v(CLASS_TAG, "Device ID: use ANDROID_ID");
                // Android ID isn't use as is, but a UUID is generated out of it instead
                try {
                    uuid = UUID.nameUUIDFromBytes(androidId.getBytes("utf8"));
                }
                catch (UnsupportedEncodingException e) { }
            }
            else {
                // We need something to use as device ID, a random ID is better than the same one for every device
                af_Log.v(CLASS_TAG, "Device ID: use random number");
            }

            // We store the found device ID for future use
            prefs.edit().putString(PREFS_DEVICE_ID, uuid.toString()).commit();
        }

        return uuid.toString();
    }

    /**
     * Generate the url to call to download the ads payload
     * 
     * @return
     */
    public String generateURL() {
        // Defaults stand whenever a lookup fails. All probing sits in one try block, so an
        // exception midway keeps the defaults for every value not yet read.
        String strDeviceLang = "";
        String strDensity = "ldpi";
        String strDeviceType = "phone";
        String strOperatorName = "";
        String strNetworkType = "";
        String strNetworkSubType = "";
        String strNetworkIsRoaming = "0";

        try {
            strDeviceLang = mContext.getResources().getConfiguration().locale.getLanguage();

            WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);

            if (wm != null) {
                Display display = wm.getDefaultDisplay();

                if (display != null) {
                    DisplayMetrics dm = new DisplayMetrics();
                    display.getMetrics(dm);

					// Density buckets map to labels. A density value not listed keeps the ldpi
					// default.
					switch (dm.densityDpi) {
						case DisplayMetrics.DENSITY_LOW:
							strDensity = "ldpi";
						break;
						case DisplayMetrics.DENSITY_MEDIUM:
							strDensity = "mdpi";
						break;
						case DisplayMetrics.DENSITY_TV:
							strDensity = "tv";
						break;
						case DisplayMetrics.DENSITY_HIGH:
							strDensity = "hdpi";
						break;
						case DisplayMetrics.DENSITY_XHIGH:
							strDensity = "xhdpi";
						break;
						case DisplayMetrics.DENSITY_400:
							strDensity = "400";
						break;
						case DisplayMetrics.DENSITY_XXHIGH:
							strDensity = "xxhdpi";
						break;
						case DisplayMetrics.DENSITY_XXXHIGH:
							strDensity = "xxxhdpi";
						break;
					}

                    // Screen diagonal in inches. For example, 1200x1920 pixels at 213 dpi gives
                    // about 5.63 and 9.01 inches, sqrt(31.7+81.2) is about 10.6, and the device is
                    // a tablet if landscape ads are allowed. 1080x1920 at 440 dpi gives about 5.0
                    // and stays a phone.
                    double x = Math.pow(dm.widthPixels / dm.xdpi, 2);
                    double y = Math.pow(dm.heightPixels / dm.ydpi, 2);
                    Double fInches = Math.sqrt(x + y);
                    if (fInches >= 6.5 &&       // tablet only
							AFUtils.areLandscapeAdsAllowed()) {  // only if tablets are supported
                        strDeviceType = "tablet";
                    }
                }
            }

            final ConnectivityManager connectivityManager;
            connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

            // When no network is connected, type and subtype stay empty and roaming stays "0".
            // Within each pass below, a later array entry overrides an earlier one.
            NetworkInfo[] networkInfo = connectivityManager.getAllNetworkInfo();

            // Compute the network name, the last one found wins (wifi/wimax over mobile over bluetooth)
            for (int i = 0; i < networkInfo.length; i++) {
                if ((networkInfo[i].getType() == ConnectivityManager.TYPE_BLUETOOTH) &&
                        networkInfo[i].isConnected()) {
                    strNetworkType = networkInfo[i].getTypeName();
                    strNetworkSubType = networkInfo[i].getSubtypeName();
                    strNetworkIsRoaming = networkInfo[i].isRoaming() ? "1" : "0";
                }
            }

            for (int i = 0; i < networkInfo.length; i++) {
                int nType = networkInfo[i].getType();

                if ((nType == ConnectivityManager.TYPE_MOBILE ||
                        nType == ConnectivityManager.TYPE_MOBILE_DUN ||
                        nType == ConnectivityManager.TYPE_MOBILE_HIPRI ||
                        nType == ConnectivityManager.TYPE_MOBILE_MMS ||
                        nType == ConnectivityManager.TYPE_MOBILE_SUPL) &&
                        networkInfo[i].isConnected()) {
                    strNetworkType = networkInfo[i].getTypeName();
                    strNetworkSubType = networkInfo[i].getSubtypeName();
                    strNetworkIsRoaming = networkInfo[i].isRoaming() ? "1" : "0";
                }
            }
            for (int i = 0; i < networkInfo.length; i++) {
                int nType = networkInfo[i].getType();
                if ((nType == ConnectivityManager.TYPE_WIFI ||
                        nType == ConnectivityManager.TYPE_WIMAX) &&
                        networkInfo[i].isConnected()) {
                    strNetworkType = networkInfo[i].getTypeName();
                    strNetworkSubType = networkInfo[i].getSubtypeName();
                    strNetworkIsRoaming = networkInfo[i].isRoaming() ? "1" : "0";
                }

            }
            // The operator name has its own try block so that a telephony failure does not discard
            // the network data already gathered.
            try {
                TelephonyManager telephonyManager = ((TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE));
                strOperatorName = telephonyManager.getNetworkOperatorName();
            }
            catch (Exception e) { }
        }
        catch (Exception e) { }

        // AFURL.getInstance returns a shared builder whose placeholders are filled here. The
        // adunit and app version parameters are fixed strings rather than values read from the
        // device.
        AFURL afUrl = AFURL.getInstance();
        afUrl.replaceParam("[SDK_TOKEN]", getAPIKey());
        afUrl.replaceParam("[SDK_VERSION]", getSDKVersion());
        afUrl.replaceParam("[ADUNIT_VERSION]", "1.0");
        afUrl.replaceParam("[ADUNIT_DEBUG]", isDebugModeEnabled() ? "1" : "0");
        afUrl.replaceParam("[APP_VERSION]", "2.0");

        afUrl.replaceParam("[DEVICE_LANG]", strDeviceLang);
        afUrl.replaceParam("[DEVICE_DATE]", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()));
        afUrl.replaceParam("[DEVICE_BRAND]", android.os.Build.MANUFACTURER);
        afUrl.replaceParam("[DEVICE_ID_MODEL]", android.os.Build.MODEL);
        afUrl.replaceParam("[DEVICE_SCREEN_DENSITY]", strDensity);
        afUrl.replaceParam("[DEVICE_TYPE]", strDeviceType);
        
        // mDeviceUUID must already be set, which is why init's thread resolves the device ID
        // before calling generateURL.
        afUrl.replaceParam("[DEVICE_ID]", mDeviceUUID);
        afUrl.replaceParam("[DEVICE_ID_IS_ADVERTISER_ID]", "0");        

        afUrl.replaceParam("[DEVICE_OS]", android.os.Build.VERSION.RELEASE);
        afUrl.replaceParam("[NETWORK_PROVIDER]", strOperatorName);
        afUrl.replaceParam("[NETWORK_TYPE]", strNetworkType);
        afUrl.replaceParam("[NEWORK_SUBTYPE]", strNetworkSubType);
        afUrl.replaceParam("[NETWORK_IS_ROAMING]", strNetworkIsRoaming);

        return afUrl.generateURL();
    }
    
    /**
     * Initialize
     */
    private void init(Context c) {
        // Set app context as the passed one
        mContext = c;
        // Captured so that the anonymous Runnable can pass this instance to LibInitAsyncTask as
        // its callback target.
        final DefaultAFAdSDK sdk = this;
        
        // Load pending events and app installs
        loadEvents();
        
        // Load capping state, if available
        loadCapping();
        
        // Load missed opportunities state, if available
        loadMissedOpportunities();

        // Network and identifier work runs off the caller's thread. Looper.prepare gives the
        // thread a message queue before the task starts, and Looper.loop then keeps the thread
        // running.
        new Thread(new Runnable() {
            public void run() {
                Looper.prepare();
                
                // Get device UUID
                try {
                    // Any exception from the advertising ID lookup falls back to the identifier
                    // from preferences or ANDROID_ID.
                    af_AdvertisingIdClient.AdInfo adInfo = af_AdvertisingIdClient.getAdvertisingIdInfo(mContext);
                    mDeviceUUID = adInfo.getId();
                }
                catch (Exception e) {
                    af_Log.v(CLASS_TAG, "Exception using af_AdvertisingIdClient: " + e.toString());
                    mDeviceUUID = getDeviceUUID();
                }

                // compute the download URL
                downloadURL = generateURL();
                
                af_Log.d(CLASS_TAG, AFAdSDKMsgs.AFSDKMsgInitializingAdUnitLib.getDescription() + " from " + downloadURL);

                // LibInitAsyncTask reports back through onLibInitTaskSuccess or
                // onLibInitTaskFailure on sdk, and success leads on to the ad unit download.
                new AFNetwork.LibInitAsyncTask(sdk, mContext).execute(new String[] { downloadURL,
                });
                
                Looper.loop();
            }}).start();
    }
    
    /**
     * Start the SDK
     */
    @Override
    public void onStart(Context context) {
        // Reference counted. Only the call that finds mCallers at zero starts services, and each
        // onStart must be paired with one onStop. With two activities started, mCallers is 2, and
        // stopping one of them leaves the publishers running.
        synchronized(this) {
            if (mCallers == 0) {
                af_Log.d(CLASS_TAG, "start");

                if (context != null) {
                    // The application context is passed on, not the caller's context.
                    AFNetwork.onStart(context.getApplicationContext(), this);
                }
                
                // Resume notifications if displaying notifications
                if (mEngagementEnabled) {
                    af_NotificationsManager.resume(context);
                }
                
                // A modal ad still flagged as displaying when the SDK restarts is dismissed here.
                if (this.isModalAdDisplayingNow()) {
                    mModalSushiView.onAdDismissed(false);
                }
                
                // Start events publisher
                mEventsPublisher = Executors.newSingleThreadScheduledExecutor();
                mEventsPublisher.scheduleAtFixedRate(new Runnable() {
                    public void run() {
                        publishEvents();
                        publishMissedOpportunities();
                    }
                },
                0, ADEVENTS_PUBLISH_INTERVAL_SECONDS, TimeUnit.SECONDS);
                
                // Start app installs verifier
                mAppInstallsVerifier = Executors.newSingleThreadScheduledExecutor();
                mAppInstallsVerifier.scheduleAtFixedRate(new Runnable() {
                    public void run() {
                        verifyAppInstalls();
                    }
                },
                0, APPINSTALLS_VERIFY_INTERVAL_SECONDS, TimeUnit.SECONDS);
                
                // Same for global missed opportunity timer
                if (mGlobalMissedOpportunityTimerSuspended) {
                    mGlobalMissedOpportunityTimerSuspended = false;
                    
                    if (mGlobalMissedOpportunityTimer != null) {
                        mGlobalMissedOpportunityTimer.cancel();
                    }
                    
                    af_Log.d(CLASS_TAG, "resume global missed opportunity timer");
                    
                    mGlobalMissedOpportunityTimer = new java.util.Timer();
                    // The suspended global report is rescheduled with the full delay, not with the
                    // time that was left.
                    mGlobalMissedOpportunityTimer.schedule(new GlobalMissedOpportunityTimerTask(),
                                                           GLOBAL_MISSED_OPPORTUNITY_SECONDS*1000);
                }
                
                // Resume sushi, banners and interstitials
                if (mModalSushiView != null) {
                    mModalSushiView.resume();
                }
	
                // Mediation interstitials and banners are resumed alongside the sushi view,
                // mirroring the pause calls in onStop.
                AFMedInterstitial.resume();
                AFMedBannerView.resume();
                
                // Download text strings
                if (!mTextStringsRequested) {
                    mTextStringsRequested = true;
                    // Launched once, on the first start. The task fetches a localized
                    // call-to-action text and hands it to AFUtils.
                    new getTextStringsTask(context).execute();
                }
            }
            
            // Increment counter
            mCallers += 1;
        }
    }
    
    /**
     * Stop the SDK
     */
    @Override
    public void onStop() {
        synchronized(this) {
            // Extra onStop calls cannot push the count below zero.
            if (mCallers > 0) {
                mCallers -= 1;
            }
            
            // Cleanup when no other instance is running
            if (mCallers == 0) {
                af_Log.d(CLASS_TAG, "stop");
                
                // Shutdown app installs verifier
                if (mAppInstallsVerifier != null) {
                    // shutdown stops future scheduled runs. The final publishEvents and
                    // publishMissedOpportunities calls below still launch uploads of whatever is
                    // queued.
                    mAppInstallsVerifier.shutdown();
                    mAppInstallsVerifier = null;
                }
                
                // Shutdown publishers
                if (mEventsPublisher != null) {
                    mEventsPublisher.shutdown();
                    mEventsPublisher = null;
                }
                
                // Send pending events
                publishEvents();
                publishMissedOpportunities();
                
                AFMedBannerView.pause();
                AFMedInterstitial.pause();
                
                AFNetwork.onStop();
                
                // Suspend sushi and global missed opportunity timer
                synchronized(this) {
                    if (mModalSushiView != null) {
                        mModalSushiView.pause();
                    }
                    
                    if (mGlobalMissedOpportunityTimer != null) {
                        mGlobalMissedOpportunityTimer.cancel();
                        mGlobalMissedOpportunityTimer = null;
                        mGlobalMissedOpportunityTimerSuspended = true;
                        
                        af_Log.d(CLASS_TAG, "suspend global missed opportunity timer");
                    }
                    
                    // Cleared so that the next session can report its own global missed
                    // opportunity.
                    mGlobalMissedOpportunityReported = false;
                }
                
                // Suspend notifications if displaying notifications
                if (mEngagementEnabled) {
                    af_NotificationsManager.pause();
                }
            }
        }
    }

    @Override
    public void onLibInitTaskFailure(Exception ex) {
        synchronized(this) {
            // Marking init as completed lets onNetworkConnectivityChange start a new init later.
            // The error is logged only when there is no connection, with the retry interval, the
            // maximum and the remaining attempts filled into the message.
            isLibInitCompleted = true;
        }
        
        // just check internet...
        if (!AFNetwork.checkInternetConnection(mContext)) {
            String msg =
                AFAdSDKMsgs.AFSDKMsgExceptionDuringDownload.getDescription() +
                ex.getMessage() +
                "," +
                AFAdSDKMsgs.AFSDKMsgNoURLReachability.getDescription();

            af_Log.e(CLASS_TAG,
                     String.format(msg,
                                   DOWNLOAD_RETRY_INTERVAL_SECONDS,
                                   DOWNLOAD_MAX_FAILED_RETRIES,
                                   DOWNLOAD_MAX_FAILED_RETRIES - nAdDownloadFailedTries));
            
        }
    }

    /**
     * Callback for lib init
     */
    @Override
    public void onLibInitTaskSuccess() {
        synchronized(this) {
            // Initialization state is set before downloading. tryAdUnitDownload throws
            // AFNoInternetException when offline; that is logged here, and because adUnit stays
            // null the next connectivity change retries the download.
            setInitialized();
            isLibInitCompleted = true;
        }

        af_Log.i(CLASS_TAG, "adUnitLibInit Success");
        
        try {
            tryAdUnitDownload();
        }
        catch(Exception e) {
            af_Log.i(CLASS_TAG, "Exception downloading the ads payload: " + e.toString());
        }
    }
    
    /**
     * Network connectivity
     */
    @Override
    public void onNetworkConnectivityChange(boolean bConnected) {
        af_Log.d(CLASS_TAG, "network connectivity now available: " + bConnected);
        synchronized(this) {
            // Either init failed and is started again, or init succeeded but no ad unit was parsed
            // yet and only the download is retried. Nothing happens while init is still running or
            // once an ad unit exists.
            if (!isInitialized() &&
                isLibInitCompleted && bConnected) {
                af_Log.d(CLASS_TAG, "try initializing again");

                // init reloads events, capping and missed opportunity data from the files,
                // replacing the in-memory copies.
                init(mContext);
            }
            else if (isInitialized() && isLibInitCompleted && adUnit == null && bConnected) {
                af_Log.d(CLASS_TAG, "try downloading ad unit again");

                try {
                    tryAdUnitDownload();
                }
                catch(Exception e) {
                    af_Log.i(CLASS_TAG, "Exception downloading the ads payload: " + e.toString());
                }
            }
        }
    }
    
    @Override
    public AFAdSDK setAppContext(Context c) {
        af_Log.d(CLASS_TAG, "setAppContext");
        // The ext methods rely on this context, including extPrepare and extRequestModalAd.
        mContext = c;
        return this;
    }

    /**
     * Enable the requested features and start their initialization
     */
    @Override
    public void prepare(Context c) {
        // Runs once. Only setDebugModeEnabled clears isPrepared, after a mode change made when ads
        // were already loaded.
        if (! isPrepared) {
            isPrepared = true;
            
            // Reset flags
            mEngagementEnabled = false;
            mMonetizationEnabled = false;
            
            for (AFSDKFeature feature : mFeatures) {
                switch (feature) {
                case AFSDKFeatureEngage:
                    af_Log.d(CLASS_TAG, "engagement features enabled");
                    mEngagementEnabled = true;
                    break;
                    
                case AFSDKFeatureMonetization:
                    af_Log.d(CLASS_TAG, "monetization features enabled");
                    mMonetizationEnabled = true;
                    break;
                    
                default:
                    break;
                }
            }

            // With engagement on, delegates hear onEngageSDKInitialized only when the
            // notifications manager reports sdkOK, while event code 3 is forwarded either way.
            if (mEngagementEnabled) {
                // Initialize notifications
                af_NotificationsManager.init(c, this.getAPIKey(), mEngagementEnabled);
                if (af_NotificationsManager.sdkOK()) {
                    if (adEventsDelegate != null) {
                        adEventsDelegate.onEngageSDKInitialized();
                    }
                    
                    for(AFAdSDKEventsDelegate curDelegate : adEventsDelegateList)
                    {
                        curDelegate.onEngageSDKInitialized();
                    }
                }
                
                if (jniFeaturesEnabled) {
                    afadunitnative.onSdkEvent(3);
                }
            } else {
                // Send device data on install if engagement features not used
                af_NotificationsManager.sendDeviceDataOnInstall(c, this.getAPIKey());
            }
            
            // init runs only for monetization, so without it no device ID, URL or ads are ever
            // loaded.
            if (mMonetizationEnabled) {
                init(c);
            }
        }
    }
    
    /**
     * Try to download from server
     */
    private void tryAdUnitDownload() {
        // Needs downloadURL from init. The start time is recorded before the connectivity check,
        // and offline the method throws AFNoInternetException for its caller to handle.
        af_Log.i(CLASS_TAG, String.format(AFAdSDKMsgs.AFSDKMsgTryingAdUnitDownload.getDescription()));
        
        lastDownloadStartTime = System.currentTimeMillis();
        
        if (AFNetwork.checkInternetConnection(mContext)) {
            new AFNetwork.DownloadAdsAsyncTask(this).execute(new String[] { downloadURL });
        }
        else {
            throw new AFNoInternetException();
        }
    }
    
    /*
     * For given ad, get image bitmaps from AFImageRequest or start a new one
     */
    private void requestAdImageBitmaps(Ad forAd, AFImageRequestEvents listener) {
    	
    	// One AFImageRequest per app, keyed by the app ID as a decimal string; app 42 uses key
    	// "42". A new request downloads the first screenshot and the icon. A running request gains
    	// the listener. A completed request is left as is, so its bitmaps can be read straight
    	// away.
    	AFImageRequest imageReq = imageRequests.get(Long.valueOf(forAd.getApp().getId()).toString());
        if (imageReq == null) {
        	imageReq = new AFImageRequest(mContext, forAd.getApp().getId());
        	imageReq.addListener(listener);
        	
        	// Screenshot or icon may be missing, ignore failures to add them
        	try {
        		imageReq.addImageForDownload(forAd.getApp().getScreenShotURLs().get(0));
        	}
        	catch (Exception e) { }
        	try {
        		imageReq.addImageForDownload(forAd.getApp().getIconURL());
        	}
        	catch (Exception e) { }
        	// Stored in the map so that later calls, the listeners and flushAdImageBitmaps find
        	// this request by app ID.
        	imageRequests.put(Long.valueOf(forAd.getApp().getId()).toString(), imageReq);
        	imageReq.download();
        }
        else if (!imageReq.isCompleted()) {
            imageReq.addListener(listener);
        }
    }

    // Return the downloaded, cached image (from earlier call to requestAdImageBitmaps(ad))
    private Bitmap getAdImageBitmap(Ad ad, String imageUrl) {
        // Returns null when no request exists for the app. Otherwise it returns whatever the
        // request holds for that URL.
        AFImageRequest imageReq = imageRequests.get(Long.valueOf(ad.getApp().getId()).toString());
        if (imageReq != null) {
            return imageReq.getImageBitmapForUrl(imageUrl);
        }
        else {
            return null;
        }
    }
    
    // Flush image request
    private void flushAdImageBitmaps(long nAppId) {
        // Only a completed request is released, and only when no ad waiting on images, no active
        // sashimi view and no displayed in-stream ad still refers to the app ID. Otherwise the
        // bitmaps stay cached for reuse.
        String strAppIdKey = Long.valueOf(nAppId).toString();
        AFImageRequest imageReq = imageRequests.get(strAppIdKey);
        
        if (imageReq != null && imageReq.isCompleted()) {
            int i;
            boolean bImagesInUse = false;
            
            int nAdsToCheck = adsWaitingOnImage.size();
            for (i = 0 ; !bImagesInUse && i < nAdsToCheck ; i++) {
                Ad checkedAd = adsWaitingOnImage.get(i);
                
                if (checkedAd.getApp().getId() == nAppId) {
                    bImagesInUse = true;
                }
            }
            
            nAdsToCheck = activeSashimiViews.size();
            for (i = 0 ; !bImagesInUse && i < nAdsToCheck ; i++) {
                AFAdSDKSashimiView checkedView = activeSashimiViews.get(i);
                
                if (checkedView.getAdAppId() == nAppId) {
                    bImagesInUse = true;
                }
            }
            
            nAdsToCheck = displayedInStreamAds.size();
            for (i = 0 ; !bImagesInUse && i < nAdsToCheck ; i++) {
                Ad checkedAd = displayedInStreamAds.get(i);
                
                if (checkedAd.getApp().getId() == nAppId) {
                    bImagesInUse = true;
                }
            }
            
            if (!bImagesInUse) {
                imageRequests.remove(strAppIdKey);
                imageReq.finish();
            }
        }
    }
    
    /**
     * Call back for AdUnit payload download success
     */
    @Override
    public void onDownloadSuccess(String jSonStr) {
        af_Log.d(CLASS_TAG, jSonStr);

        try {
            // ask the adUnit object to parse the incoming string as a JSon object
            setAdUnit(AdUnit.parseFromJSon(jSonStr));
            
            // now copy this queue in the corresponding typed collection
            modalAds = adUnit.getModalAds();
            if (modalAds.size() > 0) {
                if (adEventsDelegate != null) {
                    adEventsDelegate.onModalAdAvailable();
                }
                
                for(AFAdSDKEventsDelegate curDelegate : adEventsDelegateList)
                {
                    curDelegate.onModalAdAvailable();
                }
            }
            
            if (modalAds.size() > 0)
            {
            	if (jniFeaturesEnabled) {
                    afadunitnative.onSdkEvent(4);
                }
            }
            
            // same for in-stream ads
            inStreamAds = adUnit.getInStreamAds();
            if (inStreamAds.size() > 0) {
                af_Log.d(CLASS_TAG, inStreamAds.size() + " in-stream ads received in ad unit");
            }
            
            // This notification fires at most once per instance, because the flag is never cleared
            // in this class.
            if (! areInStreamAdsAvailable && inStreamAds.size() > 0) {
                areInStreamAdsAvailable = true;
                
                // send message to delegate if available
                if (adEventsDelegate != null) {
                    adEventsDelegate.onInStreamAdAvailable();
                }
                
                for(AFAdSDKEventsDelegate curDelegate : adEventsDelegateList)
                {
                    curDelegate.onInStreamAdAvailable();
                }
            }
            
            // same for native ads
            if (getNativeAds().size() > 0) {
                if (adEventsDelegate != null) {
                    adEventsDelegate.onNativeAdAvailable();
                }
                
                for(AFAdSDKEventsDelegate curDelegate : adEventsDelegateList)
                {
                    curDelegate.onNativeAdAvailable();
                }
            }
            
            af_Log.d(CLASS_TAG, "Examining adRequestQueue to process pending ad requests..");
            // Once we know the requested asset is now available,
            // we inspect the pending ad requests queue
            int nPendingAdRequests = adRequestQueue.size();
            if (!adRequestQueue.isEmpty()) {
                af_Log.d(CLASS_TAG, "Processing " + nPendingAdRequests + " pending ad requests...");
                int nAdsRdy = this.processPendingAdRequestsInQueue(); // returns # modal ads enqueued
                af_Log.i(CLASS_TAG, nAdsRdy + " ads appended to matchingModalAds queue as results of processing " + nPendingAdRequests + " pending ad requests.");
            } else {
                af_Log.d(CLASS_TAG, "adRequestQueue has no pending ad requests..");
            }
        } catch(Exception e) {
            // exception parsing Adunit
            e.printStackTrace();
        }

        // if previously failed...
        if (nAdDownloadFailedTries > 0) {
            // if we know that the ad unit was parsed
            if (adUnit != null) {
                // reset failed retries
                nAdDownloadFailedTries = 0;
            }
        }
    }
    
    /**
     * Callback for AdUnit payload download failure
     */
    @Override
    public void onDownloadFailure(int httpErrorCode) {
        // Every failure counts, but the message is logged only when the device is offline.
        nAdDownloadFailedTries++;
        
        // Just check internet...
        if (!AFNetwork.checkInternetConnection(mContext)) {
            String msg =
                AFAdSDKMsgs.AFSDKMsgDownloadFailed.getDescription() +
                "Reason httpErrorCode:" + httpErrorCode +","+
                AFAdSDKMsgs.AFSDKMsgNoURLReachability.getDescription();
            af_Log.i(CLASS_TAG,
                     String.format(msg,
                                   DOWNLOAD_RETRY_INTERVAL_SECONDS,
                                   DOWNLOAD_MAX_FAILED_RETRIES,
                                   DOWNLOAD_MAX_FAILED_RETRIES - nAdDownloadFailedTries));
        }

        // Failures 1 through 10 clear areAdsLoaded, so requestModalAd queues its requests until a
        // later download succeeds. The 11th consecutive failure throws
        // AFAdMaxDownloadRetriesExceedException back to the calling download code.
        if ((areAdsLoaded && nAdDownloadFailedTries == 1) ||
                nAdDownloadFailedTries <= DOWNLOAD_MAX_FAILED_RETRIES) {
            areAdsLoaded = false;
        }
        else {
            af_Log.i(CLASS_TAG,
                     String.format(AFAdSDKMsgs.AFSDKMsgMaxDownloadFailedTriesExcceded.getDescription(),
                                   DOWNLOAD_MAX_FAILED_RETRIES));
            
            // throw exception and period
            throw(new AFAdMaxDownloadRetriesExceedException());
        }
    }

    /**
     * Callback for AdUnit payload download exception
     */
    @Override
    public void onDownloadException(Exception someDownloadRelatedException) {
        // The exception is logged, and the finally block counts it as a failure with code 0.
        // Exceptions therefore share the retry limit, and the max-retries exception can propagate
        // out of this method.
        try {
            af_Log.e(CLASS_TAG,
                     AFAdSDKMsgs.AFSDKMsgExceptionDuringDownload.getDescription() +
                     someDownloadRelatedException.getMessage());
            someDownloadRelatedException.printStackTrace();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
        	onDownloadFailure(0);
        }
    }

    /**
     * Callback for AfdUnit payload download cancelled
     */
    @Override
    public void onDownloadCancelled() {
        // throw period and exception
        throw(new AFAdDownloadCancelledException());
    }
    
    @Override
    public void onDownloadTaskEnd(int httpRetCode) {
    }
    
    /**
     * @return the areAdsLoaded info
     */
    @Override
    public boolean areAdsLoaded() {
        return areAdsLoaded;
    }

    /**
     * Cancel pending ad request from queue
     * 
     * @return
     */
    @Override
    public boolean cancelAllPendingAdRequests(AFAdSDKModalType modalType) {
        // Drops every queued modal request and reports one cancellation to the delegates, plus
        // event code 6. An empty queue makes remove() throw, which becomes a false return.
        try {
            // Remove the first pending request from queue, then the others
            AFAdRequest adRequest = adRequestQueue.remove(); // if empty it will throw the NoSuchElementException
            adRequestQueue.clear();

            af_Log.i(CLASS_TAG,
                     String.format(AFAdSDKMsgs.AFSDKMsgAdRequestRemovedFromQueue.getDescription(),
                                   adRequest.getFlatType().name()));
            
            // Send message to delegate if available
            AFAdSDKError errCode = AFAdSDKError.AFSDKErrorCodeAdvertisingCanceledByDeveloper;
            if (adEventsDelegate != null) {
                adEventsDelegate.onModalAdFailedToDisplay(errCode);
            }
            
            for(AFAdSDKEventsDelegate curDelegate : adEventsDelegateList)
            {
                curDelegate.onModalAdFailedToDisplay(errCode);
            }
            
            if (jniFeaturesEnabled) {
                afadunitnative.onSdkEvent(6);
            }

            return true;
        }
        catch (NoSuchElementException e) {
            af_Log.i(CLASS_TAG,
                     String.format(AFAdSDKMsgs.AFSDKMsgRemoveFromEmptyAdRequestQueue.getDescription()));

            return false;
        }
    }

    /**
     * @return is a modal ad showing right now?
     */
    @Override
    public boolean isModalAdDisplayingNow() {
        synchronized (this) {
            return(isModalAdDisplayingNow);
        }
    }
    
    /**
     * Apply capping to ad queue
     */
    private Queue<Ad> applyCapping(Queue<Ad> ads, Ad.AFFlatAdType forType) {
        // Only the sushi, ura-maki and three sashimi types map to a server format key; any other
        // type, native included, is returned uncapped. A format without its own limit falls back
        // to 4 views per campaign, so 3 campaigns give 12. A limit of zero or below returns the
        // queue unchanged.
        if (ads == null) {
            af_Log.d(CLASS_TAG, "applyCapping: null ad queue");
            return null;
        }
        if (mIsCappingEnabled) {
            String strFormat = "";
            
            if (forType == Ad.AFFlatAdType.AFFlatAdTypeSushi) {
                strFormat = "modal";
            }
            else if (forType == Ad.AFFlatAdType.AFFlatAdTypeUraMaki) {
                strFormat = "modal_um";
            }
            else if (forType == Ad.AFFlatAdType.AFFlatAdTypeSashimi_gm) {
                strFormat = "ssm_gm";
            }
            else if (forType == Ad.AFFlatAdType.AFFlatAdTypeSashimi_ge) {
                strFormat = "ssm_ge";
            }
            else if (forType == Ad.AFFlatAdType.AFFlatAdTypeSashimi_c) {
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
                        // No capping for this format, default to 4 views per campaign
                        af_Log.d(CLASS_TAG, "no capping defined for type " + forType + ", use default: " + (adUnit.getCapping().getCampaigns().size() * 4));
                        
                        nDailyCapping = adUnit.getCapping().getCampaigns().size() * 4;
                    }
                    
                    if (nDailyCapping > 0) {
                        // Counting starts at today's recorded views and grows with each ad kept,
                        // so the result never pushes the format past its cap. With a cap of 12 and
                        // 10 views so far, only 2 more ads are kept, and later ones become
                        // format-cap missed opportunities.
                        long nViewsForFormat = mDailyCappingData.getViewsForFlatAdType(forType);
                        Queue<Ad> cappedAds = new ConcurrentLinkedQueue<Ad>();
                        
                        af_Log.d(CLASS_TAG, "capping for type " + forType +": " + nDailyCapping);
                        
                        // Ads of other types are left out of the returned queue without a missed
                        // opportunity being recorded.
                        for (Ad ad : ads) {
                            if (ad.isAdFormatOfType(forType)) {
                                AFAdSDKMissedOpportunity moType = AFAdSDKMissedOpportunity.AFAdSDKMissedOpportunityNone;
                                
                                if (nViewsForFormat < nDailyCapping) {
                                    long nCampaignId = ad.getUid();
                                    // An app daily limit of 0 means no app limit. The campaign
                                    // all-time limit defaults to 6 when the campaign is absent or
                                    // the lookup fails. The long IDs are narrowed with intValue to
                                    // match the server maps' Integer keys.
                                    long nDailyMaxForApp = 0;
                                    long nCurViewsForApp = mDailyCappingData.getViewsForApp(ad.getApp().getId());
                                    long nCurViewsForCampaign = mAllTimeCappingData.getViewsForCampaign(nCampaignId);
                                    int nAllTimeMaxForCampaign = 6;
                                    
                                    try {
                                        Integer nAppId = Long.valueOf(ad.getApp().getId()).intValue();
                                        if (adUnit.getCapping().getApps().containsKey(nAppId)) {
                                            nDailyMaxForApp = adUnit.getCapping().getApps().get(nAppId).getDaily();
                                        }
                                    }
                                    catch (Exception e) {
                                    }
                                    
                                    try {
                                        Integer nCampaignKey = Long.valueOf(nCampaignId).intValue();
                                        if (adUnit.getCapping().getCampaigns().containsKey(nCampaignKey)) {
                                            nAllTimeMaxForCampaign = adUnit.getCapping().getCampaigns().get(nCampaignKey).getAlltime();
                                        }
                                    }
                                    catch (Exception e) {
                                        nAllTimeMaxForCampaign = 6;
                                    }
                                    
                                    // The app limit is checked before the campaign limit. An app
                                    // with limit 3 and 3 views is skipped as app-capped; a
                                    // campaign with 6 of 6 views is skipped as campaign-capped.
                                    if (nDailyMaxForApp > 0 && (nCurViewsForApp >= nDailyMaxForApp)) {
                                        af_Log.d(CLASS_TAG, "reached daily capping for app " + ad.getApp().getId());
                                        
                                        moType = AFAdSDKMissedOpportunity.AFAdSDKMissedOpportunityCappingViewsAppidGlobal;
                                    }
                                    else if (nAllTimeMaxForCampaign > 0 && nCurViewsForCampaign >= nAllTimeMaxForCampaign) {
                                        af_Log.d(CLASS_TAG, "reached all-time capping for campaign ID " + nCampaignId);
                                        
                                        moType = AFAdSDKMissedOpportunity.AFAdSDKMissedOpportunityCappingViewsCampaignidGlobal;
                                    }
                                    else {
                                        cappedAds.add(ad);
                                        nViewsForFormat++;
                                    }
                                }
                                else {
                                    moType = AFAdSDKMissedOpportunity.AFAdSDKMissedOpportunityCappingViewsFormatGlobal;
                                }
                                
                                // Each skipped ad is reported with target app, campaign and
                                // format. addMissedOpportunityForType then drops repeats of the
                                // same type for a campaign.
                                if (moType != AFAdSDKMissedOpportunity.AFAdSDKMissedOpportunityNone) {
                                    // Track missed opportunity for this ad
                                    Map<String, String> params = new HashMap<String, String>();
                                    params.put("target_app_id", Long.valueOf(ad.getApp().getId()).toString());
                                    params.put("campaign_id", Long.valueOf(ad.getUid()).toString());
                                    params.put("ad_format", Integer.valueOf(AFUtils.getEventAdFormat(forType)).toString());
                                    
                                    addMissedOpportunityForType(moType, params);
                                }
                            }
                        }
                        
                        af_Log.d(CLASS_TAG, "capping enabled, return " + cappedAds.size() + "/" + ads.size() + " ads");
                        
                        return cappedAds;
                    }
                }
                catch (Exception e) {
                    af_Log.d(CLASS_TAG, "exception getting capping data");
                }
            }
        }
        
        af_Log.d(CLASS_TAG, "capping disabled, return " + ads.size() + " ads");
        return ads;
    }
    
    /**
     * Don't serve ads for already installed apps
     */
    private Queue<Ad> filterInstalledApps(Queue<Ad> ads) {
        // Gated by the same flag as capping. The installed set is the packages with a launcher
        // activity, so an installed app without one is not filtered out. A new queue is returned,
        // and the input is left untouched.
        if (ads == null) {
            af_Log.d(CLASS_TAG, "filterInstalledApps: null ad queue");
            return null;
        }
        if (mIsCappingEnabled) {
            Queue<Ad> filteredAds = new ConcurrentLinkedQueue<Ad>();
            HashMap<String, Integer> appsMap = new HashMap<String, Integer>();
            
            // Build a map of enabled apps package names for fast matching
            Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
            mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            
            final List<ResolveInfo> appsList = mContext.getPackageManager().queryIntentActivities(mainIntent, 0);
            
            for (int i = 0 ; i < appsList.size() ; i++) {
                appsMap.put(appsList.get(i).activityInfo.applicationInfo.packageName, 1);
            }
            
            for (Ad ad : ads) {
                if (! appsMap.containsKey(ad.getApp().getPkgName())) {
                    filteredAds.add(ad);
                }
                else {
                    af_Log.d(CLASS_TAG,
                             "filter ad for already installed app " +
                             ad.getApp().getId() +
                             ", package is " +
                             ad.getApp().getPkgName());
                }
            }
            
            af_Log.d(CLASS_TAG, "filtering enabled, return " + filteredAds.size() + "/" + ads.size() + " ads");
            
            return filteredAds;
        }
        
        af_Log.d(CLASS_TAG, "filtering disabled, return " + ads.size() + " ads");
        return ads;
    }
    
    /**
     * Process the events in the Queue..
     * 
     * @return the number of modal adds ready to be displayed as of the
     *         processed ad requests in the Queue.
     */
    private int processPendingAdRequestsInQueue() {
        // Drains the request queue in FIFO order, appending each request's capped and filtered
        // matches to matchingModalAds. The return value counts the ads appended, not the ads
        // shown: two requests matching 3 ads each return 6, though at most one display starts.
        AFAdRequest adReq = null;
        Queue<Ad> adMatches;
        af_Log.d(CLASS_TAG,
                 "About to process " + adRequestQueue.size() +
                 " ad requests.");

        int countNAdsReady = 0;
        
        int nAdRequests = 0;
        while (!adRequestQueue.isEmpty()) {
            adReq = adRequestQueue.remove();
            adReq.setReqStatus(AFAdRequest.AFAdSDKRequestStatus.DEQUEUED);
            af_Log.d(CLASS_TAG,
                     "Treating pending ad request " + (nAdRequests + 1) +
                     " from queue and finding matching ads of type " +
                     adReq.getFlatType().name());

            // adUnit is non-null here because this runs from onDownloadSuccess after a successful
            // parse.
            adMatches = adUnit.findMatchingAds(adReq); // finds a set of ads for the request type
            
            // Apply capping and filtering before storing!
            adMatches = filterInstalledApps(applyCapping(adMatches, adReq.getFlatType()));
            
            if (adMatches != null) {
                af_Log.d(CLASS_TAG,"Found adMatches hashset of size=" + adMatches.size());
                
                for (Ad ad : adMatches) {
                    af_Log.d(CLASS_TAG, "Adding matching ad to matching ads queue " + ad.toString());
                    matchingModalAds.add(ad);
                    countNAdsReady++;
                }
            }

            nAdRequests++;
            
            adReq.setReqStatus(AFAdRequest.AFAdSDKRequestStatus.DEQUEUED);
            
            synchronized(this) {
                // Must no be showing a modal ad right now, image downloads should be done and queue should not be empty
                if (!isModalAdDisplayingNow && adsWaitingOnImage.isEmpty() && !matchingModalAds.isEmpty()) {
                   	Ad ad = matchingModalAds.remove(); // eject 1st
                    Bitmap screenshotBitmap = null;
                    Bitmap iconBitmap = null;
                    
                    // Views are counted and persisted when the ad is picked, before its images are
                    // ready.
                    mDailyCappingData.addViewForFlatAdType(adReq.getFlatType());
                    mDailyCappingData.addViewForApp(ad.getApp().getId());
                    mAllTimeCappingData.addViewForCampaign(ad.getUid());
                    
                    saveCapping();
                    
                    try {
                    	int nScreenshots = ad.getApp().getScreenShotURLs().size();
                    	
                    	if (nScreenshots > 0) {
                    		requestAdImageBitmaps(ad, m_modalAdImageRequestListener);
                    		screenshotBitmap = getAdImageBitmap(ad, ad.getApp().getScreenShotURLs().get(0));
                    		iconBitmap = getAdImageBitmap(ad, ad.getApp().getIconURL());
                    	}
                    }
                    catch (Exception e) { }
                    
                    // Bitmaps cached by an earlier download are shown at once. Otherwise the ad
                    // waits, and m_modalAdImageRequestListener displays it when the download
                    // finishes.
                    if (screenshotBitmap != null) {
                        handleMissedOpportunitiesWithResult(true, "processPendingAdRequestsInQueue");
                        attemptModalAdDisplay(mContext, ad, iconBitmap, screenshotBitmap);
                    }
                    else {
                        adsWaitingOnImage.add(ad);
                    }
                }
            }
            
            adReq.setReqStatus(AFAdRequest.AFAdSDKRequestStatus.TREATED);
        }// end of while
        
        return countNAdsReady;
    }

    /**
     * Manage missed opportunity logic
     */
    private void handleMissedOpportunitiesWithResult(boolean hasAdToDisplay, String callSite) {
        // Success cancels any pending global report. A miss schedules a report 10 seconds later
        // unless one was already made this session, and each new miss restarts the delay. Misses
        // at 0 and 8 seconds with no success report at 18 seconds.
        synchronized(this) {
            if (! mAreMissedOpportunitiesTracked) {
                return;
            }
            
            if (hasAdToDisplay) {
                af_Log.d(CLASS_TAG, callSite + ": global ad opportunity successful");
                
                if (mGlobalMissedOpportunityTimer != null) {
                    // We had an ad available before missed opportunity is reported, cancel pending task
                    mGlobalMissedOpportunityTimer.cancel();
                    mGlobalMissedOpportunityTimer = null;
                    
                    af_Log.d(CLASS_TAG, "  cancel reporting global missed opportunity");
                }
            }
            else {
                af_Log.d(CLASS_TAG, callSite + ": global ad opportunity missed");
                
                if (mGlobalMissedOpportunityReported) {
                    af_Log.d(CLASS_TAG, "  already reported for this session");
                }
                else {
                    // We don't have an ad available, setup a timer to report missed opportunity if none become available for a while,
                    // in order to let other queued asset downloads complete before to do so in case they're queued
                    af_Log.d(CLASS_TAG, "  schedule reporting");
                    
                    if (mGlobalMissedOpportunityTimer != null) {
                        mGlobalMissedOpportunityTimer.cancel();
                    }
                    
                    mGlobalMissedOpportunityTimer = new java.util.Timer();
                    mGlobalMissedOpportunityTimer.schedule(new GlobalMissedOpportunityTimerTask(),
                                                           GLOBAL_MISSED_OPPORTUNITY_SECONDS*1000);
                }
            }
        }
    }
    
    // Timer task to report global missed opportunity
    class GlobalMissedOpportunityTimerTask extends TimerTask {
        @Override
        public void run() {
            // The timer cancels itself and clears the field before flagging, so
            // handleMissedOpportunitiesWithResult sees no pending timer afterwards.
            if (mGlobalMissedOpportunityTimer != null) {
                mGlobalMissedOpportunityTimer.cancel();
                mGlobalMissedOpportunityTimer = null;
            }
            
            addGlobalMissedOpportunity();
        }
    }
    
    // Flag global missed opportunity event (called by timer task)
    public void addGlobalMissedOpportunity() {
        // Flags at most once per session, since onStop resets mGlobalMissedOpportunityReported.
        // The persisted flag is sent as mo=1 by sendMissedOpportunitiesAsyncTask.
        synchronized(this) {
            if (!mGlobalMissedOpportunityReported) {
                af_Log.d(CLASS_TAG, "flag global missed opportunity");
                
                mGlobalMissedOpportunityReported = true;
                mMissedOpportunitiesData.mGlobalMissedOpportunity = true;
                
                saveMissedOpportunities();
            }
        }
    }
    
    /**
     * Flag granular event
     */
    public void addMissedOpportunityForType(AFAdSDKMissedOpportunity type, Map<String, String> params) {
        synchronized(this) {
            af_Log.d(CLASS_TAG, "granular missed opportunity, type: " + type + ", params: " + params);
            
            // Server-imposed pause, in epoch seconds. After a reply with dttl 3600 at time T,
            // reports are dropped until T+3600, and the first call after that clears the pause and
            // persists the change.
            if (mMissedOpportunitiesData.mReenableTime != 0) {
                long time = System.currentTimeMillis()/1000;
                
                if (time < mMissedOpportunitiesData.mReenableTime) {
                    af_Log.d(CLASS_TAG, "  reporting disabled by server for " + (mMissedOpportunitiesData.mReenableTime - time) + " seconds");
                    
                    return;
                }
                
                mMissedOpportunitiesData.mReenableTime = 0;
                saveMissedOpportunities();
                
                af_Log.d(CLASS_TAG, "  reporting re-enabled");
            }
            
            // A campaign_id is required because duplicate suppression below is keyed on it.
            if (params == null || params.get("campaign_id") == null) {
                af_Log.d(CLASS_TAG, "  missing campaign_id, not reporting");
                
                return;
            }
            
            // Only the last type per campaign is remembered, and the map is persisted with the
            // data. For campaign 7, app-cap, then campaign-cap, then app-cap are all enqueued,
            // while two app-cap reports in a row enqueue one.
            if (mMissedOpportunitiesData.mLastTypeForCampaign.containsKey(params.get("campaign_id")) &&
                (mMissedOpportunitiesData.mLastTypeForCampaign.get(params.get("campaign_id")) == type)) {
                af_Log.d(CLASS_TAG, "  already reported for campaign_id " + params.get("campaign_id") + " and type " + type.toString());
                return;
            }
            
            mMissedOpportunitiesData.mLastTypeForCampaign.put(params.get("campaign_id"), type);
            
            af_Log.d(CLASS_TAG, "  enqueue for reporting");
            
            mMissedOpportunitiesData.mPendingMissedOpportunities.add(new TrackedEvent(type.value(), params));
            saveMissedOpportunities();
        }
    }
    
    /**
     * Load stored missed opportunitites data on start
     */
    private void loadMissedOpportunities() {
        // A missing file is the normal first-run case and keeps the default object. check() runs
        // on the loaded data before use.
        synchronized(this) {
            af_Log.d(CLASS_TAG, "reload missed opportunities data");
            
            if (mContext != null) {
                try (FileInputStream fis = mContext.openFileInput("missedop.ser")) {
                    ObjectInputStream ois = new ObjectInputStream(fis);
    
                    mMissedOpportunitiesData = (MissedOpportunitiesData) ois.readObject();
                    
                    ois.close();
                    
                    mMissedOpportunitiesData.check();
                    
                    af_Log.d(CLASS_TAG, "reloaded missed opportunities data");
                }
                catch(FileNotFoundException e) {
                    af_Log.d(CLASS_TAG, "no missed opportunities data stored");
                }
                catch(Exception e) {
                    af_Log.d(CLASS_TAG, "exception loading missed opportunities data: " + e.toString());
                    e.printStackTrace();
                }
            }
            else {
                af_Log.d(CLASS_TAG, "context is null, not reloading events and app installs");
            }
        }
    }
    
    /**
     * Save missed opportunitites data
     */
    private void saveMissedOpportunities() {
        synchronized(this) {
            if (mContext != null) {
                // Rewrites the whole file on every change, so a restart resumes with the last
                // saved pending list, sending list, flags and pause time.
                try (FileOutputStream fos = mContext.openFileOutput("missedop.ser", Context.MODE_PRIVATE)) {
                    ObjectOutputStream oos = new ObjectOutputStream(fos);
                    
                    // Serialize
                    oos.writeObject(mMissedOpportunitiesData);
                    
                    oos.close();
                    
                    af_Log.d(CLASS_TAG, "saved missed opportunities data");
                }
                catch(Exception e) {
                    af_Log.d(CLASS_TAG, "exception saving missed opportunities data: " + e.toString());
                    e.printStackTrace();
                }
            }
        }
    }
    
    /**
     * Publish missed opportunities to webservice
     */
    private void publishMissedOpportunities() {
        synchronized(this) {
            if (mContext != null && AFNetwork.checkInternetConnection(mContext) && !mIsSendingMissedOpportunitiesNow) {
                // The sending list is refilled only when empty, so an unacknowledged batch is
                // resent as is.
                if (mMissedOpportunitiesData.mSendingMissedOpportunities.isEmpty()) {
                    int i;
                    
                    for (i = 0 ; !mMissedOpportunitiesData.mPendingMissedOpportunities.isEmpty() && i < MAX_MISSED_OPPORTUNITIES_PER_PAYLOAD ; i++) {
                        TrackedEvent ev = mMissedOpportunitiesData.mPendingMissedOpportunities.get(0);
                        mMissedOpportunitiesData.mPendingMissedOpportunities.remove(0);
                        mMissedOpportunitiesData.mSendingMissedOpportunities.add(ev);
                    }
                }
                
                // A request also goes out when only the global flag is set, with no granular
                // events queued.
                if (!mMissedOpportunitiesData.mSendingMissedOpportunities.isEmpty() || mMissedOpportunitiesData.mGlobalMissedOpportunity) {
                    saveMissedOpportunities();
                    
                    af_Log.d(CLASS_TAG, "start task to send missed opportunities");
                    
                    mIsSendingMissedOpportunitiesNow = true;
                    new sendMissedOpportunitiesAsyncTask().execute();
                }
            }
        }
    }
    
    /**
     * Track event on webservice
     */
    @Override
    public void trackEvent(int nEventType, Map<String, String> parameters) {
        af_Log.d(CLASS_TAG, "track event "+nEventType+", parameters: "+parameters);
        
        synchronized(this) {
            // Saved at once, so the event survives a process death before the next publish cycle.
            mPendingEvents.add(new TrackedEvent(nEventType, parameters));
            saveEvents();
        }
    }

    /**
     * Track reported app install to avoid unnecessary requests
     * This call is just an hint, because real check is done by testing if local apps are already installed
     */
	public void trackAppInstall(long appId, String appPackageName) {
		af_Log.d(CLASS_TAG, "track install of "+appPackageName);
		
		synchronized(this) {
			// Only mReportedAppInstalls is consulted; a package the server already acknowledged is
			// not queued again.
			boolean bAlreadyReported = false;
			
			for (int i = 0 ; i < mReportedAppInstalls.size() ; i++) {
				try {
					TrackedAppInstall reportedApp = mReportedAppInstalls.get(i);
					
					if (reportedApp.getAppPackageName().equals(appPackageName)) {
						bAlreadyReported = true;
					}
				}
				catch (Exception e) { }
			}
			
			if (! bAlreadyReported) {
				mPendingAppInstalls.add(new TrackedAppInstall(appId, appPackageName));
				saveEvents();
			}
			else {
				af_Log.d(CLASS_TAG, "app "+appPackageName+" already reported as installed");
			}
		}
	}
	
    /**
     * Load stored events and tracked app installs on start
     */
    private void loadEvents() {
        // Each file replaces the in-memory lists only as far as reading succeeds. The readObject
        // order must match the writeObject order in saveEvents.
        synchronized(this) {
            af_Log.d(CLASS_TAG, "reload pending events and app installs");
            
            if (mContext != null) {
                try (FileInputStream fis = mContext.openFileInput("events.ser")) {
                    ObjectInputStream ois = new ObjectInputStream(fis);
    
                    mPendingEvents = (List<TrackedEvent>) ois.readObject();
                    mSendingEvents = (List<TrackedEvent>) ois.readObject();
                    
                    ois.close();
                }
                catch(FileNotFoundException e) {
                    af_Log.d(CLASS_TAG, "no events stored");
                }
                catch(Exception e) {
                    af_Log.d(CLASS_TAG, "exception loading events: " + e.toString());
                    e.printStackTrace();
                }
                
                try (FileInputStream fis = mContext.openFileInput("trkapps.ser")) {
                    ObjectInputStream ois = new ObjectInputStream(fis);
    
                    mPendingAppInstalls = (List<TrackedAppInstall>) ois.readObject();
                    mSendingAppInstalls = (List<TrackedAppInstall>) ois.readObject();
                    mReportedAppInstalls = (List<TrackedAppInstall>) ois.readObject();
                    
                    ois.close();
                }
                catch(FileNotFoundException e) {
                    af_Log.d(CLASS_TAG, "no tracked apps stored");
                }
                catch(Exception e) {
                    af_Log.d(CLASS_TAG, "exception loading tracked app installs: " + e.toString());
                    e.printStackTrace();
                }
                
                af_Log.d(CLASS_TAG, "reloaded " + mPendingEvents.size() + " pending events");
                af_Log.d(CLASS_TAG, "reloaded " + mSendingEvents.size() + " sending events");
                af_Log.d(CLASS_TAG, "reloaded " + mPendingAppInstalls.size() + " pending installs");
                af_Log.d(CLASS_TAG, "reloaded " + mSendingAppInstalls.size() + " sending installs");
                af_Log.d(CLASS_TAG, "reloaded " + mReportedAppInstalls.size() + " reported installs");
            }
            else {
                af_Log.d(CLASS_TAG, "context is null, not reloading events and app installs");
            }
        }
	}
	
    /**
     * Save pending events and tracked app installs
     */
	private void saveEvents() {
	    // Both files are rewritten on every call, in the object order that loadEvents expects.
	    synchronized(this) {
	        if (mContext != null) {
	            // Save events
	            try (FileOutputStream fos = mContext.openFileOutput("events.ser", Context.MODE_PRIVATE)) {
	                ObjectOutputStream oos = new ObjectOutputStream(fos);
	                
	                // Serialize
	                oos.writeObject(mPendingEvents);
	                oos.writeObject(mSendingEvents);
	                
	                oos.close();
	            }
	            catch(Exception e) {
	                af_Log.d(CLASS_TAG, "exception saving events: " + e.toString());
	                e.printStackTrace();
	            }
	            
	            // Save tracked app installs
                try (FileOutputStream fos = mContext.openFileOutput("trkapps.ser", Context.MODE_PRIVATE)) {
                    ObjectOutputStream oos = new ObjectOutputStream(fos);
                    
                    // Serialize
                    oos.writeObject(mPendingAppInstalls);
                    oos.writeObject(mSendingAppInstalls);
                    oos.writeObject(mReportedAppInstalls);
                    
                    oos.close();
                }
                catch(Exception e) {
                    af_Log.d(CLASS_TAG, "exception saving tracked app installs: " + e.toString());
                    e.printStackTrace();
                }
	        }
	    }
	}
	
    /**
     * Load stored capping data on start
     */
    private void loadCapping() {
        // check() is run on both loaded objects before they are used.
        synchronized(this) {
            af_Log.d(CLASS_TAG, "reload capping data");
            
            if (mContext != null) {
                try (FileInputStream fis = mContext.openFileInput("capping.ser")) {
                    ObjectInputStream ois = new ObjectInputStream(fis);
    
                    mDailyCappingData = (DailyCappingData) ois.readObject();
                    mAllTimeCappingData = (AllTimeCappingData) ois.readObject();
                    
                    ois.close();
                    
                    mDailyCappingData.check();
                    mAllTimeCappingData.check();
                    
                    af_Log.d(CLASS_TAG, "reloaded capping data");
                }
                catch(FileNotFoundException e) {
                    af_Log.d(CLASS_TAG, "no capping data stored");
                }
                catch(Exception e) {
                    af_Log.d(CLASS_TAG, "exception loading capping data: " + e.toString());
                    e.printStackTrace();
                }
            }
            else {
                af_Log.d(CLASS_TAG, "context is null, not reloading events and app installs");
            }
        }
    }
    
    /**
     * Save capping data
     */
    private void saveCapping() {
        synchronized(this) {
            if (mContext != null) {
                try (FileOutputStream fos = mContext.openFileOutput("capping.ser", Context.MODE_PRIVATE)) {
                    ObjectOutputStream oos = new ObjectOutputStream(fos);
                    
                    // Serialize
                    oos.writeObject(mDailyCappingData);
                    oos.writeObject(mAllTimeCappingData);
                    
                    oos.close();
                    
                    af_Log.d(CLASS_TAG, "saved capping data");
                }
                catch(Exception e) {
                    af_Log.d(CLASS_TAG, "exception saving capping data: " + e.toString());
                    e.printStackTrace();
                }
            }
        }
    }
    
    /**
     * Send stored data to webservice
     */
    public void publishEvents() {
        // Runs on the publisher thread and from onStop. The in-flight batch is saved before the
        // upload so that a restart restores and resends it.
        synchronized(this) {
            if (mContext != null && AFNetwork.checkInternetConnection(mContext) && !mIsSendingEventsNow) {
                // See if we need to fill sending queue
                if (mSendingEvents.isEmpty()) {
                    int i;
                    
                    // Add a maximum amount of events to sending queue
                    for (i = 0 ; !mPendingEvents.isEmpty() && i < MAX_EVENTS_PER_PAYLOAD ; i++) {
                        TrackedEvent ev = mPendingEvents.get(0);
                        mPendingEvents.remove(0);
                        mSendingEvents.add(ev);
                    }
                }
                
                // Now see if we have something to do
                if (!mSendingEvents.isEmpty()) {
                    // Save current state before to start
                    saveEvents();
                    
                    // Send events
                    mIsSendingEventsNow = true;
                    new sendAdEventsAsyncTask().execute();
                }
            }
        }
    }

    /**
     * Check we don't report app install more than one time to avoid unnecessary requests
     * On success, an app signature is put on local tracked apps list in order to avoid track again on next start up
     */
    public void verifyAppInstalls() {
        // Builds the set of launcher packages and moves the first pending app found installed into
        // the sending list, unless it was already reported, in which case it is just dropped. The
        // scan stops once the sending list holds one app.
        synchronized(this) {
            af_Log.d(CLASS_TAG, "verify app installs");
            
            if (mContext != null && AFNetwork.checkInternetConnection(mContext) && !mIsSendingAppInstalls) {
                // See if needs to fill sending queue by finding app installs
                if (mSendingAppInstalls.isEmpty()) {
                    // Build a map of enabled apps package names
                    HashMap<String, Integer> appsMap = new HashMap<String, Integer>();
                   
                    Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
                    mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                    final List<ResolveInfo> appsList = mContext.getPackageManager().queryIntentActivities(mainIntent, 0);
                    
                    for (int i = 0 ; i < appsList.size() ; i++) {
                        appsMap.put(appsList.get(i).activityInfo.applicationInfo.packageName, 1);
                    }
                    
                    // Now query map to find if apps waiting for track are installed
                    int i, j;
                    for (i = 0 ; i < mPendingAppInstalls.size() && mSendingAppInstalls.isEmpty() ; i++) {
                        try {
                            TrackedAppInstall pendingApp = mPendingAppInstalls.get(i);
                            
                            if (appsMap.containsKey(pendingApp.getAppPackageName())) {
                                boolean bAlreadyReported = false;
                                
                                af_Log.e(CLASS_TAG, " app package installed: "+pendingApp.getAppPackageName());
                                
                                // Remove from pending installs
                                mPendingAppInstalls.remove(i--);
                                
                                // Check if app has been reported already
                                for (j = 0 ; !bAlreadyReported && j < mReportedAppInstalls.size() ; j++) {
                                    try {
                                        TrackedAppInstall reportedApp = mReportedAppInstalls.get(j);
                                        
                                        if (reportedApp.getAppPackageName().equals(pendingApp.getAppPackageName())) {
                                            bAlreadyReported = true;
                                        }
                                    }
                                    catch (Exception e) { }
                                }
                                
                                if (! bAlreadyReported) {
                                    mSendingAppInstalls.add(pendingApp);
                                }
                                else {
                                    af_Log.e(CLASS_TAG, "  already reported");
                                }
                            }
                        }
                        catch (Exception e) { }
                    }
                }
                
                // Now see if we have something to do
                if (!mSendingAppInstalls.isEmpty()) {
                    // Save current state before to start
                    saveEvents();
                    
                    // Send events
                    mIsSendingAppInstalls = true;
                    new sendAppInstallsAsyncTask().execute();
                }
            }
		}
	}
	
    /**
     * Insert common device values
     */
	private List<NameValuePair> insertDeviceValues(List<NameValuePair> values) {
	    // Uses the same density and device type derivation as generateURL, then appends eight
	    // pairs to the given list and returns that same list. The deviceid and idfa pairs both
	    // carry mDeviceUUID.
	    String strDensity = "ldpi";
        String strDeviceType = "phone";
        
        try {
            WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
            
            if (wm != null) {
                Display display = wm.getDefaultDisplay();
                
                if (display != null) {
                    DisplayMetrics dm = new DisplayMetrics();
                    display.getMetrics(dm);

					switch (dm.densityDpi) {
						case DisplayMetrics.DENSITY_LOW:
							strDensity = "ldpi";
						break;
						case DisplayMetrics.DENSITY_MEDIUM:
							strDensity = "mdpi";
						break;
						case DisplayMetrics.DENSITY_HIGH:
							strDensity = "hdpi";
						break;
						case DisplayMetrics.DENSITY_XHIGH:
							strDensity = "xhdpi";
						break;
						case DisplayMetrics.DENSITY_400:
							strDensity = "400";
						break;
						case DisplayMetrics.DENSITY_XXHIGH:
							strDensity = "xxhdpi";
						break;
						case DisplayMetrics.DENSITY_XXXHIGH:
							strDensity = "xxxhdpi";
						break;
						case DisplayMetrics.DENSITY_TV:
							strDensity = "tv";
						break;
					}
	
                    double x = Math.pow(dm.widthPixels / dm.xdpi, 2);
                    double y = Math.pow(dm.heightPixels / dm.ydpi, 2);
                    Double fInches = Math.sqrt(x + y);
                    if (fInches >= 6.5 && AFUtils.areLandscapeAdsAllowed()) {
                        strDeviceType = "tablet";
                    }
                }
            }
        }
        catch (Exception e) { }
		
        values.add(new BasicNameValuePair("platform", "android"));
        values.add(new BasicNameValuePair("d_m", android.os.Build.MANUFACTURER + ";" + android.os.Build.MODEL));
        values.add(new BasicNameValuePair("d_n", strDeviceType + ";" + strDensity));
        values.add(new BasicNameValuePair("d_o", android.os.Build.VERSION.RELEASE));
        values.add(new BasicNameValuePair("deviceid", mDeviceUUID));
        values.add(new BasicNameValuePair("idfa", mDeviceUUID));
        values.add(new BasicNameValuePair("sdktoken", this.getAPIKey()));
        values.add(new BasicNameValuePair("sdkversion", this.getSDKVersion()));
        
        return values;
	}
    
    /**
     * Signal the adUnit that the modal ad is now finished and not displayed anymore
     */
    @Override
    public void onModalAdFinished(long nAppId) {
        // Clearing the flag lets the next request display a modal ad. The flush releases the app's
        // bitmaps only if nothing else still refers to them.
        synchronized (this) {
            isModalAdDisplayingNow = false;
           
            flushAdImageBitmaps(nAppId);
        }
    }
    
    /**
     * Handles image downloads for modal ads. Requests no longer in imageRequests, because they
     * were flushed or failed, are ignored. Only the first waiting ad of the app is handled, and
     * the break prevents iterating the list after it was modified.
     */
    AFImageRequestEvents m_modalAdImageRequestListener = new AFImageRequestEvents() {
        /*
         * Modal ad assets ready, show sushi
         */
        @Override
        public void onImageRequestSuccess(AFImageRequest request) {
            synchronized(DefaultAFAdSDK.this) {
                long appId = request.getAdAppId();

                if (imageRequests.containsKey(Long.valueOf(appId).toString())) {
                    int nAdsWaiting = adsWaitingOnImage.size();
                    Ad ad;
                    
                    for (int i = 0 ; i < nAdsWaiting ; i++) {
                        ad = adsWaitingOnImage.get(i);
                        
                        if (ad.getApp().getId() == request.getAdAppId()) {
                            af_Log.d(CLASS_TAG, "image successfully downloaded for ad");
                            
                            adsWaitingOnImage.remove(ad);
                            
                            try {
                                // Any exception from the display attempt is swallowed after the ad
                                // has already left the waiting list.
                                attemptModalAdDisplay(mContext, ad,
                                                      request.getImageBitmapForUrl(ad.getApp().getIconURL()),
                                                      request.getImageBitmapForUrl(ad.getApp().getScreenShotURLs().get(0)));
                            }
                            catch (Exception e) {        
                            }
                            
                            break;
                        }
                    }
                }
            }
        }

        /*
         * Modal ad assets failed to downloaded, notify delegate
         */
        @Override
        public void onImageRequestFailure(AFImageRequest request) {
            synchronized(DefaultAFAdSDK.this) {
                long appId = request.getAdAppId();

                // On failure the ad goes back to matchingModalAds for a later request, and the
                // request is dropped so the next attempt downloads again. Delegates hear an
                // internet-not-reachable error, and event code 5 is forwarded.
                if (imageRequests.containsKey(Long.valueOf(appId).toString())) {
                    int nAdsWaiting = adsWaitingOnImage.size();
                    Ad ad;
                    
                    for (int i = 0 ; i < nAdsWaiting ; i++) {
                        ad = adsWaitingOnImage.get(i);

                        if (ad.getApp().getId() == request.getAdAppId()) {
                            af_Log.d(CLASS_TAG, "failed to download image for modal ad, notify failure");
                            
                            adsWaitingOnImage.remove(ad);
                            imageRequests.remove(Long.valueOf(appId).toString());
                            
                            // Re-add to matching ads
                            matchingModalAds.add(ad);
                            
                            // Notify modal ad can't be displayed
                            if (adEventsDelegate != null) {
                                adEventsDelegate.onModalAdFailedToDisplay(AFAdSDK.AFAdSDKError.AFSDKErrorCodeInternetNotReachable);
                            }
                            
                            for (AFAdSDKEventsDelegate curDelegate : adEventsDelegateList) {
                                curDelegate.onModalAdFailedToDisplay(AFAdSDK.AFAdSDKError.AFSDKErrorCodeInternetNotReachable);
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
     * Handles image downloads for in-stream ads. On success the ad moves to displayedInStreamAds
     * and every active view with the same app ID receives the bitmaps; the gm format gets the icon
     * only.
     */
    AFImageRequestEvents m_inStreamAdImageRequestListener = new AFImageRequestEvents() {
        /*
         * In-stream ad assets ready, pass to tile views
         */
        @Override
        public void onImageRequestSuccess(AFImageRequest request) {
            synchronized(DefaultAFAdSDK.this) {
                long appId = request.getAdAppId();

                if (imageRequests.containsKey(Long.valueOf(appId).toString())) {
                    int nAdsWaiting = adsWaitingOnImage.size();
                    Ad ad;
                    
                    for (int i = 0 ; i < nAdsWaiting ; i++) {
                        ad = adsWaitingOnImage.get(i);
                        
                        if (ad.getApp().getId() == request.getAdAppId()) {
                            af_Log.d(CLASS_TAG, "image successfully downloaded for ad");
                            
                            adsWaitingOnImage.remove(ad);
                            
                            af_Log.d(CLASS_TAG, "in-stream ad ready for app " + ad.getApp().getDisplayableTitle());
                            displayedInStreamAds.add(ad);
                            
                            int nActiveSashimiViews = activeSashimiViews.size();
                            
                            for (int j = 0 ; j < nActiveSashimiViews ; j++) {
                                AFAdSDKSashimiView checkedView = activeSashimiViews.get(j);
                                
                                if (checkedView.getAdAppId() == request.getAdAppId()) {
                                    Bitmap iconBitmap = getAdImageBitmap(ad, ad.getApp().getIconURL());
                                    Bitmap screenshotBitmap = getAdImageBitmap(ad, ad.getApp().getScreenShotURLs().get(0));
                                    
                                    // The gm format is displayed without screenshot
                                    if (checkedView.getFlatAdType() == Ad.AFFlatAdType.AFFlatAdTypeSashimi_gm) {
                                        screenshotBitmap = null;
                                    }
                                    
                                    af_Log.d(CLASS_TAG, "supply assets to ad for app " + ad.getApp().getDisplayableTitle());
                                    
                                    checkedView.onAssetsReceived(iconBitmap, screenshotBitmap);
                                }
                            }

                            handleMissedOpportunitiesWithResult(true, "onImageRequestSuccess");
                            
                            break;
                        }
                    }
                }
            }
        }

        /*
         * In-stream ad assets failed to downloaded, send back to queue
         */
        @Override
        public void onImageRequestFailure(AFImageRequest request) {
            // On failure the ad returns to matchingInStreamAds and the request is dropped. Views
            // already created for that app get no assets.
            synchronized(DefaultAFAdSDK.this) {
                long appId = request.getAdAppId();

                if (imageRequests.containsKey(Long.valueOf(appId).toString())) {
                    int nAdsWaiting = adsWaitingOnImage.size();
                    Ad ad;
                    
                    for (int i = 0 ; i < nAdsWaiting ; i++) {
                        ad = adsWaitingOnImage.get(i);
                        
                        if (ad.getApp().getId() == request.getAdAppId()) {
                            af_Log.d(CLASS_TAG, "failed to download image for in-stream ad");
                            adsWaitingOnImage.remove(ad);
                            
                            imageRequests.remove(Long.valueOf(appId).toString());
                            
                            // Re-add to matching ads
                            matchingInStreamAds.add(ad);
                            
                            break;
                        }
                    }
                }
            }
    	}
    };
    
    /**
     * Attempt to display a modal ad, notifies delegates if the ad isn't a modal ad
     */
    private void attemptModalAdDisplay(final Context c, final Ad ad, final Bitmap iconBitmap, final Bitmap screenshotBitmap) {
        // The display flag is set under the monitor before the view is posted to the UI thread, so
        // concurrent requests see a modal ad as showing at once. The context must be an Activity,
        // because it is cast to one.
        synchronized(this) {
            final AFAdSDKPrivateAdDisplayEvents adDisplayEvents = this;
            
            // Cannot display a modal ad if there's one displaying right now
            if (isModalAdDisplayingNow) {
                throw new AFAdAlreadyDisplayedException();
            }
            
            af_Log.p(CLASS_TAG, "attemptModalAdDisplay: " + System.currentTimeMillis());
            
            // A non-sushi ad fails with a bad-call error to the delegates and event code 7, and
            // the display flag is left unchanged.
            if (! ad.isAdFormatOfType(Ad.AFFlatAdType.AFFlatAdTypeSushi)) {
                // ad is not a sushi ad, notify delegates of the failure
                if (adEventsDelegate != null) {
                    adEventsDelegate.onModalAdFailedToDisplay(AFAdSDKError.AFSDKErrorCodeAdvertisingBadCall);
                }

                for(AFAdSDKEventsDelegate curDelegate : adEventsDelegateList) {
                    curDelegate.onModalAdFailedToDisplay(AFAdSDKError.AFSDKErrorCodeAdvertisingBadCall);
                }

                if (jniFeaturesEnabled) {
                    afadunitnative.onSdkEvent(7);
                }
            }
            else {
                isModalAdDisplayingNow = true;
                
                // we can now really attempt the ad display... (assets downloaded and flat ads queue non-empty)

                ((Activity) c).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Full-size layout anchored bottom-centre. adDisplayEvents lets the view
                        // report back through this instance's display callbacks.
                        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
                        mModalSushiView = new AFSushiView(c, ad, iconBitmap, screenshotBitmap, adDisplayEvents);
                        ((Activity) c).addContentView(mModalSushiView, params);
                    }
                });
                
                handleMissedOpportunitiesWithResult(true, "attemptModalAdDisplay");
            }
        }
    }
    
    /**
     * request a modal ad
     */
    @Override
    public void requestModalAd(AFAdSDKModalType modalType, Context c) {
        // check if called on unsupported modal ad type
        if (modalType != AFAdSDKModalType.AFAdSDKModalTypeSushi &&
            modalType != AFAdSDKModalType.AFAdSDKModalTypeUraMaki) {
            // Can't pass a bad request
            handleMissedOpportunitiesWithResult(false, "requestModalAd");
            
            // So, just raise an exception...
            throw(new AfAdRequestBadCallException());
        }
        
        // Requests are queued until both init and the ad download have completed;
        // processPendingAdRequestsInQueue serves them later.
        AFAdRequest adRequest = new AFAdRequest(c)
        .setFlatType(Ad.getFlatAdTypeForModalAd(modalType))
        .setReqStatus(AFAdRequest.AFAdSDKRequestStatus.CREATED);

        // Is the adUnit already initialized, with its ads loaded? Otherwise QUEUE.
        if (!isInitialized() || !areAdsLoaded) {
            adRequestQueue.add(adRequest);
            adRequest.setReqStatus(AFAdRequest.AFAdSDKRequestStatus.QUEUED);

            af_Log.d(CLASS_TAG, "ads not ready yet, request added to queue");
            
            handleMissedOpportunitiesWithResult(false, "requestModalAd");
        }
        else {// Adunit is initialized, we can try to consume ad requests/ no queuing
 
            // initial check to see if ads are loaded
            if (areAdsLoaded) {
                af_Log.p(CLASS_TAG, "requestModalAd: " + System.currentTimeMillis());
                
                Ad ad = null;
                // Matches are recomputed only when the queue is empty, so leftover capped matches
                // are served first.
                if (matchingModalAds == null || matchingModalAds.isEmpty()) {
                    // Apply capping
                    matchingModalAds = filterInstalledApps(applyCapping(adUnit.findMatchingAds(adRequest), adRequest.getFlatType()));
                }
                
                if (matchingModalAds != null && ! matchingModalAds.isEmpty()) {
                    ad = matchingModalAds.remove();
                }
                
                adRequest.setReqStatus(AFAdRequest.AFAdSDKRequestStatus.DEQUEUED);
                
                if (ad != null) {
                    synchronized(this) {
                        Bitmap screenshotBitmap = null;
                        Bitmap iconBitmap = null;

                        // Views are recorded and persisted before the images are known to be
                        // ready.
                        mDailyCappingData.addViewForFlatAdType(Ad.getFlatAdTypeForModalAd(modalType));
                        mDailyCappingData.addViewForApp(ad.getApp().getId());
                        mAllTimeCappingData.addViewForCampaign(ad.getUid());
                        
                        saveCapping();

                        try {
                        	int nScreenshots = ad.getApp().getScreenShotURLs().size();
                        	
                        	if (nScreenshots > 0) {
                        		requestAdImageBitmaps(ad, m_modalAdImageRequestListener);
                        		
                        		screenshotBitmap = getAdImageBitmap(ad, ad.getApp().getScreenShotURLs().get(0));
                        		iconBitmap = getAdImageBitmap(ad, ad.getApp().getIconURL());
                        	}
                        }
                        catch (Exception e) { }
                        
                        // With cached bitmaps the ad is shown now. Otherwise it waits on images
                        // and the request counts as a miss for the global timer.
                        if (screenshotBitmap != null) {
                            handleMissedOpportunitiesWithResult(true, "requestModalAd");
                            
                            attemptModalAdDisplay(c, ad, iconBitmap, screenshotBitmap);
                        }
                        else {
                            adsWaitingOnImage.add(ad);
                            handleMissedOpportunitiesWithResult(false, "requestModalAd");
                        }
                    }
                }
                
                adRequest.setReqStatus(AFAdRequest.AFAdSDKRequestStatus.TREATED);

                // Reached only when no ad survived capping and filtering, which also counts as a
                // miss.
                if (ad == null) {
                    handleMissedOpportunitiesWithResult(false, "requestModalAd");
                    
                    throw(new AFNoAdException());
                }
            }
        }
    }
    
    /*
     * Is a modal ad available?
     */
    @Override
    public boolean isAModalAdOfTypeAvailable(AFAdSDKModalType modalType) {
        // Computes capped, filtered matches without consuming any. applyCapping may still record
        // missed opportunities as a side effect, and the result also drives the global miss timer.
        boolean result = false;
        
        if (isInitialized() && areAdsLoaded && adUnit != null) {
            // initial check to see if ads are loaded
            AFAdRequest adRequest = new AFAdRequest(mContext)
                .setFlatType(Ad.getFlatAdTypeForModalAd(modalType))
                .setReqStatus(AFAdRequest.AFAdSDKRequestStatus.CREATED);

            // Apply capping
            Queue<Ad> checkedModalAds = filterInstalledApps(applyCapping(adUnit.findMatchingAds(adRequest), adRequest.getFlatType()));
            
            result = checkedModalAds != null && !checkedModalAds.isEmpty();
        }
        
        handleMissedOpportunitiesWithResult(result, "isAModalAdOfTypeAvailable");
        
        return result;
    }
    
    /*
     * Pre-load in-stream ad assets for that particular view format
     */
    private void requestAssetsForInStreamAd(Ad ad) {
        // Starts or joins the image download, then moves the ad from the in-stream queue to the
        // waiting list so it is not picked again while loading.
        if (isInitialized() && areAdsLoaded && ad != null) {
            af_Log.d(CLASS_TAG, "fetch in-stream ad assets for app " + ad.getApp().getDisplayableTitle());
            
            synchronized(this) {
                try {
                    requestAdImageBitmaps(ad, m_inStreamAdImageRequestListener);
                }
                catch (Exception e) {
                    
                }
                
                af_Log.d(CLASS_TAG, "begin downloading ad assets for app " + ad.getApp().getDisplayableTitle());
                
                matchingInStreamAds.remove(ad);
                adsWaitingOnImage.add(ad);
            }
        }
    }

    /**
     * Request if a Sashimi ad is available for a particular format 
     * Return the number of sashimi ads of the specified format, otherwise returns 0
     */
    @Override
    public int numberOfSashimiAdsAvailableForFormat(AFAdSDKSashimiFormat format) {
        // Counts matches without consuming them. The type check covers the case where capping is
        // off and other formats are still in the queue.
        synchronized(this) {
            int nAds = 0;
            
            Ad.AFFlatAdType flatType = Ad.getFlatAdTypeForInStreamAd(format);
            
            if (flatType != Ad.AFFlatAdType.AFFlatAdTypeInvalid && adUnit != null) {
                if (matchingInStreamAds == null || matchingInStreamAds.isEmpty()) {
                    af_Log.d(CLASS_TAG, "refill in-stream ads");
                    
                    matchingInStreamAds = adUnit.getInStreamAds();
                }
                
                // Apply capping
                Queue<Ad> cappedAds = filterInstalledApps(applyCapping(matchingInStreamAds, flatType));
                
                for (Ad ad : cappedAds) {
                    if (ad.isAdFormatOfType(flatType)) {
                        nAds++;
                    }
                }
            }
    
            handleMissedOpportunitiesWithResult(nAds > 0, "numberOfSashimiAdsAvailableForFormat");
            
            return nAds;
        }
    }
    
    /**
     * Returns a view filled with Sashimi ad content, testing for first ad available in ad unit matching a given format
     */
    @Override
    public AFAdSDKSashimiView sashimiViewForFormat( AFAdSDKSashimiFormat format,
                                                    AFAdSizeProvider sizeProvider,
                                                    Context c) {
        synchronized(this) {
            // Serves the first capped ad of the format, counting views when the view is created.
            // With cached bitmaps the view is filled now. Otherwise the assets are requested, and
            // the in-stream listener later fills the view matched by getAdAppId.
            Ad.AFFlatAdType flatType = Ad.getFlatAdTypeForInStreamAd(format);
            
            if (flatType != Ad.AFFlatAdType.AFFlatAdTypeInvalid && adUnit != null) {
                if (matchingInStreamAds == null || matchingInStreamAds.isEmpty()) {
                    af_Log.d(CLASS_TAG, "refill in-stream ads");
                    
                    matchingInStreamAds = adUnit.getInStreamAds();
                }
                
                // Apply capping
                Queue<Ad> cappedAds = filterInstalledApps(applyCapping(matchingInStreamAds, flatType));
                
                for (Ad ad : cappedAds) {
                    if (ad.isAdFormatOfType(flatType)) {
                        // Get bitmaps for icon and screenshot
                        Bitmap iconBitmap = getAdImageBitmap(ad, ad.getApp().getIconURL());
                        Bitmap screenshotBitmap = getAdImageBitmap(ad, ad.getApp().getScreenShotURLs().get(0));
                        
                        AFSashimiView sashimiView = new AFSashimiView(c, sizeProvider);
                        
                        activeSashimiViews.add(sashimiView);
                        
                        sashimiView.setTitleText(ad.getApp().getDisplayableTitle());
                        sashimiView.setCategoryText(ad.getApp().getCategory());
                        sashimiView.setTaglineText(ad.getApp().getTagline());
                        
                        String strPrice = ad.getApp().getPrice();
                        
                        // A null or "0" price is shown as the SDK's free-price text.
                        if (strPrice == null || strPrice.equalsIgnoreCase("0")) {
                            strPrice = AFUtils.getFreePriceText();
                        }
                        
                        sashimiView.setPriceText(strPrice);
                        
                        sashimiView.setAppDetails(ad.getApp().getId(), ad.getUid(), ad.getApp().getPkgName(), flatType, this);
                        
                        mDailyCappingData.addViewForFlatAdType(flatType);
                        mDailyCappingData.addViewForApp(ad.getApp().getId());
                        mAllTimeCappingData.addViewForCampaign(ad.getUid());
                        
                        saveCapping();
                        
                        if (iconBitmap != null && screenshotBitmap != null) {
                            matchingInStreamAds.remove(ad);
                            displayedInStreamAds.add(ad);
                            
                            // The gm format is displayed without screenshot
                            if (flatType == Ad.AFFlatAdType.AFFlatAdTypeSashimi_gm) {
                                screenshotBitmap = null;
                            }
                            
                            sashimiView.onAssetsReceived(iconBitmap, screenshotBitmap);
                            
                            handleMissedOpportunitiesWithResult(true, "sashimiViewForFormat");
                        }
                        else {
                            requestAssetsForInStreamAd(ad);
                            
                            handleMissedOpportunitiesWithResult(false, "sashimiViewForFormat");
                        }
                        
                        return sashimiView;
                    }
                }
            }
        }
        
        return null;
    }
    
    /**
     * Returns a view filled with Sashimi ad content, testing for first ad available in ad unit matching a given subclass
     */
    @Override
    public AFAdSDKSashimiView sashimiViewForSubclass(Class subclass,
                                                     AFAdSizeProvider sizeProvider,
                                                     Context c) {
        synchronized(this) {
            try {
                // Needs a public constructor taking (Context, AFAdSizeProvider); getConstructor
                // throws when none exists. Only sashimi_c ads are served. Any exception, including
                // a null adUnit, ends in a null return.
                Constructor<?> ctor = subclass.getConstructor(Context.class, AFAdSizeProvider.class);
                
                if (ctor != null) {
                    if (matchingInStreamAds == null || matchingInStreamAds.isEmpty()) {
                        af_Log.d(CLASS_TAG, "refill in-stream ads");
                        
                        matchingInStreamAds = adUnit.getInStreamAds();
                    }
                    
                    // Apply capping
                    Queue<Ad> cappedAds = filterInstalledApps(applyCapping(matchingInStreamAds, Ad.AFFlatAdType.AFFlatAdTypeSashimi_c));
                    
                    for (Ad ad : cappedAds) {
                        if (ad.isAdFormatOfType(Ad.AFFlatAdType.AFFlatAdTypeSashimi_c)) {
                            // Get bitmaps for icon and screenshot
                            Bitmap iconBitmap = getAdImageBitmap(ad, ad.getApp().getIconURL());
                            Bitmap screenshotBitmap = getAdImageBitmap(ad, ad.getApp().getScreenShotURLs().get(0));
                            
                            AFAdSDKSashimiView sashimiView = (AFAdSDKSashimiView) ctor.newInstance(c, sizeProvider);
                            activeSashimiViews.add(sashimiView);
                            
                            sashimiView.setTitleText(ad.getApp().getDisplayableTitle());
                            sashimiView.setCategoryText(ad.getApp().getCategory());
                            sashimiView.setTaglineText(ad.getApp().getTagline());
                            
                            String strPrice = ad.getApp().getPrice();
                            
                            if (strPrice == null || strPrice.equalsIgnoreCase("0")) {
                                strPrice = AFUtils.getFreePriceText();
                            }
                            
                            sashimiView.setPriceText(strPrice);
                            
                            sashimiView.setAppDetails(ad.getApp().getId(), ad.getUid(), ad.getApp().getPkgName(), Ad.AFFlatAdType.AFFlatAdTypeSashimi_c, this);
                            
                            mDailyCappingData.addViewForFlatAdType(Ad.AFFlatAdType.AFFlatAdTypeSashimi_c);
                            mDailyCappingData.addViewForApp(ad.getApp().getId());
                            mAllTimeCappingData.addViewForCampaign(ad.getUid());
                            
                            saveCapping();
                            
                            if (iconBitmap != null && screenshotBitmap != null) {
                                matchingInStreamAds.remove(ad);
                                displayedInStreamAds.add(ad);
                                
                                sashimiView.onAssetsReceived(iconBitmap, screenshotBitmap);
                                
                                handleMissedOpportunitiesWithResult(true, "sashimiViewForSubclass");
                            }
                            else {
                                requestAssetsForInStreamAd(ad);
                                
                                handleMissedOpportunitiesWithResult(false, "sashimiViewForSubclass");
                            }
                            
                            return sashimiView;
                        }
                    }
                    
                    af_Log.d(CLASS_TAG, "sashimiViewForSubclass: no ad found for AFFlatAdType.AFFlatAdTypeSashimi_c");
                }
                else {
                    af_Log.d(CLASS_TAG, "sashimiViewForSubclass: constructor not found");
                }
            }
            catch (Exception e) {
                af_Log.d(CLASS_TAG, "sashimiViewForSubclass: exception: " + e.toString());
            }
        
            return null;
        }
    }
    
    /**
     * Native ads of the ad unit, in ad unit order
     */
    private Queue<Ad> getNativeAds() {
        // Builds a new queue on each call, in ad unit order. adUnit must be non-null.
        Queue<Ad> nativeAds = new ConcurrentLinkedQueue<Ad>();
        
        for (Ad ad : adUnit.getAds()) {
            if (ad.isAdFormatOfType(Ad.AFFlatAdType.AFFlatAdTypeNative)) {
                nativeAds.add(ad);
            }
        }
        
        return nativeAds;
    }
    
    /**
     * Native ads left to serve, refilled from the ad unit once all were served, after capping
     */
    private Queue<Ad> getCappedNativeAds() {
        // Rotation: with native ads A, B and C, successive nativeAd calls serve A, B and C, and
        // the next call refills the queue from the ad unit.
        if (matchingNativeAds == null || matchingNativeAds.isEmpty()) {
            af_Log.d(CLASS_TAG, "refill native ads");
            
            matchingNativeAds = getNativeAds();
        }
        
        return filterInstalledApps(applyCapping(matchingNativeAds, Ad.AFFlatAdType.AFFlatAdTypeNative));
    }
    
    /**
     * Return the number of native ads available, otherwise returns 0
     */
    @Override
    public int numberOfNativeAdsAvailable() {
        synchronized(this) {
            int nAds = 0;
            
            if (adUnit != null) {
                // Counts without consuming. Capping may record missed opportunities for native ads
                // that are filtered out.
                nAds = getCappedNativeAds().size();
            }
            
            handleMissedOpportunitiesWithResult(nAds > 0, "numberOfNativeAdsAvailable");
            
            return nAds;
        }
    }
    
    /**
     * Returns the first native ad available, for the host to display, or null if there's none
     */
    @Override
    public AFNativeAd nativeAd(Context c) {
        synchronized(this) {
            if (adUnit != null) {
                // Serves the first ad left after capping, counting its views and removing it from
                // matchingNativeAds.
                for (Ad ad : getCappedNativeAds()) {
                    AFNativeAd nativeAd = new AFNativeAd(c, ad);
                    
                    String strPrice = ad.getApp().getPrice();
                    
                    if (strPrice == null || strPrice.equalsIgnoreCase("0")) {
                        strPrice = AFUtils.getFreePriceText();
                    }
                    
                    nativeAd.setPriceText(strPrice);
                    
                    nativeAd.setAppDetails(ad.getApp().getId(), ad.getUid(), ad.getApp().getPkgName(), Ad.AFFlatAdType.AFFlatAdTypeNative, this);
                    
                    mDailyCappingData.addViewForFlatAdType(Ad.AFFlatAdType.AFFlatAdTypeNative);
                    mDailyCappingData.addViewForApp(ad.getApp().getId());
                    mAllTimeCappingData.addViewForCampaign(ad.getUid());
                    
                    saveCapping();
                    
                    // Next call serves the next native ad
                    matchingNativeAds.remove(ad);
                    
                    handleMissedOpportunitiesWithResult(true, "nativeAd");
                    
                    return nativeAd;
                }
            }
            
            handleMissedOpportunitiesWithResult(false, "nativeAd");
            
            return null;
        }
    }
    
    /**
     * Release a sashimi view, and flush its ad assets once they're no longer in use
     */
    @Override
    public void releaseSashimiView(AFAdSDKSashimiView view) {
        // Removes the last active view with the same app ID, which may not be the object passed
        // in. The given view then tracks its dismissal, finishes and cleans up. The displayed ad
        // for that app is removed and its images are flushed if nothing else uses them. Exceptions
        // are swallowed.
        synchronized(this) {
            try {
                if (view != null) {
                    long nAppId = view.getAdAppId();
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
                    
                    Ad releasedAd = null;
                    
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
            }
            catch (Exception e) { }
        }
    }
    
    @Override
    public void registerContext(Context c)
    {
        // Keyed by simple class name, so a second instance of the same activity class replaces the
        // first, and unRegisterContext removes the entry whichever instance is passed.
        String contextName = c.getClass().getSimpleName();
        m_appContexts.put(contextName, c);
    }
    
    @Override
    public void unRegisterContext(Context c)
    {
        String contextName = c.getClass().getSimpleName();
        m_appContexts.remove(contextName);
    }
    
    @Override
    public Context getContext(String contextClassName)
    {
        try
        {
            return m_appContexts.get(contextClassName);
        }
        catch (Exception e)
        {
            return null;
        }
    }
    
    // Public API for capping and missed opportunities
    public boolean isCappingEnabled() {
        return mIsCappingEnabled;
    }
    
    public void enableCapping() {
        // Also controls the installed-app filter. The setting is not persisted, and
        // setDebugModeEnabled overwrites it.
        mIsCappingEnabled = true;
    }
    
    public void disableCapping() {
        mIsCappingEnabled = false;
    }
    
    public void resetCapping() {
        // Clears the daily and all-time counts and persists the empty state at once.
        mDailyCappingData.reset();
        mAllTimeCappingData.reset();
        
        saveCapping();
    }
    
    public boolean areMissedOpportunitiesEnabled() {
        return mAreMissedOpportunitiesTracked;
    }
    
    public void enableMissedOpportunities() {
        // Not persisted; setDebugModeEnabled overwrites it.
        mAreMissedOpportunitiesTracked = true;
    }
    
    public void disableMissedOpportunities() {
        mAreMissedOpportunitiesTracked = false;
    }
    
    /**
     * Retries the download and discards every exception, AFNoInternetException included.
     */
    public class AdUnitDownloadTimerTask extends TimerTask {
        public void run() {
            try {
                tryAdUnitDownload();
            } catch(Exception e) {
            }
        }  

    }
    
    public class getTextStringsTask extends AsyncTask<Object, Void, Void> {
    	private Context mTextStringsContext;
    	
    	public getTextStringsTask(Context c) {
    		mTextStringsContext = c;
    	}
    	
        /**
         * Posts the device language and the COMMON set. The reply is JSON keyed by language, and
         * its DOWNLOAD entry becomes the default action text for both values of the flag passed to
         * AFUtils.
         */
        protected Void doInBackground(Object... params) {
        	try {
        		// Get local language
        		String strDeviceLang = mTextStringsContext.getResources().getConfiguration().locale.getLanguage();
        		
        		if (strDeviceLang == null) {
        			strDeviceLang = mTextStringsContext.getResources().getConfiguration().locale.getDisplayLanguage();
        		}
        		
        		List<NameValuePair> values = new ArrayList<NameValuePair>();
        		
                values.add(new BasicNameValuePair("lang", strDeviceLang));
                values.add(new BasicNameValuePair("sets", "COMMON"));
                
        		String ret = af_Network.postRequest("http://sdk.adserver.example/ws/generic/dictionary.php", values);
        		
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
        	}
        	catch (Exception e) {
                af_Log.e(CLASS_TAG, "exception getting text strings: " + e.toString());
                e.printStackTrace();
            }
        	
        	return null;
        }
    }
    
    public class sendAdEventsAsyncTask extends AsyncTask<Object, Void, Void> {
        /**
         * The payload is built under the monitor, and the network call is made outside it. Only an
         * exact ACK clears the batch. Field t is the difference between the current epoch seconds
         * and the event's stored timestamp.
         */
        protected Void doInBackground(Object... params) {
            try {
                List<NameValuePair> values = new ArrayList<NameValuePair>();
                
                synchronized(DefaultAFAdSDK.this) {
                    if (mSendingEvents == null || mSendingEvents.isEmpty()) {
                        return null;
                    }
                    
                    // Prepare payload
                    values = insertDeviceValues(values);
                    
                    JSONArray eventsArray = new JSONArray();
                    JSONObject eventObject = null;
                    
                    try {
                        long time = System.currentTimeMillis()/1000;
                        
                        for (TrackedEvent trackedEvent: mSendingEvents) {
                            eventObject = new JSONObject();

                            eventObject.put("e", trackedEvent.getEventType());
                            eventObject.put("t", time - trackedEvent.getTimestamp());
                            eventObject.put("ta", trackedEvent.getParameters().get("target_app_id"));
                            eventObject.put("campaignid", trackedEvent.getParameters().get("campaign_id"));
                            eventObject.put("fmt", trackedEvent.getParameters().get("ad_format"));
                            
                            eventsArray.put(eventObject);
                        }
                    }
                    catch (Exception e) {
                        af_Log.e(CLASS_TAG, "exception packaging ad event: " + e.toString());
                    }
                    
                    values.add(new BasicNameValuePair("events", eventsArray.toString()));
                }
                
                af_Log.d(CLASS_TAG, "send ad events to webservice");

                String ret = af_Network.postRequest("http://eve.adserver.example/ws/sdk/generic/v2/processevents.php", values);
                
                if (ret != null && !ret.equals("ACK")) {
                    af_Log.e(CLASS_TAG, "webservice responded: " + ret);
                }
                
                if (ret != null && ret.equals("ACK")) {
                	synchronized(DefaultAFAdSDK.this) {
	                    mSendingEvents.clear();
	                    saveEvents();
	                    
	                    af_Log.d(CLASS_TAG, "ad events sent successfully");
                	}
                }
                
                synchronized(DefaultAFAdSDK.this) {
                    // Cleared after any reply, so a batch that was not acknowledged is retried on
                    // the next tick.
                    mIsSendingEventsNow = false;
                }
            }
            catch (RuntimeException e) {
                af_Log.e(CLASS_TAG, "exception publishing ad events: " + e.toString());
            }
            
            return null;
        }
    }
    
    public class sendMissedOpportunitiesAsyncTask extends AsyncTask<Object, Void, Void> {
        /**
         * Sends one GET with URL-encoded parameters. Success needs a JSON reply whose error equals
         * 0; then dttl, when positive, sets the pause. At time 5000 with dttl 600, reporting
         * resumes at 5600.
         */
        protected Void doInBackground(Object... params) {
            try {
                List<NameValuePair> values = new ArrayList<NameValuePair>();
                int serverErrCode = -1;
                long dttl = 0;
                long time = System.currentTimeMillis()/1000;
                String strParams;
                
                synchronized(DefaultAFAdSDK.this) {
                    if ((mMissedOpportunitiesData.mSendingMissedOpportunities == null || mMissedOpportunitiesData.mSendingMissedOpportunities.isEmpty()) &&
                        !mMissedOpportunitiesData.mGlobalMissedOpportunity) {
                        return null;
                    }
                    
                    // Prepare payload
                    values = insertDeviceValues(values);
                    
                    if (mMissedOpportunitiesData.mGlobalMissedOpportunity) {
                        values.add(new BasicNameValuePair("mo", "1"));
                    }
                    
                    if (mMissedOpportunitiesData.mSendingMissedOpportunities != null) {
                        JSONArray eventsArray = new JSONArray();
                        JSONObject eventObject = null;
                        
                        try {
                            for (TrackedEvent trackedEvent: mMissedOpportunitiesData.mSendingMissedOpportunities) {
                                eventObject = new JSONObject();
                    
                                eventObject.put("e", trackedEvent.getEventType());
                                eventObject.put("t", time - trackedEvent.getTimestamp());
                                eventObject.put("ta", trackedEvent.getParameters().get("target_app_id"));
                                eventObject.put("ci", trackedEvent.getParameters().get("campaign_id"));
                                eventObject.put("fmt", trackedEvent.getParameters().get("ad_format"));
                                
                                eventsArray.put(eventObject);
                            }
                        }
                        catch (Exception e) {
                            af_Log.e(CLASS_TAG, "exception packaging ad event: " + e.toString());
                        }
                        
                        values.add(new BasicNameValuePair("mo_events", eventsArray.toString()));
                    }

                    strParams = "";
                }
                    
                try {
                    for (NameValuePair value: values) {
                        if (strParams.length() > 0) {
                            strParams += "&";
                        }
                        
                        // Pairs are joined with ampersands and values are encoded as UTF-8; d_n
                        // "phone;hdpi" becomes "phone%3Bhdpi".
                        strParams += value.getName() + "=" + URLEncoder.encode(value.getValue(), "UTF-8");
                    }
                }
                catch (Exception e) {
                    
                }
                
                String ret;
                
                af_Log.e(CLASS_TAG, "send missed opportunities to webservice");
                ret = af_Network.getRequest("http://eve.adserver.example/ws/adunit/ops.php?" + strParams);
                
                if (ret != null) {
                    af_Log.e(CLASS_TAG, "webservice responded: " + ret);
                }
                
                if (ret != null) {
                    JSONObject retJSon;
                    
                    try {
                        retJSon = new JSONObject(ret);
                        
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
                    }
                    catch (JSONException ex) {
                        af_Log.d(CLASS_TAG, "webservice is not sending correct JSON.");
                    }
                }
                
                // A reply that is missing or not JSON leaves serverErrCode at -1, so the batch and
                // the global flag are kept for the next cycle.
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
    
    public class sendAppInstallsAsyncTask extends AsyncTask<Object, Void, Void> {
        /**
         * Reports only the first sending app, recomputing the device fields here. An OK reply
         * moves the app to the reported list without duplicates, removes it from the sending list
         * and persists. Any other reply only clears the busy flag, so the next verify cycle
         * retries.
         */
        protected Void doInBackground(Object... params) {
            try {
                String url = null;
        	    String strDensity = "ldpi";
                String strDeviceType = "phone";
                
                // Get some more device data
                try {
                    WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
                    
                    if (wm != null) {
                        Display display = wm.getDefaultDisplay();
                        
                        if (display != null) {
                            DisplayMetrics dm = new DisplayMetrics();
                            display.getMetrics(dm);

							switch (dm.densityDpi) {
								case DisplayMetrics.DENSITY_LOW:
									strDensity = "ldpi";
								break;
								case DisplayMetrics.DENSITY_MEDIUM:
									strDensity = "mdpi";
								break;
								case DisplayMetrics.DENSITY_HIGH:
									strDensity = "hdpi";
								break;
								case DisplayMetrics.DENSITY_XHIGH:
									strDensity = "xhdpi";
								break;
								case DisplayMetrics.DENSITY_400:
									strDensity = "400";
								break;
								case DisplayMetrics.DENSITY_XXHIGH:
									strDensity = "xxhdpi";
								break;
								case DisplayMetrics.DENSITY_XXXHIGH:
									strDensity = "xxxhdpi";
								break;
								case DisplayMetrics.DENSITY_TV:
									strDensity = "tv";
								break;
							}

                            double x = Math.pow(dm.widthPixels / dm.xdpi, 2);
                            double y = Math.pow(dm.heightPixels / dm.ydpi, 2);
                            Double fInches = Math.sqrt(x + y);
                            if (fInches >= 6.5 && AFUtils.areLandscapeAdsAllowed()) {
                                strDeviceType = "tablet";
                            }
                        }
                    }
                }
                catch (Exception e) { }
                
                synchronized(DefaultAFAdSDK.this) {
                    if (mSendingAppInstalls == null || mSendingAppInstalls.isEmpty()) {
                        return null;
                    }
                    
                    url = "http://callback.adserver.example/callback.php";
                    url += "?source=appsfiresdk";
                    url += "&auto=1";
                    url += "&appid=" + mSendingAppInstalls.get(0).getAppId();
                    url += "&idfa=" + mDeviceUUID;
                    url += "&d_n=" + strDeviceType + ";" + strDensity;
                }
                
                String ret;
                
                af_Log.e(CLASS_TAG, "send app install to webservice");
                ret = af_Network.getRequest(url);
                
                if (ret != null && !ret.equals("OK")) {
                    af_Log.e(CLASS_TAG, "webservice responded: " + ret);
                }
                
                if (ret != null && ret.equals("OK")) {
                    synchronized(DefaultAFAdSDK.this) {
                        boolean bAlreadyListed = false;
                        
                        for (int i = 0 ; !bAlreadyListed && i < mReportedAppInstalls.size() ; i++) {
                            try {
                                TrackedAppInstall reportedApp = mReportedAppInstalls.get(i);
                                
                                if (reportedApp.getAppPackageName().equals(mSendingAppInstalls.get(0).getAppPackageName())) {
                                    bAlreadyListed = true;
                                }
                            }
                            catch (Exception e) { }
                        }
                        
                        if (! bAlreadyListed) {
                            mReportedAppInstalls.add(mSendingAppInstalls.get(0));
                        }
                        
                        mSendingAppInstalls.remove(0);
                        
                        saveEvents();
                        
                        mIsSendingAppInstalls = false;
                        
                        af_Log.e(CLASS_TAG, "app installs sent successfully");
                    }
                }
                else {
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
	
    //////////////////////////////////////////////////////////////////////////////
    // EXTERNAL METHODS FOR ANY LANGUAGE BINDINGS
    //////////////////////////////////////////////////////////////////////////////

	private boolean jniFeaturesEnabled = false;
    
    /**
     * Lets outside code forward an arbitrary event code through the same path used internally,
     * when JNI features are enabled.
     */
    public void reportSDKEventToJNI(int nSdkEvent) {
        if (jniFeaturesEnabled) {
            afadunitnative.onSdkEvent(nSdkEvent);
        }
    }   
    
    /**
     * Once enabled, internal event codes 1 through 7 are forwarded at the points marked above.
     * Nothing in this class turns the flag off again.
     */
    public void extEnableJNIFeatures() {
        af_Log.d(CLASS_TAG, "enable JNI features");
        
        jniFeaturesEnabled = true;
    }
	
	public void extSetAPIKey(String strApiKey) {
		this.setAPIKey(strApiKey);
	}

	public void extSetDebugModeEnabled(String strEnabled) {
		// Any value except "0" enables debug mode, such as "1" or "yes".
		this.setDebugModeEnabled(! strEnabled.equalsIgnoreCase("0"));
	}
	
	public void extPrepare() {
		// Uses the stored context, so setAppContext must be called first.
		this.prepare(mContext);
	}
	
	public String extGetUserValue() {
		return mExtUserValue;
	}
	
	public void extSetUserValue(String strUserValue) {
		mExtUserValue = strUserValue;
	}

	/**
	 * Integer results of 1 or 0 for language bindings.
	 */
	public Integer extAreAdsLoaded() {
		return this.areAdsLoaded() ? 1 : 0;
	}
	
	public Integer extIsModalAdDisplayingNow() {
		return this.isModalAdDisplayingNow()  ? 1 : 0;
	}
	
	/**
	 * The type names match the enum constant names, compared ignoring case. An unknown name
	 * returns 0.
	 */
	public Integer extIsAModalAdOfTypeAvailable(String strModalAdType) {
		synchronized(this) {
			if (strModalAdType.equalsIgnoreCase("AFAdSDKModalTypeSushi")) {
				if (this.isAModalAdOfTypeAvailable(AFAdSDKModalType.AFAdSDKModalTypeSushi)) {
					return 1;
				}
				
				return 0;
			}
			
			if (strModalAdType.equalsIgnoreCase("AFAdSDKModalTypeUraMaki")) {
				if (this.isAModalAdOfTypeAvailable(AFAdSDKModalType.AFAdSDKModalTypeUraMaki)) {
					return 1;
				}
				
				return 0;
			}
			
			return 0;
		}
	}
	
	/**
	 * Return codes: -2 not initialized or no context, -3 offline, 0 requested, -5 nothing
	 * available, -6 unknown type or bad call, -7 an ad already showing, -1 any other exception. A
	 * result of 0 can still mean the ad is waiting on its images.
	 */
	public Integer extRequestModalAd(String strModalAdType) {
		synchronized(this) {
			if (! this.isInitialized() || mContext == null) {
				return -2;
			}
			
			if (! AFNetwork.checkInternetConnection(mContext)) {
				return -3;
			}
			
			try {
				if (strModalAdType.equalsIgnoreCase("AFAdSDKModalTypeSushi")) {
					if (this.isAModalAdOfTypeAvailable(AFAdSDKModalType.AFAdSDKModalTypeSushi)) {
						// mContext must be an Activity for the display cast. Otherwise the
						// ClassCastException surfaces here as -1.
						this.requestModalAd(AFAdSDKModalType.AFAdSDKModalTypeSushi, mContext);
						return 0;
					}
					
					return -5;
				}
				
				if (strModalAdType.equalsIgnoreCase("AFAdSDKModalTypeUraMaki")) {
					if (this.isAModalAdOfTypeAvailable(AFAdSDKModalType.AFAdSDKModalTypeUraMaki)) {
						this.requestModalAd(AFAdSDKModalType.AFAdSDKModalTypeUraMaki, mContext);
						return 0;
					}
					
					return -5;
				}
				
				return -6;
			}
			catch (AfAdRequestBadCallException e) {
				return -6;
			}
			catch (AFAdAlreadyDisplayedException e) {
				return -7;
			}
			catch (Exception e) {
				return -1;
			}
		}
	}
}
