/*
 * Drives two scripted runs under Robolectric, each against its own VendorStubServer, which is
 * started from dataDir() and stopped in a finally block. app walks ExampleActivity through the
 * Sushi modal, the notifications wall, an in-app action and an interstitial, saving a PNG at each
 * step. unityGame calls the SDK's ext methods the way a game would, then lists the messages the
 * SDK sent back. Both runs pace themselves with waitQuiet, which advances the main looper until a
 * condition holds and the server has gone quiet, and both end with printRequests. Tests run in
 * name order, so app runs before unityGame.
 */
package com.norvinex.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import com.norvinex.adUnitJAR.display.AFSushiView;
import com.norvinex.adUnitJAR.sdkimpl.AFSDKFactory;
import com.norvinex.adUnitJAR.sdkimpl.DefaultAFAdSDK;
import com.norvinex.appbooster.jar.af_NotificationsManager;
import com.norvinex.appbooster.jar.tools.af_Notification;
import com.norvinex.stubs.VendorStubServer;
import com.norvinex.unityplugin.NorvinexUnityPlayerActivity;
import com.unity3d.player.UnityPlayer;

/**
 * Runs ExampleActivity, then NorvinexUnityPlayerActivity as a game's host starts it, under
 * Robolectric against the stand-in server (data folder: system property example.data, else
 * example/data), prints what the SDK reports and the requests the server got, and saves pictures
 * of the screen in target/example/. Not a test (its name does not end in Test):
 *   mvn -B -q test -Dtest=ExampleRun -Dsurefire.failIfNoSpecifiedTests=false [-Dexample.data=/some/folder]
 * The Sushi view fits its texts by measuring them, which needs the native graphics and a phone's
 * screen; the mediation API is HTTPS, which Conscrypt, as first security provider, breaks.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(qualifiers = "w411dp-h891dp-port-xhdpi")
public class ExampleRun {

	/**
	 * Output folder for pictures, relative to the working directory; dataDir() creates it before
	 * anything is saved.
	 */
	private static final File OUT = new File("target/example");

	/**
	 * Set at the start of each test; waitQuiet and printRequests read it, so neither may be called
	 * before then.
	 */
	private VendorStubServer server;

	@Test
	public void app() throws Exception {
		server = VendorStubServer.start(dataDir());
		try {
			ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();
			ExampleActivity activity = controller.get();
			af_NotificationsManager notifs = af_NotificationsManager.getInstance();
			// Waits until notifications have arrived and the Sushi modal sits on top of the
			// content view.
			waitQuiet(() -> notifs.getUnreadCount(true) > 0 && sushi(activity) != null);
			System.out.println("Engagement: device id " + af_NotificationsManager.getDeviceID() + ", "
					+ notifs.getUnreadCount(true) + " unread notifications (" + notifs.getUnreadCount(false) + " non-ad):");
			for (af_Notification n : notifs.getNotifications()) {
				System.out.println("  " + n.id + " type " + n.type + ": " + n.title + " / " + n.content);
			}
			playIntro(sushi(activity));
			save(activity.getWindow().getDecorView(), null, "sushi.png");
			tap(sushi(activity), 5, 5); // its close button
			// The close takes effect later, so the run waits for the view to leave the content
			// view before taking the next picture.
			waitQuiet(() -> sushi(activity) == null);
			save(activity.getWindow().getDecorView(), null, "activity.png");

			activity.openNotifications();
			waitQuiet(notifs::isWallShowing);
			Dialog wall = ShadowDialog.getLatestDialog();
			// The wall is a separate window, so save draws it on top of the activity's window.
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

			activity.showInterstitial();
			waitQuiet(() -> sushi(activity) != null);
			playIntro(sushi(activity));
			save(activity.getWindow().getDecorView(), null, "interstitial.png");
			tap(sushi(activity), 5, 5);
			waitQuiet(() -> sushi(activity) == null);

			controller.pause().stop().destroy(); // the SDK sends its pending events
			// A condition that is always true makes this a pure wait until the server gets no new
			// request for half a second.
			waitQuiet(() -> true);
			printRequests();
		} finally {
			server.stop();
		}
	}

	/** The game's calls as its C# makes them, in a sandbox of its own: an SDK nobody prepared. */
	@Test
	@Config(instrumentedPackages = "com.norvinex.example.unity.sandbox")
	public void unityGame() throws Exception {
		server = VendorStubServer.start(dataDir());
		try {
			ActivityController<NorvinexUnityPlayerActivity> controller = Robolectric.buildActivity(NorvinexUnityPlayerActivity.class).setup();
			NorvinexUnityPlayerActivity activity = controller.get();
			// The cast gives access to the ext methods that a game calls; it works only while the
			// factory returns a DefaultAFAdSDK.
			DefaultAFAdSDK sdk = (DefaultAFAdSDK) AFSDKFactory.getAFAdSDK();
			sdk.extSetAPIKey("example-unity-key");
			sdk.extSetUserValue("NorvinexReceiver");
			sdk.extPrepare();
			waitQuiet(() -> sdk.extAreAdsLoaded() == 1);
			System.out.println("Game: extRequestModalAd(\"AFAdSDKModalTypeSushi\") = " + sdk.extRequestModalAd("AFAdSDKModalTypeSushi"));
			waitQuiet(() -> gotMessage("AFSDKAdModalAdDidAppear"));
			View sushi = sushi(activity);
			playIntro(sushi);
			save(activity.getWindow().getDecorView(), null, "unity.png");
			// A tap in the middle, rather than the corner, hits the offer instead of the close
			// button.
			tap(sushi, sushi.getWidth() / 2, sushi.getHeight() / 2); // the player takes the offer
			waitQuiet(() -> gotMessage("AFSDKAdModalAdDidDisappear"));
			controller.pause().stop().destroy();
			waitQuiet(() -> true);

			System.out.println("Messages the game got:");
			// Each recorded message is printed as [0].[1]("[2]"), and gotMessage matches the
			// method name held in [1].
			for (String[] message : UnityPlayer.sentMessages()) {
				System.out.println("  " + message[0] + "." + message[1] + "(\"" + message[2] + "\")");
			}
			printRequests();
		} finally {
			server.stop();
		}
	}

	private static File dataDir() {
		String data = System.getProperty("example.data", "");
		// An empty property, or an unexpanded ${...} placeholder, falls back to example/data,
		// resolved from the working directory.
		File dataDir = new File(data.isEmpty() || data.startsWith("${") ? "example/data" : data);
		System.out.println("Stand-in server serving " + dataDir.getAbsolutePath());
		OUT.mkdirs();
		return dataDir;
	}

	private static boolean gotMessage(String method) {
		for (String[] message : UnityPlayer.sentMessages()) {
			// Any message recorded so far with that method name counts, including one from an
			// earlier step.
			if (message[1].equals(method)) {
				return true;
			}
		}
		return false;
	}

	private static AFSushiView sushi(Activity activity) {
		ViewGroup content = activity.findViewById(android.R.id.content);
		// With no children, getChildAt(-1) returns null, which fails the instanceof test, so an
		// empty content view also gives null.
		View last = content.getChildAt(content.getChildCount() - 1);
		// Only the topmost child is checked, so a Sushi view covered by a later view is not found.
		return last instanceof AFSushiView ? (AFSushiView) last : null;
	}

	/**
	 * Lets the Sushi view's 1.5 s intro play (its timeline is the main looper's clock). Its 0.5 s
	 * fade-in has ended by then (fill after: opaque), but a window drawn outside Robolectric's
	 * frames would apply it at a stale drawing time, its first frame: it is cleared.
	 */
	private static void playIntro(View sushi) throws InterruptedException {
		// Forty steps of 100 ms advance the main looper by 4 s, well past the 1.5 s intro; the
		// short real sleeps give other threads a moment between steps.
		for (int i = 0; i < 40; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(5);
		}
		sushi.clearAnimation();
	}

	private static void tap(View view, int x, int y) {
		long t = System.currentTimeMillis();
		// A down and an up at the same instant and point, in the view's own coordinates, make a
		// plain tap for the view's click handling.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
	}

	private void printRequests() throws Exception {
		System.out.println("Requests the server got:");
		for (VendorStubServer.Request r : server.requests()) {
			String body = URLDecoder.decode(r.body, "UTF-8");
			// indexOf + 1 skips the ampersand, so the shown text begins at "events="; a body
			// without that key is shown whole.
			body = body.contains("&events=") ? body.substring(body.indexOf("&events=") + 1) : body; // the ad events after the device's fields
			System.out.println("  " + r.method + " " + r.host + r.path + (r.query == null ? "" : "?" + r.query)
					+ (body.isEmpty() ? "" : " " + (body.length() > 400 ? body.substring(0, 400) + "..." : body)));
		}
		System.out.println("Pictures: " + OUT.getAbsolutePath());
	}

	/** Lets the SDK work until done holds and no new request came for half a second. */
	private void waitQuiet(BooleanSupplier done) throws InterruptedException {
		// A hard 20 s limit; on timeout the method only prints a note and returns, so the caller
		// carries on regardless.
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
			// The real sleep lets wall-clock time pass, which is what the quiet timer and the
			// deadline measure.
			Thread.sleep(20);
		}
		System.out.println("(the SDK did not settle within 20 s)");
	}

	/** Draws the window(s) as they are on screen into a PNG. */
	private static void save(View window, View above, String name) throws Exception {
		// Full window size; on the configured xhdpi screen of 411 by 891 dp that is about 822 by
		// 1782 px.
		Bitmap bmp = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		window.draw(canvas);
		if (above != null) {
			canvas.drawColor(0x99000000); // the dialog's dim
			// Centres the dialog: a 700 px wide dialog on an 822 px window shifts right by 61 px.
			canvas.translate((window.getWidth() - above.getWidth()) / 2f, (window.getHeight() - above.getHeight()) / 2f);
			above.draw(canvas);
		}
		try (OutputStream out = new FileOutputStream(new File(OUT, name))) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Saved " + name + " (" + bmp.getWidth() + "x" + bmp.getHeight() + ")");
	}
}
