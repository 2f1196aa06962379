/*
 * Stands in for a mediated network's interstitial adapter. A request logs its scripted result and
 * answers through the listener with a load, a no-ad failure or silence. Presenting, lifecycle and
 * key calls are only logged to the shared calls list, so tests can check what mediation forwarded.
 */
package com.norvinex.adUnitJAR.mediation;

import android.app.Activity;
import android.view.KeyEvent;

import com.norvinex.adUnitJAR.sdk.AFAdSDK.AFAdSDKError;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A test network's interstitial adapter: parameter "result" says what it answers ("load", "fail",
 * anything else: nothing, so it times out); every call it gets is kept in calls.
 */
public class RecordingInterstitialCustomEvent implements AFMedInterstitialCustomEvent {

	static final List<String> calls = new CopyOnWriteArrayList<>();
	static volatile RecordingInterstitialCustomEvent last;

	AFMedInterstitialCustomEventListener listener;

	public void destroy() { calls.add("destroy"); }
	public void pause() { calls.add("pause"); }
	public void resume() { calls.add("resume"); }
	/**
	 * Always reports the back press as handled, so the caller sees the adapter consume it.
	 */
	public boolean onBackPressed() { calls.add("back"); return true; }
	public void onKeyDown(int keyCode, KeyEvent event) { calls.add("keyDown " + keyCode); }
	public void onKeyUp(int keyCode, KeyEvent event) { calls.add("keyUp " + keyCode); }
	public void setListener(AFMedInterstitialCustomEventListener l) { listener = l; }
	public void presentInterstitial() { calls.add("present"); }

	public void requestInterstitialWithCustomParameters(Activity activity, Map<String, String> parameters) {
		// Remembers the newest instance that received a request, for tests to reach.
		last = this;
		calls.add("request " + parameters.get("result"));
		if ("load".equals(parameters.get("result")))
			listener.didLoadAd(this);
		else if ("fail".equals(parameters.get("result")))
			listener.didFailToLoadAdWithError(this, AFAdSDKError.AFSDKErrorCodeAdvertisingNoAd);
	}
}
