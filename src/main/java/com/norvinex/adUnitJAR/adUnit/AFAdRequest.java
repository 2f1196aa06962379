/*
 * Carries the flat ad type a request asks for and its status stage; both setters return the
 * request, so a caller can build and stage it in one chain.
 */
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
	 * Never null: the matching code switches on it.
	 */
	private Ad.AFFlatAdType m_flatType = Ad.AFFlatAdType.AFFlatAdTypeInvalid;
	/**
	 * Starts at CREATED; setReqStatus accepts any stage in any order, since nothing here checks
	 * the sequence.
	 */
	private AFAdSDKRequestStatus m_reqStatus = AFAdSDKRequestStatus.CREATED;

	/**
	 * The context is not kept: the display uses the SDK's own context.
	 */
	public AFAdRequest(Context context) {
	}

	public Ad.AFFlatAdType getFlatType() {
		return m_flatType;
	}

	/**
	 * Passing null would break the non-null rule that the matching code depends on.
	 */
	public AFAdRequest setFlatType(Ad.AFFlatAdType flatType) {
		m_flatType = flatType;
		return this;
	}

	public AFAdRequest setReqStatus(AFAdSDKRequestStatus reqStatus) {
		m_reqStatus = reqStatus;
		return this;
	}
}
