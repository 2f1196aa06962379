/*
 * Displays one app ad as an Android View, holds its icon and screenshot, and reports display,
 * impression, click and dismissal events through the AFAdSDKPrivateAdDisplayEvents object passed
 * to setAppDetails. Until onAssetsReceived delivers the bitmaps the view measures as 0x0; after
 * that, onMeasure takes its size from the size provider, fires the display listener once and
 * starts the impression check. That check is a small state machine driven by a java.util.Timer,
 * and it shares its timer and state with internalCleanup under the view's own lock. setAppDetails
 * must run before any event is tracked, since every event call goes through m_adDisplayEvents.
 * getExtScreenshotAsBitmap separately renders the screenshot over a blurred copy of itself inside
 * a phone frame.
 */
package com.norvinex.adUnitJAR.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import com.norvinex.adUnitJAR.adUnit.Ad;
import com.norvinex.adUnitJAR.sdkimpl.AFAdSDKPrivateAdDisplayEvents;
import com.norvinex.adUnitJAR.sdkimpl.AFSDKFactory;
import com.norvinex.adUnitJAR.sdkimpl.DefaultAFAdSDK;
import com.norvinex.adUnitJAR.utils.AFUtils;
import com.norvinex.appbooster.jar.af_Log;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class AFAdSDKSashimiView extends View
{
	private static final String CLASS_TAG = "AFAdSDKSashimiView";
	
	public enum AFAdSDKSashimiAssetTypeface
	{
		AFAdSDKSashimiAssetTypefaceRegular,
		AFAdSDKSashimiAssetTypefaceBold,
		AFAdSDKSashimiAssetTypefaceBlack
	}
	
	public enum AFAdSDKSashimiAssetBitmap
	{
		AFAdSDKSashimiAssetBitmapAdBadgeLight,
		AFAdSDKSashimiAssetBitmapAdBadgeDark,
		AFAdSDKSashimiAssetBitmapRoundedMask
	}
	
	public interface AFAdSDKSashimiAssetsReceivedListener
	{
		public void onAssetsReceived();
	}
	
	public interface AFAdSDKSashimiDisplayListener
	{
		public void onSashimiDisplayed();
	}
	
	public enum AFAdSDKSashimiStyleMode
	{
		AFAdSDKSashimiMinimalStyleModeLight,
		AFAdSDKSashimiMinimalStyleModeDark
	}
	
	private AFAdSDKSashimiAssetsReceivedListener m_assetsReceivedListener = null;
	private AFAdSDKSashimiDisplayListener m_displayListener = null;
	private AFAdSDK.AFAdSizeProvider m_sizeProvider = null;
	/**
	 * Set by the first onAssetsReceived call only; gates measuring, the display callback and the
	 * immediate replay in setOnAssetsReceivedListener.
	 */
	private boolean m_bAssetsReceived = false;
	/**
	 * Makes sure onSashimiDisplayed fires at most once, whether it comes from setOnDisplayListener
	 * or from onMeasure.
	 */
	private boolean m_bDisplayNotified = false;
	private Context m_context = null;
	
	private Bitmap m_adIconBitmap = null;
	private Bitmap m_adScreenshotBitmap = null;
	
	private String m_strAdAppName = "";
	private String m_strAdAppCategory = "";
	private String m_strAdAppTagline = "";
	private String m_strAdAppPrice = "";
	private String m_strAdAppPackageName = null;
	private long m_nAdAppId = 0;
	private long m_nCampaignId = 0;
	
	private Ad.AFFlatAdType m_nFlatAdType;
	private AFAdSDKPrivateAdDisplayEvents m_adDisplayEvents;
	
	/**
	 * At most one pending recheck exists; each check cancels the old timer before it may schedule
	 * a new one, and access is guarded by synchronized(this).
	 */
	private Timer m_impressionCheckTimer = null;
	/**
	 * 0 means not seen yet, 1 means seen once and waiting for confirmation, 2 means the impression
	 * has been recorded and checking stops.
	 */
	private int m_nImpressionCheckState = 0;
	
	public AFAdSDKSashimiView(Context context, AFAdSDK.AFAdSizeProvider sizeProvider)
	{
		super(context);
		
		m_context = context;
		m_sizeProvider = sizeProvider;
	}
	
	public void setOnAssetsReceivedListener(AFAdSDKSashimiAssetsReceivedListener listener)
	{
		// If the assets already arrived, the listener is called at once, so a listener set late
		// still gets the callback.
		m_assetsReceivedListener = listener;
		if((null != m_assetsReceivedListener) && m_bAssetsReceived)
			m_assetsReceivedListener.onAssetsReceived();
	}
	
	public void setOnDisplayListener(AFAdSDKSashimiDisplayListener listener)
	{
		m_displayListener = listener;
		// Covers the case where assets arrived and a size provider exists before the listener was
		// set; otherwise onMeasure sends the callback.
		if((null != m_sizeProvider) && m_bAssetsReceived && (null != m_displayListener) && !m_bDisplayNotified)
		{
			m_bDisplayNotified = true;
			m_displayListener.onSashimiDisplayed();
		}
	}
	
	public void onAssetsReceived(Bitmap adIconBitmap, Bitmap adScreenshotBitmap)
	{
		// Only the first delivery counts; later calls keep the first bitmaps and do not notify
		// again.
		if(m_bAssetsReceived)
			return;
			
		m_bAssetsReceived = true;
		
		m_adIconBitmap = adIconBitmap;
		m_adScreenshotBitmap = adScreenshotBitmap;
		
		// The layout request makes onMeasure run again, now with assets present, so the view takes
		// the provider's size and the impression check starts.
		requestLayout();
		invalidate();
		
		if(null != m_assetsReceivedListener)
			m_assetsReceivedListener.onAssetsReceived();
	}
	
	public Bitmap getAdIconBitmap() 
	{
		return m_adIconBitmap;
	}
	
	public Bitmap getAdScreenshotBitmap() 
	{
		return m_adScreenshotBitmap;
	}
	
	public void setAppDetails(long nAppId, long nCampaignId, String strAdAppPackageName, Ad.AFFlatAdType nFlatType, AFAdSDKPrivateAdDisplayEvents adDisplayEvents)
	{
		m_nAdAppId = nAppId;
		m_nCampaignId = nCampaignId;
		m_strAdAppPackageName = strAdAppPackageName;
		m_nFlatAdType = nFlatType;
		m_adDisplayEvents = adDisplayEvents;
		
		HashMap<String, String> eventParams = new HashMap<String, String>();
		// Ids go out as decimal strings; the same three keys are built for every event this view
		// sends.
		eventParams.put("target_app_id", Long.valueOf(m_nAdAppId).toString());
		eventParams.put("campaign_id", Long.valueOf(m_nCampaignId).toString());
		eventParams.put("ad_format", Integer.valueOf(AFUtils.getEventAdFormat(m_nFlatAdType)).toString());
		// Event 106 is sent right away when the details are set, before any measuring or
		// visibility check.
		m_adDisplayEvents.trackEvent(106, eventParams);
	}
	
	public void finish()
	{
		// nothing to do
	}
	
	public void trackDismissal(boolean bByUser)
	{
		// Needs setAppDetails to have run, because m_adDisplayEvents is only set there.
		HashMap<String, String> eventParams = new HashMap<String, String>();
		eventParams.put("target_app_id", Long.valueOf(m_nAdAppId).toString());
		eventParams.put("campaign_id", Long.valueOf(m_nCampaignId).toString());
		eventParams.put("ad_format", Integer.valueOf(AFUtils.getEventAdFormat(m_nFlatAdType)).toString());
		
		if(bByUser)
		{
			// if dismissed by user
			m_adDisplayEvents.trackEvent(102, eventParams);
		}
		else
		{
			// if dismissed automatically
			m_adDisplayEvents.trackEvent(107, eventParams);
		}
	}
	
	/* Getters */
	
	public long getAdAppId()
	{
		return m_nAdAppId;
	}
	
	public Ad.AFFlatAdType getFlatAdType()
	{
		return m_nFlatAdType;
	}
	
	/* Getters / setters for the different SDK parameters.
	 * Most of them don't have any effect in Sashimi */
	
	public AFAdSDKSashimiStyleMode getStyleMode()
	{
		return AFAdSDKSashimiStyleMode.AFAdSDKSashimiMinimalStyleModeLight;
	}
	
	public void setStyleMode(AFAdSDKSashimiStyleMode styleMode)
	{
		// NO-OP
	}
	
	public Typeface getTypeface(AFAdSDKSashimiAssetTypeface asset)
	{
		switch (asset) {
		case AFAdSDKSashimiAssetTypefaceRegular:
			return AFUtils.loadStaticTypeface(m_context, "affont.ttf");
		case AFAdSDKSashimiAssetTypefaceBold:
			return AFUtils.loadStaticTypeface(m_context, "affontbold.ttf");
		case AFAdSDKSashimiAssetTypefaceBlack:
			return AFUtils.loadStaticTypeface(m_context, "affontblack.ttf");
		default:
			break;
		}
		
		return null;
	}
	
	public BitmapDrawable getAssetDrawable(AFAdSDKSashimiAssetBitmap asset)
	{
		switch (asset) {
		case AFAdSDKSashimiAssetBitmapAdBadgeLight:
			return AFUtils.loadStaticBitmap(m_context, "adbadgedark.png");
		case AFAdSDKSashimiAssetBitmapAdBadgeDark:
			return AFUtils.loadStaticBitmap(m_context, "adbadgelight.png");
		case AFAdSDKSashimiAssetBitmapRoundedMask:
			return AFUtils.loadStaticBitmap(m_context, "round_mask.png");
		default:
			break;
		}
		
		return null;
	}
	
	/* SMART DRAWING HELPERS */
	public Bitmap multiplyBitmaps(Bitmap bm1, Bitmap bm2)
	{
		return AFUtils.multiplyBitmaps(bm1, bm2);
	}
	
	public int getContentBackgroundColor()
	{
		return Color.WHITE; // NO-OP
	}
	
	public void setContentBackgroundColor(int nColor)
	{
		// NO-OP
	}
	
	public CharSequence getTitleText()
	{
		return (null != m_strAdAppName) ? m_strAdAppName : "";
	}
	
	public void setTitleText(CharSequence titleText)
	{
		// A null text is stored as "", so the getter's null check never triggers after any setter
		// call; the same holds for category, tagline and price.
		m_strAdAppName = (null != titleText) ? titleText.toString() : "";
	}
	
	public int getTitleTextColor()
	{
		return Color.WHITE; // NO-OP
	}
	
	public void setTitleTextColor(int nColor)
	{
		// NO-OP
	}
	
	public CharSequence getCategoryText()
	{
		return (null != m_strAdAppCategory) ? m_strAdAppCategory : "";
	}
	
	public void setCategoryText(CharSequence categoryText)
	{
		m_strAdAppCategory = (null != categoryText) ? categoryText.toString() : "";
	}
	
	public int getCategoryTextColor()
	{
		return Color.WHITE; // NO-OP
	}
	
	public void setCategoryTextColor(int nColor)
	{
		// NO-OP
	}
	
	public CharSequence getTaglineText()
	{
		return (null != m_strAdAppTagline) ? m_strAdAppTagline : "";
	}
	
	public void setTaglineText(CharSequence taglineText)
	{
		m_strAdAppTagline = (null != taglineText) ? taglineText.toString() : "";
	}
	
	public int getTaglineTextColor()
	{
		return Color.WHITE; // NO-OP
	}
	
	public void setTaglineTextColor(int nColor)
	{
		// NO-OP
	}
	
	public CharSequence getPriceText()
	{
		// Never null: the field starts as "" and setPriceText turns null into "".
		return m_strAdAppPrice;
	}
	
	public void setPriceText(CharSequence priceText)
	{
		m_strAdAppPrice = (null != priceText) ? priceText.toString() : "";
	}
	
	public int getPriceTextColor()
	{
		return Color.WHITE; // NO-OP
	}
	
	public void setPriceTextColor(int nColor)
	{
		// NO-OP
	}
	
	public int getPriceBackgroundColor()
	{
		return Color.WHITE; // NO-OP
	}

	public void setPriceBackgroundColor(int nColor)
	{
		// NO-OP
	}
	
	public boolean canDrawPrice()
	{
		return AFUtils.canDrawPriceString(m_strAdAppPrice);
	}
	
	public int getCallToActionButtonColor(boolean bPushed)
	{
		// NO-OP
		return Color.WHITE;
	}
	
	public void setCallToActionButtonColor(boolean bPushed, int nColor)
	{
		// NO-OP
	}
	
	public int getIconBorderColor()
	{
		// NO-OP
		return Color.WHITE;
	}
	
	public void setIconBorderColor(int nColour)
	{
		// NO-OP
	}
	
	public int getBlurOverlayColor()
	{
		// NO-OP
        return 0x4CFFFFFF;
	}
	
	public void setBlurOverlayColor(int nColor)
	{
		// NO-OP
	}
	
	/**
	 * With 30, the blur step in getExtScreenshotAsBitmap uses radius (30 + 14) / 15 = 2 in integer
	 * math.
	 */
	public float getBlurRadius()
	{
		// NO-OP
		return 30f;
	}
	
	public void setBlurRadius(float fRadius)
	{
		// NO-OP
	}

	protected void onAdClicked() 
	{
		HashMap<String, String> eventParams = new HashMap<String, String>();
		eventParams.put("target_app_id", Long.valueOf(m_nAdAppId).toString());
		eventParams.put("campaign_id", Long.valueOf(m_nCampaignId).toString());
		eventParams.put("ad_format", Integer.valueOf(AFUtils.getEventAdFormat(m_nFlatAdType)).toString());
		m_adDisplayEvents.trackEvent(101, eventParams);
		
		// With a null or empty package name, only event 101 is sent and no store launch or install
		// tracking happens.
		if(null != m_strAdAppPackageName && m_strAdAppPackageName.length() > 0)
		{
			((DefaultAFAdSDK)AFSDKFactory.getAFAdSDK()).trackAppInstall(m_nAdAppId, m_strAdAppPackageName);
			AFUtils.launchAppInStore(m_context, m_nAdAppId, m_strAdAppPackageName, m_nFlatAdType, m_nCampaignId);
		}
	}

	/* OVERRIDDEN ANDROID METHODS */
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{		
		// Before assets arrive, or with no size provider, the view takes no space (else branch).
		if((null != m_sizeProvider) && m_bAssetsReceived)
		{
			AFAdSDK.AFAdSize adSize = m_sizeProvider.provideSize();
			// MeasureSpec.UNSPECIFIED has mode bits of zero, so the built spec equals the plain
			// size as long as it fits in the size bits.
			setMeasuredDimension(MeasureSpec.makeMeasureSpec(adSize.width, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(adSize.height, MeasureSpec.UNSPECIFIED));
			
			if((null != m_displayListener) && !m_bDisplayNotified)
			{
				m_bDisplayNotified = true;
				m_displayListener.onSashimiDisplayed();
			}
			
			// Every measure pass restarts the check: it cancels any pending timer and reschedules
			// based on the current state.
			onCheckForImpression();
		}
		else
			setMeasuredDimension(0, 0);
	}
	
	protected void onSizeChanged(int w, int h, int oldw, int oldh) 
	{
	}
	
	private void onCheckForImpression()
	{
		synchronized(this)
		{
			Rect scrollBounds = new Rect();
	        // Visible means the on-screen rectangle is at least 30x30 pixels and covers at least
	        // 60% of the view's area in integer math; for a 300x100 view the bound is 30000 * 6 /
	        // 10 = 18000, so 300x60 passes and 300x59 (17700) fails.
	        boolean bViewIsVisible = (true == getGlobalVisibleRect(scrollBounds) && scrollBounds.width() >= 30 && scrollBounds.height() >= 30 && scrollBounds.width() * scrollBounds.height() >= (getWidth() * getHeight() * 6 / 10));

	    	if(null != m_impressionCheckTimer)
	    	{
	    		m_impressionCheckTimer.cancel();
	    		m_impressionCheckTimer = null;
	    	}
	        
		    // Recheck cycles run on the Timer's background thread, not the UI thread, and reenter
		    // this method under the same lock.
		    switch (m_nImpressionCheckState)
			{
			case 0: // NOT SEEN YET
				if(bViewIsVisible)
				{
					m_nImpressionCheckState = 1;
					// Seen once, so it moves to state 1 and confirms after 800 ms; the impression
					// counts only if the view is still visible then.
					m_impressionCheckTimer = new Timer();
			    	m_impressionCheckTimer.schedule(new TimerTask() {
			            @Override
			            public void run() {
			            	onCheckForImpression();
			            }
			        }, 800);
				}
				else // not visible (negative anti-flicker check)
				{
					m_nImpressionCheckState = 0;
					// Not visible yet, so it stays in state 0 and polls again every 500 ms until
					// the view shows.
					m_impressionCheckTimer = new Timer();
			    	m_impressionCheckTimer.schedule(new TimerTask() {
			            @Override
			            public void run() {
			            	onCheckForImpression();
			            }
			        }, 500);
				}
				break;
			case 1: // IMPRESSION CHECK
				if(bViewIsVisible) // still visible (positive anti-flicker check)
				{
					// Visible at both checks, so the impression is recorded exactly once; state 2
					// ends all rescheduling.
					m_nImpressionCheckState = 2;
					onSashimiAdImpression();
				}
				else // no longer visible
				{
					// It vanished before confirmation, so it goes back to state 0 and a fresh 800
					// ms confirmation is needed later.
					m_nImpressionCheckState = 0;
					m_impressionCheckTimer = new Timer();
			    	m_impressionCheckTimer.schedule(new TimerTask() {
			            @Override
			            public void run() {
			            	onCheckForImpression();
			            }
			        }, 500);
				}
				break;
			// Terminal state: no timer is created, so measure passes after the impression do no
			// more work here.
			case 2: // EXPOSED					
				break;
			default:
				break;
			}
	    }
	}
	
	private void onSashimiAdImpression()
	{
		af_Log.v(CLASS_TAG, "record Sashimi ad impression");
		
		HashMap<String, String> eventParams = new HashMap<String, String>();
		eventParams.put("target_app_id", Long.valueOf(m_nAdAppId).toString());
		eventParams.put("campaign_id", Long.valueOf(m_nCampaignId).toString());
		eventParams.put("ad_format", Integer.valueOf(AFUtils.getEventAdFormat(m_nFlatAdType)).toString());
		m_adDisplayEvents.trackEvent(100, eventParams);
	}

	/**
	 * Cancels a pending recheck so no Timer callback runs on this view after cleanup; the state
	 * value is left as is.
	 */
	public void internalCleanup()
	{
		synchronized(this)
		{
			if(null != m_impressionCheckTimer)
	    	{
	    		m_impressionCheckTimer.cancel();
	    		m_impressionCheckTimer = null;
	    	}
		}
	}
	
	/**
	 * Returns null when there is no screenshot, or when any step throws, for example dw or dh not
	 * positive in createBitmap.
	 */
	public Bitmap getExtScreenshotAsBitmap(float fBlurRadius, int dw, int dh)
	{
		try
		{
			if(null == m_adScreenshotBitmap)
				return null;

	        int nImageHeight;
	        int nImageWidth;
	        
	        Bitmap blurredBkgBitmap = m_adScreenshotBitmap;
			// Shrinking to 50x50 first keeps the blur cheap; the result is stretched back up when
			// drawn, which also softens it.
			blurredBkgBitmap = Bitmap.createScaledBitmap(blurredBkgBitmap, 50, 50, true);
			blurredBkgBitmap = AFUtils.blurBitmap(blurredBkgBitmap, (int) ((fBlurRadius + 14) / 15));

			BitmapDrawable blurredBkgDrawable = new BitmapDrawable(m_context.getResources(), blurredBkgBitmap);
			BitmapDrawable frontDeviceDrawable = AFUtils.loadStaticBitmap(m_context, "phone_front.png");
		
			Bitmap extBitmap = Bitmap.createBitmap(dw, dh, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(extBitmap);
			
	        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	        paint.setFilterBitmap(true);
	        
	        Paint blurOverlayPaint = new Paint();
	        blurOverlayPaint.setColor(0x2CFFFFFF);
			
			int nRenderedScreenshotWidth = 0, nRenderedScreenshotHeight = 0;
			nImageWidth = m_adScreenshotBitmap.getWidth(); nImageHeight = m_adScreenshotBitmap.getHeight();
	
			// adapts screenshot to screen bounds
			nRenderedScreenshotHeight = dh;
			// Scales by height first, then by width if that leaves a gap, so the background covers
			// the whole canvas; e.g. a 400x800 screenshot into 1080x1920 gives 960 wide, below
			// 1080, so 1080x2160.
			nRenderedScreenshotWidth = nRenderedScreenshotHeight * nImageWidth / nImageHeight;
			if (nRenderedScreenshotWidth < dw)
			{
				nRenderedScreenshotWidth = dw;
				nRenderedScreenshotHeight = nRenderedScreenshotWidth * nImageHeight / nImageWidth;
			}
			// adds small margins
			nRenderedScreenshotWidth = nRenderedScreenshotWidth + nRenderedScreenshotWidth/10;
			// Adds 10% on each axis (1080x2160 becomes 1188x2376) so the blurred edges fall
			// outside the canvas.
			nRenderedScreenshotHeight = nRenderedScreenshotHeight + nRenderedScreenshotHeight/10;
			
			int nScreenshotRenderedX = dw/2;
			int nScreenshotRenderedY = dh/2;
			// Centered on the canvas, e.g. bounds -54, -228, 1134, 2148 for the numbers above.
			blurredBkgDrawable.setBounds(	nScreenshotRenderedX - nRenderedScreenshotWidth/2,
									nScreenshotRenderedY - nRenderedScreenshotHeight/2,
									nScreenshotRenderedX + nRenderedScreenshotWidth/2,
									nScreenshotRenderedY + nRenderedScreenshotHeight/2);	
			blurredBkgDrawable.draw(canvas);
			
            // Drawn one pixel past every edge so the overlay covers the full canvas.
            canvas.drawRect(new RectF(-1, -1, dw+1, dh+1), blurOverlayPaint);

			nImageWidth = m_adScreenshotBitmap.getWidth(); nImageHeight = m_adScreenshotBitmap.getHeight();
	
			nRenderedScreenshotWidth = (int) (dw * 0.5);
			// The sharp screenshot is half the canvas width, with its aspect ratio kept; e.g.
			// 540x1080 for a 400x800 image on a 1080-wide canvas, placed at x = 270, y = 0.
			nRenderedScreenshotHeight = nRenderedScreenshotWidth * nImageHeight / nImageWidth;
			int nStartX = (dw - nRenderedScreenshotWidth) / 2;
			int nStartY = 0;
			
			// center screenshot if it is too big
			int nTotalHeight = nRenderedScreenshotHeight;
			if (nTotalHeight < 0)
				nStartY = (0 - nTotalHeight) / 2;
			
			// hardcoded phone frame drawing using padding data
			frontDeviceDrawable.setBounds( nStartX-28*nRenderedScreenshotWidth/nImageWidth,
											nStartY - 93 * nRenderedScreenshotHeight/nImageHeight,
											nStartX + nRenderedScreenshotWidth + (frontDeviceDrawable.getBitmap().getWidth() - 512) * nRenderedScreenshotWidth/nImageWidth,
											nStartY + nRenderedScreenshotHeight + (frontDeviceDrawable.getBitmap().getHeight() - 954) * nRenderedScreenshotHeight/nImageHeight);
			
			// The frame's bounds above map its fixed pixel offsets into screenshot scale, e.g. 28
			// * 540 / 400 = 37 to the left and 93 * 1080 / 800 = 125 up; it is drawn before the
			// screenshot so the screenshot lies on top.
			frontDeviceDrawable.draw(canvas);
		
	        // The null source rect draws the whole screenshot scaled into the target rectangle,
	        // with bitmap filtering from the paint.
	        canvas.drawBitmap(m_adScreenshotBitmap, null, new Rect(nStartX, nStartY, nStartX + nRenderedScreenshotWidth, nStartY + nRenderedScreenshotHeight), paint);
	
	        return extBitmap;
		}
		catch(Exception ex)
		{
			// Failures are only logged; the caller sees the null result below.
			af_Log.d(CLASS_TAG, "exception in getExtScreenshotAsBitmap: " + ex.toString());
		}
		
		return null;
	}
}
