/*
 * Six independent checks of script services, each opening the s_svc app first. They cover the
 * locale table, a download from the test server into the app's data, document preview by file
 * path, email through a chooser, image loading from the app folder, and file loading from app and
 * data paths. Every test calls a service from Lua and reads the results back as globals, with Lua
 * numbers arriving as Double.
 */
package com.hp.eos.android.service;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.hp.eos.android.sandbox.GlobalSandbox;
import com.hp.marykay.Program;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Locale, download, document preview and email as a script calls them. */
@RunWith(com.hp.marykay.ProgramRunner.class)
public class ScriptServicesTest {

	@Test
	public void localeTableHoldsTheStringsOfTheDeviceLocale() throws Exception {
		Program p = Program.start().open("s_svc");
		p.lua("local loc = registryGetService('locale')\n"
				+ "greeting, formula, onlyEn = loc.greeting, loc.formula, type(loc.only_en) == 'string'");
		// The values come from the locale file that best matches the device locale. only_en must
		// not be a string, so the table holds keys from that one file only, not a merge of files.
		assertEquals("Howdy", p.global("greeting"));
		assertEquals("a=b", p.global("formula"));
		assertEquals("only the best file is read", Boolean.FALSE, p.global("onlyEn"));
	}

	@Test
	public void downloadFetchesAFileFromTheServerIntoTheAppsData() throws Exception {
		Program p = Program.start().open("s_svc");
		String url = GlobalSandbox.sandbox().get("$server") + "apps/Bootstrap.zip";
		// The status watcher keeps the path only when the status is complete. The progress watcher
		// keeps the latest value, which must end at 1.0.
		p.lua("local dl = registryGetService('download')\n"
				+ "complete = dl.StatusComplete\n"
				+ "task = dl:download('" + url + "', 'dl/bootstrap.zip')\n"
				+ "task:addStatusWatcher(function(t, status) if status == complete then donePath = t.path end end)\n"
				+ "task:addProgressWatcher(function(t, progress) lastProgress = progress end)");
		String path = (String) p.await("donePath");
		// The relative target dl/bootstrap.zip resolves under the app's data folder.
		assertEquals(new File(GlobalSandbox.sandbox().getAppSandbox("s_svc").getDataFile("dl"), "bootstrap.zip").getAbsolutePath(), path);
		assertEquals(1.0, p.global("lastProgress"));
		// get() with the same url must return the same task object, and that task keeps its
		// completed status afterward.
		p.lua("again = registryGetService('download'):get('" + url + "') == task\n"
				+ "status = task.status");
		assertEquals(Boolean.TRUE, p.global("again"));
		assertEquals(p.global("complete"), p.global("status"));
		assertTrue(new ZipFile(path).size() > 0);
	}

	@Test
	public void documentPreviewOpensAViewerForAFileAndToastsForNothing() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Program p = Program.start().open("s_svc");
		File doc = new File(GlobalSandbox.sandbox().getTempRoot(), "report.pdf");
		// Only this file exists on disk. The second preview appends .missing to the path and must
		// not start a viewer.
		FileUtils.writeStringToFile(doc, "%PDF-1.4");
		shadowOf(app).clearNextStartedActivities();
		p.lua("local dp = registryGetService('documentpreview')\n"
				+ "dp:preview('" + doc.getAbsolutePath() + "')\n"
				+ "dp:preview('" + doc.getAbsolutePath() + ".missing')");
		Intent view = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.fromFile(doc), view.getData());
		assertEquals("application/pdf", view.getType());
		// Only one activity is started; the missing file produces the toast instead.
		assertNull(shadowOf(app).getNextStartedActivity());
		assertEquals("Unknown uri for preview.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void emailOpensTheMailChooserWithTheMessage() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Program p = Program.start().open("s_svc");
		shadowOf(app).clearNextStartedActivities();
		p.lua("registryGetService('email'):send({recipients = {'a@example.com'}, ccrecipients = {'c@example.com'},\n"
				+ "  subject = 'Report', body = 'See attached', attachments = {{data = '/sdcard/report.png'}}})");
		Intent chooser = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the mail intent. With an attachment, the mail uses multiple-send, and
		// recipients, cc, subject and body map onto the standard extras.
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
		assertArrayEquals(new String[] {"a@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertArrayEquals(new String[] {"c@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_CC));
		assertEquals("Report", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("See attached", mail.getStringExtra(Intent.EXTRA_TEXT));
		ArrayList<Uri> streams = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		// An attachment's data path becomes a file URI in the stream list.
		assertEquals(Uri.parse("file:///sdcard/report.png"), streams.get(0));
	}

	@Test
	public void imageLoadsAPictureOfTheApp() throws Exception {
		Program p = Program.start().open("s_svc");
		File png = new File(GlobalSandbox.sandbox().getAppFolder("s_svc"), "pic.png");
		FileOutputStream out = new FileOutputStream(png);
		// The picture is 24 by 16 and written as PNG, so the width and height the service reports
		// can be checked against known sizes.
		Bitmap.createBitmap(24, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		p.lua("local img = registryGetService('image'):load('app://s_svc/pic.png')\n"
				+ "path, width, height = img.path, img.width, img.height");
		assertEquals(png.getAbsolutePath(), p.global("path"));
		assertEquals(24.0, p.global("width"));
		assertEquals(16.0, p.global("height"));
	}

	@Test
	public void fileLoadsTheBytesOfAnAppOrDataFile() throws Exception {
		Program p = Program.start().open("s_svc");
		FileUtils.writeStringToFile(GlobalSandbox.sandbox().getAppSandbox("s_svc").getDataFile("note.txt"), "kept data");
		p.lua("local file = registryGetService('file')\n"
				+ "local data = file:load('data://s_svc/note.txt')\n"
				+ "text, length = data:tostring(), data.length\n"
				+ "script = file:load('app://s_svc/index.lua'):tostring()\n"
				+ "missing = file:load('data://s_svc/none.txt') == nil");
		assertEquals("kept data", p.global("text"));
		// length counts bytes: "kept data" is 9 bytes long.
		assertEquals(9.0, p.global("length"));
		// The s_svc index.lua is expected to begin with the line "-- services".
		assertTrue(((String) p.global("script")).startsWith("-- services"));
		assertEquals(Boolean.TRUE, p.global("missing"));
	}
}
