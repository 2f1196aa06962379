/*
 * Drives a CheckedTextView counter in one of two modes chosen at construction. setUnreadCount
 * updates its text, checked state and visibility, and getView wraps it once in a FrameLayout for
 * the layout.
 */
package com.norvinex.appbooster.jar;

import android.content.Context;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.FrameLayout;

import com.norvinex.appbooster.jar.tools.af_ImageLoader;

/**
 * Small overlay counter around the developer's CheckedTextView: the overlay icon at its left
 * and the unread count as its text, checked while the count is positive.
 * The persistent counter (all unread notifications) is always shown and opens the wall on
 * click. The "clearable" counter (unread non-ad notifications) shows a close icon at its right,
 * is shown only while there are some, and a click hides it until that count changes.
 */
public final class af_NotificationsOverlayContainer {

	private final Context mContext;
	private final CheckedTextView mCounter;
	private final boolean mPersistent;
	private FrameLayout mView;
	/**
	 * The last clearable count shown; the close click copies it into mClearedCount.
	 */
	private int mShownCount = 0;
	/** count the clearable counter was hidden at, -1 if not hidden by the user */
	private int mClearedCount = -1;

	public af_NotificationsOverlayContainer(Context c, CheckedTextView so, boolean persistent) {
		mContext = c;
		mCounter = so;
		mPersistent = persistent;

		// Converts 20 dp to pixels, with + 0.5 rounding; for example, density 2.625 gives 52.5 +
		// 0.5 = 53.
		int iconSize = (int) (20 * c.getResources().getDisplayMetrics().density + 0.5f);
		af_ImageLoader.start(iconSize, af_Config.IMG_OVERL_BLACK, mCounter, 0, false);

		if (persistent) {
			mCounter.setVisibility(View.VISIBLE);
			mCounter.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					af_NotificationsManager.getInstance().show(mContext, false);
				}
			});
		} else {
			mCounter.setVisibility(View.GONE);
			af_ImageLoader.start(iconSize, af_Config.IMG_OVERL_CLOSE, mCounter, 2, false);
			mCounter.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mClearedCount = mShownCount;
					mCounter.setVisibility(View.GONE);
				}
			});
		}
	}

	public void setUnreadCount(int fullTotal, int nonPubTotal) {
		if (mPersistent) {
			mCounter.setText(String.valueOf(fullTotal));
			mCounter.setChecked(fullTotal > 0);
		} else {
			// Any count other than the one hidden at cancels the hide; for example, hidden at 3,
			// an update to 3 stays hidden, but 4 clears the hide and shows the counter.
			if (nonPubTotal != mClearedCount) {
				mClearedCount = -1;
			}
			mShownCount = nonPubTotal;
			mCounter.setText(String.valueOf(nonPubTotal));
			mCounter.setChecked(nonPubTotal > 0);
			// Shown only when the count is positive and not hidden by the user.
			mCounter.setVisibility(nonPubTotal > 0 && mClearedCount == -1 ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * @return a container holding the CheckedTextView, to be added to the developer's layout
	 */
	public View getView() {
		// Created once; later calls return the same container, since the counter can be added to
		// only one parent and addView throws for a view that already has one.
		if (mView == null) {
			mView = new FrameLayout(mContext);
			mView.addView(mCounter);
		}
		return mView;
	}
}
