/*
 * Checks the start of the engagement SDK. With an advertising-ID service bound, init takes its id
 * as the device id, sends it with the device data and uses it in polls. Without one,
 * sendDeviceDataOnInstall sends another id and leaves the manager uncreated. The screen qualifiers
 * decide whether the device type sent is tablet or tv.
 */
package com.norvinex.appbooster.jar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.Parcel;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import com.norvinex.appbooster.jar.tools.af_Network;
import com.norvinex.stubs.VendorStubServer;

/** The device id is made and kept, the device data reaches the server, polling starts. */
@RunWith(RobolectricTestRunner.class)
public class InitTest {

	/**
	 * The id the bound service returns; the test checks that it arrives as did.
	 */
	private static final String AD_ID = "38400000-8cf0-11bd-b23e-10b96e40000d";

	@Rule
	public final Harness h = new Harness();
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	@Config(qualifiers = "xlarge")
	public void initUsesTheAdvertisingIdSendsTheDeviceDataAndStartsPolling() throws Exception {
		// the Google Play services advertising-ID service, as it answers over its binder
		Binder adIdService = new Binder() {
			// Answers every call the same way: it checks the interface token, writes no exception,
			// then writes the id string.
			@Override
			protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
				data.enforceInterface("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
				reply.writeNoException();
				reply.writeString(AD_ID);
				return true;
			}
		};
		// The bind intent is matched against this one, and the binder above is handed back for it.
		Intent bind = new Intent("com.google.android.gms.ads.identifier.service.START").setPackage("com.google.android.gms");
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.google.android.gms", "AdvertisingIdService"), adIdService);

		h.launch();
		// Waits for the device-data request, which must carry a payload.
		VendorStubServer.Request data = h.await(Harness.DEVICE_DATA, "payload=");
		assertTrue(data.body, data.body.contains("token=" + Harness.TOKEN) && data.body.contains("did=" + AD_ID));
		// The payload is URL-encoded JSON, where %22 is a quote and %3A a colon: is_ad_id is "1",
		// and the xlarge qualifier gives type "tablet".
		assertTrue(data.body, data.body.contains("%22is_ad_id%22%3A%221%22") && data.body.contains("%22type%22%3A%22tablet%22"));
		// Polls carry the advertising id as well.
		h.await(Harness.NOTIFICATIONS, "did=" + AD_ID);
		assertTrue(af_NotificationsManager.getIsAdvertiserID());
		assertEquals(AD_ID, af_Network.getDeviceID(app));
	}

	@Test
	@Config(qualifiers = "xlarge-television")
	public void deviceDataOnInstallFallsBackToOpenUdidWithoutEngagement() throws Exception {
		// No ad-ID service is bound in this test, so the id sent comes from the fallback.
		af_NotificationsManager.sendDeviceDataOnInstall(app, Harness.TOKEN);
		VendorStubServer.Request data = h.await(Harness.DEVICE_DATA, "payload=");
		String id = af_Network.getDeviceID(app);
		// is_ad_id is "0" because the id isn't an advertising id; xlarge-television gives type
		// "tv".
		assertTrue(data.body, data.body.contains("did=" + id) && data.body.contains("%22is_ad_id%22%3A%220%22"));
		assertTrue(data.body, data.body.contains("%22type%22%3A%22tv%22"));
		// settle lets the send end; this path never created the manager.
		h.settle();
		assertNull(af_NotificationsManager.getInstance());
	}
}
