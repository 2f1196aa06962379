/*
 * Stand-in for the Google Cloud Messaging client library's GCMRegistrar
 * (gcm.jar): not the real library. Only the members the SDK calls. register()
 * makes and stores a registration ID at once instead of asking Google's
 * servers; the real library hands it to the app's own GCM service, so here the
 * app (or test) calls af_PushManager.onRegistered itself.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import java.security.SecureRandom;

public final class GCMRegistrar {

	private static final String PREFERENCES = "com.google.android.gcm";
	private static final String PROPERTY_REG_ID = "regId";
	private static final String PROPERTY_ON_SERVER = "onServer";
	private static final String PROPERTY_ON_SERVER_EXPIRATION_TIME = "onServerExpirationTime";
	private static final String PROPERTY_ON_SERVER_LIFESPAN = "onServerLifeSpan";
	private static final String GSF_PACKAGE = "com.google.android.gsf";
	private static final long DEFAULT_ON_SERVER_LIFESPAN_MS = 1000L * 3600 * 24 * 7;

	private GCMRegistrar() {
	}

	/**
	 * @throws UnsupportedOperationException if the device has no Google services framework
	 */
	public static void checkDevice(Context context) {
		// Only the package is checked here; the real checkDevice also throws below API level 8.
		try {
			context.getPackageManager().getPackageInfo(GSF_PACKAGE, 0);
		} catch (PackageManager.NameNotFoundException e) {
			throw new UnsupportedOperationException("Device does not have package " + GSF_PACKAGE);
		}
	}

	/**
	 * senderIds are ignored here; the real library passes them in its registration request.
	 */
	public static void register(Context context, String... senderIds) {
		byte[] bytes = new byte[32];
		new SecureRandom().nextBytes(bytes);
		StringBuilder regId = new StringBuilder("APA91b");
		for (byte b : bytes) {
			regId.append(String.format("%02x", b));
		}
		getPrefs(context).edit().putString(PROPERTY_REG_ID, regId.toString()).commit();
	}

	public static void unregister(Context context) {
		// The ID is removed at once here; the real unregister only sends a request, and the ID is
		// cleared when the GCM service's reply arrives.
		getPrefs(context).edit().remove(PROPERTY_REG_ID).commit();
	}

	/**
	 * The real library unregisters its internal receiver here; the stand-in has none.
	 */
	public static void onDestroy(Context context) {
	}

	/**
	 * @return the registration ID, "" when not registered
	 */
	public static String getRegistrationId(Context context) {
		return getPrefs(context).getString(PROPERTY_REG_ID, "");
	}

	public static void setRegisteredOnServer(Context context, boolean flag) {
		SharedPreferences prefs = getPrefs(context);
		long lifespan = prefs.getLong(PROPERTY_ON_SERVER_LIFESPAN, DEFAULT_ON_SERVER_LIFESPAN_MS);
		prefs.edit().putBoolean(PROPERTY_ON_SERVER, flag)
				.putLong(PROPERTY_ON_SERVER_EXPIRATION_TIME, System.currentTimeMillis() + lifespan).commit();
	}

	/**
	 * @return false if never set, set to false, or expired
	 */
	public static boolean isRegisteredOnServer(Context context) {
		SharedPreferences prefs = getPrefs(context);
		boolean isRegistered = prefs.getBoolean(PROPERTY_ON_SERVER, false);
		if (isRegistered && System.currentTimeMillis() > prefs.getLong(PROPERTY_ON_SERVER_EXPIRATION_TIME, -1)) {
			return false;
		}
		return isRegistered;
	}

	public static void setRegisterOnServerLifespan(Context context, long lifespan) {
		getPrefs(context).edit().putLong(PROPERTY_ON_SERVER_LIFESPAN, lifespan).commit();
	}

	private static SharedPreferences getPrefs(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
