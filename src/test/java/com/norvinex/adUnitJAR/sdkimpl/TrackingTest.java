/*
 * Checks that what the ad SDK tracks reaches the server. Events the server doesn't acknowledge are
 * kept and sent again by a newly prepared SDK object. Serving an ad up to its daily cap yields a
 * missed-opportunity request on the ops path. A clicked app that becomes installed triggers the
 * install callback. The test stops the shared SDK so that only it publishes events, and the
 * finally block starts the SDK again with the application as context.
 */
package com.norvinex.adUnitJAR.sdkimpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.norvinex.adUnitJAR.AdTestSupport;
import com.norvinex.adUnitJAR.sdk.AFAdSDK.AFAdSDKModalType;
import com.norvinex.adUnitJAR.sdk.AFNativeAd;
import com.norvinex.stubs.VendorStubServer;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Ad events, missed opportunities and the install callback reach the server. */
@RunWith(RobolectricTestRunner.class)
public class TrackingTest {

	@ClassRule
	public static final AdTestSupport.StubServer stub = new AdTestSupport.StubServer();

	@Test
	public void eventsMissedOpportunitiesAndInstallsReachTheServer() throws Exception {
		VendorStubServer server = stub.server;
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// reloaded gives empty queues and zero capping counts, which the counts and ad order below
		// rely on.
		DefaultAFAdSDK sdk = SdkSteps.reloaded(activity);
		for (int i = 0; i < 3; i++) {
			sdk.onStop(); // no publisher running: this test publishes
		}
		try {
			AdTestSupport.sentEvents(server, sdk); // earlier tests' events
			server.clearRequests();

			// 31 events while the server does not acknowledge: a batch of 30 is tried and kept
			server.answer(SdkSteps.EVENTS, "busy");
			// Target ids 0 to 30, so the order of the sent events can be checked by their ta
			// value.
			for (int i = 0; i < 31; i++) {
				sdk.trackEvent(100, Collections.singletonMap("target_app_id", String.valueOf(i)));
			}
			sdk.publishEvents();
			// the stand-in keeps a request before it answers: the answer goes once the try has ended
			AdTestSupport.awaitTasks();
			// The failed try has already happened, so the request is awaited with no wait.
			assertNotNull(server.awaitRequest(SdkSteps.EVENTS, 0));
			// From here the server acknowledges, so the restarted SDK's sends succeed.
			server.clearAnswers();
			// a restart (a new SDK object on the same files) sends that batch again, then the last event
			DefaultAFAdSDK restarted = SdkSteps.restarted(activity);
			List<JSONObject> events = AdTestSupport.sentEvents(server, restarted);
			// 61 = 30 + 30 + 1: ids 0 to 29 come twice in order, then id 30, the one event beyond
			// the first batch.
			assertEquals(61, events.size());
			for (int i = 0; i < 30; i++) {
				assertEquals(String.valueOf(i), events.get(i).getString("ta"));
				assertEquals(String.valueOf(i), events.get(30 + i).getString("ta"));
			}
			assertEquals("30", events.get(60).getString("ta"));

			// Space Miner served twice reaches its daily cap of 2: a missed opportunity (e 1) for its campaign
			for (int served = 0; served < 2; ) {
				served += restarted.nativeAd(activity).getAdAppId() == 1001 ? 1 : 0;
			}
			assertTrue(restarted.isAModalAdOfTypeAvailable(AFAdSDKModalType.AFAdSDKModalTypeSushi));
			// A start then a stop of the restarted SDK sends the missed opportunity, awaited for
			// up to 5 s.
			restarted.onStart(activity);
			restarted.onStop();
			VendorStubServer.Request ops = server.awaitRequest(SdkSteps.OPS, 5000);
			String missed = URLDecoder.decode(ops.query, StandardCharsets.UTF_8);
			// The decoded query must hold an event of type 1 and, in this order, the target,
			// campaign and format fields for app 1001.
			assertTrue(missed, missed.contains("\"e\":1,") && missed.contains("\"ta\":\"1001\",\"ci\":\"5001\",\"fmt\":\"8\""));

			// a clicked app that later appears among the launcher apps goes to the install callback
			sdk.nativeAd(activity);
			sdk.nativeAd(activity);
			AFNativeAd trailWeather = sdk.nativeAd(activity);
			assertEquals(1003, trailWeather.getAdAppId());
			trailWeather.reportClick();
			// CappingRulesTest's helper adds the clicked app to the launcher apps, where
			// verifyAppInstalls then finds it.
			CappingRulesTest.installLauncherApp("com.example.trailweather");
			sdk.verifyAppInstalls();
			VendorStubServer.Request callback = server.awaitRequest(SdkSteps.CALLBACK, 5000);
			// The callback query carries appid 1003 and the SDK's own device id.
			assertTrue(callback.query, callback.query.startsWith("source=appsfiresdk&auto=1&appid=1003&idfa=" + sdk.getDeviceID() + "&d_n=phone;"));
		} finally {
			// The test stopped the shared SDK, so it is started again for later tests.
			sdk.onStart(RuntimeEnvironment.getApplication());
		}
	}

}
