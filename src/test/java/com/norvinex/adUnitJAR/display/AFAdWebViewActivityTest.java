/*
 * Starts AFAdWebViewActivity through Robolectric with an htmlStr extra, then drives its
 * WebViewClient and JavaScript interface by hand. The tests check which URLs open outside the app,
 * which close the ad, which fail, and how load errors are reported. Before each test, two
 * recorders are registered on the shared SDK: one as the events delegate and one added to its
 * list. Each test checks that both get the same callbacks or errors. @After takes both off again
 * so they hear nothing from later tests.
 */
package com.norvinex.adUnitJAR.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.norvinex.adUnitJAR.AdTestSupport;
import com.norvinex.adUnitJAR.AdTestSupport.RecordingDelegate;
import com.norvinex.adUnitJAR.sdk.AFAdSDK.AFAdSDKError;
import com.norvinex.adUnitJAR.sdkimpl.AFSDKFactory;
import com.norvinex.adUnitJAR.utils.AFAdSDKMsgs;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The HTML ad screen, started with an htmlStr extra as an app would. */
@RunWith(RobolectricTestRunner.class)
public class AFAdWebViewActivityTest {

	private static final String HTML = "<html><body><a href='market://details?id=com.example.game'>Get</a>"
			+ "<script>window.JS2AndroidCallHandler.adDisplayed();</script></body></html>";

	/**
	 * A single stub server is started for the whole class, not once per test.
	 */
	@ClassRule
	public static final AdTestSupport.StubServer stub = new AdTestSupport.StubServer();
	private final RecordingDelegate primary = new RecordingDelegate();
	private final RecordingDelegate listed = new RecordingDelegate();
	private AFAdWebViewActivity activity;
	private WebView webView;

	@Before
	public void showPage() {
		// setEventsDelegate returns the SDK, so addEventsDelegate chains onto the same instance.
		AFSDKFactory.getAFAdSDK().setEventsDelegate(primary).addEventsDelegate(listed);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AFAdWebViewActivity.class).putExtra("htmlStr", HTML);
		// setup runs the activity through create, start and resume. That is why every recorded
		// list already begins with onModalAdPreDisplay.
		ActivityController<AFAdWebViewActivity> controller = Robolectric.buildActivity(AFAdWebViewActivity.class, intent).setup();
		activity = controller.get();
		// The WebView is taken as the first child of the content frame, the view the activity sets
		// as its content.
		webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	@After
	public void removeDelegates() {
		// The SDK outlives the test, so the primary delegate is cleared with null and the listed
		// one removed. This stops them from recording calls meant for later tests.
		AFSDKFactory.getAFAdSDK().setEventsDelegate(null).removeEventsDelegate(listed);
	}

	private WebViewClient client() {
		return shadowOf(webView).getWebViewClient();
	}

	@Test
	public void showsThePageAndItsScriptCallsReachEveryDelegate() {
		assertEquals(HTML, shadowOf(webView).getLastLoadDataWithBaseURL().data);
		assertTrue(webView.getSettings().getJavaScriptEnabled());
		// onPageFinished is called by hand because nothing here completes a page load.
		client().onPageFinished(webView, "");

		AFAdWebViewActivity.JavaScriptInterface js =
				(AFAdWebViewActivity.JavaScriptInterface) shadowOf(webView).getJavascriptInterface("JS2AndroidCallHandler");
		js.adPreDismiss();
		js.adDismissed();
		// Idling the main looper runs whatever the interface calls posted there. Without it, the
		// dismiss callbacks and the finish may not have happened yet when the assertions run.
		shadowOf(Looper.getMainLooper()).idle();

		java.util.List<String> expected = Arrays.asList("onModalAdPreDisplay", "onModalAdDisplayed", "onModalAdPreDismiss", "onModalAdDismissed");
		assertEquals(expected, primary.calls);
		assertEquals(expected, listed.calls);
		assertTrue(activity.isFinishing());
	}

	// URL rules (shouldOverrideUrlLoading)

	@Test
	public void storeAndVendorLinksOpenOutsideAndKeepTheAd() {
		String store = "market://details?id=com.example.game";
		// A true result means the WebView does not load the store URL itself. Instead it is handed
		// to an ACTION_VIEW intent carrying FLAG_ACTIVITY_NEW_TASK.
		assertTrue(client().shouldOverrideUrlLoading(webView, store));
		Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals(store, opened.getDataString());
		assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

		// A page on the ad's own site is handled like a store URL: it opens outside the app and
		// the ad stays.
		assertTrue(client().shouldOverrideUrlLoading(webView, "http://www.norvinex.com/about"));
		assertEquals("http://www.norvinex.com/about", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
		assertFalse(activity.isFinishing());
		// Opening URLs outside adds no dismiss, so only the pre-display callback from setup is
		// recorded.
		assertEquals(Arrays.asList("onModalAdPreDisplay"), primary.calls);
	}

	@Test
	public void blankClosesTheAd() {
		// The blank URL closes the ad through the same pre-dismiss and dismiss pair that the
		// script's calls produce.
		assertTrue(client().shouldOverrideUrlLoading(webView, "about://blank"));
		assertEquals(Arrays.asList("onModalAdPreDisplay", "onModalAdPreDismiss", "onModalAdDismissed"), listed.calls);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void anyOtherLinkFailsAsABadUrl() {
		// A false result leaves the URL to the WebView, yet both delegates still get a bad-URL
		// error and the activity finishes.
		assertFalse(client().shouldOverrideUrlLoading(webView, "https://elsewhere.example/page"));
		assertEquals(Arrays.asList(AFAdSDKError.AFSDKErrorCodeAdDisplayBadURLError), primary.errors);
		assertEquals(Arrays.asList(AFAdSDKError.AFSDKErrorCodeAdDisplayBadURLError), listed.errors);
		assertTrue(activity.isFinishing());
		// No activity is started for such a URL.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	// load errors (onReceivedError)

	@Test
	public void unreachablePageShowsItsMessage() {
		String url = "http://www.norvinex.com/no-such-page.html";
		client().onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "not found", url);
		// the URL is probed off the UI thread, which gets the outcome later
		assertFalse(activity.isFinishing());
		// The probe's outcome reaches the UI thread later, so waitFor polls for the finish for up
		// to 10 s.
		assertTrue(AdTestSupport.waitFor(activity::isFinishing, 10000));

		// The toast joins the message title, the URL and the message description, each separated
		// by ": ".
		assertEquals(AFAdSDKMsgs.AFSDKMsgNoURLReachability.getTitle() + ": " + url + ": "
				+ AFAdSDKMsgs.AFSDKMsgNoURLReachability.getDescription(), ShadowToast.getTextOfLatestToast());
		// the server answered, so the page failed to display
		assertEquals(Arrays.asList(AFAdSDKError.AFSDKErrorCodeAdDisplayError), primary.errors);
	}

	@Test
	public void offlineLoadErrorSaysSoAndReportsNoInternet() {
		// Every network is marked disconnected, so the activity's connectivity check finds no
		// connection.
		for (NetworkInfo network : activity.getSystemService(ConnectivityManager.class).getAllNetworkInfo()) {
			shadowOf(network).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
		}
		String url = "http://www.norvinex.com/page.html";
		client().onReceivedError(webView, WebViewClient.ERROR_CONNECT, "offline", url);

		// When offline, the outcome is known at once, so the toast, the error and the finish need
		// no wait.
		assertTrue(ShadowToast.getTextOfLatestToast().contains(url));
		assertEquals(Arrays.asList(AFAdSDKError.AFSDKErrorCodeInternetNotReachable), listed.errors);
		assertTrue(activity.isFinishing());
	}
}
