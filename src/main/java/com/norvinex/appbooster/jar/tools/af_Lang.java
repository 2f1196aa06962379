/*
 * A lazily created singleton that returns UI texts by key. The constructor loads the dictionary
 * that an earlier forceUpdate saved in the default shared preferences. getLocalizedString prefers
 * that dictionary and falls back to the built-in DEFAULTS table. forceUpdate posts to the
 * dictionary service, swaps in the new texts and persists them, so later process starts see them
 * too.
 */
package com.norvinex.appbooster.jar.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.norvinex.appbooster.jar.af_Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Localized strings of the notifications UI: the server dictionary last fetched (kept in the
 * preferences), else built-in English texts.
 */
public final class af_Lang {

	private static final String TAG = "af_Lang";

	private static final String DICTIONARY_URL = "http://sdk.adserver.example/ws/generic/dictionary.php";
	private static final String DICTIONARY_SET = "APPBOOSTER";

	private static final String PREFS_KEY_DICTIONARY = "af_lang_dictionary";

	/**
	 * Used only when no dictionary is loaded or the loaded one lacks the key; a key found in
	 * neither gives null.
	 */
	private static final Map<String, String> DEFAULTS = new HashMap<String, String>();
	static {
		DEFAULTS.put("NOTIFICATION", "Notification");
		DEFAULTS.put("NOTIFICATIONS", "Notifications");
		DEFAULTS.put("SENDFEEDBACK", "Send feedback");
		DEFAULTS.put("LOADING", "Loading...");
		DEFAULTS.put("MARKREAD", "Mark all read");
		DEFAULTS.put("BACK", "Back");
		DEFAULTS.put("CLOSE", "Close");
	}

	private static af_Lang sThis = null;

	private final Context mAppContext;

	/** texts by key of the server dictionary, or null */
	private volatile JSONObject mDictionary = null;

	private af_Lang(Context appContext) {
		mAppContext = appContext;
		String saved = PreferenceManager.getDefaultSharedPreferences(appContext).getString(PREFS_KEY_DICTIONARY, null);
		if (saved != null) {
			try {
				mDictionary = new JSONObject(saved);
			} catch (JSONException e) {
				af_Log.e(TAG, "saved dictionary unreadable: " + e.toString());
			}
		}
	}

	public static synchronized void initialize(Context context) {
		if (sThis == null) {
			sThis = new af_Lang(context.getApplicationContext());
		}
	}

	public static af_Lang getInstance(Context context) {
		// Every call goes through the synchronized initialize, so the first caller's context is
		// the one kept.
		initialize(context);
		return sThis;
	}

	public String getLocalizedString(String key) {
		// Read once into a local, so the null check and the lookup use the same object even if
		// forceUpdate swaps it in between.
		JSONObject dictionary = mDictionary;
		// A key present with a JSON null value counts as missing and falls back to DEFAULTS.
		if (dictionary != null && !dictionary.isNull(key)) {
			return dictionary.optString(key);
		}
		return DEFAULTS.get(key);
	}

	/**
	 * Fetches the server dictionary of that language and keeps it. Blocking: call it off the UI
	 * thread.
	 */
	public void forceUpdate(String langCode) {
		List<NameValuePair> values = new ArrayList<NameValuePair>();
		values.add(new BasicNameValuePair("lang", langCode));
		values.add(new BasicNameValuePair("sets", DICTIONARY_SET));

		String ret = af_Network.postRequest(DICTIONARY_URL, values);
		// postRequest returns "" on a timeout; that is not null, so it goes on to the parse below,
		// which fails and logs.
		if (ret == null) {
			af_Log.e(TAG, "no dictionary received for " + langCode);
			return;
		}
		try {
			// The reply holds the texts under the language code, as {"<langCode>": {key: text,
			// ...}}; only that inner object is kept.
			JSONObject dictionary = new JSONObject(ret).optJSONObject(langCode);
			if (dictionary == null) {
				af_Log.e(TAG, "dictionary reply has no " + langCode + " texts");
				return;
			}
			// Swapped before it is persisted, so current readers get the new texts at once.
			mDictionary = dictionary;
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mAppContext).edit();
			editor.putString(PREFS_KEY_DICTIONARY, dictionary.toString());
			editor.commit();
		} catch (JSONException e) {
			af_Log.e(TAG, "dictionary reply unreadable: " + e.toString());
		}
	}
}
