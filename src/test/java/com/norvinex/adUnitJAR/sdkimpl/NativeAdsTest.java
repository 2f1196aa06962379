/*
 * Takes native ads from a reloaded SDK with a recording delegate and checks the first ad's fields.
 * Each ad taken lowers the available count, and the next ad is a different app. Reported
 * impression, click and dismissal become events at the stub server; the click also opens the store
 * and tells the delegate the app is being left.
 */
package com.norvinex.adUnitJAR.sdkimpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.norvinex.adUnitJAR.AdTestSupport;
import com.norvinex.adUnitJAR.AdTestSupport.RecordingDelegate;
import com.norvinex.adUnitJAR.adUnit.Ad;
import com.norvinex.adUnitJAR.sdk.AFNativeAd;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Native ads, whose fields the app draws itself and whose events it reports. */
@RunWith(RobolectricTestRunner.class)
public class NativeAdsTest {

	@ClassRule
	public static final AdTestSupport.StubServer stub = new AdTestSupport.StubServer();

	@Test
	public void nativeAdsGiveTheirFieldsInTurnAndReportTheirEvents() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		DefaultAFAdSDK sdk = SdkSteps.reloaded(activity);
		RecordingDelegate delegate = new RecordingDelegate();
		sdk.setEventsDelegate(delegate);
		assertEquals(3, sdk.numberOfNativeAdsAvailable());
		// Clears the requests made while loading, so only these ads' events are read back.
		stub.server.clearRequests();

		AFNativeAd first = sdk.nativeAd(activity);
		assertEquals(Arrays.asList("Space Miner", "Game Arcade", "Dig the belt, dodge the rocks", "Free"),
				Arrays.asList(first.getAppName(), first.getAppCategory(), first.getAppTagline(), first.getPriceText()));
		assertEquals(4.5, first.getStarRating(), 0);
		assertEquals("http://static.vendor.example/ads/img/spaceminer_icon.png", first.getIconURL());
		assertEquals(Arrays.asList("http://static.vendor.example/ads/img/spaceminer_screen.png"), first.getScreenshotURLs());
		assertEquals("market://details?id=com.example.spaceminer", first.getDestinationURL());
		assertEquals(1001, first.getAdAppId());
		assertEquals(Ad.AFFlatAdType.AFFlatAdTypeNative, first.getFlatAdType());
		// the call-to-action text of the dictionary service, fetched on the first onStart
		assertTrue(AdTestSupport.waitFor(() -> "Get it".equals(first.getCallToActionButtonText()), 5000));

		// Taking the first ad dropped the count from 3 to 2.
		assertEquals(2, sdk.numberOfNativeAdsAvailable());
		AFNativeAd second = sdk.nativeAd(activity);
		assertEquals(Arrays.asList("Recipe Box", "1.99"), Arrays.asList(second.getAppName(), second.getPriceText()));

		// An impression reported twice still yields a single 100 in the events below.
		first.reportImpression();
		first.reportImpression();
		// The click starts the store activity for the destination URL and calls onLeaveApplication
		// on the delegate.
		first.reportClick();
		assertEquals(Arrays.asList("onLeaveApplication"), delegate.calls);
		assertEquals(first.getDestinationURL(), shadowOf(activity).getNextStartedActivity().getDataString());
		first.reportDismissal(false);
		// Here dismissal(false) yields 107 for 1001, and dismissal(true) yields 102 for 1002.
		second.reportDismissal(true);
		sdk.setEventsDelegate(null);

		List<JSONObject> events = AdTestSupport.sentEvents(stub.server, sdk);
		// 106 leads for both ads, so it was sent when each ad was taken, before any report.
		assertEquals(Arrays.asList(106, 100, 101, 107), AdTestSupport.codesFor(events, 1001));
		assertEquals(Arrays.asList(106, 102), AdTestSupport.codesFor(events, 1002));
	}
}
