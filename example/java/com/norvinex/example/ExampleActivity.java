package com.norvinex.example;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norvinex.appbooster.jar.af_NotificationsManager;

/**
 * The host app's part: an activity that sets up the SDK and uses it. Engagement: init with the
 * SDK token, start/resume/pause with the activity, a button with the unread badge that opens the
 * notifications wall, and the app's own data, filter and in-app action for the notifications.
 */
public class ExampleActivity extends Activity {

	public static final String SDK_TOKEN = "example-sdk-token";

	private TextView mStatus;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("Norvinex SDK example");
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		mStatus = new TextView(this);
		mStatus.setText("Coins: 0");
		layout.addView(mStatus);

		// engagement: notifications
		af_NotificationsManager.init(getApplicationContext(), SDK_TOKEN);
		af_NotificationsManager notifs = af_NotificationsManager.getInstance();
		notifs.addCustomData("player", "Alex").addCustomFilter("level", 12).addInAppAction("bonus", this, "grantCoins");
		Button open = new Button(this);
		open.setText("Notifications");
		Drawable badge = notifs.getDrawableCount(48, 0xffd03030);
		badge.setBounds(0, 0, 48, 48);
		open.setCompoundDrawables(null, null, badge, null);
		open.setOnClickListener(v -> openNotifications());
		layout.addView(open);

		setContentView(layout);
	}

	@Override
	protected void onStart() {
		super.onStart();
		af_NotificationsManager.start(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		af_NotificationsManager.resume(this);
	}

	@Override
	protected void onPause() {
		af_NotificationsManager.pause();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		af_NotificationsManager.destroy(this);
		super.onDestroy();
	}

	public void openNotifications() {
		af_NotificationsManager.getInstance().show(this, false);
	}

	/** In-app action "bonus" of a notification */
	public void grantCoins(String coins) {
		mStatus.setText("Coins: " + coins);
	}
}
