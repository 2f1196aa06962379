/*
 * Stateless helpers used across the ad SDK. They cover button and price texts, category codes and
 * text height; screen and tablet checks; store links and event ad-format codes; JSON logging and
 * stream reading; asset loading; and pixel-array bitmap effects. The only state is the two
 * volatile action texts and three caches of decoded assets. The caches are filled by synchronized
 * static methods, so they are guarded by the class lock, and they are never emptied.
 */
package com.norvinex.adUnitJAR.utils;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.DisplayMetrics;

import com.caverock.androidsvg.SVG;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParser;
import com.norvinex.adUnitJAR.adUnit.Ad;
import com.norvinex.adUnitJAR.adUnit.App;
import com.norvinex.appbooster.jar.af_Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Static helpers of the ad SDK. Packaged assets (images, fonts, SVGs) are class-path resources
 * looked up by bare file name, as HtmlLoader does. "Static" loads are decoded once and kept for
 * the process; "transient" loads are decoded on every call and freed by the caller.
 */
public final class AFUtils {
	/**
	 * Log tag for every message from these helpers.
	 */
	private static final String CLASS_TAG = "AFUtils";

	/** Play Store page of a package. */
	private static final String STORE_URL_PREFIX = "market://details?id=";

	// English defaults, replaced by the server's text (DefaultAFAdSDK's text strings task)
	private static volatile String m_strFreeActionButtonText = "Download";
	/**
	 * Volatile like the free text, so a value set from a background thread is seen by the UI
	 * thread without locking.
	 */
	private static volatile String m_strPaidActionButtonText = "Buy";

	/**
	 * Keyed by asset name and guarded by the class lock through the synchronized loaders; entries
	 * are never removed, so cached bitmaps must not be recycled.
	 */
	private static final Map<String, Bitmap> m_staticBitmaps = new HashMap<String, Bitmap>();
	private static final Map<String, Typeface> m_staticTypefaces = new HashMap<String, Typeface>();
	private static final Map<String, SVG> m_staticSVGs = new HashMap<String, SVG>();

	private AFUtils() {
	}

	/* TEXTS */

	public static CharSequence getActionButtonText(boolean bIsFreeApp) {
		// The paid text is used only when the free flag is false.
		return bIsFreeApp ? m_strFreeActionButtonText : m_strPaidActionButtonText;
	}

	/** Call-to-action of native ads, which do not depend on the price. */
	public static String getActionButtonText() {
		return m_strFreeActionButtonText;
	}

	public static void setDefaultActionButtonText(String text, boolean bIsFree) {
		if (bIsFree)
			m_strFreeActionButtonText = text;
		else
			m_strPaidActionButtonText = text;
	}

	/** Shown in place of a null or "0" price. */
	public static String getFreePriceText() {
		return "Free";
	}

	public static boolean canDrawPriceString(String price) {
		// Only null and "" return false; "0" passes, so a caller that wants the free text for "0"
		// must check for it separately.
		return (price != null) && (price.length() > 0);
	}

	/**
	 * Play-style category code from the category text: "Books & Reference" gives
	 * "BOOKS_AND_REFERENCE", "GAME_ACTION" stays as it is. Null for an app without category.
	 */
	public static String getAppCategoryCode(App app) {
		String category = app.getCategory();
		if (category == null)
			return null;
		// For example, "Health & Fitness!" becomes "HEALTH & FITNESS!", then "HEALTH  AND
		// FITNESS!", then "HEALTH_AND_FITNESS_", then "HEALTH_AND_FITNESS"; a category of only
		// symbols becomes an empty string.
		return category.trim().toUpperCase(Locale.US).replace("&", " AND ").replaceAll("[^A-Z0-9]+", "_").replaceAll("^_|_$", "");
	}

	/** Height of the text laid out at the paint's current size in the given width. */
	public static int getTextHeight(CharSequence text, TextPaint paint, int width) {
		// Lays the text out with line spacing multiplied by 1 and 1 pixel added per line, without
		// font padding; the result depends on the paint's text size, so set the size first.
		return new StaticLayout(text, paint, width, Layout.Alignment.ALIGN_CENTER, 1, 1, false).getHeight();
	}

	/* DEVICE */

	public static boolean isTabletDevice(Context context) {
		// Masks out the size bits; LARGE and XLARGE pass, SMALL and NORMAL do not, because the
		// size constants rise in that order.
		int screenLayoutSize = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return screenLayoutSize >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/** The modal ad has tablet (landscape) layouts, so large devices may ask for tablet ads. */
	public static boolean areLandscapeAdsAllowed() {
		// Constant true, so callers that check it never block landscape ads.
		return true;
	}

	/** Screen width (bWidth true) or height in pixels. */
	public static int getScreenDims(Context context, boolean bWidth) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// DisplayMetrics reports the current orientation, so width and height swap when the device
		// rotates.
		return bWidth ? dm.widthPixels : dm.heightPixels;
	}

	/* STORE AND EVENTS */

	/** Store page that launchAppInStore opens for the same arguments. */
	public static String getDestinationURL(Context context, long appId, String pkgName, Ad.AFFlatAdType flatType, long campaignId) {
		// Only the package name is used; a null name gives a URL ending in "null".
		return STORE_URL_PREFIX + pkgName;
	}

	public static void launchAppInStore(Context context, long appId, String pkgName, Ad.AFFlatAdType flatType, long campaignId) {
		af_Log.d(CLASS_TAG, "launch store for " + pkgName);

		// NEW_TASK since the context may be an application context
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getDestinationURL(context, appId, pkgName, flatType, campaignId)));
		// Without a handler for the market scheme, startActivity throws ActivityNotFoundException,
		// which is not caught here.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/** Value of the "ad_format" event parameter. Sushi is 8, as AFSushiView sends it. */
	public static int getEventAdFormat(Ad.AFFlatAdType flatType) {
		// A null flatType makes the switch throw NullPointerException; any type not listed gives
		// 0.
		switch (flatType) {
		case AFFlatAdTypeSushi:
			return 8;
		case AFFlatAdTypeUraMaki:
			return 9;
		case AFFlatAdTypeSashimi_gm:
			return 10;
		case AFFlatAdTypeSashimi_ge:
			return 11;
		case AFFlatAdTypeSashimi_c:
			return 12;
		case AFFlatAdTypeNative:
			return 13;
		default:
			return 0;
		}
	}

	/* JSON AND FILES */

	public static String asJSonStr(Object object) {
		// Builds a new Gson on every call, so no instance is shared between threads.
		return new Gson().toJson(object);
	}

	/** Debug-logs the JSON indented. */
	public static void prettyPrintUglyJSonStr(String uglyJSonStr) {
		// Returns before parsing when debug logging is off, so malformed JSON throws
		// JsonSyntaxException only while debug logging is on.
		if (!af_Log.m_logDebugMessages)
			return;
		af_Log.d(CLASS_TAG, new GsonBuilder().setPrettyPrinting().create().toJson(JsonParser.parseString(uglyJSonStr)));
	}

	/** Reads a UTF-8 stream and closes it; "" for a null stream. Line by line ends every line with '\n'. */
	public static String readFileAsString(InputStream in, boolean lineByLine) {
		if (in == null)
			return "";

		StringBuilder sb = new StringBuilder();
		// Try-with-resources closes the reader and, through it, the stream; after an IOException
		// the text read so far is returned.
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
			if (lineByLine) {
				String line;
				while ((line = reader.readLine()) != null)
					sb.append(line).append('\n');
			} else {
				char[] buf = new char[4096];
				int n;
				// read returns -1 at the end of the stream, which ends the loop.
				while ((n = reader.read(buf)) > 0)
					sb.append(buf, 0, n);
			}
		}
		catch (IOException e) {
			af_Log.e(CLASS_TAG, "exception reading file: " + e.toString());
		}
		return sb.toString();
	}

	/* PACKAGED ASSETS */

	private static InputStream openAsset(String name) {
		// The name is resolved from the class-path root; the result is null when there is no such
		// resource.
		return AFUtils.class.getClassLoader().getResourceAsStream(name);
	}

	private static Bitmap decodeAsset(String name) {
		InputStream in = openAsset(name);
		if (in == null) {
			af_Log.e(CLASS_TAG, "missing asset " + name);
			return null;
		}
		try {
			// decodeStream returns null for data it cannot decode; the finally block closes the
			// stream on both paths.
			return BitmapFactory.decodeStream(in);
		}
		finally {
			try { in.close(); } catch (IOException e) { }
		}
	}

	/**
	 * A null result is not cached, so a missing or undecodable asset is tried again on every call.
	 */
	public static synchronized BitmapDrawable loadStaticBitmap(Context context, String name) {
		Bitmap bitmap = m_staticBitmaps.get(name);
		if (bitmap == null) {
			bitmap = decodeAsset(name);
			if (bitmap == null)
				return null;
			m_staticBitmaps.put(name, bitmap);
		}
		// a new drawable each time, so bounds set by one user do not move another's
		return new BitmapDrawable(context.getResources(), bitmap);
	}

	/**
	 * Decodes a new bitmap on every call and caches nothing; the caller owns it and frees it with
	 * disposeTransientBitmap.
	 */
	public static BitmapDrawable loadTransientBitmap(Context context, String name) {
		Bitmap bitmap = decodeAsset(name);
		return (bitmap != null) ? new BitmapDrawable(context.getResources(), bitmap) : null;
	}

	/** Frees a bitmap from loadTransientBitmap; null is ignored. */
	public static void disposeTransientBitmap(Context context, BitmapDrawable drawable) {
		// After recycle the bitmap and its drawable can no longer be drawn; do not pass a drawable
		// from loadStaticBitmap, or the shared cached bitmap is freed.
		if (drawable != null && drawable.getBitmap() != null)
			drawable.getBitmap().recycle();
	}

	public static synchronized SVG loadStaticSVG(Context context, String name) {
		SVG svg = m_staticSVGs.get(name);
		if (svg == null) {
			InputStream in = openAsset(name);
			if (in == null) {
				af_Log.e(CLASS_TAG, "missing asset " + name);
				return null;
			}
			try {
				// When parsing throws, svg stays null and nothing is cached, so the next call
				// tries again.
				svg = SVG.getFromInputStream(in);
				m_staticSVGs.put(name, svg);
			}
			catch (Exception e) {
				af_Log.e(CLASS_TAG, "exception loading " + name + ": " + e.toString());
			}
			finally {
				try { in.close(); } catch (IOException e) { }
			}
		}
		return svg;
	}

	/** Typefaces need a file, so the font is copied once into the cache folder. */
	public static synchronized Typeface loadStaticTypeface(Context context, String name) {
		Typeface typeface = m_staticTypefaces.get(name);
		if (typeface == null) {
			InputStream in = openAsset(name);
			if (in == null) {
				af_Log.e(CLASS_TAG, "missing asset " + name);
				return null;
			}
			try {
				// The copy goes into the app's cache folder under the asset name and is read once
				// by createFromFile; the Typeface is then cached in memory.
				File fontFile = new File(context.getCacheDir(), name);
				try (OutputStream out = new FileOutputStream(fontFile)) {
					byte[] buf = new byte[8192];
					int n;
					while ((n = in.read(buf)) > 0)
						out.write(buf, 0, n);
				}
				typeface = Typeface.createFromFile(fontFile);
				m_staticTypefaces.put(name, typeface);
			}
			catch (Exception e) {
				af_Log.e(CLASS_TAG, "exception loading " + name + ": " + e.toString());
			}
			finally {
				try { in.close(); } catch (IOException e) { }
			}
		}
		return typeface;
	}

	/* BITMAP PROCESSING (on pixel arrays) */

	/** Per-pixel product of both bitmaps, channels and alpha; the second is scaled to the first. */
	public static Bitmap multiplyBitmaps(Bitmap bm1, Bitmap bm2) {
		// Each channel product is divided by 255 with truncation; for example, alphas 255 and 128
		// give 128, and reds 200 and 100 give 20000 / 255 = 78.
		int w = bm1.getWidth(), h = bm1.getHeight();
		// Scaled with filtering to bm1's exact size, so the two pixel arrays line up index for
		// index.
		Bitmap scaled = Bitmap.createScaledBitmap(bm2, w, h, true);
		int[] p1 = new int[w * h], p2 = new int[w * h];
		bm1.getPixels(p1, 0, w, 0, 0, w, h);
		scaled.getPixels(p2, 0, w, 0, 0, w, h);
		for (int i = 0; i < p1.length; i++) {
			int c1 = p1[i], c2 = p2[i];
			p1[i] = Color.argb(Color.alpha(c1) * Color.alpha(c2) / 255, Color.red(c1) * Color.red(c2) / 255,
					Color.green(c1) * Color.green(c2) / 255, Color.blue(c1) * Color.blue(c2) / 255);
		}
		Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		result.setPixels(p1, 0, w, 0, 0, w, h);
		return result;
	}

	/** Copy with a 1 pixel transparent border, so edges drawn in perspective stay smooth. */
	public static Bitmap fixBitmapEdges(Bitmap bitmap) {
		int w = bitmap.getWidth(), h = bitmap.getHeight();
		int[] pixels = new int[w * h];
		bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
		Bitmap result = Bitmap.createBitmap(w + 2, h + 2, Bitmap.Config.ARGB_8888);
		// Writes the pixels at offset (1, 1) with stride w; the border keeps the new bitmap's
		// initial zero pixels, which are fully transparent.
		result.setPixels(pixels, 0, w, 1, 1, w, h);
		return result;
	}

	/** Box blur of the given radius, horizontal then vertical. */
	public static Bitmap blurBitmap(Bitmap bitmap, int radius) {
		int w = bitmap.getWidth(), h = bitmap.getHeight();
		int[] pixels = new int[w * h], tmp = new int[w * h];
		bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
		// The horizontal pass writes into tmp and the vertical pass writes back into pixels, so
		// the second pass reads the first pass's output. A radius r averages up to 2r + 1 pixels.
		boxBlurPass(pixels, tmp, w, h, radius, true);
		boxBlurPass(tmp, pixels, w, h, radius, false);
		Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		result.setPixels(pixels, 0, w, 0, 0, w, h);
		return result;
	}

	/**
	 * Near the edges only in-range pixels are counted, so n shrinks instead of averaging in black;
	 * for example, radius 1 at x = 0 averages 2 pixels.
	 */
	private static void boxBlurPass(int[] in, int[] out, int w, int h, int radius, boolean bHorizontal) {
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int a = 0, r = 0, g = 0, b = 0, n = 0;
				for (int k = -radius; k <= radius; k++) {
					int sx = bHorizontal ? x + k : x, sy = bHorizontal ? y : y + k;
					if (sx < 0 || sy < 0 || sx >= w || sy >= h)
						continue;
					int c = in[sy * w + sx];
					// The unsigned shift keeps alpha in 0..255; the other channels are masked
					// after a signed shift.
					a += c >>> 24; r += (c >> 16) & 0xff; g += (c >> 8) & 0xff; b += c & 0xff;
					n++;
				}
				// Each average is truncated by integer division before being packed back into
				// ARGB.
				out[y * w + x] = ((a / n) << 24) | ((r / n) << 16) | ((g / n) << 8) | (b / n);
			}
		}
	}

	/**
	 * HSV of the bitmap's main colour: pixels are put in 10-degree hue bins weighted by saturation
	 * and brightness (transparent ones skipped), and the heaviest bin is averaged.
	 */
	public static float[] getDominantBitmapColor(Bitmap bitmap) {
		// Scaling down to 24 x 24 caps the work at 576 samples whatever the source size.
		final int size = 24;
		Bitmap small = Bitmap.createScaledBitmap(bitmap, size, size, true);
		int[] pixels = new int[size * size];
		small.getPixels(pixels, 0, size, 0, 0, size, size);

		float[] binWeight = new float[36];
		float[][] binHSV = new float[36][3];
		float[] hsv = new float[3];
		for (int pixel : pixels) {
			// Pixels below half opacity do not vote.
			if (Color.alpha(pixel) < 128)
				continue;
			Color.colorToHSV(pixel, hsv);
			// Hue is in [0, 360), so the bin is in 0..35; for example, a hue of 215 falls in bin
			// 21, and the modulo keeps a hue of exactly 360 in range.
			int bin = ((int) (hsv[0] / 10)) % 36;
			// For example, saturation 0.8 and value 0.5 weigh 0.41, while a pure grey weighs only
			// 0.01.
			float weight = hsv[1] * hsv[2] + 0.01f; // greys count little
			binWeight[bin] += weight;
			for (int i = 0; i < 3; i++)
				binHSV[bin][i] += hsv[i] * weight;
		}

		int best = 0;
		// The strict comparison keeps the lower bin on a tie.
		for (int bin = 1; bin < 36; bin++)
			if (binWeight[bin] > binWeight[best])
				best = bin;

		float[] result = new float[3];
		// When every pixel is skipped all weights are 0, and the result stays {0, 0, 0}.
		if (binWeight[best] > 0)
			for (int i = 0; i < 3; i++)
				result[i] = binHSV[best][i] / binWeight[best];
		return result;
	}

	/* ANIMATION */

	/** Cubic ease-out of t in 0..1: fast start, slow arrival, f(1) = 1. */
	public static float applyEaseOut(float t) {
		// For example, t = 0.5 gives 1 - 0.5³ = 0.875, and f(0) = 0.
		float u = 1.0f - t;
		return 1.0f - u * u * u;
	}
}
