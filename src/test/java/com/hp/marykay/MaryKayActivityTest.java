/*
 * Starts the program once and checks what the app's start set up: its busy dialog, holding the GIF
 * view, and its progress dialog were shown but are hidden once the first page is in front; each
 * listed widget and service name resolves to a class of the app's own package; two native activity
 * names map to their activity classes. It then installs a recording default handler, initialises
 * CrashException on top of it, lets a thread die and expects exactly one crash log naming the
 * exception.
 */
package com.hp.marykay;

import android.app.Dialog;
import android.os.Environment;

import com.hp.eos.android.conf.SystemConfig;

import org.apache.commons.io.FileUtils;

import java.io.File;

import com.ant.liao.GifView;
import com.hp.eos.android.model.data.ModelDataFactory;
import com.hp.eos.android.service.ESRegistry;
import com.hp.eos.android.service.NativeActivityService;
import com.hp.eos.android.service.NativeActivityServiceImpl;
import com.hp.eos.android.utils.WidgetFactory;
import com.hp.marykay.dialog.MarykayBusyDialog;
import com.hp.marykay.dialog.MarykayProgressDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The app's own busy and progress dialogs at start, and its crash log; its types registered at start. */
@RunWith(ProgramRunner.class)
public class MaryKayActivityTest {

	@Test
	public void startShowsTheAppsDialogsRegistersItsTypesAndLogsCrashes() throws Exception {
		Program p = Program.start();
		MarykayBusyDialog busy = null;
		MarykayProgressDialog progress = null;
		// getShownDialogs lists every dialog shown so far, so both are found even though they are
		// closed by now.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof MarykayBusyDialog) {
				busy = (MarykayBusyDialog) d;
			} else if (d instanceof MarykayProgressDialog) {
				progress = (MarykayProgressDialog) d;
			}
		}
		assertNotNull("busy dialog", busy);
		assertNotNull("the animated GIF", ((GifView) busy.findViewById(R.id.gifview)));
		assertFalse(busy.isShowing());
		assertNotNull("progress dialog", progress);
		assertFalse(progress.isShowing());

		// what registerWidgets and registerGlobalServices registered
		String[] widgets = { "contestprogress", "contestprogresssmall", "scoreview", "advertisement", "videolist", "channel.management",
				"bundlemanager", "contact", "moveup", "circleimage", "chartview", "linedatepicker", "linetimepicker", "gestureView", "gridtable",
				"scenecamera" };
		for (String qName : widgets) {
			// Each qName is wrapped in a one-entry map, parsed into model data and built by
			// WidgetFactory; the model class must come from the app's package, not the
			// framework's.
			assertTrue(qName, WidgetFactory.createModel(ModelDataFactory.parse(Collections.singletonMap("qName", qName))).getClass().getName().startsWith("com.hp.marykay."));
		}
		for (String service : new String[] { "omniture", "beautycontest", "ipay88", "genericdownload" }) {
			assertTrue(service, ESRegistry.getInstance().getService(service).getClass().getName().startsWith("com.hp.marykay."));
		}
		NativeActivityServiceImpl activities = (NativeActivityServiceImpl) NativeActivityService.nativeActivityService;
		assertEquals(com.hp.marykay.channel.widget.VideoPlayerActivity.class, activities.classByName("mediaplayer"));
		assertEquals(PhotoActivity.class, activities.classByName("circleimage"));

		// a thread dies: the crash log is written before the device's own handler ends the process
		final Throwable[] ended = new Throwable[1];
		// Plays the device's handler: it records the throwable instead of ending the process.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			public void uncaughtException(Thread t, Throwable e) {
				ended[0] = e;
			}
		});
		// as MaryKayApplication.onCreate does on a device, where that handler is there before the app
		CrashException.getInstance().init(p.activity.getApplicationContext());
		Thread dying = new Thread(new Runnable() {
			public void run() {
				throw new IllegalStateException("crash on the main thread");
			}
		});
		dying.start();
		// join waits until the uncaught exception has been handled, since that happens on the
		// dying thread before it ends.
		dying.join();
		// The recorded message proves the exception still reached the earlier handler.
		assertEquals("crash on the main thread", ended[0].getMessage());
		// on external storage, or in the app's files when there is none
		File storage = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ? Environment.getExternalStorageDirectory() : p.activity.getFilesDir();
		File[] written = new File(storage, SystemConfig.CURRENT.getStorageHome() + "/logs").listFiles();
		// Exactly one log file is expected from the single crash.
		assertEquals(1, written.length);
		assertTrue(FileUtils.readFileToString(written[0]).contains("java.lang.IllegalStateException: crash on the main thread"));
	}
}
