/*
 * Maps trigger strings to a target object and a method name, then calls that method by reflection.
 * put ignores a null or empty trigger, object or method name, and replaces any earlier entry for
 * the same trigger. launchInAppAction looks up a public method that takes one String and passes it
 * the argument, using an empty string in place of null.
 */
package com.norvinex.appbooster.jar;

import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class af_InAppActionManager {
	
	private static final String TAG = "af_InAppActionManager";

	private final class InAppObject {
		Object mTheObject;
		String mMethodName;
		InAppObject(Object theObject, String methodName) {
			mTheObject = theObject;
			mMethodName = methodName;
		}
	}

	private Map<String, InAppObject> mInAppActions = new ConcurrentHashMap<String, InAppObject>();
	
	void put(String trigger, Object theObject, String methodName) {
		if (trigger != null && theObject != null && methodName != null
				&& trigger.length() > 0 && methodName.length() > 0)
			mInAppActions.put(trigger, new InAppObject(theObject, methodName));
	}
	
	void launchInAppAction(String trigger, String arg) {
		if (trigger != null && trigger.length() > 0) {
			InAppObject inAppObj = mInAppActions.get(trigger);
			if (inAppObj != null) {
				try {
					// The wall is closed only when the invoke returns normally. Any reflection
					// error skips to the catches, so it is logged and the wall stays open.
					inAppObj.mTheObject.getClass().getMethod(inAppObj.mMethodName, String.class).invoke(inAppObj.mTheObject, arg == null ? "" : arg);
					af_NotificationsWall notifWall = af_NotificationsManager.getInstance().getNotificationWall();
					if (notifWall != null) {
						notifWall.close(false);
					}
				} catch (IllegalArgumentException e) {
					Log.e(TAG, "Error: ", e);
				} catch (SecurityException e) {
					Log.e(TAG, "Error: ", e);
				} catch (IllegalAccessException e) {
					Log.e(TAG, "Error: ", e);
				} catch (InvocationTargetException e) {
					Log.e(TAG, "Error: ", e);
				} catch (NoSuchMethodException e) {
					Log.e(TAG, "Error: ", e);
				}
			}
		}
	}
	
}
