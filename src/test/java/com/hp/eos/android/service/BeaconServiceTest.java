package com.hp.eos.android.service;

import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;

import com.hp.eos.android.EOSApplication;
import com.hp.marykay.Program;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * A region a script adds is monitored; once the device is in it, ranged beacons reach the
 * script. No Bluetooth LE radio here: entering the region and the ranging result are handed to the
 * application and to the beacon manager's notifiers as the beacon library does.
 */
@RunWith(com.hp.marykay.ProgramRunner.class)
public class BeaconServiceTest {

	private static final String UUID = "2f234454-cf6d-4a0f-adf2-f4911ba9ffa6";

	@Test
	public void rangedBeaconsOfTheRegionReachTheScript() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		BluetoothAdapter.getDefaultAdapter().disable();
		Program p = Program.start().open("s_svc");
		p.lua("local b = registryGetService('beacon')\n"
				+ "b:addStatusWatcher(function(on, message) status = message end)\n"
				+ "b:addRangeWatcher(function(uuid, beacons) rangedUuid = uuid; major = beacons[1].major; minor = beacons[1].minor; rssi = beacons[1].rssi end)\n"
				+ "b:addRegion('" + UUID + "')");
		assertEquals("Bluetooth is off", "CLOSED", p.await("status"));

		EOSApplication app = (EOSApplication) RuntimeEnvironment.getApplication();
		Region region = new Region("ibeacon", Identifier.parse(UUID), null, null);
		app.didEnterRegion(region);
		Beacon beacon = new Beacon.Builder().setId1(UUID).setId2("7").setId3("42").setRssi(-60).setTxPower(-59).build();
		for (RangeNotifier n : app.getmBeaconManager().getRangingNotifiers()) {
			n.didRangeBeaconsInRegion(Arrays.asList(beacon), region);
		}
		assertEquals(UUID, p.await("rangedUuid"));
		assertEquals(7.0, p.global("major"));
		assertEquals(42.0, p.global("minor"));
		assertEquals(-60.0, p.global("rssi"));
	}
}
