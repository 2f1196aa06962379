/*
 * Wraps one Ad with its campaign data so a host app can show it in its own layout and report what
 * happens to it. The constructor keeps the context and ad. setAppDetails then stores the ids,
 * package name, flat type and event sink, and sends a tracking event. It must run before any
 * report method, since each report method uses that sink. The display getters read fields from the
 * ad's app and give null when that lookup throws. The three report methods send an event carrying
 * the same three parameters, and a click may also lead the user out to the store.
 */
package com.norvinex.adUnitJAR.sdk;

import android.content.Context;

import com.norvinex.adUnitJAR.adUnit.Ad;
import com.norvinex.adUnitJAR.sdkimpl.AFAdSDKPrivateAdDisplayEvents;
import com.norvinex.adUnitJAR.sdkimpl.AFSDKFactory;
import com.norvinex.adUnitJAR.sdkimpl.DefaultAFAdSDK;
import com.norvinex.adUnitJAR.utils.AFUtils;
import com.norvinex.appbooster.jar.af_Log;

import java.util.HashMap;
import java.util.List;

public class AFNativeAd
{

	private static final String CLASS_TAG = "AFAdSDK.AFNativeAd";
	
	private long m_nAdAppId;
	private long m_nCampaignId;
	private AFAdSDKPrivateAdDisplayEvents m_adDisplayEvents;
	private String m_strAdAppPackageName;
	private Ad.AFFlatAdType m_nFlatAdType;
	private Ad m_ad;
	/**
	 * Starts empty and never becomes null, because setPriceText turns a null argument into an
	 * empty string.
	 */
	private String m_strAdAppPrice = "";
	private Context m_context;
	
	public AFNativeAd(Context context, Ad ad)
	{
  		m_context = context;
		m_ad = ad;		
	}
	
	public void setAppDetails(long nAppId, long nCampaignId, String strAdAppPackageName, Ad.AFFlatAdType nFlatType, AFAdSDKPrivateAdDisplayEvents adDisplayEvents)
	{
		m_nAdAppId = nAppId;
		m_nCampaignId = nCampaignId;
		m_strAdAppPackageName = strAdAppPackageName;
		m_nFlatAdType = nFlatType;
		m_adDisplayEvents = adDisplayEvents;
		
		// Every event this class sends carries the same three parameters: target app id, campaign
		// id and the numeric ad format derived from the flat type.
		HashMap<String, String> parameters = new HashMap<String, String>();
		parameters.put("target_app_id", (Long.valueOf(m_nAdAppId)).toString());
		parameters.put("campaign_id", (Long.valueOf(m_nCampaignId)).toString());
		parameters.put("ad_format", (Integer.valueOf(AFUtils.getEventAdFormat(m_nFlatAdType))).toString());

		m_adDisplayEvents.trackEvent(106, parameters);
	}
	
	public long getAdAppId() { return m_nAdAppId; }
	
	public Ad.AFFlatAdType getFlatAdType()
	{
		return m_nFlatAdType;
	}
	
	/**
	 * Any exception from the lookup, for example when the ad has no app, gives null instead of
	 * propagating. The next four getters follow the same rule.
	 */
	public String getIconURL()
	{
		try
		{
			return m_ad.getApp().getIconURL();
		}
		catch (Exception e)
		{
			return null;
		}
	}
	
	public List<String> getScreenshotURLs()
	{
		try
		{
			return m_ad.getApp().getScreenShotURLs();
		}
		catch (Exception e)
		{
			return null;
		}
	}
	
	public String getAppName()
	{
		try
		{
			return m_ad.getApp().getDisplayableTitle();
		}
		catch (Exception e)
		{
			return null;
		}
	}
	
	public String getAppCategory()
	{
		try
		{
			return m_ad.getApp().getCategory();
		}
		catch (Exception e)
		{
			return null;
		}
	}
	
	public String getAppTagline()
	{
		try
		{
			return m_ad.getApp().getTagline();

		}
		catch (Exception e)
		{
			return null;
		}
	}
	
	public CharSequence getPriceText()
	{
		return m_strAdAppPrice;
	}
	public void setPriceText(CharSequence priceText)
	{
		if (priceText != null)
			m_strAdAppPrice = priceText.toString();
		else
			m_strAdAppPrice = "";
	}
	
	/**
	 * Prefers the average user rating and falls back to the plain rating when that is null. "4.5"
	 * gives 4.5. An unparsable string such as "n/a", or both ratings null, gives 0.0. A failing
	 * app lookup gives -1.0.
	 */
	public Double getStarRating()
	{
		try
		{
			double finalUserRating = 0.0;
			String userRating = m_ad.getApp().getAverageUserRating();
			if (userRating == null)
				userRating = m_ad.getApp().getRating();
			if (userRating != null)
			{
				try { finalUserRating = Double.parseDouble(userRating); } catch (Exception e) {}
			}
			return finalUserRating;
		}
		catch (Exception e)
		{
			return (-1.0);
		}
	}
	
	public String getCallToActionButtonText()
	{
		return (AFUtils.getActionButtonText());
	}
	
	public String getDestinationURL()
	{
		return (AFUtils.getDestinationURL(m_context, m_nAdAppId, m_strAdAppPackageName, m_nFlatAdType, m_nCampaignId));
	}
	
	
	/**
	 * Starts at 0 and is set to 2 by the first reportImpression, so later calls return at once and
	 * the impression event goes out once per instance.
	 */
	private int m_nImpressionCheckState = 0;
	public void reportImpression()
	{
		// double reporting check
		if (m_nImpressionCheckState == 2)
			return;
		m_nImpressionCheckState = 2;

		af_Log.v(CLASS_TAG, "record Sashimi ad impression");
		
		HashMap<String, String> parameters = new HashMap<String, String>();
		parameters.put("target_app_id", (Long.valueOf(m_nAdAppId)).toString());
		parameters.put("campaign_id", (Long.valueOf(m_nCampaignId)).toString());
		parameters.put("ad_format", (Integer.valueOf(AFUtils.getEventAdFormat(m_nFlatAdType))).toString());
		m_adDisplayEvents.trackEvent(100, parameters);
	}
	public void reportClick()
	{		
		HashMap<String, String> parameters = new HashMap<String, String>();
		parameters.put("target_app_id", (Long.valueOf(m_nAdAppId)).toString());
		parameters.put("campaign_id", (Long.valueOf(m_nCampaignId)).toString());
		parameters.put("ad_format", (Integer.valueOf(AFUtils.getEventAdFormat(m_nFlatAdType))).toString());

		// report event statistics
		m_adDisplayEvents.trackEvent(101, parameters);
		
		// With a null or empty package name the click is only tracked. No delegate is notified, no
		// install is tracked and no store is opened.
		if (m_strAdAppPackageName == null || m_strAdAppPackageName.length() <= 0)
			return;
		
		// check event delegate + its fallback list
   		AFAdSDKEventsDelegate adEventsDelegate = AFSDKFactory.getAFAdSDK().getEventsDelegate();
		if (adEventsDelegate != null)
			adEventsDelegate.onLeaveApplication();
		List<AFAdSDKEventsDelegate> adEventsDelegateList = (((DefaultAFAdSDK)AFSDKFactory.getAFAdSDK()).getEventsDelegateList());
		for (AFAdSDKEventsDelegate curDelegate : adEventsDelegateList)
			curDelegate.onLeaveApplication();
		((DefaultAFAdSDK)AFSDKFactory.getAFAdSDK()).reportSDKEventToJNI(14);
		
		((DefaultAFAdSDK)AFSDKFactory.getAFAdSDK()).trackAppInstall(m_nAdAppId, m_strAdAppPackageName);
		
    	AFUtils.launchAppInStore(m_context, m_nAdAppId, m_strAdAppPackageName, m_nFlatAdType, m_nCampaignId);
	}
	public void reportDismissal(boolean bByUser)
	{
		HashMap<String, String> parameters = new HashMap<String, String>();
		parameters.put("target_app_id", (Long.valueOf(m_nAdAppId)).toString());
		parameters.put("campaign_id", (Long.valueOf(m_nCampaignId)).toString());
		parameters.put("ad_format", (Integer.valueOf(AFUtils.getEventAdFormat(m_nFlatAdType))).toString());

		// The dismissal event code depends on whether the user closed the ad or it was dismissed
		// some other way.
		if (bByUser)
			m_adDisplayEvents.trackEvent(102, parameters);
		else
			m_adDisplayEvents.trackEvent(107, parameters);
	}
}
