/*
 * Wraps an org.json object and answers model-data lookups through its opt methods, which return
 * defaults instead of throwing on missing or mistyped keys. Nested objects come back as new
 * wrappers, and arrays come back as iterables whose elements are converted one at a time.
 */
package com.hp.eos.android.model.data;

import com.hp.eos.android.model.PNum;

import java.util.Collections;

import org.apache.commons.lang.NullArgumentException;
import org.json.JSONArray;
import org.json.JSONObject;

class JsonModelData implements ModelData {
	private JSONObject data;

	public JsonModelData(JSONObject data) {
		if (data == null) {
			throw new NullArgumentException("data");
		}

		this.data = data;
	}

	@Override
	public ModelData getChild(String key) {
		// optJSONObject gives null when the key is absent or holds a non-object, so callers get
		// null rather than an empty wrapper.
		JSONObject jsonObj = data.optJSONObject(key);
		return jsonObj == null ? null : new JsonModelData(jsonObj);
	}

	@Override
	public Iterable<ModelData> each(String key) {
		JSONArray jsonArray = data.optJSONArray(key);
		// A missing key, a non-array value and an empty array all yield the empty list, so callers
		// can loop without a null check.
		if (jsonArray == null || jsonArray.length() == 0) {
			return Collections.emptyList();
		}

		return new JSONArrayIterable<ModelData>(jsonArray, Converter.JSON_OBJECT_TO_MODEL_DATA);
	}

	@Override
	public boolean has(String key) {
		return data.has(key);
	}

	@Override
	public boolean getBoolean(String key) {
		return this.data.optBoolean(key);
	}

	@Override
	public boolean getBoolean(String key, boolean defaultValue) {
		return this.data.optBoolean(key, defaultValue);
	}

	@Override
	public int getInteger(String key) {
		return this.data.optInt(key);
	}

	@Override
	public int getInteger(String key, int defaultValue) {
		return this.data.optInt(key, defaultValue);
	}

	@Override
	public float getFloat(String key) {
		// With no default, a missing or non-numeric key gives NaN, and the cast to float keeps it
		// NaN.
		return (float) this.data.optDouble(key);
	}

	@Override
	public float getFloat(String key, float defaultValue) {
		return (float) this.data.optDouble(key, defaultValue);
	}

	@Override
	public double getDouble(String key) {
		return this.data.optDouble(key);
	}

	@Override
	public double getDouble(String key, double defaultValue) {
		return this.data.optDouble(key, defaultValue);
	}

	@Override
	public String getString(String key) {
		// A null fallback makes an absent key return null rather than an empty string.
		return this.data.optString(key, null);
	}

	@Override
	public String getString(String key, String defaultValue) {
		return this.data.optString(key, defaultValue);
	}

    @Override
    public Object getObject(String key) {
        return this.data.opt(key);
    }

    @Override
    public PNum getPNum(String key) {
        return PNum.pnumWithObject(this.data.opt(key));
    }

    @Override
    public PNum getPNum(String key, PNum defaultValue) {
        // A null default is replaced by PNum.NULL before the call.
        return PNum.pnumWithObject(this.data.opt(key), defaultValue == null ? PNum.NULL : defaultValue);
    }

}
