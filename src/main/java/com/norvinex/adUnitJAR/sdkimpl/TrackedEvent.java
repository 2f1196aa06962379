/*
 * Serializable record of one event waiting to be sent: its type, its creation time, and a private
 * copy of its parameters.
 */
package com.norvinex.adUnitJAR.sdkimpl;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * An ad event or granular missed opportunity waiting to be sent, kept in events.ser and
 * missedop.ser.
 */
class TrackedEvent implements Serializable {

	/**
	 * Changing this value makes previously serialized instances unreadable.
	 */
	private static final long serialVersionUID = 1L;

	private int mEventType;

	/**
	 * Creation time in seconds since the epoch; the sender reports how long ago that was.
	 */
	private long mTimestamp;

	/**
	 * Held in a HashMap of its own so the event stays serializable whatever map the caller passed.
	 */
	private HashMap<String, String> mParameters;

	TrackedEvent(int nEventType, Map<String, String> parameters) {
		mEventType = nEventType;
		// Integer division drops the milliseconds; for example, 1234567 ms becomes 1234 s.
		mTimestamp = System.currentTimeMillis() / 1000;
		// Copying detaches the event from later changes the caller makes to its own map; a null
		// map throws NullPointerException.
		mParameters = new HashMap<String, String>(parameters);
	}

	int getEventType() {
		return mEventType;
	}

	long getTimestamp() {
		return mTimestamp;
	}

	Map<String, String> getParameters() {
		// Returns the stored map itself, so changes made through it change the event.
		return mParameters;
	}
}
