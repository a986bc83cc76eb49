package com.hp.eos.android.model.data;

import com.hp.eos.android.model.PNum;

/**
 * Read-only keyed view of one layout object, backed by JSON or by a map. Getters without a default
 * give the backing store's own default for a missing key.
 */
public interface ModelData {

	ModelData getChild(String key);

	Iterable<ModelData> each(String key);

	boolean has(String key);

	boolean getBoolean(String key);

	boolean getBoolean(String key, boolean defaultValue);

	int getInteger(String key);

	int getInteger(String key, int defaultValue);

	float getFloat(String key);

	float getFloat(String key, float defaultValue);

	double getDouble(String key);

	double getDouble(String key, double defaultValue);

	String getString(String key);

	String getString(String key, String defaultValue);

	Object getObject(String key);

	PNum getPNum(String key);

	PNum getPNum(String key, PNum defaultValue);

}
