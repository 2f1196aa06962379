/*
 * Wraps one poll reply, parsed once in the constructor, and answers typed questions about it.
 * getNotifications turns each array element into an af_Notification and stores it through
 * af_db.saveNotification. That call copies the stored read state and print counters back into each
 * object, so the returned list reflects local state. getTypeLimits both reads and persists the
 * per-type limits in the default shared preferences, and falls back to the last saved set when a
 * reply has none. Missing optional keys become defaults or null; only a missing id or type, or an
 * array element that is not an object, throws.
 */
package com.norvinex.appbooster.jar.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.norvinex.appbooster.jar.af_CustomFilterManager;
import com.norvinex.appbooster.jar.af_Log;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the reply of the notifications poll:
 * {"lastpoll": server time (s), "dictionaryLang": language code whose dictionary must be fetched,
 *  "configUpdated": true once the server has saved the device config,
 *  "typeLimits": {"&lt;type&gt;": {"min": n, "max": n}},
 *  "notifications": [ { one object per notification, keys as af_Notification's fields } ]}
 */
public final class af_JSONNotifications {

	private static final String TAG = "af_JSONNotifications";

	private static final String KEY_NOTIFICATIONS = "notifications";
	private static final String KEY_LASTPOLL = "lastpoll";
	private static final String KEY_DICTIONARY_LANG = "dictionaryLang";
	private static final String KEY_CONFIG_UPDATED = "configUpdated";
	private static final String KEY_TYPE_LIMITS = "typeLimits";
	private static final String KEY_MIN = "min";
	private static final String KEY_MAX = "max";
	private static final String KEY_FILTERS = "filters";

	/** the last limits received, used while the server sends none */
	private static final String PREFS_KEY_TYPE_LIMITS = "af_typelimits";

	private final JSONObject mJSON;

	public af_JSONNotifications(String json) throws JSONException {
		// Throws at once on malformed text, so every getter works on a parsed object.
		mJSON = new JSONObject(json);
	}

	/**
	 * Stores the notifications of the reply in the DB (already stored ones keep their read state
	 * and print counters) and returns them.
	 */
	public af_List getNotifications(Context context, af_db db) throws JSONException {
		af_List notifs = new af_List();
		// A reply without the array, or with a non-array under that key, gives an empty list
		// rather than an error.
		JSONArray array = mJSON.optJSONArray(KEY_NOTIFICATIONS);
		if (array != null) {
			for (int i = 0, len = array.length(); i < len; i++) {
				JSONObject o = array.getJSONObject(i);
				af_Notification n = new af_Notification();
				// id and type are required: getInt throws JSONException if either is missing or
				// not numeric. That ends the loop, and the notifications before it stay saved in
				// the DB.
				n.id = o.getInt("id");
				n.type = o.getInt("type");
				n.title = getString(o, "title");
				n.content = getString(o, "content");
				n.url = getString(o, "url");
				// Defaults to 1 when absent, which counts the item as non-ad according to
				// af_Notification.count.
				n.count = o.optInt("count", 1);
				// isNull is true both for a missing key and for a JSON null, so either case leaves
				// appVersion null rather than 0.
				n.appVersion = o.isNull("appVersion") ? null : o.getLong("appVersion");
				n.release_date = o.optLong("release_date", 0);
				n.expiration_date = o.isNull("expiration_date") ? null : o.getLong("expiration_date");
				n.maxRepeatCount = o.optInt("maxRepeatCount", 0);
				n.repeatInterval = o.optLong("repeatInterval", 0);
				n.iconurl = getString(o, "iconurl");
				n.smalliconurl = getString(o, "smalliconurl");
				n.sponsored = o.optBoolean("sponsored", false);
				n.sponsoredLabel = getString(o, "sponsoredLabel");
				n.goOut = o.optBoolean("goOut", false);
				n.moreImage = getString(o, "moreImage");
				n.moreLabel = getString(o, "moreLabel");
				n.test = o.optBoolean("test", false);
				n.action = getString(o, "action");
				n.inAppActionTrigger = getString(o, "inAppActionTrigger");
				n.inAppActionArg = getString(o, "inAppActionArg");
				// The filters are parsed here for the in-memory object. The raw array text is
				// stored separately, and af_db.readNotification rebuilds the same list from it by
				// wrapping it under the same key.
				n.filters = af_CustomFilterManager.getInstance().getFiltersFromJSON(o);

				JSONArray filters = o.optJSONArray(KEY_FILTERS);
				// saveNotification may overwrite n.read, n.printCount and n.lastPrinted with the
				// stored values, so n is added to the list only after this call.
				db.saveNotification(n, filters == null ? null : filters.toString());
				notifs.add(n);
			}
		}
		return notifs;
	}

	/**
	 * @return the server time of this poll in seconds, or -1
	 */
	public long getLastPoll() {
		// -1 when absent, the same value af_Network.getNotifications takes for "no previous poll".
		return mJSON.optLong(KEY_LASTPOLL, -1);
	}

	/**
	 * @return the language code whose dictionary must be fetched again, or null
	 */
	public String getLangCodeIfDictionaryUpdateNeeded() {
		return getString(mJSON, KEY_DICTIONARY_LANG);
	}

	public boolean isConfigUpdatedServerSide() {
		// An absent key counts as not updated.
		return mJSON.optBoolean(KEY_CONFIG_UPDATED, false);
	}

	/**
	 * @return the per-type limits of the reply, saved for the next polls; the saved ones if the
	 * reply has none; no limits if none was ever received
	 */
	public af_ListTypeLimits getTypeLimits(Context context) {
		af_ListTypeLimits limits = new af_ListTypeLimits();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		JSONObject json = mJSON.optJSONObject(KEY_TYPE_LIMITS);
		if (json != null) {
			// The reply's object replaces the saved one whole, so a type missing from this reply
			// loses its old limits. commit writes synchronously before the limits are read back.
			prefs.edit().putString(PREFS_KEY_TYPE_LIMITS, json.toString()).commit();
		} else {
			String saved = prefs.getString(PREFS_KEY_TYPE_LIMITS, null);
			if (saved == null) {
				return limits;
			}
			try {
				json = new JSONObject(saved);
			} catch (JSONException e) {
				// A saved value that cannot be read gives no limits, and it stays in place until a
				// reply brings new ones.
				af_Log.e(TAG, "saved type limits unreadable: " + e.toString());
				return limits;
			}
		}
		// Each key is a type number as text: {"3": {"min": 1, "max": 5}} sets type 3 to min 1 and
		// max 5. A missing min or max becomes -1, meaning no limit.
		for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
			String type = keys.next();
			JSONObject limit = json.optJSONObject(type);
			if (limit != null) {
				// Integer.parseInt throws NumberFormatException on a non-numeric key, and that
				// exception reaches the caller.
				limits.setLimits(Integer.parseInt(type), limit.optInt(KEY_MIN, -1), limit.optInt(KEY_MAX, -1));
			}
		}
		return limits;
	}

	/**
	 * @return the string value, or null if the key is missing or null
	 */
	private static String getString(JSONObject o, String key) {
		// Missing keys and JSON nulls both return null here, so a JSON null is never handed to
		// optString.
		return o.isNull(key) ? null : o.optString(key);
	}
}
