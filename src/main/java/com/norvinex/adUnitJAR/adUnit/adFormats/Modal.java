/*
 * Gson calls the no-argument constructor, so each parsed app capping already carries the Sushi
 * flat type.
 */
package com.norvinex.adUnitJAR.adUnit.adFormats;

import com.norvinex.adUnitJAR.adUnit.Ad;

/**
 * Capping of one app's modal ads, mapped by Gson from capping.apps.{appId}.
 */
public class Modal extends AdFormat {

	public Modal() {
		
		// Sets the flat type that Capping matches modal requests against.
		flatType = Ad.AFFlatAdType.AFFlatAdTypeSushi;
	}

}
