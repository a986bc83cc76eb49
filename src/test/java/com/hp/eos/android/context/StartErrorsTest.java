/*
 * Checks two ways the app's start fails. With no active network, launching runs until a dialog
 * shows the no-network text, and no page is ever created. The second test sends the skins request
 * directly while the stub server answers with a chosen refusal body. It then checks which
 * localized message each body becomes. The refusal body lives on a static server field, so the
 * test always resets it before leaving.
 */
package com.hp.eos.android.context;

import android.content.Context;
import android.net.ConnectivityManager;

import com.hp.eos.android.data.EOSMap;
import com.hp.eos.android.exception.InitializeException;
import com.hp.eos.android.sandbox.GlobalSandbox;
import com.hp.marykay.Program;
import com.hp.marykay.ProgramRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The start ends in an error dialog without a network; the server's refusals become messages. */
@RunWith(ProgramRunner.class)
public class StartErrorsTest {

	@Test
	public void noNetworkEndsInTheErrorDialog() throws Exception {
		Program.serve();
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the connectivity manager report no connection at all.
		shadowOf(cm).setActiveNetworkInfo(null);
		Program p = new Program().launch(true);
		p.runUntil(new Program.Condition() {
			public boolean holds(Program p) {
				return Program.dialogText() != null && Program.dialogText().contains("Available data network not found.");
			}
		}, 30000);
		// The start stopped at the dialog, so no page exists.
		assertNull(p.page());
	}

	/** the message the start would show for each 403 answer of the skins request */
	@Test
	public void refusalCodesMapToMessages() throws Exception {
		Program.start();
		// The same URL and device info the start would send, taken from the global sandbox.
		String url = RuntimeContext.getCalculateApiUrl(GlobalSandbox.sandbox());
		EOSMap info = GlobalSandbox.sandbox().getMap("$deviceInfo");
		// Each row pairs a refusal body with its expected message. A 1-2 code that also carries an
		// updateUrl gets a message naming that URL. The codes 3-1, 3-2 and 3-3 share one message.
		// An unknown code, an empty object and a body that is not JSON all fall back to the
		// unknown message.
		String[][] cases = {
				{"{\"code\":\"1-2\"}", RuntimeContext.getString("boot_error_refusal_invalid_app")},
				{"{\"code\":\"1-2\",\"updateUrl\":\"http://127.0.0.1/new.apk\"}",
						RuntimeContext.getString("boot_error_invalid_updateapp", new String[] {"http://127.0.0.1/new.apk"})},
				{"{\"code\":\"2-1\"}", RuntimeContext.getString("boot_error_refusal_phone_disabled")},
				{"{\"code\":\"2-2\"}", RuntimeContext.getString("boot_error_refusal_phone_session_timeout")},
				{"{\"code\":\"3-1\"}", RuntimeContext.getString("boot_error_refusal_unknow_user")},
				{"{\"code\":\"3-2\"}", RuntimeContext.getString("boot_error_refusal_unknow_user")},
				{"{\"code\":\"3-3\"}", RuntimeContext.getString("boot_error_refusal_unknow_user")},
				{"{\"code\":\"4-1\"}", RuntimeContext.getString("boot_error_refusal_unknow")},
				{"{}", RuntimeContext.getString("boot_error_refusal_unknow")},
				{"refused", RuntimeContext.getString("boot_error_refusal_unknow")}};
		// Both lists are filled first and compared once, so a failure shows every case side by
		// side instead of stopping at the first mismatch.
		List<String> expected = new ArrayList<String>();
		List<String> shown = new ArrayList<String>();
		try {
			for (String[] c : cases) {
				Program.server.refusal = c[0];
				expected.add(c[0] + " -> " + c[1]);
				try {
					RuntimeContext.calculateSkins(url, info, "{}");
					// A request that is not refused is recorded as text too, so it shows up in the
					// comparison rather than being skipped.
					shown.add(c[0] + " -> (no refusal)");
				} catch (InitializeException e) {
					shown.add(c[0] + " -> " + e.getLocalizedMessage());
				}
			}
		} finally {
			// Runs even if a call throws something other than InitializeException, so the static
			// refusal cannot leak into later tests.
			Program.server.refusal = null;
		}
		assertEquals(expected, shown);
	}
}
