/*
 * Contract that a banner network adapter implements so the mediation view can create, drive and
 * retire it.
 */
package com.norvinex.adUnitJAR.mediation;

import android.app.Activity;

import java.util.Map;

public interface AFMedBannerViewCustomEvent
{
	public void pause();
	public void resume();
	public void destroy();

	public void setListener(AFMedBannerViewCustomEventListener listener);

	public void requestBannerViewWithSize(Activity activity, Map<String, String> parameters);
}
