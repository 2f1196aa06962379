/*
 * Shared steps and server paths of the ad SDK tests. reloaded() brings the process-wide SDK to a
 * known state, and restarted() builds a second SDK object over the same stored files. shownSushi,
 * close and find drive the Sushi view on an activity's content frame. Tests call reloaded() first,
 * then work with the SDK it returns and await requests on AdTestSupport's server by the path
 * constants.
 */
package com.norvinex.adUnitJAR.sdkimpl;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MotionEvent;

import com.norvinex.adUnitJAR.AdTestSupport;
import com.norvinex.adUnitJAR.display.AFSushiView;
import com.norvinex.adUnitJAR.sdk.AFAdSDK.AFSDKFeature;
import com.norvinex.stubs.VendorStubServer;

import java.time.Duration;
import java.util.Collections;

/**
 * Steps of the ad SDK job tests in this package, on AdTestSupport's server and SDK. The SDK is one
 * object per test process, so every test starts from reloaded(): its own activity as the SDK's
 * context, a newly loaded ad unit, empty ad queues and zero capping counts.
 */
final class SdkSteps {

	/**
	 * Paths the server records requests under; tests await requests by these.
	 */
	static final String ADUNIT = "/ws/adunit/android/AndroidAdsJSon.php";
	static final String EVENTS = "/ws/sdk/generic/v2/processevents.php";
	static final String OPS = "/ws/adunit/ops.php";
	static final String CALLBACK = "/callback.php";
	/** Screen of a current phone, for tests that show a Sushi view (see ModalAdTest) */
	static final String PHONE = "w411dp-h891dp-port-xxhdpi";

	private SdkSteps() {
	}

	/**
	 * A change of debug mode after loading makes the SDK drop its queues and prepare again (with
	 * no send of an earlier test still going). Events of earlier tests are sent first, and the
	 * server's requests cleared.
	 */
	static DefaultAFAdSDK reloaded(Activity activity) throws Exception {
		DefaultAFAdSDK sdk = (DefaultAFAdSDK) AdTestSupport.preparedSdk();
		// Lets tasks of an earlier test end first, so none of their sends overlaps the reload.
		AdTestSupport.awaitTasks();
		sdk.setAppContext(activity);
		// Each change of debug mode reloads and is awaited. On then off gives two full loads and
		// always ends with debug off, whatever it was before.
		sdk.setDebugModeEnabled(true);
		assertTrue(AdTestSupport.waitFor(sdk::areAdsLoaded, 10000));
		sdk.setDebugModeEnabled(false);
		assertTrue(AdTestSupport.waitFor(sdk::areAdsLoaded, 10000));
		// Zeroes the capping counts, so ads capped by earlier tests are served again.
		sdk.resetCapping();
		VendorStubServer server = AdTestSupport.startServer();
		// Flushes pending events, so this test's event checks see only its own.
		AdTestSupport.sentEvents(server, sdk);
		server.clearRequests();
		return sdk;
	}

	/** What a restart of the app's process makes: a new SDK object, prepared on the same files. */
	static DefaultAFAdSDK restarted(Activity activity) {
		// A separate object from the factory's, so the shared SDK is left as it was.
		DefaultAFAdSDK restarted = new DefaultAFAdSDK();
		restarted.setAPIKey("test-key").setFeatures(Collections.singletonList(AFSDKFeature.AFSDKFeatureMonetization));
		restarted.prepare(activity);
		assertTrue(AdTestSupport.waitFor(restarted::areAdsLoaded, 10000));
		return restarted;
	}

	/**
	 * The Sushi view over the activity, once its images are in and its 1.5 s intro played (the
	 * intro starts when a thread of the view has picked the icon's colour). Robolectric draws no
	 * window, so the screen's last frame of the intro is drawn here.
	 */
	static AFSushiView shownSushi(Activity activity) throws InterruptedException {
		AFSushiView[] found = new AFSushiView[1];
		// The lambda can't assign a local, so the one-element array keeps the view the last poll
		// found.
		assertTrue("no Sushi view shown", AdTestSupport.waitFor(() -> (found[0] = find(activity)) != null, 10000));
		// 40 steps of 100 ms move the main looper 4 s on, past the 1.5 s intro. The 5 ms sleeps
		// give the view's thread real time to pick the colour that starts the intro.
		for (int i = 0; i < 40; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(5);
		}
		// Drawn into an off-screen bitmap of the view's size, since no window draws it.
		found[0].draw(new Canvas(Bitmap.createBitmap(found[0].getWidth(), found[0].getHeight(), Bitmap.Config.ARGB_8888)));
		return found[0];
	}

	/** Taps the view's close button, at its top left corner, and lets it fade out. */
	static void close(AFSushiView view) {
		// A down and an up at (5,5) in view coordinates make one tap on the close button.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
		// 500 ms of main-looper time lets the fade-out run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	/**
	 * Returns the first AFSushiView directly under the activity's content frame, or null while
	 * there is none. Deeper levels aren't searched.
	 */
	static AFSushiView find(Activity activity) {
		android.view.ViewGroup content = activity.findViewById(android.R.id.content);
		for (int i = 0; i < content.getChildCount(); i++) {
			if (content.getChildAt(i) instanceof AFSushiView) {
				return (AFSushiView) content.getChildAt(i);
			}
		}
		return null;
	}
}
