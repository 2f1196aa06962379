/*
 * Holds what the mediation tests share. Before each test it builds a plain activity, makes sure
 * the SDK has its secret, and clears the stub server's answers and request log. After each test it
 * sends tracked events to this class's server. Its helpers write network entries and placement
 * answers, shorten a mediator's timeout by reflection, and wait in real time while the main looper
 * runs; awaitHeard waits on heard by callback name or by count.
 */
package com.norvinex.adUnitJAR.mediation;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.norvinex.adUnitJAR.AdTestSupport;
import com.norvinex.adUnitJAR.sdk.AFAdSDK;
import com.norvinex.adUnitJAR.sdkimpl.DefaultAFAdSDK;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.robolectric.Robolectric;

/**
 * What the mediation tests share, on AdTestSupport's server and SDK: an activity, the SDK prepared
 * with the API secret mediation needs for its token, and the listener callbacks heard, in order.
 */
public abstract class MediationTestBase {

	@ClassRule
	public static final AdTestSupport.StubServer stub = new AdTestSupport.StubServer();

	/**
	 * Callbacks can come from timer threads, so heard is a CopyOnWriteArrayList that the waits can
	 * read while it is being written.
	 */
	final List<String> heard = new CopyOnWriteArrayList<>();
	Activity activity;

	@Before
	public void prepare() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// sdk() is called only for its side effect: the secret has to be in place before any load
		// asks for a token.
		sdk();
		// Answers and requests from the previous test are dropped, so request counts start at
		// zero.
		stub.server.clearAnswers();
		stub.server.clearRequests();
	}

	/**
	 * This sandbox's SDK outlives the class and its publisher goes on every 15 s: what it tracked
	 * is sent while this class's server answers, so that it reaches no later test's server.
	 */
	@After
	public void sendEvents() throws Exception {
		AdTestSupport.sentEvents(stub.server, (DefaultAFAdSDK) sdk());
	}

	static AFAdSDK sdk() {
		// Setting the secret on every call restores it even if a test has changed the SDK's
		// settings.
		return AdTestSupport.preparedSdk().setAPISecret("test-secret");
	}

	/** One entry of a placement's "networks"; the test adapters read "result": load, fail, or none (times out). */
	static String network(String name, String className, String result) {
		// Every entry gets the id string "7". The name is repeated in the parameters so the
		// recording adapters can report which network they are.
		return "{\"name\":\"" + name + "\",\"class\":\"" + className + "\",\"id\":\"7\",\"parameters\":{\"result\":\"" + result
				+ "\",\"name\":\"" + name + "\"}}";
	}

	/** The API's answer for a placement: its networks, then any further fields (",\"refreshInterval\":1"). */
	static void placement(String id, String fields, String... networks) {
		// fields is inserted as-is after the networks array, so it must be empty or begin with a
		// comma.
		stub.server.answer("/adPlacements/" + id, "{\"networks\":[" + String.join(",", networks) + "]" + fields + "}");
	}

	/**
	 * The mediators' network timeout (30 s) has no setter and runs on a java.util.Timer, which
	 * Robolectric's clock does not drive: the tests shorten it to keep real waits short.
	 */
	static void shortenTimeout(Object mediator, double seconds) throws Exception {
		// getDeclaredField searches only the mediator's own class, so m_timeout must be declared
		// there, not inherited.
		Field timeout = mediator.getClass().getDeclaredField("m_timeout");
		timeout.setAccessible(true);
		// setDouble needs the field to be of type double.
		timeout.setDouble(mediator, seconds);
	}

	/** Lets a wall-clock timer pass, running the main looper meanwhile. */
	static void waitMs(long ms) {
		long end = System.currentTimeMillis() + ms;
		// The extra second on waitFor's limit keeps it from giving up before the deadline has
		// passed.
		AdTestSupport.waitFor(() -> System.currentTimeMillis() >= end, ms + 1000);
	}

	void awaitHeard(String callback) {
		// The 20 s limit makes a missing callback fail with heard in the message instead of
		// hanging.
		assertTrue("never heard " + callback + ", heard " + heard, AdTestSupport.waitFor(() -> heard.contains(callback), 20000));
	}

	void awaitHeard(int count) {
		// The check uses >= count, so extra callbacks do not stall the wait; the exact list is
		// asserted afterwards.
		assertTrue("heard " + heard, AdTestSupport.waitFor(() -> heard.size() >= count, 20000));
	}
}
