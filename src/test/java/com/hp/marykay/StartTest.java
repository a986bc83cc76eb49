/*
 * Tests the program's boot. The first start installs the built-in apps under the global sandbox's
 * apps root, records the release page and shows the Bootstrap page with no dialog left. A second
 * start leaves the installed files alone. A denied phone permission finishes the activity. A
 * missing app.properties, or an app server that refuses the app, ends in the boot error dialog.
 * ProgramRunner gives each test its own sandbox, so every test here starts the program afresh.
 */
package com.hp.marykay;

import android.content.res.AssetManager;

import com.hp.eos.android.context.RuntimeContext;
import com.hp.eos.android.sandbox.GlobalSandbox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The program starts, installs its built-in apps and shows the Bootstrap page. */
@RunWith(ProgramRunner.class)
public class StartTest {

	@Test
	public void firstStartInstallsAppsAndShowsBootstrap() throws Exception {
		Program p = Program.start();
		// tree() renders the widget tree as text, and the page's title shows in it within quotes.
		assertTrue(Program.tree(p.page().getView()).contains("\"Bootstrap\""));
		// A null dialog text means no dialog is in front, so the busy dialog of the install has
		// been dismissed.
		assertNull("busy dialog gone", Program.dialogText());
		File apps = GlobalSandbox.sandbox().getAppsRoot();
		assertTrue(new File(apps, "Bootstrap/manifest.json").isFile());
		assertTrue(new File(apps, "framework/lua/initialize_default.lua").isFile());
		assertNotNull(GlobalSandbox.sandbox().get("release_page"));
	}

	@Test
	public void secondStartSkipsInstall() throws Exception {
		Program first = Program.start();
		File manifest = new File(GlobalSandbox.sandbox().getAppsRoot(), "Bootstrap/manifest.json");
		// The manifest gets a timestamp an install would not produce. If the second start copied
		// the apps again, the rewritten file would carry a new modified time and the final
		// assertion would fail.
		manifest.setLastModified(1000);
		// The first activity is taken down the way leaving the app would, so the second launch is
		// a fresh activity over the same installed files.
		first.controller.pause().stop().destroy();
		new Program().launch(true).waitForPage();
		assertEquals(1000, manifest.lastModified());
	}

	@Test
	public void deniedPhonePermissionFinishesTheActivity() throws Exception {
		Program.serve();
		// launch(false) is the case the assertion shows as the denied phone permission, and the
		// boot answers it by finishing the activity.
		Program p = new Program().launch(false);
		assertTrue(p.activity.isFinishing());
	}

	/** the launcher activity with an asset folder that holds no app.properties */
	public static class WithoutProperties extends MaryKayActivity {
		@Override
		public AssetManager getAssets() {
			try {
				// The new AssetManager has no asset paths, so the boot's lookup of app.properties
				// finds nothing. A reflection failure becomes an AssertionError so it fails the
				// test plainly.
				return AssetManager.class.newInstance();
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		}
	}

	@Test
	public void missingPropertiesEndInTheErrorDialog() throws Exception {
		Robolectric.buildActivity(WithoutProperties.class).setup();
		// Runs the work the boot posted to the main looper, so that the error dialog is up before
		// its text is read.
		Program.idle();
		assertTrue(Program.dialogText().startsWith(RuntimeContext.getString("boot_error_property_notfound")));
	}

	@Test
	public void serverRefusalEndsInTheErrorDialog() throws Exception {
		Program.serve();
		// The server is told a different app name, so it refuses the boot request for this app.
		Program.server.appName = "another";
		try {
			final Program p = new Program().launch(true);
			// runUntil keeps the program running until the condition holds, for at most 30000 ms.
			// The condition checks for null first because no dialog may be up yet.
			p.runUntil(new Program.Condition() {
				public boolean holds(Program p) {
					return Program.dialogText() != null && Program.dialogText().startsWith(RuntimeContext.getString("boot_error_refusal_unknow_app"));
				}
			}, 30000);
		} finally {
			// The server lives outside the per-test sandboxes and serves every test, so its app
			// name is put back even when the wait fails.
			Program.server.appName = "mobility";
		}
	}
}
