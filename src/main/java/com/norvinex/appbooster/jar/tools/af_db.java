/*
 * An SQLite store behind a process-wide singleton, with two tables. The notifications table is
 * keyed by server id; the events table is a queue of interactions ordered by autoincrement row id.
 * Poll replies arrive through saveNotification, which updates content but keeps the local read
 * state and print counters. The wall reads notifications through getNotifications and writes
 * counters back through updateBatch. SetEventTask records an event, marks a clicked notification
 * read, then sends the queue to the server row by row, deleting each row only after an "ACK".
 */
package com.norvinex.appbooster.jar.tools;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;

import com.norvinex.appbooster.jar.af_Config;
import com.norvinex.appbooster.jar.af_CustomFilterManager;
import com.norvinex.appbooster.jar.af_Log;
import com.norvinex.appbooster.jar.af_NotificationsManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Local store of the notifications received (with their read state and print counters) and of the
 * interaction events not yet acknowledged by the server.
 */
public final class af_db extends SQLiteOpenHelper {

	private static final String TAG = "af_db";

	private static final String DB_NAME = "af_notifications.db";
	/**
	 * Raising this number calls onUpgrade, which leaves the tables as they are.
	 */
	private static final int DB_VERSION = 1;

	private static final String TABLE_NOTIFS = "notifications";
	private static final String COL_ID = "id";
	private static final String COL_TITLE = "title";
	private static final String COL_CONTENT = "content";
	private static final String COL_URL = "url";
	private static final String COL_READ = "read";
	private static final String COL_COUNT = "count";
	private static final String COL_TYPE = "type";
	private static final String COL_APPVERSION = "appversion";
	private static final String COL_RELEASE_DATE = "release_date";
	private static final String COL_EXPIRATION_DATE = "expiration_date";
	private static final String COL_MAXREPEATCOUNT = "maxrepeatcount";
	private static final String COL_PRINTCOUNT = "printcount";
	private static final String COL_REPEATINTERVAL = "repeatinterval";
	private static final String COL_LASTPRINTED = "lastprinted";
	private static final String COL_FILTERS = "filters";
	private static final String COL_ICONURL = "iconurl";
	private static final String COL_SMALLICONURL = "smalliconurl";
	private static final String COL_SPONSORED = "sponsored";
	private static final String COL_SPONSOREDLABEL = "sponsoredlabel";
	private static final String COL_GOOUT = "goout";
	private static final String COL_MOREIMAGE = "moreimage";
	private static final String COL_MORELABEL = "morelabel";
	private static final String COL_TEST = "test";
	private static final String COL_ACTION = "action";
	private static final String COL_INAPPACTIONTRIGGER = "inappactiontrigger";
	private static final String COL_INAPPACTIONARG = "inappactionarg";

	private static final String TABLE_EVENTS = "events";
	private static final String COL_EVENT_ROWID = "_id";
	private static final String COL_EVENT_CODE = "code";
	private static final String COL_EVENT_NID = "nid";
	private static final String COL_EVENT_WASUNREAD = "wasunread";
	private static final String COL_EVENT_TIME = "time";

	/**
	 * Only this event code marks the notification read in SetEventTask.
	 */
	private static final String EVENT_CLICK = "1";
	private static final String ACK = "ACK";

	private static af_db sThis = null;

	private af_db(Context appContext) {
		super(appContext, DB_NAME, null, DB_VERSION);
	}

	/**
	 * One helper for the whole process, built from the application context, so every task shares
	 * the same database.
	 */
	public static synchronized af_db getDBSync(Context context) {
		if (sThis == null) {
			sThis = new af_db(context.getApplicationContext());
		}
		return sThis;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The server id is the primary key, so saveNotification can look a notification up and
		// update it in place. Booleans are stored as 0/1 integers; appversion and expiration_date
		// are the only nullable numbers.
		db.execSQL("CREATE TABLE " + TABLE_NOTIFS + " ("
				+ COL_ID + " INTEGER PRIMARY KEY, "
				+ COL_TITLE + " TEXT, "
				+ COL_CONTENT + " TEXT, "
				+ COL_URL + " TEXT, "
				+ COL_READ + " INTEGER NOT NULL, "
				+ COL_COUNT + " INTEGER NOT NULL, "
				+ COL_TYPE + " INTEGER NOT NULL, "
				+ COL_APPVERSION + " INTEGER, "
				+ COL_RELEASE_DATE + " INTEGER NOT NULL, "
				+ COL_EXPIRATION_DATE + " INTEGER, "
				+ COL_MAXREPEATCOUNT + " INTEGER NOT NULL, "
				+ COL_PRINTCOUNT + " INTEGER NOT NULL, "
				+ COL_REPEATINTERVAL + " INTEGER NOT NULL, "
				+ COL_LASTPRINTED + " INTEGER NOT NULL, "
				+ COL_FILTERS + " TEXT, "
				+ COL_ICONURL + " TEXT, "
				+ COL_SMALLICONURL + " TEXT, "
				+ COL_SPONSORED + " INTEGER NOT NULL, "
				+ COL_SPONSOREDLABEL + " TEXT, "
				+ COL_GOOUT + " INTEGER NOT NULL, "
				+ COL_MOREIMAGE + " TEXT, "
				+ COL_MORELABEL + " TEXT, "
				+ COL_TEST + " INTEGER NOT NULL, "
				+ COL_ACTION + " TEXT, "
				+ COL_INAPPACTIONTRIGGER + " TEXT, "
				+ COL_INAPPACTIONARG + " TEXT)");
		// Each event carries its own time in epoch seconds and may have no notification id; the
		// AUTOINCREMENT row ids give the send order.
		db.execSQL("CREATE TABLE " + TABLE_EVENTS + " ("
				+ COL_EVENT_ROWID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ COL_EVENT_CODE + " TEXT NOT NULL, "
				+ COL_EVENT_NID + " INTEGER, "
				+ COL_EVENT_WASUNREAD + " INTEGER NOT NULL, "
				+ COL_EVENT_TIME + " INTEGER NOT NULL)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// only one version of the schema so far
	}

	/**
	 * @param onlyUnread true to get only the notifications not read yet
	 * @return the stored notifications, most recent first
	 */
	public List<af_Notification> getNotifications(Context context, boolean onlyUnread) {
		List<af_Notification> notifs = new ArrayList<af_Notification>();
		// read = 0 is passed as a bound argument. Ordering by release date, then id, both
		// descending, gives the same order as af_Notification.compareTo.
		Cursor cur = getReadableDatabase().query(TABLE_NOTIFS, null,
				onlyUnread ? COL_READ + " = ?" : null, onlyUnread ? new String[] { "0" } : null,
				null, null, COL_RELEASE_DATE + " DESC, " + COL_ID + " DESC");
		try {
			while (cur.moveToNext()) {
				notifs.add(readNotification(cur));
			}
		} finally {
			// Closed in finally, so an exception in readNotification still releases the cursor.
			cur.close();
		}
		return notifs;
	}

	/**
	 * @return the stored notification with that id, or null
	 */
	public af_Notification getNotificationById(Context context, int afid) {
		Cursor cur = getReadableDatabase().query(TABLE_NOTIFS, null, COL_ID + " = ?",
				new String[] { String.valueOf(afid) }, null, null, null);
		try {
			// id is the primary key, so at most one row can match.
			return cur.moveToFirst() ? readNotification(cur) : null;
		} finally {
			cur.close();
		}
	}

	/**
	 * Writes back the print counters of the notifications.
	 */
	public void updateBatch(af_ArrayList notifs) {
		SQLiteDatabase db = getWritableDatabase();
		// The whole batch is one transaction: all updates commit together, and an exception before
		// setTransactionSuccessful rolls all of them back.
		db.beginTransaction();
		try {
			// One ContentValues is reused, and each pass overwrites both keys. A notification that
			// is not stored matches no row and is skipped silently.
			ContentValues values = new ContentValues();
			for (af_Notification n : notifs) {
				values.put(COL_PRINTCOUNT, n.printCount);
				values.put(COL_LASTPRINTED, n.lastPrinted);
				db.update(TABLE_NOTIFS, values, COL_ID + " = ?", new String[] { String.valueOf(n.id) });
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Stores a notification received from the server. If it is already stored, its content is
	 * updated and n takes the stored read state and print counters.
	 *
	 * @param filtersJSON the notification's "filters" array as JSON text, or null
	 */
	void saveNotification(af_Notification n, String filtersJSON) {
		SQLiteDatabase db = getWritableDatabase();
		String[] idArg = new String[] { String.valueOf(n.id) };
		// Only server content goes here; read, printcount and lastprinted are left out so an
		// update never resets local state.
		ContentValues values = new ContentValues();
		values.put(COL_TITLE, n.title);
		values.put(COL_CONTENT, n.content);
		values.put(COL_URL, n.url);
		values.put(COL_COUNT, n.count);
		values.put(COL_TYPE, n.type);
		values.put(COL_APPVERSION, n.appVersion);
		values.put(COL_RELEASE_DATE, n.release_date);
		values.put(COL_EXPIRATION_DATE, n.expiration_date);
		values.put(COL_MAXREPEATCOUNT, n.maxRepeatCount);
		values.put(COL_REPEATINTERVAL, n.repeatInterval);
		values.put(COL_FILTERS, filtersJSON);
		values.put(COL_ICONURL, n.iconurl);
		values.put(COL_SMALLICONURL, n.smalliconurl);
		values.put(COL_SPONSORED, n.sponsored ? 1 : 0);
		values.put(COL_SPONSOREDLABEL, n.sponsoredLabel);
		values.put(COL_GOOUT, n.goOut ? 1 : 0);
		values.put(COL_MOREIMAGE, n.moreImage);
		values.put(COL_MORELABEL, n.moreLabel);
		values.put(COL_TEST, n.test ? 1 : 0);
		values.put(COL_ACTION, n.action);
		values.put(COL_INAPPACTIONTRIGGER, n.inAppActionTrigger);
		values.put(COL_INAPPACTIONARG, n.inAppActionArg);

		// Reads the local state first so it can be copied into n. When the id is new, the row is
		// inserted with n's own values instead, which are false and 0 for a freshly parsed
		// notification.
		Cursor cur = db.query(TABLE_NOTIFS, new String[] { COL_READ, COL_PRINTCOUNT, COL_LASTPRINTED },
				COL_ID + " = ?", idArg, null, null, null);
		try {
			if (cur.moveToFirst()) {
				n.read = cur.getInt(0) != 0;
				n.printCount = cur.getInt(1);
				n.lastPrinted = cur.getLong(2);
				db.update(TABLE_NOTIFS, values, COL_ID + " = ?", idArg);
			} else {
				// These columns are NOT NULL, so they are set on insert, and only there, keeping
				// the update path away from local state.
				values.put(COL_ID, n.id);
				values.put(COL_READ, n.read ? 1 : 0);
				values.put(COL_PRINTCOUNT, n.printCount);
				values.put(COL_LASTPRINTED, n.lastPrinted);
				db.insert(TABLE_NOTIFS, null, values);
			}
		} finally {
			cur.close();
		}
	}

	private af_Notification readNotification(Cursor cur) {
		af_Notification n = new af_Notification();
		// getColumnIndexOrThrow throws if a column is absent, so every query feeding this method
		// selects all columns, as both callers do with a null projection.
		n.id = cur.getInt(cur.getColumnIndexOrThrow(COL_ID));
		n.title = cur.getString(cur.getColumnIndexOrThrow(COL_TITLE));
		n.content = cur.getString(cur.getColumnIndexOrThrow(COL_CONTENT));
		n.url = cur.getString(cur.getColumnIndexOrThrow(COL_URL));
		n.read = cur.getInt(cur.getColumnIndexOrThrow(COL_READ)) != 0;
		n.count = cur.getInt(cur.getColumnIndexOrThrow(COL_COUNT));
		n.type = cur.getInt(cur.getColumnIndexOrThrow(COL_TYPE));
		// Goes through getNullableLong, so a NULL in the column stays null instead of being read
		// as a number.
		n.appVersion = getNullableLong(cur, COL_APPVERSION);
		n.release_date = cur.getLong(cur.getColumnIndexOrThrow(COL_RELEASE_DATE));
		n.expiration_date = getNullableLong(cur, COL_EXPIRATION_DATE);
		n.maxRepeatCount = cur.getInt(cur.getColumnIndexOrThrow(COL_MAXREPEATCOUNT));
		n.printCount = cur.getInt(cur.getColumnIndexOrThrow(COL_PRINTCOUNT));
		n.repeatInterval = cur.getLong(cur.getColumnIndexOrThrow(COL_REPEATINTERVAL));
		n.lastPrinted = cur.getLong(cur.getColumnIndexOrThrow(COL_LASTPRINTED));
		n.iconurl = cur.getString(cur.getColumnIndexOrThrow(COL_ICONURL));
		n.smalliconurl = cur.getString(cur.getColumnIndexOrThrow(COL_SMALLICONURL));
		n.sponsored = cur.getInt(cur.getColumnIndexOrThrow(COL_SPONSORED)) != 0;
		n.sponsoredLabel = cur.getString(cur.getColumnIndexOrThrow(COL_SPONSOREDLABEL));
		n.goOut = cur.getInt(cur.getColumnIndexOrThrow(COL_GOOUT)) != 0;
		n.moreImage = cur.getString(cur.getColumnIndexOrThrow(COL_MOREIMAGE));
		n.moreLabel = cur.getString(cur.getColumnIndexOrThrow(COL_MORELABEL));
		n.test = cur.getInt(cur.getColumnIndexOrThrow(COL_TEST)) != 0;
		n.action = cur.getString(cur.getColumnIndexOrThrow(COL_ACTION));
		n.inAppActionTrigger = cur.getString(cur.getColumnIndexOrThrow(COL_INAPPACTIONTRIGGER));
		n.inAppActionArg = cur.getString(cur.getColumnIndexOrThrow(COL_INAPPACTIONARG));

		String filters = cur.getString(cur.getColumnIndexOrThrow(COL_FILTERS));
		if (filters != null) {
			try {
				// Wraps the stored array under the "filters" key, giving getFiltersFromJSON the
				// same shape as a notification object. An unreadable value leaves n.filters null.
				JSONObject container = new JSONObject();
				container.put(COL_FILTERS, new JSONArray(filters));
				n.filters = af_CustomFilterManager.getInstance().getFiltersFromJSON(container);
			} catch (JSONException e) {
				af_Log.e(TAG, "Stored filters of notification " + n.id + " unreadable: " + e.toString());
			}
		}
		return n;
	}

	private static Long getNullableLong(Cursor cur, String column) {
		int idx = cur.getColumnIndexOrThrow(column);
		return cur.isNull(idx) ? null : cur.getLong(idx);
	}

	/**
	 * Called only by SetEventTask on a click; an id that is not stored updates no row.
	 */
	private void markRead(int id) {
		ContentValues values = new ContentValues();
		values.put(COL_READ, 1);
		getWritableDatabase().update(TABLE_NOTIFS, values, COL_ID + " = ?", new String[] { String.valueOf(id) });
	}

	private void markAllRead() {
		ContentValues values = new ContentValues();
		values.put(COL_READ, 1);
		// The condition limits the write to unread rows; the end state is the same as updating
		// every row.
		getWritableDatabase().update(TABLE_NOTIFS, values, COL_READ + " = ?", new String[] { "0" });
	}

	private void addEvent(String code, Integer nid, boolean wasUnread) {
		ContentValues values = new ContentValues();
		values.put(COL_EVENT_CODE, code);
		values.put(COL_EVENT_NID, nid);
		values.put(COL_EVENT_WASUNREAD, wasUnread ? 1 : 0);
		// Stamped in epoch seconds when recorded, so the server learns when the event happened,
		// not when it was sent.
		values.put(COL_EVENT_TIME, System.currentTimeMillis() / 1000L);
		getWritableDatabase().insert(TABLE_EVENTS, null, values);
	}

	/**
	 * Sends the stored events, oldest first, one request each; an event is deleted once the server
	 * answers "ACK". Stops at the first failure, the rest waits for the next event.
	 */
	private void sendEvents(Context context) {
		String deviceID = af_Network.getDeviceID(context);
		Cursor cur = getReadableDatabase().query(TABLE_EVENTS, null, null, null, null, null,
				COL_EVENT_ROWID + " ASC");
		try {
			while (cur.moveToNext()) {
				long rowId = cur.getLong(cur.getColumnIndexOrThrow(COL_EVENT_ROWID));
				int nidIdx = cur.getColumnIndexOrThrow(COL_EVENT_NID);

				List<NameValuePair> values = new ArrayList<NameValuePair>();
				values.add(new BasicNameValuePair("token", af_NotificationsManager.sSDKToken));
				values.add(new BasicNameValuePair("did", deviceID));
				values.add(new BasicNameValuePair("code", cur.getString(cur.getColumnIndexOrThrow(COL_EVENT_CODE))));
				// An event without a notification id is sent with an empty nid.
				values.add(new BasicNameValuePair("nid", cur.isNull(nidIdx) ? "" : String.valueOf(cur.getInt(nidIdx))));
				values.add(new BasicNameValuePair("wasunread", String.valueOf(cur.getInt(cur.getColumnIndexOrThrow(COL_EVENT_WASUNREAD)))));
				values.add(new BasicNameValuePair("time", String.valueOf(cur.getLong(cur.getColumnIndexOrThrow(COL_EVENT_TIME)))));

				String ret = af_Network.postRequest(af_Config.APPBOOSTER_ADEVENTS_URL, values);
				// "" on a timeout and null on other errors both stop the loop, leaving this row
				// and later ones for the next SetEventTask.
				if (!ACK.equals(ret)) {
					af_Log.e(TAG, "events webservice responded: " + ret);
					break;
				}
				// Deleted by row id only after the ACK, so a stop between send and delete sends
				// the event again next time.
				getWritableDatabase().delete(TABLE_EVENTS, COL_EVENT_ROWID + " = ?", new String[] { String.valueOf(rowId) });
			}
		} finally {
			cur.close();
		}
	}

	/**
	 * execute(Context, af_Notification or null, String eventCode, Boolean wasUnread): stores the
	 * event (a click, code "1", also marks the notification read) and sends the pending events.
	 */
	public static class SetEventTask extends AsyncTask<Object, Void, Void> {

		public SetEventTask() {
		}

		@Override
		protected Void doInBackground(Object... params) {
			// RuntimeExceptions, including a ClassCastException from wrong argument types, are
			// logged instead of ending the background thread with an error.
			try {
				Context context = (Context) params[0];
				af_Notification n = (af_Notification) params[1];
				String code = (String) params[2];
				// Unboxing a null wasUnread throws NullPointerException, which is caught below.
				boolean wasUnread = (Boolean) params[3];

				af_db db = getDBSync(context);
				// The read mark comes before the event row; an event with no notification is
				// stored with a null nid.
				if (n != null && EVENT_CLICK.equals(code)) {
					db.markRead(n.id);
				}
				db.addEvent(code, n == null ? null : n.id, wasUnread);
				// Every new event triggers a send of the whole queue, so rows left by earlier
				// failures go out along with it.
				db.sendEvents(context);
			} catch (RuntimeException e) {
				af_Log.e(TAG, "exception storing or sending event: " + e.toString());
			}
			return null;
		}
	}

	/**
	 * execute(Context): marks every stored notification read.
	 */
	public static class setEventAllReadAsyncTask extends AsyncTask<Context, Void, Void> {

		@Override
		protected Void doInBackground(Context... params) {
			try {
				// Only the first Context argument is used.
				getDBSync(params[0]).markAllRead();
			} catch (RuntimeException e) {
				af_Log.e(TAG, "exception marking all read: " + e.toString());
			}
			return null;
		}
	}
}
