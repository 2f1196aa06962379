/*
 * Enum of reasons an ad was not served, each paired with a fixed integer code.
 */
package com.norvinex.adUnitJAR.sdkimpl;

/**
 * Why an ad was not served; value() is the "e" code sent in mo_events.
 */
public enum AFAdSDKMissedOpportunity {
	/** No missed opportunity; never reported. */
	AFAdSDKMissedOpportunityNone(0),
	/** The app reached its daily view cap. */
	AFAdSDKMissedOpportunityCappingViewsAppidGlobal(1),
	/** The campaign reached its all-time view cap. */
	AFAdSDKMissedOpportunityCappingViewsCampaignidGlobal(2),
	/** The ad format reached its daily view cap. */
	AFAdSDKMissedOpportunityCappingViewsFormatGlobal(3);

	/**
	 * The code fixed by the constant's declaration, for example 2 for the campaign cap.
	 */
	private int value;

	private AFAdSDKMissedOpportunity(int value) {
		this.value = value;
	}

	/**
	 * Returns the number given in the declaration, so it stays stable if the constants are
	 * reordered, unlike ordinal().
	 */
	public int value() {
		return this.value;
	}
}
