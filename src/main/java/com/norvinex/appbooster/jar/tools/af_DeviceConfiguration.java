/*
 * Builds the device description reported to the server and keeps the last saved copy in the
 * default SharedPreferences. getCurrentConfigAsJSonObject collects OS and locale and, from jar
 * version 104 up, app, hardware, time zone and network fields. createDevicePayloadJSon wraps that
 * object with the device id, token and SDK version. getDeviceConfigIfChanged compares the current
 * config string with the saved one only on its first call in a process and caches the answer in
 * static fields. saveConfig stores a new string and clears that cached answer.
 */
package com.norvinex.appbooster.jar.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import com.norvinex.appbooster.jar.af_Config;
import com.norvinex.appbooster.jar.af_Log;
import com.norvinex.appbooster.jar.af_NotificationsManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Device configuration payload sent to the server.
 *
 */
public final class af_DeviceConfiguration {

	private static final String		TAG	= "af_DeviceConfiguration ";

	private static final String 	PREFS_KEY_CONFIG = "config";

	/**
	 * Set after the first comparison and never cleared by this class, so later calls to
	 * getDeviceConfigIfChanged reuse sChangedConfig. sChangedConfig holds the config string to
	 * send, or null when nothing changed or when saveConfig has run since.
	 */
	private static boolean 			sCheckedForChangesFlag = false;
	private static String 			sChangedConfig = null;
	 
    private static final String WS_DEVICE_ID_JSONROOT 						= "deviceid";
	private static final String WS_DEVICE_SDK_TOKEN_JSONROOT 				= "sdktoken";
	private static final String WS_DEVICE_OS 								= "deviceos";
	private static final String WS_DEVICE_LOCALE 							= "locale";
    
	public 	static final String WS_HOST_APP_APPBOOSTER_SDK_VERSION_JSONROOT= "sdkversion";
	public 	static final String WS_DEVICE_CONFIG_ANDROID_JSONROOT 		= "config_android";
	public 	static final String WS_HOST_APP_VERSION 						= "appv";
	public 	static final String WS_HOST_APP_APPBOOSTER_SDK_VERSION 		= "sdkv";
	private static final String WS_DEVICE_API_LEVEL							= "api_level";
	private static final String WS_DEVICE_BRAND								= "brand";
	private static final String WS_DEVICE_TYPE								= "type";
	private static final String WS_DEVICE_MODEL								= "model";
	private static final String WS_DEVICE_ISADVERTISERID					= "is_ad_id";
	private static final String WS_DEVICE_TIMEZONE 							= "tz";
    private static final String WS_NETWORK_TYPE 							= "netType";
    private static final String WS_NETWORK_SUBTYPE 							= "netSubtype";
    private static final String WS_NETWORK_ISROAMING 						= "netIsRoam";
    private static final String WS_NETWORK_PROVIDER 						= "netProvider";
	
	/**
	 * Legacy keys, sent for older jar versions
	 */
	private static final String WS_SDK_VERSION_OLD = "sdkVersion";
	public static final String WS_HOST_APP_VERSION_OLD = "appversion";
	private static final String WS_DEVICE_TYPE_OLD = "devicetype";
	
	/**
	 * Don't allow instances.
	 */
	private af_DeviceConfiguration() {
		throw new UnsupportedOperationException(); // guard from internal use. Method shouldn't be executed from within the class.
	}
	
    public static String getDeviceConfigIfChanged(Context appContext){
    	if(!sCheckedForChangesFlag){
    		String deviceConfig = getCurrentConfig(appContext);
    		
    		//fall back to the last saved config
    		if(deviceConfig == null) {
        		deviceConfig = getLastKnownConfig(appContext);
    		}

        	// A fallback value is the saved string itself, so it compares equal and that path
        	// always caches null.
        	if(hasConfigChanged(appContext, deviceConfig)) {
        		sChangedConfig = deviceConfig;
        	} else {
        		sChangedConfig = null;
        	}
        	
    		sCheckedForChangesFlag = true;
    	}
    	
    	return sChangedConfig;
    }
    
    public static String getLastKnownConfig(Context appContext){
    	if(appContext == null)
    		return null;
    		
    	// Reads the same default preferences file and key that saveConfig(Context, String) writes.
    	SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(appContext);
    	return sp.getString(PREFS_KEY_CONFIG, null);
    }
    
 
    public static String createDevicePayloadJSon(Context appContext, String deviceID, String sdkToken) {
    	JSONObject payloadRootJSon	= new JSONObject();
    	JSONObject androidConfigJSon= new JSONObject();
    	try {
    		payloadRootJSon.put(WS_DEVICE_ID_JSONROOT, deviceID);
    		payloadRootJSon.put(WS_DEVICE_SDK_TOKEN_JSONROOT, sdkToken);
    		payloadRootJSon.put(WS_HOST_APP_APPBOOSTER_SDK_VERSION_JSONROOT, af_utils.getAppBoosterJARVersionAsStr());
    		
    		androidConfigJSon.put(WS_DEVICE_CONFIG_ANDROID_JSONROOT, getCurrentConfigAsJSonObject(appContext));
    		// The device config sits two levels down, under requests and then config_android. A
    		// JSONException here is only logged, so the caller gets whatever keys were put before
    		// it.
    		payloadRootJSon.put("requests", androidConfigJSon);
    		
    	} catch (JSONException ex) {
    		af_Log.e(TAG, ex.getMessage());
    	}
    	return payloadRootJSon.toString();
    }
	
    private static JSONObject getCurrentConfigAsJSonObject(Context appContext){
    	JSONObject deviceConf = new JSONObject();  
    	// The dotted version string with its dots removed, so 1.0.4 gives 104; this number picks
    	// between the legacy and full key sets below.
    	int thisJARVersion = af_utils.getAppBoosterJARVersionAsInt();
    	
    	//put minimal info
    	try
    	{
    		try {
				// A failed encoding only leaves this key out; the rest of the object is still
				// built.
				deviceConf.put(WS_DEVICE_OS, URLEncoder.encode(Build.VERSION.RELEASE, af_Config.DEFAULT_ENCODING));
			} catch (UnsupportedEncodingException e) {}
    		deviceConf.put(WS_DEVICE_LOCALE, Locale.getDefault().getLanguage().toLowerCase(Locale.US));
    		
    		// Older jar versions get deviceos, devicetype and sdkVersion. The old devicetype
    		// carries the model name, not the phone, tablet or tv class sent under type.
    		if(thisJARVersion < 104) {
        		try {
    				deviceConf.put(WS_DEVICE_OS, URLEncoder.encode(Build.VERSION.RELEASE,af_Config.DEFAULT_ENCODING));
    				deviceConf.put(WS_DEVICE_TYPE_OLD, 	URLEncoder.encode(Build.MODEL, af_Config.DEFAULT_ENCODING));
    			} catch (UnsupportedEncodingException ex){ ex.getStackTrace();}
        		deviceConf.put(WS_SDK_VERSION_OLD, 	af_Config.APPBOOSTER_VERSION);
    		} else
    			if(thisJARVersion >= 104) {

			//Send full data known
			deviceConf.put(WS_HOST_APP_VERSION, 					af_utils.getHostAppVersionAsStr(appContext));
			deviceConf.put(WS_HOST_APP_APPBOOSTER_SDK_VERSION, 		af_Config.APPBOOSTER_VERSION);
			
			try {
				deviceConf.put(WS_DEVICE_API_LEVEL, URLEncoder.encode(af_utils.getAPILevel() + "", af_Config.DEFAULT_ENCODING));
			} catch (UnsupportedEncodingException ex){ ex.getStackTrace();}
			try {
				String deviceType = af_utils.getDeviceType(appContext);
				deviceConf.put(WS_DEVICE_TYPE, URLEncoder.encode(deviceType, af_Config.DEFAULT_ENCODING));
			} catch (UnsupportedEncodingException ex){ ex.getStackTrace();}
			
			try {
				deviceConf.put(WS_DEVICE_BRAND, URLEncoder.encode(Build.BRAND, af_Config.DEFAULT_ENCODING));
			} catch (UnsupportedEncodingException ex){ ex.getStackTrace();}
			try {
				deviceConf.put(WS_DEVICE_MODEL, URLEncoder.encode(Build.MODEL, af_Config.DEFAULT_ENCODING));
			} catch (UnsupportedEncodingException ex){ ex.getStackTrace();}
			try {
				String isAdvertiserID = af_NotificationsManager.getIsAdvertiserID() ?  "1" : "0" ;
				deviceConf.put(WS_DEVICE_ISADVERTISERID, URLEncoder.encode(isAdvertiserID, af_Config.DEFAULT_ENCODING));
			} catch (UnsupportedEncodingException ex){ ex.getStackTrace();}
			// Offset text from af_utils, such as +2 or 5.5.
			deviceConf.put(WS_DEVICE_TIMEZONE, af_utils.getTimeZoneAsGMTOffset());
			deviceConf.put(WS_DEVICE_LOCALE, Locale.getDefault().getLanguage().toLowerCase(Locale.US));

			//update network info
			af_NetworkInfo netInfo = af_NetworkInfo.getInstance(appContext.getApplicationContext());
			deviceConf.put(WS_NETWORK_PROVIDER,	netInfo.getNetworkProvider());
			deviceConf.put(WS_NETWORK_TYPE, 	netInfo.getNetworkType());
			deviceConf.put(WS_NETWORK_SUBTYPE, 	netInfo.getNetworkSubType());
			// Roaming is sent as the number 1 or 0 rather than a JSON boolean.
			deviceConf.put(WS_NETWORK_ISROAMING, netInfo.isRoaming() ? 1 : 0);
    		} else {
    			throw new RuntimeException("AppBooster jar version is incorrect or absent - Appbooster library release number somehow not found!!");
    		}
    	}
    	catch (JSONException ex)
    	{
    		// Any JSONException discards every field and returns null rather than a partial
    		// object.
    		deviceConf = null;
    	}

    	return deviceConf;
    }

    private static String getCurrentConfig(Context appContext){
    	return getCurrentConfigAsJSonObject(appContext).toString();
    }

    /**
     * Check if configuration has changed compared with the one with an associated key
     * @param keyName key of the old config
     * @param newConfig current device JSON string
     * @return true if config has changed or no old config association
     */
    public static boolean hasConfigChanged(Context appContext, String keyName, String newConfig){
    	boolean hasChanged				= false;
    	
    	if(newConfig != null){
    		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        	String oldConfig = prefs.getString(keyName, null);
    		// True when nothing is stored under the key or the strings differ in any character. A
    		// null new config always reports no change.
    		if(oldConfig == null || newConfig.compareTo(oldConfig) != 0){
    			hasChanged = true;
    		}
    	}
    	
    	return hasChanged;
    }
    
    public static boolean hasConfigChanged(Context appContext, String newConfig){
    	return hasConfigChanged(appContext, PREFS_KEY_CONFIG, newConfig);
    }
    
    /**
     * Stores the string under the given key. It also clears the cached changed config, and because
     * the checked flag stays set, getDeviceConfigIfChanged returns null for the rest of the
     * process.
     */
    public static void saveConfig(Context appContext, String keyName, String newConfig){
    	SharedPreferences prefs 	= PreferenceManager.getDefaultSharedPreferences(appContext);
    	SharedPreferences.Editor editor	= prefs.edit();
    	editor.putString(keyName, newConfig);
    	// commit() writes synchronously, so a later read of the key sees the new value.
    	editor.commit();
    	
    	//clear changed cached config saved
    	sChangedConfig = null;
    }
    
    public static void saveConfig(Context appContext, String newConfig){
    	saveConfig(appContext, PREFS_KEY_CONFIG, newConfig);
    }
	

}
