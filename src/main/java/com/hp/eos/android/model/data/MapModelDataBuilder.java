/*
 * Collects values into a new hash map that starts with a "qName" entry, then wraps that map as
 * model data.
 */
package com.hp.eos.android.model.data;

import java.util.HashMap;
import java.util.Map;

class MapModelDataBuilder implements ModelDataBuilder {
    private Map<String, Object> map = new HashMap<String, Object>();

    public MapModelDataBuilder(String qName) {
        map.put("qName", qName);
    }

    @Override
    public ModelDataBuilder copy(ModelData source, String key) {
        if (source.has(key)) {
            map.put(key, source.getObject(key));
        }

        return this;
    }

    @Override
    public ModelData done() {
        // The map is shared with the result, so copy calls made after this still change the
        // returned data.
        return new MapModelData(map);
    }
}
