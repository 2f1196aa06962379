/*
 * Draws a Sashimi ad entirely in onDraw, using the ad's bitmaps, texts and typefaces supplied by
 * AFAdSDKSashimiView. Every size and position derives from the width and the details row's height,
 * so one code path serves both formats. Two derived bitmaps are cached in fields, and only the
 * blurred screenshot depends on size, so only it is rebuilt after a resize.
 */
package com.norvinex.adUnitJAR.display;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextPaint;
import android.text.TextUtils;

import com.norvinex.adUnitJAR.adUnit.Ad;
import com.norvinex.adUnitJAR.sdk.AFAdSDK;
import com.norvinex.adUnitJAR.sdk.AFAdSDKSashimiView;
import com.norvinex.adUnitJAR.utils.AFUtils;

/**
 * Built-in in-stream (Sashimi) ad view. Minimal: one row with the round icon, title, category,
 * tagline, price and call-to-action button. Extended: the same row under the screenshot shown
 * in a phone frame on its blurred copy. A tap anywhere opens the ad.
 */
public class AFSashimiView extends AFAdSDKSashimiView {
	private static final int BACKGROUND_COLOR = 0xfff5f5f5;
	private static final int TITLE_COLOR = 0xff212121;
	private static final int TEXT_COLOR = 0xff757575;
	private static final int BUTTON_COLOR = 0xff2e7d32;

	private final Paint m_paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	/**
	 * One paint is reused for every text, so each drawing step sets its own typeface, size, colour
	 * and alignment first; the previous step's settings stay on it otherwise.
	 */
	private final TextPaint m_textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

	// drawn images, made again when the view size changes
	private Bitmap m_roundIcon = null;
	private Bitmap m_extScreenshot = null;

	public AFSashimiView(Context context, AFAdSDK.AFAdSizeProvider sizeProvider) {
		super(context, sizeProvider);
		setClickable(true);
	}

	@Override
	public boolean performClick() {
		super.performClick();
		// super runs any attached click listener first; the ad click is reported every time, and
		// returning true marks the click as handled.
		onAdClicked();
		return true;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Only the screenshot depends on width and row height; the round icon is drawn scaled into
		// its rectangle, so it survives a resize.
		m_extScreenshot = null;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Bitmap icon = getAdIconBitmap();
		int w = getWidth(), h = getHeight();
		// Nothing is drawn, not even the background, until the icon bitmap exists and the view has
		// a size.
		if (icon == null || w <= 0 || h <= 0)
			return;

		canvas.drawColor(BACKGROUND_COLOR);

		// Extended: screenshot above, the details row in the lower quarter
		boolean bExtended = (getFlatAdType() == Ad.AFFlatAdType.AFFlatAdTypeSashimi_ge) && (getAdScreenshotBitmap() != null);
		int rowTop = bExtended ? h * 3 / 4 : 0;
		int rowH = h - rowTop;
		// Example: a minimal 600x160 px view gives rowTop 0, rowH 160 and pad 16; an extended
		// 600x500 px view gives rowTop 375, rowH 125 and pad 12.
		int pad = rowH / 10;

		if (bExtended) {
			if (m_extScreenshot == null)
				m_extScreenshot = getExtScreenshotAsBitmap(getBlurRadius(), w, rowTop);
			if (m_extScreenshot != null)
				canvas.drawBitmap(m_extScreenshot, 0, 0, m_paint);
		}

		// round icon
		if (m_roundIcon == null)
			m_roundIcon = multiplyBitmaps(icon, getAssetDrawable(AFAdSDKSashimiAssetBitmap.AFAdSDKSashimiAssetBitmapRoundedMask).getBitmap());
		int iconSize = rowH - 2 * pad;
		canvas.drawBitmap(m_roundIcon, null, new Rect(pad, rowTop + pad, pad + iconSize, rowTop + pad + iconSize), m_paint);

		// call-to-action button on the right, price above it
		int buttonW = w / 4, buttonH = rowH / 3;
		// Example for 600x160 px: buttonW is 150 and buttonH is 53, so the button spans x 434 to
		// 584 and y 91 to 144.
		RectF rcButton = new RectF(w - pad - buttonW, rowTop + rowH - pad - buttonH, w - pad, rowTop + rowH - pad);
		m_paint.setColor(BUTTON_COLOR);
		canvas.drawRoundRect(rcButton, buttonH / 5f, buttonH / 5f, m_paint);
		boolean bFree = AFUtils.getFreePriceText().contentEquals(getPriceText());
		m_textPaint.setTypeface(getTypeface(AFAdSDKSashimiAssetTypeface.AFAdSDKSashimiAssetTypefaceBlack));
		CharSequence cta = AFUtils.getActionButtonText(bFree);
		m_textPaint.setTextSize(buttonH * 0.45f);
		// smaller text for a long call-to-action, so it fits 85% of the button
		float ctaWidth = m_textPaint.measureText(cta, 0, cta.length());
		if (ctaWidth > buttonW * 0.85f)
			m_textPaint.setTextSize(buttonH * 0.45f * buttonW * 0.85f / ctaWidth);
		m_textPaint.setColor(Color.WHITE);
		m_textPaint.setTextAlign(Paint.Align.CENTER);
		drawLine(canvas, cta, rcButton.centerX(), rcButton.centerY() + m_textPaint.getTextSize() * 0.35f, buttonW);
		if (canDrawPrice()) {
			m_textPaint.setTypeface(getTypeface(AFAdSDKSashimiAssetTypeface.AFAdSDKSashimiAssetTypefaceBold));
			m_textPaint.setTextSize(rowH * 0.14f);
			m_textPaint.setColor(BUTTON_COLOR);
			drawLine(canvas, getPriceText(), rcButton.centerX(), rcButton.top - pad / 2, buttonW);
		}

		// title, category and tagline between icon and button
		float textX = 2 * pad + iconSize;
		// Text runs from after the icon to one pad before the button; for 600x160 px that is x 160
		// with width 258.
		int textW = (int) (rcButton.left - pad - textX);
		m_textPaint.setTextAlign(Paint.Align.LEFT);
		m_textPaint.setTypeface(getTypeface(AFAdSDKSashimiAssetTypeface.AFAdSDKSashimiAssetTypefaceBold));
		m_textPaint.setTextSize(rowH * 0.2f);
		m_textPaint.setColor(TITLE_COLOR);
		// Baselines step down the row at 0.2, 0.4 and 0.62 of rowH below the padded top.
		drawLine(canvas, getTitleText(), textX, rowTop + pad + rowH * 0.2f, textW);
		m_textPaint.setTypeface(getTypeface(AFAdSDKSashimiAssetTypeface.AFAdSDKSashimiAssetTypefaceRegular));
		m_textPaint.setTextSize(rowH * 0.14f);
		m_textPaint.setColor(TEXT_COLOR);
		drawLine(canvas, getCategoryText(), textX, rowTop + pad + rowH * 0.4f, textW);
		drawLine(canvas, getTaglineText(), textX, rowTop + pad + rowH * 0.62f, textW);

		// "Ad" badge in the top right corner (the light style takes the dark badge)
		BitmapDrawable badge = getAssetDrawable(AFAdSDKSashimiAssetBitmap.AFAdSDKSashimiAssetBitmapAdBadgeLight);
		int badgeH = rowH / 6;
		// The width keeps the badge bitmap's aspect ratio at a height of rowH/6; the badge is
		// placed from the view's top, so in the extended layout it sits over the screenshot.
		int badgeW = badgeH * badge.getBitmap().getWidth() / badge.getBitmap().getHeight();
		canvas.drawBitmap(badge.getBitmap(), null, new Rect(w - pad - badgeW, pad, w - pad, pad + badgeH), m_paint);
	}

	/** One line of text, ellipsized to the width, at the given baseline. */
	private void drawLine(Canvas canvas, CharSequence text, float x, float y, int width) {
		// A narrow view can leave a zero or negative width, and the line is then skipped rather
		// than drawn with no room.
		if (width <= 0)
			return;
		CharSequence line = TextUtils.ellipsize(text, m_textPaint, width, TextUtils.TruncateAt.END);
		canvas.drawText(line, 0, line.length(), x, y, m_textPaint);
	}
}
