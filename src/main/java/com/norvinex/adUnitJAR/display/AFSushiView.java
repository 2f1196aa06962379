/*
 * Shows a full-screen animated app-install ad as a single custom-drawn View. It draws a tinted
 * background chosen by app category, a device image with the app screenshot mapped onto its
 * screen, the icon, name, category, tagline, star rating, an action button and a close button. The
 * constructor gathers the ad data, hides the status and action bars, loads assets, starts a thread
 * that computes the icon tint and sets m_ready, registers for the accelerometer and starts a
 * fade-in. onSizeChanged then lays out every element by scaling fixed base-design rectangles into
 * the visible area, and dispatchDraw plays a timed 1.5 s intro before settling into a static frame
 * whose background shifts with device tilt. Touches and the back key lead to onAdDismissed, which
 * fades out and calls finish to undo the window changes and notify delegates; pause, resume,
 * finish and onSensorChanged share the sensor state under the view's monitor.
 */
package com.norvinex.adUnitJAR.display;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.SystemClock;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;

import com.norvinex.adUnitJAR.adUnit.Ad;
import com.norvinex.adUnitJAR.sdk.AFAdSDKEventsDelegate;
import com.norvinex.adUnitJAR.sdkimpl.AFAdSDKPrivateAdDisplayEvents;
import com.norvinex.adUnitJAR.sdkimpl.AFSDKFactory;
import com.norvinex.adUnitJAR.sdkimpl.DefaultAFAdSDK;
import com.norvinex.adUnitJAR.utils.AFUtils;
import com.norvinex.appbooster.jar.af_Log;
import com.caverock.androidsvg.SVG;

import java.util.HashMap;
import java.util.List;

/**
 * The view registers itself as its own accelerometer listener. The Context it receives is cast to
 * Activity in many places, so it must be an Activity for the window, action bar and runOnUiThread
 * calls to work.
 */
public class AFSushiView extends View implements SensorEventListener {
	private static final String CLASS_TAG = "AFSushiView";

	/**
	 * These are logical screen orientations. onAccelerometerChanged derives one from the display
	 * rotation and the current pixel dimensions, and uses it to pick which accelerometer axis
	 * counts as left/right tilt.
	 */
	private enum AFSushiOrientation
	{
		SUSHI_PORTRAIT,
		SUSHI_LANDSCAPE,
		SUSHI_REVERSE_PORTRAIT,
		SUSHI_REVERSE_LANDSCAPE,
	}
	
	/**
	 * Says which edge of a layout box a bitmap keeps when getLandscapeBitmapRect or
	 * getPortraitBitmapRect moves one of the box's edges to match the bitmap's aspect ratio.
	 */
	private enum AFSushiElemAlignment
	{
		SUSHI_ELEM_LEFT_TOP,	// keep left and top
		SUSHI_ELEM_CENTER,	// keep center
		SUSHI_ELEM_RIGHT_BOTTOM	// keep right and bottom
	}

	/**
	 * Extra width in pixels by which the background is drawn wider than the view; m_tilt moves
	 * within 0..this value. onSizeChanged sets it to 80 for views at least 1000 px wide and to 50
	 * otherwise.
	 */
	private int m_nTiltRange = DEFAULT_TILT_RANGE;
	private long m_nAdAppId;
	private long m_nCampaignId;
	private boolean m_bStatusBarHidden;
	private boolean m_bActionBarHidden;
	private Context m_context;
	private AFAdSDKPrivateAdDisplayEvents m_adDisplayEvents;
	/**
	 * Uptime in milliseconds recorded by the background thread when it sets m_ready; dispatchDraw
	 * measures the intro timeline from this moment, not from construction.
	 */
	private long m_nStartSysTime;
	private boolean m_bFirstFrameDrawn;
	private boolean m_bStartupAnimsPlayed;
	/**
	 * Set under the view's monitor by the background thread after the tint colour is computed.
	 * dispatchDraw returns without drawing until it is true, so m_iconDominantHSV is filled before
	 * the first frame reads it.
	 */
	private boolean m_ready;
	/**
	 * Makes onAdDismissed act only once, so the dismiss events, the fade-out and finish are not
	 * repeated by a second tap or back press.
	 */
	private boolean m_bClosing;
	/**
	 * Set by finish; dispatchDraw stops drawing once it is true, because the device bitmap is
	 * disposed right after.
	 */
	private boolean m_bFinished;
	/**
	 * Current tilt in pixels, from 0 to m_nTiltRange, with m_nTiltRange/2 meaning level.
	 * dispatchDraw shifts the background left by this amount.
	 */
	private float m_tilt = 0.0f;
	private Paint m_backgroundPaint;
	private Paint m_imagePaint;
	private Paint m_actionButtonNormalPaint;
	private Paint m_actionButtonPushedPaint;
	private TextPaint m_appNameTextPaint;
	private TextPaint m_appCategoryTextPaint;
	private TextPaint m_appDetailsTextPaint;
	private TextPaint m_actionButtonTextPaint;
	private SVG m_closeButtonNormalSVG;
	private SVG m_closeButtonDownSVG;
	private BitmapDrawable m_backgroundImage;
	private BitmapDrawable m_curDeviceImage;
	private BitmapDrawable m_iconImage;
	private BitmapDrawable m_adBadgeImage;
	private BitmapDrawable m_starsImage;
	private BitmapDrawable m_closeButtonNormalImage;
	private BitmapDrawable m_closeButtonDownImage;
	private BitmapDrawable m_screenshotImage;
	/**
	 * Hue, saturation and value of the icon's dominant colour, with value forced to 0.6. It drives
	 * the background tint and the choice of action button colours on the first frame.
	 */
	private float[] m_iconDominantHSV;
	private Typeface m_normalTypeface;
	private Typeface m_boldItalicCondensedTypeface;
	private Typeface m_blackTypeface;
	private boolean m_bActionButtonPushed;
	private boolean m_bCloseButtonPushed;
	/**
	 * Resting rotation in degrees of the device image about its centre, set per layout case in
	 * onSizeChanged; the intro adds a decaying offset to it.
	 */
	private float m_fTargetDeviceZAngle;
	private Rect m_rcDevice;
	private Rect m_rcCloseButton;
	private Rect m_rcAdBadge;
	private Rect m_rcAppIcon;
	private Rect m_rcAppHeaderText;
	private Rect m_rcAppDetailsText;
	private Rect m_rcActionButton;
	/**
	 * Stays false until onSizeChanged has run; every element rectangle is created there, so
	 * dispatchDraw draws nothing before then.
	 */
	private boolean m_bSizeKnown;
	/**
	 * Full view size from onSizeChanged; the background is stretched over this, while the elements
	 * use the visible rectangle below.
	 */
	private int m_nTotalViewWidth;
	private int m_nTotalViewHeight;
	/**
	 * Visible area from getGlobalVisibleRect, with 20 px taken off its height. All layout helpers
	 * scale the base design into this rectangle.
	 */
	private int m_nViewX;
	private int m_nViewY;
	private int m_nViewWidth;
	private int m_nViewHeight;	
	private String m_strAdAppName;
	private String m_strAdAppCategory;
	private String m_strAdAppDetails;
	private String m_strAdAppPrice;
	private double m_userRating;
    private boolean m_bIsFreeApp;
	private String m_strAdAppPackageName;
	/**
	 * True when the screenshot is wider than it is tall. It selects the device image, the layout
	 * case and the screen quad.
	 */
	private boolean m_bAdIsLandscape;
    private boolean m_bLandscapeDevice;
    private boolean m_bTabletDevice;
    private int m_nDeviceAnimType;    // 0: in from left of screen, 1: in from right of screen, 2: in from bottom of screen
    private boolean m_bListeningToSensor;
    /**
     * Low-pass filtered accelerometer vector; null until the first reading. onSizeChanged resets
     * it so filtering restarts from the next raw sample.
     */
    private float[] m_accelVals;
    
    /**
     * Each filtered sample moves 20% of the way toward the raw reading, which smooths jitter in
     * the tilt.
     */
    static final float ACCELEROMETER_ALPHA = 0.20f;
	static final int DEFAULT_TILT_RANGE = 50;
	private static final boolean HIDE_STATUS_BAR = true;
	/**
	 * Maps a category code to the base name of a background asset (".jpg" is appended). Codes not
	 * in the map fall back to "sushi_background" in the constructor.
	 */
	private static HashMap<String, String> m_categoryBackground;

	static
	{
		m_categoryBackground = new HashMap<String, String>();
		m_categoryBackground.put("BOOKS_AND_REFERENCE", "sushi_books_1");
		m_categoryBackground.put("BUSINESS", "sushi_business_1");
		m_categoryBackground.put("COMICS", "sushi_books_1");
		m_categoryBackground.put("COMMUNICATION", "sushi_socialnetworking_1");
		m_categoryBackground.put("EDUCATION", "sushi_education_1");
		m_categoryBackground.put("ENTERTAINMENT", "sushi_entertainment_1");
		m_categoryBackground.put("FINANCE", "sushi_finance_1");
		m_categoryBackground.put("HEALTH_AND_FITNESS", "sushi_fitness_1");
		m_categoryBackground.put("LIBRARIES_AND_DEMO", "sushi_productivity_1");
		m_categoryBackground.put("LIFESTYLE", "sushi_lifestyle_1");
		m_categoryBackground.put("APP_WALLPAPER", "sushi_productivity_1");
		m_categoryBackground.put("MEDIA_AND_VIDEO", "sushi_background");
		m_categoryBackground.put("MEDICAL", "sushi_medical_1");
		m_categoryBackground.put("MUSIC_AND_AUDIO", "sushi_background");
		m_categoryBackground.put("NEWS_AND_MAGAZINES", "sushi_news_1");
		m_categoryBackground.put("PERSONALIZATION", "sushi_business_1");
		m_categoryBackground.put("PHOTOGRAPHY", "sushi_photo_1");
		m_categoryBackground.put("PRODUCTIVITY", "sushi_productivity_1");
		m_categoryBackground.put("SHOPPING", "sushi_socialnetworking_1");
		m_categoryBackground.put("SOCIAL", "sushi_socialnetworking_1");
		m_categoryBackground.put("SPORTS", "sushi_sports_1");
		m_categoryBackground.put("TOOLS", "sushi_business_1");
		m_categoryBackground.put("TRANSPORTATION", "sushi_navigation_1");
		m_categoryBackground.put("TRAVEL_AND_LOCAL", "sushi_travel_1");
		m_categoryBackground.put("WEATHER", "sushi_weather_1");
		m_categoryBackground.put("APP_WIDGETS", "sushi_business_1");
		m_categoryBackground.put("GAME", "sushi_games_1");
		m_categoryBackground.put("GAME_ACTION", "sushi_games_1");
		m_categoryBackground.put("GAME_ADVENTURE", "sushi_games_1");
		m_categoryBackground.put("GAME_ARCADE", "sushi_games_1");
		m_categoryBackground.put("GAME_BOARD", "sushi_games_1");
		m_categoryBackground.put("GAME_CARD", "sushi_games_1");
		m_categoryBackground.put("GAME_CASINO", "sushi_games_1");
		m_categoryBackground.put("GAME_CASUAL", "sushi_games_1");
		m_categoryBackground.put("GAME_EDUCATIONAL", "sushi_games_1");
		m_categoryBackground.put("GAME_FAMILY", "sushi_games_1");
		m_categoryBackground.put("GAME_MUSIC", "sushi_games_1");
		m_categoryBackground.put("GAME_PUZZLE", "sushi_games_1");
		m_categoryBackground.put("GAME_RACING", "sushi_games_1");
		m_categoryBackground.put("GAME_ROLE_PLAYING", "sushi_games_1");
		m_categoryBackground.put("GAME_SIMULATION", "sushi_games_1");
		m_categoryBackground.put("GAME_SPORTS", "sushi_games_1");
		m_categoryBackground.put("GAME_STRATEGY", "sushi_games_1");
		m_categoryBackground.put("GAME_TRIVIA", "sushi_games_1");
		m_categoryBackground.put("GAME_WORD", "sushi_games_1");
	}

	/**
	 * Builds everything that does not depend on size: ad strings, paints, assets, the rounded
	 * icon, fonts, window state, sensor registration and the 500 ms fade-in. The tint colour is
	 * computed on a separate thread; drawing waits for it through m_ready. Focus is requested so
	 * that onKeyUp receives the back key.
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	public AFSushiView(Context context, Ad ad, Bitmap adIconBitmap, Bitmap adScreenshotBitmap, AFAdSDKPrivateAdDisplayEvents adDisplayEvents) {
		super(context);

		af_Log.p(CLASS_TAG, "begin AFSushiView constructor: " + System.currentTimeMillis());

		m_context = context;
		m_adDisplayEvents = adDisplayEvents;
		m_nAdAppId = ad.getApp().getId();
		m_nCampaignId = ad.getUid();

		setFocusable(true);
		setFocusableInTouchMode(true);
		requestFocus();
		
		// Both API branches record whether FLAG_FULLSCREEN was clear before setting it; finish
		// clears the flag only in that case, so a window that was already fullscreen stays
		// fullscreen.
		Window appWindow = ((Activity)m_context).getWindow();

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			// hide status bar
			WindowManager.LayoutParams attrs = appWindow.getAttributes();
			// True means the flag was not set before, i.e. this view is the one that made the
			// window fullscreen.
			m_bStatusBarHidden = (attrs.flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == 0;
			appWindow.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			// Hide the status bar, and the action bar if present
			WindowManager.LayoutParams attrs = appWindow.getAttributes();
			m_bStatusBarHidden = (attrs.flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == 0;
			appWindow.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			
			// getActionBar can return null, for example when the theme has no action bar. The flag
			// records whether the bar was showing, so finish shows it again only when this view
			// hid it.
			ActionBar actionBar = ((Activity)m_context).getActionBar();
			if (actionBar != null) {
				m_bActionBarHidden = actionBar.isShowing();
				actionBar.hide();
			}
			
		}

		// Null strings become empty so that StaticLayout and toUpperCase in the layout and drawing
		// code never receive null.
		m_strAdAppName = ad.getApp().getDisplayableTitle();
		if (m_strAdAppName == null)
			m_strAdAppName = "";

		m_strAdAppCategory = ad.getApp().getCategory();
		if (m_strAdAppCategory == null)
			m_strAdAppCategory = "";

		m_strAdAppDetails = ad.getApp().getTagline();
		if (m_strAdAppDetails == null)
			m_strAdAppDetails = "";

		// A null price or the string "0" counts as free: the price is replaced by the free-price
		// text and m_bIsFreeApp selects the action button wording.
		m_strAdAppPrice = ad.getApp().getPrice();
		m_bIsFreeApp = false;
		if ((m_strAdAppPrice == null) || (m_strAdAppPrice.equalsIgnoreCase("0"))) {
			m_strAdAppPrice = AFUtils.getFreePriceText();
			m_bIsFreeApp = true;
		}
		
		m_strAdAppPackageName = ad.getApp().getPkgName();

		// Prefers the average user rating and falls back to getRating. Text that does not parse
		// leaves the rating at 0, and stars are drawn only at 4.0 or above, so an unparsed rating
		// shows no stars.
		m_userRating = 0;
		String userRating = ad.getApp().getAverageUserRating();
		if (userRating == null) {
			userRating = ad.getApp().getRating();
		}
		if (userRating != null) {
			try {
				m_userRating = Double.parseDouble(userRating);
			}
			catch (Exception e) {
			}
		}
		af_Log.d(CLASS_TAG, "user rating: " + m_userRating);


		// Instanciate paint objects ...
		m_backgroundPaint = new Paint();
		m_imagePaint = new Paint();
		m_imagePaint.setColor(0xffffffff);
		m_imagePaint.setAntiAlias(true);
		m_imagePaint.setFilterBitmap(true);
		m_appNameTextPaint = new TextPaint();
		m_appNameTextPaint.setColor(0xffffffff);
		m_appNameTextPaint.setAntiAlias(true);
		m_appCategoryTextPaint = new TextPaint();
		m_appCategoryTextPaint.setColor(0xffcbcbcb);
		m_appCategoryTextPaint.setAntiAlias(true);
		m_appDetailsTextPaint = new TextPaint();
		m_appDetailsTextPaint.setColor(0xffffffff);
		m_appDetailsTextPaint.setAntiAlias(true);
		m_actionButtonNormalPaint = new Paint();
		m_actionButtonNormalPaint.setAntiAlias(true);
		m_actionButtonPushedPaint = new Paint();
		m_actionButtonPushedPaint.setAntiAlias(true);
		m_actionButtonTextPaint = new TextPaint();
		m_actionButtonTextPaint.setColor(0xffffffff);
		m_actionButtonTextPaint.setAntiAlias(true);

		// The category code picks the background asset. An unknown code keeps the default; the
		// catch also covers any failure in the lookup.
		String categoryCode = AFUtils.getAppCategoryCode(ad.getApp());
		String background = "sushi_background";
		try {
			if (m_categoryBackground.containsKey(categoryCode)) {
				background = m_categoryBackground.get(categoryCode);
			}
		}
		catch(Exception e) {
		}
		af_Log.d(CLASS_TAG, "app category: " + ad.getApp().getCategory() + ", code: " + categoryCode + ", background: " + background);

		m_backgroundImage = AFUtils.loadStaticBitmap(context, background + ".jpg");
		m_adBadgeImage = AFUtils.loadStaticBitmap(context, "adbadgedark.png");
		m_starsImage = AFUtils.loadStaticBitmap(context, "stars.png");

		m_curDeviceImage = null;
		m_closeButtonNormalSVG = AFUtils.loadStaticSVG(context, "cross.svg");
		m_closeButtonDownSVG = AFUtils.loadStaticSVG(context, "cross_pushed.svg");

		m_adBadgeImage = AFUtils.loadStaticBitmap(m_context, "adbadgedark.png");

		// A null screenshot counts as portrait, and the default screenshot asset is used in its
		// place.
		m_bAdIsLandscape = (adScreenshotBitmap != null) && (adScreenshotBitmap.getWidth() > adScreenshotBitmap.getHeight());

		if (adScreenshotBitmap != null)
			af_Log.d(CLASS_TAG, "Screenshot: "+adScreenshotBitmap.getWidth()+"x"+adScreenshotBitmap.getHeight());

		af_Log.d(CLASS_TAG, "Landscape ad: " + m_bAdIsLandscape);

		if (adScreenshotBitmap != null)
			m_screenshotImage = new BitmapDrawable( context.getResources(), AFUtils.fixBitmapEdges(adScreenshotBitmap));
		else
		    m_screenshotImage = AFUtils.loadStaticBitmap(context, "default_screenshot.jpeg");

		m_screenshotImage.setFilterBitmap(true);
		m_screenshotImage.setAntiAlias(true);

		// choose an animation for phones: 0: left of screen, 1: right of screen, 2: bottom of screen
		int[] animType = { 1, 2, 0, 2, 1, 0, 1, 2, 0, 2, 0, 1, 2, 1, 0, 1, 2 };
		m_bLandscapeDevice = false;
		m_bTabletDevice = false;
		m_nDeviceAnimType = 0;
		
		BitmapDrawable iconImage;
		if (adIconBitmap != null) {
		    iconImage = new BitmapDrawable( context.getResources(), adIconBitmap);
		}
		else {
		    iconImage = AFUtils.loadStaticBitmap(context, "default_icon.png");
		}
		final BitmapDrawable roundMaskImage = AFUtils.loadStaticBitmap(context, "round_mask.png");

		af_Log.p(CLASS_TAG, "AFSushiView constructor before AFUtils.multiplyBitmaps: " + System.currentTimeMillis());

		// The icon is multiplied with the round mask bitmap to produce the displayed icon. This
		// must happen before the thread below starts, because the thread reads m_iconImage.
		m_iconImage = new BitmapDrawable( m_context.getResources(), AFUtils.multiplyBitmaps(iconImage.getBitmap(), roundMaskImage.getBitmap()));

		// A typeface that fails to load leaves the matching paints on their default typeface.
		m_normalTypeface = AFUtils.loadStaticTypeface(context, "affont.ttf");
		m_boldItalicCondensedTypeface = AFUtils.loadStaticTypeface(context, "affontbolditaliccondensed.ttf");
		m_blackTypeface = AFUtils.loadStaticTypeface(context, "affontblack.ttf");
		if (m_normalTypeface != null) {
			m_appNameTextPaint.setTypeface(m_normalTypeface);
			m_appCategoryTextPaint.setTypeface(m_normalTypeface);
		}
		if (m_boldItalicCondensedTypeface != null)
			m_appDetailsTextPaint.setTypeface(m_boldItalicCondensedTypeface);
		if (m_blackTypeface != null)
			m_actionButtonTextPaint.setTypeface(m_blackTypeface);

		// Captured so that the thread locks the view itself; dispatchDraw, pause, resume and
		// finish synchronize on the same object.
		final AFSushiView thisView = this;
		
		// Finding the dominant colour scans the icon bitmap, so it runs off the UI thread. When it
		// finishes, the thread sets the intro start time and m_ready together under the lock and
		// asks for a redraw, which starts the drawn intro.
		Thread bgThread = new Thread() {
			@Override
			public void run() {
				af_Log.p(CLASS_TAG, "AFSushiView constructor before AFUtils.getDominantBitmapColor: " + System.currentTimeMillis());
				
				m_iconDominantHSV = AFUtils.getDominantBitmapColor(m_iconImage.getBitmap());
				// Index 2 of an HSV array is value (brightness). Fixing it at 0.6 gives a tint of
				// the same brightness whatever the icon's colour.
				m_iconDominantHSV[2] = 0.6f; // normalize brightness

				// LightingColorFilter multiplies each background pixel by the tint colour; the add
				// colour of 1 adds at most one unit to the blue channel.
				m_backgroundPaint.setColorFilter( new LightingColorFilter(Color.HSVToColor(m_iconDominantHSV), 1));

				af_Log.p(CLASS_TAG, "AFSushiView constructor after AFUtils.getDominantBitmapColor: " + System.currentTimeMillis());
				
				synchronized (thisView) {
					m_nStartSysTime = SystemClock.uptimeMillis();
					// invalidate must be called on the UI thread, so the redraw is posted there
					// from this worker thread.
					m_ready = true;
					{
						((Activity)m_context).runOnUiThread(new Runnable() {
							@Override
							public void run() {
								invalidate();
							}
						});
					}
				}
			}
		};
		bgThread.start();

		// Pre-display is sent to the primary delegate, if any, and then to every delegate in the
		// SDK's list, followed by SDK event 10 to the native layer.
		final AFAdSDKEventsDelegate adEventsDelegate = AFSDKFactory.getAFAdSDK().getEventsDelegate();

		if (adEventsDelegate != null)
			adEventsDelegate.onModalAdPreDisplay();
		List<AFAdSDKEventsDelegate> adEventsDelegateList = ((DefaultAFAdSDK)AFSDKFactory.getAFAdSDK()).getEventsDelegateList();
		for (AFAdSDKEventsDelegate curDelegate: adEventsDelegateList) {
			curDelegate.onModalAdPreDisplay();
		}		
		((DefaultAFAdSDK)AFSDKFactory.getAFAdSDK()).reportSDKEventToJNI(10);

		// Start listening to accelerometer
		m_tilt = 0.0f;
		// If registration throws, the error is logged and m_bListeningToSensor stays false. m_tilt
		// then stays 0, so the background is drawn unshifted at its left edge.
		try {
			SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
			sensorManager.registerListener(this,
					sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
					SensorManager.SENSOR_DELAY_GAME);
			m_bListeningToSensor = true;
		}
		catch (Exception e) {
			af_Log.d(CLASS_TAG, "exception registering to accelerometer: " + e.toString());
		}
		
		{
			// Runs when the 500 ms view fade-in ends: it sends displayed callbacks to all
			// delegates, SDK event 11, and tracks event 100 with the app id, campaign id and
			// ad_format "8".
			final Animation.AnimationListener listener = new Animation.AnimationListener() {
				public void onAnimationEnd(Animation animation) {
					if (adEventsDelegate != null)
						adEventsDelegate.onModalAdDisplayed();
					List<AFAdSDKEventsDelegate> adEventsDelegateList = ((DefaultAFAdSDK)AFSDKFactory.getAFAdSDK()).getEventsDelegateList();
					for (AFAdSDKEventsDelegate curDelegate: adEventsDelegateList) {
						curDelegate.onModalAdDisplayed();
					}					
					((DefaultAFAdSDK)AFSDKFactory.getAFAdSDK()).reportSDKEventToJNI(11);

					HashMap<String,String> parameters = new HashMap<String,String>();
					parameters.put("target_app_id", Long.valueOf(m_nAdAppId).toString());
					parameters.put("campaign_id", Long.valueOf(m_nCampaignId).toString());
					parameters.put("ad_format", "8");
					m_adDisplayEvents.trackEvent(100, parameters);
				}

				public void onAnimationRepeat(Animation animation) {
				}

				public void onAnimationStart(Animation animation) {
				}
			};

			// This animates the alpha of the whole view from 0 to 1 over 500 ms. setFillAfter
			// keeps the view at full alpha afterwards. It runs independently of the per-element
			// intro timeline computed in dispatchDraw.
			AlphaAnimation alphaAnim = new AlphaAnimation(0f, 1f);
			alphaAnim.setDuration(500);
			alphaAnim.setInterpolator(new DecelerateInterpolator());
			alphaAnim.setFillAfter(true);
			alphaAnim.setAnimationListener(listener);
			startAnimation(alphaAnim);
		}

		af_Log.p(CLASS_TAG, "end AFSushiView constructor: " + System.currentTimeMillis());
	}

	/**
	 * Tears the ad down in this order: stop sensor updates, detach from the parent, send dismissed
	 * callbacks and SDK event 13, mark finished, report onModalAdFinished, free the device bitmap,
	 * then restore the window chrome. It is called from the end of the fade-out started by
	 * onAdDismissed.
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	void finish()
	{
		ViewGroup parent = (ViewGroup)getParent();
		final AFAdSDKEventsDelegate adEventsDelegate = AFSDKFactory.getAFAdSDK().getEventsDelegate();
		
		// Stop listening to accelerometer
		synchronized (this) {
			// Unregistering under the lock keeps this in step with onSensorChanged, pause and
			// resume, which use the same flag and filter state.
			if (m_bListeningToSensor && (m_context != null)) {
				try {
					SensorManager sensorManager = (SensorManager) m_context.getSystemService(Context.SENSOR_SERVICE);
					sensorManager.unregisterListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER));
					m_bListeningToSensor = false;
				}
				catch (Exception e) {
					af_Log.d(CLASS_TAG, "exception unregistering from accelerometer: " + e.toString());
				}
			}
		}

		// getParent may already be null if the view was detached elsewhere, so removal is skipped
		// in that case.
		if (parent != null)
			parent.removeView(this);
		if (adEventsDelegate!=null) {
			adEventsDelegate.onModalAdDismissed();
		}
		List<AFAdSDKEventsDelegate> adEventsDelegateList = ((DefaultAFAdSDK)AFSDKFactory.getAFAdSDK()).getEventsDelegateList();
		for (AFAdSDKEventsDelegate curDelegate: adEventsDelegateList) {
			curDelegate.onModalAdDismissed();
		}
		((DefaultAFAdSDK)AFSDKFactory.getAFAdSDK()).reportSDKEventToJNI(13);	
		// Set before the device bitmap is disposed, so a late dispatchDraw sees m_bFinished and
		// does not draw with the freed image.
		m_bFinished = true;
		m_adDisplayEvents.onModalAdFinished(m_nAdAppId);
		AFUtils.disposeTransientBitmap(m_context, m_curDeviceImage);
		m_curDeviceImage = null;

		// Only the changes the constructor recorded are undone; the action bar is touched only on
		// API levels where the constructor could have hidden it.
		Window appWindow = ((Activity)m_context).getWindow();

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			// show status bar
			if (m_bStatusBarHidden)
				appWindow.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			if (m_bStatusBarHidden)
				appWindow.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			if (m_bActionBarHidden) {
				ActionBar actionBar = ((Activity)m_context).getActionBar();
				actionBar.show();
			}
		}
	}

	/**
	 * Stops accelerometer updates and resets m_tilt to 0. It does not request a redraw, so the new
	 * tilt shows on the next draw. Calling it while not listening does nothing.
	 */
	public void pause() {
		// Stop listening to accelerometer
		synchronized (this) {
			if (m_bListeningToSensor && (m_context != null)) {
				try {
					SensorManager sensorManager = (SensorManager) m_context.getSystemService(Context.SENSOR_SERVICE);
					sensorManager.unregisterListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER));
					m_bListeningToSensor = false;
					m_tilt = 0.0f;
				}
				catch (Exception e) {
					af_Log.d(CLASS_TAG, "exception unregistering from accelerometer: " + e.toString());
				}
			}
		}
	}

	/**
	 * Re-registers the listener only when not already listening, so repeated calls do not register
	 * twice. The filtered vector keeps its last value, so the filter resumes from where it
	 * stopped.
	 */
	public void resume() {
		// Start listening to accelerometer
		synchronized (this) {
			if (!m_bListeningToSensor && (m_context != null)) {
				try {
					SensorManager sensorManager = (SensorManager) m_context.getSystemService(Context.SENSOR_SERVICE);
					sensorManager.registerListener(this,
							sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
							SensorManager.SENSOR_DELAY_GAME);
					m_bListeningToSensor = true;
				}
				catch (Exception e) {
					af_Log.d(CLASS_TAG, "exception registering to accelerometer: " + e.toString());
				}
			}
		}
	}

	/**
	 * Turns a filtered accelerometer vector into a background offset between 0 and m_nTiltRange.
	 * The display's rotation and pixel size decide which axis and sign count as horizontal tilt,
	 * so the scroll direction follows the screen in every rotation.
	 */
	@SuppressLint("InlinedApi")
	public void onAccelerometerChanged(float x, float y, float z) {
		if (m_context != null) {
			WindowManager wm = (WindowManager) m_context.getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			int rotation = display.getRotation();
			DisplayMetrics dm = new DisplayMetrics();
			display.getMetrics(dm);
			int width = dm.widthPixels;
			int height = dm.heightPixels;

			AFSushiOrientation orientation = AFSushiOrientation.SUSHI_PORTRAIT;
			// If rotation 0 or 180 gives a tall display, or 90 or 270 gives a wide one, the
			// natural orientation is portrait and rotations map directly. Otherwise the natural
			// orientation is landscape and each mapping is shifted by a quarter turn.
			if ((((rotation == Surface.ROTATION_0) || (rotation == Surface.ROTATION_180)) && (height > width)) ||
				(((rotation == Surface.ROTATION_90) || (rotation == Surface.ROTATION_270)) && (width > height)))
			{
				switch(rotation) {
					case Surface.ROTATION_0:
						orientation = AFSushiOrientation.SUSHI_PORTRAIT; break;
					case Surface.ROTATION_90:
						orientation = AFSushiOrientation.SUSHI_LANDSCAPE; break;
					case Surface.ROTATION_180:
						orientation = AFSushiOrientation.SUSHI_REVERSE_PORTRAIT; break;
					case Surface.ROTATION_270:
						orientation = AFSushiOrientation.SUSHI_REVERSE_LANDSCAPE; break;
					default:
						orientation = AFSushiOrientation.SUSHI_PORTRAIT;
				}
			} else {
				// For example, a device with a landscape natural orientation at ROTATION_0 is
				// wider than tall and lands here as SUSHI_LANDSCAPE, so its y axis is used.
				switch(rotation) {
					case Surface.ROTATION_0:
						orientation = AFSushiOrientation.SUSHI_LANDSCAPE; break;
					case Surface.ROTATION_90:
						orientation = AFSushiOrientation.SUSHI_PORTRAIT; break;
					case Surface.ROTATION_180:
						orientation = AFSushiOrientation.SUSHI_REVERSE_LANDSCAPE; break;
					case Surface.ROTATION_270:
						orientation = AFSushiOrientation.SUSHI_REVERSE_PORTRAIT; break;
					default:
						orientation = AFSushiOrientation.SUSHI_LANDSCAPE;
				}
			}

			float tilt = 0f;
			switch(orientation) {
				case SUSHI_PORTRAIT:
					tilt = -x; break;
				case SUSHI_LANDSCAPE:
					tilt = y; break;
				case SUSHI_REVERSE_PORTRAIT:
					tilt = x; break;
				case SUSHI_REVERSE_LANDSCAPE:
					tilt = -y; break;
			}

			// Readings of ±5 or more saturate the tilt at ±1 before it is converted to pixels.
			tilt /= 5.0f;	// set maximum tilt output on either side
			if (tilt < -1.0f)
				tilt = -1.0f;
			if (tilt > 1.0f)
				tilt = 1.0f;
			// The sign is flipped and the value mapped onto 0..range with the midpoint at level.
			// With range 50 and x = 2.5 in portrait: tilt = -2.5 / 5 = -0.5, then 0.5 * 25 + 25 =
			// 37.5.
			tilt = (-tilt)*(m_nTiltRange/2) + (m_nTiltRange/2); // convert to range

			// m_tilt is updated only on a change of at least one pixel, so small changes add up
			// against the last stored value instead of causing a redraw for every sample.
			if (Math.abs(tilt - m_tilt) >= 1) {
				m_tilt = tilt; // only redraw when the tilt changed by at least 1
				this.invalidate();
			}
		}
	}

	/**
	 * Starts closing the ad, once only. bByUser picks tracked event 102 when true and 107 when
	 * false. The callbacks, SDK event 12 and a 250 ms fade-out are posted to the UI thread, and
	 * finish runs when the fade ends. The close button and the back key pass true; the action
	 * button passes false.
	 */
	public void onAdDismissed(boolean bByUser) {
		if (!m_bClosing) {
			m_bClosing = true;
			{
				HashMap<String,String> parameters = new HashMap<String,String>();
				parameters.put("target_app_id", Long.valueOf(m_nAdAppId).toString());
				parameters.put("campaign_id", Long.valueOf(m_nCampaignId).toString());
				parameters.put("ad_format", "8");
				if (bByUser)
					m_adDisplayEvents.trackEvent(102, parameters);
				else
					m_adDisplayEvents.trackEvent(107, parameters);
			}

			((Activity)m_context).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					final AFAdSDKEventsDelegate delegate = AFSDKFactory.getAFAdSDK().getEventsDelegate();
					if (delegate!=null) {
						delegate.onModalAdPreDismiss();
					}
					
					List<AFAdSDKEventsDelegate> adEventsDelegateList = ((DefaultAFAdSDK)AFSDKFactory.getAFAdSDK()).getEventsDelegateList();
					for (AFAdSDKEventsDelegate curDelegate: adEventsDelegateList) {
						curDelegate.onModalAdPreDismiss();
					}					
					((DefaultAFAdSDK)AFSDKFactory.getAFAdSDK()).reportSDKEventToJNI(12);
					
					final Animation.AnimationListener listener = new Animation.AnimationListener() {
						public void onAnimationEnd(Animation animation) {
							finish();
						}

						public void onAnimationRepeat(Animation animation) {
						}

						public void onAnimationStart(Animation animation) {
						}
					};

					AlphaAnimation alphaAnim = new AlphaAnimation(1f, 0f);
					alphaAnim.setDuration(250);
					alphaAnim.setInterpolator(new DecelerateInterpolator());
					alphaAnim.setFillAfter(true);
					alphaAnim.setAnimationListener(listener);
					startAnimation(alphaAnim);
				}
			});
		}
	}

	/**
	 * Tracks event 101. If a package name is present, it records the install attempt and opens the
	 * store page. It then dismisses with bByUser false, so a click also records event 107 rather
	 * than 102.
	 */
	void onActionButtonClicked()
	{
		{
			HashMap<String,String> parameters = new HashMap<String,String>();
			parameters.put("target_app_id", Long.valueOf(m_nAdAppId).toString());
			parameters.put("campaign_id", Long.valueOf(m_nCampaignId).toString());
			parameters.put("ad_format", "8");
			m_adDisplayEvents.trackEvent(101, parameters);
		}
		if (m_strAdAppPackageName != null && m_strAdAppPackageName.length() > 0) {
			((DefaultAFAdSDK)AFSDKFactory.getAFAdSDK()).trackAppInstall(m_nAdAppId, m_strAdAppPackageName);
			AFUtils.launchAppInStore(m_context, m_nAdAppId, m_strAdAppPackageName, Ad.AFFlatAdType.AFFlatAdTypeSushi, m_nCampaignId);
		}
		onAdDismissed(false);
	}

	/**
	 * Computes every element rectangle, the tilt range, the device image and angle, the text
	 * sizes, the fitted button text size and the rasterised close buttons. dispatchDraw depends on
	 * all of these, and they are rebuilt on each size change.
	 */
	@SuppressLint("NewApi")
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		af_Log.p(CLASS_TAG, "onSizeChanged: " + System.currentTimeMillis());
		
		af_Log.d(CLASS_TAG, "size changed (" + w + " x " + h + ")");

		m_bSizeKnown = true;

		// Initialize values ...
		
		m_nTotalViewWidth = w;
		m_nTotalViewHeight = h;

		// A wider view gets a larger tilt range, so the background moves further: 80 px at 1000 px
		// or more, 50 px below.
		if (m_nTotalViewWidth >= 1000)
			m_nTiltRange = 80;
		else
			m_nTiltRange = DEFAULT_TILT_RANGE;
		 
		Rect rcVisible = new Rect();
		// The visible rectangle is in window coordinates and is then used as this view's drawing
		// origin; 20 px are taken off its height.
		getGlobalVisibleRect(rcVisible);
		m_nViewX = rcVisible.left;
		m_nViewY = rcVisible.top;
		m_nViewWidth = rcVisible.right - rcVisible.left;
		m_nViewHeight = (rcVisible.bottom - rcVisible.top) - 20;

		af_Log.d(CLASS_TAG, "usable view: top left at (" + m_nViewX + "," + m_nViewY + "), size " + m_nViewWidth + "x" + m_nViewHeight);

		// Determine if we're on a tablet

		m_bTabletDevice = false;
		// Tablet detection needs a context; without one the phone layouts are used.
		if (m_context != null) {
			m_bTabletDevice = AFUtils.isTabletDevice(m_context);
		}

		// A square visible area counts as landscape.
		if (m_nViewWidth >= m_nViewHeight)
            m_bLandscapeDevice = true;
        else
        	m_bLandscapeDevice = false;

		// Calculate the rectangles for each element ...
		
		m_accelVals = null;
		// Resetting to zero matters because only some of the layout cases below set an angle; the
		// others keep 0.
		m_fTargetDeviceZAngle = 0f;
		m_rcDevice = new Rect();
		m_rcCloseButton = new Rect();
		m_rcAdBadge = new Rect();
		m_rcAppIcon = new Rect();
		m_rcAppHeaderText = new Rect();
		m_rcAppDetailsText = new Rect();
		m_rcActionButton = new Rect();

		// Dimensions are calculated ...
		//
		// ... for landscape tablets, on a base of 2048x1536 (portrait tablets: 1536x2048)
		// ... for landscape phones, on a base of 1730x1080
		// ... for portrait phones, on a base of 1080x1920
		//
		// and translated from the base dimensions to the usable view area.
		
		if (m_bTabletDevice) {
			if (m_bLandscapeDevice) {
				// Example: a 1024 x 748 view at (0,0) maps the base box (27,27,93,93) to left
				// 27*1024/2048 = 13, top 27*748/1536 = 13, width 66*1024/2048 = 33 and height
				// 66*748/1536 = 32.
				m_rcCloseButton = getLandscapeElemRect(new Rect( 27, 27, 93, 93 ), 2048, 1536);
				m_rcAdBadge = getLandscapeBitmapRect(m_adBadgeImage.getBitmap(), new Rect( 1825, 48, 1960, 103 ), 2048, 1536, AFSushiElemAlignment.SUSHI_ELEM_RIGHT_BOTTOM);
				
				if (!m_bAdIsLandscape) {
					af_Log.d(CLASS_TAG, "landscape tablet, portrait ad");
					
					m_nDeviceAnimType = 0; // from left
					// The resting angle is 16.5 degrees.
					m_fTargetDeviceZAngle = 180.0f - 163.5f;
					
					AFUtils.disposeTransientBitmap(m_context, m_curDeviceImage);
					m_curDeviceImage = AFUtils.loadTransientBitmap(m_context, "tablet_all_adp.png");
					// The base box for the device extends beyond the design area (left -206,
					// bottom 1710), so the device image is partly cut off by the screen edges.
					m_rcDevice = getLandscapeBitmapRect(m_curDeviceImage.getBitmap(), new Rect( -206, 151, 749, 1710 ), 2048, 1536, AFSushiElemAlignment.SUSHI_ELEM_RIGHT_BOTTOM);
					m_rcAppIcon = getLandscapeBitmapRect(m_iconImage.getBitmap(), new Rect( 798, 133, 1057, 341 ), 2048, 1536, AFSushiElemAlignment.SUSHI_ELEM_LEFT_TOP);
					m_rcActionButton = getLandscapeElemRect(new Rect( 803, 1297, 1914, 1432 ), 2048, 1536);
					m_rcAppHeaderText = getLandscapeElemRect(new Rect( 803, 405, 1914, 590 ), 2048, 1536);
					m_rcAppDetailsText = getLandscapeElemRect(new Rect( 803, 907, 1914, 1302 ), 2048, 1536);
	
					// Text sizes are fractions of the icon's final height, so they follow the icon
					// after its aspect correction.
					m_appNameTextPaint.setTextSize( (int)(m_rcAppIcon.height() * 0.368) );
					m_appCategoryTextPaint.setTextSize( (int)(m_rcAppIcon.height() * 0.184) );
					m_appDetailsTextPaint.setTextSize( (int)(m_rcAppIcon.height() * 0.177) );
				} else {
					af_Log.d(CLASS_TAG, "landscape tablet, landscape ad");
					
					m_nDeviceAnimType = 1; // from right
					AFUtils.disposeTransientBitmap(m_context, m_curDeviceImage);
					m_curDeviceImage = AFUtils.loadTransientBitmap(m_context, "tablet_hostl_adl.png");
					m_rcDevice = getLandscapeBitmapRect(m_curDeviceImage.getBitmap(), new Rect( 1072, 463, 2419, 1647 ), 2048, 1536, AFSushiElemAlignment.SUSHI_ELEM_RIGHT_BOTTOM);
					m_rcAppIcon = getLandscapeBitmapRect(m_iconImage.getBitmap(), new Rect( 116, 303, 360, 547 ), 2048, 1536, AFSushiElemAlignment.SUSHI_ELEM_CENTER);
					m_rcActionButton = getLandscapeElemRect(new Rect( 60, 1292, 799, 1428 ), 2048, 1536);
					m_rcAppHeaderText = getLandscapeElemRect(new Rect( 414, 337, 2030, 538 ), 2048, 1536);
					m_rcAppDetailsText = getLandscapeElemRect(new Rect( 114, 796, 787, 1370 ), 2048, 1536);
					
					// end the action button and texts at the device's left edge
					m_rcActionButton.right = m_rcAppDetailsText.right = m_rcAppHeaderText.right = m_rcDevice.left;
					
					m_appNameTextPaint.setTextSize( (int)(m_rcAppIcon.height() * 0.453) );
					m_appCategoryTextPaint.setTextSize( (int)(m_rcAppIcon.height() * 0.235) );
					m_appDetailsTextPaint.setTextSize( (int)(m_rcAppIcon.height() * 0.219) );
				}
			} else {
				// The portrait helpers take height then width, so the arguments 2048, 1536
				// describe a 1536-wide, 2048-tall base design.
				m_rcAdBadge = getPortraitBitmapRect(m_adBadgeImage.getBitmap(), new Rect( 1330, 90, 1465, 145 ), 2048, 1536, AFSushiElemAlignment.SUSHI_ELEM_RIGHT_BOTTOM);
				m_rcCloseButton = getPortraitElemRect(new Rect( 27, 27, 93, 93 ), 2048, 1536);
				
				if (!m_bAdIsLandscape) {
					af_Log.d(CLASS_TAG, "portrait tablet, portrait ad");
					
					m_nDeviceAnimType = 0;
					// On portrait tablets the same device image as the landscape-tablet
					// portrait-ad case is used, tilted 17.1 degrees instead of 16.5.
					m_fTargetDeviceZAngle = 17.1f;
					AFUtils.disposeTransientBitmap(m_context, m_curDeviceImage);
					m_curDeviceImage = AFUtils.loadTransientBitmap(m_context, "tablet_all_adp.png");	
					m_rcDevice = getPortraitBitmapRect(m_curDeviceImage.getBitmap(), new Rect( 0, 650, 1006, 2148 ), 2048, 1536, AFSushiElemAlignment.SUSHI_ELEM_RIGHT_BOTTOM);
					m_rcAppIcon = getPortraitBitmapRect(m_iconImage.getBitmap(), new Rect( 100, 208, 406, 515 ), 2048, 1536, AFSushiElemAlignment.SUSHI_ELEM_CENTER);
					m_rcActionButton = getPortraitElemRect(new Rect( 525, 1848, 1486, 1983 ), 2048, 1536);
					m_rcAppHeaderText = getPortraitElemRect(new Rect( 459, 268, 1486, 465 ), 2048, 1536);
					m_rcAppDetailsText = getPortraitElemRect(new Rect( 789, 872, 1486, 1115 ), 2048, 1536);
					
					m_appNameTextPaint.setTextSize( (int)(m_rcAppIcon.height() * 0.368) );
					m_appCategoryTextPaint.setTextSize( (int)(m_rcAppIcon.height() * 0.184) );
					m_appDetailsTextPaint.setTextSize( (int)(m_rcAppIcon.height() * 0.177) );
				} else {
					af_Log.d(CLASS_TAG, "portrait tablet, portrait ad");
					
					m_nDeviceAnimType = 2; // from bottom
					AFUtils.disposeTransientBitmap(m_context, m_curDeviceImage);
					m_curDeviceImage = AFUtils.loadTransientBitmap(m_context, "tablet_hostp_adl.png");
					m_rcDevice = getPortraitBitmapRect(m_curDeviceImage.getBitmap(), new Rect( -315, 925, 1861, 2066 ), 2048, 1536, AFSushiElemAlignment.SUSHI_ELEM_CENTER);
					m_rcAppIcon = getPortraitBitmapRect(m_iconImage.getBitmap(), new Rect( 99, 198, 406, 506 ), 2048, 1536, AFSushiElemAlignment.SUSHI_ELEM_CENTER);
					m_rcActionButton = getPortraitElemRect(new Rect( 287, 1816, 1249, 1952 ), 2048, 1536);
					m_rcAppHeaderText = getPortraitElemRect(new Rect( 459, 263, 1465, 449 ), 2048, 1536);
					m_rcAppDetailsText = getPortraitElemRect(new Rect( 98, 629, 1465, 920 ), 2048, 1536);
					
					m_appNameTextPaint.setTextSize( (int)(m_rcAppIcon.height() * 0.368) );
					m_appCategoryTextPaint.setTextSize( (int)(m_rcAppIcon.height() * 0.184) );
					m_appDetailsTextPaint.setTextSize( (int)(m_rcAppIcon.height() * 0.177) );
				}
			}
		} else {
			AFUtils.disposeTransientBitmap(m_context, m_curDeviceImage);
			// Phones use one device image for all four phone cases. Any image from an earlier
			// layout is freed first because the image is reloaded on every size change.
			m_curDeviceImage = AFUtils.loadTransientBitmap(m_context, "phone_all.png");
			
			if (m_bLandscapeDevice) {
				m_rcAdBadge = getLandscapeBitmapRect(m_adBadgeImage.getBitmap(), new Rect( 1544, 60, 1680, 115 ), 1730, 1080, AFSushiElemAlignment.SUSHI_ELEM_RIGHT_BOTTOM);
				m_rcCloseButton = getLandscapeElemRect(new Rect( 17, 17, 83, 83 ), 1730, 1080);
				
				if (!m_bAdIsLandscape) {
					af_Log.d(CLASS_TAG, "landscape device, portrait ad");
					
					m_nDeviceAnimType = 0;
					m_fTargetDeviceZAngle = -18.0f;
					m_rcDevice = getLandscapeBitmapRect(m_curDeviceImage.getBitmap(), new Rect( -76, 75, 662, 1163 ), 1730, 1080, AFSushiElemAlignment.SUSHI_ELEM_CENTER);
					m_rcAppIcon = getLandscapeBitmapRect(m_iconImage.getBitmap(), new Rect( 790, 193, 1003, 405 ), 1730, 1080, AFSushiElemAlignment.SUSHI_ELEM_CENTER);
					m_rcActionButton = getLandscapeElemRect(new Rect( 791, 859, 1651, 995 ), 1730, 1080);
					m_rcAppHeaderText = getLandscapeElemRect(new Rect( 1052, 230, 1680, 380 ), 1730, 1080);
					m_rcAppDetailsText = getLandscapeElemRect(new Rect( 791, 542, 1680, 859 ), 1730, 1080);

					m_appNameTextPaint.setTextSize( (int)(m_rcAppIcon.height() * 0.401) );
					m_appCategoryTextPaint.setTextSize( (int)(m_rcAppIcon.height() * 0.182) );
					m_appDetailsTextPaint.setTextSize( (int)(m_rcAppIcon.height() * 0.196) );
				} else {
					af_Log.d(CLASS_TAG, "landscape device, landscape ad");
					
					m_nDeviceAnimType = 0; // from left
					// The resting angle is 60 degrees.
					m_fTargetDeviceZAngle = 188.0f - 128.0f;
					m_rcDevice = getLandscapeBitmapRect(m_curDeviceImage.getBitmap(), new Rect( -236, 193, 845, 1180 ), 1730, 1080, AFSushiElemAlignment.SUSHI_ELEM_RIGHT_BOTTOM);
					m_rcAppIcon = getLandscapeBitmapRect(m_iconImage.getBitmap(), new Rect( 428, 81, 640, 294 ), 1730, 1080, AFSushiElemAlignment.SUSHI_ELEM_CENTER);
					m_rcActionButton = getLandscapeElemRect(new Rect( 860, 849, 1682, 985 ), 1730, 1080);
					m_rcAppHeaderText = getLandscapeElemRect(new Rect( 688, 117, 1544, 278 ), 1730, 1080);
					m_rcAppDetailsText = getLandscapeElemRect(new Rect( 860, 499, 1680, 849 ), 1730, 1080);
					
					m_appNameTextPaint.setTextSize( (int)(m_rcAppIcon.height() * 0.392) );
					m_appCategoryTextPaint.setTextSize( (int)(m_rcAppIcon.height() * 0.182) );
					m_appDetailsTextPaint.setTextSize( (int)(m_rcAppIcon.height() * 0.242) );
				}
			} else {
				m_rcAdBadge = getPortraitBitmapRect(m_adBadgeImage.getBitmap(), new Rect( 908, 67, 1043, 122 ), 1920, 1080, AFSushiElemAlignment.SUSHI_ELEM_RIGHT_BOTTOM);
				m_rcCloseButton = getPortraitElemRect(new Rect( 14, 14, 81, 81 ), 1920, 1080);
				
				if (!m_bAdIsLandscape) {
					af_Log.d(CLASS_TAG, "portrait device, portrait ad");
					
					m_nDeviceAnimType = 0; // from left
					m_fTargetDeviceZAngle = 6.0f;
					// The landscape helper is called here with width 1080 and height 1920, which
					// is the same portrait phone base the portrait helpers receive as 1920, 1080.
					m_rcDevice = getLandscapeBitmapRect(m_curDeviceImage.getBitmap(), new Rect( -20, 528, 1000, 1700 ), 1080, 1920, AFSushiElemAlignment.SUSHI_ELEM_RIGHT_BOTTOM);
					m_rcAppIcon = getPortraitBitmapRect(m_iconImage.getBitmap(), new Rect( 60, 153, 273, 365 ), 1920, 1080, AFSushiElemAlignment.SUSHI_ELEM_CENTER);
					m_rcActionButton = getPortraitElemRect(new Rect( 60, 1680, 1021, 1816 ), 1920, 1080);
					m_rcAppHeaderText = getPortraitElemRect(new Rect( 321, 191, 1043, 330 ), 1920, 1080);
					m_rcAppDetailsText = getPortraitElemRect(new Rect( 61, 475, 907, 667 ), 1920, 1080);
					
					m_appNameTextPaint.setTextSize( (int)(m_rcAppIcon.height() * 0.392) );
					m_appCategoryTextPaint.setTextSize( (int)(m_rcAppIcon.height() * 0.172) );
					m_appDetailsTextPaint.setTextSize( (int)(m_rcAppIcon.height() * 0.252) );
					// Measures the upper-cased tagline plus one extra line, which is the space the
					// star row takes below the details. If the device would overlap that text, the
					// device is moved down by the overlap.
					StaticLayout sl = new StaticLayout(m_strAdAppDetails.toUpperCase() + "\nXXX", m_appDetailsTextPaint, m_rcAppDetailsText.width(), Layout.Alignment.ALIGN_CENTER, 1, 1, false);
					int nAppDetailsTextHeight = sl.getHeight();
					// Example: details top 300 and measured height 120 give a new top of 420. A
					// device top of 400 moves to 420, and its bottom also moves down by 20, so its
					// height is kept.
					if (m_rcDevice.top < m_rcAppDetailsText.top + nAppDetailsTextHeight) {
						int nNewTop = m_rcAppDetailsText.top + nAppDetailsTextHeight;
						m_rcDevice.bottom += nNewTop - m_rcDevice.top;
						m_rcDevice.top = nNewTop;
					}
				} else {
					af_Log.d(CLASS_TAG, "portrait device, landscape ad");
					
					m_nDeviceAnimType = 0; // from left
					m_fTargetDeviceZAngle = 48.4f;
					m_rcDevice = getPortraitBitmapRect(m_curDeviceImage.getBitmap(), new Rect( -136, 759, 1000, 1661 ), 1920, 1080, AFSushiElemAlignment.SUSHI_ELEM_CENTER);
					m_rcAppIcon = getPortraitBitmapRect(m_iconImage.getBitmap(), new Rect( 60, 153, 273, 365 ), 1920, 1080, AFSushiElemAlignment.SUSHI_ELEM_CENTER);
					m_rcActionButton = getPortraitElemRect(new Rect( 60, 1640, 1021, 1776 ), 1920, 1080);
					m_rcAppHeaderText = getPortraitElemRect(new Rect( 321, 191, 1043, 330 ), 1920, 1080);
					m_rcAppDetailsText = getPortraitElemRect(new Rect( 70, 528, 908, 895 ), 1920, 1080);

					m_appNameTextPaint.setTextSize( (int)(m_rcAppIcon.height() * 0.392) );
					m_appCategoryTextPaint.setTextSize( (int)(m_rcAppIcon.height() * 0.172) );
					m_appDetailsTextPaint.setTextSize( (int)(m_rcAppIcon.height() * 0.252) );
				}
			}
		}

		af_Log.d(CLASS_TAG, "app icon at " + m_rcAppIcon);
		af_Log.d(CLASS_TAG, "app header at " + m_rcAppHeaderText);
		af_Log.d(CLASS_TAG, "app details at " + m_rcAppDetailsText);
		af_Log.d(CLASS_TAG, "action button at " + m_rcActionButton);
		af_Log.d(CLASS_TAG, "close button at " + m_rcCloseButton);


		// Find action button text size that best fits the box ...
		CharSequence buttonTextString = AFUtils.getActionButtonText(m_bIsFreeApp);
		// The button text size starts at the full button height and drops by 0.5 until the wrapped
		// text is shorter than half the button. For a 136 px button the text must measure under 68
		// px.
		int nButtonWidth = m_rcActionButton.width();
		int nButtonHeight = m_rcActionButton.height();
		int nTextHeight = 0;
		float fButtonTextSize = nButtonHeight;
		float fButtonHeightFraction = 0.5f;
		m_actionButtonTextPaint.setTextSize(fButtonTextSize);
		do {
			nTextHeight = AFUtils.getTextHeight(buttonTextString, m_actionButtonTextPaint, nButtonWidth);
			if (nTextHeight >= (int)(nButtonHeight * fButtonHeightFraction)) {
				fButtonTextSize = fButtonTextSize - 0.5f;
				m_actionButtonTextPaint.setTextSize(fButtonTextSize);
			}
		} while (nTextHeight >= (int)(nButtonHeight * fButtonHeightFraction));

		// Prepare close buttons ...
		Bitmap closeNormalBitmap = Bitmap.createBitmap( m_rcCloseButton.right - m_rcCloseButton.left, m_rcCloseButton.bottom - m_rcCloseButton.top,Bitmap.Config.ARGB_8888 );
		Canvas closeNormalCanvas = new Canvas( closeNormalBitmap );
		m_closeButtonNormalSVG.renderToCanvas(closeNormalCanvas);
		m_closeButtonNormalImage = new BitmapDrawable( m_context.getResources(), closeNormalBitmap );
		Bitmap closeDownBitmap = Bitmap.createBitmap( m_rcCloseButton.right - m_rcCloseButton.left, m_rcCloseButton.bottom - m_rcCloseButton.top,Bitmap.Config.ARGB_8888 );
		Canvas closeDownCanvas = new Canvas( closeDownBitmap );
		m_closeButtonDownSVG.renderToCanvas(closeDownCanvas);
		m_closeButtonDownImage = new BitmapDrawable( m_context.getResources(), closeDownBitmap );

		af_Log.d(CLASS_TAG, "rendered close button");
	}

	/**
	 * Treats the whole view as two targets: the close area, enlarged by a margin, and everything
	 * else, which acts as the action button. The action happens on ACTION_UP at the release
	 * position, so pressing on close and releasing elsewhere counts as an action button tap. All
	 * events are consumed.
	 */
	@Override public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();

		// The margin scales with the visible width: a 1080 px wide view gets 90*1080/1920 = 50 px
		// around the close button.
		int nCloseMargin = 90*m_nViewWidth/1920; // number of pixels around the close button that are also considered part of the button

		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if ((x >= m_rcCloseButton.left-nCloseMargin) && (y >= m_rcCloseButton.top-nCloseMargin) && (x < m_rcCloseButton.right+nCloseMargin) && (y < m_rcCloseButton.bottom+nCloseMargin)) {
				setCloseButtonState(true);
			} else {
				setActionButtonState(true);
			}
		}
		// Both pushed states are cleared on UP and CANCEL, while only UP triggers an action; a
		// cancelled gesture just restores the normal look.
		if ((event.getAction() == MotionEvent.ACTION_UP) || (event.getAction() == MotionEvent.ACTION_CANCEL)) {
			setActionButtonState(false);
			setCloseButtonState(false);

			if (event.getAction() == MotionEvent.ACTION_UP) {
				if ((x >= m_rcCloseButton.left-nCloseMargin) && (y >= m_rcCloseButton.top-nCloseMargin) && (x < m_rcCloseButton.right+nCloseMargin) && (y < m_rcCloseButton.bottom+nCloseMargin)) {
					af_Log.d(CLASS_TAG, "Close button tapped");
					onAdDismissed(true);
				} else {
					af_Log.d(CLASS_TAG, "sushi view tapped");
					onActionButtonClicked();
				}
			}
		}
		return true;
	}

	/**
	 * The state change and redraw are posted to the UI thread, so the pushed flags are read and
	 * written only there.
	 */
	private void setActionButtonState(final boolean bPushed)
	{
		((Activity)m_context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				m_bActionButtonPushed = bPushed;
				invalidate();
			}});
	}

	private void setCloseButtonState(final boolean bPushed)
	{
		((Activity)m_context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				m_bCloseButtonPushed = bPushed;
				invalidate();
			}});
	}

	/**
	 * Back is handled on key up. Before the drawn intro has finished it is swallowed without
	 * closing the ad.
	 */
	@Override
	public boolean onKeyUp(int keyCode, android.view.KeyEvent event) {
		if (keyCode == android.view.KeyEvent.KEYCODE_BACK) {
			if (m_bStartupAnimsPlayed)
				onAdDismissed(true);
			return true; // back is always consumed; it only dismisses once the startup animation has played
		}

		return super.onKeyUp(keyCode, event);
	}

	/**
	 * All drawing happens here, in back-to-front order: background, phone separator line,
	 * screenshot inside the rotated device, badge, icon, texts, stars, action button and close
	 * button. The m_ready check holds the view blank until the tint thread has finished, and the
	 * size and image checks cover the time before layout and after finish.
	 */
	@SuppressLint("DrawAllocation")
	@Override
	protected void dispatchDraw(Canvas canvas) {
		synchronized(this) {
			if (!m_ready)
				return;
		}

		if (m_bSizeKnown && (m_backgroundImage != null) && (m_adBadgeImage != null) && (m_closeButtonNormalImage != null) && (m_closeButtonDownImage != null) && (m_curDeviceImage != null) && (m_iconImage != null) && (m_screenshotImage != null) && !m_bFinished) {
			// Animation parameters.
			float fAdAlpha = 0.0f;
			float fDeviceAlpha = 0.0f;
			float fActionButtonAlpha = 0.0f;
			float fCloseButtonAlpha = 0.0f;
			float fIconAlpha = 0.0f;
			float fAdBadgeAlpha = 0.0f;

			int nDeviceDstWidth = 0;
			int nDeviceDstHeight = 0;
			int nDeviceXOffset = 0;
			int nDeviceYOffset = 0;
			int nDeviceSrcWidth = 0;
			int nDeviceSrcHeight = 0;
			float fDeviceZAngleOffset = 0.0f;

			float fActionButtonScale = 1.0f;

			// Corners of the device image's screen, in device-bitmap pixels, in the same order as
			// the screenshot corners in src (top-left, top-right, bottom-right, bottom-left). The
			// landscape phone quad lists the portrait quad's points starting one corner later,
			// which turns a landscape screenshot a quarter turn on the same phone image. The
			// arrays are rebuilt on every frame because the mapping loop below overwrites them.
			float[] dstPhoneLandscape = new float[]{
				537, 821,
				875, 63,
				1307, 217,
				963, 1007 };

			float[] dstPhonePortrait = new float[]{
				875, 63,
				1307, 217,
				963, 1007,
				537, 821};

			float[] dstTabletPortraitAd = new float[]{
				79, 270,
				495, 97,
				843, 759,
				424, 958 };

			float[] dstLandscapeTabletLandscapeAd = new float[]{
				122, 383,
				779, 62,
				1055, 479,
				413, 851 };

			float[] dstPortraitTabletLandscapeAd = new float[]{
				367, 49,
				1124, 46,
				1124, 509,
				367, 520 };

			// Runs once, on the first drawn frame. The gradients are built relative to the
			// button's centre because the button is drawn after the canvas is moved to that
			// centre.
			if (!m_bFirstFrameDrawn) {
				m_bFirstFrameDrawn = true;

				af_Log.p(CLASS_TAG, "first frame: " + System.currentTimeMillis());

				// Create action button gradients
				int cx = m_rcActionButton.centerX();
				int cy = m_rcActionButton.centerY();
				Rect rcButtonTranslated = new Rect( m_rcActionButton.left-cx, m_rcActionButton.top-cy, m_rcActionButton.right-cx, m_rcActionButton.bottom-cy );
				// The dominant hue is moved by 90 degrees and put into one of four bands. Example:
				// a hue of 200 becomes 290 and falls in the 225..315 band; a hue of 0 becomes 90
				// and takes the final branch.
				float fHue = m_iconDominantHSV[0] + 90;
				while (fHue < 0)
					fHue += 360;
				fHue = fHue % 360;

				if ((fHue < 45) || (fHue >= 315)) {
					// green
					m_actionButtonNormalPaint.setShader(new LinearGradient(0, rcButtonTranslated.top, 0, rcButtonTranslated.bottom, 0xff9ce637, 0xff61b423, Shader.TileMode.MIRROR));
					m_actionButtonPushedPaint.setShader(new LinearGradient(0, rcButtonTranslated.top, 0, rcButtonTranslated.bottom, 0xff7cc617, 0xff419403, Shader.TileMode.MIRROR));
					m_actionButtonTextPaint.setColor(0xff1f4f00);
				} else if ((fHue >= 225) && (fHue < 315)) {
					// yellow
					m_actionButtonNormalPaint.setShader(new LinearGradient(0, rcButtonTranslated.top, 0, rcButtonTranslated.bottom, 0xfffff038, 0xffffc004, Shader.TileMode.MIRROR));
					m_actionButtonPushedPaint.setShader(new LinearGradient(0, rcButtonTranslated.top, 0, rcButtonTranslated.bottom, 0xffcfc018, 0xffcfa000, Shader.TileMode.MIRROR));
					m_actionButtonTextPaint.setColor(0xffac5000);
				} else if ((fHue >= 135) && (fHue < 225)) {
					// red
					m_actionButtonNormalPaint.setShader(new LinearGradient(0, rcButtonTranslated.top, 0, rcButtonTranslated.bottom, 0xfffd501d, 0xffe61f3a, Shader.TileMode.MIRROR));
					m_actionButtonPushedPaint.setShader(new LinearGradient(0, rcButtonTranslated.top, 0, rcButtonTranslated.bottom, 0xffcd3000, 0xffc6001a, Shader.TileMode.MIRROR));
					m_actionButtonTextPaint.setColor(0xffffffff);
				} else {
					// blue
					m_actionButtonNormalPaint.setShader(new LinearGradient(0, rcButtonTranslated.top, 0, rcButtonTranslated.bottom, 0xff417dea, 0xff4328dd, Shader.TileMode.MIRROR));
					m_actionButtonPushedPaint.setShader(new LinearGradient(0, rcButtonTranslated.top, 0, rcButtonTranslated.bottom, 0xff215dca, 0xff2308cd, Shader.TileMode.MIRROR));
					m_actionButtonTextPaint.setColor(0xffffffff);
				}
			}

			// Intro timeline in ms after m_nStartSysTime: background fades 0–125; close button,
			// badge and icon fade 125–250; the device slides 300–750 and fades 500–550; the action
			// button fades and pulses 800–1300; the intro ends at 1500.
			if (!m_bStartupAnimsPlayed) {
				long nCurSysTime = SystemClock.uptimeMillis();
				long nTimeElapsed = nCurSysTime - m_nStartSysTime;

				// Clamped to 1500 so the final values are used, and marked as played so later
				// frames take the static branch and stop requesting redraws.
				if (nTimeElapsed >= 1500) {
					nTimeElapsed = 1500;
					m_bStartupAnimsPlayed = true;
				}

				if (nTimeElapsed < 125) {
					// Ad animates in during 125ms
					fAdAlpha = nTimeElapsed / 125.0f;
				} else {
					// Close button, action button, app icon and ad badge animate in during 125ms
					fAdAlpha = 1.0f;
					if (nTimeElapsed < 250) {
						// The action button alpha set here is overwritten below by its own
						// 800–1300 ms fade, so only the other three elements use this 125–250 ms
						// fade.
						fCloseButtonAlpha = fAdBadgeAlpha = fIconAlpha = fActionButtonAlpha = (nTimeElapsed-125) / 125.0f;
					} else {
						fCloseButtonAlpha = fAdBadgeAlpha = fIconAlpha = fActionButtonAlpha = 1.0f;
					}
					// Delay device animation by 250ms
					if (nTimeElapsed < 500) {
						fDeviceAlpha = 0;
					} else if (nTimeElapsed < 550) {
						fDeviceAlpha = (nTimeElapsed - 500.0f) / 50.0f;
					} else {
						fDeviceAlpha = 1.0f;
					}

					int nDeviceStartX;
					int nDeviceStartY;
					float fDeviceStartZAngleOffset;

					// Start positions: type 1 begins half a device width past the right edge of
					// the visible area, type 0 one device width left of it, and any other type
					// below its bottom edge. Each start adds ±15 degrees of extra rotation.
					if (m_nDeviceAnimType == 1) {
		       			nDeviceStartX = m_nViewX + m_nViewWidth + m_rcDevice.width()/2;
		       			nDeviceStartY = m_rcDevice.top;
		       			fDeviceStartZAngleOffset = 15.0f;
					} else if (m_nDeviceAnimType == 0) {
						nDeviceStartX = m_nViewX - m_rcDevice.width();
		       			nDeviceStartY = m_rcDevice.top;
		       			fDeviceStartZAngleOffset = -15.0f;
					} else {
						nDeviceStartX = m_rcDevice.left;
						nDeviceStartY = m_nViewY + m_nViewHeight + m_rcDevice.height()/2;
		       			fDeviceStartZAngleOffset = 15.0f;
					}

					// Before 300 ms the device waits at its start position; it is still fully
					// transparent then, since its fade begins at 500 ms.
					if (nTimeElapsed < 300) {
						nDeviceXOffset = nDeviceStartX - m_rcDevice.left;
						nDeviceYOffset = 0;
						fDeviceZAngleOffset = fDeviceStartZAngleOffset;
					} else if (nTimeElapsed < 750) {
						// Example at 525 ms: the factor is 225/450 = 0.5, so a -15 degree start
						// offset is -7.5 degrees. The angle decays linearly, and only the position
						// uses the ease-out curve.
						float fDeviceSlideFactor = (nTimeElapsed - 300.0f) / 450.0f;
						if (fDeviceSlideFactor > 1.0f)
							fDeviceSlideFactor = 1.0f;

						fDeviceZAngleOffset = fDeviceStartZAngleOffset * (1.0f - fDeviceSlideFactor);
						fDeviceSlideFactor = AFUtils.applyEaseOut(fDeviceSlideFactor);
						nDeviceXOffset = (int)((nDeviceStartX - m_rcDevice.left) * (1.0f - fDeviceSlideFactor));
						nDeviceYOffset = (int)((nDeviceStartY - m_rcDevice.top) * (1.0f - fDeviceSlideFactor));
					} else {
						nDeviceXOffset = 0;
						nDeviceYOffset = 0;
						fDeviceZAngleOffset = 0;
					}

					// Fade in and pulse the action button during 500ms
					if (nTimeElapsed < 800)
						fActionButtonAlpha = 0.0f;
					else if (nTimeElapsed < 1300)
						fActionButtonAlpha = (nTimeElapsed - 800.0f) / 500.0f;
					else
						fActionButtonAlpha = 1.0f;
					if (nTimeElapsed < 800) {
						fActionButtonScale = 1.0f;
					} else if (nTimeElapsed < 1300) {
						// |sin| over one 500 ms period gives two bumps, scaled by (1300 - t)/800.
						// At 925 ms the scale is 1 + 375/800 ≈ 1.47; at 1175 ms it is 1 + 125/800
						// ≈ 1.16.
						fActionButtonScale = 1.0f + (Math.abs((float)Math.sin((nTimeElapsed - 800.0) * 2.0 * Math.PI / 500.0)) * ((1300.0f - nTimeElapsed) / 800.0f));
					} else {
						fActionButtonScale = 1.0f;
					}
				}
			} else {
				fAdAlpha = 1.0f;
				fDeviceAlpha = 1.0f;
				fActionButtonAlpha = 1.0f;
				fCloseButtonAlpha = 1.0f;
				fIconAlpha = 1.0f;
				fAdBadgeAlpha = 1.0f;
				fActionButtonScale = 1.0f;
			}

			// Set the background image with alpha ...
			m_backgroundPaint.setAlpha((int)(fAdAlpha*255));

			// Initialize a mapping rect using the device's size to correspond to
			// a rect using the background size calculated for the tilt and device ratio to make up for scrolling

			int tilt = (int)m_tilt;
			if (tilt < 0)
				tilt = 0;
			if (tilt > m_nTiltRange)
				tilt = m_nTiltRange;

			// Draw the background ....
			if (m_bLandscapeDevice) {
				// The crop is taken from the top-left of the bitmap with the aspect of the
				// destination, which is (view width + tilt range) by view height. Example: a 1280
				// x 800 view, range 80, 2048 x 1536 bitmap gives a crop height of 800*2048/1360 =
				// 1204.
				Bitmap bm = m_backgroundImage.getBitmap();
				int nBgHeight = m_nTotalViewHeight*bm.getWidth()/(m_nTotalViewWidth+m_nTiltRange);
				if (nBgHeight> bm.getHeight())
					nBgHeight = bm.getHeight();
				canvas.drawBitmap(bm, new Rect( 0, 0, bm.getWidth(), nBgHeight), new Rect( -tilt, 0, m_nTotalViewWidth+m_nTiltRange-tilt, m_nTotalViewHeight), m_backgroundPaint );
			} else {
				Bitmap bm = m_backgroundImage.getBitmap();
				// Portrait views crop the width instead. Example: a 1080 x 1920 view, range 80,
				// 1536 x 2048 bitmap gives 1160*2048/1920 = 1237 px. Both branches draw from -tilt
				// to width+range-tilt, so the tilt slides the image left or right.
				int nBgWidth = (m_nTotalViewWidth+m_nTiltRange)*bm.getHeight()/m_nTotalViewHeight;
				if (nBgWidth> bm.getWidth())
					nBgWidth = bm.getWidth();
				canvas.drawBitmap(bm, new Rect( 0, 0, nBgWidth, bm.getHeight()), new Rect( -tilt, 0, m_nTotalViewWidth+m_nTiltRange-tilt, m_nTotalViewHeight), m_backgroundPaint );
			}
			
			// On phones, draw a thin separator line between the app icon and the details text
			
			if (!m_bTabletDevice && (fIconAlpha > 0)) {
				int x1 = 0;
				int x2 = 0;
				int y = 0;
				
				if (m_bLandscapeDevice)
				{
					if (!m_bAdIsLandscape)
					{
	                    x1 = m_rcAppIcon.left - 50*m_nViewWidth/1730;
	                    x2 = m_nViewX + m_nViewWidth;
	                    // Draw line at the middle of vertical space between icon and details text
						y = m_rcAppIcon.bottom + (m_rcAppDetailsText.top-m_rcAppIcon.bottom)/2;
					} else
					{
	                    x1 = m_rcAppHeaderText.left;
	                    x2 = m_nViewX + m_nViewWidth;
	                    // Draw line at the middle of vertical space between icon and details text
						y = m_rcAppIcon.bottom + (m_rcAppDetailsText.top-m_rcAppIcon.bottom)/2;
					}
				} else
				{
					if (!m_bAdIsLandscape)
					{
	                    x1 = 0;
	                    x2 = m_rcAppDetailsText.right;
	                    // Draw line at the middle of vertical space between icon and details text
						y = m_rcAppIcon.bottom + (m_rcAppDetailsText.top-m_rcAppIcon.bottom)/2;
					} else
					{
	                    x1 = 0;
	                    x2 = m_rcAdBadge.left;
	                    // Draw line at the middle of vertical space between icon and details text
						y = m_rcAppIcon.bottom + (m_rcAppDetailsText.top-m_rcAppIcon.bottom)/2;
					}
				}

				canvas.drawRoundRect(new RectF( x1-1, y-1, x2+1, y+1), 1, 1, m_imagePaint);
			}

			// Draw the device ...
			
			nDeviceSrcWidth = m_curDeviceImage.getBitmap().getWidth();
			nDeviceSrcHeight = m_curDeviceImage.getBitmap().getHeight();
			// The device is drawn about its own centre: the canvas is moved to the centre plus the
			// intro offsets and rotated by the resting angle plus the intro angle offset.
			// rcDeviceTranslated is the device rectangle relative to that centre.
			int cx = m_rcDevice.centerX();
			int cy = m_rcDevice.centerY();

			canvas.save();
			canvas.translate(cx+nDeviceXOffset, cy+nDeviceYOffset);
			canvas.rotate(m_fTargetDeviceZAngle + fDeviceZAngleOffset);
			Rect rcDeviceTranslated = new Rect( m_rcDevice.left-cx, m_rcDevice.top-cy, m_rcDevice.right-cx, m_rcDevice.bottom-cy );

			{
				Matrix mat = new Matrix();
				float[] dst;
				
				// The quad is picked by device type and screenshot orientation. Phones choose only
				// by screenshot orientation because all phone cases share one device image.
				if (m_bTabletDevice) {
					if (!m_bAdIsLandscape)
						dst = dstTabletPortraitAd;
					else {
						if (m_bLandscapeDevice)
							dst = dstLandscapeTabletLandscapeAd;
						else
							dst = dstPortraitTabletLandscapeAd;
					}
				} else {
					if (m_bAdIsLandscape)
						dst = dstPhoneLandscape;
					else
						dst = dstPhonePortrait;
				}
				
				nDeviceDstWidth = m_rcDevice.width();
				nDeviceDstHeight = m_rcDevice.height();
				float[] src = new float[]{
					0, 0,
					m_screenshotImage.getBitmap().getWidth(), 0,
					m_screenshotImage.getBitmap().getWidth(), m_screenshotImage.getBitmap().getHeight(),
					0, m_screenshotImage.getBitmap().getHeight() };

				// map screen screenshot from device image points to (0,0)-(w,h) screen points
				for (int i=0;i<8;i+=2) {
					// Scales each quad point from device-bitmap pixels to the device's drawn size,
					// relative to its centre. For example, if a 1400 px wide image is drawn 700 px
					// wide, x = 875 maps to left + 437.
					dst[i] = rcDeviceTranslated.left + (int)(dst[i]*nDeviceDstWidth/nDeviceSrcWidth);
					dst[i+1] = rcDeviceTranslated.top + (int)(dst[i+1]*nDeviceDstHeight/nDeviceSrcHeight);
				}

				// setPolyToPoly maps the screenshot's full rectangle onto the four screen corners.
				// This draws it in perspective inside the rotated device; the device image is then
				// drawn over it.
				mat.setPolyToPoly(src, 0, dst, 0, 4);
				canvas.save();
				canvas.concat(mat);

				m_imagePaint.setAlpha((int)(255*fDeviceAlpha));
				canvas.drawBitmap( m_screenshotImage.getBitmap(), null, new RectF(0, 0, m_screenshotImage.getBitmap().getWidth(), m_screenshotImage.getBitmap().getHeight()), m_imagePaint );
				canvas.restore();
				m_imagePaint.setAlpha((int)(255*fDeviceAlpha));
				canvas.drawBitmap( m_curDeviceImage.getBitmap(), null, rcDeviceTranslated, m_imagePaint );
			}

			// Undoes the device's move and rotation, so the remaining elements are drawn in plain
			// view coordinates.
			canvas.restore();

			// Draw the ad badge ...
			m_imagePaint.setAlpha((int)(255*fAdBadgeAlpha));
			canvas.drawBitmap( m_adBadgeImage.getBitmap(), null, m_rcAdBadge, m_imagePaint );

			// Draw the app icon ...
			m_imagePaint.setAlpha((int)(255*fIconAlpha));
			canvas.drawBitmap( m_iconImage.getBitmap(), null, m_rcAppIcon, m_imagePaint );

			// Draw the app title
			
	        StaticLayout sl = new StaticLayout(m_strAdAppName, m_appNameTextPaint, m_rcAppHeaderText.width(), Layout.Alignment.ALIGN_NORMAL, 1, 1, false);
	        // Name and category are laid out separately at the header width and stacked: the
	        // category starts where the name's measured height ends.
	        StaticLayout sl2 = new StaticLayout(m_strAdAppCategory, m_appCategoryTextPaint, m_rcAppHeaderText.width(), Layout.Alignment.ALIGN_NORMAL, 1, 1, false);

	        int nAppNameHeight = sl.getHeight();
	        int nAppCategoryHeight = sl2.getHeight();

	        int nAppHeaderY = 0;

			// In the landscape-tablet portrait-ad case the header sits below the icon with a gap
			// of 15360/m_nViewHeight px (10 px at 1536, 20 px at 768). Otherwise the pair is
			// centred on the icon: an icon from 100 to 300 with a 60 px name and a 30 px category
			// starts at 100 + (200 - 90)/2 = 155.
			if (m_bTabletDevice && m_bLandscapeDevice && !m_bAdIsLandscape) {
		        // place the header below the icon
				nAppHeaderY = m_rcAppIcon.bottom+15360/m_nViewHeight;
			} else {
		        // center name and category vertically next to the icon
				nAppHeaderY = m_rcAppIcon.top + (m_rcAppIcon.bottom - m_rcAppIcon.top - nAppNameHeight - nAppCategoryHeight)/2;
			}
		    
			canvas.save();
	        canvas.translate(m_rcAppHeaderText.left, nAppHeaderY);
	        sl.draw(canvas);
	        canvas.restore();
	        canvas.save();
	        canvas.translate(m_rcAppHeaderText.left, nAppHeaderY+nAppNameHeight);
	        sl2.draw(canvas);
	        canvas.restore();
	        
	        // Draw the app details and user rating
	        
	        sl = new StaticLayout(m_strAdAppDetails.toUpperCase(), m_appDetailsTextPaint, m_rcAppDetailsText.width(), Layout.Alignment.ALIGN_NORMAL, 1, 1, false);
	        // The tagline is drawn upper-cased at the details rectangle's top-left; its measured
	        // height places the star row just below it.
	        int nAppDetailsHeight = sl.getHeight();
			canvas.save();
	        canvas.translate(m_rcAppDetailsText.left, m_rcAppDetailsText.top);
	        sl.draw(canvas);
	        canvas.restore();

	        // Stars are drawn only for ratings of 4.0 or higher and only if the stars image
	        // loaded. They are clipped to a fraction of the stars bitmap's width and faded with
	        // the icon.
	        if ((m_userRating >= 4.0) && (m_starsImage != null)) {
	        	int nRatingY = m_rcAppDetailsText.top + nAppDetailsHeight;
				int nStarsSrcWidth = m_starsImage.getBitmap().getWidth();
				int nStarsSrcHeight = m_starsImage.getBitmap().getHeight();
	            // The star row is one line of details text tall. It is then shifted down and
	            // shortened by 20%: a 30 px line gives an offset of 6 and a height of 24, with the
	            // width kept in the bitmap's aspect.
	            sl2 = new StaticLayout("X", m_appDetailsTextPaint, m_rcAppDetailsText.width(), Layout.Alignment.ALIGN_NORMAL, 1, 1, false);
	            int nStarsDstHeight = sl2.getHeight();
				if (nStarsDstHeight < 1)
					nStarsDstHeight = 1;
				// adjust height to not reserve blank space
				nRatingY += nStarsDstHeight*0.2;
				nStarsDstHeight -= nStarsDstHeight*0.2;
				int nStarsDstWidth = nStarsSrcWidth*nStarsDstHeight/nStarsSrcHeight;
				// The rating is rounded down to half steps after adding 0.1, at 0.1 of the width
				// per half step, plus a 0.0125 margin. For 4.3: floor(8.8) = 8, so the fraction is
				// 0.8125.
				double fRatingFraction = (Math.floor((m_userRating+0.1)*2)/10.0) + 0.0125;
				if (fRatingFraction < 0)
					fRatingFraction = 0;
				if (fRatingFraction > 1.0)
					fRatingFraction = 1.0;
				
				// Half star: draw the next half step at half alpha first
				if ((int)Math.floor((m_userRating+0.1)*2) % 2 != 0) // 0.5 ...
				{
					// When the step count is odd, the next half step is drawn first at half alpha.
					// For 4.45: floor(9.1) = 9, so the upper fraction is 1.0125, clamped to 1.0,
					// and the full-alpha draw then covers 0.9125.
					double fUpperRatingFraction = (Math.floor((m_userRating+0.1)*2+1)/10.0) + 0.0125;
					if (fUpperRatingFraction < 0)
						fUpperRatingFraction = 0;
					if (fUpperRatingFraction > 1.0)
						fUpperRatingFraction = 1.0;
					m_imagePaint.setAlpha((int)(255*fIconAlpha*0.5f));
					canvas.drawBitmap(m_starsImage.getBitmap(), new Rect(0, 0, (int)(nStarsSrcWidth*fUpperRatingFraction), nStarsSrcHeight), new Rect(m_rcAppDetailsText.left, nRatingY, m_rcAppDetailsText.left+(int)(nStarsDstWidth*fUpperRatingFraction), nRatingY+nStarsDstHeight), m_imagePaint);
				}
				m_imagePaint.setAlpha((int)(255*fIconAlpha));
				canvas.drawBitmap(m_starsImage.getBitmap(), new Rect(0, 0, (int)(nStarsSrcWidth*fRatingFraction), nStarsSrcHeight), new Rect(m_rcAppDetailsText.left, nRatingY, m_rcAppDetailsText.left+(int)(nStarsDstWidth*fRatingFraction), nRatingY+nStarsDstHeight), m_imagePaint);
	        }

	        // Draw action button
			cx = m_rcActionButton.centerX();
			// The button is drawn about its centre so the pulse scale grows it evenly in all
			// directions; the corner radius is 2% of its width.
			cy = m_rcActionButton.centerY();

			canvas.save();
			canvas.translate(cx, cy);
			canvas.scale(fActionButtonScale, fActionButtonScale);

			Rect rcButtonTranslated = new Rect( m_rcActionButton.left-cx, m_rcActionButton.top-cy, m_rcActionButton.right-cx, m_rcActionButton.bottom-cy );
			int nCornerSize = (int)((rcButtonTranslated.right - rcButtonTranslated.left)*0.02f);
			if (m_bActionButtonPushed) {
				m_actionButtonPushedPaint.setAlpha((int)(255*fActionButtonAlpha));
				canvas.drawRoundRect(new RectF(rcButtonTranslated), nCornerSize, nCornerSize, m_actionButtonPushedPaint);
			} else {
				m_actionButtonNormalPaint.setAlpha((int)(255*fActionButtonAlpha));
				canvas.drawRoundRect(new RectF(rcButtonTranslated), nCornerSize, nCornerSize, m_actionButtonNormalPaint);
			}
			m_actionButtonTextPaint.setAlpha((int)(255*fActionButtonAlpha));
			// The label is laid out at the button's width and centred both ways. Its text size was
			// fitted in onSizeChanged, and its colour was set when the gradients were created.
			sl = new StaticLayout(AFUtils.getActionButtonText(m_bIsFreeApp), m_actionButtonTextPaint, m_rcActionButton.width(), Layout.Alignment.ALIGN_CENTER, 1, 1, false);
			canvas.save();
			canvas.translate(rcButtonTranslated.left, rcButtonTranslated.top + (rcButtonTranslated.height() - sl.getHeight())/2);
			sl.draw(canvas);
			canvas.restore();

			canvas.restore();

			// Draw the close button ...
	        if (m_bCloseButtonPushed)
			{
				// The pushed flag is set through setCloseButtonState on touch down and cleared on
				// up or cancel.
				m_imagePaint.setAlpha((int)(255*fCloseButtonAlpha));
                canvas.drawBitmap( m_closeButtonDownImage.getBitmap(), null, m_rcCloseButton, m_imagePaint );
	        } else
	        {
				m_imagePaint.setAlpha((int)(255*fCloseButtonAlpha));
                canvas.drawBitmap( m_closeButtonNormalImage.getBitmap(), null, m_rcCloseButton, m_imagePaint );
	        }

	        // While the intro is running, each frame posts another redraw so the timeline
	        // advances. After it ends, redraws come only from tilt, touch and the other invalidate
	        // calls.
	        if (!m_bStartupAnimsPlayed) {
	        	// Keep redrawing while the startup sequence is animating
	        	((Activity)m_context).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						invalidate();
					}});
	        } 
		}
	}


	/**
	 * Scales a base-design box into the visible area, with the base given as width then height.
	 * The origin is scaled from the left/top edge, and the size is scaled separately and added to
	 * it, so integer rounding can differ by a pixel from the helpers that scale both edges.
	 */
	private Rect getLandscapeElemRect(Rect rcSource, int nSourceWidth, int nSourceHeight)
	{
		Rect dest = new Rect();

		dest.left = m_nViewX + rcSource.left*m_nViewWidth/nSourceWidth;
		dest.top = m_nViewY + rcSource.top*m_nViewHeight/nSourceHeight;
		dest.right = dest.left + (rcSource.right - rcSource.left)*m_nViewWidth/nSourceWidth;
		dest.bottom = dest.top + (rcSource.bottom - rcSource.top)*m_nViewHeight/nSourceHeight;

		return dest;
	}

	/**
	 * Same scaling, but with the base given as height then width, and each edge scaled on its own.
	 * Example: on a 1080 x 1900 area, (14,14,81,81) on a 1920-high, 1080-wide base becomes
	 * (14,13,81,80).
	 */
	private Rect getPortraitElemRect(Rect rcSource, int nSourceHeight, int nSourceWidth)
	{
		Rect dest = new Rect();

		dest.left = m_nViewX + rcSource.left*m_nViewWidth/nSourceWidth;
		dest.top = m_nViewY + rcSource.top*m_nViewHeight/nSourceHeight;
		dest.right = m_nViewX + rcSource.right*m_nViewWidth/nSourceWidth;
		dest.bottom = m_nViewY + rcSource.bottom*m_nViewHeight/nSourceHeight;

		return dest;
	}

	/**
	 * Scales the box like the element helpers, then moves one dimension to match the bitmap's
	 * aspect: the width if the box is taller than wide, otherwise the height. delta can be
	 * negative, which grows the box. Example: a 200 x 100 box with a square bitmap needs height
	 * 200, so delta = -100; CENTER moves the top up 50 and the bottom down 50, RIGHT_BOTTOM keeps
	 * the bottom and moves the top, and LEFT_TOP keeps the top.
	 */
	private Rect getLandscapeBitmapRect(Bitmap bm, Rect rcSource, int nSourceWidth, int nSourceHeight, AFSushiElemAlignment align)
	{
		Rect dest = new Rect();

	    int bmWidth = bm.getWidth();
	    int bmHeight = bm.getHeight();

		dest.left = m_nViewX + rcSource.left*m_nViewWidth/nSourceWidth;
		dest.top = m_nViewY + rcSource.top*m_nViewHeight/nSourceHeight;
		dest.right = m_nViewX + rcSource.right*m_nViewWidth/nSourceWidth;
		dest.bottom = m_nViewY + rcSource.bottom*m_nViewHeight/nSourceHeight;

		if (dest.height() > dest.width()) {
		    // adjust width to keep the bitmap's ratio
		    int nCorrectDestWidth = bmWidth * dest.height() / bmHeight;

		    int delta = dest.width() - nCorrectDestWidth;
		    if (align == AFSushiElemAlignment.SUSHI_ELEM_CENTER) {
		        dest.left += delta/2;
		        dest.right -= delta - delta/2;
		    } else if (align == AFSushiElemAlignment.SUSHI_ELEM_RIGHT_BOTTOM) {
		        dest.left += delta;
		    } else {
		        dest.right -= delta;
		    }
		}
		else {
		    // adjust height to keep the bitmap's ratio
		    int nCorrectDestHeight = bmHeight * dest.width() / bmWidth;

		    int delta = dest.height() - nCorrectDestHeight;
		    if (align == AFSushiElemAlignment.SUSHI_ELEM_CENTER) {
		        dest.top += delta/2;
		        dest.bottom -= delta - delta/2;
		    } else if (align == AFSushiElemAlignment.SUSHI_ELEM_RIGHT_BOTTOM) {
		        dest.top += delta;
		    } else {
		        dest.bottom -= delta;
		    }
		}

		return dest;
	}

	/**
	 * Identical to getLandscapeBitmapRect except that the base is given as height then width,
	 * matching getPortraitElemRect.
	 */
	private Rect getPortraitBitmapRect(Bitmap bm, Rect rcSource, int nSourceHeight, int nSourceWidth, AFSushiElemAlignment align)
	{
		Rect dest = new Rect();

	    int bmWidth = bm.getWidth();
	    int bmHeight = bm.getHeight();

		dest.left = m_nViewX + rcSource.left*m_nViewWidth/nSourceWidth;
		dest.top = m_nViewY + rcSource.top*m_nViewHeight/nSourceHeight;
		dest.right = m_nViewX + rcSource.right*m_nViewWidth/nSourceWidth;
		dest.bottom = m_nViewY + rcSource.bottom*m_nViewHeight/nSourceHeight;

		if (dest.height() > dest.width()) {
		    // adjust width to keep the bitmap's ratio
		    int nCorrectDestWidth = bmWidth * dest.height() / bmHeight;

		    int delta = dest.width() - nCorrectDestWidth;
		    if (align == AFSushiElemAlignment.SUSHI_ELEM_CENTER) {
		        dest.left += delta/2;
		        dest.right -= delta - delta/2;
		    } else if (align == AFSushiElemAlignment.SUSHI_ELEM_RIGHT_BOTTOM) {
		        dest.left += delta;
		    } else {
		        dest.right -= delta;
		    }
		}
		else {
		    // adjust height to keep the bitmap's ratio
		    int nCorrectDestHeight = bmHeight * dest.width() / bmWidth;

		    int delta = dest.height() - nCorrectDestHeight;
		    if (align == AFSushiElemAlignment.SUSHI_ELEM_CENTER) {
		        dest.top += delta/2;
		        dest.bottom -= delta - delta/2;
		    } else if (align == AFSushiElemAlignment.SUSHI_ELEM_RIGHT_BOTTOM) {
		        dest.top += delta;
		    } else {
		        dest.bottom -= delta;
		    }
		}

		return dest;
	}

	// Low-pass filter for the accelerometer values
	private float[] lowPass( float[] input, float[] output ) {
		// The first call stores the input array itself as the filter state. Example: state 0 with
		// readings of 10 and 10 moves to 2, then 3.6.
		if ( output == null ) return input;

		for ( int i=0; i<input.length; i++ ) {
			output[i] += ACCELEROMETER_ALPHA * (input[i] - output[i]);
		}
		return output;
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// Locked so that the filter state and the listening flag change in step with pause, resume
		// and finish. The values are cloned because the first call keeps the array itself as
		// filter state.
		synchronized(this) {
			switch ( event.sensor.getType() ) {
			case Sensor.TYPE_ACCELEROMETER:
				m_accelVals = lowPass( event.values.clone(), m_accelVals );

				if (m_accelVals != null) {
					onAccelerometerChanged(m_accelVals[0], m_accelVals[1], m_accelVals[2]);
				}
				break;
			}
		}
	}

	/**
	 * Accuracy changes are ignored; the method exists only because SensorEventListener requires
	 * it.
	 */
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
