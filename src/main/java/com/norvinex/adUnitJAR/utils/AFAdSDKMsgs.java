/*
 * Enum of fixed log and toast texts, each a title and a description. Callers read them through the
 * getters and may append text or pass the description to String.format, so any specifier must
 * match what those callers pass.
 */
package com.norvinex.adUnitJAR.utils;

/**
 * Log and toast texts of the ad SDK, each a (title, description) pair. Some descriptions are
 * String.format patterns; the comment of each says what its callers pass.
 */
public enum AFAdSDKMsgs {

	/** Two %s: a name and its value. */
	AFSDKGenericVarValueAsString("Variable", "%s = %s"),
	/** One %d: the number of ads. */
	AFSDKMsgNumberOfAds("Ads", "Number of ads in the ad unit: %d"),
	/**
	 * Has no specifier, so it can go through String.format without arguments.
	 */
	AFSDKMsgJSONParseResultedInNullObject("Ad unit", "The ad unit JSON contains no ads"),
	/**
	 * Has no specifier, so it can go through String.format without arguments.
	 */
	AFSDKMsgInitializingAdUnitLib("Ad unit", "Initializing the ad unit library"),
	/** Used with String.format and no arguments: no specifier, and no literal percent sign. */
	AFSDKMsgTryingAdUnitDownload("Ad unit", "Trying to download the ad unit"),
	/**
	 * Followed by an exception message and AFSDKMsgNoURLReachability, then formatted with three
	 * ints; also logged as it is. No specifier.
	 */
	AFSDKMsgExceptionDuringDownload("Download", "Exception during the ad unit download: "),
	/**
	 * Three %d: retry interval in seconds, maximum tries, tries left. Followed by the HTTP code and
	 * AFSDKMsgNoURLReachability before formatting.
	 */
	AFSDKMsgDownloadFailed("Download", "Ad unit download failed, retrying in %d seconds (at most %d tries, %d left). "),
	/** One %d: the maximum number of tries. */
	AFSDKMsgMaxDownloadFailedTriesExcceded("Download", "Ad unit download failed %d times in a row, giving up"),
	/** Shown as it is in a toast and appended to formatted texts: no specifier. */
	AFSDKMsgNoURLReachability("URL not reachable", "the address could not be reached"),
	/**
	 * Has no specifier and no literal percent sign.
	 */
	AFSDKMsgIOExceptionDuringInternetConnect("Connection", "I/O error while connecting to the Internet"),
	/** The title is followed directly by the URL. */
	AFSDKMsgNoInternetConnection("No Internet connection, cannot open ", "please check the connection and try again"),
	/** One %s: the flat ad type's name. */
	AFSDKMsgAdRequestRemovedFromQueue("Ad request", "Ad request of type %s removed from the queue"),
	/** Used with String.format and no arguments: no specifier, and no literal percent sign. */
	AFSDKMsgRemoveFromEmptyAdRequestQueue("Ad request", "No pending ad request to remove, the queue is empty");

	/**
	 * Both texts are final and set by each constant's declaration.
	 */
	private final String title;
	private final String description;

	/**
	 * Enum constructors are private, so only the constants above can exist.
	 */
	private AFAdSDKMsgs(String title, String description) {
		this.title = title;
		this.description = description;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}
}
