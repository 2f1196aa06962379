/*
 * Drives the example ad unit's caps through native ads, each counting a view for its app and
 * campaign, and watches the Minimal in-stream count fall from 2 to 0. It then restarts the SDK to
 * show the counts are stored, and that disabling, re-enabling and resetting capping change what is
 * available.
 */
package com.norvinex.adUnitJAR.sdkimpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.norvinex.adUnitJAR.AdTestSupport;
import com.norvinex.adUnitJAR.sdk.AFAdSDK.AFAdSDKSashimiFormat;


import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The example ad unit's caps. Minimal in-stream ads are Space Miner (app 1001, daily cap 2)
 * and Trail Weather (app 1003, campaign 5003 with an all-time cap of 8); native ads, served in
 * turn, count a view for their app and campaign.
 */
@RunWith(RobolectricTestRunner.class)
public class CappingTest {

	private static final AFAdSDKSashimiFormat MINIMAL = AFAdSDKSashimiFormat.AFAdSDKSashimiFormatMinimal;

	@ClassRule
	public static final AdTestSupport.StubServer stub = new AdTestSupport.StubServer();

	@Test
	public void capsOfTheAdUnitLimitTheAdsAndTheirCountsSurviveARestart() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		DefaultAFAdSDK sdk = SdkSteps.reloaded(activity);
		assertEquals(2, sdk.numberOfSashimiAdsAvailableForFormat(MINIMAL));

		// native ads come in turn: 1001, 1002, 1003, 1001, ...
		sdk.nativeAd(activity);
		sdk.nativeAd(activity);
		sdk.nativeAd(activity);
		sdk.nativeAd(activity);
		// Four native ads give Space Miner (1001) two views, its daily cap, and leave Trail
		// Weather.
		assertEquals("Space Miner at its daily cap", 1, sdk.numberOfSashimiAdsAvailableForFormat(MINIMAL));
		// Six rounds of three give Trail Weather one view each: six more after the one above,
		// seven in all.
		for (int views = 1; views < 7; views++) {
			sdk.nativeAd(activity);
			sdk.nativeAd(activity);
			sdk.nativeAd(activity);
		}
		assertEquals("Trail Weather seen 7 times of 8", 1, sdk.numberOfSashimiAdsAvailableForFormat(MINIMAL));
		// One more round brings Trail Weather to its all-time cap of 8.
		sdk.nativeAd(activity);
		sdk.nativeAd(activity);
		sdk.nativeAd(activity);
		assertEquals(0, sdk.numberOfSashimiAdsAvailableForFormat(MINIMAL));

		// a restart reads the counts back
		DefaultAFAdSDK restarted = SdkSteps.restarted(activity);
		assertEquals(0, restarted.numberOfSashimiAdsAvailableForFormat(MINIMAL));
		// disableCapping ignores the counts without clearing them, as re-enabling brings back 0
		// ads.
		restarted.disableCapping();
		assertEquals(2, restarted.numberOfSashimiAdsAvailableForFormat(MINIMAL));
		restarted.enableCapping();
		assertEquals(0, restarted.numberOfSashimiAdsAvailableForFormat(MINIMAL));
		restarted.resetCapping();
		assertEquals(2, restarted.numberOfSashimiAdsAvailableForFormat(MINIMAL));
	}
}
