/*
 * Gson leaves the int at zero when the "alltime" key is missing.
 */
package com.norvinex.adUnitJAR.adUnit;

/**
 * Capping of one campaign, mapped by Gson from capping.campaigns.{campaignId}.
 */
public class Campaigns {

	/**
	 * All-time view cap of the campaign (JSON "alltime").
	 */
	int alltime;

	public int getAlltime() {
		return alltime;
	}
}
