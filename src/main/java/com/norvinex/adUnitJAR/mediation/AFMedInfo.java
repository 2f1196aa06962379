/*
 * Information an app passes to a mediator; it has no fields.
 */
package com.norvinex.adUnitJAR.mediation;

/**
 * Information the app hands to a mediator with setInformation(); the mediator passes it on to its
 * adapters through interstitialCustomEventInformation() / bannerViewCustomEventInformation().
 */
public class AFMedInfo
{
	/**
	 * Takes no arguments and sets nothing.
	 */
	public AFMedInfo()
	{
	}
}
