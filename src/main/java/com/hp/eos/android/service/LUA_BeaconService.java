/*
 * Exposes iBeacon scanning to Lua scripts. addRegion starts monitoring one proximity UUID on the
 * UI thread and reports to the status watchers only when Bluetooth LE is not available. As a
 * RangeNotifier, didRangeBeaconsInRegion turns each ranging result into a list of string-keyed
 * maps and passes it, with the region's UUID, to every valid range watcher. Both watcher lists are
 * walked through copies, so functions that are no longer valid can be pruned while the callbacks
 * run.
 */
package com.hp.eos.android.service;

import android.content.Context;

import com.hp.eos.android.EOSApplication;
import com.hp.eos.android.context.RuntimeContext;
import com.hp.eos.android.event.notification.AbstractLuaTableCompatible;
import com.hp.eos.android.utils.ThreadPool;
import com.hp.eos.luajava.LuaFunction;
import com.hp.eos.luajava.LuaState;
import com.hp.eos.luajava.LuaTableCompatibleState;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BleNotAvailableException;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.startup.RegionBootstrap;

public class LUA_BeaconService extends AbstractLuaTableCompatible implements RangeNotifier,LuaTableCompatibleState,IService
{

    private LuaState L;

    /**
     * Synchronized because status watchers are pruned on a ThreadPool thread and range watchers on
     * whichever thread delivers ranging results. A function added twice is stored twice and called
     * twice.
     */
    public List<LuaFunction> watchers = Collections.synchronizedList(new ArrayList<LuaFunction>());
    public List<LuaFunction> statuswatchers = Collections.synchronizedList(new ArrayList<LuaFunction>());


    public LUA_BeaconService(Context context)
    {

    }

    @Override
    public boolean singleton()
    {
        return true;
    }

    @Override
    public void setCurrentState(LuaState L) {
        this.L = L;
    }


    public void addRegion(final String uuidString) {
        RuntimeContext.runOnUiThread(new Runnable() {
            public void run() {
                EOSApplication eosApp = (EOSApplication) RuntimeContext.getRootActivity().getApplication();
                BeaconManager mBeaconManager = eosApp.getmBeaconManager();
                // Only the first identifier is set. The null major and minor act as wildcards, so
                // every beacon with this UUID belongs to the region.
                Region r = new Region("ibeacon", Identifier.parse(uuidString), null, null);
                // RegionBootstrap starts monitoring with the application as its notifier; the
                // bootstrap object itself is not kept.
                new RegionBootstrap(eosApp, r);
                // Stays "N/A" if checkAvailability throws BleNotAvailableException and becomes
                // "CLOSED" if it returns false. When it returns true, nothing is reported.
                String msg = "N/A";
                try {
                    if (mBeaconManager.checkAvailability()) {
                        return;
                    } else {
                        msg = "CLOSED";
                    }
                } catch (BleNotAvailableException e) {
                }
                final String msgf = msg;
                ThreadPool.executeBack(new Runnable() {
                    @Override
                    public void run() {
                        // Walking a copy lets invalid functions be removed from the live list
                        // mid-loop without a ConcurrentModificationException. Each valid function
                        // gets false and then the status string.
                        Iterator<LuaFunction> itor = new ArrayList<LuaFunction>(statuswatchers).iterator();
                        while (itor.hasNext()) {
                            LuaFunction func = itor.next();

                            if (func.isValid()) {
                                func.executeWithoutReturnValue(false,msgf);
                            } else {
                                statuswatchers.remove(func);
                            }

                        }
                    }
                });

            }
        });

    }

    /**
     * A null watcher gives false; anything else is appended and gives true.
     */
    public boolean addRangeWatcher(LuaFunction watcher)
    {
        if (!(watcher instanceof LuaFunction))
        {
            return false;
        }

        watchers.add(watcher);
        return true;
    }

    public boolean addStatusWatcher(LuaFunction watcher)
    {
        if (!(watcher instanceof LuaFunction))
        {
            return false;
        }

        statuswatchers.add(watcher);
        return true;
    }


    @Override
    public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region) {
        // One map per beacon; distance is the library's estimate in meters. An empty collection
        // still calls every valid watcher with an empty list.
        ArrayList<HashMap<String,Object>> list=new ArrayList<HashMap<String, Object>>();
        for (Beacon beacon : beacons) {
            HashMap<String,Object> map=new HashMap<String, Object>();
            map.put("uuid",beacon.getId1().toUuidString());
            map.put("major",beacon.getId2().toInt());
            map.put("minor",beacon.getId3().toInt());
            map.put("distance",beacon.getDistance());
            map.put("rssi",beacon.getRssi());
            map.put("txpower",beacon.getTxPower());
            list.add(map);
        }

        Iterator<LuaFunction> itor=new ArrayList<LuaFunction>(watchers).iterator();
        while(itor.hasNext())
        {
            LuaFunction func=itor.next();

            if(func.isValid())
            {
                // Runs on the thread that delivered the ranging result. The arguments are the
                // region's first identifier as a UUID string, then the list; invalid watchers are
                // pruned as in addRegion.
                func.executeWithoutReturnValue(region.getId1().toUuidString(),list);
            }
            else{
                watchers.remove(func);
            }

        }
    }

}
