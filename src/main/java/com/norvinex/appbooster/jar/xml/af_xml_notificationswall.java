/*
 * Builds the whole notifications wall in code as a vertical layout. On top is a gradient bar
 * holding the title row with the logo and close button, then bvs with its two button rows. Below
 * it, vs fills the rest with the list and a web view that has a centred spinner. Child order
 * inside each ViewFlipper sets the index the caller switches to: 0 is the list and its buttons, 1
 * is the web page and back. Icons are requested through af_ImageLoader.start at 20 dp for the
 * buttons and 24 dp for the logo.
 */
package com.norvinex.appbooster.jar.xml;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.norvinex.appbooster.jar.af_Config;
import com.norvinex.appbooster.jar.tools.af_CustomGradient;
import com.norvinex.appbooster.jar.tools.af_ImageLoader;
import com.norvinex.appbooster.jar.tools.af_Lang;
import com.norvinex.appbooster.jar.views.af_gradientbutton;

/**
 * Content view of the notifications wall.
 * Top bar (gradient): logo and title with the close button, then bvs, the button sets
 * (0: mark all read and send feedback, 1: back from a web page).
 * Below, vs: 0 the notifications list, 1 the web view with its loading spinner.
 */
public class af_xml_notificationswall extends LinearLayout {

	private static final int DEFAULT_START_COLOR = 0xff2f6eb5;
	private static final int DEFAULT_END_COLOR = 0xff1d4b82;

	/** af_NotificationsWall forces a full close only for a click on the view with this id */
	public static final int ID_CLOSE = -1358954488;

	public final TextView tv_notifications;
	public final af_gradientbutton tv_clear;
	public final af_gradientbutton tv_close;
	public final af_gradientbutton tv_back;
	public final af_gradientbutton tv_send;
	public final ListView lv;
	public final WebView wv;
	public final ProgressBar pb;
	public final ViewFlipper vs;
	public final ViewFlipper bvs;

	public af_xml_notificationswall(Context context) {
		super(context);
		float density = context.getResources().getDisplayMetrics().density;
		int pad = (int) (6 * density + 0.5f);
		int iconSize = (int) (20 * density + 0.5f);
		af_Lang lang = af_Lang.getInstance(context);

		setOrientation(VERTICAL);
		setBackgroundColor(0xffffffff);

		// top bar
		LinearLayout bar = new LinearLayout(context);
		bar.setOrientation(VERTICAL);
		bar.setPadding(pad, pad, pad, pad);
		// The colour array from af_CustomGradient goes straight into the GradientDrawable, so
		// every colour it holds becomes a stop of the bar's gradient.
		bar.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
				af_CustomGradient.getInstance().getColors(DEFAULT_START_COLOR, DEFAULT_END_COLOR)));
		addView(bar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		LinearLayout titleRow = new LinearLayout(context);
		titleRow.setOrientation(HORIZONTAL);
		titleRow.setGravity(Gravity.CENTER_VERTICAL);
		bar.addView(titleRow, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		tv_notifications = new TextView(context);
		tv_notifications.setTextSize(18);
		tv_notifications.setTextColor(0xffffffff);
		tv_notifications.setTypeface(Typeface.DEFAULT_BOLD);
		tv_notifications.setSingleLine(true);
		tv_notifications.setEllipsize(TextUtils.TruncateAt.END);
		tv_notifications.setGravity(Gravity.CENTER_VERTICAL);
		tv_notifications.setCompoundDrawablePadding(pad);
		// Width 0 with weight 1 lets the title take the space left of the close button, and it is
		// ellipsized when too long.
		titleRow.addView(tv_notifications, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
		// The logo is requested for tv_notifications itself and not for a separate ImageView.
		// tv_notifications has compound drawable padding, so it appears beside the title text.
		af_ImageLoader.start((int) (24 * density + 0.5f), af_Config.IMG_LOGO, tv_notifications, 0, false);

		tv_close = new af_gradientbutton(context);
		// The fixed id is what lets af_NotificationsWall tell a click on this button apart from
		// the others.
		tv_close.setId(ID_CLOSE);
		tv_close.setText(lang.getLocalizedString("CLOSE"));
		titleRow.addView(tv_close, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		af_ImageLoader.start(iconSize, af_Config.IMG_CLOSE, tv_close, 0, false);

		// button sets, last child of the bar (af_NotificationsWall calls bvs.bringToFront())
		bvs = new ViewFlipper(context);
		LayoutParams bvsLp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		bvsLp.topMargin = pad;
		bar.addView(bvs, bvsLp);

		LinearLayout listButtons = new LinearLayout(context);
		listButtons.setOrientation(HORIZONTAL);
		bvs.addView(listButtons);

		tv_clear = new af_gradientbutton(context);
		// Unlike the other buttons, tv_clear gets no icon.
		tv_clear.setText(lang.getLocalizedString("MARKREAD"));
		LayoutParams clearLp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		clearLp.rightMargin = pad;
		listButtons.addView(tv_clear, clearLp);

		tv_send = new af_gradientbutton(context);
		tv_send.setText(lang.getLocalizedString("SENDFEEDBACK"));
		listButtons.addView(tv_send, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		af_ImageLoader.start(iconSize, af_Config.IMG_FEEDBACK, tv_send, 0, false);

		LinearLayout webButtons = new LinearLayout(context);
		webButtons.setOrientation(HORIZONTAL);
		bvs.addView(webButtons);

		tv_back = new af_gradientbutton(context);
		tv_back.setText(lang.getLocalizedString("BACK"));
		webButtons.addView(tv_back, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		af_ImageLoader.start(iconSize, af_Config.IMG_BACK, tv_back, 0, false);

		// content
		vs = new ViewFlipper(context);
		// Height 0 with weight 1 makes the content take all the height below the bar.
		addView(vs, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));

		lv = new ListView(context);
		// A cache colour hint of 0 keeps the list from drawing a solid colour behind its rows
		// while scrolling over the white background.
		lv.setCacheColorHint(0);
		lv.setDivider(new ColorDrawable(0xffdddddd));
		// The divider is 1 pixel, not 1 dp, so it stays a hairline at every density.
		lv.setDividerHeight(1);
		vs.addView(lv);

		FrameLayout web = new FrameLayout(context);
		vs.addView(web);

		wv = new WebView(context);
		web.addView(wv, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		pb = new ProgressBar(context);
		// The spinner starts hidden, and the caller must show it while a page loads.
		pb.setVisibility(GONE);
		// It is added after the web view, so the FrameLayout draws it on top, centred.
		web.addView(pb, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
	}
}
