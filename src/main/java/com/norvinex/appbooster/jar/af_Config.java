/*
 * Holds the SDK's shared constants: version and build strings, the default encoding, bracketed
 * tags placed in URL strings, server endpoint URLs and image URLs. Derived URLs are joined from
 * base prefixes at compile time.
 */
package com.norvinex.appbooster.jar;

public interface af_Config {

	/**
	 * Interface fields are implicitly public static final, so these compile-time constants are
	 * inlined into every class that reads them, and changing one means recompiling those classes.
	 */
	String	APPBOOSTER_VERSION				= "2.1.4";
	String	APPBOOSTER_BUILD				= "5415361";
	int		LAST_KNOWN_TYPE					= 11;
	String	DEFAULT_ENCODING				= "UTF-8";

	/**
	 * 	Tags replaced inside server urls
	 */
	String URL_CUSTOM_TAG_DID				= "[DID]";
	String URL_CUSTOM_TAG_NID				= "[NID]"; //notification id
	String URL_CUSTOM_TAG_TYPE				= "[TYPE]";
	String URL_CUSTOM_TAG_TOKEN				= "[SDKTOKEN]";

	/**
	 * 	URL's to server or to images
	 */
	String	APPBOOSTER_GENERIC_URL			= "http://sdk.vendor.example/ws/sdk/generic/v2/process/index.php";
	String	APPBOOSTER_GENERIC_OLD_URL		= "http://sdk.vendor.example/ws/sdk/generic/v1/";
	/**
	 * Built on the v1 base, with the token and DID tags as literal query values, so renaming
	 * either tag constant changes this URL too.
	 */
	String	APPBOOSTER_FEEDBACK_URL			= APPBOOSTER_GENERIC_OLD_URL + "feedback/feedbackForm.php?t=" + URL_CUSTOM_TAG_TOKEN + "&did=" + URL_CUSTOM_TAG_DID;
	String  APPBOOSTER_NOTIFICATIONS_URL	= APPBOOSTER_GENERIC_OLD_URL + "notifications.php";
	
	/**
	 * Shares the v2 generic endpoint, so editing APPBOOSTER_GENERIC_URL moves push registration
	 * with it.
	 */
	String	APPBOOSTER_PUSHREGISTRATION_URL	= APPBOOSTER_GENERIC_URL;
	
	String APPBOOSTER_ADEVENTS_URL			= "http://eve.vendor.example/ws/sdk/generic/v2/processevents.php";
	
	String APPBOOSTER_MOEVENTS_URL			= "http://eve.vendor.example/ws/adunit/ops.php";
	String AF_API_URL						= "http://api.vendor.example/";
	
	/**
	 * Images url
	 */
	String IMG_URL_PREFIX					= "http://static.vendor.example/sdk/android/";
	/**
	 * All nine image URLs derive from IMG_URL_PREFIX, so changing that prefix relocates every one
	 * of them.
	 */
	String IMG_READ							= IMG_URL_PREFIX + "read.png";
	String IMG_READ_INACTIVE				= IMG_URL_PREFIX + "readInactive.png";
	String IMG_CLOSE						= IMG_URL_PREFIX + "close.png";
	String IMG_FEEDBACK 					= IMG_URL_PREFIX + "feedback.png";
	String IMG_BACK 						= IMG_URL_PREFIX + "back.png";
	String IMG_LOGO							= IMG_URL_PREFIX + "vendor_logo.png";
	String IMG_MORE_ARROW					= IMG_URL_PREFIX + "moreArrow.png";
	String IMG_OVERL_BLACK					= IMG_URL_PREFIX + "overlay_icon_black.png";
	String IMG_OVERL_CLOSE					= IMG_URL_PREFIX + "overlay_close.png";

}
