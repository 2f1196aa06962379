/*
 * A lazily created singleton that reads the operator name from TelephonyManager, and the active
 * network's type, subtype and roaming flag from ConnectivityManager. Every getter queries the
 * system service again, so nothing is cached and the values follow network changes.
 */
package com.norvinex.appbooster.jar.tools;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * Carrier and active network of the device, sent with the device configuration.
 * Needs the ACCESS_NETWORK_STATE permission.
 */
public final class af_NetworkInfo {

	private static af_NetworkInfo sInstance = null;

	private final Context mAppContext;

	private af_NetworkInfo(Context appContext) {
		mAppContext = appContext;
	}

	/**
	 * The first context passed is kept for the life of the process; later arguments are ignored.
	 */
	public static synchronized af_NetworkInfo getInstance(Context appContext) {
		if (sInstance == null) {
			sInstance = new af_NetworkInfo(appContext);
		}
		return sInstance;
	}

	/**
	 * @return name of the current registered operator, e.g. "Orange"
	 */
	public String getNetworkProvider() {
		TelephonyManager tm = (TelephonyManager) mAppContext.getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getNetworkOperatorName();
	}

	/**
	 * @return type of the active network, e.g. "WIFI" or "MOBILE", null when offline
	 */
	public String getNetworkType() {
		NetworkInfo ni = getActiveNetworkInfo();
		// The active network is fetched again in each getter, so two calls in a row may describe
		// different networks.
		return ni == null ? null : ni.getTypeName();
	}

	/**
	 * @return subtype of the active network, e.g. "LTE", null when offline
	 */
	public String getNetworkSubType() {
		NetworkInfo ni = getActiveNetworkInfo();
		return ni == null ? null : ni.getSubtypeName();
	}

	public boolean isRoaming() {
		NetworkInfo ni = getActiveNetworkInfo();
		// Offline counts as not roaming.
		return ni != null && ni.isRoaming();
	}

	private NetworkInfo getActiveNetworkInfo() {
		ConnectivityManager cm = (ConnectivityManager) mAppContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm.getActiveNetworkInfo();
	}
}
