/*
 * Mediation adapter whose banner is built locally, with no network call: requestBannerViewWithSize
 * turns the placement's "text" parameter into a padded, centred TextView and hands it straight to
 * the listener.
 */
package com.norvinex.example;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

import com.norvinex.adUnitJAR.mediation.AFMedBannerViewCustomEvent;
import com.norvinex.adUnitJAR.mediation.AFMedBannerViewCustomEventListener;

import java.util.Map;

/**
 * The example's banner adapter, standing for an outside ad network's (an app supplies those; the
 * placement names the class): its banner is the placement's "text" on a plain view.
 */
public class ExampleBannerCustomEvent implements AFMedBannerViewCustomEvent {

	private AFMedBannerViewCustomEventListener m_listener;

	/**
	 * These three do nothing: the banner is a plain view with nothing to pause, resume or free.
	 */
	public void pause() {
	}

	public void resume() {
	}

	public void destroy() {
	}

	public void setListener(AFMedBannerViewCustomEventListener listener) {
		// Must be set before a request, because the request calls the listener without a null
		// check.
		m_listener = listener;
	}

	public void requestBannerViewWithSize(Activity activity, Map<String, String> parameters) {
		TextView banner = new TextView(activity);
		// A missing "text" key gives null, which TextView shows as empty.
		banner.setText(parameters.get("text"));
		banner.setGravity(Gravity.CENTER);
		banner.setTextColor(Color.WHITE);
		banner.setBackgroundColor(Color.rgb(0x2D, 0x6C, 0xDF));
		banner.setPadding(0, 40, 0, 40);
		m_listener.didLoadAd(this, banner);
	}
}
