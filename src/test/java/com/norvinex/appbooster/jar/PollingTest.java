/*
 * Launches with the example poll reply and checks the shown ids and both unread counts. It then
 * pauses, resumes and waits for the next poll, marks all read, and restarts to check that the
 * shown set and the zero unread count survive.
 */
package com.norvinex.appbooster.jar;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Polling, selection, counts, pause, and what a restart keeps. */
@RunWith(RobolectricTestRunner.class)
public class PollingTest {

	@Rule
	public final Harness h = new Harness();

	@Test
	public void pollShowsTheCurrentNotificationsAndTheStoreKeepsThemAcrossARestart() throws Exception {
		Activity activity = h.launchAndPoll();
		af_NotificationsManager mgr = af_NotificationsManager.getInstance();
		// 106 needs a custom filter, 107 has expired, 108 is not released yet
		assertEquals("101,102,103,104,105", Harness.shownIds());
		assertEquals(5, mgr.getUnreadCount(true));
		assertEquals(4, mgr.getUnreadCount(false));

		af_NotificationsManager.pause();
		// Cleared so the await below can match only a request sent after resume, not the one from
		// the launch.
		h.server.clearRequests();
		af_NotificationsManager.resume(activity);
		h.await(Harness.NOTIFICATIONS, "lastpoll=" + Harness.LAST_POLL);
		h.settle();

		mgr.allRead();
		h.settle();
		h.newProcess();
		h.answerPoll(Harness.LAST_POLL, null);
		h.launchAndPoll();
		assertEquals("101,102,103,104,105", Harness.shownIds());
		assertEquals(0, af_NotificationsManager.getInstance().getUnreadCount(true));
	}
}
