/*
 * Static helpers for the SDK's HTTP calls, built on open (connection with 10 s timeouts) and
 * readReply (body of 2xx replies only). postRequest form-encodes name-value pairs and serves the
 * notifications poll, push registration and both AsyncTasks. doGetAppsClick walks redirects by
 * hand, so it can stop at targets that are not HTTP. SendDeviceDataAsyncTask resends the device
 * data until the server answers "ACK" or a retry budget runs out. sendEventsAsyncTask removes
 * displayed events from af_Printables only after an "ACK".
 */
package com.norvinex.appbooster.jar.tools;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.norvinex.appbooster.jar.af_Config;
import com.norvinex.appbooster.jar.af_Log;
import com.norvinex.appbooster.jar.af_NotificationsManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Network calls of the SDK (engagement part and ad part). All calls block:
 * run them off the main thread.
 */
public final class af_Network {

	private static final String TAG = "af_Network";
	private static final int HTTP_TIMEOUT_MILLISECS = 10000;
	/**
	 * Caps the redirect loop in doGetAppsClick: after ten hops, the last Location is returned
	 * without being opened.
	 */
	private static final int MAX_REDIRECTS = 10;

	/** Reply of the SDK's web services on success */
	private static final String REPLY_ACK = "ACK";
	/** Reply of the device data service asking for the data again */
	private static final String REPLY_RESEND = "RESEND";

	// form parameters of the engagement web services
	private static final String PARAM_TOKEN = "token";
	private static final String PARAM_DEVICEID = "did";
	private static final String PARAM_SDKVERSION = "sdkversion";
	private static final String PARAM_PAYLOAD = "payload";
	private static final String PARAM_CONFIG = "config";
	private static final String PARAM_REFRESH = "refresh";
	private static final String PARAM_LASTPOLL = "lastpoll";
	private static final String PARAM_REGID = "regid";
	private static final String PARAM_EVENTS = "events";

	private af_Network() {
	}

	/**
	 * @return the device ID saved at initialization, else the one of this run, else null
	 */
	public static String getDeviceID(Context context) {
		// The manager's in-memory ID is evaluated on every call as the default, even when a saved
		// ID exists.
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getString(af_NotificationsManager.SHAREDPREFS_KEYNAME_DEVICEID, af_NotificationsManager.getDeviceID());
	}

	/**
	 * Polls the notifications service.
	 *
	 * @param changedConfig device configuration (JSON) if it changed since the server confirmed it, else null
	 * @param lastPoll server time of the last poll in seconds, -1 if none
	 * @return the reply (JSON) or null on error
	 */
	public static String getNotifications(String sdkToken, String changedConfig, boolean isRefresh, long lastPoll) {
		List<NameValuePair> values = new ArrayList<NameValuePair>();
		values.add(new BasicNameValuePair(PARAM_TOKEN, sdkToken));
		// Uses the manager's in-memory device ID directly, while the other calls go through
		// getDeviceID(context) and so prefer the saved one.
		values.add(new BasicNameValuePair(PARAM_DEVICEID, af_NotificationsManager.getDeviceID()));
		if (changedConfig != null) {
			values.add(new BasicNameValuePair(PARAM_CONFIG, changedConfig));
		}
		values.add(new BasicNameValuePair(PARAM_REFRESH, isRefresh ? "1" : "0"));
		values.add(new BasicNameValuePair(PARAM_LASTPOLL, String.valueOf(lastPoll)));
		String ret = postRequest(af_Config.APPBOOSTER_NOTIFICATIONS_URL, values);
		// postRequest returns "" on a timeout; mapping an empty reply to null makes a timeout look
		// like any other failure to the caller.
		return (ret == null || ret.length() == 0) ? null : ret;
	}

	/**
	 * Fills the [DID], [NID], [TYPE] and [SDKTOKEN] tags of a url
	 *
	 * @param nid notification ID, null for none
	 * @return the url with the tags replaced, null if url is null
	 */
	public static String tweakUrl(Context context, String url, Integer nid, int type) {
		if (url == null) {
			return null;
		}
		// Every occurrence of each tag is replaced, and a null value becomes an empty string. With
		// nid null, for example, the NID tag simply disappears from the URL.
		return url.replace(af_Config.URL_CUSTOM_TAG_DID, valueOrEmpty(getDeviceID(context)))
				.replace(af_Config.URL_CUSTOM_TAG_NID, valueOrEmpty(nid))
				.replace(af_Config.URL_CUSTOM_TAG_TYPE, String.valueOf(type))
				.replace(af_Config.URL_CUSTOM_TAG_TOKEN, valueOrEmpty(af_NotificationsManager.sSDKToken));
	}

	private static String valueOrEmpty(Object value) {
		return value == null ? "" : value.toString();
	}

	/**
	 * Requests a click url and follows its redirects.
	 *
	 * @return the final url, which may be a non-http one (e.g. market://), or null on error
	 */
	public static String doGetAppsClick(Context context, String url) {
		String curUrl = url;
		try {
			for (int i = 0; i < MAX_REDIRECTS; i++) {
				HttpURLConnection conn = open(curUrl);
				// Redirects are followed by hand, so the Location of each hop is seen, including
				// targets that are not HTTP, which must be returned rather than opened.
				conn.setInstanceFollowRedirects(false);
				try {
					int code = conn.getResponseCode();
					String location = conn.getHeaderField("Location");
					// Any code outside 300–399, or a 3xx without a Location, ends the walk at the
					// current URL. A 200 returns curUrl, while a 302 with a Location moves on.
					if (code < 300 || code >= 400 || location == null) {
						return curUrl;
					}
					// absolute Location (any scheme, e.g. market://) as is, else relative to the current url
					curUrl = Uri.parse(location).getScheme() != null ? location : new URL(new URL(curUrl), location).toString();
				} finally {
					conn.disconnect();
				}
				// A target that is not HTTP, such as a store link, is returned here without ever
				// being opened.
				if (!curUrl.startsWith("http:") && !curUrl.startsWith("https:")) {
					return curUrl;
				}
			}
			return curUrl;
		} catch (Exception e) {
			// A failure on any hop, including a Location that cannot be parsed, gives null rather
			// than the last good URL.
			af_Log.e(TAG, "click on " + url + " failed: " + e);
			return null;
		}
	}

	/**
	 * Registers the GCM registration ID of the device, or "unset" to unregister it
	 *
	 * @return the reply, "ACK" on success, or null on error
	 */
	public static String sendPushToken(String sdkToken, Context context, String regId) {
		List<NameValuePair> values = new ArrayList<NameValuePair>();
		values.add(new BasicNameValuePair(PARAM_TOKEN, sdkToken));
		values.add(new BasicNameValuePair(PARAM_DEVICEID, getDeviceID(context)));
		values.add(new BasicNameValuePair(PARAM_REGID, regId));
		// The reply is passed on as it is, so callers compare it with "ACK"; a timeout gives ""
		// here, not null.
		return postRequest(af_Config.APPBOOSTER_PUSHREGISTRATION_URL, values);
	}

	private static HttpURLConnection open(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(HTTP_TIMEOUT_MILLISECS);
		// Exceeding either limit throws SocketTimeoutException, which postRequest returns as ""
		// and getRequest as null.
		conn.setReadTimeout(HTTP_TIMEOUT_MILLISECS);
		return conn;
	}

	/**
	 * @return the body of a 2xx reply, else null
	 */
	private static String readReply(HttpURLConnection conn) throws IOException {
		// getResponseCode sends the request if it has not been sent yet. Only 200–299 pass: 204
		// passes with an empty body, while 304 returns null.
		if (conn.getResponseCode() / 100 != 2) {
			af_Log.e(TAG, conn.getRequestMethod() + " " + conn.getURL() + " answered " + conn.getResponseCode());
			return null;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		InputStream in = conn.getInputStream();
		byte[] buf = new byte[4096];
		// The whole body is collected in 4 KiB chunks before decoding, so a multi-byte character
		// split across two chunks still decodes correctly.
		for (int n; (n = in.read(buf)) != -1; ) {
			out.write(buf, 0, n);
		}
		return out.toString(af_Config.DEFAULT_ENCODING);
	}

	/**
	 * Form-encoded (UTF-8) POST
	 *
	 * @return the body of a 2xx reply, "" on connect timeout, null on other errors
	 */
	public static String postRequest(String url, List<NameValuePair> nameValuePairs) {
		// HttpURLConnection, not Apache's client: it also reaches the HTTPS API (token).
		HttpURLConnection conn = null;
		try {
			conn = open(url);
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			// With setDoOutput true, writing the body makes the request a POST.
			new UrlEncodedFormEntity(nameValuePairs, af_Config.DEFAULT_ENCODING).writeTo(conn.getOutputStream());
			return readReply(conn);
		} catch (UnknownHostException e) {
			af_Log.e(TAG, "UnknownHostException: " + e);
			return null;
		} catch (SocketTimeoutException e) {
			af_Log.e(TAG, "Http connection timed out after " + HTTP_TIMEOUT_MILLISECS / 1000 + " seconds", e);
			// The empty string tells a timeout apart from other failures. getNotifications folds
			// it into null, and SendDeviceDataAsyncTask counts it as a server error.
			return "";
		} catch (IOException e) {
			af_Log.e(TAG, "IO error: " + e);
			return null;
		} finally {
			if (conn != null) {
				// Runs whether the reply was read or an exception escaped, releasing the
				// connection in both cases.
				conn.disconnect();
			}
		}
	}

	/**
	 * @return the body of a 2xx reply, null on error
	 */
	public static String getRequest(String url) {
		HttpURLConnection conn = null;
		try {
			// The URL must already carry its query; SendDeviceDataAsyncTask builds it with
			// URLEncodedUtils.
			conn = open(url);
			return readReply(conn);
		} catch (IOException e) {
			af_Log.e(TAG, "GET " + url + " failed: " + e);
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * Sends the device data. execute(url, deviceID, sdkToken, sdkVersion,
	 * payload, maxRetriesOnServerError, maxTriesOnSrvrResendMsg,
	 * sleepMSecToNextResend). "ACK" is success; "RESEND" asks for the data
	 * again; any other reply or none is a server error. On success the payload
	 * is saved (so it is not sent again) and notifications get enabled.
	 */
	public static class SendDeviceDataAsyncTask extends AsyncTask<String, Void, Void> {

		private final Context mContext;
		/**
		 * Chooses between POST with a form body and GET with the same pairs form-encoded into the
		 * query string.
		 */
		private final boolean mIsPost;

		public SendDeviceDataAsyncTask(Context context, boolean isPost) {
			mContext = context;
			mIsPost = isPost;
		}

		@Override
		protected Void doInBackground(String... params) {
			String url = params[0];
			String payload = params[4];
			// Parsed before any request, so a non-numeric argument throws NumberFormatException
			// out of doInBackground.
			int maxRetriesOnServerError = Integer.parseInt(params[5]);
			int maxTriesOnSrvrResendMsg = Integer.parseInt(params[6]);
			long sleepMSecToNextResend = Long.parseLong(params[7]);

			List<NameValuePair> values = new ArrayList<NameValuePair>();
			values.add(new BasicNameValuePair(PARAM_TOKEN, params[2]));
			values.add(new BasicNameValuePair(PARAM_DEVICEID, params[1]));
			values.add(new BasicNameValuePair(PARAM_SDKVERSION, params[3]));
			values.add(new BasicNameValuePair(PARAM_PAYLOAD, payload));

			// Server errors and resend requests have separate budgets. With 2 server errors and 3
			// resends allowed, the third error or the fourth RESEND ends the task, so there are at
			// most 2 + 3 + 1 = 6 requests.
			int serverErrors = 0;
			int resends = 0;
			try {
				while (true) {
					// A null reply (network failure) or "" (timeout) is neither ACK nor RESEND, so
					// it counts against the server-error budget.
					String ret = mIsPost ? postRequest(url, values)
							: getRequest(url + "?" + URLEncodedUtils.format(values, af_Config.DEFAULT_ENCODING));
					if (REPLY_ACK.equals(ret)) {
						break;
					}
					if (REPLY_RESEND.equals(ret)) {
						if (++resends > maxTriesOnSrvrResendMsg) {
							af_Log.e(TAG, "device data not sent: server still asks to resend");
							return null;
						}
					} else if (++serverErrors > maxRetriesOnServerError) {
						af_Log.e(TAG, "device data not sent, last reply: " + ret);
						return null;
					}
					// The same pause follows a RESEND and a server error alike; an interrupt
					// during it ends the task without saving anything.
					Thread.sleep(sleepMSecToNextResend);
				}
			} catch (InterruptedException e) {
				return null;
			}

			af_Log.d(TAG, "device data sent");
			// Reached only after an ACK; every return above skips both saving the payload and
			// enabling notifications.
			af_DeviceConfiguration.saveConfig(mContext, af_NotificationsManager.SHAREDPREFS_KEYNAME_DEVICEDATA, payload);
			af_NotificationsManager instance = af_NotificationsManager.getInstance();
			if (instance != null) {
				instance.enableNotificationsAsyncTask();
			}
			return null;
		}
	}

	/**
	 * Sends the "displayed" events of the wall's rows. execute(af_Printables,
	 * String sdkToken). The events are cleared when the server replies "ACK".
	 */
	public static class sendEventsAsyncTask extends AsyncTask<Object, Void, Void> {

		private final Context mContext;

		public sendEventsAsyncTask(Context context) {
			mContext = context;
		}

		@Override
		protected Void doInBackground(Object... params) {
			af_Printables printables = (af_Printables) params[0];
			// getEvents returns a snapshot copy, so rows displayed while this request runs stay in
			// af_Printables for the next send.
			Map<Integer, String> events = printables.getEvents();
			if (events.isEmpty()) {
				return null;
			}
			JSONArray jsonEvents = new JSONArray();
			try {
				for (Map.Entry<Integer, String> event : events.entrySet()) {
					JSONObject jsonEvent = new JSONObject();
					// Each entry becomes {"id": notification ID, "e": event code}, in insertion
					// order since the copy is a LinkedHashMap.
					jsonEvent.put("id", event.getKey());
					jsonEvent.put("e", event.getValue());
					jsonEvents.put(jsonEvent);
				}
			} catch (JSONException e) {
				af_Log.e(TAG, "exception packaging events: " + e);
				return null;
			}
			List<NameValuePair> values = new ArrayList<NameValuePair>();
			values.add(new BasicNameValuePair(PARAM_TOKEN, (String) params[1]));
			values.add(new BasicNameValuePair(PARAM_DEVICEID, getDeviceID(mContext)));
			values.add(new BasicNameValuePair(PARAM_EVENTS, jsonEvents.toString()));
			String ret = postRequest(af_Config.APPBOOSTER_ADEVENTS_URL, values);
			if (REPLY_ACK.equals(ret)) {
				// Removes exactly the IDs in the snapshot, so an event added meanwhile for a new
				// ID survives. Any reply other than ACK keeps all of them for the next run.
				printables.remove(events.keySet());
				af_Log.d(TAG, "events sent");
			} else {
				af_Log.e(TAG, "events not sent, reply: " + ret);
			}
			return null;
		}
	}
}
