/*
 * Lazily created singleton holding an on/off flag and two colours; getColors returns them, or the
 * caller's defaults while disabled.
 */
package com.norvinex.appbooster.jar.tools;

/**
 * Holds the developer's colours for the notifications wall's top bar and its buttons
 * (set through af_NotificationsManager.useGradient).
 */
public final class af_CustomGradient {

	private static af_CustomGradient sInstance;

	private boolean mEnabled = false;
	private int mStartColor;
	private int mEndColor;

	public static synchronized af_CustomGradient getInstance() {
		if (sInstance == null) {
			// Creation runs under the class lock, so only one instance is made.
			sInstance = new af_CustomGradient();
		}
		return sInstance;
	}

	public void setCustomGradient(boolean enable, int startColor, int endColor) {
		mEnabled = enable;
		mStartColor = startColor;
		mEndColor = endColor;
	}

	public boolean isUsingCustomGradients() {
		return mEnabled;
	}

	/** The developer's top and bottom colours when set, else the given ones */
	public int[] getColors(int defaultStartColor, int defaultEndColor) {
		// Returns a new two-element array, start then end; for example, while disabled,
		// getColors(a, b) gives {a, b}.
		return mEnabled ? new int[] { mStartColor, mEndColor } : new int[] { defaultStartColor, defaultEndColor };
	}
}
