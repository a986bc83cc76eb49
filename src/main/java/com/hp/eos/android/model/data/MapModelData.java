/*
 * Answers model-data lookups from a string-keyed map and coerces each stored value to the
 * requested type by checking its runtime class. Nested maps or JSON objects become child wrappers,
 * and lists or JSON arrays become iterables of converted elements. Each single-argument getter
 * calls its two-argument form with a fixed default.
 */
package com.hp.eos.android.model.data;

import com.hp.eos.android.model.PNum;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.NullArgumentException;
import org.apache.commons.lang.math.NumberUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class MapModelData implements ModelData {

	/**
	 * The map is stored as passed in, so later changes to it show through every getter.
	 */
	private Map<String, ?> data;

	public MapModelData(Map<String, ?> data) {
		if (data == null) {
			throw new NullArgumentException("data");
		}
		this.data = data;
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public ModelData getChild(String key) {
		Object obj = this.data.get(key);
		// Nested maps and JSON objects are both accepted as child data
		if (obj instanceof Map) {
			return new MapModelData((Map) obj);
		} else if (obj instanceof JSONObject) {
			return new JsonModelData((JSONObject) obj);
		}

		return null;
	}

	@Override
	public Iterable<ModelData> each(String key) {
		Object obj = this.data.get(key);
		// Only JSON arrays and lists are iterated; any other value, including null or an absent
		// key, gives an empty list.
		if (obj instanceof JSONArray) {
			JSONArray jsonArray = (JSONArray) obj;
			return jsonArray.length() == 0 ? Collections.<ModelData> emptyList() : new JSONArrayIterable<ModelData>(
					jsonArray, Converter.JSON_OBJECT_TO_MODEL_DATA);
		} else if (obj instanceof List) {
			List<?> list = (List<?>) obj;
			return list.isEmpty() ? Collections.<ModelData> emptyList() : new ListIterable<ModelData>(list, Converter.MAP_TO_MODEL_DATA);
		} else {
			return Collections.<ModelData> emptyList();
		}
	}

	@Override
	public boolean has(String key) {
		return this.data.containsKey(key);
	}

	@Override
	public boolean getBoolean(String key) {
		return getBoolean(key, false);
	}

	@Override
	public boolean getBoolean(String key, boolean defaultValue) {
		Object obj = this.data.get(key);
		// A number counts as true when its int value is nonzero, so 2.7 becomes 2 and true, while
		// 0.4 becomes 0 and false. A string goes through BooleanUtils, which accepts words such as
		// "true", "yes" or "on" and returns false, not the default, for anything else, such as
		// "1".
		if (obj instanceof Boolean) {
			return (Boolean) obj;
		} else if (obj instanceof Number) {
			return BooleanUtils.toBoolean(((Number) obj).intValue());
		} else if (obj instanceof String) {
			return BooleanUtils.toBoolean((String) obj);
		}
		return defaultValue;
	}

	@Override
	public int getInteger(String key) {
		return getInteger(key, 0);
	}

	@Override
	public int getInteger(String key, int defaultValue) {
		Object obj = this.data.get(key);
		// intValue truncates, so 3.9 gives 3. A string that fails to parse, such as "abc", falls
		// back to the default, and any other object is parsed from its toString form.
		if (obj instanceof Number) {
			return ((Number) obj).intValue();
		} else if (obj instanceof String) {
			return NumberUtils.toInt((String) obj, defaultValue);
		} else if (obj != null) {
			return NumberUtils.toInt(obj.toString(), defaultValue);
		}
		return defaultValue;
	}

	@Override
	public float getFloat(String key) {
		// The default here is NaN, while getInteger defaults to 0, so a missing key can be
		// detected with Float.isNaN.
		return getFloat(key, Float.NaN);
	}

	@Override
	public float getFloat(String key, float defaultValue) {
		Object obj = this.data.get(key);
		if (obj instanceof Number) {
			return ((Number) obj).floatValue();
		} else if (obj instanceof String) {
			return NumberUtils.toFloat((String) obj, defaultValue);
		} else if (obj != null) {
			return NumberUtils.toFloat(obj.toString(), defaultValue);
		}
		return defaultValue;
	}

	@Override
	public double getDouble(String key) {
		return getDouble(key, Double.NaN);
	}

	@Override
	public double getDouble(String key, double defaultValue) {
		Object obj = this.data.get(key);
		if (obj instanceof Number) {
			return ((Number) obj).doubleValue();
		} else if (obj instanceof String) {
			return NumberUtils.toDouble((String) obj, defaultValue);
		} else if (obj != null) {
			return NumberUtils.toDouble(obj.toString(), defaultValue);
		}
		return defaultValue;
	}

	@Override
	public String getString(String key) {
		return getString(key, null);
	}

	@Override
	public String getString(String key, String defaultValue) {
		// A key that is present but mapped to null returns the default, just like an absent key;
		// any other value is turned into a string, so 5 becomes "5".
		if (this.data.containsKey(key)) {
			Object obj = this.data.get(key);
			if (obj != null) {
				return obj.toString();
			}
		}

		return defaultValue;
	}

	@Override
	public Object getObject(String key) {
		return this.data.get(key);
	}

	@Override
	public PNum getPNum(String key) {
		return PNum.pnumWithObject(this.data.get(key));
	}

	@Override
	public PNum getPNum(String key, PNum defaultValue) {
		return PNum.pnumWithObject(this.data.get(key), defaultValue == null ? PNum.NULL : defaultValue);
	}

	@Override
	public String toString() {
		return this.data.toString();
	}

}
