/*
 * A plain field holder, filled either from a poll reply by af_JSONNotifications or from a stored
 * row by af_db. Its ordering matches the ORDER BY of af_db.getNotifications.
 */
package com.norvinex.appbooster.jar.tools;

import com.norvinex.appbooster.jar.af_CustomFilterManager;

import java.util.List;

/**
 * One notification, as received from the server and stored in af_db. Times are epoch seconds.
 * Sorted most recent first (release date, then id, both descending).
 */
public final class af_Notification implements Comparable<af_Notification> {

	public int id;
	public String title;
	public String content;
	public String url;
	public boolean read;
	/** 1 for an item counted as non-ad (not sponsored), 0 for an ad */
	public int count;
	public int type;
	public Long appVersion;
	public long release_date;
	/** null or 0 = never expires */
	public Long expiration_date;
	/** 0 = no limit */
	public int maxRepeatCount;
	/**
	 * printCount and lastPrinted are local counters: updateBatch writes them back, and
	 * saveNotification keeps them across polls.
	 */
	public int printCount;
	public long repeatInterval;
	public long lastPrinted;
	public List<af_CustomFilterManager.CustomFilterObject> filters;
	public String iconurl;
	public String smalliconurl;
	public boolean sponsored;
	public String sponsoredLabel;
	public boolean goOut;
	public String moreImage;
	public String moreLabel;
	public boolean test;
	public String action;
	public String inAppActionTrigger;
	public String inAppActionArg;

	@Override
	public int compareTo(af_Notification another) {
		if (release_date != another.release_date) {
			// Compares instead of subtracting, because narrowing a long difference to int could
			// lose its sign.
			return release_date > another.release_date ? -1 : 1;
		}
		// The arguments are swapped to sort in descending order: ids 5 and 9 with the same date
		// put 9 first.
		return Integer.compare(another.id, id);
	}
}
