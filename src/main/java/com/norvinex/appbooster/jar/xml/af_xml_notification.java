/*
 * Builds one notifications list row in code from an af_Notification. It reads the read, iconurl,
 * content, sponsored and goOut fields only at construction, to pick colours and typeface and to
 * show or hide parts. The row does not update if the notification changes later. Its child views
 * are public final fields so the caller can fill in the title, content, label and icon.
 */
package com.norvinex.appbooster.jar.xml;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norvinex.appbooster.jar.tools.af_Notification;

/**
 * One row of the notifications list: big icon at the left, then title, content and the
 * sponsored (or "more") label. Unread rows are white with a bold title, read rows grey.
 */
public class af_xml_notification extends LinearLayout {

	public final ImageView iv_icon;
	public final TextView tv_title;
	public final TextView tv_content;
	public final TextView tv_sponsored;

	public af_xml_notification(Context context, af_Notification n) {
		super(context);
		float density = context.getResources().getDisplayMetrics().density;
		int pad = (int) (8 * density + 0.5f);

		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		setPadding(pad, pad, pad, pad);
		setMinimumHeight((int) (64 * density + 0.5f));

		StateListDrawable bg = new StateListDrawable();
		bg.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(0xffd6e4f5));
		// The pressed entry must come before the empty default, which matches every state. Read
		// rows get a grey resting background, unread ones white.
		bg.addState(new int[] {}, new ColorDrawable(n.read ? 0xffefefef : 0xffffffff));
		setBackground(bg);

		iv_icon = new ImageView(context);
		iv_icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
		int iconSize = (int) (48 * density + 0.5f);
		LayoutParams iconLp = new LayoutParams(iconSize, iconSize);
		iconLp.rightMargin = pad;
		// Without an icon URL the icon is GONE, so it takes no space and the text column starts at
		// the left padding.
		iv_icon.setVisibility(n.iconurl == null ? GONE : VISIBLE);
		addView(iv_icon, iconLp);

		LinearLayout texts = new LinearLayout(context);
		texts.setOrientation(VERTICAL);
		// Width 0 with weight 1 makes the text column take all the width the icon leaves.
		addView(texts, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

		tv_title = new TextView(context);
		tv_title.setTextSize(16);
		tv_title.setTextColor(n.read ? 0xff888888 : 0xff222222);
		// Read state shows in three ways at once: a lighter colour, a normal typeface and the grey
		// background.
		tv_title.setTypeface(n.read ? Typeface.DEFAULT : Typeface.DEFAULT_BOLD);
		tv_title.setGravity(Gravity.CENTER_VERTICAL);
		tv_title.setCompoundDrawablePadding((int) (6 * density + 0.5f));
		texts.addView(tv_title, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		tv_content = new TextView(context);
		tv_content.setTextSize(14);
		tv_content.setTextColor(n.read ? 0xff999999 : 0xff444444);
		tv_content.setMaxLines(3);
		tv_content.setEllipsize(TextUtils.TruncateAt.END);
		// TextUtils.isEmpty is true for null and for "", so either hides the content line.
		tv_content.setVisibility(TextUtils.isEmpty(n.content) ? GONE : VISIBLE);
		texts.addView(tv_content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		tv_sponsored = new TextView(context);
		tv_sponsored.setTextSize(12);
		tv_sponsored.setTextColor(n.read ? 0xff999999 : 0xff2f6eb5);
		tv_sponsored.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
		tv_sponsored.setCompoundDrawablePadding((int) (4 * density + 0.5f));
		// The label shows if either sponsored or goOut is set, and is hidden only when both are
		// false.
		tv_sponsored.setVisibility(n.sponsored || n.goOut ? VISIBLE : GONE);
		texts.addView(tv_sponsored, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}
}
