/*
 * Checks the ad SDK's set-up from the app's side. The chained setters give it a key, a secret,
 * features, a context and delegates. prepare(), or a debug-mode change when an earlier test
 * already loaded the ad unit, fetches the ad unit, and every delegate except the removed one hears
 * the load callbacks in order. The test then checks that a stop and a start send a pending
 * impression with its age in seconds. The SDK is one object per process shared with other tests,
 * so the finally block undoes these settings and, when debug mode was switched, waits for ads to
 * load again.
 */
package com.norvinex.adUnitJAR.sdkimpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.norvinex.adUnitJAR.AdTestSupport;
import com.norvinex.adUnitJAR.AdTestSupport.RecordingDelegate;
import com.norvinex.adUnitJAR.sdk.AFAdSDK.AFSDKFeature;
import com.norvinex.stubs.VendorStubServer;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** An app sets the SDK up, prepares it and starts and stops it. */
@RunWith(RobolectricTestRunner.class)
public class SdkSetUpTest {

	@ClassRule
	public static final AdTestSupport.StubServer stub = new AdTestSupport.StubServer();

	@Test
	public void prepareLoadsTheAdUnitAndTellsEveryDelegate() throws Exception {
		VendorStubServer server = stub.server;
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The factory hands back the process-wide SDK, so the state left by earlier tests in this
		// process is visible here.
		DefaultAFAdSDK sdk = (DefaultAFAdSDK) AFSDKFactory.getAFAdSDK();
		RecordingDelegate primary = new RecordingDelegate(), listed = new RecordingDelegate(), removed = new RecordingDelegate();
		// onInStreamAdAvailable is told once per process, at the first load
		boolean firstLoad = !sdk.isInitialized();
		// Cleared so the ad-unit request checked below is one this test caused, not an earlier
		// test's.
		server.clearRequests();

		sdk.setAPIKey("setup-key").setAPISecret("setup-secret").setVerboseLoggingEnabled(true)
				.setFeatures(Arrays.asList(AFSDKFeature.AFSDKFeatureEngage, AFSDKFeature.AFSDKFeatureMonetization))
				.setAppContext(activity).setEventsDelegate(primary).addEventsDelegate(listed).addEventsDelegate(removed);
		// Removed before any load, so the later check that this delegate heard nothing shows that
		// removal takes effect.
		sdk.removeEventsDelegate(removed);
		if (firstLoad) {
			sdk.prepare(activity);
		} else {
			// prepared by an earlier test: a change of debug mode prepares again
			sdk.setDebugModeEnabled(true);
		}
		try {
			// onNativeAdAvailable is the last expected callback, so once the listed delegate has
			// it, the earlier ones have arrived too.
			assertTrue(AdTestSupport.waitFor(() -> listed.calls.contains("onNativeAdAvailable"), 10000));
			List<String> expected = new ArrayList<>(Arrays.asList("onEngageSDKInitialized", "onAdUnitInitialized",
					"onAdsLoaded", "onModalAdAvailable", "onInStreamAdAvailable", "onNativeAdAvailable"));
			if (!firstLoad) {
				expected.remove("onInStreamAdAvailable");
			}
			// Both the delegate set first and the one added must hear the same callbacks in the
			// same order.
			assertEquals(expected, primary.calls);
			assertEquals(expected, listed.calls);
			assertTrue(removed.calls.isEmpty());
			// Awaited with no wait, since the load is done. adunit_debug is 0 on a first prepare
			// and 1 when the load came from turning debug mode on.
			assertTrue(server.awaitRequest(SdkSteps.ADUNIT, 0).query.startsWith("sdktoken=setup-key&sdk_version=2.1.4&adunit_version=1.0&adunit_debug=" + (firstLoad ? 0 : 1) + "&"));

			// stopped, however often earlier tests started it: a start publishes the pending events
			for (int i = 0; i < 3; i++) {
				sdk.onStop();
			}
			AdTestSupport.sentEvents(server, sdk); // earlier tests' events
			server.clearRequests();
			// Whole seconds at tracking time bound the t value. Tracked at 100.9 s and checked at
			// 101.2 s gives a bound of 101 - 100 = 1, so t of 0 or 1 passes.
			long tracked = System.currentTimeMillis() / 1000;
			sdk.nativeAd(activity).reportImpression();
			// The start sends the pending impression, which the next line waits up to 5 s for.
			sdk.onStart(activity);
			VendorStubServer.Request events = server.awaitRequest(SdkSteps.EVENTS, 5000);
			// t: the event's age in whole seconds when sent, 1 if a second ended in between
			Matcher impression = Pattern.compile("\\{\"e\":100,\"t\":(\\d+),\"ta\":\"1001\"")
					.matcher(URLDecoder.decode(events.body, StandardCharsets.UTF_8));
			// The body is URL-decoded before matching, and the raw body is the failure message.
			assertTrue(events.body, impression.find()
					&& Long.parseLong(impression.group(1)) <= System.currentTimeMillis() / 1000 - tracked);
			sdk.onStop();
		} finally {
			// Started again with the application as context, so this test doesn't leave the shared
			// SDK stopped.
			sdk.onStart(RuntimeEnvironment.getApplication());
			sdk.setEventsDelegate(null).removeEventsDelegate(listed);
			sdk.setVerboseLoggingEnabled(false).setFeatures(Collections.singletonList(AFSDKFeature.AFSDKFeatureMonetization));
			// Only a reload through debug mode left debug on. Turning it off reloads again, and
			// waiting for areAdsLoaded keeps that load out of the next test.
			if (!firstLoad) {
				sdk.setDebugModeEnabled(false);
				AdTestSupport.waitFor(sdk::areAdsLoaded, 10000);
			}
		}
	}
}
