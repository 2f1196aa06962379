/*
 * Holds the details of one app that an ad promotes, with plain getters and setters and a title
 * fallback for display. It implements Parcelable so Android can pass it between components.
 * writeToParcel writes every field in a fixed order, and the private Parcel constructor, reached
 * through CREATOR, reads them back in exactly that order. A field added to one side must be added
 * at the same position on the other, or each later value is read into the wrong field.
 */
package com.norvinex.adUnitJAR.adUnit;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class App implements Parcelable {
	long id;
	String title;
	String category;
	String pkgName;
	String lang;
	int minSDKV;
	String price;
	String currency;
	String iconURL;
	/**
	 * Starts as an empty list so the Parcel constructor has a list to fill: field initializers run
	 * before the constructor body, and readStringList adds into an existing list rather than
	 * creating one.
	 */
	List<String> screenShotURLs = new ArrayList<String>();
	String contentRating;
	String userRatingCount;
	String averageUserRating;
	String rating;
	SupportedOnScreens supportedOnScreens;
	String shortTitle;
	String tagline;
	
	
	/**
	 * Declared explicitly because the private Parcel constructor would otherwise remove the
	 * implicit no-argument constructor.
	 */
	public App() {
		super();
	}
	
	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getCategory() {
		return category;
	}
	public void setCategory(String category) {
		this.category = category;
	}
	
	public String getPkgName() {
		return pkgName;
	}
	public void setPkgName(String pkgName) {
		this.pkgName = pkgName;
	}
	public String getLang() {
		return lang;
	}
	public void setLang(String lang) {
		this.lang = lang;
	}
	public int getMinSDKV() {
		return minSDKV;
	}
	public void setMinSDKV(int minSDKV) {
		this.minSDKV = minSDKV;
	}
	public String getPrice() {
		return price;
	}
	public void setPrice(String price) {
		this.price = price;
	}
	public String getCurrency() {
		return currency;
	}
	public void setCurrency(String currency) {
		this.currency = currency;
	}
	public String getIconURL() {
		return iconURL;
	}
	public void setIconURL(String iconURL) {
		this.iconURL = iconURL;
	}
	public List<String> getScreenShotURLs() {
		return screenShotURLs;
	}
	public void setScreenShotURLs(List<String> screenshotUrls) {
		this.screenShotURLs = screenshotUrls;
	}
	
	public String getContentRating() {
		return contentRating;
	}
	public void setContentRating(String contentRating) {
		this.contentRating = contentRating;
	}
	public String getAverageUserRating() {
		return averageUserRating;
	}
	public void setAverageUserRating(String averageUserRating) {
		this.averageUserRating = averageUserRating;
	}
	public String getRating() {
		return rating;
	}
	public void setRating(String rating) {
		this.rating = rating;
	}
	
	public String getUserRatingCount() {
		return userRatingCount;
	}

	public void setUserRatingCount(String userRatingCount) {
		this.userRatingCount = userRatingCount;
	}

	public SupportedOnScreens getSupportedOnScreens() {
		return supportedOnScreens;
	}

	public void setSupportedOnScreens(SupportedOnScreens supportedOnScreens) {
		this.supportedOnScreens = supportedOnScreens;
	}
	
	public String getShortTitle() {
		return shortTitle;
	}

	public void setShortTitle(String shortTitle) {
		this.shortTitle = shortTitle;
	}

	public String getTagline() {
		return tagline;
	}

	public void setTagline(String tagline) {
		this.tagline = tagline;
	}
	
	/**
	 * Prefers shortTitle, then title, then a fixed placeholder. Only null triggers a fallback, so
	 * an empty shortTitle is returned as it is.
	 */
	public String getDisplayableTitle(){
		String strTitle = getShortTitle();
		if(strTitle == null){
			strTitle = getTitle();
		}
		if(strTitle == null){
			strTitle = "[No Title]";
		}
		
		return strTitle;
	}

	@Override
	public int describeContents() {
		// Zero means the flattened contents carry no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeLong(id);
		out.writeString(title);
		out.writeString(category);
		out.writeString(pkgName);
		out.writeString(lang);
		out.writeInt(minSDKV);
		out.writeString(price);
		out.writeString(currency);
		out.writeString(iconURL);
		out.writeStringList(screenShotURLs);
		out.writeString(contentRating);
		out.writeString(userRatingCount);
		out.writeString(averageUserRating);
		out.writeString(rating);
		// Nested Parcelables are written with their class name, so a null supportedOnScreens is
		// written as a null marker and comes back as null in readParcelable.
		out.writeParcelable(supportedOnScreens, 0);
		out.writeString(shortTitle);
		out.writeString(tagline);
	}
	
	/**
	 * Android finds this static field by its name when rebuilding an App; newArray supplies typed
	 * arrays for parcelled arrays.
	 */
	public static final Parcelable.Creator<App> CREATOR
	= new Parcelable.Creator<App>() {
		public App createFromParcel(Parcel in) {
			return new App(in);
		}
		
		public App[] newArray(int size) {
			return new App[size];
		}
	};

	private App(Parcel in) {
		id = in.readLong();
		title = in.readString();
		category = in.readString();
		pkgName = in.readString();
		lang = in.readString();
		minSDKV = in.readInt();
		price = in.readString();
		currency = in.readString();
		iconURL = in.readString();
		in.readStringList(screenShotURLs);
		contentRating = in.readString();
		userRatingCount = in.readString();
		averageUserRating = in.readString();
		rating = in.readString();
		// Passes the class loader of SupportedOnScreens so the parcel can find that class's
		// CREATOR when reading the nested object.
		supportedOnScreens = in.readParcelable(SupportedOnScreens.class.getClassLoader());
		shortTitle = in.readString();
		tagline = in.readString();
	}
}
