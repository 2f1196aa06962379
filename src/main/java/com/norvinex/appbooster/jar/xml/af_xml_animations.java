/*
 * Builds the wall's animations in code, all of them lasting 300 ms unless a length is given. Slide
 * in and slide out move the view by its own full height, fades go between full and zero alpha with
 * an optional listener, and no_anim keeps the view unchanged for the duration of its pair.
 */
package com.norvinex.appbooster.jar.xml;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

/**
 * Animations of the notifications wall's view switcher (the library has no anim resources).
 */
public final class af_xml_animations {

	private static final long DURATION = 300;

	/** The feedback view slides in from the bottom */
	public static Animation slide_up_in() {
		// The Y offset starts at one full view height below and ends at the view's own position,
		// while the X offset stays at zero.
		Animation a = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
				Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 0f);
		a.setDuration(DURATION);
		return a;
	}

	/** The feedback view slides out to the bottom */
	public static Animation slide_down_out() {
		// This is the mirror of slide_up_in: the view goes from its place to one height lower.
		Animation a = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
				Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 1f);
		a.setDuration(DURATION);
		return a;
	}

	public static Animation fade_in(Animation.AnimationListener listener) {
		Animation a = new AlphaAnimation(0f, 1f);
		a.setDuration(DURATION);
		a.setAnimationListener(listener);
		return a;
	}

	public static Animation fade_out(Animation.AnimationListener listener) {
		Animation a = new AlphaAnimation(1f, 0f);
		a.setDuration(DURATION);
		a.setAnimationListener(listener);
		return a;
	}

	/** Keeps the view as it is for durationMs, the length of the animation it is paired with */
	public static Animation no_anim(long durationMs) {
		// Alpha from 1 to 1 changes nothing visibly but still lasts durationMs, so the view stays
		// put while its paired animation runs.
		Animation a = new AlphaAnimation(1f, 1f);
		a.setDuration(durationMs);
		return a;
	}
}
