/*
 * Turns an iterator over arbitrary objects into typed results by passing each map element to a
 * converter. Any other element, null included, is converted from an empty map, so every element
 * still yields a result.
 */
package com.hp.eos.android.model.data;

import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

class ListIterator<T> implements Iterator<T> {

	private Iterator<?> inner;
	private Converter<Map<String, ?>, T> converter;

	public ListIterator(Iterator<?> inner, Converter<Map<String, ?>, T> converter) {
		this.inner = inner;
		this.converter = converter;
	}

	@Override
	public boolean hasNext() {
		return inner.hasNext();
	}

	@SuppressWarnings("unchecked")
	@Override
	public T next() {
		Object obj = inner.next();
		if (obj instanceof Map) {
			return converter.convert((Map<String, ?>) obj);
		} else {
			return converter.convert(Collections.<String, Object> emptyMap());
		}
	}

	@Override
	public void remove() {
	}

}
