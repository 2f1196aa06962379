/*
 * Shows a dialog holding a notification list and a web page in a two-child view switcher: child 0
 * is the list and child 1 is the page. The constructor wires the adapter, the buttons and the web
 * view once. show(boolean) records an event, then initBeforeDisplay picks the visible child before
 * the dialog appears. swich moves between the children with paired animations and remembers the
 * mode it opened with, so a later call with a null mode reverses it to match. Close requests from
 * the buttons, the back key and page script all end in close(boolean), which either steps back to
 * the list or dismisses the dialog.
 */
package com.norvinex.appbooster.jar;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.norvinex.appbooster.jar.tools.af_CustomGradient;
import com.norvinex.appbooster.jar.tools.af_Lang;
import com.norvinex.appbooster.jar.tools.af_Network;
import com.norvinex.appbooster.jar.tools.af_db;
import com.norvinex.appbooster.jar.xml.af_xml_animations;
import com.norvinex.appbooster.jar.xml.af_xml_notificationswall;

public final class af_NotificationsWall extends Dialog {

    private static final String TAG = "af_NotificationsWall";
	
	/**
	 * Every method reaches straight into this layout's child views: switcher vs, second switcher
	 * bvs, web view wv, progress bar pb, and the title and button text views.
	 */
	private final af_xml_notificationswall mWallLayout;

	private final Context mContext;
	/**
	 * Mode of the last forward switch; swich reads it when given a null mode so the backward
	 * animation matches the forward one. It is null while the list is shown after a normal show.
	 */
	private MODE mPreviousMode;

	
	public static enum MODE {
		FEEDBACK, WEBVIEW
	}
		
	/**
	 * Set by show(boolean); while true, close always dismisses the whole dialog instead of
	 * stepping back to the list.
	 */
	private boolean mForceFeeback = false;
	
	private boolean mKeyboardShowing=false;
	/**
	 * The constructor reads this static only once, to choose zero or 12-pixel window padding, so
	 * setFullScreen must be called before a dialog is built.
	 */
	private static boolean sFullScreen=false;
	
	public af_NotificationsWall(Context context) {
		super(context, android.R.style.Theme_Dialog);
		
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		View dv = getWindow().getDecorView();
		if(sFullScreen)
			dv.setPadding(0, 0, 0, 0);
		else
			dv.setPadding(12, 12, 12, 12);
		
		// Alpha is zero, so only the content layout paints a background.
		dv.setBackgroundColor(0x00FFFFFF);
		mContext = context;
		mWallLayout = new af_xml_notificationswall(context);
	    this.setContentView(mWallLayout);

	    this.setCancelable(true);
	    
	    // The manager singleton keeps these two views so it can set their text itself, as swich
	    // does again when returning to the list.
	    af_NotificationsManager.getInstance().setNotificationsWallTitle(mWallLayout.tv_notifications);
	    af_NotificationsManager.getInstance().setNotificationsWallReadButton(mWallLayout.tv_clear);


	    // With a null adapter the list stays empty; setParent gives the adapter a handle to this
	    // dialog.
	    af_NotificationAdapter adapter  = af_NotificationsManager.getInstance().getAdapter();
	    if (adapter != null){
	        adapter.setParent(this);
	        mWallLayout.lv.setAdapter(adapter);
	    }

	    
	    
	    
	    
	    
	    View.OnClickListener oclclose = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// a click on the view with this layout id forces the close
				close(v.getId()==af_xml_notificationswall.ID_CLOSE);
			}
	    };
	    
	    // Both buttons share one listener: tv_back passes false, so it only returns to the list
	    // while a page is shown, unless feedback was forced.
	    mWallLayout.tv_close.setOnClickListener(oclclose);
	    mWallLayout.tv_back.setOnClickListener(oclclose);
	   
	    
	    mWallLayout.tv_clear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The list is redrawn only when allRead returns true.
				if(af_NotificationsManager.getInstance().allRead()){
					af_NotificationAdapter adapter  = af_NotificationsManager.getInstance().getAdapter();
				    adapter.notifyDataSetChanged();
				}
			}
	    });
		
		
		mWallLayout.tv_send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				 // Records an event, passes the form URL through af_Network.tweakUrl, then swich
				 // loads it with the FEEDBACK slide-up and the localized title.
				 af_db.SetEventTask task = new af_db.SetEventTask();
				 task.execute(mContext, null, "8", false);
				 String url = af_Network.tweakUrl(mContext, "http://sdk.pushwall.example/ws/sdk/generic/v1/feedback/feedbackForm.php?t=[SDKTOKEN]&did=[DID]", null, 0);
				 af_CustomGradient.getInstance().isUsingCustomGradients();
				 swich(MODE.FEEDBACK, url, af_Lang.getInstance(mContext).getLocalizedString("SENDFEEDBACK"));
			}
	    });
		mWallLayout.wv.clearCache(true);
		// JavaScript must be on for page script to reach the "Android" bridge object registered
		// below.
		mWallLayout.wv.getSettings().setJavaScriptEnabled(true);
		mWallLayout.wv.setVerticalScrollbarOverlay(true);

		// Bridge methods are called off the UI thread, so JavaScriptInterface only posts messages
		// to handler and never touches views.
		mWallLayout.wv.addJavascriptInterface(new JavaScriptInterface(handler), "Android");
		
		mWallLayout.wv.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
		    @Override
		    public void onGlobalLayout() {
		    	Rect r = new Rect();
		    	mWallLayout.wv.getWindowVisibleDisplayFrame(r);

		    	// Root height minus the visible frame height: a 1280 root with a visible frame
		    	// from 0 to 1200 gives 80. Only a negative value sets the flag; the next
		    	// non-negative layout clears it and relayouts the web view.
		    	int heightDiff = mWallLayout.wv.getRootView().getHeight() - (r.bottom - r.top);
		    	if (heightDiff < 0) { 
		    		Log.d(TAG,"keyboard shown");
		    		mKeyboardShowing = true;
		    	} else if(mKeyboardShowing) {
		    		Log.d(TAG,"keyboard hidden");
		    		mKeyboardShowing = false;
		    		mWallLayout.wv.requestLayout();
		    	}
		    }
		});
		
    mWallLayout.wv.setWebChromeClient(new WebChromeClient() {
        @Override
        public void onProgressChanged(WebView view, int progress) {
            // The progress bar is hidden only at 100, so a page that never completes leaves it
            // showing.
            if (progress == 100) {
            	mWallLayout.pb.setVisibility(View.GONE);
            }
        }
    });
		
		
		
		mWallLayout.wv.setWebViewClient(new WebViewClient() {
	    @SuppressWarnings("deprecation")
			@Override
	    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
	    	// The error text is toasted; nothing else changes.
	    	Toast.makeText(mContext, "error: " + description, Toast.LENGTH_SHORT).show();
	    }
	    
	    @Override
	    public boolean shouldOverrideUrlLoading(WebView view, String url) {
	    	if(url != null){
	    		if(url.startsWith("market://")){
					Context context = view.getContext();
					Uri uri = Uri.parse(url);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					context.startActivity(intent);
					return true;
				}else{
					return false;
				}
	    	}else{
	    		return false;
	    	}
	    }
	    @Override
        public void onPageFinished(WebView view, String url) {
          super.onPageFinished(view, url);
          // Relayouts after each load, as is also done when the keyboard hides.
          mWallLayout.wv.requestLayout();
        }
	  });
		
	}
	
	public void show(boolean forceFeedback){
		mForceFeeback = forceFeedback;
		// The recorded event code depends on forceFeedback. A NoClassDefFoundError while running
		// the task is logged, and the dialog still shows.
		String event;
		if (forceFeedback) event = "13";
		else event = "4";
		try{
			af_db.SetEventTask task = new af_db.SetEventTask();
			 task.execute(mContext, null, event, false);
		}catch (NoClassDefFoundError e) {
			Log.e(TAG, "", e);
		}
		
		af_NotificationsManager.getInstance().HideBar();
		af_NotificationsManager.getInstance().updateUICount(true);
		
		initBeforeDisplay(forceFeedback);
		
		super.show();
	}
	
	/**
	 * Forced feedback jumps straight to child 1 with no animation and hides bvs. Setting
	 * mPreviousMode to FEEDBACK makes a later null-mode swich use the slide-down exit and show bvs
	 * again.
	 */
	private void initBeforeDisplay(boolean forceFeedback) {
		if (forceFeedback){
			mWallLayout.pb.setVisibility(View.VISIBLE);
			mWallLayout.wv.loadUrl(af_Network.tweakUrl(mContext, "http://sdk.pushwall.example/ws/sdk/generic/v1/feedback/feedbackForm.php?t=[SDKTOKEN]&did=[DID]", null, 0));
			mWallLayout.wv.requestFocus(View.FOCUS_DOWN);
			mWallLayout.bvs.setVisibility(View.GONE);
			mWallLayout.vs.setDisplayedChild(1);
			mWallLayout.tv_notifications.setText(af_Lang.getInstance(mContext).getLocalizedString("SENDFEEDBACK"));
			mPreviousMode = MODE.FEEDBACK;
		}else{
			mWallLayout.bvs.setVisibility(View.VISIBLE);
			mWallLayout.bvs.bringToFront();
			mWallLayout.vs.setDisplayedChild(0);
			mPreviousMode = null;
		}
	}
	
	public void bringToFront(){
		// Null checks let this run whether or not the layout's bvs view exists.
		if (mWallLayout != null && mWallLayout.bvs != null){
			mWallLayout.bvs.setVisibility(View.VISIBLE);
			mWallLayout.bvs.bringToFront();
		}
	}
	
	
	/**
	 * The direction comes from the switcher's current child, not from mode. On child 0 it loads
	 * url and goes forward; otherwise it goes back and ignores url and title_str. A null mode with
	 * a null mPreviousMode takes the fade branch.
	 */
	public void swich(MODE mode, String url, String title_str){
		
		  if (mode == null){
			  mode = mPreviousMode;
		  }
		  
		  if (mWallLayout.vs.getDisplayedChild() == 0){
			  

			    mWallLayout.pb.setVisibility(View.VISIBLE);
				mWallLayout.wv.loadUrl(url);
				mWallLayout.wv.requestFocus(View.FOCUS_DOWN);
			    
				
				if (mode == MODE.FEEDBACK){
					mWallLayout.vs.setInAnimation(af_xml_animations.slide_up_in());
					mWallLayout.bvs.setVisibility(View.GONE);
				}else{
					mWallLayout.vs.setInAnimation(af_xml_animations.fade_in(null));
					mWallLayout.bvs.setVisibility(View.VISIBLE);
					
				}
				
				// The out animation comes from no_anim given the in animation's duration, so both
				// children change over the same time.
				mWallLayout.vs.setOutAnimation(af_xml_animations.no_anim(mWallLayout.vs.getInAnimation().getDuration()));
			    			    
			    mWallLayout.vs.showNext();
			    // bvs moves in step with vs so both switchers stay on matching children; the
			    // backward branch calls showPrevious on both.
			    mWallLayout.bvs.showNext();
			    
			    mWallLayout.tv_notifications.setText(title_str);
				mPreviousMode = mode;
				
		  }else{
			  
			  // Loading stops before the page is hidden.
			  mWallLayout.wv.stopLoading();
			
			  //UI refresh with notifs read status
			  af_NotificationAdapter adapter  = af_NotificationsManager.getInstance().getAdapter();
			  if (adapter!=null)
			  adapter.notifyDataSetChanged();
			
			  if (mode == MODE.FEEDBACK){
					// A FEEDBACK return shows bvs again, after the forward switch or
					// initBeforeDisplay hid it.
					mWallLayout.vs.setOutAnimation(af_xml_animations.slide_down_out());
					mWallLayout.bvs.setVisibility(View.VISIBLE);
				}else{
					mWallLayout.vs.setOutAnimation(af_xml_animations.fade_out(null));
				}
			  
				mWallLayout.vs.setInAnimation(af_xml_animations.no_anim(mWallLayout.vs.getOutAnimation().getDuration()));
				
			    // Going back, the title comes from the manager rather than title_str.
			    af_NotificationsManager.getInstance().setNotificationsWallTitle(mWallLayout.tv_notifications);
			  
			    mWallLayout.vs.showPrevious();
			    mWallLayout.bvs.showPrevious();
		  }  
		 
	  }
	
	
	
	  
	  
	/**
	 * A Handler built with no looper binds to the thread that builds the dialog, so bridge
	 * requests run there. Actions other than "close" and "refresh" are ignored.
	 */
	final Handler handler = new Handler() {
	        @Override
	        public void handleMessage(Message msg) {
	            Bundle bundle = msg.getData();
	            String action = bundle.getString("action");
	            if (action != null && action.equals("close")){
	            	close(false);
	            }else if (action != null && action.equals("refresh")){
	            	af_NotificationsManager.refresh(mWallLayout.wv);
	            }
	        }
	};
	  
	
	/**
	 * Each method puts one "action" string in a fresh Bundle; handler matches on the same string.
	 */
	public final class JavaScriptInterface {
	    private Handler mHandler;
		JavaScriptInterface(Handler h) {
	        mHandler = h;
	    }
	    
	    @JavascriptInterface
	    public void close(){

	    	Message msg = mHandler.obtainMessage();
	        Bundle bundle = new Bundle();
	        bundle.putString("action", "close");
	        msg.setData(bundle);
	        mHandler.sendMessage(msg);
	        
	    }
	    @JavascriptInterface
	    public void refresh(){

	    	Message msg = mHandler.obtainMessage();
	        Bundle bundle = new Bundle();
	        bundle.putString("action", "refresh");
	        msg.setData(bundle);
	        mHandler.sendMessage(msg);
	        
	    }
	    
	}
	
    
	void close(boolean force){
		//in feedback this closes the feedback view
		
		// if we are in the web page => go back to the notifications list
		if (!mForceFeeback && !force && mWallLayout.vs.getDisplayedChild() != 0){
			swich(null,null,null);
			
		}else{
			//if we are on the web page, switch back to the list first
			if (mWallLayout.vs.getDisplayedChild() != 0){
				swich(null, null, null);
			}
			//send the events of the displayed notifications
			af_NotificationAdapter adapter  = af_NotificationsManager.getInstance().getAdapter();
			if(adapter != null)
				new af_Network.sendEventsAsyncTask(mContext).execute(adapter.getPrintables(), af_NotificationsManager.getInstance().sSDKToken);
			
			dismiss();
			af_NotificationsManager.getInstance().ShowBar();
		}
	}
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
         // Back is always consumed through close(false); every other key returns false without
         // calling super.
         if (keyCode == KeyEvent.KEYCODE_BACK) {
        	 close(false);
        	 
        	 return true;
         }

         return false;
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	  super.onCreate(savedInstanceState);
	  // Window fills the screen; the padding set in the constructor still applies.
	  getWindow().setLayout(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
	}
	
	
	/**
	 * Takes effect only for dialogs constructed after this call.
	 */
	static void setFullScreen(boolean mode){
		sFullScreen = mode;
	}
}
