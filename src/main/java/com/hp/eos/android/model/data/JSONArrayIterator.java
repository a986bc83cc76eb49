/*
 * Walks a JSON array by index and passes each element, as a JSON object, through a converter.
 */
package com.hp.eos.android.model.data;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

class JSONArrayIterator<T> implements Iterator<T> {
    /**
     * One instance is shared by every iterator, and all elements that are not JSON objects are
     * converted from it, so converters must not modify it.
     */
    private static final JSONObject EMPTY_JSON_OBJECT = new JSONObject();
    private JSONArray jsonArray;
    private int index;
    private Converter<JSONObject, T> converter;

    public JSONArrayIterator(JSONArray jsonArray, Converter<JSONObject, T> converter) {
        this.jsonArray = jsonArray;
        this.converter = converter;
        this.index = 0;
    }

    @Override
    public boolean hasNext() {
        return index < jsonArray.length();
    }

    @Override
    public T next() {
        JSONObject item = jsonArray.optJSONObject(index);
        index++;

        if (item == null) {
            item = EMPTY_JSON_OBJECT;
        }

        return converter.convert(item);
    }

    @Override
    public void remove() {
    }

}
