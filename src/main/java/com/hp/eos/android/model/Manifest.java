package com.hp.eos.android.model;

import com.hp.eos.android.utils.JSONUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The descriptor of an installed app, read from the JSON manifest in the app's folder. Only
 * "appId" is required; a missing text key gives "", a missing list or map gives an empty one.
 */
public class Manifest {

	private final String appId;
	private final String version;
	private final String index;
	private final String name;
	private final String category;
	private final String loadModel;
	private final Map<String, Object> metadata;
	// Lua source run in the app's state when its sandbox is created
	private final List<String> scripts;
	// ids of the apps whose lua folders this app uses
	private final List<String> libraries;

	public Manifest(JSONObject json) throws JSONException {
		this.appId = json.getString("appId");
		this.version = json.optString("version");
		this.index = json.optString("index");
		this.name = json.optString("name");
		this.category = json.optString("category");
		this.loadModel = json.optString("loadModel");
		JSONObject metadataObj = json.optJSONObject("metadata");
		this.metadata = metadataObj == null ? new HashMap<String, Object>() : JSONUtil.toHashMap(metadataObj);
		this.scripts = toStringList(json.optJSONArray("scripts"));
		this.libraries = toStringList(json.optJSONArray("libraries"));
	}

	private static List<String> toStringList(JSONArray array) throws JSONException {
		List<String> list = new ArrayList<String>();
		if (array != null) {
			for (int i = 0; i < array.length(); i++) {
				list.add(array.getString(i));
			}
		}
		return list;
	}

	public String getAppId() {
		return appId;
	}

	public String getVersion() {
		return version;
	}

	public String getIndex() {
		return index;
	}

	public String getName() {
		return name;
	}

	public String getCategory() {
		return category;
	}

	public String getLoadModel() {
		return loadModel;
	}

	public Map<String, Object> getMetadata() {
		return metadata;
	}

	public Iterable<String> getScripts() {
		return scripts;
	}

	public Iterable<String> getLibraries() {
		return libraries;
	}
}
