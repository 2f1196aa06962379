/*
 * Places a Minimal view, an Extended view and a view of the app's own AFAdSDKSashimiView subclass
 * in a list. It checks which ad each view shows, that images load and the views take their size,
 * that a click opens the store, and that releasing the views sends events per app and in order. A
 * second test shows no view is made before an ad unit has loaded.
 */
package com.norvinex.adUnitJAR.sdkimpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.LinearLayout;

import com.norvinex.adUnitJAR.AdTestSupport;
import com.norvinex.adUnitJAR.display.AFSashimiView;
import com.norvinex.adUnitJAR.sdk.AFAdSDK.AFAdSDKSashimiFormat;
import com.norvinex.adUnitJAR.sdk.AFAdSDK.AFAdSize;
import com.norvinex.adUnitJAR.sdk.AFAdSDK.AFAdSizeProvider;
import com.norvinex.adUnitJAR.sdk.AFAdSDKSashimiView;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** In-stream (Sashimi) views, built-in and the app's own subclass, as an app's list shows them. */
@RunWith(RobolectricTestRunner.class)
public class InStreamAdsTest {

	@ClassRule
	public static final AdTestSupport.StubServer stub = new AdTestSupport.StubServer();

	/** An app's own in-stream view. */
	public static class AppSashimiView extends AFAdSDKSashimiView {
		public AppSashimiView(Context context, AFAdSizeProvider sizeProvider) {
			super(context, sizeProvider);
		}
	}

	/**
	 * Builds a provider that returns a new AFAdSize of w by h on every call, so no view shares or
	 * changes another's size object.
	 */
	private static AFAdSizeProvider size(int w, int h) {
		return () -> {
			AFAdSize size = new AFAdSize();
			size.width = w;
			size.height = h;
			return size;
		};
	}

	@Test
	public void viewsOfEachFormatShowTheirAdAndReportImpressionClickAndRelease() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		DefaultAFAdSDK sdk = SdkSteps.reloaded(activity);
		assertEquals(2, sdk.numberOfSashimiAdsAvailableForFormat(AFAdSDKSashimiFormat.AFAdSDKSashimiFormatMinimal));
		assertEquals(3, sdk.numberOfSashimiAdsAvailableForFormat(AFAdSDKSashimiFormat.AFAdSDKSashimiFormatExtended));
		// Forgets the requests made while loading, so the events read later come only from these
		// views.
		stub.server.clearRequests();

		LinearLayout list = new LinearLayout(activity);
		list.setOrientation(LinearLayout.VERTICAL);
		activity.setContentView(list);
		AFAdSDKSashimiView minimal = sdk.sashimiViewForFormat(AFAdSDKSashimiFormat.AFAdSDKSashimiFormatMinimal, size(300, 80), activity);
		AFAdSDKSashimiView extended = sdk.sashimiViewForFormat(AFAdSDKSashimiFormat.AFAdSDKSashimiFormatExtended, size(300, 250), activity);
		AFAdSDKSashimiView own = sdk.sashimiViewForSubclass(AppSashimiView.class, size(300, 60), activity);
		for (AFAdSDKSashimiView view : Arrays.asList(minimal, extended, own)) {
			list.addView(view);
		}
		// The format calls give the SDK's own AFSashimiView; the subclass call gives an instance
		// of the class asked for.
		assertTrue(minimal instanceof AFSashimiView && extended instanceof AFSashimiView && own instanceof AppSashimiView);
		// Each view takes the next ad in turn: apps 1001, 1002 and 1003.
		assertEquals(Arrays.asList("Space Miner", "Recipe Box", "Trail Weather"),
				Arrays.asList(minimal.getTitleText(), extended.getTitleText(), own.getTitleText()));
		assertEquals(Arrays.asList("Free", "1.99"), Arrays.asList(minimal.getPriceText(), extended.getPriceText()));

		// images arrive, the views take their size and, still visible 800 ms later, count an impression
		assertTrue(AdTestSupport.waitFor(() -> own.getAdIconBitmap() != null && extended.getAdScreenshotBitmap() != null, 10000));
		// Minimal views load no screenshot, yet this one still takes the 80 px height its provider
		// asked for.
		assertNull(minimal.getAdScreenshotBitmap());
		assertEquals(80, minimal.getHeight());
		// Sleeps 1.5 s, past the 800 ms a view must stay visible before its impression counts.
		AdTestSupport.waitFor(() -> false, 1500);

		minimal.performClick();
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals("market://details?id=com.example.spaceminer", store.getDataString());
		for (AFAdSDKSashimiView view : Arrays.asList(minimal, extended, own)) {
			sdk.releaseSashimiView(view);
		}

		List<JSONObject> events = AdTestSupport.sentEvents(stub.server, sdk);
		// Only 1001 was clicked, so only it has 101 between the impression (100) and the release
		// (107); 106 comes first for every view.
		assertEquals(Arrays.asList(106, 100, 101, 107), AdTestSupport.codesFor(events, 1001));
		assertEquals(Arrays.asList(106, 100, 107), AdTestSupport.codesFor(events, 1002));
		assertEquals(Arrays.asList(106, 100, 107), AdTestSupport.codesFor(events, 1003));
	}

	@Test
	public void beforeItsAdUnitLoadsAnSdkMakesNoView() {
		DefaultAFAdSDK sdk = new DefaultAFAdSDK();
		// A fresh DefaultAFAdSDK has no ad unit, so it returns null rather than a view.
		assertNull(sdk.sashimiViewForFormat(AFAdSDKSashimiFormat.AFAdSDKSashimiFormatMinimal, size(300, 80), RuntimeEnvironment.getApplication()));
	}
}
