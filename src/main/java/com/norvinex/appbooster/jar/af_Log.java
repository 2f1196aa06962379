/*
 * Static wrapper over android.util.Log that drops debug, verbose, info and timing messages unless
 * the public flag is set.
 */
package com.norvinex.appbooster.jar;

import android.util.Log;

/**
 * Logger of the SDK: debug, verbose, info and timing (p) messages only when
 * m_logDebugMessages is set, errors and warnings always.
 */
public final class af_Log {

	/**
	 * A plain static with no synchronization; set it before logging starts.
	 */
	public static boolean m_logDebugMessages = false;

	private af_Log() {
	}

	public static void d(String tag, String msg) {
		if (m_logDebugMessages) {
			Log.d(tag, msg);
		}
	}

	public static void v(String tag, String msg) {
		if (m_logDebugMessages) {
			Log.v(tag, msg);
		}
	}

	public static void i(String tag, String msg) {
		if (m_logDebugMessages) {
			Log.i(tag, msg);
		}
	}

	/**
	 * Timing trace
	 */
	public static void p(String tag, String msg) {
		// Timing traces go out at debug level, so they appear under the debug filter.
		if (m_logDebugMessages) {
			Log.d(tag, msg);
		}
	}

	public static void w(String tag, String msg) {
		Log.w(tag, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}

	public static void e(String tag, String msg, Throwable tr) {
		Log.e(tag, msg, tr);
	}
}
