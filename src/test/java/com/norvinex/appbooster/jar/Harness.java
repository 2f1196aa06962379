/*
 * Sets up each engagement test as a JUnit rule. before() starts the server on example/data, resets
 * the SDK's static fields to a new process's state by reflection, and routes every AsyncTask to
 * one background thread while counting them. Tests launch an activity, then use await to drive the
 * main looper until a request arrives, or settle to drive it until the looper and the counted
 * tasks are both idle. after() stops the polling scheduler, settles and stops the server, so no
 * work of one test runs in the next.
 */
package com.norvinex.appbooster.jar;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.ViewGroup;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import com.norvinex.appbooster.jar.push.af_PushManager;
import com.norvinex.appbooster.jar.tools.af_CustomGradient;
import com.norvinex.appbooster.jar.tools.af_DeviceConfiguration;
import com.norvinex.appbooster.jar.tools.af_Lang;
import com.norvinex.appbooster.jar.tools.af_NetworkInfo;
import com.norvinex.appbooster.jar.tools.af_Notification;
import com.norvinex.appbooster.jar.tools.af_db;
import com.norvinex.appbooster.jar.xml.af_xml_notificationswall;
import com.norvinex.stubs.VendorStubServer;

/**
 * Shared set-up of the engagement tests, as a @Rule: the stand-in server serving example/data, the
 * SDK in the state of a new process, and waits for the SDK's threads.
 */
final class Harness extends ExternalResource {

	/**
	 * Token given to init, which requests and URLs are checked to carry.
	 */
	static final String TOKEN = "test-sdk-token";
	/**
	 * Server paths that tests await requests on.
	 */
	static final String NOTIFICATIONS = "/ws/sdk/generic/v1/notifications.php";
	static final String DEVICE_DATA = "/ws/sdk/generic/v2/process/index.php";
	static final String EVENTS = "/ws/sdk/generic/v2/processevents.php";
	static final String DICTIONARY = "/ws/generic/dictionary.php";
	static final long LAST_POLL = 1767225600L;

	/** AsyncTasks run one at a time (as on Android) on this thread; RUNNING counts the pending ones */
	private static final ExecutorService BACKGROUND = Executors.newSingleThreadExecutor();
	/**
	 * Raised before a task is queued and lowered after it runs, so settle never sees zero while a
	 * task is waiting.
	 */
	private static final AtomicInteger RUNNING = new AtomicInteger();

	/**
	 * Set anew in before() for each test.
	 */
	VendorStubServer server;

	/** Each test starts the server and stops it (a test class run in another sandbox has its own server class). */
	@Override
	protected void before() throws Exception {
		server = VendorStubServer.start(new File("example/data"));
		// Drops answers set through answer(), so polls get the server's usual replies.
		server.clearAnswers();
		newProcess();
		// Each AsyncTask runs on BACKGROUND; the decrement in finally keeps RUNNING right even
		// when a task throws.
		ShadowPausedAsyncTask.overrideExecutor(task -> {
			RUNNING.incrementAndGet();
			BACKGROUND.execute(() -> {
				try {
					task.run();
				} finally {
					RUNNING.decrementAndGet();
				}
			});
		});
	}

	/** Lets the SDK's pending work end within the test (not on the next test's main looper). */
	@Override
	protected void after() {
		// Polling stops first, so scheduled polls don't keep settle busy.
		stopPolling();
		try {
			settle();
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		} finally {
			// The server stops even when settle fails.
			server.stop();
		}
	}

	/** What a restart of the app's process leaves: its files (prefs, DB), not the SDK's memory. */
	void newProcess() throws Exception {
		// The earlier process's scheduled polls stop before its statics are cleared.
		stopPolling();
		server.clearRequests();
		// set returns the old value, so the database the old instance held can be closed.
		af_db db = (af_db) set(af_db.class, "sThis", null);
		if (db != null) {
			db.close();
		}
		set(af_NotificationsManager.class, "sThis", null);
		set(af_NotificationsManager.class, "mActivityContext", null);
		set(af_NotificationsManager.class, "mDeviceID", null);
		set(af_NotificationsManager.class, "isAdvertiserID", null);
		set(af_NotificationsManager.class, "sEnableNotifications", false);
		set(af_NotificationsManager.class, "mEngagementEnabled", false);
		set(af_NotificationsManager.class, "mPushInitialized", false);
		set(af_NotificationsManager.class, "mNotificationsRefreshPeriod", 120);
		set(af_Lang.class, "sThis", null);
		set(af_NetworkInfo.class, "sInstance", null);
		set(af_DeviceConfiguration.class, "sCheckedForChangesFlag", false);
		set(af_CustomGradient.class, "sInstance", null);
		set(af_NotificationsWall.class, "sFullScreen", false);
		set(af_PushManager.class, "sRegisterTask", null);
		((Map<?, ?>) get(af_CustomFilterManager.getInstance(), "mFilters")).clear();
	}

	/** The app's first activity: init and start, as its onCreate and onStart would. */
	Activity launch() throws Exception {
		// setup() takes the activity through create, start and resume.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		af_NotificationsManager.init(activity.getApplicationContext(), TOKEN);
		af_NotificationsManager.start(activity);
		return activity;
	}

	/** launch() and the first poll done. */
	Activity launchAndPoll() throws Exception {
		Activity activity = launch();
		// An empty bodyPart matches any notifications request.
		await(NOTIFICATIONS, "");
		settle();
		return activity;
	}

	/** Another poll, as a page's Android.refresh() asks. */
	void poll() throws Exception {
		// Counts all requests before and after, so any new request, whatever its path, counts as
		// the poll.
		int before = server.requests().size();
		af_NotificationsManager.refresh(null);
		settle();
		if (server.requests().size() == before) {
			fail("no poll");
		}
	}

	/** Answers the polls with these notifications (JSON objects) and type limits (JSON or null). */
	void answerPoll(long lastPoll, String typeLimits, String... notifications) {
		// Builds the answer by hand: answerPoll(5, null, "{\"id\":1}") gives
		// {"lastpoll":5,"notifications":[{"id":1}]}, and with no notifications the array is empty.
		server.answer(NOTIFICATIONS, "{\"lastpoll\":" + lastPoll
				+ (typeLimits == null ? "" : ",\"typeLimits\":" + typeLimits)
				+ ",\"notifications\":[" + String.join(",", notifications) + "]}");
	}

	/** Runs the main looper until it and the AsyncTasks have nothing left to do. */
	void settle() throws InterruptedException {
		// Gives up after 10 s of wall-clock time.
		long deadline = System.currentTimeMillis() + 10000;
		while (true) {
			// Idles the looper first, since finished tasks post their results to it; both must be
			// idle in the same check.
			shadowOf(Looper.getMainLooper()).idle();
			if (RUNNING.get() == 0 && shadowOf(Looper.getMainLooper()).isIdle()) {
				return;
			}
			if (System.currentTimeMillis() > deadline) {
				fail("the SDK is still busy");
			}
			// The short sleep lets the background thread move on between checks.
			Thread.sleep(5);
		}
	}

	/** Runs the main looper until the server got a request to path whose body contains bodyPart. */
	VendorStubServer.Request await(String path, String bodyPart) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			// Scans every recorded request each round, so a request made before the call is found
			// too; the first match is returned.
			for (VendorStubServer.Request r : server.requests()) {
				if (r.path.equals(path) && r.body.contains(bodyPart)) {
					return r;
				}
			}
			if (System.currentTimeMillis() > deadline) {
				fail("no request " + path + " with " + bodyPart + " in " + server.requests());
			}
			Thread.sleep(5);
		}
	}

	/**
	 * Looks the notification up by id in the manager's current list; a missing one fails the test.
	 */
	static af_Notification shown(int id) {
		for (af_Notification n : af_NotificationsManager.getInstance().getNotifications()) {
			if (n.id == id) {
				return n;
			}
		}
		throw new AssertionError("notification " + id + " not shown");
	}

	static String shownIds() {
		StringBuilder ids = new StringBuilder();
		for (af_Notification n : af_NotificationsManager.getInstance().getNotifications()) {
			// Ids in list order with commas between, as in 101,102,103.
			ids.append(ids.length() == 0 ? "" : ",").append(n.id);
		}
		return ids.toString();
	}

	/** The wall's dialog and its layout. */
	static Dialog wallDialog() {
		return af_NotificationsManager.getInstance().getNotificationWall();
	}

	static af_xml_notificationswall wallLayout() {
		// The wall's layout is the first child of the dialog's content frame.
		return (af_xml_notificationswall) ((ViewGroup) wallDialog().findViewById(android.R.id.content)).getChildAt(0);
	}

	private static void stopPolling() {
		try {
			// Takes the scheduler out of the static field and shuts it down, which cancels its
			// scheduled polls.
			ScheduledExecutorService scheduler = (ScheduledExecutorService) set(af_NotificationsManager.class, "sTaskExecutor", null);
			if (scheduler != null) {
				scheduler.shutdownNow();
			}
		} catch (Exception e) {
			// Wrapped unchecked, since after() can't throw checked exceptions.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * For static fields only: reads and writes with a null target and returns the value before the
	 * change.
	 */
	private static Object set(Class<?> c, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		Object old = f.get(null);
		f.set(null, value);
		return old;
	}

	/**
	 * Reads an instance field declared on the object's own class, not an inherited one.
	 */
	private static Object get(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}
}
