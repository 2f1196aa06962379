/*
 * Builds the query URL for an Android ad request from one process-wide, ordered table of named
 * parameters. Callers get the singleton and set values through replaceParam, which URL-encodes
 * each value and writes it into the shared static map. generateURL then joins every entry onto the
 * fixed base address and caches the result. Because the map is static, a value set by any caller
 * stays in all later URLs. getCachedURL only builds a URL when none is cached, so after
 * replaceParam it keeps returning the old text until generateURL is called again.
 */
package com.norvinex.adUnitJAR.utils;

import android.util.Log;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * This class defines a fluent interface meant to generate URL to an ad
 */
public class AFURL {
	/** placeholder to be replaced by the parameter value */
	public static final String SDK_TOKEN = "[SDK_TOKEN]";
	/**
	 * These strings serve only as keys into the parameter map; the URL text is never searched for
	 * them.
	 */
	public static final String SDK_VERSION = "[SDK_VERSION]";
	public static final String ADUNIT_VERSION = "[ADUNIT_VERSION]";
	public static final String ADUNIT_ISDEBUG = "[ADUNIT_DEBUG]";
	public static final String APP_VERSION = "[APP_VERSION]";
	public static final String DEVICE_LANG = "[DEVICE_LANG]";
	public static final String DEVICE_DATE = "[DEVICE_DATE]";
	public static final String DEVICE_BRAND = "[DEVICE_BRAND]";
	public static final String DEVICE_MODEL = "[DEVICE_ID_MODEL]";
	public static final String DEVICE_SCREEN_DENSITY = "[DEVICE_SCREEN_DENSITY]";
	public static final String DEVICE_TYPE = "[DEVICE_TYPE]";
	public static final String DEVICE_ID = "[DEVICE_ID]";
	public static final String DEVICE_ID_IS_ADVERTISER_ID = "[DEVICE_ID_IS_ADVERTISER_ID]";
	public static final String DEVICE_OS = "[DEVICE_OS]";
	public static final String NETWORK_PROVIDER = "[NETWORK_PROVIDER]";
	public static final String NETWORK_TYPE = "[NETWORK_TYPE]";
	public static final String NETWORK_SUBTYPE = "[NEWORK_SUBTYPE]";
	public static final String NETWORK_IS_ROAMING = "[NETWORK_IS_ROAMING]";

	/**
	 * Starting value of every parameter, so all eighteen parameters appear in the URL even if some
	 * are never replaced.
	 */
	private static final String DUMMY_STR = "dummy";
	/** Generic generation URL */
	private static final String AFADSDK_GENERIC_URL = "http://ads.adnetwork.example/ws/adunit/";
	/** Android AdUnit generation URL */
	private static final String AFADSDK_GENERIC_ANDR_URL = AFADSDK_GENERIC_URL + "android/AndroidAdsJSon.php";

	/** Maps of default values to replace for the URL */
	private static HashMap<String, NameValuePair> AFADSDK_ANDR_URL_NAMEVALUEPAIR_MAP =
			new LinkedHashMap<String, NameValuePair>() {
		{
			// queries necessary to generate the URL
			put(SDK_TOKEN, new BasicNameValuePair("sdktoken", DUMMY_STR));
			// A LinkedHashMap keeps this insertion order, so the query parameters always appear in
			// the URL in the order listed here. The key is the placeholder constant and the pair
			// carries the query name sent in the URL.
			put(SDK_VERSION, new BasicNameValuePair("sdk_version", DUMMY_STR));
			put(ADUNIT_VERSION, new BasicNameValuePair("adunit_version", DUMMY_STR));
			put(ADUNIT_ISDEBUG, new BasicNameValuePair("adunit_debug", DUMMY_STR));
			put(APP_VERSION, new BasicNameValuePair("app_version", DUMMY_STR));
			put(DEVICE_LANG, new BasicNameValuePair("device_lang", DUMMY_STR));
			put(DEVICE_DATE, new BasicNameValuePair("device_date", DUMMY_STR));
			put(DEVICE_BRAND, new BasicNameValuePair("device_brand", DUMMY_STR));
			put(DEVICE_MODEL, new BasicNameValuePair("device_model", DUMMY_STR));
			put(DEVICE_SCREEN_DENSITY, new BasicNameValuePair("device_screen_density", DUMMY_STR));
			put(DEVICE_TYPE, new BasicNameValuePair("device_type", DUMMY_STR));
			put(DEVICE_ID, new BasicNameValuePair("device_id", DUMMY_STR));
			put(DEVICE_ID_IS_ADVERTISER_ID, new BasicNameValuePair("device_is_advertiserid", DUMMY_STR));
			put(DEVICE_OS, new BasicNameValuePair("device_os", DUMMY_STR));
			put(NETWORK_PROVIDER, new BasicNameValuePair("network_provider", DUMMY_STR));
			put(NETWORK_TYPE, new BasicNameValuePair("network_type", DUMMY_STR));
			put(NETWORK_SUBTYPE, new BasicNameValuePair("network_subtype", DUMMY_STR));
			put(NETWORK_IS_ROAMING, new BasicNameValuePair("network_is_roaming", DUMMY_STR));
		}
	};

	private static AFURL instance;
	/**
	 * Last URL built by generateURL(); null until the first build.
	 */
	private String cachedURL;
	private AFURL() {
	}
	
	public static AFURL getInstance() {
		// Created on first call; the instance holds only the cached URL, while parameter values
		// live in the static map.
		if (instance == null)
			instance = new AFURL();
		return instance;
	}
	
	/**
	 * Replace the parameter, such as 'sdktoken' or 'device_type' with a committed new value. If a non-existent parameter is 
	 * supplied, the method throws a RuntimeException
	 * <p><h3>!!!The method is not thread-safe</h3>
	 * @param urlParamMap - the param Map, from which the resulting URL is generated. It is presented usually by AFADSDK_ANDR_URL_NAMEVALUEPAIR_MAP; 
	 * @param paramID - the ID of the parameter: should be AFURL.DEVICE_ID or AFURL.DEVICE_MODEL, etc
	 * @param paramValue - the value of the parameter
	 * @return the parameter Map by reference (well, urlParamMap is modified)
	 */
	private HashMap<String, NameValuePair> replaceParamValueInURLParamMap (HashMap<String, NameValuePair> urlParamMap, 
			String paramID, String paramValue){
		if (urlParamMap == null || urlParamMap.isEmpty()) 
			throw new RuntimeException("generateURLWithValues cannot work with null or empty URL param map. Ensure this is not null.");
		if (paramID == null || paramID.length() == 0) 
			throw new RuntimeException("generateURLWithValues cannot work with a null parameter ID to replace. Ensure this is not null.");
		// The ID is checked against the static map even when a different map is passed, and the
		// query name is taken from there; only the value comes from the caller.
		NameValuePair paramNameValuePair = AFADSDK_ANDR_URL_NAMEVALUEPAIR_MAP.get(paramID);
		if (paramNameValuePair == null)
			throw new RuntimeException("Invalid parameter ID supplied. Check its ID properly");
		// Putting an existing key again into a LinkedHashMap keeps its original position, so
		// replacing a value never reorders the query.
		urlParamMap.put(paramID, new BasicNameValuePair(paramNameValuePair.getName(), paramValue));
		return urlParamMap;
	}


	/**
	 * Generates the URL based on the url & param map supplied.
	 * <p><h3>!!The method is not thread-safe</h3>
	 * @param urlParamMap - the parameter Map.
	 * @return the string of a URL
	 */
	private String generateURL (HashMap<String, NameValuePair> urlParamMap){
		@SuppressWarnings("deprecation")
		List<NameValuePair> urlParamList = new ArrayList<NameValuePair>(urlParamMap.values());
		String url = AFADSDK_GENERIC_ANDR_URL;
		int count = 0;
		for (NameValuePair pair : urlParamList){
			// BasicNameValuePair prints as name=value, so with only sdktoken=abc and sdk_version=1
			// the result would be base?sdktoken=abc&sdk_version=1. Values are not encoded here and
			// must already have been encoded by replaceParam.
			url += (count == 0 ? "?" : "&") + pair.toString();
			count++;
		}
		return url;
	}

	
	/**
	 * Instance method that is used in concatenation with generateURL() functions (fluent interface). All parameters will be escaped in the URL
	 * 
	 * @param paramID - the ID of the parameter: should be any of AFURL.DEVICE_*,AFURL.SDK_*,AFURL.APP_VERSION,AFURL.NETWORK
	 * @param paramValue - the value of the parameter
	 * @return the same instance of AFURL, so that this call can be concatenated
	 */
	public AFURL replaceParam(String paramID, String paramValue) {
		// If encoding fails, for example on a null value, the exception is logged and the
		// parameter is stored as an empty string, so the fluent chain goes on.
		String encodedParamValue = "";
		try {
			encodedParamValue= URLEncoder.encode(paramValue,"UTF-8");
		} catch (Exception e) {
			Log.e("AFURL", "exception in replaceParam: "+e.toString());
		}
		// Throws a RuntimeException for an unknown or empty ID, after the value has already been
		// encoded.
		replaceParamValueInURLParamMap(AFADSDK_ANDR_URL_NAMEVALUEPAIR_MAP, paramID, encodedParamValue);
		return this;
	}
	
	
	/**
	 * Generates the URL from the current parameter values and caches it. No parameters
	 * 
	 * @return the generated URL
	 */
	public String generateURL() {
		// Overwrites the cache on every call, so this is the way to refresh it after changing
		// parameters.
		cachedURL = generateURL(AFADSDK_ANDR_URL_NAMEVALUEPAIR_MAP);
		return cachedURL;
	}
	
	
	public String getCachedURL() {
		// An empty or missing cache triggers a build; a non-empty one is returned even if
		// parameters have changed since.
		if(cachedURL==null||cachedURL.length()==0) generateURL();
		return cachedURL;
	}
}
