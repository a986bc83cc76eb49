/*
 * Maps Lua table names to service classes and their constructor arguments, and builds services
 * lazily when they are looked up. getService creates the instance and hands it the Lua state if it
 * implements LuaTableCompatibleState. It then calls onLoad for OnLoad services and caches the
 * instance when singleton() returns true. Non-singletons are rebuilt on every lookup.
 * Re-registering a name replaces its class, but a singleton already cached under that name is
 * still returned.
 */
package com.hp.eos.android.service;

import android.util.Pair;

import com.hp.eos.luajava.LuaState;
import com.hp.eos.luajava.LuaTableCompatibleState;

import java.lang.reflect.Constructor;
import java.util.HashMap;

public class ESRegistry {

    private static final ESRegistry ins = new ESRegistry();

    /**
     * Table name mapped to the service class and the arguments used to construct it.
     */
    private final HashMap<String, Pair<Class<? extends IService>, Object[]>> services = new HashMap<String, Pair<Class<? extends IService>, Object[]>>();

    /**
     * Cache of instances whose singleton() returned true, keyed by table name.
     */
    private final HashMap<String, IService> singletonServices = new HashMap<String, IService>();

    private ESRegistry() {
    }

    public static ESRegistry getInstance() {
        return ins;
    }

    public void registerService(String tableName, Class<? extends IService> clazz, Object... args) {
        services.put(tableName, new Pair<Class<? extends IService>, Object[]>(clazz, args));
    }

    public <T extends IService> T getService(String tableName) {
        // Passes a null LuaState, so a state-aware service built through this overload receives
        // null.
        return getService(tableName, null);
    }

    /**
     * Returns null for an unregistered name or a null class. If the constructor throws, the
     * exception is printed and null is returned. If a later step such as onLoad throws, the
     * instance is still returned but is not cached.
     */
    @SuppressWarnings("unchecked")
    public <T extends IService> T getService(String tableName, LuaState L) {
        Pair<Class<? extends IService>, Object[]> pair = services.get(tableName);
        if (pair == null) {
            return null;
        }

        Class<? extends IService> clazz = pair.first;
        if (clazz == null) {
            return null;
        }
        T service = (T) singletonServices.get(tableName);
        if (service == null) {
            try {
                Object[] args = pair.second;
                if (args == null || args.length == 0) {
                    service = (T) clazz.newInstance();
                } else {
                    // 按参数个数匹配构造函数
                    for (Constructor<?> ctor : clazz.getConstructors()) {
                        try {
                            // Constructors are chosen by parameter count only. If several match,
                            // the last one that succeeds wins. A type mismatch skips that
                            // constructor.
                            if (ctor.getParameterTypes().length == args.length) {
                                service = (T) ctor.newInstance(args);
                            }
                        } catch (ClassCastException e) {
                        } catch (IllegalArgumentException e) {
                        }
                    }
                    // Falls back to the no-argument constructor when no constructor with the same
                    // parameter count succeeded. Instantiation or invocation failures from the
                    // loop are not caught there and go to the outer catch instead.
                    if (service == null) {
                        service = (T) clazz.newInstance();
                    }
                }
                if (service instanceof LuaTableCompatibleState) {
                    ((LuaTableCompatibleState) service).setCurrentState(L);
                }
                if (service instanceof OnLoad) {
                    ((OnLoad) service).onLoad();
                }
                if (service.singleton()) {
                    singletonServices.put(tableName, service);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return service;
    }

}
