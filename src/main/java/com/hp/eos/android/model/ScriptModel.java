package com.hp.eos.android.model;

import java.io.Serializable;

/**
 * A script of a page, named by its src: a path inside the app, or an app:// or data:// uri.
 */
public class ScriptModel implements Serializable {
	private static final long serialVersionUID = -6018225361930712283L;

	private final String src;

	public ScriptModel(String src) {
		this.src = src;
	}

	public String getSrc() {
		return src;
	}

	@Override
	public String toString() {
		return src;
	}
}
