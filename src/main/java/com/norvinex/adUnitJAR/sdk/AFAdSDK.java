/*
 * Declares the public contract of an ad SDK. It covers configuration and lifecycle calls taking an
 * Android Context, and query, request and release methods for modal, sashimi and native ads.
 * Failures are described by the nested AFAdSDKError enum, each constant pairing a numeric code
 * with a message, and one of them reaches AFAdSDKEventsDelegate callbacks when a modal ad fails to
 * display. Nested types name modal types, sashimi formats and optional features. They also define
 * a size provider that the sashimi view factories consult for layout dimensions.
 */
package com.norvinex.adUnitJAR.sdk;

import android.content.Context;

import java.util.List;

public interface AFAdSDK {

    // Errors thrown through callbacks across the Norvinex Ad SDK

    public static enum AFAdSDKError {


        
        AFSDKErrorCodeUnknown(0x01, "Unknown error"),
        AFSDKErrorCodeInternalError(0x02, "Internal error"),
        AFSDKErrorCodeLibraryNotInitialized(0x02, "Library isn't initialized yet"),
        AFSDKErrorCodeInternetNotReachable(0x03, "Internet isn't reachable (and is required)"),
        AFSDKErrorCodeNeedsApplicationDelegate(0x04, "You need to set the application delegate to proceed"),

        // Advertising errors
        
        AFSDKErrorCodeAdvertisingNoAd(0x05, "No ad available"),
        AFSDKErrorCodeAdvertisingBadCall(0x06, "The request call isn't appropriate"),
        AFSDKErrorCodeAdvertisingAlreadyDisplayed(0x07, "An ad is currently displayed for this format"),
        AFSDKErrorCodeAdvertisingCanceledByDeveloper(0x08, "The request was canceled by the developer"),
        AFSDKErrorCodePanelAlreadyDisplayed(0x09, "The panel is already displayed"),
        AFSDKErrorCodeOpenNotificationNotFound(0x0a,"The notification wasn't found"),
        AFSDKErrorCodeMaxDownloadRetriesExceeded(0x0b,"The maximum failed download retry count has exceeded. Will not attempt download further."),
        AFSDKErrorCodeAdDownloadCancelledByDeveloper(0x0c,"Ad downloads cancelled midway!"),
        AFSDKErrorCodeAdWebServiceBadJSonReceived(0x0d,"Bad JSon received from Norvinex webservices"),
        AFSDKErrorCodeAdDisplayError(0x0e,"Internal error while displaying ad."),
        /**
         * This is the only message with a %s placeholder, so it is the one that
         * replaceInDescription actually changes; other messages pass through String.format with
         * their text unchanged.
         */
        AFSDKErrorCodeAdDisplayBadURLError(0x0f,"This AdSDK library navigates to specific urls only. %s wont work."),

        // Mediation errors

        AFSDKErrorCodeMediationRequestFailed(0x14, "The placement request failed."),
        AFSDKErrorCodeMediationAdPlacementIdNotValid(0x15, "The placement id is not valid."),
        AFSDKErrorCodeMediationPayloadNotValid(0x16, "The payload received for the placement id is not valid"),
        AFSDKErrorCodeMediationCustomClassNotFound(0x17, "The received custom class does not exist"),
        AFSDKErrorCodeMediationCustomClassNotConformToInterface(0x18, "The received custom class does not conform to protocol"),
        AFSDKErrorCodeMediationNoAds(0x19, "The received placement id does not have any ads to show"),
        AFSDKErrorCodeMediationAdRequestTimeout(0x1a, "The ad request timed out"),
        AFSDKErrorCodeMediationInterstitialExpired(0x1b, "The interstitial has expired, you need to create a new one"),
        AFSDKErrorCodeMediationInterstitialAlreadyUsed(0x1c, "The interstitial has already been used, you need to create a new one"),
        AFSDKErrorCodeMediationBannerSizeMismatch(0x1d, "The size of the banner does not fit the destination container view");

        
        private final int code;
        /**
         * Not final, unlike code, because replaceInDescription overwrites it; since each enum
         * constant is one shared instance, the new text is seen by every later user of that
         * constant.
         */
        private String description;


        private AFAdSDKError(int errorCode, String errorDescription) {
            code = errorCode;
            description = errorDescription;
        }

        public String getDescription() {
            return description;
        }

        /**
         * Formats the stored description with the argument, keeps the result and returns the same
         * constant for chaining. For example, on the bad-URL error with "foo" the message ends
         * "urls only. foo wont work." The placeholder is then gone, so a second call leaves the
         * text unchanged.
         */
        public AFAdSDKError replaceInDescription(String stringToSubstitute) {


            description = String.format(description, stringToSubstitute);

            return this;
        }

        public int getCode() {
            return code;
        }

        @Override
        public String toString() {
            // The hex code prints in decimal, so the no-ad constant gives "Error code:5: No ad
            // available".
            return "Error code:" + code + ": " + description;
        }
    }

    // Init

    public boolean isInitialized();

    /**
     * Setters here return an AFAdSDK, which allows chained configuration such as
     * setAPIKey(k).setAPISecret(s).setDebugModeEnabled(true).
     */
    public AFAdSDK setAPIKey(String keyAPI);

    public String getAPIKey();

    public AFAdSDK setAPISecret(String secretAPI);

    public String getAPISecret();

    public AFAdSDK setDebugModeEnabled(boolean isModeEnabled);

    public boolean isDebugModeEnabled();

    public AFAdSDK setVerboseLoggingEnabled(boolean isVerbose);

    public boolean isVerboseLoggingEnabled();

    /**
     * Delegates receive the AFAdSDKEventsDelegate callbacks, including a modal display failure
     * reported as an AFAdSDKError.
     */
    public AFAdSDK setEventsDelegate(AFAdSDKEventsDelegate eventDelegate);

    public AFAdSDKEventsDelegate getEventsDelegate();

    public AFAdSDK addEventsDelegate(AFAdSDKEventsDelegate eventDelegate);

    public void removeEventsDelegate(AFAdSDKEventsDelegate eventDelegate);

    public AFAdSDK setAppContext(Context context);

    public void prepare(Context appContext);

    public void onStart(Context appContext);

    public void onStop();

    public void registerContext(Context context);

    public void unRegisterContext(Context context);

    /**
     * Lookup is by a class name string rather than by a Context object, pairing with the contexts
     * passed to registerContext.
     */
    public Context getContext(String contextClassName);

    /************************************************/
    /*            Modal & Fullscreen ads            */
    /************************************************/

    public static enum AFAdSDKModalType {
        AFAdSDKModalTypeSushi,
        AFAdSDKModalTypeUraMaki
    }

    public boolean areAdsLoaded();

    /**
     * Cancellation is scoped to one modal type and reports its outcome as a boolean.
     */
    public boolean cancelAllPendingAdRequests(AFAdSDKModalType modalType);

    public boolean isModalAdDisplayingNow();

    /**
     * Takes the same modal type as requestModalAd, so availability can be checked per type before
     * requesting.
     */
    public boolean isAModalAdOfTypeAvailable(AFAdSDKModalType modalType);

    public void requestModalAd(AFAdSDKModalType modalType, Context context);

    /************************************************/
    /*                  Sashimi ads                 */
    /************************************************/

    public static interface AFAdSizeProvider {

        /**
         * Supplies the width and height a sashimi view is laid out with; both sashimi view factory
         * methods take one.
         */
        public AFAdSize provideSize();
    }

    /**
     * Plain mutable holder whose public int fields stay 0 unless the provider sets them.
     */
    public static class AFAdSize {

        public int width;
        public int height;
    }

    public static enum AFAdSDKSashimiFormat {


        AFAdSDKSashimiFormatMinimal,
        AFAdSDKSashimiFormatExtended
    }

    public int numberOfSashimiAdsAvailableForFormat(AFAdSDKSashimiFormat sashimiFormat);

    public AFAdSDKSashimiView sashimiViewForFormat(AFAdSDK.AFAdSDKSashimiFormat sashimiFormat, AFAdSizeProvider layoutSizeProvider, Context context);

    /**
     * The subclass is passed as a raw Class, which is why the rawtypes warning is suppressed here.
     */
    @SuppressWarnings("rawtypes")
    public AFAdSDKSashimiView sashimiViewForSubclass(Class nativeSashimiAdViewSubclass, AFAdSizeProvider layoutSizeProvider, Context context);

    /**
     * Takes a view of the type returned by either sashimi factory method.
     */
    public void releaseSashimiView(AFAdSDKSashimiView sashimiView);

    /************************************************/
    /*              Native content ads              */
    /************************************************/

    public int numberOfNativeAdsAvailable();

    public AFNativeAd nativeAd(Context context);

    /************************************************/
    /*                Optional features             */
    /************************************************/

    /**
     * Options for what features you want to integrate
     */
    public static enum AFSDKFeature {
        /**
         * Features are handed to setFeatures as a list, so several can be enabled in one call.
         */
        AFSDKFeatureEngage, AFSDKFeatureMonetization
    }

    public AFAdSDK setFeatures(List<AFSDKFeature> features);

    public String getSDKVersion();
}
