/*
 * Plays two polls and shows the wall after each. The first uses the example notifications reply
 * with its dictionaryLang key removed, and the Close and Mark all read labels must be English. The
 * second lets the unaltered example reply through, and the same labels must then be French.
 */
package com.norvinex.appbooster.jar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.norvinex.appbooster.jar.xml.af_xml_notificationswall;

/** The wall's words are built-in until a poll says the dictionary changed, then the server's. */
@RunWith(RobolectricTestRunner.class)
public class LangTest {

	@Rule
	public final Harness h = new Harness();

	@Test
	public void wallWordsComeFromTheServerDictionaryOnceAPollAsksForIt() throws Exception {
		JSONObject reply = new JSONObject(new String(Files.readAllBytes(Paths.get("example/data" + Harness.NOTIFICATIONS)), "UTF-8"));
		// Only this key is dropped and the rest of the example reply stays, so the two showings
		// differ by the language alone.
		reply.remove("dictionaryLang");
		h.server.answer(Harness.NOTIFICATIONS, reply.toString());
		Activity activity = h.launchAndPoll();
		af_NotificationsManager.getInstance().show(activity, false);
		af_xml_notificationswall layout = Harness.wallLayout();
		assertEquals("Close", layout.tv_close.getText().toString());
		assertEquals("Mark all read", layout.tv_clear.getText().toString());
		af_NotificationsManager.getInstance().hide();

		h.server.clearAnswers(); // the example's reply names "fr"
		h.poll();
		// equals is exact, so the dictionary request must carry just the language and the
		// APPBOOSTER set, in this order.
		assertTrue(h.await(Harness.DICTIONARY, "").body.equals("lang=fr&sets=APPBOOSTER"));
		af_NotificationsManager.getInstance().show(activity, false);
		layout = Harness.wallLayout();
		assertEquals("Fermer", layout.tv_close.getText().toString());
		assertEquals("Tout lu", layout.tv_clear.getText().toString());
	}
}
