/*
 * Parses a JSON array of network definitions, each an object with name, class, id and parameters
 * fields, into AFMedNetwork value holders. The mediation code reads these through the getters, in
 * list order. The numeric id is parsed from the id value's text, and the parameters object becomes
 * a string-to-string map.
 */
package com.norvinex.adUnitJAR.mediation;

import com.norvinex.appbooster.jar.af_Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AFMedNetwork
{
	private static final String CLASS_TAG = "AFMedNetwork";
	
	private String m_name;
	private String m_className;
	private int m_networkId;
	private Map<String, String> m_parameters;
	
	/**
	 * A JSON error, such as invalid text or a missing key, stops the loop, and only the entries
	 * parsed before it are returned. Example: for three entries where the second lacks "class",
	 * only the first is returned.
	 */
	public static ArrayList<AFMedNetwork> networksFromJson(String json)
	{
		ArrayList<AFMedNetwork> networks = new ArrayList<AFMedNetwork>();
		
		try
		{
			JSONArray jsonNetworks = new JSONArray(json);
			for (int i = 0; i < jsonNetworks.length(); i++)
			{
				// retrieve current network data
				JSONObject jsonCurNetwork = jsonNetworks.getJSONObject(i);
				String name = jsonCurNetwork.get("name").toString();
				String className = jsonCurNetwork.get("class").toString();
				String id = jsonCurNetwork.get("id").toString();
				// The parameters value is parsed again from its string form; if it isn't a JSON
				// object, the whole parse stops at this entry.
				JSONObject jsonParameters = new JSONObject(jsonCurNetwork.get("parameters").toString());
				
				if ((name == null) || (className == null) || (id == null))
				{
					af_Log.d(CLASS_TAG, "ignoring incomplete network definition for json: " + jsonCurNetwork);
					continue;
				}
				
				Map<String ,String> parameters = new HashMap<String, String>();
				Iterator<?> keys;
				String key;
				Integer nNetworkId = 0;
				
				// add parameters
				if (jsonParameters != null)
				{
					keys = jsonParameters.keys();
					while (keys.hasNext())
					{
						key = (String)keys.next();
						// Keys are copied into a HashMap, so their original order isn't kept.
						parameters.put(key, jsonParameters.getString(key));
					}
				}

				// get numerical Network ID
				try
				{
					// Example: "7" becomes 7. A value like "abc" skips only this entry and parsing
					// continues, unlike a missing key.
					nNetworkId = Integer.parseInt(id);
				}
				catch (Exception e)
				{
					af_Log.d(CLASS_TAG, "exception parsing network ID for json " + jsonCurNetwork);
					continue;
				}

				af_Log.d(CLASS_TAG, "add network with name=" + name + ", className=" + className + ", id=" + nNetworkId + ", parameters=" + parameters);
				// add network
				AFMedNetwork network = new AFMedNetwork(name, className, nNetworkId, parameters);
				networks.add(network);
			}
		}
		catch (Exception e)
		{
			af_Log.d(CLASS_TAG, "exception in networksFromJson(): " + e.toString());
		}

		return (networks);
	}

	private AFMedNetwork(String name, String className, int networkId, Map<String, String> parameters)
	{
		m_name = name;
		m_className = className;
		m_networkId = networkId;
		m_parameters = parameters;
	}
	
	public String getName()
	{
		return (m_name);
	}

	public String getClassName()
	{
		return (m_className);
	}

	public int getNetworkid()
	{
		return (m_networkId);
	}

	public Map<String, String> getParameters()
	{
		return (m_parameters);
	}
}
