/*
 * Drives AFMedBannerView the way an app does. Each test answers a placement with networks backed
 * by RecordingBannerCustomEvent, calls loadAd, waits on the listener calls collected in heard, and
 * compares them with the adapter's own call log. The banner helper makes each view the activity's
 * content and records it, so @After destroys every banner and stops its refresh before the next
 * test. Refresh, failover, overlay, pause and manual refresh are all checked by waiting in real
 * time.
 */
package com.norvinex.adUnitJAR.mediation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.norvinex.adUnitJAR.AdTestSupport;
import com.norvinex.adUnitJAR.sdk.AFAdSDK.AFAdSDKError;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;

/**
 * Banner mediation against the stand-in API, as an app calls it, in the same
 * sandbox as AFMedInterstitialTest. Test mode lets the refresh run every second.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AFMedBannerViewTest extends MediationTestBase {

	/**
	 * Every network entry names this class, and its "result" parameter decides whether it loads,
	 * fails or never answers.
	 */
	private static final String ADAPTER = RecordingBannerCustomEvent.class.getName();

	private final List<AFMedBannerView> made = new ArrayList<>();
	/**
	 * The adapter's log is static and shared between tests, so clearCalls empties it before each
	 * one.
	 */
	private final List<String> adapterCalls = RecordingBannerCustomEvent.calls;

	@Before
	public void clearCalls() {
		AFMedBannerView.enableTestMode();
		adapterCalls.clear();
	}

	@After
	public void destroyBanners() {
		for (AFMedBannerView banner : made)
			banner.destroy();
	}

	private AFMedBannerView banner(String placementId) {
		AFMedBannerView banner = new AFMedBannerView(activity, placementId);
		made.add(banner);
		activity.setContentView(banner);
		banner.setListener(new AFMedBannerViewListener() {
			// The hosted view is a TextView whose text names the network that filled it, so "load
			// first" shows which network is on screen.
			public void bannerViewDidLoadAd(AFMedBannerView b) { heard.add("load " + ((TextView) b.getHostedBannerView()).getText()); }
			// substring(14) removes the prefix shared by the error names, leaving for example
			// MediationNoAds.
			public void bannerViewDidFailToLoadAd(AFMedBannerView b, AFAdSDKError e) { heard.add(e.name().substring(14)); }
			public void bannerViewDidChangeNetwork(AFMedBannerView b, String name) { heard.add("network " + name); }
			public void bannerViewBeginOverlayPresentation(AFMedBannerView b) { heard.add("beginOverlay"); }
			public void bannerViewEndOverlayPresentation(AFMedBannerView b) { heard.add("endOverlay"); }
		});
		return banner;
	}

	/** A banner whose placement lists two loading networks, refreshing every second. */
	private AFMedBannerView everySecond(String placementId) {
		// The placement's extra fields are left empty here, so the one-second interval comes from
		// setRefreshInterval instead.
		placement(placementId, "", network("first", ADAPTER, "load"), network("second", ADAPTER, "load"));
		AFMedBannerView banner = banner(placementId);
		banner.setRefreshInterval(1);
		return banner;
	}

	@Test
	public void theBannerHostsItsNetworksViewAndRefreshesToTheNextOnTime() {
		placement("rotating", ",\"refreshInterval\":1", network("first", ADAPTER, "load"), network("second", ADAPTER, "load"));
		AFMedBannerView banner = banner("rotating");

		banner.loadAd();
		awaitHeard(2);
		// The network-change callback always comes before the load from the same network.
		assertEquals(Arrays.asList("network first", "load first"), heard);
		assertEquals(1.0, banner.getRefreshInterval(), 0);
		// The network's view is added directly to the banner as its child.
		assertSame(banner, banner.getHostedBannerView().getParent());

		awaitHeard(4);
		// After one second, the refresh moves on to the next network in the list.
		assertEquals(Arrays.asList("network first", "load first", "network second", "load second"), heard);
		// There is still one child: the second network's view replaces the first. The adapter log
		// shows the first adapter destroyed only after the second was requested.
		assertEquals(1, banner.getChildCount());
		assertSame(banner.getChildAt(0), banner.getHostedBannerView());
		assertEquals(Arrays.asList("request first", "request second", "destroy first"), adapterCalls);
	}

	@Test
	public void failingNetworksAreReportedAndTheListIsTriedOnceMore() throws Exception {
		// The unknown class and Integer both report CustomClassNotFound and get no network-change
		// call. The failing network fails at once, and the silent one never answers, so the
		// timeout ends it.
		placement("failover", "", network("missing", "com.example.NoSuchBanner", "load"), network("noctor", "java.lang.Integer", "load"),
				network("failing", ADAPTER, "fail"), network("silent", ADAPTER, "none"));
		AFMedBannerView banner = banner("failover");
		// A 0.2 s timeout replaces the 30 s default, so the silent network costs little time.
		shortenTimeout(banner, 0.2);

		banner.loadAd();
		awaitHeard("MediationNoAds");

		// This is one pass over the four networks. The whole pass is heard twice before NoAds, so
		// the list is tried once more and then given up.
		List<String> pass = Arrays.asList("MediationCustomClassNotFound", "MediationCustomClassNotFound", "network failing", "network silent");
		List<String> expected = new ArrayList<>(pass);
		expected.addAll(pass);
		expected.add("MediationNoAds");
		assertEquals(expected, heard);
	}

	@Test
	public void anOverlayHoldsTheRefreshAndItsEndRefreshesAtOnce() {
		AFMedBannerView banner = everySecond("overlay");
		banner.loadAd();
		awaitHeard(2);

		RecordingBannerCustomEvent adapter = RecordingBannerCustomEvent.last;
		adapter.listener.bannerViewCustomEventBeginOverlayPresentation(adapter);
		// 1.5 s is past the one-second interval, so this checks that no refresh happened while the
		// overlay was up.
		waitMs(1500);
		assertEquals(Arrays.asList("network first", "load first", "beginOverlay"), heard);

		adapter.listener.bannerViewCustomEventEndOverlayPresentation(adapter);
		// Six calls: ending the overlay brings the refresh to the second network without waiting
		// for a new interval.
		awaitHeard(6);
		assertEquals(Arrays.asList("network first", "load first", "beginOverlay", "endOverlay", "network second", "load second"), heard);
	}

	@Test
	public void pauseHoldsTheRefreshResumeRefreshesAtOnceAndDestroyStopsAll() {
		AFMedBannerView banner = everySecond("paused");
		banner.loadAd();
		awaitHeard(2);

		// pause and resume are static and act on every banner.
		AFMedBannerView.pause();
		waitMs(1500);
		assertEquals(Arrays.asList("network first", "load first"), heard);
		AFMedBannerView.resume();
		awaitHeard(4);

		RecordingBannerCustomEvent second = RecordingBannerCustomEvent.last;
		// last is read before destroy, while it still refers to the second network's adapter.
		banner.destroy();
		// a late answer of the destroyed adapter is ignored
		second.listener.didLoadAd(second, new TextView(activity));
		AFMedBannerView.pause();
		waitMs(1500);
		assertEquals(Arrays.asList("network first", "load first", "network second", "load second"), heard);
		// Pause and resume reached the first adapter, which was showing at the time. Destroy
		// reaches both adapters, first then second.
		assertEquals(Arrays.asList("request first", "pause first", "resume first", "request second", "destroy first", "destroy second"), adapterCalls);
	}

	@Test
	public void withoutAutomaticRefreshTheBannerStaysUntilItIsTurnedBackOn() {
		AFMedBannerView banner = everySecond("manual");
		// With automatic refresh off, the one-second interval passes with no new request.
		banner.setRefreshAutomatically(false);
		banner.loadAd();
		awaitHeard(2);
		waitMs(1500);
		assertEquals(Arrays.asList("network first", "load first"), heard);

		// Turning automatic refresh back on moves the banner to the second network.
		banner.setRefreshAutomatically(true);
		awaitHeard(4);
		assertEquals(Arrays.asList("network first", "load first", "network second", "load second"), heard);
	}

	@Test
	public void aCustomNetworkListIsTriedWithoutAPlacement() {
		AFMedBannerView banner = banner(null);
		// With a null placement id, the networks come from this JSON array, in its order.
		banner.setCustomNetworksData("[" + network("failing", ADAPTER, "fail") + "," + network("custom", ADAPTER, "load") + "]");

		banner.loadAd();
		awaitHeard(3);

		assertEquals(Arrays.asList("network failing", "network custom", "load custom"), heard);
		// No placement or token request reaches the server.
		assertEquals(0, stub.server.requests().size());
	}
}
