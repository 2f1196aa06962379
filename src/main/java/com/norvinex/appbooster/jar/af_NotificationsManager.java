/*
 * Keeps one manager that registers the device, polls a server for notifications on a schedule,
 * picks which ones to show and pushes unread counts to on-screen counters. init creates the
 * instance and starts a pool task that gets a device ID (advertising ID, or OpenUDID as a
 * fallback), saves it and sends device data. sendDeviceData then either posts a changed payload or
 * turns notifications on. resume starts a one-thread scheduler that runs GetNotificationsAsyncTask
 * every refresh period: its background step merges stored and downloaded notifications and selects
 * the ones to display, and its UI step updates the wall, bubbles, overlays and widgets. pause
 * stops the scheduler and clears the shared activity context, so polling only restarts on the next
 * resume.
 */
package com.norvinex.appbooster.jar;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.norvinex.appbooster.jar.push.af_PushDeviceRegistration;
import com.norvinex.appbooster.jar.push.af_PushManager;
import com.norvinex.appbooster.jar.tools.af_ArrayList;
import com.norvinex.appbooster.jar.tools.af_CustomGradient;
import com.norvinex.appbooster.jar.tools.af_DeviceConfiguration;
import com.norvinex.appbooster.jar.tools.af_ImageLoader;
import com.norvinex.appbooster.jar.tools.af_JSONNotifications;
import com.norvinex.appbooster.jar.tools.af_Lang;
import com.norvinex.appbooster.jar.tools.af_List;
import com.norvinex.appbooster.jar.tools.af_ListTypeLimits;
import com.norvinex.appbooster.jar.tools.af_Network;
import com.norvinex.appbooster.jar.tools.af_Notification;
import com.norvinex.appbooster.jar.tools.af_Reflect;
import com.norvinex.appbooster.jar.tools.af_db;
import com.norvinex.appbooster.jar.views.af_bubble;
import com.norvinex.appbooster.jar.views.af_gradientbutton;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.OpenUDID.OpenUDID_manager;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Top-level singleton class for notifications
 */
public final class af_NotificationsManager {

	/**
	 * AsyncTask to download the latest notifications
	 */
	private final class GetNotificationsAsyncTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Passed to downloadLatestNotifications as isRefresh: true when the task comes from
		 * refresh(WebView), false for scheduled polls.
		 */
		private boolean mRefresh = false;

		/**
		 * Null for scheduled polls, so onPostExecute skips the JavaScript call and focus request.
		 */
		private WebView mWebView = null;

		public GetNotificationsAsyncTask(boolean refresh, WebView wv) {
			this.mRefresh = refresh;
			this.mWebView = wv;
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Reads the static activity context when the task runs, so a pause() in between passes
			// null and the download returns early.
			af_NotificationsManager.this.downloadLatestNotifications(mActivityContext, mRefresh);
			return null;
		}

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before the background step, so each poll starts from a fresh
			// empty list that chooseNotificationsToDisplay then fills; the new adapter is bound to
			// that list, which is why later notifyDataSetChanged calls show the new selection.
			af_NotificationsManager.this.mNotifications = new af_List();
			af_NotificationsManager.this.mAdapter = new af_NotificationAdapter(mActivityContext, mNotifications, mInAppActionMngr);
		}

		/**
		 * Updates the data on the Notification Wall
		 */
		@Override
		protected void onProgressUpdate(Void... value) {
			af_NotificationsManager.this.mAdapter.notifyDataSetChanged();
		}

		/**
		 * Shows the notification wall and updates the counter drawable if
		 * needed.
		 */
		@Override
		protected void onPostExecute(Void value) {
			// A wall that is already visible is kept; otherwise a new wall replaces any earlier
			// hidden instance, but only while an activity context is set.
			if (isWallShowing()) {
				if (isLoggingEnabled()) {
					af_Log.w(TAG, "Notification wall is already showing");
				}
			} else {
				// Create instance of notification wall if we have an activity
				// context to work with:
				if (mActivityContext != null) {
					mNotifWall = new af_NotificationsWall(mActivityContext);
				}
			}
			if (mNotifications != null) {
				// Passes both figures: the number of unread notifications, and the sum of their
				// count fields.
				UpdateDrawables(getUnreadCount(true), getUnreadCount(false));
			}
			// Called after the counters are updated so the list view reflects what the background
			// step put into mNotifications.
			mAdapter.notifyDataSetChanged();
			if (mWebView != null) {
				// Calls the page's forceAlert function; this happens only for downloads started by
				// refresh(WebView).
				mWebView.loadUrl("javascript:forceAlert()");
				mWebView.requestFocus(View.FOCUS_DOWN);
			}
			// The cast throws ClassCastException when the stored context is not an Activity; that
			// and any exception from onResume are logged rather than thrown on the UI thread.
			try {
				af_PushManager.onResume((Activity) mActivityContext);
			} catch (Exception e) {
				af_Log.d(TAG, "exception: " + e.toString());
			}
		}

	}
	/**
	 * Singleton instance of the notification manager
	 */
	private static volatile af_NotificationsManager sThis = null;

	/**
	 * Maintains the state of logging
	 */
	private static boolean sEnableLogging = false;
	/**
	 * Maintains the state of notifications (refreshing and display)
	 */
	private static boolean sEnableNotifications = false;

	/**
	 * Preference key for the last poll value returned by the server; it is read before each
	 * download and sent back with the request.
	 */
	private static final String PREFS_KEY_LAST_POLL = "lastpoll";

	private static final String TAG = "af_NotificationsManager";

	/**
	 * Set by init or sendDeviceDataOnInstall, and sent with both the device payload and every
	 * notification request.
	 */
	public static String sSDKToken;

	public String gcmPushToken;

	/**
	 * Context of the activity in which notifications are being received
	 */
	private static volatile Context mActivityContext;

	/**
	 * Application context
	 */
	private Context mAppContext;

	/**
	 * Contains the list of all notifications to be displayed
	 */
	private af_List mNotifications = null;

	/**
	 * Notification Wall ref.
	 */
	private af_NotificationsWall mNotifWall = null;

	/**
	 * List of all counter bubbles that will display the counter
	 */
	private List<af_bubble> mCountDrawables = null;

	/**
	 * Notification adapter used to manage the ListView displaying the
	 * notifications in the Wall
	 */
	private af_NotificationAdapter mAdapter = null;

	/**
	 * Small overlay
	 */
	private af_NotificationsOverlayContainer mSmallOverlay = null;
	/**
	 * Persistent small overlay
	 */
	private af_NotificationsOverlayContainer mPersistentSmallOverlay = null;

	/**
	 * Display density scale
	 */
	private float mScale = -1f;

	/**
	 * Wall's title (used to display unread notifications count)
	 */
	private TextView mTextViewTitle = null;

	/**
	 * Wall's "mark as read" button (used to update UI)
	 */
	private af_gradientbutton mTextViewRead = null;

	/**
	 * List of widgets (used to display the counter)
	 */
	private List<af_NotificationsWidget> mCountWidgets = null;

	/**
	 * Strings map used for advanced customization
	 */
	private ConcurrentHashMap<String, String> mCustomData = null;

	/**
	 * Map used to manage In App action on the level of the manager
	 */
	private af_InAppActionManager mInAppActionMngr = null;

	/**
	 * Obtained from the filter manager singleton in the constructor; the addCustomFilter overloads
	 * write to it, and chooseNotificationsToDisplayAddNotif consults the same singleton.
	 */
	private af_CustomFilterManager mCustomFilterMngr = null;

	/**
	 * Task executor for download for notifications
	 */
	private static ScheduledExecutorService sTaskExecutor = null;

	/**
	 * Interval in seconds between consecutive calls for notifications
	 */
	private static int mNotificationsRefreshPeriod = 120;

	/**
	 * deviceID property
	 */
	private static String mDeviceID = null;

	/**
	 * isAdvertiserID property
	 */
	private static Boolean isAdvertiserID = null;

	/**
	 * Set by init; it gates push registration, enabling notifications, and rescheduling when the
	 * server sends a new refresh time.
	 */
	private static boolean mEngagementEnabled = false;

	/**
	 * Whether push registration has already been started
	 */
	private static boolean mPushInitialized = false;

	/**
	 * Size of the common thread pool executor
	 */
	private static final int DEFAULT_THREAD_POOL_SIZE = 10;

	/**
	 * Common thread pool executor for SDK's AsyncTasks
	 */
	private static final ThreadPoolExecutor threadPoolExecutor = (ThreadPoolExecutor)Executors.newFixedThreadPool(DEFAULT_THREAD_POOL_SIZE);

	//SHARED PREFERENCES RELATED STRINGS (with a package name placeholder)
	public static String SHAREDPREFS_KEYNAME_DEVICEID = "%AppPkgNamePlaceHolder.appbooster_jar_deviceID";
	public static String SHAREDPREFS_KEYNAME_ISADVERTISERID = "%AppPkgNamePlaceHolder.appbooster_jar_isAdvertiserID";
	/**
	 * Preference key that hasConfigChanged compares the freshly built payload against.
	 */
	public static String SHAREDPREFS_KEYNAME_DEVICEDATA = "%AppPkgNamePlaceHolder.appbooster_jar_deviceData";

	/**
	 * @return true if the device ID is the advertiser ID, false if it is an openUDID or not made yet
	 */
	public static boolean getIsAdvertiserID() { return isAdvertiserID != null && isAdvertiserID; }

	/**
	 * @return Advertiser ID or openUDID
	 */
	public static String getDeviceID() { return mDeviceID; }

	/**
	 * Retrieves the current instance of the notification manager
	 *
	 * @return The unique instance
	 */
	public static af_NotificationsManager getInstance() {
		// Null until init has run on a supported platform; pause and sendDeviceData check for null
		// before using it.
		return sThis;
	}

	//This is the Runnable in the thread that obtains the deviceID and sends it
	private static class GetSaveDeviceIDSendDeviceData implements Runnable {
		Context appContext;
		public GetSaveDeviceIDSendDeviceData(Context appContext) {
			this.appContext = appContext;
		}
		/**
		 * Runs on the shared pool because generateAndSaveDeviceID can block while it polls
		 * OpenUDID; device data is sent only when an ID was obtained.
		 */
		public void run() {
			String deviceID = generateAndSaveDeviceID(appContext);
			if (deviceID != null) {
				sendDeviceData(appContext, deviceID);
			}
		}
	};

	public interface af_NotificationsWidget {
		/**
		 * Shows the widget
		 *
		 * @param disableForceHidding true to force the widget to show
		 */
		void show(boolean disableForceHidding);

		/**
		 * Hides the widget
		 */
		void hide();

		/**
		 * Sets the unread count
		 */
		void setUnreadCount(int fullCount, int nonpubCount);
	}

	/**
	 * Builds the device payload and posts it only when it differs from the stored one; otherwise,
	 * if engagement is on and the manager exists, it switches notifications on so polling can
	 * begin.
	 */
	private static void sendDeviceData(Context appContext, String deviceID) {
		// The retry and sleep limits are strings because they travel in the same String varargs as
		// the URL, ID, token and payload.
		String maxRetriesOnServerError = "5";
		String maxTriesOnSrvrResendMsg = "5";
		String sleepMSecToNextResend = "100";
		if (deviceID != null) {
			String payLoadStr = af_DeviceConfiguration.createDevicePayloadJSon(appContext, deviceID, sSDKToken);
			af_Log.d(TAG, "PAYLOAD =" + payLoadStr);
			boolean isPost = true;
			// For example, on first install there is no stored payload to match, so the data is
			// posted; on later starts with an unchanged payload the network call is skipped.
			if (af_DeviceConfiguration.hasConfigChanged(appContext, SHAREDPREFS_KEYNAME_DEVICEDATA, payLoadStr)) {
				af_Log.d(TAG, "first install, sending device data");
				new af_Network.SendDeviceDataAsyncTask(appContext,isPost).execute (
					"http://sdk.sdkvendor.example/ws/sdk/generic/v2/process/index.php",
					deviceID,
					sSDKToken,
					af_Config.APPBOOSTER_VERSION,
					payLoadStr,
					maxRetriesOnServerError,
					maxTriesOnSrvrResendMsg,
					sleepMSecToNextResend
				);
			} else {
				if (mEngagementEnabled) {
					af_NotificationsManager instance = af_NotificationsManager.getInstance();
					if (instance != null) {
						af_Log.d(TAG,"not the first install, enabling notifications");
						// This is the shown code's only call to enableNotificationsAsyncTask,
						// which sets the flag that resume requires before it schedules polling.
						af_NotificationsManager.getInstance().enableNotificationsAsyncTask();
					}
				}
			}
		} else {
			af_Log.e(TAG,"Could not generate deviceID. Will try again later.");
		}
	}

	/**
	 * Returns false without writing when the ID is null or empty; otherwise it returns the result
	 * of commit().
	 */
	private static boolean saveDeviceIDInSharedPrefs(Context appContext, String deviceID, boolean isAdvertiserID) {
		boolean result = false;
		if ((deviceID != null) && (deviceID.length() > 0)) {
			SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(appContext);
			SharedPreferences.Editor editor = sharedPrefs.edit();
			SHAREDPREFS_KEYNAME_DEVICEID = SHAREDPREFS_KEYNAME_DEVICEID.replaceAll("%PkgNamePlaceHolder",appContext.getPackageName());
			SHAREDPREFS_KEYNAME_ISADVERTISERID = SHAREDPREFS_KEYNAME_ISADVERTISERID.replaceAll("%PkgNamePlaceHolder",appContext.getPackageName());
			editor.putString(SHAREDPREFS_KEYNAME_DEVICEID, deviceID);
			editor.putBoolean(SHAREDPREFS_KEYNAME_ISADVERTISERID,isAdvertiserID);
			// commit() writes synchronously, which is acceptable here because the caller runs on a
			// pool thread.
			result = editor.commit();
		}
		return result;
	}

	/**
	 * Prefers the advertising ID and falls back to OpenUDID. It sets the static mDeviceID and
	 * isAdvertiserID, may start push registration, and persists the result.
	 */
	private static String generateAndSaveDeviceID(Context appContext) {
		String deviceID = null;
		af_Log.d(TAG,"Trying to generate and save deviceID...");
		try {
			af_AdvertisingIdClient.AdInfo adInfo = af_AdvertisingIdClient.getAdvertisingIdInfo(appContext);
			// Any failure from the advertising ID client, such as the service being unavailable,
			// leads to the OpenUDID fallback.
			deviceID = adInfo.getId();
		} catch (Exception e) {
			af_Log.i(TAG, "exception while using af_AdvertisingIdClient: " + e.toString());
			deviceID = null;
		}
		// An empty ID is treated the same as a missing one.
		if (deviceID == null || deviceID.length() == 0) {
			af_Log.d(TAG,"Advertiser ID not available. Trying to generate openUDID as deviceID...");
			isAdvertiserID = false;
			// The loop polls getOpenUDID every 30 ms with no upper bound and exits only when an ID
			// appears or the thread is interrupted; after an interrupt the ID can stay null, so
			// nothing is saved and run() sends nothing.
			OpenUDID_manager.sync(appContext);
			try {
				Thread.sleep(30);
				while(deviceID == null) {
					deviceID = OpenUDID_manager.getOpenUDID();
					Thread.sleep(30);
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			af_Log.d(TAG,"OpenUDID init-ed. Generating openUDID as deviceID: " + deviceID);
			mDeviceID = deviceID;
		} else {
			af_Log.i(TAG,"Generated google advertiserID: "+deviceID+" as deviceID.");
			isAdvertiserID = true;
			mDeviceID = deviceID;
			// mPushInitialized is shared with fireAsyncInitTasks; whichever path sets it first
			// does the registration, and the other skips it.
			if (mEngagementEnabled && !mPushInitialized) {
				mPushInitialized = true;
				// The callback accepts every registration ID; the interval 24 * 3600000L is
				// 86,400,000 milliseconds, which is one day.
				af_PushManager.registerDevice(sSDKToken, appContext, new af_PushDeviceRegistration(){
					@Override
					public boolean onRegisterDevice(Context context, String registrationId) {
						return true;
					}
				}, 24 * 3600000L, true);
			}

		}
		// isAdvertiserID has been assigned in both branches above, so unboxing it here never sees
		// null.
		saveDeviceIDInSharedPrefs(appContext, deviceID, isAdvertiserID);
		return deviceID;
	}

	/**
	 * Entry point for SDK initialization on first install : generates device
	 * ID, saves it in SharedPreferences and sends an installation service call
	 * to the server
	 *
	 * @param appContext the application context
	 * @param sdktoken the sdk token
	 */
	public static void sendDeviceDataOnInstall(Context appContext, String sdktoken) {
		// Does not create the manager instance, so unless init has also run, sendDeviceData's
		// branch that enables notifications does nothing.
		af_Log.d(TAG, "Initialize device registration");
		sSDKToken = sdktoken;
		threadPoolExecutor.execute(new GetSaveDeviceIDSendDeviceData(appContext));
	}

	/**
	 * Entry point to fire tasks generating deviceID and sending device data to
	 * the server
	 *
	 * @param appContext the application context
	 */
	public static void fireAsyncInitTasks(Context appContext) {
		af_Log.d(TAG,"Firing async init tasks");
		// Device ID work goes to the pool, while push registration here runs on the caller's
		// thread.
		threadPoolExecutor.execute(new GetSaveDeviceIDSendDeviceData(appContext));
		if (mEngagementEnabled && !mPushInitialized) {
			mPushInitialized = true;
			try {
				af_PushManager.registerDevice(sSDKToken, appContext, new af_PushDeviceRegistration(){
					@Override
					public boolean onRegisterDevice(Context context, String registrationId) {
						return true;
					}
				}, 24 * 3600000L, true);
			} catch (Exception e) {
				// The flag stays true after a failure, so later calls do not retry registration.
				Log.d(TAG, "exception registering device for push: " + e.toString());
			}
		}
	}

	/**
	 * Call this method in onCreate() of the first activity the SDK will be
	 * used in.
	 *
	 * @param appContext application context
	 * @param sdktoken the SDK token
	 */
	public static void init(Context appContext, String sdktoken) {
		// Engagement defaults to enabled.
		init(appContext, sdktoken, true);
	}

	public static void init(Context appContext, String sdktoken, boolean enableEngagement) {
		// Set before the platform check, so the flag is stored even when initialization is
		// refused.
		mEngagementEnabled = enableEngagement;
		if (af_NotificationsManager.sdkOK()) {
			sSDKToken = sdktoken;
			// Each init replaces the singleton, which drops widgets, bubbles, custom data and
			// in-app actions registered on the previous instance.
			sThis = new af_NotificationsManager(appContext, sdktoken);
			// Runs after sThis is assigned, so the background sendDeviceData can find the
			// instance.
			fireAsyncInitTasks(appContext);
			af_Lang.initialize(appContext);
			af_ImageLoader.initialize(appContext);
		} else {
			af_Log.e(TAG,"the SDK isn't supported on 1.5");
		}
	}

	public static boolean sdkOK() {
		// Both reflective checks must pass; the error log above treats failure as running on
		// Android 1.5.
		return af_Reflect.has_densityDpi() && af_Reflect.has_screenLayout();
	}

	public static boolean isInitialized() {
		// Also requires af_Network to report a device ID for the app context, so this can remain
		// false until the device ID thread has finished.
		return ((sThis != null) && (sThis.mAppContext != null)
				&& af_Network.getDeviceID(sThis.mAppContext) != null);
	}

	/**
	 * Call this method in onStart() of every activity you want to display the
	 * counter in
	 *
	 * @param context Current activity context
	 */
	public static void start(Context context) {
		// Never waits; if the SDK is not yet initialized, resume logs and returns.
		af_NotificationsManager.resume(context, false);
	}

	/**
	 * Refreshes the notifications and alerts the given WebView when done
	 *
	 * @param wv WebView to alert once the download is over
	 */
	public static void refresh(WebView wv) {
		// Unlike a scheduled poll, this passes refresh=true and the WebView; it works without a
		// running scheduler.
		if (isInitialized()) {
			// Get notifications with wv param (to forceAlert() when download
			// is over)
			sThis.new GetNotificationsAsyncTask(true, wv).execute();
		} else {
			af_Log.e(TAG,"refresh: the SDK isn't fully initialized yet");
		}
	}

	/**
	 * Call this method in onPause() of every activity you want to display the
	 * counter in
	 */
	synchronized public static void pause() {
		// Hides the wall and stops future polls. Tasks already started still finish, but with the
		// context cleared their download returns early.
		af_NotificationsManager mngr = getInstance();
		if (mngr != null) {
			mngr.hide();
		}
		if (sTaskExecutor != null) {
			// shutdown() cancels future runs of the fixed-rate task, and nulling the field lets
			// resume create a new scheduler.
			sTaskExecutor.shutdown();
			sTaskExecutor = null;
		}
		mActivityContext = null;
	}

	/**
	 * Skips resuming when the activity is finishing, so polling is not restarted for it.
	 */
	synchronized public static void resume(Context context) {
		boolean isFinishing = false;
		if (context instanceof Activity) {
			isFinishing = ((Activity) context).isFinishing();
		}
		if (!isFinishing) {
			resume(context, false);
		}
	}

	synchronized public static void destroy(Context context) {
		af_PushManager.onDestroy(context);
	}

	/**
	 * Call this method in onResume() of every activity you want to display the
	 * counter in
	 *
	 * @param context Current activity context
	 */
	synchronized public static void resume(Context context, boolean waitForSDKInit) {
		af_NotificationsManager mngr = getInstance();
		// Recorded before the init check, so the context is kept even when this call returns
		// early.
		mActivityContext = context;
		if (waitForSDKInit) {
			try {
				int loopCount = 0;
				// With waitForSDKInit, the 10th failed check returns after nine 200 ms sleeps,
				// about 1.8 s in total; an interrupt ends the wait and execution continues.
				while (!isInitialized()) {
					if (++loopCount == 10) {
						af_Log.e(TAG,"resume: the SDK wasn't initialized");
						return;
					}
					if (isLoggingEnabled())
						af_Log.i(TAG, "SDK is not initialized yet, waiting...");
					Thread.sleep(200);
				}
			} catch (InterruptedException e) { /* Fallthrough */}
		} else if (!isInitialized()) {
			af_Log.e(TAG,"resume: the SDK isn't fully initialized yet");
			return;
		}
		// The null check on sTaskExecutor means repeated resume calls never start a second
		// scheduler.
		if (sEnableNotifications && (mngr != null) && (sTaskExecutor == null)
				&& (mActivityContext != null)) {
			schedulePeriodicPoll(false);
		}
	}

	/**
	 * Locks the class monitor shared with the static synchronized methods and flips the flag only
	 * once. Polling starts immediately if an activity is visible; otherwise the next resume starts
	 * it.
	 */
	public void enableNotificationsAsyncTask() {
		synchronized (af_NotificationsManager.class) {
			if (!sEnableNotifications && mEngagementEnabled) {
				sEnableNotifications = true;

				if (sTaskExecutor == null && mActivityContext != null) {
					schedulePeriodicPoll(false);
				}
			}
		}
	}

	/**
	 * Synchronizes on mActivityContext, so every caller checks it is non-null first. The previous
	 * scheduler is replaced. For example, with a period of 120, a call from resume polls at 0, 120
	 * and 240 s; after the server sends 300, bChangedDelay makes the first poll come 300 s later.
	 */
	private static void schedulePeriodicPoll(boolean bChangedDelay) {
		synchronized (mActivityContext) {
			af_Log.d(TAG,"Poll notifications every " + mNotificationsRefreshPeriod + " seconds");
			if (sTaskExecutor != null) {
				sTaskExecutor.shutdown(); // got a new window we are visiting,
				sTaskExecutor = null;
			}

			sTaskExecutor = Executors.newScheduledThreadPool(1);

			sTaskExecutor.scheduleAtFixedRate(new Runnable() {
				public void run() {
					if (af_NotificationsManager.isLoggingEnabled()) {
						af_Log.d(TAG,"Ready to get notifications");
					}
					// A new task is created on every tick because an AsyncTask can be executed
					// only once.
					sThis.new GetNotificationsAsyncTask(false, null).execute();
				}
			}, bChangedDelay ? mNotificationsRefreshPeriod : 0, mNotificationsRefreshPeriod,
					TimeUnit.SECONDS);
		}
	}
		
	/**
	 * Sets whether log messages should be shown
	 *
	 * @param enableLogging flag (true/false)
	 */
	public static void enableLogging(boolean enableLogging) {
		sEnableLogging = enableLogging;
	}

	/**
	 * Retrieves the loggin state
	 *
	 * @return flag (true/false)
	 */
	public static boolean isLoggingEnabled() {
		return sEnableLogging;
	}

	/**
	 * Adds a widget to display count
	 *
	 * @param widget New widget
	 */
	public void addNotificationsWidget(af_NotificationsWidget widget) {
		// Created on first add, so a remove before any add returns false.
		if (mCountWidgets == null) {
			mCountWidgets = Collections.synchronizedList(new ArrayList<af_NotificationsWidget>());
		}
		mCountWidgets.add(widget);
	}

	/**
	 * Removes a widget
	 *
	 * @param widget widget to remove
	 * @return true if the widget was successfully removed, false otherwise
	 */
	public boolean removeNotificationsWidget(af_NotificationsWidget widget) {
		boolean res = false;
		if (mCountWidgets != null) {
			try {
				// Returns false both when the widget was not registered and when the list rejects
				// removal.
				res = mCountWidgets.remove(widget);
			} catch (UnsupportedOperationException e) {
				res = false;
			}
		}
		return res;
	}

	/**
	 * Creates a counter bubble by manually passing the background color
	 *
	 * @param size Size of the counter bubble
	 * @param color Background color of the counter bubble
	 *
	 * @return Newly-created counter drawable
	 */
	public Drawable getDrawableCount(int size, int color) {
		// The bubble uses the current activity context and is registered, so UpdateDrawables sets
		// its text to the unread total.
		af_bubble b = new af_bubble(mActivityContext, size, color);
		addDrawableCount(b);
		return b;
	}

	/**
	 * Associates a CheckedTextView to the notification manager, which will
	 * update this CheckedTextView's counter when a notification is
	 * received.
	 *
	 * @param persistent if <code>true</code> the CheckedTextView is used as the
	 *            persistent counter, else as the "clearable" counter.
	 */
	public void setSmallOverlay(Context c, CheckedTextView so, boolean persistent) {
		if (so != null) {
			if (persistent) {
				// The persistent overlay only receives counts on the next UpdateDrawables; the
				// clearable one is updated at once when the summed count is positive.
				mPersistentSmallOverlay = new af_NotificationsOverlayContainer(c, so, true);
			} else {
				mSmallOverlay = new af_NotificationsOverlayContainer(c, so, false);
				int nopub = getUnreadCount(false);
				if (nopub > 0) { // if there are notifications
					UpdateDrawables(getUnreadCount(true), nopub);
				}
			}
		}
	}

	/**
	 * @return View associated to the persistent counter TextView. This View can
	 * then be added to a view group, in order to change the layout when
	 * the persistent counter is to be displayed.
	 */
	public View getSmallOverlay() {		
		// Requires an earlier setSmallOverlay call with persistent=true; otherwise the field is
		// null.
		return mPersistentSmallOverlay.getView();
	}

	/**
	 * Use custom gradient to draw the top bar of the notification wall.
	 *
	 * @param startColor Start color (top)
	 * @param endColor   End color (bottom)
	 */
	public void useGradient(int startColor, int endColor) {
		useGradient(true, startColor, endColor);
	}

	/**
	 * Set if  custom gradient is used to draw the top bar of the notification wall.
	 *
	 * @param enable
	 * @param startColor Start color (top)
	 * @param endColor   End color (bottom)
	 */
	public void useGradient(boolean enable,int startColor, int endColor) {
		// Stored in the shared gradient singleton rather than on this manager, so it survives a
		// re-init.
		af_CustomGradient.getInstance().setCustomGradient(enable,startColor, endColor);
	}

	public void setNotificationsWallTitle(TextView title) {
		mTextViewTitle = title;
		
		// For example, 0 or 1 unread uses the singular key, giving the localized word followed by
		// "(1)", while 3 unread uses the plural key with "(3)".
		int nbNotifs = getUnreadCount(true);
		String notifsKey = "NOTIFICATIONS";
		if (nbNotifs <= 1) {
			notifsKey = "NOTIFICATION";
		}
		String strtitle = String.format(Locale.getDefault(), "%s (%d)",
				af_Lang.getInstance(mActivityContext).getLocalizedString(notifsKey), nbNotifs);
		title.setText(strtitle);
	}

	public void setNotificationsWallReadButton(af_gradientbutton read) {
		String imgURL = "";
		boolean enable = false;
		int color = 0;

		// Remembers the button so updateUICount can refresh it later.
		if ((mTextViewRead == null) || read != mTextViewRead) {
			mTextViewRead = read;
		}

		// -1 means the density has not been read yet, which happens when the constructor found no
		// display metrics.
		if (mScale == -1f) {
			mScale = this.mActivityContext.getResources().getDisplayMetrics().density;
		}
		// The icon size is 20 dp rounded: at density 1.5, 20 * 1.5 + 0.5 = 30.5, which truncates
		// to 30 px.
		if (getUnreadCount(true) == 0) {
			imgURL = "http://static.sdkvendor.example/sdk/android/readInactive.png";
			color = 0xffaaaaaa;
		} else {
			imgURL = "http://static.sdkvendor.example/sdk/android/read.png";
			enable = true;
			color = 0xffffffff;
		}
		af_ImageLoader
                .start((int) (20 * mScale + 0.5f), imgURL, mTextViewRead, 0, false);
		mTextViewRead.setEnabled(enable);
		mTextViewRead.setTextColor(color);
	}

	/**
	 * Shows the notifications wall
	 *
	 */
	public void show(Context c,boolean isForce) {
		// A visible wall is brought to the front; otherwise an existing hidden wall is reused, or
		// a new one is created with the given context.
		if (isWallShowing()) {
			af_Log.e(TAG,"Wall is already showing");
			mNotifWall.bringToFront();
		} else {
			if (mNotifWall == null) {
				mNotifWall = new af_NotificationsWall(c);
			}
			mNotifWall.show(isForce);
		}
	}

	public void show(af_Notification notification) {
		// Needs mAdapter, which exists only once a download task has reached onPreExecute.
		show(mActivityContext,false);
		this.mAdapter.onNotificationClick(notification);
	}

	/**
	 * Hides the notification wall
	 *
	 */
	public void hide() {
		if (isWallShowing()) {
			mNotifWall.dismiss();
		}
	}

	public String getLastTitle() {
		// Null for a missing or empty list; after a download the list has been sorted, so index 0
		// is the first in that order.
		if (mNotifications == null || mNotifications.isEmpty()) {
			return null;
		}
		return mNotifications.get(0).title;
	}

	public boolean isWallShowing() {
		return isInitialized() && (mNotifWall != null) && mNotifWall.isShowing();
	}

	/**
	 * Retrieves the list of notifications
	 *
	 * @return Ordered list of notification (first = most recent)
	 */
	public List<af_Notification> getNotifications() {
		// Returns the live list; each poll replaces it, so a caller keeps seeing the old list
		// object.
		return mNotifications;
	}

	/**
	 * Adds advanced personalization values to the mCustomData map
	 *
	 * @param key Key, such as [YOUR_TOKEN]
	 * @param value value your [YOUR_TOKEN] is replaced with.
	 * @return the builder object, which can be chained
	 */
	public af_NotificationsManager addCustomData(String key, String value) {
		// For example, key "NAME" becomes "[NAME]". A null value is stored as "" because
		// ConcurrentHashMap rejects null values, and a null key is ignored. Replacement happens
		// after each download, so data added now applies from the next poll.
		if (key != null) {
			mCustomData.put(String.format(Locale.US, "[%s]", key),value == null ? "" : value);
		}
		return this;
	}

	/**
	 * The title is refreshed only when allRead is true, which requires a title view set earlier;
	 * the read button is always refreshed.
	 */
	public void updateUICount(boolean allRead) {
		UpdateDrawables(getUnreadCount(true), getUnreadCount(false));
		if (allRead) {
			setNotificationsWallTitle(mTextViewTitle);
		}
		setNotificationsWallReadButton(mTextViewRead);
	}

	public boolean allRead() {
		// With at least one unread notification, it marks all as read in memory, persists this
		// through an async DB task and refreshes the UI, returning true; otherwise it does nothing
		// and returns false.
		if (getUnreadCount(true) > 0) {
			if (mNotifications != null) {
				for (af_Notification n : mNotifications) {
					n.read = true;
				}
			}
			(new af_db.setEventAllReadAsyncTask()).execute(this.mActivityContext);
			updateUICount(true);
			return true;
		}
		return false;
	}


	public void HideBar() {
		if (mCountWidgets != null) {
			for (af_NotificationsWidget d : mCountWidgets) {
				d.hide();
			}
		}
	}

	public void ShowBar() {
		if (mCountWidgets != null) {
			for (af_NotificationsWidget d : mCountWidgets) {
				d.show(false);
				// show(false) here, versus show(true) in ShowForceBar, which per the widget
				// interface forces display.
				d.setUnreadCount(getUnreadCount(true), getUnreadCount(false));
			}
		}
	}

	public void ShowForceBar() {
		if (mCountWidgets != null) {
			for (af_NotificationsWidget d : mCountWidgets) {
				d.show(true);
				d.setUnreadCount(getUnreadCount(true), getUnreadCount(false));
			}
		}
	}

	public af_NotificationAdapter getAdapter() {
		return mAdapter;
	}

	/**
	 * Adds an action to be executed in case of In App Notification received
	 *
	 * @param triggerName event key the method should be associated to in your In App notification
	 * @param theObject   object on which the action should be fired
	 * @param methodName  the name of the method to execute
	 * @return the builder object, which can be chained
	 */
	public af_NotificationsManager addInAppAction(String triggerName, Object theObject,
			String methodName) {
		// Stored on this instance's in-app action manager, which is handed to every new adapter in
		// onPreExecute.
		mInAppActionMngr.put(triggerName, theObject, methodName);
		return this;
	}

	public af_NotificationsManager addCustomFilter(String filterKey,String value) {
		// All overloads write to the filter manager singleton, so filters outlive a manager
		// replaced by init.
		mCustomFilterMngr.put(filterKey, value);
		return this;
	}

	public af_NotificationsManager addCustomFilter(String filterKey,long value) {
		mCustomFilterMngr.put(filterKey, value);
		return this;
	}

	public af_NotificationsManager addCustomFilter(String filterKey,BigDecimal value) {
		mCustomFilterMngr.put(filterKey, value);
		return this;
	}

	public af_NotificationsManager addCustomFilter(String filterKey,List<String> value) {
		mCustomFilterMngr.put(filterKey, value);
		return this;
	}

	public void useFullScreenStyle(boolean is) {
		// A static setting on the wall class rather than on any instance.
		af_NotificationsWall.setFullScreen(is);
	}

	/**
	 * Private and called only by init; both contexts start as the given context, and resume later
	 * replaces the activity one.
	 */
	private af_NotificationsManager(Context context, String sdktoken) {
		mAppContext = context;
		mActivityContext = context;
		mCustomData = new ConcurrentHashMap<String, String>();
		mInAppActionMngr = new af_InAppActionManager();
		mCustomFilterMngr = af_CustomFilterManager.getInstance();
		if (context != null && context.getResources() != null
				&& context.getResources().getDisplayMetrics() != null) {
			// When resources or metrics are missing, mScale stays -1 and is read later in
			// setNotificationsWallReadButton.
			mScale = context.getResources().getDisplayMetrics().density;
		}
	}

	/**
	 * Adds a Drawable whose String value needs to be updated
	 *
	 * @param d Drawable to add
	 */
	private void addDrawableCount(af_bubble d) {
		// Bubbles are only ever added; this class has no method to remove one.
		if (mCountDrawables == null) {
			mCountDrawables = new ArrayList<af_bubble>();
		}
		mCountDrawables.add(d);
	}

	/**
	 * Returns the sum of all unread notification "counts"
	 *
	 * @return The total count
	 */
	public int getUnreadCount(boolean includeNonAds) {
		// For example, with unread notifications whose count fields are 2, 0 and 5,
		// includeNonAds=true gives 3 and false gives 7.
		int count = 0;
		if (mNotifications != null) {
			for (af_Notification n : mNotifications) {
				if (!n.read) {
					count += (includeNonAds ? 1 : n.count);
				}
			}
		}
		return count;
	}

	/**
	 * Updates all counters with the unread counts
	 *
	 * @param fulltotal Count of all unread notifications
	 * @param nonpubtotal Count of unread non-ad notifications
	 */
	private void UpdateDrawables(int fulltotal, int nonpubtotal) {
		// Overlays and widgets get both totals; bubbles show only the full total as text.
		if (mPersistentSmallOverlay != null) {
			mPersistentSmallOverlay.setUnreadCount(fulltotal, nonpubtotal);
		}
		if (mSmallOverlay != null) {
			mSmallOverlay.setUnreadCount(fulltotal, nonpubtotal);
		}
		if (mCountDrawables != null) {
			for (af_bubble d : mCountDrawables) {
				d.setString(String.valueOf(fulltotal));
			}
		}
		if (mCountWidgets != null) {
			for (af_NotificationsWidget d : mCountWidgets) {
				d.setUnreadCount(fulltotal, nonpubtotal);
			}
		}
	}

	af_NotificationsWall getNotificationWall() {
		return mNotifWall;
	}

	/**
	 * Downloads notifications from the cloud, adds the resulting list to the
	 * existing local notifications and selects the ones to display
	 */
	public void downloadLatestNotifications(Context activityContext, boolean isRefresh) {
		// Both start at -1; when the server returns nothing, lastPoll stays -1, so the
		// release-date check only passes notifications dated -1 or earlier.
		long prefsLastPoll = -1;
		long lastPoll = -1;

		af_ListTypeLimits types = null;

		// Assigned before the null check, so a null argument also clears the shared context.
		mActivityContext = activityContext;
		final af_db DB = af_db.getDBSync(mAppContext);
		if (activityContext == null) {
			af_Log.d(TAG,"Activity context is null, not downloading latest notifications.");
			return;
		}

		try {
			// Starts from the notifications already stored in the database, and downloaded ones
			// are appended to them.
			af_ArrayList curNotifs =
					new af_ArrayList(DB.getNotifications(activityContext, false));

			af_List newNotifs = null;

			final SharedPreferences settings =
					PreferenceManager.getDefaultSharedPreferences(activityContext);
			prefsLastPoll = settings.getLong(af_NotificationsManager.PREFS_KEY_LAST_POLL, -1);
			// Check for config changes
			String newDeviceConfig = af_DeviceConfiguration.getDeviceConfigIfChanged(activityContext);
			// Sends the token, the changed config (or null), the refresh flag and the stored last
			// poll.
			final String json =
					af_Network
							.getNotifications(sSDKToken, newDeviceConfig, isRefresh, prefsLastPoll);
			if (json != null) {

				try {
					JSONObject cfg = new JSONObject(json);
					try {
						// getInt throws when the key is missing, and the catch below lets parsing
						// continue. Only a positive, different period reschedules, with a delay so
						// the next poll comes one new period later.
						int refreshPeriod = cfg.getInt("setAutoRefreshTime");
						if (refreshPeriod > 0 && mNotificationsRefreshPeriod != refreshPeriod) {
							af_Log.d(TAG,"received new autorefresh time: "+refreshPeriod);
							mNotificationsRefreshPeriod = refreshPeriod;
							if (mActivityContext != null && mEngagementEnabled) {
								schedulePeriodicPoll(true);
							}
						}
					} catch (Exception ex) {
						// no usable auto refresh time in the response
					}

					final af_JSONNotifications jsonNotifs =
							new af_JSONNotifications(json);

					newNotifs = jsonNotifs.getNotifications(activityContext, DB);
					// Stores and returns the server value when positive; otherwise it falls back
					// to the stored value or to the current time in seconds.
					lastPoll = updateLastCall(jsonNotifs.getLastPoll(), settings, prefsLastPoll);
					String lang = jsonNotifs.getLangCodeIfDictionaryUpdateNeeded();
					if (lang != null) {
						af_Lang.getInstance(activityContext).forceUpdate(lang);
					}
					//Resolve if device config changed server side.
					boolean configChanged = jsonNotifs.isConfigUpdatedServerSide();
					types = jsonNotifs.getTypeLimits(activityContext);
					// The new config is saved only when there was one to send and the server
					// reports it was applied.
					if (configChanged && newDeviceConfig != null) {
						//Store  the new saved config
						af_DeviceConfiguration.saveConfig(activityContext, newDeviceConfig);
					}
				} catch (JSONException e) {
					// Malformed JSON ends the download here, so the list stays as onPreExecute
					// left it (empty) and the DB is not updated.
					return;
				}


				if (newNotifs != null) {
					curNotifs.addAll(newNotifs);
				}
			}
			// Also runs when there is no response, using only stored notifications and default
			// type limits.
			chooseNotificationsToDisplay(curNotifs, DB, types, lastPoll, newDeviceConfig);

			if (mNotifications != null) {
				// Uses the natural ordering of af_Notification.
				java.util.Collections.sort(mNotifications);
			}

			// Done after selection, so tokens are replaced only in notifications chosen for
			// display.
			replaceCustomData();

		} catch (RuntimeException e) {
			if (activityContext == null) {
				af_Log.e(TAG,"Exception while getting notifications."
						+ "Null Context.Closing activity while it is starting?");
			} else {
				af_Log.e(TAG,"Exception while getting notifications.", e);
			}
		}
	}

	/**
	 * For example, server value 0 with a stored value of -1 gives the current time divided by
	 * 1000; a positive server value is committed and returned unchanged.
	 */
	private long updateLastCall(long last, final SharedPreferences settings, long lastCall) {
		if (last > 0) {
			SharedPreferences.Editor e = settings.edit();
			e.putLong(af_NotificationsManager.PREFS_KEY_LAST_POLL, last);
			e.commit();
		} else {
			if (lastCall > 0) {
				last = lastCall;
			} else {
				last = System.currentTimeMillis() / 1000L;
			}
		}
		return last;
	}

	private void chooseNotificationsToDisplay(
			af_ArrayList notifs, af_db DB, af_ListTypeLimits types, long last,
			String deviceConfig) {
		// For each type, the first pass adds eligible notifications up to the maximum while
		// enforcing the repeat limit, and the second pass tops up to the minimum without it. With
		// max 2, min 3 and four eligible: pass one adds two and stops; pass two skips those two,
		// already contained, adds the third, and stops at 3.
		Long appVersion = getAppVersionFromDeviceConfig(deviceConfig);
		Set<Integer> notifTypes = notifs.getTypes();
		if (types == null) {
			types = new af_ListTypeLimits();
		}
		if (mNotifications != null) {
			mNotifications.clear(); // a push download refills the shown list itself
		}

		for (Integer i : notifTypes) {
			int min = types.getMinForType(i);
			int max = types.getMaxForType(i);
			int total = 0;

			for (af_Notification n : notifs.get(i)) {
				if (max != -1 && total >= max) {
					break;
				}
				total = chooseNotificationsToDisplayAddNotif(n, true, last, total, appVersion);
			}

			for (af_Notification n : notifs.get(i)) {
				if (min == -1 || total >= min) {
					break;
				}
				total = chooseNotificationsToDisplayAddNotif(n, false, last, total, appVersion);
			}
		}

		// Persists every notification, including the lastPrinted and printCount values changed
		// during selection.
		DB.updateBatch(notifs);
	}

	private int chooseNotificationsToDisplayAddNotif(
			af_Notification n, boolean force, long last, int total, Long appVersion) {

		// Every time check uses last. For example, with repeatInterval 60 and lastPrinted 1000,
		// last 1061 passes, while 1060 fails because the comparison is strict.
		if ((mNotifications != null && n.type <= af_Config.LAST_KNOWN_TYPE && !mNotifications.contains(n)) &&
				// notification with App Version != version installed :
				(appVersion == null || n.appVersion == null || appVersion >= n.appVersion) &&
				// notification not in the future
				(n.release_date <= last) &&
				// not expired:
				(n.expiration_date == null || n.expiration_date == 0 || n.expiration_date > last) &&
				// not repeating too many times:
				(!force || n.maxRepeatCount == 0 || n.printCount < n.maxRepeatCount) &&
				// has waited enough:
				(n.repeatInterval == 0 || (n.lastPrinted + n.repeatInterval < last)) &&
				// passes custom filters' condition
				af_CustomFilterManager.getInstance().displayNotification(n)) {

			// Recorded on both passes, so a minimum top-up also counts toward printCount.
			n.lastPrinted = last;
			n.printCount++;
			mNotifications.add(n);
			total++;
		}
		return total;
	}

	/**
	 * Falls back to the last known config when none changed. For example, "1.2.3" becomes 123 and
	 * "45" stays 45; unparseable text yields null, which disables the version check.
	 */
	private Long getAppVersionFromDeviceConfig(String deviceConfig) {
		Long appVersion = null;
		if (deviceConfig == null) {
			deviceConfig = af_DeviceConfiguration.getLastKnownConfig(mActivityContext);
		}
		if (deviceConfig != null) {
			try {
				JSONObject obj = new JSONObject(deviceConfig);
				String av = obj.optString("appv", null);
				if (!TextUtils.isEmpty(av)) {
					appVersion = Long.parseLong(av.replace(".", "")); // appv is written with a dot between its digits
				}
			} catch (Exception e) {
				appVersion = null;
			}
		}
		return appVersion;
	}

	/**
	 * Replaces every bracketed token literally in the title and content of each displayed
	 * notification. In URLs, the four reserved tags, compared case-insensitively, are left in
	 * place.
	 */
	private void replaceCustomData() {
		if (mNotifications != null && mCustomData != null && mCustomData.size() > 0) {
			for (af_Notification notif : mNotifications) {
				for (Map.Entry<String, String> data : mCustomData.entrySet()) {
					String token = data.getKey();
					String value = data.getValue();

					if (notif.title != null) {
						notif.title = notif.title.replace(token, value);
					}

					if (notif.content != null) {
						notif.content = notif.content.replace(token, value);
					}

					if (notif.url != null) {
						if (!(token.equalsIgnoreCase(af_Config.URL_CUSTOM_TAG_DID) || token.equalsIgnoreCase(af_Config.URL_CUSTOM_TAG_NID)
								|| token.equalsIgnoreCase(af_Config.URL_CUSTOM_TAG_TOKEN) || token
								.equalsIgnoreCase(af_Config.URL_CUSTOM_TAG_TYPE))) {
							notif.url = notif.url.replace(token, value);
						}
					}
				}
			}
		}
	}
}
