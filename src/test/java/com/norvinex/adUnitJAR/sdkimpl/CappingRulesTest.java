/*
 * Exercises the capping rules on ad units built per test. loaded makes the stub serve a given
 * capping object with one ad per app id, then reloads the SDK, and minimalAds counts the Minimal
 * in-stream ads still open. view pulls native ads, which the SDK hands out in turn, to add views
 * for a chosen app. installLauncherApp fakes an installed app in Robolectric's package manager.
 * After each test the stub's answers are cleared, so the next test sees the example ad unit again.
 */
package com.norvinex.adUnitJAR.sdkimpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.norvinex.adUnitJAR.AdTestSupport;
import com.norvinex.adUnitJAR.sdk.AFAdSDK.AFAdSDKSashimiFormat;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The capping branches, on small ad units of Minimal in-stream (and native) ads served for the test. */
@RunWith(RobolectricTestRunner.class)
public class CappingRulesTest {

	@ClassRule
	public static final AdTestSupport.StubServer stub = new AdTestSupport.StubServer();

	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	@After
	public void exampleAdUnitAgain() {
		// Without this the last custom ad unit would keep answering for later tests, because the
		// stub server is shared by the whole class.
		stub.server.clearAnswers();
	}

	/** An ad unit with this capping and one ssm_gm and native ad per app id, whose campaign is 100 + app id. */
	private DefaultAFAdSDK loaded(String capping, int... appIds) throws Exception {
		StringBuilder ads = new StringBuilder();
		for (int appId : appIds) {
			// One ad per app id: for appIds 1, 2 and 3 the campaigns are 101, 102 and 103, and the
			// packages are com.example.app1 to app3, each supporting ssm_gm and native.
			ads.append(ads.length() > 0 ? "," : "").append("{\"uid\":").append(100 + appId)
					.append(",\"supportedformats\":[\"ssm_gm\",\"native\"],\"app\":{\"id\":").append(appId)
					.append(",\"pkgName\":\"com.example.app").append(appId)
					.append("\",\"iconURL\":\"http://static.vendor.example/ads/img/spaceminer_icon.png\"")
					.append(",\"screenShotURLs\":[\"http://static.vendor.example/ads/img/spaceminer_screen.png\"]}}");
		}
		stub.server.answer(SdkSteps.ADUNIT, "{\"ttl\":3600,\"client\":{},\"capping\":" + capping + ",\"ads\":[" + ads + "]}");
		return SdkSteps.reloaded(activity);
	}

	private static int minimalAds(DefaultAFAdSDK sdk) {
		return sdk.numberOfSashimiAdsAvailableForFormat(AFAdSDKSashimiFormat.AFAdSDKSashimiFormatMinimal);
	}

	/** Serves native ads (in turn) until the app was seen that many times. */
	private void view(DefaultAFAdSDK sdk, long appId, int times) {
		// seen grows only when the served ad's app id matches, so other apps are viewed along the
		// way and the loop runs until appId has been served the given number of times.
		for (int seen = 0; seen < times; ) {
			seen += sdk.nativeAd(activity).getAdAppId() == appId ? 1 : 0;
		}
	}

	@Test
	public void theFormatsDailyCapLimitsHowManyAdsAreServed() throws Exception {
		// A daily cap of 2 on ssm_gm keeps three ads down to two.
		assertEquals(2, minimalAds(loaded("{\"adformats\":{\"ssm_gm\":{\"daily\":2}}}", 1, 2, 3)));
		// no cap for the format: 4 per listed campaign, or none without campaigns
		assertEquals(4, minimalAds(loaded("{\"campaigns\":{\"101\":{\"alltime\":0}}}", 1, 2, 3, 4, 5)));
		assertEquals(5, minimalAds(loaded("{\"campaigns\":[]}", 1, 2, 3, 4, 5)));
		// 0 is no cap either
		assertEquals(5, minimalAds(loaded("{\"adformats\":{\"ssm_gm\":{\"daily\":0}},\"campaigns\":{\"101\":{\"alltime\":0}}}", 1, 2, 3, 4, 5)));
	}

	@Test
	public void anAppsDailyCapAndACampaignsAllTimeCapStopItsAds() throws Exception {
		DefaultAFAdSDK sdk = loaded("{\"adformats\":{\"ssm_gm\":{\"daily\":50}},\"apps\":{\"1\":{\"daily\":1}},"
				+ "\"campaigns\":{\"102\":{\"alltime\":2}}}", 1, 2, 3);
		// Before any views, all three apps are open.
		assertEquals(3, minimalAds(sdk));
		view(sdk, 1, 1);
		// One view puts app 1 at its daily cap of 1.
		assertEquals(2, minimalAds(sdk));
		view(sdk, 2, 2);
		assertEquals("campaign 102 at its all-time cap of 2", 1, minimalAds(sdk));
		// a campaign the ad unit does not list may be seen 6 times
		view(sdk, 3, 4);
		assertEquals(1, minimalAds(sdk));
		view(sdk, 3, 1);
		assertEquals(0, minimalAds(sdk));
		// resetCapping clears the view counts, so all three ads return.
		sdk.resetCapping();
		assertEquals(3, minimalAds(sdk));
	}

	@Test
	public void installedAppsAreLeftOutUnlessCappingIsOff() throws Exception {
		// An empty capping object still leaves out ads for apps that are installed.
		DefaultAFAdSDK sdk = loaded("{}", 1, 2, 3);
		installLauncherApp("com.example.app1");
		// app1 is installed, so only apps 2 and 3 count, for in-stream and native ads alike.
		assertEquals(2, minimalAds(sdk));
		assertEquals(2, sdk.numberOfNativeAdsAvailable());
		sdk.disableCapping();
		assertEquals(3, minimalAds(sdk));
		assertEquals(3, sdk.numberOfNativeAdsAvailable());
		sdk.enableCapping();
		// debug mode prepares the SDK again, without capping
		sdk.setDebugModeEnabled(true);
		// Counts are read only once the preparation started by setDebugModeEnabled has loaded the
		// ads again.
		assertTrue(AdTestSupport.waitFor(sdk::areAdsLoaded, 10000));
		assertEquals(3, minimalAds(sdk));
		sdk.setDebugModeEnabled(false);
		assertTrue(AdTestSupport.waitFor(sdk::areAdsLoaded, 10000));
		assertEquals(2, minimalAds(sdk));
	}

	/**
	 * Registers pkg with a MAIN/LAUNCHER activity in Robolectric's package manager, so a lookup of
	 * launchable installed apps finds it.
	 */
	static void installLauncherApp(String pkg) {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		ComponentName main = new ComponentName(pkg, pkg + ".Main");
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(main);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(main, filter);
	}
}
