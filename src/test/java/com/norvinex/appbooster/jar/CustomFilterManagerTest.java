/*
 * Checks af_CustomFilterManager's rules. Values put into the shared manager are compared with
 * filters parsed from a notification's JSON, and displayNotification decides whether the
 * notification shows. Each case builds its notification through shows(). The manager is a
 * singleton, so keys put by one test are still there in the next.
 */
package com.norvinex.appbooster.jar;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.norvinex.appbooster.jar.tools.af_Notification;

/** The custom filter rules, applied to filters parsed from a notification's JSON. */
@RunWith(RobolectricTestRunner.class)
public class CustomFilterManagerTest {

	private final af_CustomFilterManager mgr = af_CustomFilterManager.getInstance();

	private boolean shows(String filtersJson) throws Exception {
		af_Notification n = new af_Notification();
		// The array goes under a filters key, in the object getFiltersFromJSON is given.
		n.filters = mgr.getFiltersFromJSON(new JSONObject("{\"filters\":" + filtersJson + "}"));
		return mgr.displayNotification(n);
	}

	@Test
	public void operatorsDecideWhichNotificationsShow() throws Exception {
		mgr.put("Level", 10);
		mgr.put("country", "FR");
		mgr.put("groups", Arrays.asList("vip", "beta"));

		// An empty filter list shows the notification.
		assertTrue(shows("[]"));
		// Every filter must pass: 10 is ge 10 and lt 11. The key was put as Level and read as
		// level, so keys match without regard to case.
		assertTrue(shows("[{\"level\":10,\"op\":\"ge\"},{\"level\":11,\"op\":\"lt\"}]"));
		assertFalse(shows("[{\"level\":10,\"op\":\"gt\"}]"));
		// Strings match without regard to case, so fr equals FR; a filter with no op tests
		// equality.
		assertTrue(shows("[{\"country\":\"fr\"}]"));
		assertFalse(shows("[{\"country\":\"fr\",\"op\":\"ne\"}]"));
		// A list filter passes when any of its values is among the put values, case ignored: BETA
		// matches beta.
		assertTrue(shows("[{\"groups\":[\"BETA\",\"x\"]}]"));
		assertFalse(shows("[{\"groups\":[\"beta\"],\"op\":\"!in\"}]"));
	}

	@Test
	public void unknownKeysAndOperatorsThatDoNotFitTheTypeReject() throws Exception {
		mgr.put("country", "FR");
		mgr.put("groups", Arrays.asList("vip"));

		assertFalse(shows("[{\"nosuchkey\":1}]"));
		// lt on a string and eq on a list don't fit those types, so the notification is hidden.
		assertFalse(shows("[{\"country\":\"fr\",\"op\":\"lt\"}]"));
		assertFalse(shows("[{\"groups\":[\"vip\"],\"op\":\"eq\"}]"));
	}

	@Test
	public void keylessFiltersAndValuesOfAnotherTypeAreReadWithoutFailing() throws Exception {
		mgr.put("level", 10);
		mgr.put("country", "FR");
		mgr.put("premium", "true");

		assertTrue(shows("[{\"op\":\"eq\"},{}]")); // no key: nothing to check
		assertTrue(shows("[{\"premium\":true}]")); // true is read as its text
		assertFalse(shows("[{\"level\":\"10\"}]")); // a string never equals a number
		assertFalse(shows("[{\"country\":5,\"op\":\"lt\"}]")); // ordering needs a number
	}
}
