/*
 * Lets a list of maps be walked with for-each, the converter turning each element into a T.
 */
package com.hp.eos.android.model.data;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

class ListIterable<T> implements Iterable<T> {
	private List<?> list;
	private Converter<Map<String, ?>, T> converter;

	public ListIterable(List<?> list, Converter<Map<String, ?>, T> converter) {
		this.list = list;
		this.converter = converter;
	}

	@Override
	public Iterator<T> iterator() {
		// Each call starts again at the list's first element; the list is held by reference, not
		// copied.
		return new ListIterator<T>(list.iterator(), converter);
	}

}
