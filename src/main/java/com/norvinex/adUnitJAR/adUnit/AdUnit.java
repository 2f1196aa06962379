/*
 * Holds one ad unit downloaded as JSON and turned by Gson into a ttl, capping rules, client data
 * and a list of ads. Callers pick ads from that list in one of two ways. They can filter by
 * supported format strings (modal or in-stream), or ask Capping which app IDs a request's flat
 * type allows and keep the ads whose app ID is among them. Each selection returns a new queue, so
 * the stored list is never changed by these methods.
 */
package com.norvinex.adUnitJAR.adUnit;

import android.util.Log;

import com.norvinex.adUnitJAR.utils.AFUtils;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class AdUnit {
	
	public static String THISCLASSNAME = "AdUnit";
	
	int ttl;
	
	Capping capping;
	/**
	 * Patches the raw text before Gson maps it onto fields by name. The substitutions are exact
	 * text matches, so "client":[] is only rewritten when a comma follows it directly and there is
	 * no whitespace around the colon. A null argument throws NullPointerException at the first
	 * replace.
	 */
	public static AdUnit parseFromJSon(String adUnitJSonStr){
		// the API may send empty arrays where empty objects are expected
		adUnitJSonStr = adUnitJSonStr.replace("\"client\":[],", "\"client\":{},");
		adUnitJSonStr = adUnitJSonStr.replace("\"campaigns\":[]", "\"campaigns\":{}");
		
		AFUtils.prettyPrintUglyJSonStr(adUnitJSonStr);
		
		return new Gson().fromJson(adUnitJSonStr, AdUnit.class);
	}
	
	
	public int getTtl() {
		return ttl;
	}
	public void setTtl(int ttl) {
		this.ttl = ttl;
	}
	public Capping getCapping() {
		return capping;
	}
	public void setCapping(Capping capping) {
		this.capping = capping;
	}
	public Client getClient() {
		return client;
	}
	public void setClient(Client client) {
		this.client = client;
	}
	public List<Ad> getAds() {
		return ads;
	}
	public void setAds(List<Ad> ads) {
		this.ads = ads;
	}

	Client client = new Client();
	List<Ad> ads = new ArrayList <Ad>();
	
	/**
	 * Keeps list order and includes an ad if any of its formats is "modal" or "modal_um"; an ad
	 * listing only "modal_um" qualifies. The long app ID is cast to int, keeping its low 32 bits,
	 * before the comparison.
	 */
	public Queue<Ad> getModalAds(){
		Queue<Ad> matchingAds = new ConcurrentLinkedQueue<Ad>();
		for(Ad ad: ads){
    		boolean isSupportedOfType = ad.getSupportedformats().contains("modal") || ad.getSupportedformats().contains("modal_um");
       		if(isSupportedOfType){
           		int adAppID = (int) ad.getApp().getId();
           		// this app id is always skipped
           		if (adAppID != 100020181) {
					Log.d(THISCLASSNAME, "Adding ad with appID = " + adAppID	+ " to matching ads queue");	
					matchingAds.add(ad);
        		}
    		}
		}
		return matchingAds;
	}

	/**
	 * Works like getModalAds, but matches the three "ssm_" format strings.
	 */
	public Queue<Ad> getInStreamAds(){
		Queue<Ad> matchingAds = new ConcurrentLinkedQueue<Ad>();
		for(Ad ad: ads){
    		boolean isSupportedOfType = ad.getSupportedformats().contains("ssm_c") || ad.getSupportedformats().contains("ssm_gm") || ad.getSupportedformats().contains("ssm_ge");
       		if(isSupportedOfType){
           		int adAppID = (int) ad.getApp().getId();
           		// this app id is always skipped
           		if (adAppID != 100020181) {
           			Log.d(THISCLASSNAME, "Adding ad with appID = " + adAppID	+ " to matching ads queue");
					matchingAds.add(ad);
        		}
    		}
		}
		return matchingAds;
	}

	/**
	 * Stops at the first matching ad and is false for an empty list.
	 */
	public boolean isAdOfTypeAvailable(Ad.AFFlatAdType adType){
		boolean result = false;
		for(Ad ad: ads){
			if (ad.isAdFormatOfType(adType)){
				result = true;
				break;
			}
		}
		return result;
	}
	 
	/**
	 * Needs capping to be set, since it has no default. Returns null when capping yields no app
	 * IDs or ads is null, and an empty queue when nothing matches. For example, if appIDs is {5,
	 * 7} and the ads have app IDs 5, 6 and 7, the queue holds the first and third ads in list
	 * order.
	 */
	public Queue<Ad> findMatchingAds(AFAdRequest adRequest) {
		Queue<Ad> matchingAds = null;
		Ad.AFFlatAdType adReqFlatType = adRequest.getFlatType();		
		LinkedHashSet<Integer> appIDs = capping.getAppIDFromFlatType(adReqFlatType);
		Log.d(THISCLASSNAME, "number of elements in appIDs is " + appIDs.size() + " and they are = " + appIDs.toString() );
		if (appIDs.size() > 0) {
			if (ads != null) {
				matchingAds = new ConcurrentLinkedQueue<Ad>();
				for(Ad ad: ads){
					int adAppID = (int) ad.getApp().getId();
					Log.d(THISCLASSNAME, "Seeing if ad.getApp().getId()="	+ adAppID + " is contained in list of appIDs");

					if (appIDs.contains(adAppID)) {
						Log.d(THISCLASSNAME, "Adding ad to matching ads queue");
						matchingAds.add(ad);
					}
				}
			} else {
				Log.w(THISCLASSNAME,"This adunit download contains no ads. Returning null");
			}
		}
		return matchingAds;
	}
}
