package com.hp.eos.android.cache;

/**
 * Creates the value for a cache key that has none.
 */
public interface Provider<T> {
	T get();
}
