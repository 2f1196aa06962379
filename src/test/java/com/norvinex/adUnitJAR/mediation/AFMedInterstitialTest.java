/*
 * Drives AFMedInterstitial as an app does. Each test lets the stub server answer a placement, or
 * sets a network list directly, then calls loadAd and waits on the listener calls in heard,
 * compared with RecordingInterstitialCustomEvent's log. It covers the in-house network showing its
 * Sushi view in the activity, and failover across networks that cannot be made or never answer. It
 * also covers the "type" parameter choosing the ad type, pause, resume, keys and information
 * reaching the adapter, placement request errors, and stopping at the first network that loads.
 */
package com.norvinex.adUnitJAR.mediation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.norvinex.adUnitJAR.AdTestSupport;
import com.norvinex.adUnitJAR.display.AFSushiView;
import com.norvinex.adUnitJAR.sdk.AFAdSDK.AFAdSDKError;
import com.norvinex.adUnitJAR.sdkimpl.DefaultAFAdSDK;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;

/**
 * Interstitial mediation against the stand-in API, as an app calls it. The API
 * is HTTPS: Conscrypt stays out, since as first security provider it breaks the JDK's TLS. The
 * Sushi view fits its texts by measuring them, which needs the native graphics.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AFMedInterstitialTest extends MediationTestBase {

	/**
	 * Network entries name this class, and their "result" parameter chooses load, fail or no
	 * answer.
	 */
	private static final String ADAPTER = RecordingInterstitialCustomEvent.class.getName();

	private final List<AFMedInterstitial> made = new ArrayList<>();
	/**
	 * The log is static and carries calls from earlier tests until clearCalls empties it.
	 */
	private final List<String> adapterCalls = RecordingInterstitialCustomEvent.calls;

	@Before
	public void clearCalls() {
		adapterCalls.clear();
	}

	@After
	public void destroyInterstitials() {
		// Destroying each interstitial stops the retries and timeouts that would otherwise keep
		// running into the next test.
		for (AFMedInterstitial interstitial : made)
			interstitial.destroy();
	}

	private AFMedInterstitial interstitial(String placementId) {
		AFMedInterstitial interstitial = new AFMedInterstitial(activity, placementId);
		made.add(interstitial);
		interstitial.setListener(new AFMedInterstitialListener() {
			public void interstitialDidLoadAd(AFMedInterstitial i) { heard.add("load"); }
			// substring(14) removes the prefix shared by the error names.
			public void interstitialDidFailToLoadAd(AFMedInterstitial i, AFAdSDKError e) { heard.add(e.name().substring(14)); }
			public void interstitialWillAppear(AFMedInterstitial i) { heard.add("willAppear"); }
			public void interstitialDidAppear(AFMedInterstitial i) { heard.add("didAppear"); }
			public void interstitialWillDisappear(AFMedInterstitial i) { heard.add("willDisappear"); }
			public void interstitialDidDisappear(AFMedInterstitial i) { heard.add("didDisappear"); }
			public void interstitialDidExpire(AFMedInterstitial i) { heard.add("expire"); }
			public void interstitialDidChangeNetwork(AFMedInterstitial i, String name) { heard.add("network " + name); }
		});
		return interstitial;
	}

	@Test
	public void theInHouseNetworkShowsTheSushiModalAtOnce() throws Exception {
		// The SDK shows a modal whose images it had to fetch first in its own context, not in the
		// activity asked for: the app's activity is made that context, as the Unity host does.
		DefaultAFAdSDK sdk = (DefaultAFAdSDK) sdk();
		// Making the activity the SDK's context puts the modal into this activity's content view.
		sdk.setAppContext(activity);
		// The sandbox's SDK is shared between tests, so capping is reset in case earlier displays
		// used up the daily limits.
		sdk.resetCapping();
		AFMedInterstitial interstitial = interstitial("example-interstitial");

		interstitial.loadAd();
		awaitHeard("didAppear");

		assertEquals(Arrays.asList("network Norvinex", "load", "willAppear", "didAppear"), heard);
		// isReady is still true while the ad is on screen.
		assertTrue(interstitial.isReady());
		ViewGroup content = activity.findViewById(android.R.id.content);
		// The Sushi view is the last child added to the content view.
		View sushi = content.getChildAt(content.getChildCount() - 1);
		assertTrue(sushi instanceof AFSushiView);

		// Advancing the main looper by 2 s runs any delayed work posted at display time before the
		// tap.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		long t = System.currentTimeMillis();
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP })
			sushi.dispatchTouchEvent(MotionEvent.obtain(t, t, action, sushi.getWidth() / 2, sushi.getHeight() / 2, 0));
		awaitHeard("didDisappear");
		assertEquals(Arrays.asList("network Norvinex", "load", "willAppear", "didAppear", "willDisappear", "didDisappear"), heard);
	}

	@Test
	public void eachFailingNetworkIsSkippedAndTheListIsTriedOnceMore() throws Exception {
		// Three entries never become adapters. The unknown class and Integer are reported as not
		// found. ArrayList is found but is not an interstitial adapter, so it gets its own error.
		placement("failover", "", network("missing", "com.example.NoSuchAdapter", "load"), network("noctor", "java.lang.Integer", "load"),
				network("plain", "java.util.ArrayList", "load"), network("failing", ADAPTER, "fail"), network("silent", ADAPTER, "none"));
		AFMedInterstitial interstitial = interstitial("failover");
		shortenTimeout(interstitial, 0.2);

		interstitial.loadAd();
		awaitHeard("MediationNoAds");

		List<String> pass = Arrays.asList("MediationCustomClassNotFound", "MediationCustomClassNotFound", "MediationCustomClassNotConformToInterface",
				"network failing", "network silent");
		List<String> expected = new ArrayList<>(pass);
		expected.addAll(pass);
		expected.add("MediationNoAds");
		assertEquals(expected, heard);
		// Only the two entries backed by the recording adapter are requested, once on each pass.
		assertEquals(Arrays.asList("request fail", "request none", "request fail", "request none"), adapterCalls);
		// After NoAds, the interstitial is not ready.
		assertFalse(interstitial.isReady());
	}

	@Test
	public void aCustomNetworkListIsTriedWithoutAPlacement() {
		AFMedInterstitial interstitial = interstitial(null);
		interstitial.setCustomNetworksData("[" + network("failing", ADAPTER, "fail") + "," + network("custom", ADAPTER, "load") + "]");

		interstitial.loadAd();
		awaitHeard("load");

		assertEquals(Arrays.asList("network failing", "network custom", "load"), heard);
		assertEquals(0, stub.server.requests().size());
	}

	@Test
	public void theInHouseNetworkAsksForTheUraMakiTypeItIsGiven() {
		// the ad unit has no ura maki ads, while it has sushi ones
		AFMedInterstitial interstitial = interstitial(null);
		// The in-house adapter takes its ad type from the "type" parameter. Asked for uramaki, it
		// finds no matching ads.
		interstitial.setCustomNetworksData("[{\"name\":\"Norvinex\",\"class\":\"" + AFNorvinexInterstitialCustomEvent.class.getName()
				+ "\",\"id\":1,\"parameters\":{\"type\":\"uramaki\"}}]");

		interstitial.loadAd();
		awaitHeard("MediationNoAds");
		// There are two network-change calls because the one-entry list is tried twice before
		// NoAds.
		assertEquals(Arrays.asList("network Norvinex", "network Norvinex", "MediationNoAds"), heard);
	}

	@Test
	public void pauseResumeKeysAndInformationReachTheAdapterAndDestroyStopsAll() throws Exception {
		placement("slow", "", network("silent", ADAPTER, "none"));
		AFMedInterstitial interstitial = interstitial("slow");
		AFMedInfo info = new AFMedInfo();
		interstitial.setInformation(info);
		shortenTimeout(interstitial, 0.5);
		interstitial.loadAd();
		// The wait is on the adapter log, not on heard, because the silent adapter never calls
		// back.
		assertTrue(AdTestSupport.waitFor(() -> adapterCalls.contains("request none"), 10000));
		RecordingInterstitialCustomEvent adapter = RecordingInterstitialCustomEvent.last;

		// The adapter receives the very AFMedInfo instance given to the interstitial.
		assertSame(info, adapter.listener.interstitialCustomEventInformation(adapter));
		// Back and the menu key's down and up are passed on to the adapter. They appear in its log
		// as back, keyDown 82 and keyUp 82, 82 being KEYCODE_MENU.
		assertTrue(interstitial.onBackPressed());
		interstitial.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		interstitial.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		AFMedInterstitial.pause();
		waitMs(800);
		// While paused, the 0.5 s timeout does not run out in 0.8 s, so only one network call has
		// been heard.
		assertEquals(Arrays.asList("network silent"), heard);

		AFMedInterstitial.resume();
		// After resume the timeout runs out, and the list is tried again, giving the second
		// network call.
		awaitHeard(2);
		interstitial.destroy();
		AFMedInterstitial.pause();
		waitMs(800);

		// After destroy and 0.8 s more, no third try was made.
		assertEquals(Arrays.asList("network silent", "network silent"), heard);
		// Only one request none follows resume: the second try asked again, and destroy ended it.
		assertEquals(Arrays.asList("request none", "back", "keyDown 82", "keyUp 82", "pause", "resume", "request none"), adapterCalls);
	}

	@Test
	public void aFailedPlacementRequestAPlacementWithoutNetworksAndNoPlacementIdReportTheirErrors() {
		// The "broken" placement gets a 500 answer. "empty" has an empty list and "nolist" has no
		// networks key, and both end in NoAds.
		stub.server.answer("/adPlacements/broken", 500, "");
		stub.server.answer("/adPlacements/empty", "{\"networks\":[]}");
		stub.server.answer("/adPlacements/nolist", "{}");
		// a token is for one API key: this key's first call gets one, which serves the others
		sdk().setAPIKey("other-key");

		// An empty placement id fails at once, before any request, so heard holds the error
		// without waiting.
		interstitial("").loadAd();
		assertEquals(Arrays.asList("MediationAdPlacementIdNotValid"), heard);
		interstitial("broken").loadAd();
		awaitHeard("MediationRequestFailed");
		interstitial("empty").loadAd();
		awaitHeard(3);
		interstitial("nolist").loadAd();
		awaitHeard(4);
		assertEquals(Arrays.asList("MediationAdPlacementIdNotValid", "MediationRequestFailed", "MediationNoAds", "MediationNoAds"), heard);
		// Four loads make one token request, whose body carries the new key and the secret set in
		// sdk().
		assertEquals(Arrays.asList("client_id=other-key&client_secret=test-secret"),
				stub.server.requests().stream().filter(r -> r.path.equals("/token")).map(r -> r.body).collect(Collectors.toList()));
		// The key is set back so later tests in this sandbox use test-key again.
		sdk().setAPIKey("test-key");
	}

	@Test
	public void theFirstNetworkToLoadIsPresentedAndNoLaterOneIsTried() {
		placement("order", "", network("first", ADAPTER, "fail"), network("second", ADAPTER, "load"), network("third", ADAPTER, "load"));
		AFMedInterstitial interstitial = interstitial("order");

		interstitial.loadAd();
		// "present" is logged when the interstitial shows the loaded adapter's ad right after it
		// loads.
		assertTrue(AdTestSupport.waitFor(() -> adapterCalls.contains("present"), 10000));

		assertEquals(Arrays.asList("network first", "network second", "load"), heard);
		// The third network is never requested.
		assertEquals(Arrays.asList("request fail", "request load", "present"), adapterCalls);
		assertTrue(interstitial.isReady());
	}
}
