/*
 * Builds a white, single-line, centred text button whose background is a rounded top-to-bottom
 * gradient. Its two colours come from af_CustomGradient, with this class's defaults passed in, and
 * they are swapped while the button is pressed. The same gradient is drawn at reduced alpha while
 * it is disabled.
 */
package com.norvinex.appbooster.jar.views;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.TextView;

import com.norvinex.appbooster.jar.tools.af_CustomGradient;

/**
 * Button of the notifications wall's top bar: rounded gradient background (the developer's
 * colours when af_CustomGradient is enabled), reversed while pressed, faded while disabled.
 */
public class af_gradientbutton extends TextView {

	private static final int DEFAULT_START_COLOR = 0xff4d8ad0;
	private static final int DEFAULT_END_COLOR = 0xff2f6eb5;

	public af_gradientbutton(Context context) {
		super(context);
		float density = context.getResources().getDisplayMetrics().density;

		// Only the first two entries of the returned array are read.
		int[] colors = af_CustomGradient.getInstance().getColors(DEFAULT_START_COLOR, DEFAULT_END_COLOR);
		int start = colors[0];
		int end = colors[1];

		GradientDrawable disabled = createGradient(start, end, density);
		// Alpha 100 out of 255 leaves the disabled gradient at roughly 40 % opacity.
		disabled.setAlpha(100);

		StateListDrawable bg = new StateListDrawable();
		// A StateListDrawable uses the first entry that matches. The disabled entry must come
		// before pressed, and the empty default must be last, or it would match every state.
		bg.addState(new int[] { -android.R.attr.state_enabled }, disabled);
		bg.addState(new int[] { android.R.attr.state_pressed }, createGradient(end, start, density));
		bg.addState(new int[] {}, createGradient(start, end, density));
		setBackground(bg);

		// Adding 0.5 rounds dp to the nearest pixel, e.g. density 1.5 gives 15.5 → 15 px across
		// and 9.5 → 9 px vertically.
		int h = (int) (10 * density + 0.5f);
		int v = (int) (6 * density + 0.5f);
		setPadding(h, v, h, v);
		setCompoundDrawablePadding(v);
		setGravity(Gravity.CENTER);
		setTextColor(0xffffffff);
		setTextSize(14);
		setSingleLine(true);
		setEllipsize(TextUtils.TruncateAt.END);
	}

	private static GradientDrawable createGradient(int top, int bottom, float density) {
		GradientDrawable d = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { top, bottom });
		d.setCornerRadius(4 * density);
		// The border is 1 dp, rounded to whole pixels, in a semi-transparent white.
		d.setStroke((int) (density + 0.5f), 0x66ffffff);
		return d;
	}
}
