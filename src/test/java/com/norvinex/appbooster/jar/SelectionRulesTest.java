package com.norvinex.appbooster.jar;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules that choose, at each poll, which notifications the wall shows. */
@RunWith(RobolectricTestRunner.class)
public class SelectionRulesTest {

	private static final long LAST = Harness.LAST_POLL;

	@Rule
	public final Harness h = new Harness();

	private static String n(int id, int type, long releaseDate, String more) {
		return "{\"id\":" + id + ",\"type\":" + type + ",\"title\":\"n" + id + "\",\"release_date\":" + releaseDate + more + "}";
	}

	@Test
	public void typeLimitsCapAndFillEachTypeOnce() throws Exception {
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
		h.answerPoll(LAST, null,
				n(1, 3, LAST - 10, ",\"expiration_date\":" + (LAST - 1)),
				n(2, 3, LAST + 1000, ""),
				n(3, 3, LAST - 10, ",\"maxRepeatCount\":2"),
				n(4, 3, LAST - 20, ",\"repeatInterval\":100"),
				n(5, 3, LAST - 30, ",\"appVersion\":1")); // the test app's version code is 0
		h.launchAndPoll();
		assertEquals("3,4", Harness.shownIds());
		h.poll();
		assertEquals("3", Harness.shownIds()); // 4 waits 100 s between two showings
		h.answerPoll(LAST + 101, null); // the stored notifications, 101 s later
		h.poll();
		assertEquals("4", Harness.shownIds()); // 3 was shown twice already
	}
}
