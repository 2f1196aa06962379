package com.norvinex.adUnitJAR.adUnit;

import com.norvinex.adUnitJAR.adUnit.adFormats.AdFormat;
import com.norvinex.adUnitJAR.adUnit.adFormats.Modal;
import com.norvinex.appbooster.jar.af_Log;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;

/**
 * Holds ad formats, apps and campaigns, each map keyed as declared.
 */
public class Capping {

	public static String CLASS_TAG = "Capping";
	
    Map<String, AdFormat> adformats = new HashMap<String, AdFormat>();
    Map<Integer, Modal> apps = new HashMap<Integer, Modal>();
    Map<Integer, Campaigns> campaigns = new HashMap<Integer, Campaigns>();

    public Map<String, AdFormat> getAdFormats() {
		return adformats;
	}
	public void setAdFormats(Map<String, AdFormat> adformats) {
		this.adformats = adformats;
	}
	public Map<Integer, Modal> getApps() {
		return apps;
	}
	public void setApps(Map<Integer, Modal> apps) {
		this.apps = apps;
	}
	public Map<Integer, Campaigns> getCampaigns() {
		return campaigns;
	}
	public void setCampaigns(Map<Integer, Campaigns> campaigns) {
		this.campaigns = campaigns;
	}

    /**
     * Returns the IDs of apps whose Modal has exactly the given flat type. The set is empty when
     * none match. A null Modal value in apps throws NullPointerException.
     */
    public LinkedHashSet<Integer> getAppIDFromFlatType(Ad.AFFlatAdType flatType) {
    	// A LinkedHashSet keeps the app IDs in the order of the apps map
    	LinkedHashSet<Integer> appIDs = new LinkedHashSet<Integer>();

    	af_Log.d(CLASS_TAG, "Starting to get adAppIDs that support ad type being searched for: " + flatType);
    	
    	// Traverse all entries in apps
        for (Map.Entry<Integer, Modal> entry : apps.entrySet()) {
            // get the right object 
            Modal modal = entry.getValue();
                
            // If the ad type searched for is one of those in the ad type read, add the appID
            if (flatType == modal.getFlatType()) {
                // The Integer key is unboxed here, so a null key would throw NullPointerException.
                int addedAppID = entry.getKey();
                
                // No need to verify for existence since this is a set
                appIDs.add(addedAppID);
            }
        }

        return appIDs;
    }
}
