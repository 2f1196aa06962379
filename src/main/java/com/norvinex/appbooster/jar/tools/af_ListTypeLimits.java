/*
 * Holds per-type minimum and maximum counts in two maps filled by af_JSONNotifications. A type
 * that was never set reads as -1 for both.
 */
package com.norvinex.appbooster.jar.tools;

import java.util.HashMap;
import java.util.Map;

/**
 * Minimum and maximum number of notifications shown per type; -1 = no limit.
 */
public final class af_ListTypeLimits {

	private final Map<Integer, Integer> mMin = new HashMap<Integer, Integer>();
	private final Map<Integer, Integer> mMax = new HashMap<Integer, Integer>();

	public af_ListTypeLimits() {
	}

	/**
	 * Package-private, so only this package fills the limits; a second call for the same type
	 * replaces both values.
	 */
	void setLimits(int type, int min, int max) {
		mMin.put(type, min);
		mMax.put(type, max);
	}

	public int getMinForType(int type) {
		Integer min = mMin.get(type);
		return min == null ? -1 : min;
	}

	public int getMaxForType(int type) {
		Integer max = mMax.get(type);
		return max == null ? -1 : max;
	}
}
