/*
 * Base for per-format capping values; getDaily returns zero when the JSON omits "daily", and
 * getFlatType returns null unless a subclass constructor set it.
 */
package com.norvinex.adUnitJAR.adUnit.adFormats;

import com.norvinex.adUnitJAR.adUnit.Ad;

/**
 * Capping of an ad format, mapped by Gson from capping.adformats.{format}. Subclasses set the
 * flat type they stand for; Gson builds plain AdFormat values, whose flat type stays unset.
 */
public class AdFormat {

	protected Ad.AFFlatAdType flatType;

	/**
	 * Daily view cap (JSON "daily").
	 */
	int daily;

	public Ad.AFFlatAdType getFlatType() {
		return flatType;
	}

	public int getDaily() {
		return daily;
	}
}
