package com.norvinex.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import com.norvinex.appbooster.jar.af_NotificationsManager;
import com.norvinex.appbooster.jar.tools.af_Notification;
import com.norvinex.stubs.VendorStubServer;

/**
 * Runs ExampleActivity under Robolectric against the stand-in server (data folder: system property
 * example.data, else example/data), prints what the SDK reports and the requests the server got,
 * and saves pictures of the screen in target/example/. Not a test (its name does not end in Test):
 *   mvn -B -q test -Dtest=ExampleRun -Dsurefire.failIfNoSpecifiedTests=false [-Dexample.data=/some/folder]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ExampleRun {

	private static final File OUT = new File("target/example");

	private VendorStubServer server;

	@Test
	public void run() throws Exception {
		String data = System.getProperty("example.data", "");
		File dataDir = new File(data.isEmpty() || data.startsWith("${") ? "example/data" : data);
		System.out.println("Stand-in server serving " + dataDir.getAbsolutePath());
		server = VendorStubServer.start(dataDir);
		try {
			OUT.mkdirs();
			ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
			af_NotificationsManager notifs = af_NotificationsManager.getInstance();
			waitQuiet(() -> notifs.getUnreadCount(true) > 0);
			System.out.println("Engagement: device id " + af_NotificationsManager.getDeviceID() + ", "
					+ notifs.getUnreadCount(true) + " unread notifications (" + notifs.getUnreadCount(false) + " non-ad):");
			for (af_Notification n : notifs.getNotifications()) {
				System.out.println("  " + n.id + " type " + n.type + ": " + n.title + " / " + n.content);
			}
			save(activity.getWindow().getDecorView(), null, "activity.png");

			activity.openNotifications();
			waitQuiet(notifs::isWallShowing);
			Dialog wall = ShadowDialog.getLatestDialog();
			save(activity.getWindow().getDecorView(), wall.getWindow().getDecorView(), "wall.png");

			for (af_Notification n : notifs.getNotifications()) {
				if (n.type == 11) { // in-app action: grants the coins and closes the wall
					notifs.getAdapter().onNotificationClick(n);
					break;
				}
			}
			waitQuiet(() -> !notifs.isWallShowing());
			System.out.println("Wall after the in-app action: " + (notifs.isWallShowing() ? "open" : "closed"));
			save(activity.getWindow().getDecorView(), null, "activity-after.png");

			System.out.println("Requests the server got:");
			for (VendorStubServer.Request r : server.requests()) {
				String body = URLDecoder.decode(r.body, "UTF-8");
				System.out.println("  " + r.method + " " + r.host + r.path + (r.query == null ? "" : "?" + r.query)
						+ (body.isEmpty() ? "" : " " + (body.length() > 160 ? body.substring(0, 160) + "..." : body)));
			}
			System.out.println("Pictures: " + OUT.getAbsolutePath());
		} finally {
			af_NotificationsManager.pause();
			server.stop();
		}
	}

	/** Lets the SDK work until done holds and no new request came for half a second. */
	private void waitQuiet(BooleanSupplier done) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 20000;
		int seen = -1;
		long quietSince = 0;
		while (System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			int now = server.requests().size();
			if (now != seen) {
				seen = now;
				quietSince = System.currentTimeMillis();
			} else if (done.getAsBoolean() && System.currentTimeMillis() - quietSince > 500) {
				return;
			}
			Thread.sleep(20);
		}
		System.out.println("(the SDK did not settle within 20 s)");
	}

	/** Draws the window(s) as they are on screen into a PNG. */
	private static void save(View window, View above, String name) throws Exception {
		Bitmap bmp = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		window.draw(canvas);
		if (above != null) {
			canvas.drawColor(0x99000000); // the dialog's dim
			canvas.translate((window.getWidth() - above.getWidth()) / 2f, (window.getHeight() - above.getHeight()) / 2f);
			above.draw(canvas);
		}
		try (OutputStream out = new FileOutputStream(new File(OUT, name))) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Saved " + name + " (" + bmp.getWidth() + "x" + bmp.getHeight() + ")");
	}
}
