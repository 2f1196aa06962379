/*
 * Stand-in for the OpenUDID library's OpenUDID_manager: not the real library.
 * The real one agrees on an ID with other OpenUDID apps on the device; this one
 * only makes a random 64-bit ID once, in the background, and keeps it in
 * SharedPreferences.
 */
package org.OpenUDID;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.SecureRandom;

/**
 * Long.toHexString drops leading zeros, so the ID may be shorter than 16 hex digits; sync calls
 * after the first do nothing.
 */
public final class OpenUDID_manager {

	private static final String PREFS_NAME = "openudid_prefs";
	private static final String PREF_KEY = "openudid";

	private static volatile String sOpenUDID = null;
	private static boolean sSyncStarted = false;

	private OpenUDID_manager() {
	}

	/**
	 * Starts reading or making the ID; getOpenUDID() returns it once ready
	 */
	public static synchronized void sync(final Context context) {
		if (sSyncStarted) {
			return;
		}
		sSyncStarted = true;
		new Thread(new Runnable() {
			public void run() {
				SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
				String id = prefs.getString(PREF_KEY, null);
				if (id == null) {
					id = Long.toHexString(new SecureRandom().nextLong());
					prefs.edit().putString(PREF_KEY, id).commit();
				}
				sOpenUDID = id;
			}
		}).start();
	}

	/**
	 * @return the ID, null until sync() has made it
	 */
	public static String getOpenUDID() {
		return sOpenUDID;
	}
}
