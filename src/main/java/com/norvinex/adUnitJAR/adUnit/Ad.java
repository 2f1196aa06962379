/*
 * An ad record that Android components can pass to each other through a Parcel. It holds an id, a
 * list of format strings, and expiration, filter and app objects, all written and read back in one
 * fixed order. Static helpers turn the SDK's modal and in-stream format choices into a flat ad
 * type. isAdFormatOfType then checks that flat type against the format strings the ad lists.
 */
package com.norvinex.adUnitJAR.adUnit;

import android.os.Parcel;
import android.os.Parcelable;

import com.norvinex.adUnitJAR.sdk.AFAdSDK;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

public class Ad implements Parcelable {
	
	long uid;
	
	/**
	 * Starts as an empty list, not null, because the Parcel constructor fills this existing list
	 * instead of assigning a new one.
	 */
	List<String> supportedformats = new ArrayList<String>();
	Expiration expiration;
	Filters filters;
	
	App app;

    /**
     * Each valid constant carries a distinct single bit from 2 (1 << 1) to 64 (1 << 6), and
     * Invalid is 0.
     */
    public enum  AFFlatAdType{
		AFFlatAdTypeInvalid(0x0),
		AFFlatAdTypeSushi(0x1 << 1),
		AFFlatAdTypeUraMaki(0x1 << 2),
		AFFlatAdTypeSashimi_c(0x1 << 3),
		AFFlatAdTypeSashimi_gm(0x1 << 4),
		AFFlatAdTypeSashimi_ge(0x1 << 5),
		AFFlatAdTypeNative(0x1 << 6),
		;
        private int value;

		private AFFlatAdType(int value) {
		    this.value = value;
		}
		
        public int value() {
            return this.value;
        }
	}

	public Ad() {
	}

	public int describeContents() {
		return 0;
	}

	/**
	 * Parcel stores no field names, so this order must match the Parcel constructor exactly;
	 * swapping two writes makes every later read wrong.
	 */
	public void writeToParcel(Parcel out, int flags) {
		out.writeLong(this.uid);
		out.writeStringList(this.supportedformats);
		out.writeParcelable(this.expiration, flags);
		out.writeParcelable(this.filters, flags);
		out.writeParcelable(this.app, flags);
	}
	
	/**
	 * Only Sushi and UraMaki modal types map to a flat type; any other value, null included, gives
	 * Invalid.
	 */
	public static  AFFlatAdType getFlatAdTypeForModalAd(AFAdSDK.AFAdSDKModalType modalType){
	    
	    if(modalType == AFAdSDK.AFAdSDKModalType.AFAdSDKModalTypeSushi)
	    {
	        return  AFFlatAdType.AFFlatAdTypeSushi;
	    }
	    else if(modalType == AFAdSDK.AFAdSDKModalType.AFAdSDKModalTypeUraMaki)
	    {
	        return  AFFlatAdType.AFFlatAdTypeUraMaki;
	    }
	    else
	    {
	        return AFFlatAdType.AFFlatAdTypeInvalid;
	    }
	}
	
	/**
	 * Minimal maps to Sashimi_gm and Extended to Sashimi_ge; anything else, null included, gives
	 * Invalid, so Sashimi_c and Native never come from here.
	 */
	public static  AFFlatAdType getFlatAdTypeForInStreamAd(AFAdSDK.AFAdSDKSashimiFormat inStreamAdType){
	    
	    if(inStreamAdType == AFAdSDK.AFAdSDKSashimiFormat.AFAdSDKSashimiFormatMinimal)
	    {
	        return  AFFlatAdType.AFFlatAdTypeSashimi_gm;
	    }
	    else if(inStreamAdType == AFAdSDK.AFAdSDKSashimiFormat.AFAdSDKSashimiFormatExtended)
	    {
	        return  AFFlatAdType.AFFlatAdTypeSashimi_ge;
	    }
	    else
	    {
	        return  AFFlatAdType.AFFlatAdTypeInvalid;
	    }
	}
	
	/**
	 * Each flat type matches one exact string, so Sushi is true only if the list holds "modal",
	 * and Invalid is always false. A null flatType throws NullPointerException at the switch, and
	 * so does a null format list when the set is built.
	 */
	public boolean isAdFormatOfType(AFFlatAdType flatType){
	    boolean isOfFormatType = false;
	    LinkedHashSet<String> formats = new LinkedHashSet<String>(supportedformats);
	    
	    switch (flatType) {
        case AFFlatAdTypeInvalid:
            break;
        case AFFlatAdTypeSushi:
            if(formats.contains("modal")){
                isOfFormatType = true;
            }
            break;
        case AFFlatAdTypeUraMaki:
            if(formats.contains("modal_um")){
                isOfFormatType = true;
            }
            break;
        case AFFlatAdTypeSashimi_c:
            if(formats.contains("ssm_c")){
                isOfFormatType = true;
            }
            break;
        case AFFlatAdTypeSashimi_gm:
            if(formats.contains("ssm_gm")){
                isOfFormatType = true;
            }
            break;
        case AFFlatAdTypeSashimi_ge:
            if(formats.contains("ssm_ge")){
                isOfFormatType = true;
            }
            break;
        case AFFlatAdTypeNative:
        	if(formats.contains("native")){
        		isOfFormatType = true;
        	}
            break;
        default:
            break;
        }
	    
	    return isOfFormatType;
	}

	public long getUid() {
		return uid;
	}

	public void setUid(long uid) {
		this.uid = uid;
	}

	public List<String> getSupportedformats() {
		return supportedformats;
	}

	/**
	 * Keeps the caller's list itself, so later changes to it show up here; null here breaks
	 * isAdFormatOfType.
	 */
	public void setSupportedformats(List<String> supportedformats) {
		this.supportedformats = supportedformats;
	}

	public Expiration getExpiration() {
		return expiration;
	}

	public void setExpiration(Expiration expiration) {
		this.expiration = expiration;
	}

	public Filters getFilters() {
		return filters;
	}

	public void setFilters(Filters filters) {
		this.filters = filters;
	}

	public App getApp() {
		return app;
	}

	public void setApp(App app) {
		this.app = app;
	}

	public static final Parcelable.Creator<Ad> CREATOR = new Parcelable.Creator<Ad>() {
		public Ad createFromParcel(Parcel in) {
			return new Ad(in);
		}

		public Ad[] newArray(int size) {
			return new Ad[size];
		}
	};

	private Ad(Parcel in) {
		this.uid = in.readLong();
		// Appends into the field's initial empty list, so that initializer must stay.
		in.readStringList(this.supportedformats);
		this.expiration = in.readParcelable(Expiration.class.getClassLoader());
		this.filters = in.readParcelable(Filters.class.getClassLoader());
		this.app = in.readParcelable(App.class.getClassLoader());
	}

}
