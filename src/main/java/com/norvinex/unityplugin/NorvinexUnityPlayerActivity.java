/*
 * Extends Unity's player activity so the ad SDK is configured in onCreate, started in onStart and
 * stopped in onStop, and turns selected SDK callbacks into UnitySendMessage calls to the game. The
 * SDK instance sits in a static field shared with the nested delegate, which reads the target game
 * object name from the SDK's user value on every dispatch. onStart and onStop dereference that
 * field, so they depend on onCreate having assigned it first.
 */
package com.norvinex.unityplugin;

import android.os.Bundle;
import android.util.Log;

import com.norvinex.adUnitJAR.sdk.AFAdSDK;
import com.norvinex.adUnitJAR.sdk.AFAdSDKEventsDelegate;
import com.norvinex.adUnitJAR.sdkimpl.AFSDKFactory;
import com.norvinex.adUnitJAR.sdkimpl.DefaultAFAdSDK;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.Arrays;

/**
 * Unity activity class with Norvinex logic added.
 */
public class NorvinexUnityPlayerActivity extends UnityPlayerActivity {

	public static final String CLASS_TAG = "NorvinexUnityPlayerActivity";

	// Norvinex SDK entry point.
	private static AFAdSDK adSdk;


	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Configure the Norvinex SDK with this activity as context and monetization enabled

		adSdk = AFSDKFactory.getAFAdSDK()
				.setAppContext(this)
				.setEventsDelegate(new NorvinexUnityEventsDelegate())
				.setFeatures(Arrays.asList(AFAdSDK.AFSDKFeature.AFSDKFeatureMonetization));
	}


	@Override
	protected void onStart() {
		super.onStart();
		// adSdk was assigned in onCreate, which the activity lifecycle runs before onStart.
		adSdk.onStart(this);
	}


	@Override
	protected void onStop() {
		// SDK cleanup
		adSdk.onStop();
		// The SDK is stopped before the Unity activity's own stop handling, the reverse of onStart
		// where the superclass goes first.
		super.onStop();
	}


	/**
	 * {@link AFAdSDKEventsDelegate} implementation for Unity games.
	 * Events are sent to the Unity game object whose name is stored as the SDK user value.
	 */
	static class NorvinexUnityEventsDelegate implements AFAdSDKEventsDelegate {

		/**
		 * The receiving object name is looked up on each call. If the cast or lookup throws, the
		 * name stays null and the message is still sent. The empty string is the parameter.
		 */
		private static void dispatchUnityEvent(String evt) {
			String strGameObjectName = null;
			try {
				strGameObjectName = ((DefaultAFAdSDK)adSdk).extGetUserValue();
			} catch (Exception e) {
			}
			UnityPlayer.UnitySendMessage(strGameObjectName, evt, "");

		}


		/**
		 * Works like the one-argument version but forwards param, which the failure callback fills
		 * with the error's string form.
		 */
		private static void dispatchUnityEvent(String evt, String param) {
			String strGameObjectName = null;
			try {
				strGameObjectName = ((DefaultAFAdSDK)adSdk).extGetUserValue();
			} catch (Exception e) {
			}
			UnityPlayer.UnitySendMessage(strGameObjectName, evt, param);
		}


		@Override
		public void onEngageSDKInitialized() {
			Log.i(CLASS_TAG, "onEngageSDKInitialized");
		}


		@Override
		public void onAdUnitInitialized() {
			Log.i(CLASS_TAG, "onAdUnitInitialized");
			dispatchUnityEvent("AFSDKAdDidInitialize");
		}


		/**
		 * Loads, in-stream availability, leaving the app and native availability are only logged
		 * and never reach Unity.
		 */
		@Override
		public void onAdsLoaded() {
			Log.i(CLASS_TAG, "onAdsLoaded");
		}


		@Override
		public void onModalAdAvailable() {
			Log.i(CLASS_TAG, "onModalAdAvailable");
			dispatchUnityEvent("AFSDKAdModalAdIsReadyForRequest");
		}


		@Override
		public void onInStreamAdAvailable() {
			Log.i(CLASS_TAG, "onInStreamAdAvailable");
		}


		@Override
		public void onModalAdPreDisplay() {
			Log.i(CLASS_TAG, "onModalAdPreDisplay");
			dispatchUnityEvent("AFSDKAdModalAdWillAppear");
		}


		@Override
		public void onModalAdDisplayed() {
			Log.i(CLASS_TAG, "onModalAdDisplayed");
			dispatchUnityEvent("AFSDKAdModalAdDidAppear");
		}


		@Override
		public void onModalAdFailedToDisplay(AFAdSDK.AFAdSDKError errCode) {
			Log.i(CLASS_TAG, "onModalAdFailedToDisplay");
			// The error's string form becomes the Unity message parameter.
			dispatchUnityEvent("AFSDKAdModalAdRequestDidFailWithErrorCode", errCode.toString());
		}


		@Override
		public void onModalAdPreDismiss() {
			Log.i(CLASS_TAG, "onModalAdPreDismiss");
			dispatchUnityEvent("AFSDKAdModalAdWillDisappear");
		}


		@Override
		public void onModalAdDismissed() {
			Log.i(CLASS_TAG, "onModalAdDismissed");
			dispatchUnityEvent("AFSDKAdModalAdDidDisappear");
		}


		@Override
		public void onLeaveApplication() {
			Log.i(CLASS_TAG, "onLeaveApplication");
		}


		@Override
		public void onNativeAdAvailable() {
			Log.i(CLASS_TAG, "onNativeAdAvailable");
		}
	}

}
