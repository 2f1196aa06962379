/*
 * Loads a bitmap from a URL into an ImageView, or into one compound drawable of a TextView. Both
 * start methods wrap their view update in a Target and pass it to load. load serves the bitmap
 * from the shared LruCache, or queues a download on a two-thread pool and posts the result to the
 * main looper. sRequests keeps the last URL asked for each view, so a view reused for another row
 * only ever shows its newest image. initialize must run before any start call, because load and
 * the workers use sCache and sHandler without a null check.
 */
package com.norvinex.appbooster.jar.tools;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvinex.appbooster.jar.af_Log;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads remote images into views: downloads on a worker thread, keeps the bitmaps in an
 * in-memory cache and sets them on the UI thread. Images of read notifications are dimmed.
 */
public final class af_ImageLoader {

	private static final String TAG = "af_ImageLoader";

	private static final int TIMEOUT_MS = 15000;
	/**
	 * Alpha on the 0–255 scale: 110 leaves the image of a read item at about 43% opacity (110 /
	 * 255).
	 */
	private static final int READ_ALPHA = 110;

	/**
	 * Two workers, so at most two downloads run at once; further requests wait in the pool's
	 * queue.
	 */
	private static final ExecutorService sExecutor = Executors.newFixedThreadPool(2);
	/** Last URL asked for each view (UI thread only), so a late download cannot override a newer one */
	private static final Map<View, String> sRequests = new WeakHashMap<View, String>();
	private static LruCache<String, Bitmap> sCache;
	private static Handler sHandler;

	/**
	 * Sizes the cache to an eighth of the application's memory class.
	 */
	public static void initialize(Context c) {
		// Only the first call builds the cache and the handler; later calls keep them, whatever
		// context they pass.
		if (sCache == null) {
			ActivityManager am = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
			// A budget in bytes: a memory class of 32 gives 32 * 1024 * 1024 / 8 = 4,194,304
			// bytes, room for four 512x512 bitmaps at 4 bytes per pixel.
			int maxBytes = am.getMemoryClass() * 1024 * 1024 / 8;
			sCache = new LruCache<String, Bitmap>(maxBytes) {
				@Override
				protected int sizeOf(String key, Bitmap value) {
					// Measuring each entry in bytes makes the cache's maximum a byte budget, and
					// the least recently used bitmaps are evicted once the total exceeds it.
					return value.getByteCount();
				}
			};
			// Bound to the main looper, so the Target runs on the UI thread even though the
			// download finishes on a worker.
			sHandler = new Handler(Looper.getMainLooper());
		}
	}

	/**
	 * Sets the image at url into iv.
	 *
	 * @param b unused (always false in the callers)
	 * @param read true to dim the image (read notification)
	 */
	public static void start(final String url, final ImageView iv, boolean b, final boolean read) {
		load(url, iv, new Target() {
			@Override
			public void set(Bitmap bmp) {
				iv.setImageBitmap(bmp);
				// The alpha is set on every delivery, so a reused view that last showed a read
				// item goes back to full opacity for an unread one.
				iv.setImageAlpha(read ? READ_ALPHA : 255);
			}
		});
	}

	/**
	 * Sets the image at url as a compound drawable of tv, sizePx high.
	 *
	 * @param position 0 = left, 1 = top, 2 = right, 3 = bottom
	 * @param read true to dim the image (read notification)
	 */
	public static void start(final int sizePx, final String url, final TextView tv, final int position, final boolean read) {
		load(url, tv, new Target() {
			@Override
			public void set(Bitmap bmp) {
				Drawable d = new BitmapDrawable(tv.getResources(), bmp);
				// Keeps the aspect ratio at a fixed height: a 200x100 bitmap with sizePx 48 gives
				// bounds of 48 * 200 / 100 = 96 by 48. The multiplication comes before the
				// division so the integer result is not truncated early.
				d.setBounds(0, 0, sizePx * bmp.getWidth() / bmp.getHeight(), sizePx);
				d.setAlpha(read ? READ_ALPHA : 255);
				// Copies the current drawables so the other three positions keep what they show.
				// setCompoundDrawables uses the bounds already set on each drawable, which is why
				// setBounds runs first.
				Drawable[] ds = tv.getCompoundDrawables();
				ds[position] = d;
				tv.setCompoundDrawables(ds[0], ds[1], ds[2], ds[3]);
			}
		});
	}

	private interface Target {
		void set(Bitmap bmp);
	}

	private static void load(final String url, final View v, final Target target) {
		// a row may have no image at this place (e.g. a "more" link without its image)
		if (url == null) {
			return;
		}
		// Recorded before the cache check, so a download still running for this view's older URL
		// is dropped when it completes.
		sRequests.put(v, url);
		Bitmap cached = sCache.get(url);
		// A cache hit is applied at once on the calling thread, with no post to the handler.
		if (cached != null) {
			target.set(cached);
			return;
		}
		sExecutor.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap bmp = download(url);
				// A failed download is not cached, so the next request for that URL tries again;
				// the view keeps whatever it showed.
				if (bmp == null) {
					return;
				}
				// Cached even if the view has meanwhile moved on to another URL, so a later
				// request for this URL is a hit.
				sCache.put(url, bmp);
				sHandler.post(new Runnable() {
					@Override
					public void run() {
						// Checked at delivery time: if the view was asked for another URL since,
						// this bitmap is not applied.
						if (url.equals(sRequests.get(v))) {
							target.set(bmp);
						}
					}
				});
			}
		});
	}

	private static Bitmap download(String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(TIMEOUT_MS);
			conn.setReadTimeout(TIMEOUT_MS);
			InputStream is = conn.getInputStream();
			// decodeStream returns null for data it cannot decode; that null makes load skip the
			// view.
			Bitmap bmp = BitmapFactory.decodeStream(is);
			is.close();
			if (bmp == null) {
				af_Log.e(TAG, "Not an image: " + url);
			}
			return bmp;
		} catch (Exception e) {
			af_Log.e(TAG, "Error getting image " + url, e);
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
