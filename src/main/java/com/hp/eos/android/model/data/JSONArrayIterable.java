/*
 * Lets a JSON array of objects be walked with for-each, the converter turning each element into a
 * T.
 */
package com.hp.eos.android.model.data;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

class JSONArrayIterable<T> implements Iterable<T> {
	private JSONArray array;
	private Converter<JSONObject, T> converter;

	public JSONArrayIterable(JSONArray array, Converter<JSONObject, T> converter) {
		this.array = array;
		this.converter = converter;
	}

	@Override
	public Iterator<T> iterator() {
		// Each call returns a fresh iterator that starts at the first element.
		return new JSONArrayIterator<T>(array, converter);
	}

}
