/*
 * Helps the ad SDK tests. They get a stub server serving files from example/data, either directly
 * or as a @ClassRule that stops it after the class. preparedSdk configures and starts the SDK,
 * then runs the main looper until ads load. waitFor and awaitTasks drive Robolectric's main looper
 * and the serial AsyncTask queue so that asynchronous work finishes before assertions. sentEvents
 * drains the SDK's event queue to the server and decodes the events from the recorded request
 * bodies. codesFor then filters them by target app. RecordingDelegate logs each callback name in
 * the order received.
 */
package com.norvinex.adUnitJAR;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;

import com.norvinex.adUnitJAR.sdk.AFAdSDK;
import com.norvinex.adUnitJAR.sdk.AFAdSDKEventsDelegate;
import com.norvinex.adUnitJAR.sdkimpl.AFSDKFactory;
import com.norvinex.adUnitJAR.sdkimpl.DefaultAFAdSDK;
import com.norvinex.stubs.VendorStubServer;

import java.io.File;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

/**
 * Shared by the ad SDK tests: the stand-in server on the example's data, the SDK prepared once per
 * sandbox as an app does it, and a delegate that records its callbacks. Robolectric gives each
 * sandbox its own classes, so a class that starts the server stops it in @AfterClass.
 */
public final class AdTestSupport {

	private AdTestSupport() {
	}

	public static VendorStubServer startServer() throws Exception {
		// The path is relative to the working directory the tests run in.
		return VendorStubServer.start(new File("example/data"));
	}

	/** As a @ClassRule: the stand-in server for a test class, stopped after it. */
	public static class StubServer extends ExternalResource {
		public VendorStubServer server;

		@Override
		protected void before() throws Exception {
			server = startServer();
		}

		@Override
		protected void after() {
			server.stop();
		}
	}

	/** Sets a key, prepares and starts the SDK (monetization) and waits until the ad unit is loaded. */
	public static AFAdSDK preparedSdk() {
		AFAdSDK sdk = AFSDKFactory.getAFAdSDK();
		// Once ads are loaded, later calls skip all setup and return the same SDK unchanged, so
		// only the first call in a sandbox sets the key, context and features.
		if (!sdk.areAdsLoaded()) {
			Context app = RuntimeEnvironment.getApplication();
			sdk.setAPIKey("test-key").setAppContext(app)
					.setFeatures(Collections.singletonList(AFAdSDK.AFSDKFeature.AFSDKFeatureMonetization));
			sdk.prepare(app);
			sdk.onStart(app);
			// waitFor's result is not checked: after 10 s the SDK is returned even if ads never
			// loaded.
			waitFor(sdk::areAdsLoaded, 10000);
		}
		return sdk;
	}

	/** Runs the main looper until the condition holds; false on timeout. */
	public static boolean waitFor(BooleanSupplier condition, long timeoutMs) {
		long deadline = System.currentTimeMillis() + timeoutMs;
		while (true) {
			// Idling runs everything posted to the main looper, so main-thread callbacks happen
			// here. The condition is checked after idling and before the deadline, so it is always
			// tried at least once.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > deadline) {
				return false;
			}
			try {
				// The short sleep gives background threads time to finish before the next round.
				Thread.sleep(10);
			} catch (InterruptedException e) {
				// An interrupt ends the wait as a failure. Thread.sleep clears the interrupt flag
				// when it throws.
				return false;
			}
		}
	}

	/**
	 * Waits until every AsyncTask queued so far has ended, the SDK's event sends among them
	 * (AsyncTask.execute runs them one at a time, in order).
	 */
	public static void awaitTasks() {
		CountDownLatch done = new CountDownLatch(1);
		// SERIAL_EXECUTOR runs tasks one by one in order, so the latch drops only after every task
		// queued before it has ended.
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		if (!waitFor(() -> done.getCount() == 0, 20000)) {
			throw new AssertionError("AsyncTasks still running");
		}
	}

	/**
	 * Publishes the SDK's pending ad events (30 a request) until it sends no more, and returns
	 * every event the server got since its requests were last cleared.
	 */
	public static List<JSONObject> sentEvents(VendorStubServer server, DefaultAFAdSDK sdk) throws Exception {
		int sent;
		// The loop publishes again while the last round added event requests, and stops after a
		// round that adds none. If each call sends one batch of 30, 70 events take three rounds
		// with requests and a fourth without.
		do {
			awaitTasks();
			sent = eventRequests(server).size();
			sdk.publishEvents();
			awaitTasks();
		} while (eventRequests(server).size() > sent);
		List<JSONObject> events = new ArrayList<>();
		for (VendorStubServer.Request request : eventRequests(server)) {
			// The body is read as form-encoded: fields split on "&", and substring(7) drops
			// "events=". The value is then URL-decoded as UTF-8 and parsed as a JSON array, so one
			// request can add many events.
			for (String field : request.body.split("&")) {
				if (field.startsWith("events=")) {
					JSONArray array = new JSONArray(URLDecoder.decode(field.substring(7), StandardCharsets.UTF_8));
					for (int i = 0; i < array.length(); i++) {
						events.add(array.getJSONObject(i));
					}
				}
			}
		}
		return events;
	}

	private static List<VendorStubServer.Request> eventRequests(VendorStubServer server) {
		List<VendorStubServer.Request> found = new ArrayList<>();
		for (VendorStubServer.Request request : server.requests()) {
			// Only requests whose path ends in /processevents.php count, so other SDK traffic to
			// the server is ignored.
			if (request.path.endsWith("/processevents.php")) {
				found.add(request);
			}
		}
		return found;
	}

	/** Event codes the server got for the target app, in order. */
	public static List<Integer> codesFor(List<JSONObject> events, long appId) {
		List<Integer> codes = new ArrayList<>();
		for (JSONObject event : events) {
			// The id is compared as text, so "ta" matches whether it was sent as a number or a
			// string. Events without "ta" give "" and never match.
			if (String.valueOf(appId).equals(event.optString("ta"))) {
				// optInt gives 0 when "e" is missing or not a number.
				codes.add(event.optInt("e"));
			}
		}
		return codes;
	}

	/** Records the name of each callback (with the error for failures), in order. */
	public static class RecordingDelegate implements AFAdSDKEventsDelegate {
		/**
		 * The lists are synchronized wrappers, so each add takes the list's lock. Iterating over
		 * them still needs that lock held.
		 */
		public final List<String> calls = Collections.synchronizedList(new ArrayList<>());
		public final List<AFAdSDK.AFAdSDKError> errors = Collections.synchronizedList(new ArrayList<>());

		public void onEngageSDKInitialized() { calls.add("onEngageSDKInitialized"); }
		public void onAdUnitInitialized() { calls.add("onAdUnitInitialized"); }
		public void onAdsLoaded() { calls.add("onAdsLoaded"); }
		public void onModalAdAvailable() { calls.add("onModalAdAvailable"); }
		public void onModalAdPreDisplay() { calls.add("onModalAdPreDisplay"); }
		public void onModalAdDisplayed() { calls.add("onModalAdDisplayed"); }
		public void onModalAdPreDismiss() { calls.add("onModalAdPreDismiss"); }
		public void onModalAdDismissed() { calls.add("onModalAdDismissed"); }
		public void onLeaveApplication() { calls.add("onLeaveApplication"); }
		public void onInStreamAdAvailable() { calls.add("onInStreamAdAvailable"); }
		public void onNativeAdAvailable() { calls.add("onNativeAdAvailable"); }

		public void onModalAdFailedToDisplay(AFAdSDK.AFAdSDKError error) {
			calls.add("onModalAdFailedToDisplay");
			// The error is added to errors after the name goes into calls, so the n-th error
			// belongs to the n-th onModalAdFailedToDisplay entry.
			errors.add(error);
		}
	}
}
