/*
 * Shows Sushi modal ads over a fresh activity, with a freshly reloaded SDK and a recording
 * delegate in each test. It checks the delegate's calls and the events sent for each way an ad
 * ends: a tap that opens the store, close, or back. Other tests cover a request made before
 * loading, which waits unless cancelled, and the errors, both as exceptions from requestModalAd
 * and as codes from extRequestModalAd. cleanUp closes any ad left showing, detaches the delegate,
 * restores the stub's default answers and puts back the app context one test clears.
 */
package com.norvinex.adUnitJAR.sdkimpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.norvinex.adUnitJAR.AdTestSupport;
import com.norvinex.adUnitJAR.AdTestSupport.RecordingDelegate;
import com.norvinex.adUnitJAR.display.AFSushiView;
import com.norvinex.adUnitJAR.exceptions.AFAdAlreadyDisplayedException;
import com.norvinex.adUnitJAR.exceptions.AFNoAdException;
import com.norvinex.adUnitJAR.exceptions.AfAdRequestBadCallException;
import com.norvinex.adUnitJAR.sdk.AFAdSDK.AFAdSDKError;
import com.norvinex.adUnitJAR.sdk.AFAdSDK.AFAdSDKModalType;

import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Sushi modal ads over an app's activity, then how modal requests end: dismissal, the queue
 * before loading, and the errors (exceptions and ext codes). On a phone-sized screen: Robolectric's
 * own text sizes never shrink, so the view's button-text fitting needs a button over 70 px tall.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = SdkSteps.PHONE)
public class ModalAdTest {

	private static final AFAdSDKModalType SUSHI = AFAdSDKModalType.AFAdSDKModalTypeSushi;
	/** One modal ad, Space Miner, whose images stay cached while it shows */
	private static final String ONE_MODAL_AD = "{\"ttl\":3600,\"client\":{},\"capping\":{\"adformats\":{\"modal\":{\"daily\":10}},"
			+ "\"apps\":{\"1001\":{\"daily\":10}}},\"ads\":[{\"uid\":5001,\"supportedformats\":[\"modal\"],\"app\":{\"id\":1001,"
			+ "\"title\":\"Space Miner\",\"category\":\"Game Arcade\",\"pkgName\":\"com.example.spaceminer\",\"price\":\"0\","
			+ "\"iconURL\":\"http://static.vendor.example/ads/img/spaceminer_icon.png\","
			+ "\"screenShotURLs\":[\"http://static.vendor.example/ads/img/spaceminer_screen.png\"]}}]}";

	@ClassRule
	public static final AdTestSupport.StubServer stub = new AdTestSupport.StubServer();

	private final RecordingDelegate delegate = new RecordingDelegate();
	private Activity activity;
	private DefaultAFAdSDK sdk;

	@Before
	public void loadAds() throws Exception {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		sdk = SdkSteps.reloaded(activity);
		sdk.addEventsDelegate(delegate);
	}

	@After
	public void cleanUp() {
		// Closes an ad a failed test left showing before the delegate is detached.
		if (SdkSteps.find(activity) != null) {
			SdkSteps.close(SdkSteps.find(activity));
		}
		sdk.removeEventsDelegate(delegate);
		stub.server.clearAnswers();
		// Puts the context back, since extRequestModalAdReturnsACodeForEachEnd sets it to null.
		sdk.setAppContext(activity);
	}

	@Test
	public void aSushiAdShowsOverTheActivityAndATapOpensTheStore() throws Exception {
		assertTrue(sdk.isAModalAdOfTypeAvailable(AFAdSDKModalType.AFAdSDKModalTypeSushi));

		sdk.requestModalAd(AFAdSDKModalType.AFAdSDKModalTypeSushi, activity);
		View view = SdkSteps.shownSushi(activity);

		assertNotNull(stub.server.awaitRequest("/ads/img/spaceminer_icon.png", 0));
		assertNotNull(stub.server.awaitRequest("/ads/img/spaceminer_screen.png", 0));
		assertTrue(sdk.isModalAdDisplayingNow());
		// Both display callbacks arrive, in this order, before anything is touched.
		assertEquals(Arrays.asList("onModalAdPreDisplay", "onModalAdDisplayed"), delegate.calls);

		long t = System.currentTimeMillis();
		// A down and an up at the view's centre make one tap, which the view takes as a click on
		// the ad.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, view.getWidth() / 2, view.getHeight() / 2, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, view.getWidth() / 2, view.getHeight() / 2, 0));
		// Advances the main looper 500 ms so the posted click handling and dismissal run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals("market://details?id=com.example.spaceminer", store.getDataString());
		assertEquals(Arrays.asList("onModalAdPreDisplay", "onModalAdDisplayed", "onModalAdPreDismiss", "onModalAdDismissed"),
				delegate.calls);
		assertFalse(sdk.isModalAdDisplayingNow());
		// The click also dismisses the ad and removes its view from the activity.
		assertNull(SdkSteps.find(activity));

		// impression, click, then dismissed by the click
		assertEquals(Arrays.asList(100, 101, 107), AdTestSupport.codesFor(AdTestSupport.sentEvents(stub.server, sdk), 1001));
	}

	@Test
	public void closeAndBackDismissTheAdAsTheUser() throws Exception {
		sdk.requestModalAd(SUSHI, activity);
		SdkSteps.close(SdkSteps.shownSushi(activity));
		assertNull(SdkSteps.find(activity));
		assertFalse(sdk.isModalAdDisplayingNow());

		sdk.requestModalAd(SUSHI, activity);
		View second = SdkSteps.shownSushi(activity);
		// Back is sent as a key-up alone, and that is enough to dismiss.
		second.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertNull(SdkSteps.find(activity));

		assertEquals(Arrays.asList("onModalAdPreDisplay", "onModalAdDisplayed", "onModalAdPreDismiss", "onModalAdDismissed",
				"onModalAdPreDisplay", "onModalAdDisplayed", "onModalAdPreDismiss", "onModalAdDismissed"), delegate.calls);
		// App 1002 got an impression and a 102, but no 101, since neither ad was clicked.
		assertEquals(Arrays.asList(100, 102), AdTestSupport.codesFor(AdTestSupport.sentEvents(stub.server, sdk), 1002));
	}

	@Test
	public void aRequestBeforeTheAdsLoadWaitsForThemUnlessCancelled() throws Exception {
		// preparing again (debug mode) leaves the SDK uninitialised until the ad unit loads
		sdk.setDebugModeEnabled(true);
		sdk.requestModalAd(SUSHI, activity);
		// The first cancel finds the queued request and reports it to the delegate as cancelled by
		// the developer; the second finds nothing.
		assertTrue(sdk.cancelAllPendingAdRequests(SUSHI));
		assertFalse(sdk.cancelAllPendingAdRequests(SUSHI));
		assertEquals(Arrays.asList(AFAdSDKError.AFSDKErrorCodeAdvertisingCanceledByDeveloper), delegate.errors);
		assertTrue(AdTestSupport.waitFor(sdk::areAdsLoaded, 10000));
		// The cancelled request never shows, even after the ads load.
		assertNull(SdkSteps.find(activity));

		// initialised, while the ad unit's download is under way: the UI thread runs one task at a
		// time until the SDK is initialised, so the download's result is still to come
		sdk.setDebugModeEnabled(false);
		// Steps the main looper one task at a time, sleeping 10 ms while it is idle, until the SDK
		// reports initialised; the 1000-round limit bounds the idle waiting to about ten seconds.
		for (int i = 0; !sdk.isInitialized(); i++) {
			assertTrue(i < 1000);
			if (shadowOf(Looper.getMainLooper()).isIdle()) {
				Thread.sleep(10);
			} else {
				shadowOf(Looper.getMainLooper()).runOneTask();
			}
		}
		// Made at this point, the request is held until the ads load and is then shown.
		sdk.requestModalAd(SUSHI, activity);
		assertFalse(sdk.areAdsLoaded());
		assertTrue(AdTestSupport.waitFor(sdk::areAdsLoaded, 10000));
		SdkSteps.close(SdkSteps.shownSushi(activity));
		delegate.calls.removeIf(call -> !call.startsWith("onModalAd") || call.equals("onModalAdAvailable")); // the loads' callbacks
		// Expected order: one failure to display, then the single ad shown and dismissed.
		assertEquals(Arrays.asList("onModalAdFailedToDisplay", "onModalAdPreDisplay", "onModalAdDisplayed",
				"onModalAdPreDismiss", "onModalAdDismissed"), delegate.calls);
	}

	@Test
	public void aBadTypeNoAdAndAnAdAlreadyShownThrow() throws Exception {
		// fail() runs only if nothing was thrown; catching just the expected type lets any other
		// exception fail the test.
		try {
			sdk.requestModalAd(null, activity);
			fail();
		} catch (AfAdRequestBadCallException e) {
		}
		// capping lists no app for Ura-Maki
		assertFalse(sdk.isAModalAdOfTypeAvailable(AFAdSDKModalType.AFAdSDKModalTypeUraMaki));
		try {
			sdk.requestModalAd(AFAdSDKModalType.AFAdSDKModalTypeUraMaki, activity);
			fail();
		} catch (AFNoAdException e) {
		}

		// Its capping allows ten daily views for the format and for Space Miner, so the single ad
		// can be shown more than once.
		stub.server.answer(SdkSteps.ADUNIT, ONE_MODAL_AD);
		sdk = SdkSteps.reloaded(activity);
		sdk.requestModalAd(SUSHI, activity);
		AFSushiView shown = SdkSteps.shownSushi(activity);
		try {
			sdk.requestModalAd(SUSHI, activity);
			fail();
		} catch (AFAdAlreadyDisplayedException e) {
		}
		SdkSteps.close(shown);
	}

	@Test
	public void extRequestModalAdReturnsACodeForEachEnd() throws Exception {
		stub.server.answer(SdkSteps.ADUNIT, ONE_MODAL_AD);
		sdk = SdkSteps.reloaded(activity);

		// Codes seen here: -6 an unknown type name, -5 no ad of that type, 0 shown, -7 one already
		// showing, -3 no network, -2 no app context.
		assertEquals(-6, (int) sdk.extRequestModalAd("AFAdSDKModalTypeNigiri"));
		assertEquals(-5, (int) sdk.extRequestModalAd("AFAdSDKModalTypeUraMaki"));
		assertEquals(0, (int) sdk.extRequestModalAd("AFAdSDKModalTypeSushi"));
		AFSushiView shown = SdkSteps.shownSushi(activity);
		assertEquals(-7, (int) sdk.extRequestModalAd("AFAdSDKModalTypeSushi"));
		SdkSteps.close(shown);

		// Marks every network disconnected in Robolectric's ConnectivityManager, so the next
		// request answers -3.
		for (NetworkInfo network : ((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).getAllNetworkInfo()) {
			shadowOf(network).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
		}
		assertEquals(-3, (int) sdk.extRequestModalAd("AFAdSDKModalTypeSushi"));
		sdk.setAppContext(null);
		assertEquals(-2, (int) sdk.extRequestModalAd("AFAdSDKModalTypeSushi"));
	}
}
