/*
 * Checks that starting the SDK fetches the call-to-action text from the stub dictionary service.
 * The same text must then reach AFUtils' button text, in both its forms, and a native ad's
 * call-to-action.
 */
package com.norvinex.adUnitJAR.sdkimpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.norvinex.adUnitJAR.AdTestSupport;
import com.norvinex.adUnitJAR.utils.AFUtils;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The call-to-action text comes from the dictionary service (example data: "en" DOWNLOAD "Get it"). */
@RunWith(RobolectricTestRunner.class)
public class CallToActionTextTest {

	@ClassRule
	public static final AdTestSupport.StubServer stub = new AdTestSupport.StubServer();

	@Test
	public void theFirstStartTakesTheCallToActionFromTheDictionary() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		DefaultAFAdSDK sdk = SdkSteps.reloaded(activity);
		// the SDK asks the dictionary once per process, on its first start (this one or an earlier test's)
		sdk.onStart(activity);
		try {
			// Waits up to 5 seconds because the dictionary answer arrives after onStart returns;
			// contentEquals accepts whatever CharSequence the getter gives.
			assertTrue(AdTestSupport.waitFor(() -> "Get it".contentEquals(AFUtils.getActionButtonText(true)), 5000));
			assertEquals("Get it", AFUtils.getActionButtonText(false).toString());
			assertEquals("Get it", sdk.nativeAd(activity).getCallToActionButtonText());
		} finally {
			// Stopping in finally means a failed assertion cannot leave the SDK started for later
			// tests.
			sdk.onStop();
		}
	}
}
