/*
 * Builds the activity, then acts as the game: it sets up and prepares the SDK through its ext*
 * calls and requests a modal ad twice, first with the ad's screenshot answered 404, then normally.
 * It then taps the shown ad and compares every message sent to UnityPlayer, in order.
 * listensToConnectivity() ties the activity's start and stop to a connectivity receiver, and
 * methods() gives the method names sent so far for the waits.
 */
package com.norvinex.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.norvinex.adUnitJAR.AdTestSupport;
import com.norvinex.adUnitJAR.sdk.AFAdSDK.AFAdSDKError;
import com.norvinex.adUnitJAR.sdkimpl.AFSDKFactory;
import com.norvinex.adUnitJAR.sdkimpl.DefaultAFAdSDK;
import com.unity3d.player.UnityPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;

/**
 * The activity a Unity game starts with. The game's C# calls the ext* methods and gets the
 * SDK's events as messages to its game object. The class needs an SDK nobody has prepared, so it
 * gets a Robolectric sandbox of its own (the instrumented package named below exists nowhere), on
 * a phone-sized screen as ModalAdTest explains.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.norvinex.unity.own.sandbox", qualifiers = "w411dp-h891dp-port-xxhdpi")
public class NorvinexUnityPlayerActivityTest {

	@ClassRule
	public static final AdTestSupport.StubServer stub = new AdTestSupport.StubServer();

	@Test
	public void theGamesCallsReachTheSdkAndItsEventsReachTheGameObject() throws Exception {
		ActivityController<NorvinexUnityPlayerActivity> controller = Robolectric.buildActivity(NorvinexUnityPlayerActivity.class).setup();
		NorvinexUnityPlayerActivity activity = controller.get();
		// onStart started the SDK: it follows the connectivity
		assertTrue(listensToConnectivity());

		DefaultAFAdSDK sdk = (DefaultAFAdSDK) AFSDKFactory.getAFAdSDK();
		// The key and the receiver name are set before extPrepare; the receiver name is the first
		// field of every message in the list asserted below.
		sdk.extSetAPIKey("unity-key");
		sdk.extSetUserValue("NorvinexReceiver");
		sdk.extPrepare();
		assertTrue(AdTestSupport.waitFor(() -> sdk.extAreAdsLoaded() == 1, 10000));

		// the ad's screenshot can't be had: the request fails
		stub.server.answer("/ads/img/spaceminer_screen.png", 404, "");
		// The call returns 0 although this request fails: the failure reaches the game only as a
		// message, with AFSDKErrorCodeInternetNotReachable as its third field in the list below.
		assertEquals(0, (int) sdk.extRequestModalAd("AFAdSDKModalTypeSushi"));
		assertTrue(AdTestSupport.waitFor(() -> methods().contains("AFSDKAdModalAdRequestDidFailWithErrorCode"), 10000));
		// Dropping the 404 answer lets the second request get the screenshot normally.
		stub.server.clearAnswers();

		assertEquals(0, (int) sdk.extRequestModalAd("AFAdSDKModalTypeSushi"));
		assertTrue(AdTestSupport.waitFor(() -> methods().contains("AFSDKAdModalAdDidAppear"), 10000));
		// Lets two seconds of main-looper time pass so the ad view is laid out; the touches below
		// aim at a centre computed from getWidth and getHeight.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		// the player taps the ad: it opens the store and goes
		ViewGroup content = activity.findViewById(android.R.id.content);
		// The ad view is taken to be the last child added to the activity's content frame.
		View sushi = content.getChildAt(content.getChildCount() - 1);
		long t = System.currentTimeMillis();
		// A down and an up at the same spot and time make a tap, which must end with
		// AFSDKAdModalAdDidDisappear.
		sushi.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, sushi.getWidth() / 2, sushi.getHeight() / 2, 0));
		sushi.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, sushi.getWidth() / 2, sushi.getHeight() / 2, 0));
		assertTrue(AdTestSupport.waitFor(() -> methods().contains("AFSDKAdModalAdDidDisappear"), 10000));

		List<String> got = new ArrayList<>();
		// Each message is joined with |, so NorvinexReceiver|AFSDKAdDidInitialize| is a
		// three-field message whose last field is empty.
		for (String[] message : UnityPlayer.sentMessages()) {
			got.add(String.join("|", message));
		}
		assertEquals(Arrays.asList("NorvinexReceiver|AFSDKAdDidInitialize|",
				"NorvinexReceiver|AFSDKAdModalAdIsReadyForRequest|",
				"NorvinexReceiver|AFSDKAdModalAdRequestDidFailWithErrorCode|" + AFAdSDKError.AFSDKErrorCodeInternetNotReachable,
				"NorvinexReceiver|AFSDKAdModalAdWillAppear|",
				"NorvinexReceiver|AFSDKAdModalAdDidAppear|",
				"NorvinexReceiver|AFSDKAdModalAdWillDisappear|",
				"NorvinexReceiver|AFSDKAdModalAdDidDisappear|"), got);

		AdTestSupport.sentEvents(stub.server, sdk); // not left for a later test's server
		controller.stop();
		// Stopping the activity must leave no receiver for CONNECTIVITY_ACTION registered.
		assertFalse(listensToConnectivity());
	}

	private static boolean listensToConnectivity() {
		// True as soon as any registered receiver's filter names CONNECTIVITY_ACTION, whatever
		// else it listens to.
		for (ShadowApplication.Wrapper receiver : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
			if (receiver.intentFilter.hasAction(ConnectivityManager.CONNECTIVITY_ACTION)) {
				return true;
			}
		}
		return false;
	}

	private static List<String> methods() {
		List<String> methods = new ArrayList<>();
		for (String[] message : UnityPlayer.sentMessages()) {
			methods.add(message[1]);
		}
		return methods;
	}
}
