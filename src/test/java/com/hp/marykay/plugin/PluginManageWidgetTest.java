/*
 * Builds a plugin package in the cache folder whose asset plugin_res.zip holds the app m_skin, and
 * registers it on the device. It then opens the m_plugins app, checks that the list shows that one
 * package with its label and status, taps the row and confirms the dialog. Last, it waits for the
 * status to change and checks that m_skin/manifest.json exists under the apps root.
 */
package com.hp.marykay.plugin;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.widget.ListView;

import com.hp.marykay.AppLayer;
import com.hp.marykay.Program;
import com.hp.marykay.ProgramRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import com.hp.eos.android.sandbox.GlobalSandbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** bundlemanager: the plugin packages of the device and their install state. */
@RunWith(ProgramRunner.class)
public class PluginManageWidgetTest {

	/** the plugin package: its asset plugin_res.zip holds the app m_skin in the apps.zip layout */
	static java.io.File apk() throws Exception {
		// The inner zip is built in memory because the outer package stores it as the bytes of a
		// single entry.
		java.io.ByteArrayOutputStream res = new java.io.ByteArrayOutputStream();
		java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(res);
		// Each pair is an entry name and its text, written as UTF-8.
		String[][] entries = { { "apps.list", "{\"m_skin\": \"1.0\"}" }, { "m_skin/default.manifest", "manifest.json\tmanifest\n" },
				{ "m_skin/manifest", "{\"appId\": \"m_skin\", \"version\": \"1.0\", \"index\": \"index\"}" } };
		for (String[] e : entries) {
			zip.putNextEntry(new java.util.zip.ZipEntry(e[0]));
			zip.write(e[1].getBytes("UTF-8"));
			zip.closeEntry();
		}
		zip.close();
		// The outer zip is written as a real file so that sourceDir can point at its path.
		java.io.File apk = new java.io.File(RuntimeEnvironment.getApplication().getCacheDir(), "skins.apk");
		zip = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(apk));
		zip.putNextEntry(new java.util.zip.ZipEntry("assets/plugin_res.zip"));
		zip.write(res.toByteArray());
		zip.closeEntry();
		zip.close();
		return apk;
	}

	@Test
	public void bundleManagerListsThePluginPackagesAndAsksBeforeInstalling() throws Exception {
		// the app server knows the plugin's app, so it names a skin for it
		java.io.File served = new java.io.File(RuntimeEnvironment.getApplication().getCacheDir(), "m_skin");
		// serve copies this folder into the served apps under its folder name, m_skin.
		org.apache.commons.io.FileUtils.write(new java.io.File(served, "default.manifest"), "manifest.json\tmanifest\n");
		Program.serve(served);
		// Program.start is not used here because it calls serve() with no folders, which deletes
		// the served apps and copies back only apps/, so m_skin would be lost.
		Program p = new Program().launch(true).waitForPage();
		// the device: a plugin package with the user id that this app's manifest declares
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		PackageInfo plugin = new PackageInfo();
		plugin.packageName = "com.hp.marykay.skins";
		plugin.sharedUserId = "com.hp.eos";
		plugin.applicationInfo = new ApplicationInfo();
		plugin.applicationInfo.packageName = plugin.packageName;
		plugin.applicationInfo.nonLocalizedLabel = "Skins";
		// Both source paths point at the built file, so reading the package from either one finds
		// the asset.
		plugin.applicationInfo.sourceDir = plugin.applicationInfo.publicSourceDir = apk().getAbsolutePath();
		pm.installPackage(plugin);
		p.open("m_plugins");
		final ListView list = AppLayer.find(AppLayer.widget(p, "plugins").innerView(), ListView.class).get(0);
		assertEquals(1, list.getAdapter().getCount());
		AppLayer.text(list, "Skins");
		AppLayer.text(list, "未安装");
		list.getChildAt(0).performClick();
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("是否确认安装？", shadowOf(ask).getMessage().toString());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The install does not finish within the click, so the main looper runs until the second
		// shown text view of the list, in drawing order, no longer shows the first status.
		p.runUntil(new Program.Condition() {
			public boolean holds(Program p) {
				return !AppLayer.find(list, android.widget.TextView.class).get(1).getText().toString().equals("未安装");
			}
		}, 20000);
		AppLayer.text(list, "已安装");
		assertTrue(new java.io.File(GlobalSandbox.sandbox().getAppsRoot(), "m_skin/manifest.json").isFile());
	}
}
