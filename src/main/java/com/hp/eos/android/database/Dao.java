package com.hp.eos.android.database;

/**
 * Marker for data access objects kept in DaoCache.
 */
public interface Dao {
}
