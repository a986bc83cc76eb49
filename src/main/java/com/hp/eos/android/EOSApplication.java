package com.hp.eos.android;

import android.app.Application;
import android.content.Intent;
import android.os.RemoteException;
import android.util.Log;

import com.hp.eos.android.deamon.BackgroundIconService;
import com.hp.eos.android.service.ESRegistry;
import com.hp.eos.android.service.LUA_BeaconService;

import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.startup.BootstrapNotifier;

/**
 * Application base of the runtime. It holds the beacon manager; when a region registered by the
 * beacon service is entered, the beacons in it are ranged and the results go to that service.
 * It starts the service that shows the app's icon while the app is in the background.
 */
public class EOSApplication extends Application implements BootstrapNotifier {

	private static final String TAG = EOSApplication.class.getSimpleName();

	/**
	 * Layout of iBeacon advertisements: the beacon service reads uuid, major and minor from them.
	 */
	private static final String IBEACON_LAYOUT = "m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24";

	private BeaconManager mBeaconManager;

	@Override
	public void onCreate() {
		super.onCreate();
		mBeaconManager = BeaconManager.getInstanceForApplication(this);
		mBeaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout(IBEACON_LAYOUT));
		startService(new Intent(this, BackgroundIconService.class));
	}

	public BeaconManager getmBeaconManager() {
		return mBeaconManager;
	}

	@Override
	public void didEnterRegion(Region region) {
		LUA_BeaconService beaconService = ESRegistry.getInstance().getService("beacon");
		if (beaconService != null) {
			mBeaconManager.addRangeNotifier(beaconService);
		}
		try {
			mBeaconManager.startRangingBeaconsInRegion(region);
		} catch (RemoteException e) {
			Log.w(TAG, "Unable to range beacons in " + region, e);
		}
	}

	@Override
	public void didExitRegion(Region region) {
		try {
			mBeaconManager.stopRangingBeaconsInRegion(region);
		} catch (RemoteException e) {
			Log.w(TAG, "Unable to stop ranging beacons in " + region, e);
		}
	}

	@Override
	public void didDetermineStateForRegion(int state, Region region) {
	}
}
