/*
 * Tests the "device" service from Lua in both directions. The first test sets up shadowed state: a
 * Wi-Fi network, an installed launcher app, mounted external storage, a device id, a battery
 * broadcast and clipboard text. It then reads these back through the service's fields and methods
 * and writes the clipboard. The second test makes the service act on the device: vibrate, play a
 * sound, turn on the torch, hide the status bar, set the orientation, load a font, dial, send an
 * SMS, open a URL and open an app. It then checks each effect on the shadows, including the
 * intents it started.
 */
package com.hp.eos.android.service;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.view.View;

import com.hp.eos.android.sandbox.GlobalSandbox;
import com.hp.marykay.Program;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The device service as a script of an app calls it. */
@RunWith(com.hp.marykay.ProgramRunner.class)
public class DeviceInfoServiceTest {

	/** another app with a launcher activity, as the device has it installed */
	static void installOtherApp() throws Exception {
		// Registers the activity and gives it a MAIN/LAUNCHER filter. Queries for a launchable
		// activity of com.example.other then find it, while com.example.none stays unknown.
		ComponentName main = new ComponentName("com.example.other", "com.example.other.Main");
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		pm.addActivityIfNotPresent(main);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		pm.addIntentFilterForActivity(main, filter);
	}

	@Test
	public void scriptReadsWhatTheDeviceKnows() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		// The shadow's NetworkInfo has no type name, so it is set by reflection. The script reads
		// "WIFI" as networkType.
		ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
		installOtherApp();

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The directory is created so that disk info for external storage can report its sizes.
		Environment.getExternalStorageDirectory().mkdirs();
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
		Program p = Program.start().open("s_svc");
		// Level 21 out of scale 50 is 42 percent, which the script reads as the string "42".
		app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 21).putExtra("scale", 50));
		// Idling lets any registered battery receiver handle the sticky broadcast before the
		// script reads the level.
		Program.idle();
		((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).setText("copied elsewhere");
		p.lua("local d = registryGetService('device')\n"
				+ "model, osName, uuid, net = d.model, d['os.name'], d.uuid, d.networkType\n"
				+ "pasted, wlan, battery, realHeight = d.pasteboardText, d.wlan, d.batteryLevel, d.realHeight\n"
				+ "disks = d:getDiskInfos()\n"
				+ "has, hasNot = d:hasApp('com.example.other'), d:hasApp('com.example.none')\n"
				+ "d.pasteboardText = 'from the script'");
		assertEquals(Build.MODEL, p.global("model"));
		assertEquals("ANDROID", p.global("osName"));
		assertEquals("356938035643809", p.global("uuid"));
		assertEquals("WIFI", p.global("net"));
		assertEquals("copied elsewhere", p.global("pasted"));
		assertEquals(Boolean.TRUE, p.global("wlan"));
		assertEquals("42", p.global("battery"));
		Point real = new Point();
		p.activity.getWindowManager().getDefaultDisplay().getRealSize(real);
		// realHeight matches the display's real size, as a Lua number, so a double.
		assertEquals((double) real.y, p.global("realHeight"));
		// The first disk entry is the external storage directory mounted above.
		Map<?, ?> disk = (Map<?, ?>) ((List<?>) p.global("disks")).get(0);
		assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath(), disk.get("deviceName"));
		assertTrue(((Double) disk.get("totalSpace")) >= (Double) disk.get("freeSpace"));
		assertEquals(Boolean.TRUE, p.global("has"));
		assertEquals(Boolean.FALSE, p.global("hasNot"));
		// Assigning pasteboardText from Lua writes the system clipboard.
		assertEquals("from the script", ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
	}

	@Test
	public void scriptActsOnTheDevice() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Program p = Program.start().open("s_svc");
		File sound = new File(GlobalSandbox.sandbox().getTempRoot(), "ding.wav");
		FileUtils.writeByteArrayToFile(sound, new byte[64]);
		// The media info for the sound's data source has a 500 duration and no preparation delay.
		// Without it, the shadow media player cannot prepare that file.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(sound.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(500, 0));
		File font = new File(GlobalSandbox.sandbox().getAppFolder("s_svc"), "font.ttf");
		FileUtils.writeByteArrayToFile(font, new byte[16]);
		installOtherApp();

		// Clearing the earlier activity starts leaves only the script's own intents in the queue
		// read below.
		shadowOf(app).clearNextStartedActivities();
		p.lua("local d = registryGetService('device')\n"
				+ "d:vibrate()\n"
				+ "d:playSoundFile('" + sound.getAbsolutePath() + "')\n"
				+ "torch, torchOk = d:setFlashlight(true)\n"
				+ "d.statusBarHidden = true\n"
				+ "landscape = d:setScreenOrientation(d.LANDSCAPE)\n"
				+ "d:loadFont('app://s_svc/font.ttf', 'plain')\n"
				+ "d:call('138-0000 0000')\n"
				+ "d:sms({message = 'hi', numbers = '10086'})\n"
				+ "opened = d:openURL('http://example.com/a')\n"
				+ "appOpened = d:openApp('com.example.other')");
		assertTrue(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
		LUA_DeviceInfoService d = ESRegistry.getInstance().getService("device");
		// mp is the service's player, which reports playing once the sound has started.
		assertTrue(shadowOf(d.mp).isReallyPlaying());
		assertEquals(Boolean.TRUE, p.global("torchOk"));
		// Turning on the torch opened camera 0.
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
		// Hiding the status bar sets the fullscreen flag on the decor view.
		assertTrue((p.activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);
		assertEquals(Boolean.TRUE, p.global("landscape"));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, p.activity.getRequestedOrientation());
		// The font is kept in TYPE_FACES under the name given in loadFont.
		assertNotNull(LUA_DeviceInfoService.TYPE_FACES.get("plain"));
		// the activities started last come first
		assertEquals(Boolean.TRUE, p.global("appOpened"));
		assertEquals("com.example.other", shadowOf(app).getNextStartedActivity().getPackage());
		assertEquals(Boolean.TRUE, p.global("opened"));
		assertEquals("http://example.com/a", shadowOf(app).getNextStartedActivity().getDataString());
		Intent sms = shadowOf(app).getNextStartedActivity();
		assertEquals("smsto:10086", sms.getDataString());
		assertEquals("hi", sms.getStringExtra("sms_body"));
		Intent call = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		// The dash and spaces of '138-0000 0000' are removed in the tel: URI.
		assertEquals("tel:13800000000", call.getDataString());
	}
}
