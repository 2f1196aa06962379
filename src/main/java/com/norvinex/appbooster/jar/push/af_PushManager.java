/*
 * Connects GCM push messages to the notification service and the notification wall. The
 * registration callbacks send the push token to the server on a new thread. onMessage decodes a
 * message, refreshes the notification cache and posts a system notification whose intent carries
 * the notification id. onResume later reads that id from the activity's intent and opens the
 * matching notification or the wall. registerDevice checks GCM support and requests a registration
 * id if none is stored, or registers an existing id with the server on a background task held in
 * sRegisterTask, which onDestroy cancels.
 */
package com.norvinex.appbooster.jar.push;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.norvinex.appbooster.jar.af_NotificationsManager;
import com.norvinex.appbooster.jar.tools.af_Network;
import com.norvinex.appbooster.jar.tools.af_Notification;
import com.norvinex.appbooster.jar.tools.af_db;
import com.google.android.gcm.GCMRegistrar;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public final class af_PushManager {

	/////////////////
	// CONSTANTS ///
	/////////////////
	public final static String NORVINEX_SENDER_ID = "YOUR_GCM_SENDER_ID";
	private static final String TAG = "af_PushManager"; 
	/**
	 * One fixed id, so each new push replaces the previous notification in the status bar rather
	 * than stacking.
	 */
	private static final int PUSH_NOTIFICATION_ID = -1358954496;
		
	/**
	 * Key of the intent extra holding the notification id; displayNotification writes it, and
	 * onResume reads it and then removes it.
	 */
	private static final String EXTRA_PUSH_AFID = "com.norvinex.appbooster.jar.push.af_PushManager:pushAfid";
	
	
	/**
	 * Tracks at most one pending server-registration task; onPostExecute clears it and onDestroy
	 * cancels it.
	 */
	private static AsyncTask<Void, Void, Void> sRegisterTask = null;
	
	/**
	 * Call this function in your gcm receiver's onRegistered function.
	 * @param sdkToken Token for call to service functions.
	 * @param context The current Context.
	 * @param registrationId The registrationId previously received in onRegistered function.
	 */
	public static void onRegistered(String sdkToken, Context context, String registrationId) {
		if (af_NotificationsManager.isLoggingEnabled()) {
			Log.i(TAG, "Device registered");
		}
		Log.d(TAG, "register push token with server");
		// Returns at once; the token is sent on a new thread and the server's reply is discarded.
		sendPushTokenAsync(sdkToken, context, registrationId);
	}
	
	/**
	 * Call this function in your gcm receiver's onUnregistered function.
	 * @param sdkToken Token for call to service functions.
	 * @param context The current Context.
	 * @param registrationId The registrationId previously received in onRegistered function.
	 */
	public static void onUnregistered(String sdkToken, Context context, String registrationId) {
		if (af_NotificationsManager.isLoggingEnabled()) {
			Log.i(TAG, "Device unregistered");
		}
		
		Log.d(TAG, "unregister push token with server");
		// The literal "unset" is sent in place of the token, so registrationId is not used here.
		sendPushTokenAsync(sdkToken, context, "unset");
	}
	
	/**
	 * Call this function in your gcm receiver's onMessage function.
	 * @param context The current Context.
	 * @param intent The intent sent to your GCM receiver.
	 * @param nextActivityClass The activity that will be launched when the push notification is clicked.
	 * @param intentFlags Flags to add to the notification intent that is launched when the notification is clicked.
	 * @param notificationIcon Icon resource of the displayed notification.
	 * @return true if handled, false otherwise
	 */
	public static boolean onMessage(Context context, 
									Intent intent, 
									Class<?> nextActivityClass, 
									Integer intentFlags,
									int notificationIcon) {
		boolean handled = false;
		
		if (af_NotificationsManager.isLoggingEnabled()) {
			Log.i(TAG, "Received message");
		}
		
		// A message without extras is not handled and returns false.
		Bundle extras = intent.getExtras();
		
		if (extras != null) {
			Log.d(TAG, "Extras is not null");
			
			try {
				// Each extra is cast to String and URL-decoded as UTF-8; a missing key gives null.
				String title = getUrlDecodedExtra(extras, "ab_title");
				String description = getUrlDecodedExtra(extras, "ab_desc");
				String notifIdStr = getUrlDecodedExtra(extras, "ab_notid");
				
				Log.d(TAG, "Title: " + title);
				Log.d(TAG, "Desc: " + description);
				Log.d(TAG, "NotifId: " + notifIdStr);
				
				int afid = 0;
				
				// Missing, empty or non-numeric ids become 0: "42" gives 42 and "4x" gives 0. Only
				// a non-zero id leads to a notification, otherwise handled stays false.
				if (!TextUtils.isEmpty(notifIdStr)) {
					try {
						afid = Integer.parseInt(notifIdStr);
					} catch (NumberFormatException ex) {
						afid = 0;
					}
				}
				
				Log.d(TAG, "AFID: " + afid);
				
				if (afid != 0) {
					
					if (af_NotificationsManager.isLoggingEnabled()) {
						Log.i(TAG, "Downloading latest notifications...");
					}
					
					// update notifs cache (download performed in same thread)
					af_NotificationsManager.getInstance().downloadLatestNotifications(context, false);
					
					if (af_NotificationsManager.isLoggingEnabled()) {
						Log.i(TAG, "Download finished");
					}
					
					Log.i(TAG, "Display notification");
					
					// The notification is posted only after downloadLatestNotifications returns.
					displayNotification(title, 
										description, 
										afid, 
										context, 
										nextActivityClass, 
										intentFlags,
										notificationIcon);
					
					handled = true;
				}
			}
			catch (IllegalArgumentException ex) {
				// URLDecoder throws IllegalArgumentException on a malformed % escape; the message
				// is then logged and reported as not handled.
				Log.e(TAG, "Error while decoding string", ex);
			}
			
		}
				
		return handled;
	}
	
	
	/**
	 * Meant for the launched activity's onResume. A null activity, a null intent or no extras does
	 * nothing, and getInt gives 0 when the key is absent.
	 */
	public static void onResume(Activity activity) {
		Bundle extras = null;
		Intent intent;
		
		if (activity != null) {
			intent = activity.getIntent();
			if (intent != null) {
				extras = intent.getExtras();
			}
		}
		
		if (extras != null) {
			int afid = extras.getInt(EXTRA_PUSH_AFID);
			
			boolean log = af_NotificationsManager.isLoggingEnabled();
			if (log) {
				Log.i(TAG, "Ready to open notification wall");
				Log.d(TAG, "afid: " + afid);
			}
			
			if (afid != 0) {
	            af_NotificationsManager notifMngr = af_NotificationsManager.getInstance(); 
	            
	            // first search notification in db
	            af_Notification notif = null;
	            // A lookup failure is logged and treated as not found. Not found opens the wall
	            // through show(activity, false), and found opens that notification.
	            af_db db = af_db.getDBSync(activity.getApplicationContext());
	            try {
	            	// return notification if exists
	            	notif = db.getNotificationById(activity, afid);
	            }
	            catch (Exception ex) {
	            	Log.e(TAG, "Error at onResume:db.getNotificationById " + ex.getMessage());
	            }
	            
	            
	            if (notif == null) {
	            	notifMngr.show(activity, false);
	            }
	            else {
	            		notifMngr.show(notif);
	            }
			}
			
			// The extra is removed, even when it held 0, so a later resume with the same intent
			// does not open the wall again.
			activity.getIntent().removeExtra(EXTRA_PUSH_AFID);
		}
	}
	
	
	
	/**
	 * Check that appBooster is registered to the service, and register it if needed.
	 * @param sdkToken Token for call to service functions.
	 * @param context The current Context.
	 * @param regId value for parameter regid
	 * @param isPushTokenSentWithGetNotifs true if the push token was already sent with the notifications request
	 * @return true is device is successfully registered
	 */
	public static boolean registerAppBoosterDevice(String sdkToken, 
												   Context context, 
												   String regId, 
												   boolean isPushTokenSentWithGetNotifs) {
		
		if (af_NotificationsManager.isLoggingEnabled()) {
			Log.i(TAG, "Register device: " + regId);
		}
		
		// push token already registered on server
		if (isPushTokenSentWithGetNotifs) {
			return true;
		}
		else {
			// This network call runs on the calling thread. Only an exact "ACK" reply counts as
			// success; null or any other text returns false.
			String resp = af_Network.sendPushToken(sdkToken, context, regId);
			if (resp != null && resp.equals("ACK")) {
				// register successful
				return true;
			}
		}
		return false;
	}
	
	
	/**
	 * Cancels a pending registration task with interruption. RuntimeException from
	 * GCMRegistrar.onDestroy is logged, and NoClassDefFoundError is swallowed so it does not leave
	 * this method.
	 */
	public static void onDestroy(Context context) {
		if (sRegisterTask != null) {
			sRegisterTask.cancel(true);
			sRegisterTask = null;
		}
		try {             
	           GCMRegistrar.onDestroy(context);   
	    } catch (RuntimeException e) {
	        Log.e(TAG, "Error while destroying GCMRegistrar: " + e.getMessage());
	    }
	    catch (NoClassDefFoundError err) {
	    }
	}
	
	
	public static void registerDevice(	final String sdkToken,
										final Context context,
										final af_PushDeviceRegistration handler,
										final Long lifespan,
										final boolean isPushTokenSentWithGetNotifs) {

		// On failure a new UnsupportedOperationException with a longer message is thrown; the
		// original exception is not attached as its cause.
		try {
			GCMRegistrar.checkDevice(context);
		} catch (UnsupportedOperationException ex) {
			
			String ErrorMsg = "You are probably running on a pre-2.2 Android device that doesn't support GCM or a device or emulator with Google APIs not installed."
					+ "If using a new emulator, dont use the default one, try creating a new one ensuring Google APIs option selected."
					+ ex.getMessage();
			Log.e(TAG, ErrorMsg + ex.getMessage());
			throw new UnsupportedOperationException(ErrorMsg);
		}
		
		
		// An empty id means GCM has none stored. Registering then returns no id here; the id
		// arrives later through the receiver's onRegistered.
		final String regId = GCMRegistrar.getRegistrationId(context);
		
		if (regId.equals("")) {
			// Automatically registers application on startup.
			GCMRegistrar.register(context, NORVINEX_SENDER_ID);
		} else {
			// Device is already registered on GCM, check server.
			if (!GCMRegistrar.isRegisteredOnServer(context)) {
				// Not registered on server, we need to register it.
				sRegisterTask = new AsyncTask<Void, Void, Void>() {
		
					@Override
					protected Void doInBackground(Void... params) {
						// A null handler counts as success. registerAppBoosterDevice still runs
						// when the handler fails, and both must succeed.
						boolean handlerSuccess;
						if (handler == null) {
							// handler is not set, so no correction to do
							handlerSuccess = true;
						}
						else {
							handlerSuccess = handler.onRegisterDevice(context, regId);	
						}
						
						boolean sdkRegistrationSuccess = registerAppBoosterDevice(sdkToken, context, regId, isPushTokenSentWithGetNotifs);
						
						if (sdkRegistrationSuccess && handlerSuccess) {
							// If registration succeeds, stores the registration ID
							// and set its lifespan
							GCMRegistrar.setRegisteredOnServer(context, true);
							// The default lifespan is 86400000 ms, which is 24 × 3600 × 1000.
							long regLifespan;
							if (lifespan == null) {
								// one day
								regLifespan = 86400000L;
							}
							else {
								regLifespan = lifespan.longValue();
							}
							GCMRegistrar.setRegisterOnServerLifespan(context, regLifespan);
						} else {
							// app registration failed, client registration needs to be cleared
							GCMRegistrar.unregister(context);
						}
						return null;
					}
		
					@Override
					protected void onPostExecute(Void result) {
						sRegisterTask = null;
					}
		
				};
				// The task returns nothing; onPostExecute only drops the static reference.
				sRegisterTask.execute(null, null, null);
			}
		}
	}

	
	private static void sendPushTokenAsync(final String sdkToken, final Context context, final String registrationId) {
		Log.d(TAG, "sendPushTokenAsync");
		// A plain thread that is not tracked, so onDestroy cannot cancel it.
		Thread sendTokenThread = new Thread() {
			@Override
			public void run() {
				super.run();
				af_Network.sendPushToken(sdkToken, context, registrationId);
			}
		};
		sendTokenThread.start();
	}
	
	private static String getUrlDecodedExtra(Bundle extras, String key) {
		String ret = (String) extras.get(key);
		
		if (ret != null) {
			try {
				// Decoding turns '+' into a space and %XX escapes into UTF-8 characters; if the
				// encoding is rejected, the raw value is returned.
				ret = URLDecoder.decode(ret, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				Log.e(TAG, "Unsupported encoding: UTF-8", e);
			}
		}
		
		return ret;
	}
	
	private static void displayNotification(String title, 
											String description, 
											int afid, 
											Context context, 
											Class<?> nextActivityClass, 
											Integer intentFlags,
											int notificationIcon) {
		// The click intent opens nextActivityClass with the id extra and a fixed action; onResume
		// reads the extra.
		Intent notificationIntent = new Intent(context, nextActivityClass);
		notificationIntent.putExtra(EXTRA_PUSH_AFID, afid);
		notificationIntent.setAction("com.norvinex.appbooster.jar.push.action");
		
		Log.d(TAG,"displayNotification, title:"+title);
		
		// When no flags are given, CLEAR_TOP with SINGLE_TOP reuses an existing instance of the
		// activity at the top of the task.
		if (intentFlags == null) {
			intentFlags = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP;
		}
		
		notificationIntent.setFlags(intentFlags);

		Notification androidNotification = new Notification(
				notificationIcon, title, System.currentTimeMillis());

		// Auto-cancel removes the notification from the bar when it is tapped.
		androidNotification.flags |= Notification.FLAG_AUTO_CANCEL;

		// With request code 0 and FLAG_CANCEL_CURRENT, any earlier pending intent with the same
		// identity is cancelled and replaced, so the notification carries the latest id.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent,
				PendingIntent.FLAG_CANCEL_CURRENT);

		androidNotification.setLatestEventInfo(context, title, description, contentIntent);

		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(PUSH_NOTIFICATION_ID, androidNotification);
	}
}
