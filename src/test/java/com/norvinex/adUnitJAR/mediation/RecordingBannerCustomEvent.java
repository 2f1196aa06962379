/*
 * Stands in for a mediated network's banner adapter. Each request is answered as its parameters
 * script it, and every call is logged with the network's name in the shared calls list, so a test
 * can check the order in which mediation drives its networks.
 */
package com.norvinex.adUnitJAR.mediation;

import android.app.Activity;
import android.widget.TextView;

import com.norvinex.adUnitJAR.sdk.AFAdSDK.AFAdSDKError;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A test network's banner adapter (an outside network's, which the app supplies): parameter
 * "result" says what it answers ("load": a view showing the network's name, "fail", anything
 * else: nothing, so it times out); every call it gets is kept in calls.
 */
public class RecordingBannerCustomEvent implements AFMedBannerViewCustomEvent {

	/**
	 * Static and copy-on-write, so calls from every instance and from any thread land in one list
	 * that a test can read while adapters are still running.
	 */
	static final List<String> calls = new CopyOnWriteArrayList<>();
	static volatile RecordingBannerCustomEvent last;

	AFMedBannerViewCustomEventListener listener;
	private String name;

	public void pause() { calls.add("pause " + name); }
	public void resume() { calls.add("resume " + name); }
	public void destroy() { calls.add("destroy " + name); }
	public void setListener(AFMedBannerViewCustomEventListener l) { listener = l; }

	public void requestBannerViewWithSize(Activity activity, Map<String, String> parameters) {
		last = this;
		name = parameters.get("name");
		calls.add("request " + name);
		if ("load".equals(parameters.get("result"))) {
			TextView view = new TextView(activity);
			view.setText(name);
			// setListener must have been called before a request; a null listener here would
			// throw.
			listener.didLoadAd(this, view);
		} else if ("fail".equals(parameters.get("result"))) {
			listener.didFailToLoadAdWithError(this, AFAdSDKError.AFSDKErrorCodeAdvertisingNoAd);
		}
	}
}
