/*
 * Ad format subclass whose constructor tags itself with the native flat ad type through the
 * inherited flatType field.
 */
package com.norvinex.adUnitJAR.adUnit.adFormats;

import com.norvinex.adUnitJAR.adUnit.Ad;

public class Native extends AdFormat {

	public Native() {
		
		flatType = Ad.AFFlatAdType.AFFlatAdTypeNative;
	}

}
