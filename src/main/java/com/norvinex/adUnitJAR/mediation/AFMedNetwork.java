/*
 * Holds one mediation network entry, made of a display name, an adapter class name, a numeric id
 * and string parameters, and builds lists of entries from JSON. The two factories parse each entry
 * the same way: one takes a JSON array string, the other an already parsed JSONArray. An entry
 * whose id is not an integer is skipped. Any other exception stops parsing and returns the entries
 * collected so far. AFMedInterstitial passes each entry's class name and parameters to the adapter
 * it builds.
 */
package com.norvinex.adUnitJAR.mediation;

import com.norvinex.appbooster.jar.af_Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Storage class for a single ad network
 *
 */
public class AFMedNetwork {
	
    private static final String CLASS_TAG = "AFMedNetwork";
    
	private String m_className;
	private String m_name;
	private int m_networkId;
	/**
	 * Values of the entry's "parameters" object, each as a string. The map is handed unchanged to
	 * the adapter's request.
	 */
	private Map<String, String> m_parameters;
	
	/**
	 * generate ad networks from the incoming json
	 */
	public static ArrayList<AFMedNetwork> networksFromJson(String i_json)
	{
		ArrayList<AFMedNetwork> l_ret = new ArrayList();
		
		try
		{
			JSONArray l_jsonNetworks = new JSONArray(i_json);
			
			for (int i = 0; i<l_jsonNetworks.length(); i++)
			{
				JSONObject l_jsonCurNetwork = l_jsonNetworks.getJSONObject(i);
				
				String l_name = l_jsonCurNetwork.get("name").toString();
				String l_className = l_jsonCurNetwork.get("class").toString();
				String l_id = l_jsonCurNetwork.get("id").toString();
				// "parameters" is turned back into text and parsed as an object, so an array there
				// throws and ends the whole parse.
				JSONObject l_jsonParameters = new JSONObject(l_jsonCurNetwork.get("parameters").toString());
				
				if (l_name == null || l_className == null || l_id == null)
				{
					af_Log.d(CLASS_TAG, "ignoring incomplete network definition for json: " + l_jsonCurNetwork);
					continue;
				}
				
				Map<String, String> l_parameters = new HashMap();
				
				Integer l_nNetworkId = 0;
				
				if (l_jsonParameters != null)
				{
					Iterator<?> l_keys = l_jsonParameters.keys();
					while( l_keys.hasNext() )
					{
					    String l_key = (String)l_keys.next();
					    // getString also accepts numbers and booleans and stores their text, so 5
					    // becomes "5".
					    String l_parameter = l_jsonParameters.getString(l_key);
					    
					    l_parameters.put(l_key, l_parameter);
					}
				}
				
				try
				{
					// "7" parses to 7. A value such as "x7" skips only this entry, and parsing
					// continues with the next one.
					l_nNetworkId = Integer.parseInt(l_id);
				}
				catch (Exception e)
				{
					af_Log.d(CLASS_TAG, "exception parsing network ID for json " + l_jsonCurNetwork);
					continue;
				}
				
				af_Log.d(CLASS_TAG, "add network with name=" + l_name + ", className=" + l_className + ", id=" + l_nNetworkId + ", parameters=" + l_parameters);
				AFMedNetwork l_cur = new AFMedNetwork(l_name, l_className, l_nNetworkId, l_parameters);
				
				l_ret.add(l_cur);
			}
		}
		catch (Exception e)
		{
			af_Log.d(CLASS_TAG, "exception in networksFromJson(): " + e.toString());
		}

		return l_ret;
	}
	
	/**
	 * generate ad networks from the incoming json array
	 */
	public static ArrayList<AFMedNetwork> networksFromJsonArray(JSONArray i_jsonNetworks)
	{
		ArrayList<AFMedNetwork> l_ret = new ArrayList();
		
		try
		{
			for (int i = 0; i<i_jsonNetworks.length(); i++)
			{
				JSONObject l_jsonCurNetwork = i_jsonNetworks.getJSONObject(i);
				
				String l_name = l_jsonCurNetwork.get("name").toString();
				String l_className = l_jsonCurNetwork.get("class").toString();
				String l_id = l_jsonCurNetwork.get("id").toString();
				JSONObject l_jsonParameters = new JSONObject(l_jsonCurNetwork.get("parameters").toString());
				
				if (l_name == null || l_className == null || l_id == null)
				{
					af_Log.d(CLASS_TAG, "ignoring incomplete network definition for json: " + l_jsonCurNetwork);
					continue;
				}
				
				Map<String, String> l_parameters = new HashMap();
				
				Integer l_nNetworkId = 0;
				
				if (l_jsonParameters != null)
				{
					Iterator<?> l_keys = l_jsonParameters.keys();
					while( l_keys.hasNext() )
					{
					    String l_key = (String)l_keys.next();
					    String l_parameter = l_jsonParameters.getString(l_key);
					    
					    l_parameters.put(l_key, l_parameter);
					}
				}
				
				try
				{
					l_nNetworkId = Integer.parseInt(l_id);
				}
				catch (Exception e)
				{
					af_Log.d(CLASS_TAG, "exception parsing network ID for json " + l_jsonCurNetwork);
					continue;
				}
				
				af_Log.d(CLASS_TAG, "add network with name=" + l_name + ", className=" + l_className + ", id=" + l_nNetworkId + ", parameters=" + l_parameters);
				AFMedNetwork l_cur = new AFMedNetwork(l_name, l_className, l_nNetworkId, l_parameters);
				
				l_ret.add(l_cur);
			}
		}
		catch (Exception e)
		{
			af_Log.d(CLASS_TAG, "exception in networksFromJson(): " + e.toString());
		}

		return l_ret;
	}
    	
	/**
	 * Private, so instances come only from the two factories. The parameter map is stored as
	 * given.
	 */
	private AFMedNetwork(String i_name, String i_className, int i_networkId, Map<String, String> i_parameters)
	{
		this.m_name = i_name;
		this.m_className = i_className;
		this.m_networkId = i_networkId;
		this.m_parameters = i_parameters;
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
