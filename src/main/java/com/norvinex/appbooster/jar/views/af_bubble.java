/*
 * Draws a round counter badge as a Drawable. setString stores the text and asks for a redraw. draw
 * then paints a filled disc, a white ring and the centred text, shrinking the text to fit. The
 * radius comes from the smaller side of the bounds, so the badge stays round in any box. The
 * intrinsic size is the one given to the constructor, and alpha and colour filter go to all three
 * paints alike.
 */
package com.norvinex.appbooster.jar.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

/**
 * Round counter badge: a disc of the given colour with a white border and the unread count
 * in its middle. Nothing is drawn while the count is unset or "0".
 */
public class af_bubble extends Drawable {

	private final int mSize;
	private final Paint mDiscPaint;
	private final Paint mBorderPaint;
	private final Paint mTextPaint;
	private String mString;

	public af_bubble(Context context, int size, int color) {
		mSize = size;
		float density = context.getResources().getDisplayMetrics().density;

		mDiscPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mDiscPaint.setColor(color);

		mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mBorderPaint.setColor(0xffffffff);
		mBorderPaint.setStyle(Paint.Style.STROKE);
		// The ring is 1.5 dp wide, so it scales with screen density.
		mBorderPaint.setStrokeWidth(1.5f * density);

		mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mTextPaint.setColor(0xffffffff);
		mTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
		mTextPaint.setTextAlign(Paint.Align.CENTER);
	}

	public void setString(String s) {
		mString = s;
		invalidateSelf();
	}

	@Override
	public void draw(Canvas canvas) {
		// A null text or exactly "0" draws nothing, while "00" or "" would still draw a disc.
		if (mString == null || mString.equals("0")) {
			return;
		}
		Rect bounds = getBounds();
		float cx = bounds.exactCenterX();
		float cy = bounds.exactCenterY();
		// The radius uses the smaller side, e.g. bounds of 40×30 give r = 15.
		float r = Math.min(bounds.width(), bounds.height()) / 2f;

		canvas.drawCircle(cx, cy, r, mDiscPaint);
		// The stroke is centred on its path, so pulling the radius in by half the width keeps the
		// whole ring inside the disc's edge.
		canvas.drawCircle(cx, cy, r - mBorderPaint.getStrokeWidth() / 2f, mBorderPaint);

		// the text fills about 1.3 radius in width, smaller for long counts
		mTextPaint.setTextSize(r);
		float textWidth = mTextPaint.measureText(mString);
		// Text width scales linearly with size. With r = 20 and "999" measuring 40 at size 20, 40
		// > 26, so the size becomes 20·26/40 = 13 and the width about 26.
		if (textWidth > 1.3f * r) {
			mTextPaint.setTextSize(r * 1.3f * r / textWidth);
		}
		// ascent is negative and descent positive, so subtracting their half-sum from cy centres
		// the glyphs vertically rather than putting the baseline there.
		canvas.drawText(mString, cx, cy - (mTextPaint.ascent() + mTextPaint.descent()) / 2f, mTextPaint);
	}

	@Override
	public int getIntrinsicWidth() {
		return mSize;
	}

	@Override
	public int getIntrinsicHeight() {
		return mSize;
	}

	@Override
	public void setAlpha(int alpha) {
		mDiscPaint.setAlpha(alpha);
		mBorderPaint.setAlpha(alpha);
		mTextPaint.setAlpha(alpha);
		invalidateSelf();
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		mDiscPaint.setColorFilter(cf);
		mBorderPaint.setColorFilter(cf);
		mTextPaint.setColorFilter(cf);
		invalidateSelf();
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}
}
