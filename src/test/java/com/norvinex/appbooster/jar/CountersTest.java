/*
 * Checks that every unread counter follows the notifications: the badge drawable, a persistent and
 * a clearable small overlay, and a developer widget that records each setUnreadCount call in
 * widgetCounts. After the first poll the counts are 5 in all and 4 without the rest, and allRead
 * brings every one to zero. Native graphics mode lets the badge really draw the pixels badgeDrawn
 * reads.
 */
package com.norvinex.appbooster.jar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The badge drawable, the small overlays, the developer's widgets and updateUICount. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CountersTest {

	@Rule
	public final Harness h = new Harness();
	/**
	 * Each widget call appends to it, so the test checks only the latest counts, with endsWith.
	 */
	private final StringBuilder widgetCounts = new StringBuilder();

	@Test
	public void countersFollowTheUnreadNotifications() throws Exception {
		Activity activity = h.launch();
		af_NotificationsManager mgr = af_NotificationsManager.getInstance();
		// A 40-pixel badge in this colour, drawn later by badgeDrawn.
		Drawable badge = mgr.getDrawableCount(40, 0xffd03030);
		CheckedTextView persistent = new CheckedTextView(activity);
		CheckedTextView clearable = new CheckedTextView(activity);
		mgr.setSmallOverlay(activity, persistent, true);
		mgr.setSmallOverlay(activity, clearable, false);
		mgr.addNotificationsWidget(new af_NotificationsManager.af_NotificationsWidget() {
			public void show(boolean disableForceHidding) {
			}

			public void hide() {
			}

			public void setUnreadCount(int fullCount, int nonpubCount) {
				widgetCounts.append(fullCount).append('/').append(nonpubCount).append(' ');
			}
		});
		// An empty bodyPart matches any poll, so this waits for the first one; settle then lets
		// the counts update.
		h.await(Harness.NOTIFICATIONS, "");
		h.settle();

		assertTrue(badgeDrawn(badge));
		assertEquals("5", persistent.getText().toString());
		assertTrue(persistent.isChecked());
		assertEquals("4", clearable.getText().toString());
		assertEquals(View.VISIBLE, clearable.getVisibility());
		assertTrue(widgetCounts.toString(), widgetCounts.toString().endsWith("5/4 "));
		// The persistent overlay is the first child of the overlay view the manager keeps.
		assertSame(persistent, ((ViewGroup) mgr.getSmallOverlay()).getChildAt(0));

		clearable.performClick(); // the user hides the clearable counter
		assertEquals(View.GONE, clearable.getVisibility());
		persistent.performClick(); // opens the wall
		assertTrue(mgr.isWallShowing());

		mgr.allRead(); // updateUICount(true)
		// With nothing unread, the badge draws no pixel at the point badgeDrawn checks.
		assertFalse(badgeDrawn(badge));
		assertEquals("0", persistent.getText().toString());
		assertTrue(widgetCounts.toString().endsWith("0/0 "));
	}

	/**
	 * Draws the badge into a transparent 40×40 bitmap and checks one pixel at (3,20). Any non-zero
	 * colour counts as drawn.
	 */
	private static boolean badgeDrawn(Drawable badge) {
		Bitmap bmp = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
		badge.setBounds(0, 0, 40, 40);
		badge.draw(new Canvas(bmp));
		return bmp.getPixel(3, 20) != 0;
	}
}
