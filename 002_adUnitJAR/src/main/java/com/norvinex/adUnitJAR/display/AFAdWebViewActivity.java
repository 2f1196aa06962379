/*
 * Shows a modal ad as full-screen HTML in a WebView and reports the ad's lifecycle to the SDK's
 * events delegates. onCreate keeps the HTML from the launching intent and the primary delegate;
 * each onResume then rebuilds the WebView, sizes it, reports pre-display and loads the HTML.
 * Events come from three places: the WebViewClient (page finished, load errors, link clicks), page
 * script through JavaScriptInterface, which posts named actions to the handler field, and the back
 * button. Each report goes to the primary delegate first and then to every delegate in the SDK's
 * list; error and dismiss reports end in finish(), which tears down the page before closing.
 */
package com.norvinex.adUnitJAR.display;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.norvinex.adUnitJAR.sdk.AFAdSDK;
import com.norvinex.adUnitJAR.sdk.AFAdSDKEventsDelegate;
import com.norvinex.adUnitJAR.sdkimpl.AFSDKFactory;
import com.norvinex.adUnitJAR.sdkimpl.DefaultAFAdSDK;
import com.norvinex.adUnitJAR.utils.AFAdSDKMsgs;
import com.norvinex.adUnitJAR.utils.AFNetwork;
import com.norvinex.adUnitJAR.utils.AFUtils;

import java.io.IOException;
import java.util.List;

public class AFAdWebViewActivity extends Activity
{
	/// Static members.
	private static final String CLASS_TAG = "AFAdWebViewActivity";
	private static final int WEBVIEW_WIDTH_MARGIN_PERCENT = 1;
    private static final int WEBVIEW_HEIGHT_MARGIN_PERCENT = 1;
	
	/// Member variables.
    private WebView mWebView;
    /**
     * Captured once in onCreate; every report method calls it before walking the SDK's delegate
     * list.
     */
    private AFAdSDKEventsDelegate adEventsDelegate;
    /**
     * Read once from the intent's "htmlStr" extra and loaded into every new WebView, so each
     * resume shows the same string again.
     */
    private String cachedHtml;
    private String adAppTitle;
    private String adAppScreenShotURL;
    private String adAppPrice;
	
	/// Private methods.	    
    private void createLayoutAttachWebView(Context c, WebView webView)
	{
		int screenWidth = AFUtils.getScreenDims(this, true);
		int screenHeight = AFUtils.getScreenDims(this, false);
		
		// Subtract the margins off the width and height.
		int llWidth = screenWidth - ((2 * screenWidth) / 100);
		// Integer division takes 2% (1% per side) off each size: for a width of 1080, 2*1080/100 =
		// 21, giving 1059; below 50 pixels the cut rounds to 0.
		int llHeight = screenHeight - ((2 * screenHeight) / 100);
		
		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(llWidth, llHeight, 1.0f);
        // Setting the content view on every resume swaps the previous WebView out of the window
        // for the new one.
        setContentView(mWebView, llp);
	}
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {	    			
    	// Together with the WebView's transparent background set in setUpWebView, this lets areas
    	// the HTML leaves clear show what lies behind the activity.
    	getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
		// Android requires window features before any content is added; content is only set later,
		// in setUp from onResume.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		super.onCreate(savedInstanceState);
		// Preserve the delegate for reporting events.
		adEventsDelegate = AFSDKFactory.getAFAdSDK().getEventsDelegate();		
		
		// Extract the HTML string.
		Intent intent = getIntent();
		cachedHtml = intent.getStringExtra("htmlStr");
    }
    
    /**
     * Runs on every onResume, so each resume builds a new WebView (destroying the one it
     * replaces), replaces the content and reports onModalAdPreDisplay again.
     */
    private void setUp()
	{
		// First set up the WebView.
		setUpWebView();
		// Now create the screen and display the received HTML view in it.
		createLayoutAttachWebView(this, mWebView);
		
		// Setup complete, now kick-off the loading of the ad.
		onAdPreDisplay();
        // Pre-display is reported before loading starts, so delegates hear it ahead of the
        // displayed report from onPageFinished.
        mWebView.loadDataWithBaseURL("", cachedHtml, "text/html", "UTF-8", null);
	}
	
	private void configWebViewSettings(WebSettings webSettings)
	{
		// Script must run for the page to reach the JS2AndroidCallHandler object added in
		// setUpWebView.
		webSettings.setJavaScriptEnabled(true);
		webSettings.setLoadsImagesAutomatically(true);
	}
	
	private void setUpWebView()
	{
		if (mWebView != null)
		{
			mWebView.destroy();
		}
		mWebView = new WebView(this);
		
		configWebViewSettings(mWebView.getSettings());
		
		mWebView.setBackgroundColor(0x00000000);
		mWebView.setHorizontalScrollBarEnabled(false);
		mWebView.setVerticalScrollBarEnabled(false);
		mWebView.setScrollbarFadingEnabled(false);
		
		// Page script calls the annotated methods under this name; those calls run on a WebView
		// background thread, so the interface posts to handler rather than reporting directly.
		mWebView.addJavascriptInterface(new JavaScriptInterface(handler), "JS2AndroidCallHandler");
		
		mWebView.setWebViewClient(new WebViewClient()
		{
			// Handle loading error
			public void onReceivedError(WebView view, int errorCode, String description, final String failingUrl)
			{
				Log.e(CLASS_TAG, "onReceivedError");		
				// Every load error finishes the activity through onAdDisplayError.
				AFAdSDK.AFAdSDKError err = null;
				// With a connection the failing URL is probed to pick the error code; without one
				// the toast and report happen right here.
				if (AFNetwork.checkInternetConnection(view.getContext()))
				{
					// The URL check is a blocking request, so it runs on its own thread, and the toast
					// and the error report are posted back to the UI thread. probeErr stays
					// AFSDKErrorCodeAdDisplayError when the URL answers, even with a non-200 code.
					new Thread(new Runnable()
					{
						public void run()
						{
							AFAdSDK.AFAdSDKError probeErr = AFAdSDK.AFAdSDKError.AFSDKErrorCodeAdDisplayError;
							try
							{
								// Try to get the HTML content from supplied URL
								AFNetwork.HttpReturnInfo httpInfo = AFNetwork.getRequest(failingUrl);
								if (httpInfo.getHttpErrorCode() != 200)
								{
									runOnUiThread(new Runnable()
									{
										public void run()
										{
											Toast toast = Toast.makeText(AFAdWebViewActivity.this, AFAdSDKMsgs.AFSDKMsgNoURLReachability.getTitle() + ": " + failingUrl + ": " + AFAdSDKMsgs.AFSDKMsgNoURLReachability.getDescription(), Toast.LENGTH_LONG);
											toast.setGravity(Gravity.CENTER, 0, 0);
											toast.show();
										}
									});
								}
							}
							catch (IOException e)
							{
								Log.d(CLASS_TAG, AFAdSDKMsgs.AFSDKMsgIOExceptionDuringInternetConnect.getDescription());
								// An I/O failure on the probe is taken as no reachable internet,
								// overriding the default display error.
								probeErr = AFAdSDK.AFAdSDKError.AFSDKErrorCodeInternetNotReachable;
							}
							final AFAdSDK.AFAdSDKError finalErr = probeErr;
							runOnUiThread(new Runnable()
							{
								public void run()
								{
									// The activity may have been closed while the URL was checked.
									if (!isFinishing())
									{
										onAdDisplayError(finalErr);
									}
								}
							});
						}
					}).start();
					// The probe thread makes its own report later, so the shared report at the end
					// must not run now.
					return;
				}
				else
				{
					Toast toast = Toast.makeText(AFAdWebViewActivity.this, AFAdSDKMsgs.AFSDKMsgNoInternetConnection.getTitle() + failingUrl + ": " + AFAdSDKMsgs.AFSDKMsgNoInternetConnection.getDescription(), Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
					err = AFAdSDK.AFAdSDKError.AFSDKErrorCodeInternetNotReachable;
				}
				
				// Only the no-connection branch reaches this, so err is always
				// AFSDKErrorCodeInternetNotReachable here.
				onAdDisplayError(err);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				Log.d(CLASS_TAG, "URL clicked is: " + url);
				// Store links are logged and opened outside the WebView; returning true below
				// keeps the WebView from loading them itself.
				if (url.startsWith("market://"))
				{
					onAdDisplayUserClickedToGoToStore(url);
					view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
				}
				else if (url.startsWith("http://www.adnetwork.example"))
				{
					// Links under the ad network's own host also open in an external viewer, but
					// without the store report.
					view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
				}
				else if (url.startsWith("about://blank"))
				{
					// This navigation is the page's close signal and dismisses like the back
					// button; the cleanup load of "about:blank" in releaseWebViewResources does
					// not match this prefix.
					Log.d(CLASS_TAG, "Close via shouldOverrideUrlLoading");					
					onAdPreDismissFromAndroid();
					onAdDismissedFromAndroid("caller is shouldOverrideUrlLoading");					
				}
				else
				{
					Log.d(CLASS_TAG, "Something's wrong. Execution should not come here!!");
					// Any other URL fails the display, which already calls finish(); returning
					// false then leaves the load to the WebView.
					onAdDisplayError(AFAdSDK.AFAdSDKError.AFSDKErrorCodeAdDisplayBadURLError.replaceInDescription(url));
					return false;
				}
				return true;
			}
			
			// Handle page finished loading
			@Override
			public void onPageFinished(WebView view, String url)
			{
				// The "about:blank" load made during finish() also ends in onPageFinished, so this
				// check keeps a closing activity from reporting displayed.
				if (!isFinishing())
				{
					onAdDisplayed();
				}
			}
		});
	}
	
	/**
	 * The cast below requires the factory's SDK to be a DefaultAFAdSDK; after every delegate hears
	 * the error, the activity closes.
	 */
	private void onAdDisplayError(AFAdSDK.AFAdSDKError err)
	{
		adEventsDelegate.onModalAdFailedToDisplay(err);
    	List<AFAdSDKEventsDelegate> adEventsDelegateList = ((DefaultAFAdSDK)AFSDKFactory.getAFAdSDK()).getEventsDelegateList();
    	for (AFAdSDKEventsDelegate curDelegate : adEventsDelegateList)
    	{
    		curDelegate.onModalAdFailedToDisplay(err);
    	}
    	
		finish();
	}
	
	private void onAdPreDisplay()
	{
		adEventsDelegate.onModalAdPreDisplay();		
    	List<AFAdSDKEventsDelegate> adEventsDelegateList = ((DefaultAFAdSDK)AFSDKFactory.getAFAdSDK()).getEventsDelegateList();
    	for (AFAdSDKEventsDelegate curDelegate : adEventsDelegateList)
    	{
    		curDelegate.onModalAdPreDisplay();
    	}
	}	
	
	private void onAdDisplayed()
	{
		adEventsDelegate.onModalAdDisplayed();
    	List<AFAdSDKEventsDelegate> adEventsDelegateList = ((DefaultAFAdSDK)AFSDKFactory.getAFAdSDK()).getEventsDelegateList();
    	for (AFAdSDKEventsDelegate curDelegate : adEventsDelegateList)
    	{
    		curDelegate.onModalAdDisplayed();
    	}
	}
	
	/**
	 * Only reports; the activity stays open until a dismissed report follows.
	 */
	private void onAdPreDismiss()
	{
		adEventsDelegate.onModalAdPreDismiss();
    	List<AFAdSDKEventsDelegate> adEventsDelegateList = ((DefaultAFAdSDK)AFSDKFactory.getAFAdSDK()).getEventsDelegateList();
    	for (AFAdSDKEventsDelegate curDelegate : adEventsDelegateList)
    	{
    		curDelegate.onModalAdPreDismiss();
    	}
	}
	
	/**
	 * Unlike pre-dismiss, this also closes the activity, whether reached from the back button, the
	 * close URL or page script.
	 */
	private void onAdDismissed()
	{	
		adEventsDelegate.onModalAdDismissed();
    	List<AFAdSDKEventsDelegate> adEventsDelegateList = ((DefaultAFAdSDK)AFSDKFactory.getAFAdSDK()).getEventsDelegateList();
    	for (AFAdSDKEventsDelegate curDelegate : adEventsDelegateList)
    	{
    		curDelegate.onModalAdDismissed();
    	}
    	
        finish();
	}
	
	private void onAdPreDismissFromAndroid()
	{
		onAdPreDismiss();
	}
	
	private void onAdDismissedFromAndroid(String caller)
	{	
		onAdDismissed();
	}
	
	private void onAdDisplayUserClickedToGoToStore(String url)
	{
		Log.i(CLASS_TAG, "onAdDisplayUserClickedToGoToStore:" + url);
	}
	
	/**
	 * Script is turned off first, so the blank page load that follows runs no page code; the
	 * WebView itself is destroyed only in onDestroy.
	 */
	private void releaseWebViewResources()
	{
		if (mWebView != null)
		{
			mWebView.getSettings().setJavaScriptEnabled(false);
			mWebView.stopLoading();
			mWebView.clearHistory();
			mWebView.clearCache(true);
			mWebView.loadUrl("about:blank");
			mWebView.removeAllViews();
			mWebView.clearHistory();
		}
	}
    
	/// Override inherited methods.
	@Override
	public void finish()
	{
		Log.d(CLASS_TAG, "Activity finish() called");
		// Every close path in this class comes through here, so the page is torn down before the
		// activity finishes.
		releaseWebViewResources();
		super.finish();
	}
	
	@Override
	public void onBackPressed()
	{
		// Back closes the ad like the page's own close: the delegates hear pre-dismiss and
		// dismissed, and onAdDismissed() finishes the activity.
		onAdPreDismissFromAndroid();
		onAdDismissedFromAndroid("caller is onBackPressed");
	}
    
    @Override
    protected void onStart()
	{
		super.onStart();
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
	}	    
    
    @Override
	protected void onPause()
	{		
		super.onPause();			
	}
	
	@Override
	protected void onResume()
	{
		// Because this runs on each resume, returning from an opened store link rebuilds the
		// WebView and reloads the HTML.
		setUp();
		super.onResume();
	}
	
	@Override
	protected void onDestroy()
	{
		Log.e(CLASS_TAG, "AFAdWebViewActivity activity is being destroyed");
		if (mWebView != null)
		{
			mWebView.destroy();
		}
		super.onDestroy();
	}	
	
	/// Event Handlers.
	public final class JavaScriptInterface
	{
		/**
		 * The activity's handler; each message carries its action name in the data bundle under
		 * "action".
		 */
		private Handler mHandler;
		JavaScriptInterface(Handler h) 
		{
			mHandler = h;
		}
		
		@android.webkit.JavascriptInterface
		public void getContentWidth(String value)
		{
		}
		
		@android.webkit.JavascriptInterface		
		private  void sendMsgToHandler(Message msg, String actionName)
		{
			// A fresh bundle per message; handleMessage reads the "action" string back and ignores
			// it when missing or empty.
			Bundle bundle = new Bundle();
            bundle.putString("action", actionName);
            msg.setData(bundle);
            mHandler.sendMessage(msg);
		}
		
		
		@android.webkit.JavascriptInterface
		public void adPreDisplay()
		{
			Message msg = mHandler.obtainMessage();
			sendMsgToHandler(msg, "adPreDisplay");
		}
		
		@android.webkit.JavascriptInterface
		public void adDisplayed()
		{
			Message msg = mHandler.obtainMessage();
			sendMsgToHandler(msg, "adDisplayed");
		}
		
		@android.webkit.JavascriptInterface
		public void adPreDismiss()
		{
			Message msg = mHandler.obtainMessage();
			sendMsgToHandler(msg, "adPreDismiss");
		}
		
		@android.webkit.JavascriptInterface
		public void adDismissed()
		{
			Message msg = mHandler.obtainMessage();
			sendMsgToHandler(msg, "adDismissed");
		}
	}
	
	/**
	 * Built during activity construction on the main thread, so handleMessage runs on that
	 * thread's looper, where delegate reports and finish() are expected.
	 */
	final Handler handler = new Handler()
	{
        public void handleMessage(Message msg)
        {
            String action = msg.getData().getString("action");
            if (action == null || action.length() == 0)
            {
            	// nothing to do 
            	return;
            }
            
            if (action.equals("adPreDisplay"))
            {
            	onAdPreDisplay();
            }
            else if (action.equals("adDisplayed"))
            {
            	onAdDisplayed();
            }
            else if (action.equals("adPreDismiss"))
            {
            	onAdPreDismiss();
            }
            else if (action.equals("adDismissed"))
            {
            	// Page-sent dismissal closes the activity; pre-dismiss is only reported if the
            	// page sent adPreDismiss first.
            	onAdDismissed();
            }
            return;
        }
    };
}
