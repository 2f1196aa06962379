/*
 * Checks the manager's customisation calls together. Custom data is filled into titles, and a
 * custom filter decides which notifications show. An in-app action calls a method, by its name, on
 * the app's Wallet. The gradient and the full-screen style change the wall. All of these are set
 * before the first poll, so the loaded notifications already reflect them.
 */
package com.norvinex.appbooster.jar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Custom data, custom filters, in-app actions, gradient and full-screen style. */
@RunWith(RobolectricTestRunner.class)
public class CustomisationTest {

	@Rule
	public final Harness h = new Harness();

	/** the app's object an in-app action calls */
	public static class Wallet {
		/**
		 * Set by grant, so the test can read what the action passed.
		 */
		public String granted;

		public void grant(String coins) {
			granted = coins;
		}
	}

	@Test
	public void customDataFiltersActionsAndStyleApply() throws Exception {
		Activity activity = h.launch();
		Wallet wallet = new Wallet();
		af_NotificationsManager mgr = af_NotificationsManager.getInstance();
		// grant is given as a string, so the action reaches it by name; renaming the method would
		// break the action.
		mgr.addCustomData("player", "Alex").addCustomFilter("level", 12).addInAppAction("bonus", wallet, "grant");
		mgr.useGradient(0xff00aa00, 0xff005500);
		mgr.useFullScreenStyle(true);
		h.await(Harness.NOTIFICATIONS, "");
		h.settle();

		assertEquals("Welcome back, Alex!", Harness.shown(101).title);
		// All six show because level 12 passes notification 106's filter.
		assertEquals("101,102,103,104,105,106", Harness.shownIds()); // 106 asks for level >= 10

		mgr.show(activity, false);
		// Full-screen style leaves the wall's window with no top padding.
		assertEquals(0, Harness.wallDialog().getWindow().getDecorView().getPaddingTop());
		GradientDrawable bar = (GradientDrawable) Harness.wallLayout().getChildAt(0).getBackground();
		// The first child of the wall's layout carries the gradient in the two colours given.
		assertArrayEquals(new int[] { 0xff00aa00, 0xff005500 }, bar.getColors());

		mgr.getAdapter().onNotificationClick(Harness.shown(104));
		assertEquals("50", wallet.granted);
		// Running the in-app action also closes the wall.
		assertFalse(Harness.wallDialog().isShowing());
	}
}
