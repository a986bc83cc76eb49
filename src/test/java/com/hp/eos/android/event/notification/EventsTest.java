/*
 * Drives device events through the shadowed Android services: a sensor reading, a shrunken and
 * restored visible height, a rotation, a background and foreground switch, a notification
 * broadcast and an event posted from Lua. After each one, the test waits until the Lua global list
 * "got" has grown by one. Because each step waits for exactly one more entry, the final list shows
 * the order in which the handlers fired.
 */
package com.hp.eos.android.event.notification;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.Display;

import com.hp.eos.android.service.AlarmReceiver;
import com.hp.marykay.Program;
import com.hp.marykay.ProgramRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowSensor;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** What the device reports reaches the handlers a page bound, and so do the scripts' own events. */
@RunWith(ProgramRunner.class)
public class EventsTest {

	/**
	 * Polls the Lua global "got" until it is a list with at least count entries, or until the
	 * 20000 limit passes. Counting entries, not reading the last one, lets each step wait for just
	 * its own event.
	 */
	private static void await(Program p, final int count) throws InterruptedException {
		p.runUntil(new Program.Condition() {
			public boolean holds(Program p) {
				Object got = p.global("got");
				return got instanceof List && ((List<?>) got).size() >= count;
			}
		}, 20000);
	}

	/**
	 * Replaces the running process list with a single entry for this package, marked cached or
	 * foreground. Any code that reads the running processes then sees the app in the chosen state.
	 */
	private static void background(boolean background) {
		Application app = RuntimeEnvironment.getApplication();
		ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, null);
		process.importance = background ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED
				: ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
	}

	/** the window the device leaves visible, as when a keyboard covers the rest */
	private static void visibleHeight(Program p, int height) {
		Display display = ShadowDisplay.getDefaultDisplay();
		shadowOf(display).setHeight(height);
		// The layout request and the idle make a layout pass run against the new display height.
		// This is what a keyboard covering part of the window would trigger.
		p.activity.root.requestLayout();
		Program.idle();
	}

	@Test
	public void deviceAndScriptEventsReachLua() throws Exception {
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		// The accelerometer must be registered before the page opens, so that a listener can find
		// it.
		shadowOf(sensors).addSensor(accelerometer);
		Program p = Program.start().open("f_events");

		// An x value of 30 is far above gravity, and the expected list records it as "Shake".
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(accelerometer).setValues(new float[] {30f, 0f, 9.8f}).setTimestamp(1).build());
		await(p, 1);

		int height = ShadowDisplay.getDefaultDisplay().getHeight();
		// Shrinking by 250 and then restoring the height each produce one keyboard-rectangle
		// event, as the final list shows.
		visibleHeight(p, height - 250);
		await(p, 2);
		visibleHeight(p, height);
		await(p, 3);

		RuntimeEnvironment.setQualifiers("+land");
		// The "+land" qualifier only changes the resources. Passing the new configuration to the
		// activity is what delivers the rotation.
		p.controller.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
		await(p, 4);

		// The process is marked as background before pause and stop, and as foreground before
		// restart, so that each transition reads the matching state.
		background(true);
		p.controller.pause().stop();
		await(p, 5);
		background(false);
		p.controller.restart().resume();
		await(p, 6);

		// The explicit class sends the broadcast straight to AlarmReceiver, and its "body" extra
		// is what appears as "PushNotification hello".
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.eos.click.LocalNotificationService")
				.setClass(RuntimeEnvironment.getApplication(), AlarmReceiver.class).putExtra("body", "hello"));
		await(p, 7);

		p.lua("sandbox.globalSandbox.eventDispatcher:post('mine', {n = 7})");
		await(p, 8);

		assertEquals(Arrays.asList("Shake", "EventKeyKeyBoardRectChanged true", "EventKeyKeyBoardRectChanged true",
				"WillRotateDirection left", "OnBackground", "OnForeground", "PushNotification hello", "mine 7"),
				p.global("got"));
	}
}
