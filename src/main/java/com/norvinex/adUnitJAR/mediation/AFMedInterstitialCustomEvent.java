package com.norvinex.adUnitJAR.mediation;

import android.app.Activity;
import android.view.KeyEvent;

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
	/** Back and key events forwarded by the host activity; onBackPressed returns true if it consumed the press. */
	public boolean onBackPressed();
	public void onKeyDown(int keyCode, KeyEvent event);
	public void onKeyUp(int keyCode, KeyEvent event);
	
	public void setListener(AFMedInterstitialCustomEventListener listener);
	public void requestInterstitialWithCustomParameters(Activity activity, Map<String,String> parameters);
	public void presentInterstitial();
}
