/*
 * Shows the wall after the launch poll and checks the header count and the first row's texts. It
 * then clicks Mark all read and checks that the unread count, header and button follow. Finally it
 * closes the wall with the back key and waits for the events request this sends.
 */
package com.norvinex.appbooster.jar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.KeyEvent;

import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.norvinex.appbooster.jar.xml.af_xml_notification;
import com.norvinex.appbooster.jar.xml.af_xml_notificationswall;
import com.norvinex.stubs.VendorStubServer;

/** The wall lists the notifications; mark-all-read; the back key closes it and sends the display events. */
@RunWith(RobolectricTestRunner.class)
public class WallTest {

	@Rule
	public final Harness h = new Harness();

	@Test
	public void wallListsMarksReadAndClosesSendingTheDisplayEvents() throws Exception {
		Activity activity = h.launchAndPoll();
		af_NotificationsManager.getInstance().show(activity, false);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // lays the list out
		Dialog wall = Harness.wallDialog();
		af_xml_notificationswall layout = Harness.wallLayout();
		assertTrue(wall.isShowing());
		assertEquals("Notifications (5)", layout.tv_notifications.getText().toString());
		assertEquals(5, layout.lv.getAdapter().getCount());
		// getChildAt(0) is null until the list has been laid out, hence the idle above.
		af_xml_notification row = (af_xml_notification) layout.lv.getChildAt(0);
		assertEquals("Welcome back, [player]!", row.tv_title.getText().toString());
		assertEquals("Your daily bonus is waiting.", row.tv_content.getText().toString());

		layout.tv_clear.performClick();
		assertEquals(0, af_NotificationsManager.getInstance().getUnreadCount(true));
		assertEquals("Notification (0)", layout.tv_notifications.getText().toString());
		assertFalse(layout.tv_clear.isEnabled());

		// The key goes straight to the dialog's onKeyDown, not through a window, so the dialog's
		// own back handling must close it.
		wall.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(wall.isShowing());
		// the display events, not the ad SDK's events (same path, "e" first)
		VendorStubServer.Request events = h.await(Harness.EVENTS, "events=%5B%7B%22id%22");
		// The server keeps the body as sent, still URL-encoded, so both expected strings are
		// written encoded; the body is the assertion message so a failure prints it.
		assertTrue(events.body, events.body.contains("%7B%22id%22%3A101%2C%22e%22%3A%223%22%7D"));
	}
}
