/*
 * Parses one ad unit JSON with AdUnit.parseFromJSon and checks the TTL, ads, capping maps and the
 * ad selections built from them, then sends one ad through a Parcel and back. The JSON is built
 * from the ad helper, so the three ads differ only in uid, app id and formats. appIds turns a
 * queue of ads into app ids, so each selection can be compared as a plain list. Robolectric
 * supplies the real Parcel.
 */
package com.norvinex.adUnitJAR.adUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.norvinex.adUnitJAR.adUnit.Ad.AFFlatAdType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Queue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** An ad unit JSON as the server sends it (PHP empty arrays included), mapped to the ad unit's rules. */
@RunWith(RobolectricTestRunner.class)
public class AdUnitParsingTest {

	/**
	 * Three ads: app 7 is modal and native, app 8 has the two ssm formats, and app 100020181 is
	 * modal and ssm_ge. Apps 7 and 100020181 are the two listed under capping.
	 */
	private static final String JSON = "{\"ttl\":600,\"client\":[],\"capping\":{"
			+ "\"adformats\":{\"modal\":{\"daily\":4},\"ssm_gm\":{\"daily\":10}},"
			+ "\"apps\":{\"7\":{\"daily\":2},\"100020181\":{\"daily\":1}},\"campaigns\":[]},\"ads\":["
			+ ad(70, 7, "\"modal\",\"native\"") + "," + ad(80, 8, "\"ssm_gm\",\"ssm_c\"") + ","
			+ ad(90, 100020181, "\"modal\",\"ssm_ge\"") + "]}";

	/**
	 * Every ad has price 0 as a JSON number, which the test expects back as the string "0".
	 */
	private static String ad(long uid, long appId, String formats) {
		return "{\"uid\":" + uid + ",\"supportedformats\":[" + formats + "],\"app\":{\"id\":" + appId
				+ ",\"title\":\"App " + appId + "\",\"price\":0,\"iconURL\":\"http://x/i.png\",\"screenShotURLs\":[\"http://x/s.png\"]}}";
	}

	/**
	 * Iteration follows the queue's order, so the assertions check the order of each selection as
	 * well as its contents.
	 */
	private static List<Long> appIds(Queue<Ad> ads) {
		List<Long> ids = new ArrayList<>();
		for (Ad ad : ads) {
			ids.add(ad.getApp().getId());
		}
		return ids;
	}

	@Test
	public void theAdUnitJsonMapsToAdsAndCapping() {
		AdUnit adUnit = AdUnit.parseFromJSon(JSON);

		assertEquals(600, adUnit.getTtl());
		assertEquals(3, adUnit.getAds().size());
		assertEquals("0", adUnit.getAds().get(0).getApp().getPrice());
		assertEquals(4, adUnit.getCapping().getAdFormats().get("modal").getDaily());
		// The app capping is looked up with the int 7, although the JSON key is the string "7".
		assertEquals(2, adUnit.getCapping().getApps().get(7).getDaily());
		assertTrue(adUnit.getCapping().getCampaigns().isEmpty());
		assertTrue(adUnit.getAds().get(0).isAdFormatOfType(AFFlatAdType.AFFlatAdTypeNative));

		// app 100020181 is never a modal or in-stream ad
		assertEquals(Arrays.asList(7L), appIds(adUnit.getModalAds()));
		// App 8 is the only in-stream ad, since it is the only one with the ssm formats.
		assertEquals(Arrays.asList(8L), appIds(adUnit.getInStreamAds()));
		// modal requests match the ads of the apps listed in capping, whatever their formats
		AFAdRequest sushi = new AFAdRequest(null).setFlatType(AFFlatAdType.AFFlatAdTypeSushi);
		// The sushi request returns apps 7 and 100020181 in ad order and leaves out app 8, the
		// in-stream one.
		assertEquals(Arrays.asList(7L, 100020181L), appIds(adUnit.findMatchingAds(sushi)));
		// A type that no ad serves gives null, not an empty queue.
		assertNull(adUnit.findMatchingAds(new AFAdRequest(null).setFlatType(AFFlatAdType.AFFlatAdTypeUraMaki)));

		// an ad passed in a parcel comes back whole
		Parcel parcel = Parcel.obtain();
		adUnit.getAds().get(1).writeToParcel(parcel, 0);
		// Reading starts where the position points, so the parcel is rewound to the start after
		// writing, before createFromParcel.
		parcel.setDataPosition(0);
		Ad copy = Ad.CREATOR.createFromParcel(parcel);
		assertTrue(copy.isAdFormatOfType(AFFlatAdType.AFFlatAdTypeSashimi_gm));
		assertEquals(8L, copy.getApp().getId());
	}
}
