/*
 * A thread-safe store of at most one pending event per notification ID, kept in insertion order.
 * The wall adds events, and sendEventsAsyncTask takes a snapshot, sends it and then removes only
 * the IDs it sent. Every method locks the same instance.
 */
package com.norvinex.appbooster.jar.tools;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * "Displayed" events of the wall's rows: one per notification ID (the first
 * code recorded), kept until they are sent.
 */
public final class af_Printables {

	private final Map<Integer, String> mEvents = new LinkedHashMap<Integer, String>();

	public synchronized void add(Integer id, String code) {
		// A repeated add for the same ID keeps the first code until that ID is removed after
		// sending.
		if (!mEvents.containsKey(id)) {
			mEvents.put(id, code);
		}
	}

	/**
	 * @return a copy of the events, notification ID to event code
	 */
	synchronized Map<Integer, String> getEvents() {
		return new LinkedHashMap<Integer, String>(mEvents);
	}

	/**
	 * Removes the events of the given notification IDs (once sent)
	 */
	synchronized void remove(Set<Integer> ids) {
		mEvents.keySet().removeAll(ids);
	}
}
