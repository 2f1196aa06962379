/*
 * Static helpers that classify the device screen, read the API level and the jar and host app
 * versions, and format the current time zone offset for the device configuration payload.
 */
package com.norvinex.appbooster.jar.tools;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

import com.norvinex.appbooster.jar.af_Config;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class af_utils {
	
	/***
	 * Method to check if it's a tablet or not
	 * 
	 * @param appContext context of the application
	 * @return true if the screen layout size is large or bigger
	 */
	public static boolean isTablet(Context appContext){
		// Uses the passed context's configuration, while isPhone and isTV read
		// Resources.getSystem(). Size buckets are ordered, so large and xlarge both count.
		int screenLayoutSize = appContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return screenLayoutSize >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}
	
	public static boolean isPhone(){
        return (Resources.getSystem().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) < Configuration.SCREENLAYOUT_SIZE_LARGE && !isTV();
	}
    
    public static boolean isTV(){
         return (Resources.getSystem().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION;
    }
    
    public static String getDeviceType(Context appContext){
        String deviceType = "other";
        // Phone is tested first and already excludes TVs and large screens. The result is other
        // only when the device is not a TV and the system configuration says large but the app
        // context does not.
        if(isPhone()){
        	deviceType = "phone";
        } else if(isTablet(appContext) && !isTV()){
        	deviceType = "tablet";
        } else if(isTV()){
        	deviceType = "tv";
        }
        return deviceType;
    }
    
     public static int getAPILevel(){
        int apiLevel = 0;
        try{
        	apiLevel = android.os.Build.VERSION.SDK_INT;
        } catch(Exception ex){
        	// Falls back to parsing the older string field if reading SDK_INT throws.
        	apiLevel =  Integer.valueOf(android.os.Build.VERSION.SDK);
        }
        return apiLevel;
    }
    
    public static int getAppBoosterJARVersionAsInt(){
    	// Dots are removed before parsing, so 1.0.4 becomes 104; any other non-digit character
    	// makes parseInt throw.
    	return Integer.parseInt(getAppBoosterJARVersionAsStr().replaceAll("\\.", ""));
    }
    
    public static String getAppBoosterJARVersionAsStr(){
    	return af_Config.APPBOOSTER_VERSION;
    }
    
  
        public static String getTimeZoneAsGMTOffset() {
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.getDefault());
            Date currentLocalTime = calendar.getTime();

            // The formatter uses the default time zone, so this gives the local offset, such as
            // +0530. The GMT calendar only supplies the current instant.
            DateFormat offsetFormat = new SimpleDateFormat("Z");
            String gmtOffset = offsetFormat.format(currentLocalTime);
           
            int itzHour = Integer.parseInt(gmtOffset.substring(1,3));
            int itzMin = Integer.parseInt(gmtOffset.substring(3));
            float ftz = 0;
            String result = "";
           
            // With nonzero minutes the sign comes from the float, so +0530 gives 5.5 with no plus
            // and -0330 gives -3.5. Whole hours keep an explicit sign, so +0200 gives +2 and +0000
            // gives +0.
            if ( itzMin != 0 )
            {
                if(gmtOffset.charAt(0) == '+')
                {
                    ftz = (float) itzHour + (float) itzMin / 60;
                }
                else if (gmtOffset.charAt(0) == '-')
                {
                    ftz = -1 * ((float) itzHour + (float) itzMin / 60);
                }
                result = Float.toString(ftz);
            }
               
            else

            {
                ftz = (float) itzHour ;
                if(gmtOffset.charAt(0) == '+')
                {
                    result = "+" + Integer.toString((int) ftz);
                }
                else if (gmtOffset.charAt(0) == '-')
                {
                    result = "-" + Integer.toString((int) ftz);
                }
            }
            return result;
        }
        
        /**
         * Host app version code with a dot between each digit, e.g. 214 gives "2.1.4"
         */
        public static String getHostAppVersionAsStr(Context appContext){
        	String appVersion = getHostAppVersionAsInt(appContext) + "";
        	// Each character gets a dot after it and the last dot is then cut off. A missing
        	// package gives version 0 and so the string 0.
        	appVersion = appVersion.replaceAll("(.)", "$1.");
        	
        	return appVersion.substring(0, appVersion.length() - 1);
        }
        
        public static int getHostAppVersionAsInt(Context appContext){
        	int appVersion = 0;
        	PackageInfo pInfo;
			try {
				// appVersion stays 0 when the package is not found.
				pInfo = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), PackageManager.GET_META_DATA);
				appVersion = pInfo.versionCode;
			} catch (PackageManager.NameNotFoundException e) {}
        	
        	return appVersion;
        }
    
}
