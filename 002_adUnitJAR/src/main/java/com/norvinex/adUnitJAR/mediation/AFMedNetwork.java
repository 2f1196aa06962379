/*
 * Parses a JSON array of network definitions into values with a name, adapter class name, integer
 * id and string parameters, which AFMedInterstitial tries in array order. An entry whose id is not
 * an integer is skipped. Any other parsing exception stops the loop and returns the entries parsed
 * before it, so the result is never null.
 */
package com.norvinex.adUnitJAR.mediation;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AFMedNetwork {
	
	private static final String CLASS_TAG = "AFMedNetwork";
	
	private String m_name;
	private String m_className;
	private int m_networkId;
	private Map<String, String> m_parameters;
	
	/**
	 * For [{"name":"A","class":"x.Y","id":"7","parameters":{"k":"v"}}] this returns one network
	 * with id 7 and parameters {k=v}; a missing key makes get throw, which drops that entry and
	 * all later ones.
	 */
	public static ArrayList<AFMedNetwork> networksFromJson(String json) {
		
		ArrayList<AFMedNetwork> networks = new ArrayList<AFMedNetwork>();
		
		try {
			JSONArray jsonNetworks = new JSONArray(json);
			
			for (int i = 0; i < jsonNetworks.length(); ++i) {
				JSONObject jsonCurNetwork = jsonNetworks.getJSONObject(i);
				String name = jsonCurNetwork.get("name").toString();
				String className = jsonCurNetwork.get("class").toString();
				String id = jsonCurNetwork.get("id").toString();
				// Parsing the value's text accepts parameters given either as an object or as a
				// string holding JSON.
				JSONObject jsonParameters = new JSONObject(jsonCurNetwork.get("parameters").toString());
				
				if (name == null || className == null || id == null) {
					// incomplete mediation object - skip
					Log.d(CLASS_TAG, "ignoring incomplete network definition for json: " + jsonCurNetwork);
					continue;
				}
				
				Map<String, String> parameters = new HashMap<String, String>();
				if (jsonParameters != null) {
					Iterator<?> keys = jsonParameters.keys();
					String key;
					while (keys.hasNext()) {
						key = (String) keys.next();
						// org.json getString coerces numbers and booleans to their text, so every
						// parameter is stored as a string.
						parameters.put(key, jsonParameters.getString(key));
					}
				}
				
				int nNetworkId = 0;
				try {
					// "7" becomes 7, while "7.5" or "abc" skips only this entry.
					nNetworkId = Integer.parseInt(id);
				} catch (Exception e) {
					Log.d(CLASS_TAG, "exception parsing network ID for json " + jsonCurNetwork);
					continue;
				}
				
				Log.d(CLASS_TAG, "add network with name=" + name + ", className=" + className + ", id=" + nNetworkId + ", parameters=" + parameters);
				AFMedNetwork network = new AFMedNetwork(name, className, nNetworkId, parameters);
				networks.add(network);
			}
			
		} catch (Exception e) {
			Log.d(CLASS_TAG, "exception in networksFromJson(): " + e.toString());
		}
		
		return networks;
	}
	
	/**
	 * Instances are created only by networksFromJson; getParameters returns this same map.
	 */
	private AFMedNetwork(String name, String className, int networkId, Map<String, String> parameters) {
		m_name = name;
		m_className = className;
		m_networkId = networkId;
		m_parameters = parameters;
	}

	public String getName() {
		return m_name;
	}

	public String getClassName() {
		return m_className;
	}

	public int getNetworkid() {
		return m_networkId;
	}

	public Map<String, String> getParameters() {
		return m_parameters;
	}
	
}
