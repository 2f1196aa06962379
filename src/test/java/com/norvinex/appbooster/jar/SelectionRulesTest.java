/*
 * Feeds hand-built poll replies and checks the shown ids after each poll. The first test covers
 * per-type max and min limits; the second covers release and expiration dates, repeat counts,
 * repeat intervals and the app version filter.
 */
package com.norvinex.appbooster.jar;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;

/** The rules that choose, at each poll, which notifications the wall shows. */
@RunWith(RobolectricTestRunner.class)
public class SelectionRulesTest {

	private static final long LAST = Harness.LAST_POLL;

	@Rule
	public final Harness h = new Harness();

	/**
	 * The more text is spliced in before the closing brace, so it must begin with a comma: n(4, 2,
	 * 50, ",\"maxRepeatCount\":1") gives
	 * {"id":4,"type":2,"title":"n4","release_date":50,"maxRepeatCount":1}.
	 */
	private static String n(int id, int type, long releaseDate, String more) {
		return "{\"id\":" + id + ",\"type\":" + type + ",\"title\":\"n" + id + "\",\"release_date\":" + releaseDate + more + "}";
	}

	@Test
	public void typeLimitsCapAndFillEachTypeOnce() throws Exception {
		// Type 3 may show at most two and type 2 at least two; with only one type 2 notification,
		// the minimum can keep just 4.
		h.answerPoll(LAST, "{\"3\":{\"max\":2},\"2\":{\"min\":2}}",
				n(1, 3, 100, ""), n(2, 3, 200, ""), n(3, 3, 300, ""),
				n(4, 2, 50, ",\"maxRepeatCount\":1"));
		h.launchAndPoll();
		assertEquals("3,2,4", Harness.shownIds()); // type 3: the two most recent
		h.poll();
		assertEquals("3,2,4", Harness.shownIds()); // 4 is past its repeat count, the minimum of type 2 keeps it
	}

	@Test
	public void datesRepeatCountsIntervalsAndAppVersionDecide() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 21;
		h.answerPoll(LAST, null,
				n(1, 3, LAST - 10, ",\"expiration_date\":" + (LAST - 1)),
				n(2, 3, LAST + 1000, ""),
				n(3, 3, LAST - 10, ",\"maxRepeatCount\":2"),
				n(4, 3, LAST - 20, ",\"repeatInterval\":100"),
				n(5, 3, LAST - 30, ",\"appVersion\":30"), // for a newer app than version code 21
				n(6, 3, LAST - 40, ",\"appVersion\":20"));
		h.launchAndPoll();
		// 1 expired at LAST - 1, 2 is released 1000 s after LAST, and 5 asks for version code 30
		// while the app reports 21.
		assertEquals("3,4,6", Harness.shownIds());
		h.poll();
		assertEquals("3,6", Harness.shownIds()); // 4 waits 100 s between two showings
		h.answerPoll(LAST + 101, null); // the stored notifications, 101 s later
		h.poll();
		assertEquals("4,6", Harness.shownIds()); // 3 was shown twice already
	}
}
