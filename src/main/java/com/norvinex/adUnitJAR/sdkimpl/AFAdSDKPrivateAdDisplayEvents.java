package com.norvinex.adUnitJAR.sdkimpl;

import java.util.Map;

/**
 * What the ad views and native ads report back to the SDK.
 */
public interface AFAdSDKPrivateAdDisplayEvents {

	/**
	 * Queues an ad event (100 impression, 101 click, 102 dismissed by the user, 106 bound,
	 * 107 dismissed otherwise) with its target_app_id, campaign_id and ad_format parameters.
	 */
	public void trackEvent(int nEventType, Map<String, String> parameters);

	/**
	 * The modal ad of this app is gone from the screen.
	 */
	public void onModalAdFinished(long nAppId);
}
