/*
 * Drives the script location service end to end. The test puts an orientation sensor on the sensor
 * manager shadow and enables the GPS and network providers on the location manager shadow. A
 * script then reads the service's enabled flag, adds a location watcher and a heading watcher, and
 * starts the service. After two permission answers, a simulated fix and a simulated sensor event
 * must show up as script globals. After stop(), a later fix must not be counted, and no location
 * listeners may remain.
 */
package com.hp.eos.android.service;

import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;

import com.hp.marykay.Program;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Location and heading reach the watchers of a script. */
@RunWith(com.hp.marykay.ProgramRunner.class)
public class LocationServiceTest {

	/**
	 * Builds a GPS fix at the given coordinates with accuracy 10 and the given time. The caller
	 * passes a later time for the second fix.
	 */
	private static Location fix(double lat, double lng, long time) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setAccuracy(10);
		l.setTime(time);
		return l;
	}

	@Test
	public void startedLocationFeedsWatchersUntilStopped() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		// The sensor is added before the program starts, so it is present by the time the script
		// calls start().
		Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
		shadowOf(sm).addSensor(orientation);
		ShadowLocationManager lm = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
		lm.setLocationEnabled(true);
		lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);

		Program p = Program.start().open("s_svc");
		p.lua("local loc = registryGetService('location')\n"
				+ "enabled = loc.enabled\n"
				+ "fixes = 0\n"
				+ "loc:addLocationWatcher(function(l) fixes = fixes + 1; lat, lng = l:getCoordinate() end)\n"
				+ "loc:addHeadingWatcher(function(h) heading = h.trueHeading end)\n"
				+ "loc:start()");
		p.answerPermission(true); // body sensors
		p.answerPermission(true); // location
		assertEquals(Boolean.TRUE, p.global("enabled"));
		long now = System.currentTimeMillis();
		lm.simulateLocation(fix(3.139, 101.687, now));
		Program.idle();
		assertEquals(3.139, (Double) p.await("lat"), 1e-9);
		assertEquals(101.687, (Double) p.global("lng"), 1e-9);

		// SensorEvent has no public constructor, so reflection builds one with a values array of
		// length 3. For an orientation sensor, values[0] is the azimuth, which the script reads as
		// trueHeading (270 here).
		SensorEvent event = ReflectionHelpers.callConstructor(SensorEvent.class, ClassParameter.from(int.class, 3));
		event.sensor = orientation;
		event.values[0] = 270;
		shadowOf(sm).sendSensorEventToListeners(event);
		assertEquals(270.0, p.await("heading"));

		p.lua("registryGetService('location'):stop()");
		// A fix one minute later is sent after stop(). The count staying at 1.0 shows it never
		// reached the watcher. Lua numbers come back as Double.
		lm.simulateLocation(fix(3.2, 101.7, now + 60000));
		Program.idle();
		assertEquals(1.0, p.global("fixes"));
		assertTrue(lm.getLocationUpdateListeners().isEmpty());
	}
}
