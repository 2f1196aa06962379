package com.norvinex.adUnitJAR.mediation;

import android.app.Activity;

import java.util.Map;

/**
 * Implemented by network adapters, which popNetwork creates by class name through a public no-arg
 * constructor.
 */
public interface AFMedInterstitialCustomEvent
{
	public void destroy();
	public void pause();
	public void resume();
	
	public void setListener(AFMedInterstitialCustomEventListener listener);
	public void requestInterstitialWithCustomParameters(Activity activity, Map<String,String> parameters);
	public void presentInterstitial();
}
