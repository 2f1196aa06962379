/*
 * Keeps a serializable count of views per campaign id that, unlike the daily counters, never rolls
 * over by date. Only reset() empties it. Callers read a count with getViewsForCampaign and bump it
 * with addViewForCampaign, which logs the new total.
 */
package com.norvinex.adUnitJAR.sdkimpl;

import com.norvinex.appbooster.jar.af_Log;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * This class contains all-time data about the frequency capping.
 */
class AllTimeCappingData implements Serializable {

	private static final long		serialVersionUID	= 1L;
	/**
	 * Number of views for each campaign since the beginning.
	 */
	private Map<Long, Long>	mAllTimeCampaignViews;

	AllTimeCappingData() {
		mAllTimeCampaignViews = new HashMap<Long, Long>();
		mAllTimeCampaignViews.clear ();
	}

	void reset() {
		af_Log.d("DefaultAFAdSDK", "Capping: reset all-time data");
		mAllTimeCampaignViews.clear ();
	}

	void check() {
		// Rebuilds the map when the field is null, so the lookups below do not fail on a missing
		// map.
		if (mAllTimeCampaignViews == null) {
			mAllTimeCampaignViews = new HashMap<Long, Long>();
		}
	}

	long getViewsForCampaign (long nCampaignId) {
		if (mAllTimeCampaignViews.containsKey (nCampaignId) == true) {
			return mAllTimeCampaignViews.get (nCampaignId).longValue ();
		}
		// A campaign with no recorded view reads as 0, not null.
		return 0;
	}

	void addViewForCampaign (long nCampaignId) {
		if (mAllTimeCampaignViews.containsKey (nCampaignId) == true) {
			// Increments the stored total, so a second view turns 1 into 2; the first view takes
			// the branch below and stores 1.
			mAllTimeCampaignViews.put(nCampaignId,mAllTimeCampaignViews.get(nCampaignId).longValue() + 1);
		}
		else {
			mAllTimeCampaignViews.put (nCampaignId, 1L);
		}
		af_Log.d("DefaultAFAdSDK", "Capping: added view for campaign " + nCampaignId + ", total now: " + mAllTimeCampaignViews.get(nCampaignId));
	}
}
