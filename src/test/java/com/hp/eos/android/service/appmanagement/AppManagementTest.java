/*
 * Takes one remote app through its life from the f_apps page. The test serves a package, installs
 * it, checks its version in the sandbox and in the system database, and opens and leaves its page.
 * It then serves a 2.0 copy and upgrades. Listing, path lookup and removal follow, including
 * refusals for a required app and for a package the server does not have. Last come an install
 * from a downloaded file, discovery of a copied folder by scan, and a reset from Bootstrap that
 * leaves only Bootstrap and framework.
 */
package com.hp.eos.android.service.appmanagement;

import com.hp.eos.android.context.RuntimeContext;
import com.hp.eos.android.database.SystemDatabase;
import com.hp.eos.android.sandbox.GlobalSandbox;
import com.hp.marykay.Program;
import com.hp.marykay.ProgramRunner;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.File;
import java.util.Arrays;
import java.util.TreeSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** A page installs, upgrades, lists, removes and rescans apps; reset keeps only the required ones. */
@RunWith(ProgramRunner.class)
public class AppManagementTest {

	/**
	 * The folder served as the remote app. Its manifest carries version 1.0.
	 */
	private static final File SERVED = new File("src/test/served/f_remote");

	@Test
	public void installUpgradeListRemoveScanAndReset() throws Exception {
		Program p = Program.start().open("f_apps");
		Program.serve(SERVED);
		GlobalSandbox sandbox = GlobalSandbox.sandbox();
		SystemDatabase db = RuntimeContext.getSystemDatabase();
		String pkg = sandbox.get("$server") + "apps/f_remote.zip";

		// from the server: installed, onInstalled run, its page opens
		p.lua("sandbox:call('install', {'" + pkg + "', ''}, function(ok) installed = ok end)");
		// The install call passed the package url and no previous version. The database row
		// written under "installed" must match the new version.
		assertEquals(true, p.await("installed"));
		assertEquals("1.0", sandbox.getAppSandbox("f_remote").getAppVersion());
		assertEquals("1.0", db.loadString("installed", "f_remote"));
		p.lua("helper:pushApp({appId = 'f_remote'})");
		p.awaitFront("f_remote/index");
		assertTrue(Program.tree(p.page().getView()).contains("\"remote\""));
		p.lua("helper:popApp({})");
		p.awaitFront("f_apps/index");

		// the server now has 2.0: the upgrade runs onPatched with the version it replaced
		File v2 = new File("target/f_apps_v2/f_remote");
		// The copy is made in its own folder, which is cleared first so files from an earlier run
		// cannot end up in the served 2.0 tree.
		FileUtils.deleteQuietly(v2.getParentFile());
		FileUtils.copyDirectory(SERVED, v2);
		File manifest = new File(v2, "manifest");
		// Only the quoted 1.0 in the manifest is rewritten. That change alone makes the served
		// package version 2.0.
		FileUtils.writeStringToFile(manifest, FileUtils.readFileToString(manifest).replace("\"1.0\"", "\"2.0\""));
		Program.serve(v2);
		p.lua("sandbox:call('install', {'" + pkg + "', '1.0'}, function(ok) upgraded = ok end)");
		assertEquals(true, p.await("upgraded"));
		assertEquals("2.0", sandbox.getAppSandbox("f_remote").getAppVersion());
		// The upgrade passed 1.0 as the replaced version, and onPatched stored the old and new
		// versions as "1.0 to 2.0".
		assertEquals("1.0 to 2.0", db.loadString("patched", "f_remote"));

		p.lua("local list = apps:list('tools')\n"
				+ "listed = #list .. ' ' .. list[1].appId\n"
				+ "path = apps:pathForApp('f_remote')\n"
				+ "removed = apps:remove('f_remote')\n"
				+ "required = apps:remove('Bootstrap')\n"
				+ "missing = apps:installApp('" + sandbox.get("$server") + "apps/f_none.zip', 'f_none', '')");
		// list('tools') finds exactly one app, f_remote.
		assertEquals("1 f_remote", p.global("listed"));
		assertEquals(sandbox.getAppFolder("f_remote").getAbsolutePath(), p.global("path"));
		assertEquals(true, p.global("removed"));
		assertFalse(sandbox.getAppFolder("f_remote").exists());
		assertNull(sandbox.getAppSandbox("f_remote"));
		// Removing Bootstrap is refused and its sandbox stays. Installing a package the server
		// does not have returns false and leaves no folder behind.
		assertEquals(false, p.global("required"));
		assertNotNull(sandbox.getAppSandbox("Bootstrap"));
		assertEquals(false, p.global("missing"));
		assertFalse(sandbox.getAppFolder("f_none").exists());

		// from a file the page downloaded into its data folder
		p.lua("helper:download('" + pkg + "', 'remote.zip')\n"
				+ "sandbox:call('installFile', {sandbox.dataPath .. '/remote.zip'}, function(ok) fromFile = ok end)");
		assertEquals(true, p.await("fromFile"));
		assertEquals("2.0", sandbox.getAppSandbox("f_remote").getAppVersion());
		// The downloaded zip is the 2.0 package still being served, so installing it from the file
		// gives 2.0 again.
		assertEquals("2.0", db.loadString("installed", "f_remote"));

		// a folder put into the apps folder is found by a scan
		FileUtils.copyDirectory(new File(Program.TEST_APPS, "f_nav2"), sandbox.getAppFolder("f_nav2"));
		// scanApps must register f_nav2, whose folder was copied into the apps root without any
		// install call.
		p.lua("helper:scanApps()");
		assertNotNull(sandbox.getAppSandbox("f_nav2"));

		// reset, from the Bootstrap page: only the required apps stay
		p.lua("helper:popApp({})");
		// The reset runs from the Bootstrap page, reached by popping f_apps.
		p.awaitFront("Bootstrap/index");
		p.lua("helper:reset(false)");
		// After reset(false), the apps root lists only Bootstrap and framework. TreeSets make the
		// check independent of listing order.
		assertEquals(new TreeSet<String>(Arrays.asList("Bootstrap", "framework")),
				new TreeSet<String>(Arrays.asList(sandbox.getAppsRoot().list())));
		assertNull(sandbox.getAppSandbox("f_apps"));
		assertNotNull(sandbox.getAppSandbox("Bootstrap"));
	}
}
