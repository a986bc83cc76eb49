/*
 * Static entry points that turn bytes, JSON text, a JSON object or a map into model data. Null,
 * empty or unparsable input gives null instead of an exception.
 */
package com.hp.eos.android.model.data;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public final class ModelDataFactory {

    public static ModelData parse(byte[] data) {
        // The bytes are decoded with the platform default charset before parsing.
        return data == null || data.length == 0 ? null : parse(new String(data));
    }

    public static ModelData parse(String data) {
        ModelData modelData = null;
        if (!StringUtils.isEmpty(data)) {
            try {
                // Text that is valid JSON but not an object, such as "[1,2]", throws here and ends
                // as null.
                JSONObject jsonObj = new JSONObject(data);
                modelData = parse(jsonObj);
            } catch (JSONException e) {
            }
        }

        return modelData;
    }

    public static ModelData parse(JSONObject data) {
        return data == null ? null : new JsonModelData(data);
    }
    
    public static ModelData parse(Map<String,?> data) {
        return data == null ? null : new MapModelData(data);
    }

    public static ModelDataBuilder createBuilder(String qName) {
        return new MapModelDataBuilder(qName);
    }

}
