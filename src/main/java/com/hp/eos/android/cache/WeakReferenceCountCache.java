/*
 * Soft-referenced values with a per-key reference count. put creates an entry with count 1,
 * getAddRef increments the count, and release decrements it, dropping the entry at zero or once
 * its value is cleared. For example, put, then getAddRef (count 2), then release twice (count 0)
 * removes the key. Any lookup that finds a cleared value also drops the entry.
 */
package com.hp.eos.android.cache;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;

public class WeakReferenceCountCache<KeyT, ValueT> {

	private final Map<KeyT, Item<ValueT>> storage = new HashMap<KeyT, Item<ValueT>>();

	public ValueT get(KeyT key) {
		return doGet(key, false);
	}

	public ValueT getAddRef(KeyT key) {
		return doGet(key, true);
	}
	
	protected ValueT doGet(KeyT key, boolean addRef) {
		Item<ValueT> item = storage.get(key);
		ValueT ret = null;
		if (item != null) {
			ret = item.getValue();
			if (ret == null) {
				storage.remove(key);
			} else {
				if (addRef)
					item.addRef();
			}
		}
		return ret;
	}

	
	
	/**
	 * On a miss or a cleared value, the provider's result is stored through put; if the provider
	 * returns null, put removes the key and null is returned.
	 */
	public ValueT get(KeyT key, Provider<ValueT> provider){
		ValueT v = doGet(key, false);
		if(v==null){
			v = provider.get();
			put(key, v);
		}
		return v;
	}
	
	/**
	 * On a hit the count is incremented. On a miss the new item starts at 1 and is not incremented
	 * again, so a freshly supplied value always begins with count 1.
	 */
	public ValueT getAddRef(KeyT key, Provider<ValueT> provider){
		ValueT v = doGet(key, true);
		if(v==null){
			v = provider.get();
			put(key, v);
		}
		return v;
	}

	public void put(KeyT key, ValueT value) {
		if (value == null) {
			remove(key);
		} else {
			Item<ValueT> item = storage.get(key);
			if (item == null) {
				item = new Item<ValueT>(value);
				storage.put(key, item);
			} else {
				// Replacing the value keeps the existing count, so earlier getAddRef holders still
				// need matching release calls.
				item.assign(value);
			}
		}
	}

	public void release(KeyT key) {
		Item<ValueT> item = storage.get(key);
		if (item != null) {
			int count = item.release();
			if ((count <= 0) || (item.getValue() == null))
				storage.remove(key);
		}
	}

	public void remove(KeyT key) {
		storage.remove(key);
	}

	/**
	 * Pairs a soft reference with the reference count; the count starts at 1 for the put that
	 * created the item.
	 */
	final class Item<T> {
		private SoftReference<T> reference;
		private int count;

		public Item(T value) {
			reference = new SoftReference<T>(value);
			count = 1;
		}

		public T getValue() {
			return reference.get();
		}

		public void assign(T value) {
			reference = new SoftReference<T>(value);
		}

		public int addRef() {
			return ++count;
		}
		public int release() {
			return --count;
		}
	}
}
