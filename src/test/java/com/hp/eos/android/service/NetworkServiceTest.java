/*
 * Holds three independent checks. The first sets the connectivity shadow to connected Wi-Fi, then
 * to disconnected Wi-Fi with no active network, then to no Wi-Fi at all; after each change, a
 * script reads helper:isWLAN, and after the second it also tries a curl. The second starts the
 * download service by intent and polls notifications until one offers the downloaded file as a
 * package install. The third fakes the app's process importance: the icon service's notification
 * must appear while the app is in the background and disappear once it is in the foreground.
 */
package com.hp.eos.android.service;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.hp.eos.android.deamon.BackgroundIconService;
import com.hp.eos.android.deamon.DownloadService;
import com.hp.eos.android.sandbox.GlobalSandbox;
import com.hp.marykay.Program;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.util.Collections;
import java.util.zip.ZipFile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The network state a script sees, the update download service started by intent, and the
 * app's icon shown while the app is in the background.
 */
@RunWith(com.hp.marykay.ProgramRunner.class)
public class NetworkServiceTest {

	@Test
	public void scriptSeesWifiAndOfflineState() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ShadowConnectivityManager cm = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		cm.setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		cm.setActiveNetworkInfo(wifi);
		Program p = Program.start().open("s_svc");
		p.lua("onWifi = helper:isWLAN()");
		assertEquals(Boolean.TRUE, p.global("onWifi"));

		// With no active network, curl answers with status 0 instead of the server's echo body.
		cm.setActiveNetworkInfo(null);
		cm.setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		p.lua("offWifi = helper:isWLAN()\n"
				+ "offline = helper:curl('GET', nil, '" + GlobalSandbox.sandbox().get("$server") + "echo', nil)");
		assertEquals(Boolean.FALSE, p.global("offWifi"));
		assertEquals("{\"status\":0}", p.global("offline"));

		// a device without Wi-Fi
		cm.setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
		p.lua("noWifi = helper:isWLAN()");
		assertEquals(Boolean.FALSE, p.global("noWifi"));
	}

	@Test
	public void downloadServiceFetchesTheUpdateAndOffersToInstallIt() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Program p = Program.start();
		File apk = new File(GlobalSandbox.sandbox().getTempRoot(), "update.apk");
		// The url and storage extras tell the download service what to fetch and where to write
		// it.
		Intent start = new Intent(app, DownloadService.class)
				.putExtra("url", GlobalSandbox.sandbox().get("$server") + "apps/Bootstrap.zip")
				.putExtra("storage", apk.getAbsolutePath());
		// startCommand passes flags 0 and start id 1.
		Robolectric.buildService(DownloadService.class, start).create().startCommand(0, 1);
		final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		p.runUntil(new Program.Condition() {
			public boolean holds(Program p) {
				// The install notification is found by the MIME type of its content intent, the
				// Android package-archive type, not by id or text. Notifications without a content
				// intent are skipped.
				for (Notification n : shadowOf(nm).getAllNotifications()) {
					Intent install = n.contentIntent == null ? null : shadowOf(n.contentIntent).getSavedIntent();
					if (install != null && "application/vnd.android.package-archive".equals(install.getType())) {
						return true;
					}
				}
				return false;
			}
		}, 20000);
		// Opening the file as a ZipFile throws on a truncated archive, so a non-empty entry count
		// shows the download was written whole.
		assertTrue(new ZipFile(apk).size() > 0);
	}

	/**
	 * Replaces the activity manager shadow's process list with a single entry for this package,
	 * carrying the given importance.
	 */
	private static void importance(Application app, int importance) {
		RunningAppProcessInfo process = new RunningAppProcessInfo(app.getPackageName(), 1, null);
		process.importance = importance;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
	}

	@Test
	public void backgroundIconShowsWhileTheAppIsInTheBackground() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Program p = Program.start();
		// Program.start() must already have started the icon service. Its intent is reused to
		// build the service under test.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(BackgroundIconService.class.getName(), started.getComponent().getClassName());
		// Importance is set to background before the service is created, so its first check
		// already sees the app in the background.
		importance(app, RunningAppProcessInfo.IMPORTANCE_BACKGROUND);
		BackgroundIconService service = Robolectric.buildService(BackgroundIconService.class, started).create().startCommand(0, 1).get();
		final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification id is the resource id of the app_name string, looked up at run time.
		final int id = app.getResources().getIdentifier("app_name", "string", app.getPackageName());
		p.runUntil(new Program.Condition() {
			public boolean holds(Program p) {
				return shadowOf(nm).getNotification(id) != null;
			}
		}, 10000);
		importance(app, RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
		p.runUntil(new Program.Condition() {
			public boolean holds(Program p) {
				return shadowOf(nm).getNotification(id) == null;
			}
		}, 10000);
		service.stopNotification();
	}
}
