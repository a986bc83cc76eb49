package com.hp.eos.prepkg.reader.model;

import java.util.List;

/**
 * One prepackaged app: its name (the app id), its fixed paths and its skins.
 */
public class MobilityApp {
	private String appName;
	private List<String> fixedPaths;
	private List<MobilityAppSkin> skins;

	public MobilityApp(String appName, List<String> fixedPaths, List<MobilityAppSkin> skins) {
		this.appName = appName;
		this.fixedPaths = fixedPaths;
		this.skins = skins;
	}

	public String getAppName() {
		return appName;
	}

	public List<MobilityAppSkin> getSkins() {
		return skins;
	}
}
