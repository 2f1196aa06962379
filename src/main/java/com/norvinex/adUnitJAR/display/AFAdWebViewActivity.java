/*
 * Shows an HTML ad, passed in the "htmlStr" intent extra, in a transparent WebView and reports its
 * display lifecycle to the SDK. Each event goes first to the delegate fetched in onCreate and then
 * to every delegate in the SDK's list. Every onResume rebuilds the WebView and reloads the HTML.
 * onPageFinished reports the ad as displayed, and page scripts can raise the same events through
 * the JS2AndroidCallHandler bridge, which relays them to a UI-thread handler. Links are routed in
 * shouldOverrideUrlLoading; a load error or an unexpected link reports a display error and
 * finishes the activity, and finish() blanks the WebView first.
 */
package com.norvinex.adUnitJAR.display;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.norvinex.adUnitJAR.sdk.AFAdSDK.AFAdSDKError;
import com.norvinex.adUnitJAR.sdk.AFAdSDKEventsDelegate;
import com.norvinex.adUnitJAR.sdkimpl.AFSDKFactory;
import com.norvinex.adUnitJAR.sdkimpl.DefaultAFAdSDK;
import com.norvinex.adUnitJAR.utils.AFAdSDKMsgs;
import com.norvinex.adUnitJAR.utils.AFNetwork;
import com.norvinex.adUnitJAR.utils.AFUtils;
import com.norvinex.appbooster.jar.af_Log;

import java.io.IOException;
import java.util.List;

public class AFAdWebViewActivity extends Activity {
    private static final String CLASS_TAG = "AFAdWebViewActivity";
    /**
     * Percent of the screen left free on each side of the WebView; see createLayoutAttachWebView.
     */
    private static final int WEBVIEW_WIDTH_MARGIN_PERCENT = 1;
    private static final int WEBVIEW_HEIGHT_MARGIN_PERCENT = 1;
    private WebView mWebView;
    
    private AFAdSDKEventsDelegate adEventsDelegate;
    
    /**
     * Read once in onCreate and loaded again on every resume.
     */
    private String cachedHtml;

    private String adAppTitle;
    private String adAppPrice;
    private String adAppScreenShotURL;

    // This method is used to create a linear layout for the mWebView to fill it 
    // so that it appears on screen that way.
    private void createLayoutAttachWebView(Context c, WebView wv) {
        int screenWidth   = AFUtils.getScreenDims(this, true);
        int screenHeight  = AFUtils.getScreenDims(this, false);
        
        // Integer math, margin taken from both sides: a 1080-pixel width gives 1080 - 2*1*1080/100
        // = 1080 - 21 = 1059.
        int llWidth  = screenWidth - 2*WEBVIEW_WIDTH_MARGIN_PERCENT*screenWidth/100;
        int llHeight = screenHeight - 2*WEBVIEW_HEIGHT_MARGIN_PERCENT*screenHeight/100;
        
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(llWidth, llHeight, 1);
        // setContentView replaces the window's content, so the WebView built on an earlier resume
        // leaves the screen here.
        this.setContentView(mWebView, llp);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window background and the title-less feature are set before super.onCreate and
        // before any content view, since requestWindowFeature must come before setContentView.
        this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        
        // Primary delegate; every event method below calls it before the SDK's delegate list.
        adEventsDelegate = AFSDKFactory.getAFAdSDK().getEventsDelegate();

        Intent intent = getIntent();
        cachedHtml = intent.getStringExtra("htmlStr");
    }

	/**
	 * Runs on every resume. Each time it builds a new WebView (destroying the one it replaces),
	 * fires onAdPreDisplay again and reloads the HTML. Loading comes last, so onAdDisplayed from
	 * onPageFinished follows the pre-display event.
	 */
	private void setUp() {
        setUpWebView();
        createLayoutAttachWebView(this, mWebView);
        onAdPreDisplay();
        mWebView.loadDataWithBaseURL("", cachedHtml, "text/html", "UTF-8", null);
	}
	
    private void configWebViewSettings(WebSettings settings) {

        // We require Javascript enabled for the view; we use Javascript to perform actions
        // on stuff from html info using script
        settings.setJavaScriptEnabled(true);

        settings.setLoadsImagesAutomatically(true);
    }

    private void setUpWebView() {
        // A WebView from an earlier resume is destroyed before it is replaced, so only one is
        // alive at a time.
        if (mWebView != null) {
            mWebView.destroy();
        }
        mWebView = new WebView(this);
        configWebViewSettings(mWebView.getSettings());

        // Transparent background
        mWebView.setBackgroundColor(Color.TRANSPARENT);

        mWebView.setHorizontalScrollBarEnabled(false);
        mWebView.setVerticalScrollBarEnabled(false);
        mWebView.setScrollbarFadingEnabled(false);
        
        // The JavaScriptInterface (see below) is passed to the mWebView and is used
        // by the webView to communicate with Android through the handler
        mWebView.addJavascriptInterface(new JavaScriptInterface(handler), "JS2AndroidCallHandler");

        // Set webview client to catch URL clicked by user
        mWebView.setWebViewClient(new WebViewClient() {
            // With a connection, the failing URL is probed on a background thread, which reports
            // the error itself, so this callback returns early. Without one, a toast is shown and
            // InternetNotReachable is reported at once.
            @Override
            public void onReceivedError(WebView view, int errorCode,
                    String description, final String failingUrl) {

                af_Log.e(CLASS_TAG, "onReceivedError");

                AFAdSDKError err = null;
                if (AFNetwork.checkInternetConnection(view.getContext())) {
                    // The URL probe blocks, so it runs on its own thread; the toast and the error
                    // report are posted back to the UI thread.
                    new Thread(new Runnable() {
                        public void run() {
                            // A URL that answers still failed to display: AdDisplayError.
                            AFAdSDKError probeErr = AFAdSDKError.AFSDKErrorCodeAdDisplayError;
                            try {
                                AFNetwork.HttpReturnInfo httpInfo = AFNetwork.getRequest(failingUrl);
                                int httpCode = httpInfo.getHttpErrorCode();

                                // Only an answer other than 200 shows the unreachable toast; the
                                // display error is reported either way.
                                if(httpCode != 200) {
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            Toast unreachableToast = Toast.makeText(
                                                    AFAdWebViewActivity.this,
                                                    AFAdSDKMsgs.AFSDKMsgNoURLReachability.getTitle() + ": " + failingUrl + ": " + AFAdSDKMsgs.AFSDKMsgNoURLReachability.getDescription(),
                                                    Toast.LENGTH_LONG);

                                            unreachableToast.setGravity(Gravity.CENTER, 0, 0);
                                            unreachableToast.show();
                                        }
                                    });
                                }
                            } catch (IOException e) {
                                af_Log.d(CLASS_TAG, AFAdSDKMsgs.AFSDKMsgIOExceptionDuringInternetConnect.getDescription());
                                // The URL could not be reached at all, so the reported code
                                // changes from display error to InternetNotReachable.
                                probeErr = AFAdSDKError.AFSDKErrorCodeInternetNotReachable;
                            }
                            // Copied to a final local so the UI-thread runnable can capture it.
                            final AFAdSDKError finalErr = probeErr;
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    // The ad may have been closed while the URL was probed.
                                    if (!isFinishing()) {
                                        onAdDisplayError(finalErr);
                                    }
                                }
                            });
                        }
                    }).start();
                    return;
                } else {
                    Toast noConnection = Toast
                            .makeText(
                                    AFAdWebViewActivity.this,
                                    AFAdSDKMsgs.AFSDKMsgNoInternetConnection.getTitle() + failingUrl + ": " + AFAdSDKMsgs.AFSDKMsgNoInternetConnection.getDescription(),
                                    Toast.LENGTH_LONG);

                    noConnection.setGravity(Gravity.CENTER, 0, 0);
                    noConnection.show();

                    err = AFAdSDKError.AFSDKErrorCodeInternetNotReachable;
                }

                // Only the no-connection branch gets here, with err set to InternetNotReachable;
                // reporting it also finishes the activity.
                onAdDisplayError(err);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

            	// Prefixes are checked in order, and returning true keeps the WebView from loading
            	// the link itself.
            	af_Log.d(CLASS_TAG, "URL clicked is: " + url);

                // Store links are logged, then handed in a new task to whatever app handles
                // ACTION_VIEW for the URI.
                if (url.startsWith("market://")) {
                    onAdDisplayUserClickedToGoToStore(url);
                    view.getContext().startActivity(
                            new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));

                    return true;
                } else if (url.startsWith("http://www.norvinex.com")) {
                	view.getContext().startActivity(
                            new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));

                    return true;
                } else if (url.startsWith("about://blank")) {
                	af_Log.d(CLASS_TAG, "Close via shouldOverrideUrlLoading");

                	AFAdWebViewActivity.this.onAdPreDismissFromAndroid();
                	AFAdWebViewActivity.this.onAdDismissedFromAndroid("caller is shouldOverrideUrlLoading");

                    return true;
                } else {
                	af_Log.d(CLASS_TAG, "Something's wrong. Execution should not come here!!");

                    // Any other link is reported as a bad-URL display error, which finishes the
                    // activity; returning false leaves the WebView to load it.
                    onAdDisplayError(AFAdSDKError.AFSDKErrorCodeAdDisplayBadURLError.replaceInDescription(url));

                    return false;
                }
            }
            
            @Override
            public void onPageFinished(WebView view, String url) {
            	// finish() loads about:blank while releasing the WebView, and that load also ends
            	// here; the isFinishing check keeps it from being reported as a display.
            	if (!isFinishing()) {
                    onAdDisplayed();
            	}
            }
        });
    }

    /**
     * Errors go to the primary delegate, then to each listed delegate, and then the ad closes; the
     * event methods below fan out the same way.
     */
    private void onAdDisplayError(AFAdSDKError err) {
    	this.adEventsDelegate.onModalAdFailedToDisplay(err);

        List<AFAdSDKEventsDelegate> adEventsDelegateList = ((DefaultAFAdSDK) AFSDKFactory.getAFAdSDK()).getEventsDelegateList();
        for(AFAdSDKEventsDelegate curDelegate: adEventsDelegateList) {
            curDelegate.onModalAdFailedToDisplay(err);
        }

        this.finish();
    }

    private void onAdPreDisplay() {
        this.adEventsDelegate.onModalAdPreDisplay();

        List<AFAdSDKEventsDelegate> adEventsDelegateList = ((DefaultAFAdSDK) AFSDKFactory.getAFAdSDK()).getEventsDelegateList();
        for(AFAdSDKEventsDelegate curDelegate: adEventsDelegateList) {
            curDelegate.onModalAdPreDisplay();
        }
    }

    private void onAdDisplayed() {
    	this.adEventsDelegate.onModalAdDisplayed();

        List<AFAdSDKEventsDelegate> adEventsDelegateList = ((DefaultAFAdSDK) AFSDKFactory.getAFAdSDK()).getEventsDelegateList();
        for(AFAdSDKEventsDelegate curDelegate: adEventsDelegateList) {
            curDelegate.onModalAdDisplayed();
        }
    }

    private void onAdPreDismiss() {
        this.adEventsDelegate.onModalAdPreDismiss();

        List<AFAdSDKEventsDelegate> adEventsDelegateList = ((DefaultAFAdSDK) AFSDKFactory.getAFAdSDK()).getEventsDelegateList();
        for(AFAdSDKEventsDelegate curDelegate: adEventsDelegateList) {
            curDelegate.onModalAdPreDismiss();
        }
    }

    /**
     * Like a display error, dismissal is terminal and finishes the activity; pre-dismiss only
     * notifies.
     */
    private void onAdDismissed() {
        this.adEventsDelegate.onModalAdDismissed();

        List<AFAdSDKEventsDelegate> adEventsDelegateList = ((DefaultAFAdSDK) AFSDKFactory.getAFAdSDK()).getEventsDelegateList();
        for(AFAdSDKEventsDelegate curDelegate: adEventsDelegateList) {
            curDelegate.onModalAdDismissed();
        }

        this.finish();
    }

    private void onAdPreDismissFromAndroid() {    
        onAdPreDismiss();
    }
    
    private void onAdDismissedFromAndroid(String caller) {
        onAdDismissed();
    }

    private void onAdDisplayUserClickedToGoToStore(String appHref) {
        af_Log.i(CLASS_TAG, "onAdDisplayUserClickedToGoToStore:" + appHref);
    }
    
    /**
     * Turns off scripts and stops loading first, so the page cannot keep running, then clears
     * history and cache and shows a blank page. The WebView itself is destroyed later in
     * onDestroy.
     */
    private void releaseWebViewResources() {
    	if (mWebView != null) {
            mWebView.getSettings().setJavaScriptEnabled(false);
            mWebView.stopLoading();
	        mWebView.clearHistory();
	        mWebView.clearCache(true);
	        mWebView.loadUrl("about:blank");
	        mWebView.removeAllViews();
	        mWebView.clearHistory();
    	}
    }

    /**
     * Both the display-error path and the dismiss path end here, so the WebView is cleaned up
     * before the activity finishes.
     */
    @Override
    public void finish() {

        af_Log.d(CLASS_TAG, "Activity finish() called");

        releaseWebViewResources();

        super.finish();
    }

    @Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
       // setUp runs on every resume, including a return from the store, so the ad is rebuilt and
       // its pre-display and displayed events fire again.
       setUp();
       super.onResume();
    }

    @Override
    protected void onDestroy() {

    	af_Log.e(CLASS_TAG, "AFAdWebViewActivity activity is being destroyed");
        // Destroys the last WebView built by setUp; earlier ones were destroyed when they were
        // replaced.
        if (mWebView != null) {
            mWebView.destroy();
        }

        super.onDestroy();
    }
    
    // var at class level so that class JavaScriptInterface can use it
    final Handler handler = new Handler()  { public void handleMessage(Message msg)  {

        // retrieve data bundle sent via that Message object
        Bundle bundle = msg.getData();
        // Each message carries one action name from JavaScriptInterface. A missing or empty action
        // is ignored, as is any name not matched below.
        String action = bundle.getString("action");

        if(null == action || action.length() == 0) {
            return;
        }
        
        // Names must exactly match the strings the bridge methods send. This runs on the main
        // looper, since the Handler was created with the activity.
        if(action.equals("adPreDisplay")) {
            onAdPreDisplay();
        } else if(action.equals("adDisplayed")) {
            onAdDisplayed();
        } else if(action.equals("adPreDismiss")) {
            onAdPreDismiss();
        } else if(action.equals("adDismissed")) {
             onAdDismissed();
        }
    }};

    /**
     * Exposed to page scripts as window.JS2AndroidCallHandler. Each public method turns a script
     * call into a message for the handler.
     */
    public final class JavaScriptInterface {
        /**
         * JS2Android mini-framework
         * --------------------------
         *
         * Javascript call sample
         *
         window.JS2AndroidCallHandler.adPreDisplay();
         window.JS2AndroidCallHandler.adDisplayed();
         window.JS2AndroidCallHandler.adPreDismiss();
         window.JS2AndroidCallHandler.adDismissed();
         *
         */

        private Handler mHandler;

        /** Javascript2Android call handler constructor */
        JavaScriptInterface(Handler h)  {
            mHandler = h;
        }

        @JavascriptInterface
        public void getContentWidth(String widthString) {
        }
        
        @JavascriptInterface
        private void sendMsgToHandler(Message msg, String action) {
            // The action travels in the message's data bundle under "action", the key the handler
            // reads.
            Bundle bundle = new Bundle();
            bundle.putString("action", action);
            msg.setData(bundle);
            mHandler.sendMessage(msg);            
        }
        
        @JavascriptInterface
        public void adPreDisplay() {
            // obtainMessage returns a pooled Message that is already addressed to this handler.
            Message msg = mHandler.obtainMessage();
            sendMsgToHandler(msg, "adPreDisplay");
        }

        @JavascriptInterface
        public void adDisplayed() {
            Message msg = mHandler.obtainMessage();
            sendMsgToHandler(msg, "adDisplayed");
        }
        
        @JavascriptInterface
        public void adPreDismiss() {
        	Message msg = mHandler.obtainMessage();
            sendMsgToHandler(msg, "adPreDismiss");
        }
        
        @JavascriptInterface
        public void adDismissed() {
        	Message msg = mHandler.obtainMessage();
            sendMsgToHandler(msg, "adDismissed");
        }
    }
}
