/*
 * A list adapter for notifications on the wall. getView builds a row for each notification,
 * records it in the printables with a code that depends on its read state, starts icon loading,
 * and sends clicks to onNotificationClick. onNotificationClick records a click event for non-test
 * notifications and marks them read. It maps the action string to a numeric type, rewrites the
 * URL, and dispatches by type. It may fetch a URL in the background and open it, switch the parent
 * wall to a web view or feedback form, open an ACTION_VIEW intent, refresh the list, or run an
 * in-app action, and then asks the manager to update its count.
 */
package com.norvinex.appbooster.jar;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.norvinex.appbooster.jar.tools.af_ImageLoader;
import com.norvinex.appbooster.jar.tools.af_Lang;
import com.norvinex.appbooster.jar.tools.af_Network;
import com.norvinex.appbooster.jar.tools.af_Notification;
import com.norvinex.appbooster.jar.tools.af_Printables;
import com.norvinex.appbooster.jar.tools.af_db;
import com.norvinex.appbooster.jar.xml.af_xml_notification;

import java.util.List;

public final class af_NotificationAdapter extends BaseAdapter {

	private final static String TAG = "af_NotificationAdapter";
	private Context mContext;
	private final List<af_Notification> mNotifications;
	private af_NotificationsWall mParent;
	private af_InAppActionManager mInAppAction;
	
	private final af_Printables mPrintables;

	public af_NotificationAdapter(Context c, List<af_Notification> ns, af_InAppActionManager inAppAction) {
		mContext = c;
		mNotifications = ns;
		mInAppAction = inAppAction;
		mPrintables = new af_Printables();
	}
	
	public void setContext(Context c) {
		mContext = c;
	}
	
	public void setParent(af_NotificationsWall parent) {
		mParent = parent;
	}

	public int getCount() {
		return mNotifications == null ? 0 : mNotifications.size();
	}

	public Object getItem(int position) {
		return mNotifications == null ? null : mNotifications.get(position);
	}

	public long getItemId(int position) {
		return position;
	}
	
	public af_Printables getPrintables() {
		return mPrintables;
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		final af_Notification notif = (af_Notification) getItem(position);

		af_xml_notification notifView = new af_xml_notification(mContext, notif);

		// Every call to getView adds an entry for the notification, with one code for read rows
		// and another for unread rows.
		mPrintables.add(notif.id, notif.read ? "14" : "3");

		if (notif.iconurl != null) {
			af_ImageLoader.start(notif.iconurl, notifView.iv_icon, false, notif.read);
		} else if (notif.smalliconurl != null) {
			// Converts 20 dp to pixels, rounding to the nearest pixel: at density 2.0 this gives
			// 40.5, which truncates to 40 px.
			af_ImageLoader.start((int)(20 * mContext.getResources().getDisplayMetrics().density + 0.5f), notif.smalliconurl, notifView.tv_title, 0, notif.read);
		}

		if (notif.sponsored) {
			notifView.tv_sponsored.setText(notif.sponsoredLabel);
		} else if (notif.goOut) {
			// Converts 14 dp in the same way: at density 1.5 this gives 21.5, which truncates to
			// 21 px.
			af_ImageLoader.start((int)(14 * mContext.getResources().getDisplayMetrics().density + 0.5f), notif.moreImage, notifView.tv_sponsored, 2, notif.read);
			notifView.tv_sponsored.setText(notif.moreLabel);
		}

		notifView.tv_title.setText(notif.title);
		notifView.tv_content.setText(notif.content);

		notifView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onNotificationClick(notif);
			}
		});

		return notifView;
	}
	
	/**
	 * Posts a message whose data holds action = "close", so the work runs on the handler's thread
	 * and not on the caller's thread.
	 */
	public final class JavaScriptInterface {				
		private Handler mHandler;
		JavaScriptInterface(Handler h) {
			mHandler = h;
		}
		public void close() {
			Message msg = mHandler.obtainMessage();
			Bundle b = new Bundle();
			b.putString("action", "close");
			msg.setData(b);
			mHandler.sendMessage(msg);
		}
	}
	
	/**
	 * onPreExecute shows a cancelable progress dialog. If showing it fails, mDialog stays null and
	 * doInBackground skips the network call. onPostExecute opens the URL only while the dialog is
	 * still showing, so cancelling the dialog discards the result.
	 */
	private final class doClickAsyncTask extends AsyncTask<String, Void, String> {
		
		private final static String TAG = "doClickAsyncTask";
		private ProgressDialog mDialog = null;
		
		protected void onPreExecute() {
			try {
				mDialog = ProgressDialog.show(mContext, "", af_Lang.getInstance(mContext).getLocalizedString("LOADING"), true);
				mDialog.setCancelable(true);
			} catch (Exception e) {
				Log.e(TAG, "", e);
			}
		}
		
		protected String doInBackground(String... request) {
			if (mDialog == null)
				return null;
			return af_Network.doGetAppsClick(mContext, request[0]);
		}
        
		protected void onPostExecute(String url) {
			if (url == null && mDialog != null) {
				mDialog.dismiss();
			}
			if (url != null && mDialog != null && mDialog.isShowing()) {
				mDialog.dismiss();
				Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mContext.startActivity(myIntent);
				notifyDataSetChanged();
			}
		}
	}
	
	public void onNotificationClick(af_Notification n) {
		
		if (!n.test) {
			// !n.read is evaluated before read is set to true, so the event records whether the
			// notification was unread before this click.
			new af_db.SetEventTask().execute(mContext, n, "1", !n.read);
			n.read = true;
		}
		
		if (n.action != null) {
			// precedence to action over type
			if (n.action.equals("url")) {
				n.type = 3;
			} else if (n.action.equals("webview")) {
				n.type = 2;
			} else if (n.action.equals("getapps")) {
				n.type = 1;
			}
		}
		
		// Runs after the action has fixed the type, because tweakUrl receives the final type.
		n.url = af_Network.tweakUrl(mContext, n.url, n.id, n.type);
		
		switch (n.type) {
			case 1: // getapps
			case 4:
			case 6:
			case 7:
				new doClickAsyncTask().execute(n.url);
			break;
			case 2: // webview
			case 5:
			case 9:
				if (n.url != null) {
					if (mParent == null) {
						Log.w(TAG, "mParent is null");
						break;
					}
					mParent.swich(af_NotificationsWall.MODE.WEBVIEW, n.url, n.title);
				}
			break;
			case 3: // external url
				if (n.url == null) {
					break;
				}
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(n.url));
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mContext.startActivity(i);
				this.notifyDataSetChanged();
			break;
			case 8: // feedback
				if (mParent != null) {
					mParent.swich(af_NotificationsWall.MODE.FEEDBACK, af_Network.tweakUrl(mContext, "http://sdk.feedback.example/ws/sdk/generic/v1/feedback/feedbackForm.php?t=[SDKTOKEN]&did=[DID]", null, 0),
							af_Lang.getInstance(mContext).getLocalizedString("SENDFEEDBACK"));
				}
			break;
			case 10: // just refresh the list
				this.notifyDataSetChanged();
			break;
			case 11: // in-app action trigger
				mInAppAction.launchInAppAction(n.inAppActionTrigger, n.inAppActionArg);
				this.notifyDataSetChanged();
			break;
		}
		
		// Passes false only when the final type is 2.
		af_NotificationsManager.getInstance().updateUICount(n.type != 2);
	}
}
