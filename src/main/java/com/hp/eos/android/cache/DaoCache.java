/*
 * Process-wide static registry of Dao instances keyed by their class, delegating to a
 * WeakReferenceCountCache. Values are held by soft references, so get may return null after the
 * collector clears one. getAddRef raises a per-key count that release lowers, and the entry is
 * dropped once that count reaches zero.
 */
package com.hp.eos.android.cache;

import com.hp.eos.android.database.Dao;

public final class DaoCache {
	private final static WeakReferenceCountCache<Class<? extends Dao>, Dao> cache = new WeakReferenceCountCache<Class<? extends Dao>, Dao>();

	@SuppressWarnings("unchecked")
	public static<T extends Dao> T get(Class<T> daoClass){
		return (T) cache.get(daoClass);
	}

	@SuppressWarnings("unchecked")
	public static<T extends Dao> T getAddRef(Class<T> daoClass){
		return (T) cache.getAddRef(daoClass);
	}

	@SuppressWarnings("unchecked")
	public static<T extends Dao> T get(Class<T> daoClass, Provider<T> providder){
		// The double cast through raw Provider is needed because a Provider<T> is not a
		// Provider<Dao>; the result is cast back to T for the caller.
		return (T) cache.get(daoClass, (Provider<Dao>) (Provider) providder);
	}

	@SuppressWarnings("unchecked")
	public static<T extends Dao> T getAddRef(Class<T> daoClass, Provider<T> providder){
		return (T) cache.getAddRef(daoClass, (Provider<Dao>) (Provider) providder);
	}

	public static<T extends Dao> void put(Class<T> daoClass, T dao){
		cache.put(daoClass, dao);
	}

	public static<T extends Dao> void release(Class<T> daoClass){
		cache.release(daoClass);
	}

	public static<T extends Dao> void remove(Class<T> daoClass){
		cache.remove(daoClass);
	}
}
