/*
 * Plays a language binding's part against the factory's SDK in a sandbox of its own. The ext calls
 * set the key and user value, prepare, report availability and show a Sushi ad, answering with int
 * codes rather than exceptions. The test then turns on the JNI switch and shows that the next
 * event fails to reach a native library that is not loaded.
 */
package com.norvinex.adUnitJAR.sdkimpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.norvinex.adUnitJAR.AdTestSupport;
import com.norvinex.adUnitJAR.AdTestSupport.RecordingDelegate;
import com.norvinex.adUnitJAR.sdk.AFAdSDK.AFSDKFeature;
import com.norvinex.stubs.VendorStubServer;

import java.net.BindException;
import java.util.Collections;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The ext* calls a language binding (the Unity plugin) makes. It needs an SDK nobody has
 * prepared, and its JNI switch can't be turned off, so the class gets a Robolectric sandbox (and
 * so an SDK) of its own: the instrumented package named below exists nowhere and changes nothing.
 * The Sushi view fits its texts by measuring them, which needs the native graphics.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.norvinex.bindings.own.sandbox")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LanguageBindingsTest {

	private static VendorStubServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		try {
			// A BindException leaves server null, so stopServer skips it and the test talks to the
			// server already holding the port.
			server = AdTestSupport.startServer();
		} catch (BindException e) {
			// another sandbox's stand-in, on the same data folder, is still serving port 80
		}
	}

	@AfterClass
	public static void stopServer() {
		if (server != null) {
			server.stop();
		}
	}

	@Test
	public void extCallsDriveTheSdkAndTheJniSwitchSendsEventsToTheNativeBridge() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		DefaultAFAdSDK sdk = (DefaultAFAdSDK) AFSDKFactory.getAFAdSDK();
		RecordingDelegate delegate = new RecordingDelegate();
		// what the Unity activity does, then what the game's C# calls
		sdk.setAppContext(activity).setEventsDelegate(delegate)
				.setFeatures(Collections.singletonList(AFSDKFeature.AFSDKFeatureMonetization));
		sdk.extSetAPIKey("unity-key");
		sdk.extSetUserValue("NorvinexReceiver");
		assertEquals("unity-key", sdk.getAPIKey());
		assertEquals("NorvinexReceiver", sdk.extGetUserValue());
		// Before extPrepare, a modal request answers -2, the same code ModalAdTest gets once the
		// app context is cleared.
		assertEquals(-2, (int) sdk.extRequestModalAd("AFAdSDKModalTypeSushi"));

		sdk.extPrepare();
		assertTrue(AdTestSupport.waitFor(() -> sdk.extAreAdsLoaded() == 1, 10000));
		// Sushi is available and Ura-Maki is not; an unknown type name gives -6, and a Sushi
		// request gives 0 and shows the ad.
		assertEquals(1, (int) sdk.extIsAModalAdOfTypeAvailable("AFAdSDKModalTypeSushi"));
		assertEquals(0, (int) sdk.extIsAModalAdOfTypeAvailable("AFAdSDKModalTypeUraMaki"));
		assertEquals(-6, (int) sdk.extRequestModalAd("Sashimi"));
		assertEquals(0, (int) sdk.extRequestModalAd("AFAdSDKModalTypeSushi"));
		assertTrue(AdTestSupport.waitFor(() -> sdk.extIsModalAdDisplayingNow() == 1 && delegate.calls.contains("onModalAdDisplayed"), 10000));

		// With the switch on, events go to afadunitnative.onSdkEvent, whose library the binding's
		// host loads. None is loaded here: extSetDebugModeEnabled makes the SDK prepare again, and
		// the first event (2, ad unit initialised) throws from the main-thread callback, uncaught.
		sdk.extEnableJNIFeatures();
		sdk.extSetDebugModeEnabled("1");
		// The error surfaces from the main looper that waitFor drives, and assertThrows catches it
		// there.
		UnsatisfiedLinkError error = assertThrows(UnsatisfiedLinkError.class, () -> AdTestSupport.waitFor(() -> false, 5000));
		assertTrue(error.getMessage().contains("afadunitnative.onSdkEvent"));
		// The preparation cut short by the error leaves the ads unloaded.
		assertFalse(sdk.areAdsLoaded());
	}
}
