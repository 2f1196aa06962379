/*
 * List of notifications with no two sharing an id, which can be grouped and read by type. The
 * constructor copies the given list, so later changes to the caller's list do not reach it.
 */
package com.norvinex.appbooster.jar.tools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * The candidate notifications of a poll (stored ones plus new ones), one per id, read per type.
 */
public final class af_ArrayList implements Iterable<af_Notification> {

	private final List<af_Notification> mNotifications;

	public af_ArrayList(List<af_Notification> notifications) {
		mNotifications = new ArrayList<af_Notification>(notifications);
	}

	/**
	 * Adds the notifications, each one replacing the item with the same id.
	 */
	public void addAll(af_List notifications) {
		// For each incoming item, every stored item with the same id is removed, then the new one
		// goes to the end, so a replaced item also moves to the end.
		for (af_Notification n : notifications) {
			for (Iterator<af_Notification> itr = mNotifications.iterator(); itr.hasNext(); ) {
				if (itr.next().id == n.id) {
					itr.remove();
				}
			}
			mNotifications.add(n);
		}
	}

	public Set<Integer> getTypes() {
		// A TreeSet, so each type appears once and iteration runs in ascending order.
		Set<Integer> types = new TreeSet<Integer>();
		for (af_Notification n : mNotifications) {
			types.add(n.type);
		}
		return types;
	}

	/**
	 * @return the notifications of that type, most recent first
	 */
	public Iterable<af_Notification> get(Integer type) {
		// Builds a new list on every call; sorting uses the natural order of af_Notification.
		List<af_Notification> ofType = new ArrayList<af_Notification>();
		for (af_Notification n : mNotifications) {
			if (n.type == type) {
				ofType.add(n);
			}
		}
		Collections.sort(ofType);
		return ofType;
	}

	@Override
	public Iterator<af_Notification> iterator() {
		// Iterates the live list in its current order, with no grouping.
		return mNotifications.iterator();
	}
}
