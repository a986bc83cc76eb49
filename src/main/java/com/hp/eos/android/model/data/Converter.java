/*
 * Defines a one-method conversion interface plus two shared constants that turn a JSON object or a
 * string-keyed map into model data through ModelDataFactory.
 */
package com.hp.eos.android.model.data;

import java.util.Map;

import org.json.JSONObject;

interface Converter<FromT, ToT> {
    static Converter<JSONObject, ModelData> JSON_OBJECT_TO_MODEL_DATA = new Converter<JSONObject, ModelData>() {
        @Override
        public ModelData convert(JSONObject from) {
            // A null JSON object gives null here instead of an exception.
            return ModelDataFactory.parse(from);
        }
    };
    
    static Converter<Map<String, ?>, ModelData> MAP_TO_MODEL_DATA = new Converter<Map<String, ?>, ModelData>() {
        @Override
        public ModelData convert(Map<String, ?> from) {
            return ModelDataFactory.parse(from);
        }
    };
    
    ToT convert(FromT from);
}
