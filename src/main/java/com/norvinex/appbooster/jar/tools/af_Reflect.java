/*
 * Probes platform classes by reflection, so callers can check whether a public field exists before
 * they use it; a missing field gives false instead of an error.
 */
package com.norvinex.appbooster.jar.tools;

import android.content.res.Configuration;
import android.util.DisplayMetrics;

/**
 * Checks by reflection for platform fields the SDK needs (missing on Android 1.5).
 */
public final class af_Reflect {

	private af_Reflect() {
	}

	public static boolean has_densityDpi() {
		return hasField(DisplayMetrics.class, "densityDpi");
	}

	public static boolean has_screenLayout() {
		return hasField(Configuration.class, "screenLayout");
	}

	private static boolean hasField(Class<?> c, String name) {
		try {
			// getField finds public fields only, inherited ones included.
			c.getField(name);
			return true;
		} catch (NoSuchFieldException e) {
			return false;
		}
	}
}
