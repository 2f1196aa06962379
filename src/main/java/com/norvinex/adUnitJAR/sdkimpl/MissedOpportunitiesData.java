/*
 * Serializable record of the missed opportunities still to be reported: a global flag, the time
 * until which granular reporting is suspended, the last type per campaign, and two lists of
 * TrackedEvent. It is written to and read from one file, so every field type must be serializable.
 */
package com.norvinex.adUnitJAR.sdkimpl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Missed opportunities waiting to be reported, kept in missedop.ser. DefaultAFAdSDK reads and
 * writes the fields directly, under its own lock.
 */
class MissedOpportunitiesData implements Serializable {

	/**
	 * Changing this value makes previously serialized instances unreadable.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * No ad could be shown for a while after a request (reported as mo=1).
	 */
	boolean mGlobalMissedOpportunity = false;

	/**
	 * Seconds since the epoch until which the server suspended granular reporting; 0 = enabled.
	 */
	long mReenableTime = 0;

	/**
	 * Last type reported per campaign id, so the same type is not queued twice in a row.
	 */
	Map<String, AFAdSDKMissedOpportunity> mLastTypeForCampaign = new HashMap<String, AFAdSDKMissedOpportunity>();

	/**
	 * Holds TrackedEvent objects, which are serializable, so the whole object can be written out.
	 */
	List<TrackedEvent> mPendingMissedOpportunities = new ArrayList<TrackedEvent>();
	/**
	 * Same element type as the pending list.
	 */
	List<TrackedEvent> mSendingMissedOpportunities = new ArrayList<TrackedEvent>();

	/**
	 * The users of this data touch the collections without a null test; this recreates any that
	 * is null.
	 */
	void check() {
		// Deserialization does not run field initializers, so fields missing from an older stream
		// come back null; calling this after reading restores empty collections.
		if (mLastTypeForCampaign == null) {
			mLastTypeForCampaign = new HashMap<String, AFAdSDKMissedOpportunity>();
		}
		if (mPendingMissedOpportunities == null) {
			mPendingMissedOpportunities = new ArrayList<TrackedEvent>();
		}
		if (mSendingMissedOpportunities == null) {
			mSendingMissedOpportunities = new ArrayList<TrackedEvent>();
		}
	}
}
