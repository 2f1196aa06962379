/*
 * Checks the feedback form two ways: show(ctx, true) opens the wall straight on the form, and the
 * wall's send button opens it from the list. The form's page talks back through the JavaScript
 * interface registered as Android. refresh() makes a poll and then loads forceAlert into the page.
 * close() closes the whole wall when it was opened for feedback, but only returns to the list
 * otherwise.
 */
package com.norvinex.appbooster.jar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.norvinex.appbooster.jar.tools.af_Network;
import com.norvinex.appbooster.jar.xml.af_xml_notificationswall;

/** The feedback form, from show(ctx, true) and from the feedback button; the page's Android.refresh() and Android.close(). */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {

	@Rule
	public final Harness h = new Harness();

	@Test
	public void feedbackPageLoadsAndItsJavascriptBridgeRefreshesAndCloses() throws Exception {
		Activity activity = h.launchAndPoll();
		// The form URL carries the SDK token and the device id.
		String form = "http://sdk.pushwall.example/ws/sdk/generic/v1/feedback/feedbackForm.php?t=" + Harness.TOKEN
				+ "&did=" + af_Network.getDeviceID(activity);
		af_NotificationsManager.getInstance().show(activity, true);
		af_xml_notificationswall layout = Harness.wallLayout();
		assertEquals(form, shadowOf(layout.wv).getLastLoadedUrl());
		assertEquals("Votre avis", layout.tv_notifications.getText().toString());
		af_NotificationsWall.JavaScriptInterface android = (af_NotificationsWall.JavaScriptInterface) shadowOf(layout.wv).getJavascriptInterface("Android");

		// Cleared so the await below finds the poll that refresh() causes.
		h.server.clearRequests();
		android.refresh();
		h.await(Harness.NOTIFICATIONS, "refresh=1");
		h.settle();
		// Once the poll is done, the page is told through a javascript: URL.
		assertEquals("javascript:forceAlert()", shadowOf(layout.wv).getLastLoadedUrl());

		android.close();
		h.settle();
		assertFalse(Harness.wallDialog().isShowing());

		af_NotificationsManager.getInstance().show(activity, false);
		layout = Harness.wallLayout();
		layout.tv_send.performClick();
		// The send button switches vs to child 1 and loads the same form URL.
		assertEquals(1, layout.vs.getDisplayedChild());
		assertEquals(form, shadowOf(layout.wv).getLastLoadedUrl());
		((af_NotificationsWall.JavaScriptInterface) shadowOf(layout.wv).getJavascriptInterface("Android")).close();
		h.settle();
		assertEquals(0, layout.vs.getDisplayedChild()); // back to the list, the wall stays
		assertTrue(Harness.wallDialog().isShowing());
	}
}
