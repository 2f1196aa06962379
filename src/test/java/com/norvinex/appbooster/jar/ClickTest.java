/*
 * Checks what a click on each notification of the example data opens: an external browser, a store
 * link reached through the click URL, a page inside the wall, and the feedback form. It also
 * checks that show(notification) opens the wall straight on one notification. Clicks go through
 * the wall adapter's onNotificationClick, as a tap would. Results are read from Robolectric's
 * started activities, the server's requests, the loading dialog or the wall's layout.
 */
package com.norvinex.appbooster.jar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import com.norvinex.appbooster.jar.tools.af_Network;

/** A click does what the notification's type says; show(notification) opens one directly. */
@RunWith(RobolectricTestRunner.class)
public class ClickTest {

	@Rule
	public final Harness h = new Harness();

	@Test
	public void clickOpensThePageBrowserStoreOrFeedbackByType() throws Exception {
		// The first poll is done, so the notifications 101 to 105 are in the manager's list.
		Activity activity = h.launchAndPoll();
		af_NotificationsManager mgr = af_NotificationsManager.getInstance();
		// Opens the wall on its list; the page and feedback clicks load into its layout.
		mgr.show(activity, false);
		String did = af_Network.getDeviceID(activity);

		click(101); // external browser
		assertEquals("http://www.norvinex.com/welcome?did=" + did, shadowOf(activity).getNextStartedActivity().getDataString());
		// A click is tracked too, as an events request with code=1 that names the notification.
		assertTrue(h.await(Harness.EVENTS, "code=1").body.contains("nid=101"));

		click(103); // store link, resolved through the click URL
		// settle waits for the click-URL request and its answer before the store intent is read.
		h.settle();
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals("market://details?id=com.example.spaceminer", store.getDataString());
		assertTrue(h.server.requests().toString().contains("/click/spaceminer?did=" + did + "&nid=103"));
		// The second click on 103 then fails to connect. The check is that the loading dialog it
		// opened doesn't stay up.
		Harness.shown(103).url = "http://127.0.0.1:9/click"; // nothing answers there
		click(103);
		h.settle();
		assertFalse(ShadowDialog.getLatestDialog().isShowing()); // the loading dialog goes away

		click(102); // web page inside the wall
		// vs's displayed child goes from 0 to 1 for the page, and tv_back brings it back to 0.
		assertEquals(1, Harness.wallLayout().vs.getDisplayedChild());
		assertEquals("http://sdk.vendor.example/pages/news.html?nid=102", shadowOf(Harness.wallLayout().wv).getLastLoadedUrl());
		Harness.wallLayout().tv_back.performClick();
		assertEquals(0, Harness.wallLayout().vs.getDisplayedChild());

		click(105); // feedback form
		assertEquals("http://sdk.feedback.example/ws/sdk/generic/v1/feedback/feedbackForm.php?t=" + Harness.TOKEN + "&did=" + did,
				shadowOf(Harness.wallLayout().wv).getLastLoadedUrl());
		Harness.wallLayout().tv_back.performClick();

		// After hide, show(notification) reopens the wall straight on notification 102's page.
		mgr.hide();
		mgr.show(Harness.shown(102));
		assertTrue(Harness.wallDialog().isShowing());
		assertEquals(1, Harness.wallLayout().vs.getDisplayedChild());
		// Four notifications were clicked and 104 wasn't, so the unread count is 1.
		assertEquals(1, mgr.getUnreadCount(true)); // only 104 (in-app action, see CustomisationTest) left
	}

	/**
	 * Calls the adapter as a tap would, for the notification with this id; shown fails the test
	 * when it isn't in the list.
	 */
	private static void click(int id) {
		af_NotificationsManager.getInstance().getAdapter().onNotificationClick(Harness.shown(id));
	}
}
