package com.norvinex.adUnitJAR.adUnit;

import android.content.Context;

/**
 * A request for an ad of one flat type, with the stage it has reached. Setters return the request
 * so that they can be chained.
 */
public class AFAdRequest {

	/**
	 * CREATED, then QUEUED while the SDK is not initialised, DEQUEUED when it is taken up, TREATED
	 * once matched.
	 */
	public enum AFAdSDKRequestStatus {
		CREATED,
		QUEUED,
		DEQUEUED,
		TREATED
	}

	/**
	 * The context the request was made with. The display uses the SDK's own context.
	 */
	private Context m_context;
	/**
	 * Never null: the matching code switches on it.
	 */
	private Ad.AFFlatAdType m_flatType = Ad.AFFlatAdType.AFFlatAdTypeInvalid;
	private AFAdSDKRequestStatus m_reqStatus = AFAdSDKRequestStatus.CREATED;

	public AFAdRequest(Context context) {
		m_context = context;
	}

	public Ad.AFFlatAdType getFlatType() {
		return m_flatType;
	}

	public AFAdRequest setFlatType(Ad.AFFlatAdType flatType) {
		m_flatType = flatType;
		return this;
	}

	public AFAdRequest setReqStatus(AFAdSDKRequestStatus reqStatus) {
		m_reqStatus = reqStatus;
		return this;
	}
}
