package com.norvinex.appbooster.jar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.google.android.gcm.GCMRegistrar;
import com.norvinex.appbooster.jar.push.af_PushManager;

/** Push registration and unregistration, a push message, and the tap that opens it in the wall. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

	/**
	 * Must equal the extra key af_PushManager puts on the tap intent; the test reads it as an int
	 * and later checks that onResume has removed it.
	 */
	private static final String EXTRA_PUSH_AFID = "com.norvinex.appbooster.jar.push.af_PushManager:pushAfid";

	@Rule
	public final Harness h = new Harness();
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void registerReceiveAndOpenAPush() throws Exception {
		PackageInfo gsf = new PackageInfo();
		gsf.packageName = "com.google.android.gsf"; // Google services are on the device
		shadowOf(app.getPackageManager()).installPackage(gsf);
		h.launchAndPoll(); // init registers the device with GCM
		String regId = GCMRegistrar.getRegistrationId(app);
		assertFalse(regId.isEmpty());

		// what the app's GCM service does
		af_PushManager.onRegistered(Harness.TOKEN, app, regId);
		h.await(Harness.DEVICE_DATA, "regid=" + regId);
		af_PushManager.onUnregistered(Harness.TOKEN, app, regId);
		h.await(Harness.DEVICE_DATA, "regid=unset");
		// The extras arrive percent-encoded: Patch%20notes%202.1 must come out as the title Patch
		// notes 2.1, and the string 102 as the int extra 102.
		Intent message = new Intent().putExtra("ab_title", "Patch%20notes%202.1").putExtra("ab_desc", "New%20levels").putExtra("ab_notid", "102");
		assertTrue(af_PushManager.onMessage(app, message, Activity.class, null, android.R.drawable.ic_dialog_info));

		assertEquals("101,102,103,104,105", Harness.shownIds()); // the push download leaves no duplicates
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// get(0) takes the first posted notification, which the test expects to be the one
		// onMessage just posted.
		Notification posted = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("Patch notes 2.1", shadowOf(posted).getContentTitle().toString());
		Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
		assertEquals(102, tap.getIntExtra(EXTRA_PUSH_AFID, 0));

		Activity opened = Robolectric.buildActivity(Activity.class, tap).setup().get();
		af_PushManager.onResume(opened);
		assertTrue(af_NotificationsManager.getInstance().isWallShowing());
		assertEquals("http://sdk.vendor.example/pages/news.html?nid=102", shadowOf(Harness.wallLayout().wv).getLastLoadedUrl());
		assertFalse(opened.getIntent().hasExtra(EXTRA_PUSH_AFID)); // not opened again after the next poll
	}
}
