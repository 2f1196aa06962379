/*
 * Checks AFMedNetwork.networksFromJsonArray on hand-written arrays. parsed flattens each network
 * into one string of name, class, id and parameters, so a whole result compares as a list. Entries
 * keep their array order, and ids may be numbers or numeric strings. Parameter values come back as
 * strings. A malformed entry either drops out alone or stops the parse, keeping the entries
 * already read.
 */
package com.norvinex.adUnitJAR.mediation;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** How a placement's "networks" array becomes the list of networks the mediators try, in order. */
@RunWith(RobolectricTestRunner.class)
public class AFMedNetworkTest {

	private static List<String> parsed(String networksJson) throws Exception {
		List<String> out = new ArrayList<>();
		// Parameters print through their map's toString, so the expected text is built from a map
		// too.
		for (AFMedNetwork network : AFMedNetwork.networksFromJsonArray(new JSONArray(networksJson)))
			out.add(network.getName() + " " + network.getClassName() + " " + network.getNetworkid() + " " + network.getParameters());
		return out;
	}

	@Test
	public void entriesKeepTheirOrderWithNumericOrStringIdsAndParametersAsStrings() throws Exception {
		Map<String, String> parameters = new HashMap<>();
		parameters.put("type", "sushi");
		// 2.5 is written as a JSON number but expected as the string "2.5".
		parameters.put("floor", "2.5");

		List<String> networks = parsed("[{\"name\":\"A\",\"class\":\"x.A\",\"id\":3,\"parameters\":{\"type\":\"sushi\",\"floor\":2.5}},"
				+ "{\"name\":\"B\",\"class\":\"x.B\",\"id\":\"12\",\"parameters\":{}}]");

		assertEquals(List.of("A x.A 3 " + parameters, "B x.B 12 {}"), networks);
	}

	@Test
	public void aBadIdSkipsItsEntryWhileAMissingKeyOrArrayParametersEndTheList() throws Exception {
		String a = "{\"name\":\"A\",\"class\":\"x.A\",\"id\":1,\"parameters\":{}}";
		String c = "{\"name\":\"C\",\"class\":\"x.C\",\"id\":3,\"parameters\":{}}";

		assertEquals(List.of("A x.A 1 {}", "C x.C 3 {}"),
				parsed("[" + a + ",{\"name\":\"B\",\"class\":\"x.B\",\"id\":\"2b\",\"parameters\":{}}," + c + "]"));
		// Without "class", parsing stops at B, so C is lost.
		assertEquals(List.of("A x.A 1 {}"), parsed("[" + a + ",{\"name\":\"B\",\"id\":2,\"parameters\":{}}," + c + "]"));
		// An array in place of the parameters object also stops parsing at B.
		assertEquals(List.of("A x.A 1 {}"), parsed("[" + a + ",{\"name\":\"B\",\"class\":\"x.B\",\"id\":2,\"parameters\":[]}," + c + "]"));
	}
}
