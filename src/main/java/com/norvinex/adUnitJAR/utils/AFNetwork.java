/*
 * Provides the ad library's networking. It tracks whether a Wi-Fi, Ethernet or mobile network is
 * connected, runs API calls, ad JSON downloads and image downloads on AsyncTask background
 * threads, and reports each outcome to a listener on the UI thread. onStart must run first,
 * because it stores the Context that the connectivity receiver and the token cache in
 * SharedPreferences depend on; onStop unregisters that receiver. API calls share one static OAuth
 * token, with its expiry and the API key it was issued for. ApiCallTask reuses that token from
 * memory or preferences and has getOAuthToken replace it when it is missing, mismatched or
 * expired.
 */
package com.norvinex.adUnitJAR.utils;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.norvinex.adUnitJAR.sdk.AFAdSDK;
import com.norvinex.adUnitJAR.sdkimpl.AFAdSDKDownloadEvents;
import com.norvinex.adUnitJAR.sdkimpl.AFAdSDKPrivateAPIEvents;
import com.norvinex.adUnitJAR.sdkimpl.AFAdSDKPrivateDownloadEvents;
import com.norvinex.adUnitJAR.sdkimpl.AFAdSDKPrivateImageDownloadEvents;
import com.norvinex.adUnitJAR.sdkimpl.AFSDKFactory;
import com.norvinex.appbooster.jar.af_Log;
import com.norvinex.appbooster.jar.tools.af_Network;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class AFNetwork {	
	// CONSTANTS
	private static final String CLASS_TAG = "AFNetwork";
	/**
	 * Used only as the socket read timeout in createHttpParams; no connect timeout is set from it.
	 */
	private static final int HTTP_TIMEOUT_MILLISECS = 10000;
	private static final String HTTP_DEFAULT_ENCODING = "UTF-8";
	/**
	 * Preference keys for the cached token's expiry in epoch seconds, the token string and the API
	 * key it was issued for; getOAuthToken writes all three together and ApiCallTask reads all
	 * three together.
	 */
	private static final String SHAREDPREFS_KEYNAME_OAUTHTOKEN_EXPIRES = "%AppPkgNamePlaceHolder.afnetwork_oauthtoken_expires";
	private static final String SHAREDPREFS_KEYNAME_OAUTHTOKEN = "%AppPkgNamePlaceHolder.afnetwork_oauthtoken";
	private static final String SHAREDPREFS_KEYNAME_OAUTHTOKEN_FORAPIKEY = "%AppPkgNamePlaceHolder.afnetwork_oauthtoken_forkey";


	// PRIV MEMBERS
	private static boolean m_bNetworkAvailable = false;
	/**
	 * Filter and receiver are kept so onStop can unregister the same receiver instance from the
	 * same Context.
	 */
	private static IntentFilter m_networkStateChangedFilter;
	private static BroadcastReceiver m_networkStateIntentReceiver;
	/**
	 * Set by onStart and also read by ApiCallTask and getOAuthToken for SharedPreferences access,
	 * so the token is cached in preferences only after onStart has run.
	 */
	private static Context m_context;
	
	
	// PRIV STATIC FIELDS
	private static String m_apiOAuthToken = null;
	/**
	 * API key the in-memory token was obtained with; null means unknown, which forces a new token.
	 */
	private static String m_apiOAuthTokenForApiKey = null;
	/**
	 * Expiry in seconds since the epoch; -1 means unknown and is treated as already expired.
	 * Example: a token received at 1,000,000 with expires_in 3600 stores 1,003,600.
	 */
	private static long m_tokenExpireTime = -1;
		

	/**
	 * Static-only utility; the throwing constructor blocks instantiation, even through reflection.
	 */
	private AFNetwork() { throw new UnsupportedOperationException(); }
	

	/**
	 * Installs a default SSL socket factory for HttpsURLConnection, then computes current
	 * connectivity and registers a receiver for later changes. The listener hears only about
	 * changes relative to the stored flag. The flag starts false, so a first onStart with a
	 * connected network reports true, while one with no network reports nothing.
	 */
	@SuppressLint("TrulyRandom")
	public static void onStart(Context context, final AFAdSDKPrivateDownloadEvents listener) {
		// Captured before the flag is recomputed, so the change test below compares against the
		// previous state.
		boolean bWasNetworkAvailable = m_bNetworkAvailable;
		try {
			// install an SSL context using the platform's default trust managers for HTTPS connections
			af_Log.d(CLASS_TAG, "start");

			SSLContext sslContext = SSLContext.getInstance("SSL");
			sslContext.init(null, null, new SecureRandom());
			
			SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
		    // Applies to every HttpsURLConnection created afterwards in the process, including the
		    // https API calls made by ApiCallTask.
		    HttpsURLConnection.setDefaultSSLSocketFactory(sslSocketFactory);

			af_Log.d(CLASS_TAG, "success");
		} catch (Exception e) {
			// A failure here is only logged; the connectivity setup below still runs.
			af_Log.d(CLASS_TAG, "exception in onStart(): " + e.toString());
		}
		
		 // register intent to catch connectivity changes
		m_context = context;
        m_networkStateChangedFilter = new IntentFilter();
        m_networkStateChangedFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo[] allNetInfo = connectivityManager.getAllNetworkInfo();
		int nbNetworks = allNetInfo.length;
		// Reset before the scan, so the flag is true only if at least one Wi-Fi, Ethernet or
		// mobile network reports isConnected; other network types are ignored.
		m_bNetworkAvailable = false;
		for (int i=0; i<nbNetworks; i++) {
			boolean bAvailable = allNetInfo[i].isConnected();
			if ((allNetInfo[i].getType() == ConnectivityManager.TYPE_WIFI || allNetInfo[i].getType() == ConnectivityManager.TYPE_ETHERNET || allNetInfo[i].getType() == ConnectivityManager.TYPE_MOBILE) && bAvailable) {
				m_bNetworkAvailable = true;  
			}
		}
        if (m_bNetworkAvailable != bWasNetworkAvailable) { 
        	// Called synchronously on the caller's thread, before the receiver below is
        	// registered.
        	listener.onNetworkConnectivityChange(m_bNetworkAvailable);
        }
        
        // create intent receiver which will catch and notify of connectivity changes
        m_networkStateIntentReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Repeats the onStart scan and notifies only when the combined flag flips, so
                // several broadcasts for the same state produce a single callback.
                if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            		NetworkInfo[] allNetInfo = connectivityManager.getAllNetworkInfo();
            		int nbNetworks = allNetInfo.length;
            		boolean bWasNetworkAvailable = AFNetwork.m_bNetworkAvailable;
            		AFNetwork.m_bNetworkAvailable = false;
            		for (int i=0; i<nbNetworks; i++) {
            			boolean bAvailable = allNetInfo[i].isConnected();
            			if ((allNetInfo[i].getType() == ConnectivityManager.TYPE_WIFI || allNetInfo[i].getType() == ConnectivityManager.TYPE_ETHERNET || allNetInfo[i].getType() == ConnectivityManager.TYPE_MOBILE) && bAvailable) {
                            AFNetwork.m_bNetworkAvailable = true;  
            			}
            		}
                    if (AFNetwork.m_bNetworkAvailable != bWasNetworkAvailable) { 
                    	listener.onNetworkConnectivityChange(AFNetwork.m_bNetworkAvailable);
                    }
                }
            }
        };
        // Registered on the stored Context, which onStop uses to unregister.
        m_context.registerReceiver(m_networkStateIntentReceiver, m_networkStateChangedFilter);

	}
	
	/**
	 * Unregisters the connectivity receiver if onStart ran. m_context and the availability flag
	 * are kept, so token caching keeps working and a later onStart compares against the last known
	 * state.
	 */
	public static void onStop() {
		if (m_context != null) {
			af_Log.d(CLASS_TAG, "stop");
			
			// unregister intent receiver
			if (m_networkStateIntentReceiver != null)
				try {
					m_context.unregisterReceiver(m_networkStateIntentReceiver);
				} catch (IllegalArgumentException e) {
					// if for some reason receiver is already unregistered: IllegalArgumentException: Receiver not registered
					Log.d(CLASS_TAG, "onStop: receiver not registered");
				} catch (Exception e2) {
					Log.d(CLASS_TAG, "onStop: exception: " + e2.toString());
				}
			
			// Cleared so a second onStop skips the unregister call.
			m_networkStateChangedFilter = null;
			m_networkStateIntentReceiver = null;
		}
	}
	

	/**
	 * Runs one authenticated GET against the API host, with args[0] as the path appended to the
	 * base URL. The listener gets onAPISuccess with the body, or onAPIFailure when no token is
	 * obtained, the request fails or the task is cancelled.
	 */
	public static final class ApiCallTask extends AsyncTask<String, Void, String> {
		private AFAdSDKPrivateAPIEvents resultListener;
		
        public ApiCallTask(AFAdSDKPrivateAPIEvents listener) {             
        	resultListener = listener;
        }

        @Override
        protected void onPreExecute() {   
        	
        }

        @Override
        // perform API call (authentication, send API request, get answer, parse it)
        protected String doInBackground(String... args) {
        	String apiAnswer = null;
        	String apiCall = args[0];
        	// Preferences are read only when no token is in memory and onStart has supplied a
        	// Context.
        	if (m_apiOAuthToken == null && m_context != null) {
        		// couldn't locate token in memory, check in prefs
            	try {
            		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(m_context);
            		m_apiOAuthToken = sharedPref.getString(SHAREDPREFS_KEYNAME_OAUTHTOKEN.replaceAll("%PkgNamePlaceHolder", m_context.getPackageName()), null);
            		m_tokenExpireTime = sharedPref.getLong(SHAREDPREFS_KEYNAME_OAUTHTOKEN_EXPIRES.replaceAll("%PkgNamePlaceHolder", m_context.getPackageName()), -1);
            		m_apiOAuthTokenForApiKey = sharedPref.getString(SHAREDPREFS_KEYNAME_OAUTHTOKEN_FORAPIKEY.replaceAll("%PkgNamePlaceHolder", m_context.getPackageName()), null);
            		Log.d(CLASS_TAG, "reload saved token");
            	} catch (Exception e) {
	        		m_apiOAuthToken = null;
	        		m_apiOAuthTokenForApiKey = null;
	        		m_tokenExpireTime = -1;
            	}
        	}
        	// A token is reused only if it was issued for the key the SDK currently reports; an
        	// unknown issuing key also discards it.
        	if (m_apiOAuthTokenForApiKey != null) {
        		// check if token was generated with the correct API key
        		try {
	        		AFAdSDK adSDK = AFSDKFactory.getAFAdSDK();
	        		String apiKeyStr = adSDK.getAPIKey();
	        		if (!m_apiOAuthTokenForApiKey.equals(apiKeyStr)) {
	        			// token doesn't correspond to API key from application, cancel it to force new get
	        			af_Log.d(CLASS_TAG, "token for the wrong API key, requesting new one");
	        			m_apiOAuthToken = null;
	        		}
        		} catch (Exception e2) {
        			af_Log.d(CLASS_TAG, "exception checking which API key the token is for, requesting new one: " + e2.toString());
        			m_apiOAuthToken = null;
        		}
        	} else {
        		// we don't know which API key token was generated for so request a new one
    			af_Log.d(CLASS_TAG, "token for an unknown API key, requesting new one");
    			m_apiOAuthToken = null;
        	}
        	if (m_apiOAuthToken != null) {
        		// token still in memory, check if expired (unknown expiry counts as expired)
        		long currentTimestampSecs = System.currentTimeMillis() / 1000;
        		// Compared in seconds: with an expiry of 1,003,600, a call at 1,003,599 reuses the
        		// token and one at 1,003,600 fetches a new one.
        		if (m_tokenExpireTime == -1 || currentTimestampSecs >= m_tokenExpireTime) {
        			// expired
        			af_Log.d(CLASS_TAG, "token has expired, requesting new one");
        			m_apiOAuthToken = null;
        		}
        	}
        	if (m_apiOAuthToken == null) {
        		// couldn't get token from saved one or from memory, get new one
        		getOAuthToken();
        	}
        	// perform API call with existing or newly-fetched token
        	if (m_apiOAuthToken != null) {        		
            	// getOAuthToken leaves the token null on any failure, so this block runs only with
            	// a token string in hand; any exception in the call still turns the answer into
            	// null.
            	try {
            		AFAdSDK adSDK = AFSDKFactory.getAFAdSDK();
            		String apiKeyStr = adSDK.getAPIKey();

		    		af_Log.d(CLASS_TAG, "perform API call at https://api.norvinex.com/" + apiCall);
		    		URL apiUrl = new URL("https://api.norvinex.com/" + apiCall);
			    	HttpURLConnection connection = (HttpURLConnection)apiUrl.openConnection();
	                connection.addRequestProperty("Accept","application/vnd.norvinex+json; version=1");
	                // Sends the token and the API key as OAuth parameters in the Authorization
	                // header.
	                connection.addRequestProperty("Authorization", 
		                "OAuth oauth_token=\"" + m_apiOAuthToken + "\", " 
		                + "oauth_client_id=\"" + apiKeyStr + "\"");
		    		
		    		// now that connection is done, read answer from inputstream
		    		af_Log.d(CLASS_TAG, "connection accepted, wait for response");
		            
		            // getInputStream throws for HTTP error statuses, so such responses usually end
		            // in the catch below with a null answer.
		            BufferedInputStream bufferedInput = new BufferedInputStream(connection.getInputStream(), 8192);
		            ByteArrayOutputStream responseStream = new ByteArrayOutputStream();

		            byte[] readBuffer = new byte[8192];
		            // Reads until read returns -1 at end of stream; the whole body is held in
		            // memory.
		            for (;;) {
		                int nReadBytes = bufferedInput.read(readBuffer);
		                if (nReadBytes > 0) {
		                    responseStream.write(readBuffer, 0, nReadBytes);
		                }
		                if (nReadBytes <= 0) break;
		            }

		            byte[] binArray = responseStream.toByteArray();
		    		// The status is read after the body has been consumed and before the
		    		// connection is closed.
		    		Integer responseCode = connection.getResponseCode();
		            responseStream.close();
		            bufferedInput.close();
		            connection.disconnect();
                    
		    		// Only 2xx and 3xx bodies are decoded as UTF-8; any other status leaves the
		    		// answer null.
		    		if ((responseCode >= 200 && responseCode <= 299) || (responseCode >= 300 && responseCode <= 399)) {		    	
		    			apiAnswer = new String(binArray, "UTF-8");
		    		} else {
		    			apiAnswer = null;
		    			af_Log.d(CLASS_TAG, "received http error for API request: " + responseCode);
		    		}
		    	}
            	catch (Exception e) {
            		e.printStackTrace();
            		apiAnswer = null;
            	}
        	}
        	return apiAnswer;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }

        @Override
        protected void onPostExecute(String answer) {    	
        	// A null answer covers every failure path of doInBackground, including a missing
        	// token.
        	if (answer == null) {
        		resultListener.onAPIFailure();
        	} else {
        		resultListener.onAPISuccess(answer); 
        	}
        }

        /**
         * A cancelled AsyncTask gets onCancelled instead of onPostExecute, so the listener still
         * receives one outcome.
         */
        @Override
        protected void onCancelled() {
        	super.onCancelled();
        	resultListener.onAPIFailure();
        }
	}
	
	/**
	 * Fetches args[0] with getRequest. A 200 status goes to onDownloadSuccess with the body, any
	 * other status to onDownloadFailure, and a thrown exception to onDownloadException.
	 */
	public static final class DownloadAdsAsyncTask extends AsyncTask<String, Void, HttpReturnInfo> {
		private AFAdSDKPrivateDownloadEvents resultListener;
        /**
         * Written on the background thread and read in onPostExecute; AsyncTask orders these two
         * steps.
         */
        private Exception exception;
		
		     
        public DownloadAdsAsyncTask(AFAdSDKPrivateDownloadEvents listener) {
             
        	resultListener = listener;

        }

        @Override
        protected void onPreExecute() {   
        	
        }

        @Override
        protected HttpReturnInfo doInBackground(String... args) {
        	String urlStr = args[0];
        	HttpReturnInfo httpRetInfo = null;
                try {
                	httpRetInfo = AFNetwork.getRequest(urlStr);
                } catch (Exception e) {  
                	exception = e;
                	
                }
        	
        	return httpRetInfo;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }

        @Override
        protected void onPostExecute(HttpReturnInfo httpRetInfo) {    	
        	// Checked first, because httpRetInfo is null whenever an exception was caught.
        	if (exception != null) {
        		resultListener.onDownloadException(exception);
        		return;
        	}
        	String json = httpRetInfo.getResponse();
        	int httpRetCode = httpRetInfo.getHttpErrorCode();
        	
        	((AFAdSDKDownloadEvents) resultListener).onDownloadTaskEnd(httpRetCode);
        	if (httpRetCode == 200)
        		resultListener.onDownloadSuccess(json);
        	else
        		resultListener.onDownloadFailure(httpRetCode);

        }

        @Override
        protected void onCancelled() {
        	super.onCancelled();
        	resultListener.onDownloadCancelled();

        }
	}
	
	
	/**
	 * Downloads and decodes an image from args[0]. downloadId is passed back in every callback, so
	 * one listener can tell concurrent downloads apart.
	 */
	public static final class DownloadImageAsyncTask extends AsyncTask<String, Void, Bitmap> {
		private AFAdSDKPrivateImageDownloadEvents resultListener;
		private String downloadId;
        private Exception exception;
		
		     
        public DownloadImageAsyncTask(AFAdSDKPrivateImageDownloadEvents listener, String id) {
             
        	resultListener = listener;
        	downloadId = id;
        }

        @Override
        protected void onPreExecute() {   
        	
        }

        @Override
        protected Bitmap doInBackground(String... args) {
        	String urlStr = args[0];
        	Bitmap remoteBitmap = null;
                try {
                	// getRemoteImage catches its own exceptions and returns null, so failures
                	// normally arrive as a null bitmap and reach onDownloadFailure.
                	remoteBitmap = AFNetwork.getRemoteImage(urlStr);
                } catch (Exception e) {  
                	exception = e;
                	
                }
        	
        	return remoteBitmap;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }

        @Override
        protected void onPostExecute(Bitmap remoteBitmap) {    	
        	if (exception != null) {
        		resultListener.onDownloadException(downloadId, exception);
        		return;
        	}
        		
        	if (remoteBitmap != null) {
        		resultListener.onDownloadSuccess(downloadId, remoteBitmap);
        	} else {
        		resultListener.onDownloadFailure(downloadId);
        	}
        }

        @Override
        protected void onCancelled() {
        	super.onCancelled();
        	resultListener.onDownloadCancelled(downloadId);
        }
	}
	
	

	
	/**
	 * doInBackground returns null without doing any work, so completion reports
	 * onLibInitTaskSuccess and cancellation reports onLibInitTaskFailure with null.
	 */
	public static final class LibInitAsyncTask extends AsyncTask<String, Void, HttpReturnInfo> {
		private AFAdSDKPrivateDownloadEvents resultListener;
        private Exception exception;
        private Context context;
		
		     
        public LibInitAsyncTask(AFAdSDKPrivateDownloadEvents listener, Context c) {
             
        	resultListener = listener;
        	context = c;

        }

        @Override
        protected void onPreExecute() {   
        	
        }

        @Override
        protected HttpReturnInfo doInBackground(String... args) {
        	return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }

        @Override
        protected void onPostExecute(HttpReturnInfo httpRetInfo) {    	
        	resultListener.onLibInitTaskSuccess();
        }

        @Override
        protected void onCancelled() {
        	super.onCancelled();
        	resultListener.onLibInitTaskFailure(null);

        }
	}
	
	/**
	 * Pairs a response body with its HTTP status. httpErrorCode holds every status, success codes
	 * such as 200 included, and the body is null when the response carried no entity.
	 */
	public static class HttpReturnInfo {
		String response;
		int httpErrorCode;

		
		/**
		 * Setters return this, so the constructor can chain them.
		 */
		public HttpReturnInfo(String resp, int err) {
			setResponse(resp).setHttpErrorCode(err);
		}


		public String getResponse() {
			return response;
		}


		public HttpReturnInfo setResponse(String response) {
			this.response = response;
			return this;
		}


		public int getHttpErrorCode() {
			return httpErrorCode;
		}


		public HttpReturnInfo setHttpErrorCode(int httpErrorCode) {
			this.httpErrorCode = httpErrorCode;
			return this;
		}
		
		
	}
	
	// Connection default parameters
	private static HttpParams createHttpParams() {
		// Builds parameters for postRequest: HTTP/1.1, UTF-8 content charset, and no Expect:
		// 100-continue, so the form body is sent without waiting for an interim response.
		HttpParams httpParameters = new BasicHttpParams();
		HttpProtocolParams.setVersion(httpParameters, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(httpParameters, HTTP_DEFAULT_ENCODING);
		HttpProtocolParams.setUseExpectContinue(httpParameters, false);

		// set the socket timeout value to 10 seconds (10000 milliseconds)
		HttpConnectionParams.setSoTimeout(httpParameters, HTTP_TIMEOUT_MILLISECS);

		return httpParameters;
	}
	
	
	/**
	 * Gets a new token by posting the SDK's API key and secret as client_id and client_secret form
	 * fields, then sets the token, its issuing key and its expiry. It runs on the ApiCallTask
	 * background thread and clears the token first. Any failure therefore leaves the token null: a
	 * missing key or secret, a null response, bad JSON or a network error.
	 */
	private static void getOAuthToken() {
		AFAdSDK adSDK = AFSDKFactory.getAFAdSDK();
		m_apiOAuthToken = null;
		if (adSDK != null) {
			String apiKeyStr = adSDK.getAPIKey();
			String apiSecretStr = adSDK.getAPISecret();
			if (apiKeyStr != null && apiSecretStr != null) {
			
		    	try {
		    		af_Log.d(CLASS_TAG, "request token");
					ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				    nameValuePairs.add(new BasicNameValuePair("client_id", apiKeyStr));
				    nameValuePairs.add(new BasicNameValuePair("client_secret", apiSecretStr));
				    // A null result skips parsing and leaves the token null.
				    String tokenApiResult = af_Network.postRequest("https://api.norvinex.com/token", nameValuePairs);
				    if (tokenApiResult != null) {
				    	JSONObject tokenJson = new JSONObject(tokenApiResult);
				    	if (tokenJson != null) {
				    		String token_type = tokenJson.optString("bearer", null);
				    		// A missing value, or "bearer" in any letter case, is accepted; any
				    		// other value rejects the response.
				    		if (token_type == null || token_type.equalsIgnoreCase("bearer")) {
					    		m_apiOAuthToken = tokenJson.optString("access_token", null);
					    		m_apiOAuthTokenForApiKey = apiKeyStr;
					    		// Stored as an absolute time: with expires_in absent and the clock
					    		// at 1,000,000 seconds, the token expires at 1,000,300.
					    		long expires_in = tokenJson.optLong("expires_in", 5 * 60); // defaults to 5 minutes
					    		long currentTimestampSecs = System.currentTimeMillis() / 1000;
					    		m_tokenExpireTime = currentTimestampSecs + expires_in;
					    		// The issuing key and expiry are set even when access_token is
					    		// absent, but only a present token is logged and saved.
					    		if (m_apiOAuthToken != null) {
					    			af_Log.d(CLASS_TAG, "token received, expires in " + expires_in + " seconds");
					    			if (m_context != null) {
					    				// save token info into SharedPrefs, to avoid asking for new one if app is stopped
					    				SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(m_context);
					    				SharedPreferences.Editor editor = sharedPref.edit();
					    				editor.putString(SHAREDPREFS_KEYNAME_OAUTHTOKEN.replaceAll("%PkgNamePlaceHolder", m_context.getPackageName()), m_apiOAuthToken);
					    				editor.putLong(SHAREDPREFS_KEYNAME_OAUTHTOKEN_EXPIRES.replaceAll("%PkgNamePlaceHolder", m_context.getPackageName()), m_tokenExpireTime);
					    				editor.putString(SHAREDPREFS_KEYNAME_OAUTHTOKEN_FORAPIKEY.replaceAll("%PkgNamePlaceHolder", m_context.getPackageName()), apiKeyStr);
					    				// commit writes synchronously, which is acceptable off the
					    				// UI thread, and lets a later process reload the token
					    				// instead of requesting a new one.
					    				editor.commit();
					    			}
					    		}
				    		} else {
				    			m_apiOAuthToken = null;
				    		}
				    	}
				    }
		    	} catch (Exception e) {
		    		af_Log.d(CLASS_TAG, "exception requesting token:" + e.toString());
		    	}
			} else {
				af_Log.d(CLASS_TAG, "error, API key or API secret not set by application");
			}
		} else {
			af_Log.d(CLASS_TAG, "unable to get ad SDK instance");
		}
	}
	
	
	
	/**
	 * Runs the same Wi-Fi, Ethernet or mobile scan as onStart without touching the stored flag or
	 * notifying anyone.
	 */
	public static boolean checkInternetConnection(Context c) {
		return checkInternetConnection(c, false);
	}
	
	/**
	 * Returns true at the first connected network of those three types and false when none
	 * qualifies.
	 */
	public static boolean checkInternetConnection(Context c, boolean isCheckEndToEnd) {
		ConnectivityManager connectivityManager = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo[] allNetInfo = connectivityManager.getAllNetworkInfo();
		int nbNetworks = allNetInfo.length;
		for (int i=0; i<nbNetworks; i++) {
			boolean bAvailable = allNetInfo[i].isConnected();
			if ((allNetInfo[i].getType() == ConnectivityManager.TYPE_WIFI || allNetInfo[i].getType() == ConnectivityManager.TYPE_ETHERNET || allNetInfo[i].getType() == ConnectivityManager.TYPE_MOBILE) && bAvailable) {
	            return true;
			}
		}
		return false;
	}

	/**
	 * Performs a blocking GET with a new DefaultHttpClient on its default parameters rather than
	 * createHttpParams. A non-200 status is returned, not thrown; only transport and parsing
	 * problems propagate. It must run off the UI thread, as DownloadAdsAsyncTask does.
	 */
	public static HttpReturnInfo getRequest(String url) throws ParseException, IOException {
		
	    HttpClient httpclient = new DefaultHttpClient();
	    af_Log.d(CLASS_TAG, "Trying http get with URL: " + url);
	    HttpGet httpget = new HttpGet(url);
	    HttpResponse response = null;

		String responseBody = null;
	    response = httpclient.execute(httpget);
	    HttpEntity entity = response.getEntity();
	    if (entity != null) {
	        				// UTF-8 is used only when the entity declares no charset of its own.
	        				responseBody = EntityUtils.toString(entity, HTTP_DEFAULT_ENCODING);
	    }
	    
	    return new HttpReturnInfo(responseBody, response.getStatusLine().getStatusCode());
	}
	
	/**
	 * Posts the pairs as a URL-encoded UTF-8 form. BasicResponseHandler returns the body for
	 * statuses below 300 and otherwise throws HttpResponseException, which reaches the IOException
	 * branch and yields null. The specific catches come before IOException because each catches an
	 * IOException subclass. A connect timeout returns an empty string rather than null.
	 */
	private static String postRequest(String url, List<NameValuePair> nameValuePairs) {
		DefaultHttpClient httpClient = new DefaultHttpClient();
		httpClient.setParams(AFNetwork.createHttpParams());
		HttpPost post = new HttpPost(url);
		String responseBody= null;
		try {
			post.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP_DEFAULT_ENCODING));
			if (post == null) {
				return null;
			}
			ResponseHandler<String> responseHandler = new BasicResponseHandler();
			responseBody = httpClient.execute(post, responseHandler);
		}
		catch (ClientProtocolException e) {
			af_Log.e(CLASS_TAG, "Client protocol: "  + e);
			return null;
		} catch (UnsupportedEncodingException e) {
			af_Log.e(CLASS_TAG, "Error to send data: " + e);
			return null;
		} catch (UnknownHostException e) {
			af_Log.e(CLASS_TAG, "UnknwownHostException: " + e);
			return null;
		} catch (ConnectTimeoutException e) {
			af_Log.e(CLASS_TAG, "Http connection timed out after  HTTP_TIMEOUT_MILLISECS/1000 seconds", e);
			return "";
		} catch (IOException e) {
			af_Log.e(CLASS_TAG, "IO error: " + e);
			return null;
		}
		return responseBody;
	}
	
	/**
	 * Opens a plain URLConnection, decodes the stream with 32-bit ARGB_8888 pixels and returns the
	 * bitmap. It returns null when the data is not a decodable image, and also when any exception
	 * occurs, which is logged rather than thrown.
	 */
	public static Bitmap getRemoteImage(String url) {
		Bitmap remoteBitmap = null;
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			URL imageUrl = new URL(url);
			URLConnection conn = imageUrl.openConnection();
			conn.connect();
			InputStream is = conn.getInputStream();
			// An 8 KB buffer lets the decoder read the network stream in larger chunks.
			BufferedInputStream bis = new BufferedInputStream(is, 8192);
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			remoteBitmap = BitmapFactory.decodeStream(bis, null, options);
			bis.close();
			is.close();
		} catch (IOException e) {
			af_Log.e(CLASS_TAG, "Error getting bitmap, IOException: ", e);
		} catch (Exception e) {
			af_Log.e(CLASS_TAG, "Error getting bitmap, Exception: ", e);
		}
		return remoteBitmap;
	}
	

}
