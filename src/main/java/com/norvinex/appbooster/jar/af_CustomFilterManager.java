/*
 * Decides whether a notification should be shown by comparing its filters with per-user values
 * kept in one process-wide instance. Callers store values under lower-cased keys through the put
 * overloads. getFiltersFromJSON turns a JSON "filters" array into filter objects with lower-cased
 * keys, and setOp checks each operator against the value's type. displayNotification then looks up
 * the stored value for each filter's key and stops with false at the first filter that fails, so a
 * notification is shown only when all of its filters pass.
 */
package com.norvinex.appbooster.jar;

import android.util.Log;

import com.norvinex.appbooster.jar.tools.af_Notification;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class af_CustomFilterManager {

	private static final af_CustomFilterManager mThis = new af_CustomFilterManager();
	
	private static final String TAG = "af_CustomFilterManager";
	
	/**
	 * Keys are lower-cased by every put, so lookups must use lower-cased keys as well;
	 * getFiltersFromJSON lower-cases filter keys for this reason. A later put under the same key
	 * replaces the earlier value and its type.
	 */
	private ConcurrentHashMap<String, CustomFilterObject> mFilters = new ConcurrentHashMap<String, CustomFilterObject>();
	
	enum CustomFilterType {
		STRING,
		NUMBER,
		LIST
	}
	
	private final static String NULL_STR = "null";
	
	enum CustomFilterOp {
		LESS_THAN,
		LESS_OR_EQUAL,
		EQUAL,
		NOT_EQUAL,
		GREATER_THAN,
		GREATER_OR_EQUAL,
		IN,
		NOT_IN
	}
	
	/**
	 * OP_KEYS and OP_OPS are parallel arrays, so the string at index i maps to the enum at the
	 * same index: "ge" at index 5 gives GREATER_OR_EQUAL. Both arrays must keep the same length
	 * and order.
	 */
	private final static String OP_KEYS[] = {
		"lt",
		"le",
		"eq",
		"ne",
		"gt",
		"ge",
		"in",
		"!in"
	};
	
	private final static CustomFilterOp OP_OPS[] = {
		CustomFilterOp.LESS_THAN,
		CustomFilterOp.LESS_OR_EQUAL,
		CustomFilterOp.EQUAL,
		CustomFilterOp.NOT_EQUAL,
		CustomFilterOp.GREATER_THAN,
		CustomFilterOp.GREATER_OR_EQUAL,
		CustomFilterOp.IN,
		CustomFilterOp.NOT_IN
	};
	
	private af_CustomFilterManager() {
	}
	
	public static af_CustomFilterManager getInstance() {
		return mThis;
	}

	/**
	 * Holds one typed value. Only the field that matches mType is set, so the other value getters
	 * return null. The same class serves as a stored user value, which has no key or op, and as a
	 * parsed filter.
	 */
	public final class CustomFilterObject {
		
		private String mKey = null;
		private String mStringValue;
		private BigDecimal mNumberValue;
		private List<String> mListValues;
		private CustomFilterType mType;
		private CustomFilterOp mOp = null;
		
		CustomFilterObject(String value) {
			mType = CustomFilterType.STRING;
			mStringValue = value;
		}
		
		CustomFilterObject(BigDecimal value) {
			mType = CustomFilterType.NUMBER;
			mNumberValue = value;
		}
		
		CustomFilterObject(List<String> values) {
			mType = CustomFilterType.LIST;
			mListValues = values;
		}
		
		void setKey(String key) {
			mKey = key;
		}
		
		String getKey() {
			return mKey;
		}
		
		String getString() {
			return mStringValue;
		}
		
		BigDecimal getNumber() {
			return mNumberValue;
		}
		
		List<String> getList() {
			return mListValues;
		}
		
		CustomFilterType getType() {
			return mType;
		}
		
		/**
		 * A null op or the text "null" gets the type's default: EQUAL for strings and numbers, IN
		 * for lists. Any other op is matched ignoring case, and an unknown op leaves mOp as it
		 * was, which is null on a new object. The checks below then clear an op that does not fit
		 * the type. For example, "lt" on a STRING filter first becomes LESS_THAN and is then set
		 * to null.
		 */
		void setOp(String op) {
			if (op != null && !op.equalsIgnoreCase(NULL_STR)) {
		 		for (int i = 0, len = OP_KEYS.length; i < len; i++) {
		 			if (op.equalsIgnoreCase(OP_KEYS[i])) {
		 				mOp = OP_OPS[i];
		 				break;
		 			}
		 		}
			} else if (mType.equals(CustomFilterType.STRING) || mType.equals(CustomFilterType.NUMBER)) {
				mOp = CustomFilterOp.EQUAL;
			} else if (mType.equals(CustomFilterType.LIST)) {
				mOp = CustomFilterOp.IN;
			}
			
			// if op is invalid for the type, it is cleared and the filter never matches
			if (mOp != null) {
				
				// equality ops are not meant for lists
				if (mType.equals(CustomFilterType.LIST)) {
					if (mOp.equals(CustomFilterOp.EQUAL) || mOp.equals(CustomFilterOp.NOT_EQUAL)) {
						mOp = null;
					}
				}
					
				// ordering ops are only meant for numbers
				if (mOp != null && !mType.equals(CustomFilterType.NUMBER)
						&& (mOp.equals(CustomFilterOp.LESS_THAN)
								|| mOp.equals(CustomFilterOp.LESS_OR_EQUAL)
								|| mOp.equals(CustomFilterOp.GREATER_THAN)
								|| mOp.equals(CustomFilterOp.GREATER_OR_EQUAL))) {
					mOp = null;
				}
				
				// in and not in are only meant for lists
				if (mOp != null && !mType.equals(CustomFilterType.LIST)) {
					if (mOp.equals(CustomFilterOp.IN) || mOp.equals(CustomFilterOp.NOT_IN)) {
						mOp = null;
					}
				}
			}
		}
		
	}

	void put(String filterKey, String value) {
		mFilters.put(filterKey.toLowerCase(Locale.US), new CustomFilterObject(value));
	}

	/**
	 * The long is wrapped in a BigDecimal so that it compares with numbers parsed from JSON:
	 * put("Level", 5) is stored under "level" as NUMBER 5. A null filterKey throws
	 * NullPointerException in toLowerCase.
	 */
	void put(String filterKey, long value) {
		mFilters.put(filterKey.toLowerCase(Locale.US), new CustomFilterObject(new BigDecimal(value)));
	}
	
	void put(String filterKey, BigDecimal value) {
		mFilters.put(filterKey.toLowerCase(Locale.US), new CustomFilterObject(value));
	}

	void put(String filterKey, List<String> values) {
		mFilters.put(filterKey.toLowerCase(Locale.US), new CustomFilterObject(values));
	}

	/**
	 * Returns true when the notification has a null or empty filter list. Otherwise each filter
	 * must find a stored value and have a non-null op. For example, a filter "level" ge 3 against
	 * a stored 5 gives compareTo = 1, which is not below 0, so that filter passes.
	 */
	boolean displayNotification(af_Notification notif) {
		boolean log = af_NotificationsManager.isLoggingEnabled();
		List<CustomFilterObject> filters = notif.filters;
		if (filters != null && filters.size() > 0) {
			CustomFilterObject curFilter;
			CustomFilterOp op;
			String key;
			CustomFilterObject curUserVal;
			if (log) 
				Log.d(TAG, "Checking filters...");
			for (Iterator<CustomFilterObject> itr = filters.iterator(); itr.hasNext(); ) {
				curFilter = itr.next();
				op = curFilter.mOp;
				key = curFilter.getKey();
				if (log)
					Log.d(TAG, "Key: " + key);
				// A null or empty filter key is treated like a missing user value, and the
				// notification is rejected.
				curUserVal = (key != null && key.length() > 0) ? mFilters.get(key) : null;
				if (curUserVal == null || op == null) {
					if (log)
						Log.i(TAG, "No custom filter specified or operator is null");
					return false;
				}
				if (op.equals(CustomFilterOp.LESS_THAN)) {
					if (log) Log.d(TAG, "op: <");
					// Ordering ops compare numbers only, so a value put for this key as a string or
					// a list fails them.
					if (curUserVal.getType() != curFilter.getType() || curUserVal.getNumber().compareTo(curFilter.getNumber()) >= 0) {
						if (log)
							Log.d(TAG, "WRONG: " + curUserVal.getNumber() + " >= " + curFilter.getNumber());
						return false;
					}
				} else if (op.equals(CustomFilterOp.LESS_OR_EQUAL)) {
					if (log) Log.d(TAG, "op: <=");
					if (curUserVal.getType() != curFilter.getType() || curUserVal.getNumber().compareTo(curFilter.getNumber()) > 0) {
						if (log)
							Log.d(TAG, "WRONG: " + curUserVal.getNumber() + " > " + curFilter.getNumber());
						return false;
					}
				} else if (op.equals(CustomFilterOp.EQUAL)) {
					if (log) Log.d(TAG, "op: ==");
					// The user value's type decides the comparison: strings match ignoring case,
					// and anything else matches only a number of the same value.
					if (curUserVal.getType() == CustomFilterType.STRING) {
						// A number filter has no string, so equalsIgnoreCase(null) is false: a
						// string user value never equals a number filter.
						if (!curUserVal.getString().equalsIgnoreCase(curFilter.getString())) {
							if (log)
								Log.d(TAG, "WRONG: " + curUserVal.getString() + " != " + curFilter.getString());
							return false;
						}
					} else {
						if (curUserVal.getType() != curFilter.getType() || curUserVal.getNumber().compareTo(curFilter.getNumber()) != 0) {
							if (log)
								Log.d(TAG, "WRONG: " + curUserVal.getNumber() + " != " + curFilter.getNumber());
							return false;
						}
					}
				} else if (op.equals(CustomFilterOp.NOT_EQUAL)) {
					if (log) Log.d(TAG, "op: !=");
					if (curUserVal.getType() == CustomFilterType.STRING) {
						if (curUserVal.getString().equalsIgnoreCase(curFilter.getString())) {
							if (log)
								Log.d(TAG, "WRONG: " + curUserVal.getString() + " == " + curFilter.getString());
							return false;
						}
					} else {
						// When the types differ, NOT_EQUAL passes, for example when a list user
						// value meets a number filter.
						if (curUserVal.getType() == curFilter.getType() && curUserVal.getNumber().compareTo(curFilter.getNumber()) == 0) {
							if (log)
								Log.d(TAG, "WRONG: " + curUserVal.getNumber() + " == " + curFilter.getNumber());
							return false;
						}
					}
				} else if (op.equals(CustomFilterOp.GREATER_THAN)) {
					if (log) Log.d(TAG, "op: >");
					if (curUserVal.getType() != curFilter.getType() || curUserVal.getNumber().compareTo(curFilter.getNumber()) <= 0) {
						if (log)
							Log.d(TAG, "WRONG: " + curUserVal.getNumber() + " <= " + curFilter.getNumber());
						return false;
					}
				} else if (op.equals(CustomFilterOp.GREATER_OR_EQUAL)) {
					if (log) Log.d(TAG, "op: >=");
					if (curUserVal.getType() != curFilter.getType() || curUserVal.getNumber().compareTo(curFilter.getNumber()) < 0) {
						if (log)
							Log.d(TAG, "WRONG: " + curUserVal.getNumber() + " >= " + curFilter.getNumber());
						return false;
					}
				} else if (op.equals(CustomFilterOp.IN)) {
					if (log) Log.d(TAG, "op: in");
					// A string or number user value has a null list, so checkInOrNotIn returns
					// false: IN fails and NOT_IN passes.
					if (!checkInOrNotIn(curUserVal.getList(), curFilter.getList())) {
						if (log)
							Log.d(TAG, "WRONG: NOT IN");
						return false;
					}
				} else if (op.equals(CustomFilterOp.NOT_IN)) {
					if (log) Log.d(TAG, "op: !in");
					if (checkInOrNotIn(curUserVal.getList(), curFilter.getList())) {
						if (log)
							Log.d(TAG, "WRONG: IN");
						return false;
					}
				}
			}
		}
		return true;
	}

	/**
	 * Returns true when any element of curGroups equals any element of shouldBeIn, ignoring case.
	 * It returns false when either list is null or empty. For example, ["VIP","beta"] against
	 * ["vip"] gives true.
	 */
	boolean checkInOrNotIn(List<String> curGroups, List<String> shouldBeIn) {
		boolean in = false;
		if (curGroups != null && shouldBeIn != null) {
			for (String curGroup : curGroups) {
				for (String expectedGroup : shouldBeIn) {
					if (curGroup.equalsIgnoreCase(expectedGroup)) {
						in = true;
						break;
					}
				}
				// The inner break leaves only the inner loop, so this check ends the outer loop
				// after the first match.
				if (in)
					break;
			}
		}
		return in;
	}
	
	private static final String JSON_OP_KEY = "op";
	
 	/**
 	 * Builds one filter from each object in the "filters" array. The "op" key sets the operator
 	 * and any other key becomes the filter key and value. If there are several such keys, the last
 	 * one iterated wins. A missing array gives an empty list, an element that is not an object
 	 * is logged and skipped, and an object with no key besides "op" is skipped.
 	 */
 	public List<CustomFilterObject> getFiltersFromJSON(JSONObject jsonContainer) {
 		
 		List<CustomFilterObject> filters = new ArrayList<CustomFilterObject>();
 		
 		JSONArray jsonFilters = jsonContainer.optJSONArray("filters");
 		if (jsonFilters != null) {
 			int i = 0, len = jsonFilters.length();
 	 		JSONObject curJsonFilt;
 	 		Iterator<String> keys;
 	 		String key, op;
 	 		CustomFilterObject curFilterObj;
 	 		for (; i < len; i++) {
 	 			try {
 	 				// Both are reset for each element, so an element with no value key cannot
 	 				// reuse the filter or op from the previous element.
 	 				curFilterObj = null;
 	 				op = null;
					// Throws JSONException for an element that is not an object. The catch below
					// handles it, and the loop moves on to the next element.
					curJsonFilt = jsonFilters.getJSONObject(i);
					for (keys = curJsonFilt.keys(); keys.hasNext(); ) {
						key = keys.next();
						if (key.equalsIgnoreCase(JSON_OP_KEY)) {
							op = curJsonFilt.optString(key);
						} else {
							Object obj = curJsonFilt.get(key);
							if (obj instanceof JSONArray) {
								JSONArray jsonList = curJsonFilt.getJSONArray(key);
								List<String> list = new ArrayList<String>();
								for (int j = 0, jlen = jsonList.length(); j < jlen; j++) {
									list.add(jsonList.optString(j));
								}
								curFilterObj = new CustomFilterObject(list);
							} else if (!(obj instanceof Number)) {
								// A string and any other scalar (true, false, null) are read as text.
								curFilterObj = new CustomFilterObject(curJsonFilt.optString(key));
							} else {
								// Numbers are read through their text form.
								curFilterObj = new CustomFilterObject(new BigDecimal(curJsonFilt.optString(key)));
							}
							// lower case is important
							curFilterObj.setKey(key.toLowerCase(Locale.US));
						}
					}
					if (curFilterObj != null) {
						// setOp runs only after every key has been read, because "op" may come
						// before or after the value key in iteration order.
						curFilterObj.setOp(op);
						filters.add(curFilterObj);
					}
				} catch (JSONException e) {
					// Because the filter is added only after all its keys are read, an exception
					// thrown partway through drops the whole element.
					Log.e(TAG, "Error: ", e);
				}
 	 		}
 		}
 		
 		return filters;
 	}
	
}
