package com.norvinex.appbooster.jar.tools;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The notifications shown on the wall. Filled on the polling thread while the adapter reads it on
 * the UI thread, hence a copy-on-write list.
 */
public final class af_List extends CopyOnWriteArrayList<af_Notification> {
}
