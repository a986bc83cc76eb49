/*
 * Turns Android location fixes and orientation sensor readings into callbacks for Lua scripts.
 * start asks for sensor permission, then location permission. It then uses the root activity's UI
 * thread to register an orientation listener and request updates from both the GPS and network
 * providers. Each fix goes through updateLocation, which keeps the best fix in myLocation by way
 * of isBetterLocation and passes accepted fixes to broadcastLocation. Fixes reach the registered
 * Lua functions as LuaLocation objects and headings as LuaHeading objects. The isRemoveNetWork
 * flag is shared by both location listeners and stop, and records whether network updates have
 * been removed.
 */
package com.hp.eos.android.service;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;

import com.hp.eos.android.context.PermissionHelper;
import com.hp.eos.android.context.RuntimeContext;
import com.hp.eos.android.event.notification.AbstractLuaTableCompatible;
import com.hp.eos.android.utils.CLog;
import com.hp.eos.luajava.LuaFunction;
import com.hp.eos.luajava.LuaTable;
import com.hp.eos.luajava.LuaTableCompatible;
import com.hp.eos.luajava.PackedArray;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class LUA_LocationServiceImpl implements IService,LuaTableCompatible {

    public static String TAG = "LocationService";

	private LocationManager locationManager;
	private String provider;

	private Context context;
    /**
     * True once network updates have been removed after a GPS fix. stop removes the network
     * listener only while this is false, and every new network request resets it to false.
     */
    private boolean isRemoveNetWork = false;
    /**
     * 1000 * 2 is 2000 ms, the window isBetterLocation uses to call a fix significantly newer or
     * older.
     */
    private static final int TWO_MINUTES = 1000 * 2;
    /**
     * Last fix accepted by updateLocation. It is null until the first non-null fix arrives, so
     * that first fix is always accepted.
     */
    private Location myLocation;
	/**
	 * Lua callbacks that receive LuaLocation objects; broadcastLocation removes entries whose
	 * isValid() is false.
	 */
	public List<LuaFunction> watchers;
	/**
	 * Lua callbacks that receive LuaHeading objects, pruned the same way by broadcastHeading.
	 */
	public List<LuaFunction> headingwatchers;
	
	private SensorManager mSensorManager;
	private Sensor mOrientation;
	private SensorEventListener sensorListener;
	
	public LUA_LocationServiceImpl(Context context) {
		this.context = context;
		watchers = new ArrayList<LuaFunction>();
		headingwatchers = new ArrayList<LuaFunction>();
		
		mSensorManager = (SensorManager)this.context.getSystemService(Context.SENSOR_SERVICE);
		// Deprecated orientation sensor; its values[0] feeds LuaHeading.getTrueHeading.
		mOrientation = mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);

		locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
	}

    /**
     * Minimum interval in ms (30000) and minimum distance in meters (20) passed to every
     * requestLocationUpdates call.
     */
    private static int update_time = 30 * 1000;
	private static int update_distance = 20;

    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd  HH:mm:ss.SSSZ");

    /**
     * Network provider listener: it only forwards fixes to updateLocation, and status and provider
     * changes are just logged.
     */
    LocationListener networkListener=new LocationListener() {
        public void onLocationChanged(Location location) {
            updateLocation(location);
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
            CLog.d("tag","onStatusChanged: "+provider);
        }

        public void onProviderEnabled(String provider) {
            CLog.d("tag","onProviderEnabled: "+provider);
        }

        public void onProviderDisabled(String provider) {
            CLog.d("tag","onProviderDisabled: "+provider);
        };
    };

	/**
	 * GPS listener: it forwards fixes to updateLocation. On the first non-null fix while network
	 * updates are active, it removes the network listener so GPS alone keeps reporting.
	 */
	LocationListener listener = new LocationListener() {

		@Override
		public void onLocationChanged(Location location) {
			updateLocation(location);
            if (!isRemoveNetWork){
                if (location != null) {
                    locationManager.removeUpdates(networkListener);
                    isRemoveNetWork = true;
                }
            }
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			CLog.d("tag","onStatusChanged: "+provider);
            // When GPS goes out of service, network updates are requested again and the flag is
            // reset so stop will remove them later.
            if (status == LocationProvider.OUT_OF_SERVICE) {
				CLog.d("tag","GPS服务丢失,切换至网络定位");
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, update_time, update_distance, networkListener);
                isRemoveNetWork = false;
			}
		}
		
		@Override
		public void onProviderEnabled(String provider) {
			CLog.d("tag","onProviderEnabled: "+provider);
		}
		
		@Override
		public void onProviderDisabled(String provider) {
            CLog.d("tag","onProviderDisabled: "+provider);
            CLog.d("tag","GPS服务丢失,切换至网络定位");
                // Disabling the GPS provider triggers the same network fallback as OUT_OF_SERVICE.
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, update_time, update_distance, networkListener);
                isRemoveNetWork = false;
		}

	};

	@Override
	public boolean singleton() {
		return true;
	}
	
	/**
	 * Returns at once. The setup runs later, and only if the sensor permission and then the
	 * location permission are both granted; nothing happens when either is refused. Any exception
	 * in the setup block is printed and swallowed.
	 */
	@SuppressWarnings("deprecation")
	public void start() {

        new PermissionHelper().checkPermission(RuntimeContext.getCurrentActivity(), new PermissionHelper.PermissionHelperListener() {
            @Override
            public void getPermissionSuccess(int REQUESTCODE) {
                new PermissionHelper().checkPermission(RuntimeContext.getCurrentActivity(), new PermissionHelper.PermissionHelperListener() {
                    @Override
                    public void getPermissionSuccess(int REQUESTCODE) {
                        RuntimeContext.getRootActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Criteria criteria = new Criteria();
                                    criteria.setAccuracy(Criteria.ACCURACY_FINE);
                                    criteria.setAltitudeRequired(true);
                                    criteria.setBearingRequired(true);
                                    criteria.setCostAllowed(true);
                                    criteria.setPowerRequirement(Criteria.POWER_LOW);
                                    // Picks the best enabled provider for fine accuracy with
                                    // altitude and bearing at low power. It may be null, in which
                                    // case no last-known location is read.
                                    provider = locationManager.getBestProvider(criteria, true);
                                    Location location = provider != null ? locationManager.getLastKnownLocation(provider) : null;
                                    sensorListener = new SensorEventListener() {
                                        @Override
                                        public void onSensorChanged(SensorEvent sensorEvent) {
                                            broadcastHeading(sensorEvent.values);
                                        }

                                        @Override
                                        public void onAccuracyChanged(Sensor sensor, int i) {

                                        }
                                    };
                                    // SENSOR_DELAY_GAME delivers orientation events at a high
                                    // rate, and each event is broadcast to all heading watchers.
                                    mSensorManager.registerListener(sensorListener, mOrientation, SensorManager.SENSOR_DELAY_GAME);
                                    // Seeds the watchers with the last-known fix through the
                                    // listener that matches the provider; updateLocation ignores a
                                    // null location. If the GPS listener gets a non-null fix here,
                                    // it removes network updates before they are requested below.
                                    if (LocationManager.GPS_PROVIDER.equals(provider)) {
                                        listener.onLocationChanged(location);
                                    } else {
                                        networkListener.onLocationChanged(location);
                                    }
                                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, update_time, update_distance,listener);
                                    // Reset before the network request so that stop removes the
                                    // network listener, even if the seeding call above set the
                                    // flag.
                                    isRemoveNetWork = false;
                                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, update_time, update_distance, networkListener);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }

                    @Override
                    public void getPermissionFail(int REQUESTCODE) {

                    }
                },PermissionHelper.LOCATION);
            }

            @Override
            public void getPermissionFail(int REQUESTCODE) {

            }
        },PermissionHelper.SENSORS);

	}
	
	/**
	 * Unregisters the orientation listener and removes location updates. The GPS listener is
	 * always removed, but the network listener only while isRemoveNetWork is false. Exceptions are
	 * printed rather than thrown.
	 */
	@SuppressWarnings("deprecation")
	public void stop() {
		try {
			// The sensor listener is unregistered before this branch.
			mSensorManager.unregisterListener(sensorListener);
			if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				try {
					locationManager.setTestProviderEnabled(provider, false);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
            if(!isRemoveNetWork) {
                locationManager.removeUpdates(networkListener);
            }
            locationManager.removeUpdates(listener);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds a LuaLocation from float coordinates under the provider name "network". Only latitude
	 * and longitude are set, and the result is not passed to any watcher.
	 */
	public LuaLocation newLocation(float latitude, float longitude) {
		Location loc = new Location("network");
		loc.setLatitude(latitude);
		loc.setLongitude(longitude);
		LuaLocation lcation = new LuaLocation();
		lcation.initWithLocation(loc);
		return lcation;
	}

	/**
	 * Exposes two fixed numeric entries plus enabled and headingAvailable. Both of those reflect
	 * whether the GPS provider is enabled at the moment of the call.
	 */
	@Override
	public LuaTable toLuaTable() {
		LuaTable table = new LuaTable();
		table.map.put("BestForNavigation", 2);
		table.map.put("Best", 1);
		table.map.put("enabled", locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER));
		table.map.put("headingAvailable", locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER));

		return table;
	}

	/**
	 * The instanceof test is false only for null, so a null argument returns false and is not
	 * added. A duplicate is added again and then called once per entry.
	 */
	public boolean addLocationWatcher(LuaFunction lf) {
		if (lf instanceof LuaFunction) {
			watchers.add(lf);
		} else {
			return false;
		}
		return true;
	}

	public boolean addHeadingWatcher(LuaFunction lh) {
		if (lh instanceof LuaFunction) {
			headingwatchers.add(lh);
		} else {
			return false;
		}
		return true;
	}

	/**
	 * Wraps the fix once and passes the same LuaLocation to every valid watcher in registration
	 * order. Removal goes through the iterator, so the list can shrink inside the loop without a
	 * ConcurrentModificationException.
	 */
	public void broadcastLocation(Location newLocation) {
		LuaLocation lcation = (new LuaLocation()).initWithLocation(newLocation);
		Iterator<LuaFunction> iterator = watchers.iterator();
		while (iterator.hasNext()) {
			LuaFunction watcher = iterator.next();
			if (watcher.isValid() == true) {
				watcher.executeWithoutReturnValue(lcation, null);
			} else {
				iterator.remove();
			}
		}
	}

	/**
	 * Works like broadcastLocation but for orientation values. LuaHeading keeps the array by
	 * reference.
	 */
	public void broadcastHeading(float[] newHeading) {
		LuaHeading heading = (new LuaHeading()).initWithHeading(newHeading);
		Iterator<LuaFunction> iterator = headingwatchers.iterator();
		while (iterator.hasNext()) {
			LuaFunction watcher = iterator.next();
			if (watcher.isValid() == true) {
				watcher.executeWithoutReturnValue(heading, null);
			} else {
				iterator.remove();
			}
		}
	}

	// Delegate-style callbacks that forward to the location watchers
	public void locationManagerdidUpdateToLocationfromLocation(LocationManager self, Location newLocation, Location oldLocation) {
		broadcastLocation(newLocation);
	}

	/**
	 * Broadcasts every location in list order, without the isBetterLocation filter and without
	 * updating myLocation.
	 */
	public void locationManagerdidUpdateLocations(LocationManager self, List<Location> locations) {
		for (Location loc : locations) {
			broadcastLocation(loc);
		}
	}

	/**
	 * Read-only Lua view of an Android Location: getTimestamp is in ms since the epoch, getCourse
	 * is the bearing in degrees, and distanceFromLocation is in meters.
	 */
	public class LuaLocation extends AbstractLuaTableCompatible {
		Location location;

		public LuaLocation initWithLocation(Location value) {
			location = value;
			return this;
		}

		public List<Double> getCoordinate() {
			List<Double> array = new ArrayList<Double>();
			array.add(location.getLatitude());
			array.add(location.getLongitude());
			return array;
		}

        /**
         * Returns latitude then longitude as a PackedArray, the same order as getCoordinate.
         */
        public PackedArray _LUA_getCoordinate()
        {
            return new PackedArray(location.getLatitude(),location.getLongitude());
        }

		public long getTimestamp() {
			return location.getTime();
		}

		public double getAltitude() {
			return location.getAltitude();
		}

		public float getCourse() {
			return location.getBearing();
		}

		public float getSpeed() {
			return location.getSpeed();
		}

		public float distanceFromLocation(LuaLocation fromLocation) {
			return location.distanceTo(fromLocation.location);
		}
	}

	public class LuaHeading extends AbstractLuaTableCompatible {
		float[] trueHeading;

		public LuaHeading initWithHeading(float[] value) {
			trueHeading = value;
			return this;
		}

		/**
		 * values[0] of the orientation sensor, which is the azimuth in degrees.
		 */
		public float getTrueHeading() {
			return trueHeading[0];
		}
	}

	/**
	 * True when either the GPS or the network provider is enabled; a null context or a null
	 * LocationManager gives false.
	 */
	public boolean isOpenLocService(Context context){
		boolean gps = false;
		boolean network = false;
		if(context!=null){
			LocationManager lm = (LocationManager) context
					.getSystemService(Context.LOCATION_SERVICE);
			if(lm!=null){
				gps = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
				network= lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
			}
			if(gps||network){
				return true;
			}
		}
		return false;
	}

    /**
     * Null fixes are ignored. An accepted fix is broadcast before it replaces myLocation, so
     * watchers never see a rejected fix.
     */
    public void updateLocation(Location location) {
        if (null == location) {
            return;
        }
        if (isBetterLocation(location, myLocation)) {
            broadcastLocation(location);
            myLocation = location;
        }
    }

    /**
     * Decides by time first, then by accuracy. Example with a current fix at t=10000 ms and
     * accuracy 20 m: a fix at t=12500 is more than 2000 ms newer and wins outright, and a fix at
     * t=7000 is more than 2000 ms older and loses. A fix at t=11500 with accuracy 30 m is newer
     * but 10 m less accurate, so it wins only if both fixes came from the same provider.
     */
    protected boolean isBetterLocation(Location location,
                                       Location currentBestLocation) {
        //为空则说明它是最好的位置
        if (currentBestLocation == null) {
            return true;
        }

        //检查新位置是更新还是更旧
        long timeDelta = location.getTime() - currentBestLocation.getTime();
        boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
        boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
        boolean isNewer = timeDelta > 0;

        //如果新位置比当前位置新超过TWO_MINUTES,则使用它
        if (isSignificantlyNewer) {
            return true;

            //如果旧了超过TWO_MINUTES,则不使用
        } else if (isSignificantlyOlder) {
            return false;
        }

        //检查准确性
        int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation
                .getAccuracy());
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        boolean isSignificantlyLessAccurate = accuracyDelta > 200;

        //检查是否来自同一提供者
        boolean isFromSameProvider = isSameProvider(location.getProvider(),
                currentBestLocation.getProvider());

        //确定位置质量
        //根据准确性和更新时间
        if (isMoreAccurate) {
            return true;
        } else if (isNewer && !isLessAccurate) {
            return true;
        } else if (isNewer && !isSignificantlyLessAccurate
                && isFromSameProvider) {
            return true;
        }
        return false;
    }

    //判断两个供应商是不是同样的
    private boolean isSameProvider(String provider1, String provider2) {
        if (provider1 == null) {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }

}
