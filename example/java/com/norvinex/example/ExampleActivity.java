/*
 * Hosts all three SDK parts on one screen built in code: notifications, direct ads and mediation.
 * onCreate wires each part and registers this activity as the listener for both ad APIs. The
 * lifecycle methods then forward start, resume, pause, stop and destroy to the parts that need
 * them. Ad content arrives later through the delegate callbacks, which add views to mAds or start
 * loads: the banner waits for onAdUnitInitialized and the Sushi modal for onModalAdAvailable.
 * Every callback logs its name through print, so the console shows the order of events.
 */
package com.norvinex.example;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norvinex.adUnitJAR.mediation.AFMedBannerView;
import com.norvinex.adUnitJAR.mediation.AFMedBannerViewListener;
import com.norvinex.adUnitJAR.mediation.AFMedInterstitial;
import com.norvinex.adUnitJAR.mediation.AFMedInterstitialListener;
import com.norvinex.adUnitJAR.sdk.AFAdSDK;
import com.norvinex.adUnitJAR.sdk.AFAdSDK.AFAdSDKError;
import com.norvinex.adUnitJAR.sdk.AFAdSDK.AFAdSDKModalType;
import com.norvinex.adUnitJAR.sdk.AFAdSDK.AFAdSDKSashimiFormat;
import com.norvinex.adUnitJAR.sdk.AFAdSDKEventsDelegate;
import com.norvinex.adUnitJAR.sdk.AFNativeAd;
import com.norvinex.adUnitJAR.sdkimpl.AFSDKFactory;
import com.norvinex.appbooster.jar.af_NotificationsManager;

import java.util.Collections;

/**
 * The host app's part: an activity that sets up the SDK and uses it. Engagement: init with the
 * SDK token, start/resume/pause with the activity, a button with the unread badge that opens the
 * notifications wall, and the app's own data, filter and in-app action for the notifications.
 * Ads: the same key (and the API secret mediation needs), prepare and start/stop with the
 * activity, the callbacks printed; once ads load a Sushi modal, an in-stream view of each format
 * and a native ad's fields. Mediation: a banner placement in the layout and an interstitial
 * placement behind a button.
 */
public class ExampleActivity extends Activity implements AFAdSDKEventsDelegate, AFMedInterstitialListener, AFMedBannerViewListener {

	/**
	 * Used both for the notifications init and as the ad SDK's API key, so the two parts share one
	 * key.
	 */
	public static final String SDK_TOKEN = "example-sdk-token";
	public static final String API_SECRET = "example-api-secret";

	/**
	 * Shows the coin count; it starts at zero and each grantCoins call replaces the text rather
	 * than adding to it.
	 */
	private TextView mStatus;
	/**
	 * The availability callbacks add to this column; it is added to the layout last in onCreate,
	 * so ad content appears below the banner.
	 */
	private LinearLayout mAds;
	private AFAdSDK mAdSdk;
	private AFMedInterstitial mInterstitial;
	private AFMedBannerView mBanner;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("Norvinex SDK example");
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		mStatus = new TextView(this);
		mStatus.setText("Coins: 0");
		layout.addView(mStatus);

		// engagement: notifications
		af_NotificationsManager.init(getApplicationContext(), SDK_TOKEN);
		// Fetched only after the init above, and kept local because openNotifications fetches it
		// again.
		af_NotificationsManager notifs = af_NotificationsManager.getInstance();
		// The in-app action names grantCoins as a string, which no compiler check ties to that
		// method, so renaming the method silently breaks the bonus action.
		notifs.addCustomData("player", "Alex").addCustomFilter("level", 12).addInAppAction("bonus", this, "grantCoins");
		Button open = new Button(this);
		open.setText("Notifications");
		Drawable badge = notifs.getDrawableCount(48, 0xffd03030);
		// setCompoundDrawables draws with the bounds already on the drawable, so without this call
		// the badge would have an empty size.
		badge.setBounds(0, 0, 48, 48);
		open.setCompoundDrawables(null, null, badge, null);
		open.setOnClickListener(v -> openNotifications());
		layout.addView(open);

		// ads: engagement is set up above, so the SDK prepares monetization only
		mAdSdk = AFSDKFactory.getAFAdSDK().setAPIKey(SDK_TOKEN).setAPISecret(API_SECRET).setEventsDelegate(this)
				.setFeatures(Collections.singletonList(AFAdSDK.AFSDKFeature.AFSDKFeatureMonetization));
		// The events delegate is set earlier in the chain, so events raised while preparing
		// already reach this activity.
		mAdSdk.prepare(this);

		// mediation: an interstitial placement and a banner placement
		mInterstitial = new AFMedInterstitial(this, "example-interstitial");
		// Set before any loadAd, since showInterstitial loads on demand and results arrive only
		// through this listener.
		mInterstitial.setListener(this);
		Button interstitial = new Button(this);
		interstitial.setText("Interstitial");
		interstitial.setOnClickListener(v -> showInterstitial());
		layout.addView(interstitial);
		mBanner = new AFMedBannerView(this, "example-banner");
		mBanner.setListener(this);
		// Added to the layout now but loaded only from onAdUnitInitialized.
		layout.addView(mBanner);

		// in-stream views and the native ad's fields, once ads load
		mAds = new LinearLayout(this);
		mAds.setOrientation(LinearLayout.VERTICAL);
		layout.addView(mAds);

		setContentView(layout);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Both parts start after the activity's own onStart, while their pause and stop calls
		// below run before the super call, mirroring that order.
		af_NotificationsManager.start(this);
		mAdSdk.onStart(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		af_NotificationsManager.resume(this);
	}

	@Override
	protected void onPause() {
		af_NotificationsManager.pause();
		super.onPause();
	}

	@Override
	protected void onStop() {
		mAdSdk.onStop();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		mInterstitial.destroy();
		mBanner.destroy();
		af_NotificationsManager.destroy(this);
		super.onDestroy();
	}

	public void openNotifications() {
		// Opens the wall over this activity; ExampleRun finds it as the latest dialog.
		af_NotificationsManager.getInstance().show(this, false);
	}

	/** The interstitial placement's network shows its ad as soon as it has loaded. */
	public void showInterstitial() {
		mInterstitial.loadAd();
	}

	/** In-app action "bonus" of a notification */
	public void grantCoins(String coins) {
		// Reached through the "bonus" in-app action; the argument is shown as given, with no
		// parsing.
		mStatus.setText("Coins: " + coins);
	}

	private static void print(String what) {
		// Writes to standard output with a fixed prefix, so the SDK's events can be picked out of
		// the run log.
		System.out.println("Example: " + what);
	}

	/** An in-stream view's size in dp */
	private AFAdSDK.AFAdSizeProvider size(int width, int height) {
		// The density is read once, when size() is called, and captured by the provider.
		float density = getResources().getDisplayMetrics().density;
		return () -> {
			AFAdSDK.AFAdSize size = new AFAdSDK.AFAdSize();
			// Example: 300 dp at xhdpi density 2.0 gives 600 px; the cast drops any fraction.
			size.width = (int) (width * density);
			size.height = (int) (height * density);
			return size;
		};
	}

	// ad SDK events
	public void onEngageSDKInitialized() { print("onEngageSDKInitialized"); }
	public void onAdsLoaded() { print("onAdsLoaded"); }
	public void onModalAdPreDisplay() { print("onModalAdPreDisplay"); }
	public void onModalAdDisplayed() { print("onModalAdDisplayed"); }
	public void onModalAdPreDismiss() { print("onModalAdPreDismiss"); }
	public void onModalAdDismissed() { print("onModalAdDismissed"); }
	public void onModalAdFailedToDisplay(AFAdSDKError error) { print("onModalAdFailedToDisplay " + error); }
	public void onLeaveApplication() { print("onLeaveApplication"); }

	public void onAdUnitInitialized() {
		print("onAdUnitInitialized");
		// The banner is loaded only once the ad unit reports that it is initialized.
		mBanner.loadAd();
	}

	public void onModalAdAvailable() {
		print("onModalAdAvailable");
		// Checked first because requestModalAd throws AFNoAdException when nothing matches and
		// AFAdAlreadyDisplayedException while a modal is already showing.
		if (mAdSdk.isAModalAdOfTypeAvailable(AFAdSDKModalType.AFAdSDKModalTypeSushi)) {
			mAdSdk.requestModalAd(AFAdSDKModalType.AFAdSDKModalTypeSushi, this);
		}
	}

	public void onInStreamAdAvailable() {
		print("onInStreamAdAvailable");
		// Each call adds a minimal 300x80 dp view and an extended 300x250 dp view; earlier views
		// are never removed here.
		mAds.addView(mAdSdk.sashimiViewForFormat(AFAdSDKSashimiFormat.AFAdSDKSashimiFormatMinimal, size(300, 80), this));
		mAds.addView(mAdSdk.sashimiViewForFormat(AFAdSDKSashimiFormat.AFAdSDKSashimiFormatExtended, size(300, 250), this));
	}

	public void onNativeAdAvailable() {
		print("onNativeAdAvailable");
		// The fields are read straight off the returned ad with no null checks, so this relies on
		// an ad being present when the callback fires.
		AFNativeAd ad = mAdSdk.nativeAd(this);
		TextView fields = new TextView(this);
		fields.setText("Native ad: " + ad.getAppName() + " (" + ad.getAppCategory() + ")\n" + ad.getAppTagline() + "\n"
				+ ad.getPriceText() + ", " + ad.getStarRating() + " stars, [" + ad.getCallToActionButtonText() + "]\n"
				+ ad.getIconURL() + "\n" + ad.getDestinationURL());
		mAds.addView(fields);
		// Reported after the text view is added, so the impression follows the ad's appearance in
		// the layout.
		ad.reportImpression();
		print(fields.getText().toString().replace("\n", " | "));
	}

	// mediation events
	public void interstitialDidLoadAd(AFMedInterstitial i) { print("interstitialDidLoadAd"); }
	public void interstitialDidFailToLoadAd(AFMedInterstitial i, AFAdSDKError error) { print("interstitialDidFailToLoadAd " + error); }
	public void interstitialWillAppear(AFMedInterstitial i) { print("interstitialWillAppear"); }
	public void interstitialDidAppear(AFMedInterstitial i) { print("interstitialDidAppear"); }
	public void interstitialWillDisappear(AFMedInterstitial i) { print("interstitialWillDisappear"); }
	public void interstitialDidDisappear(AFMedInterstitial i) { print("interstitialDidDisappear"); }
	public void interstitialDidExpire(AFMedInterstitial i) { print("interstitialDidExpire"); }
	public void interstitialDidChangeNetwork(AFMedInterstitial i, String name) { print("interstitialDidChangeNetwork " + name); }
	public void bannerViewDidLoadAd(AFMedBannerView b) { print("bannerViewDidLoadAd"); }
	public void bannerViewDidFailToLoadAd(AFMedBannerView b, AFAdSDKError error) { print("bannerViewDidFailToLoadAd " + error); }
	public void bannerViewDidChangeNetwork(AFMedBannerView b, String name) { print("bannerViewDidChangeNetwork " + name); }
	public void bannerViewBeginOverlayPresentation(AFMedBannerView b) { print("bannerViewBeginOverlayPresentation"); }
	public void bannerViewEndOverlayPresentation(AFMedBannerView b) { print("bannerViewEndOverlayPresentation"); }
}
