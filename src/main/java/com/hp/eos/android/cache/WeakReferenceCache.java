/*
 * Key-to-value map whose values are held by soft references, so the collector may clear them under
 * memory pressure. Cleared entries are pruned lazily when get finds them. A plain HashMap with no
 * locking backs it, so shared use needs outside synchronization.
 */
package com.hp.eos.android.cache;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;

public class WeakReferenceCache<KeyT, ValueT> {

	private Map<KeyT, SoftReference<ValueT>> storage = new HashMap<KeyT, SoftReference<ValueT>>(20);

	public ValueT get(KeyT key) {
		SoftReference<ValueT> ref = storage.get(key);
		ValueT ret = null;
		if( ref != null){
			ret = ref.get();
			if(ret== null){
				storage.remove(key);
			}
		}

		return ret;
	}

	public void put(KeyT key, ValueT value) {
		// Putting null acts as removal, so a stored entry never wraps a null value from the start.
		if(value==null){
			storage.remove(key);
		}else{
			storage.put(key, new SoftReference<ValueT>(value));
		}
	}

	public void remove(KeyT key){
		storage.remove(key);
	}
	
	/**
	 * Goes through get, so checking a key whose value was cleared also removes that entry.
	 */
	public boolean contains(KeyT key){
		return null != get(key);
	}

	/**
	 * Linear scan using equals; cleared references are skipped but not removed here.
	 */
	public boolean containsValue(ValueT value){
		for(SoftReference<ValueT> ref : storage.values()){
			ValueT v = ref.get();
			if(v!=null && v.equals(value)) {
				return true;
			}
		}
		return false;
	}
}
