/*
 * Keeps an in-memory map from app id to AppSandbox, so each app id has at most one registered
 * sandbox. Callers register and unregister sandboxes, look them up by id, filter them by manifest
 * category, and check whether an incoming manifest differs in version from the registered one. The
 * map is a plain HashMap with no synchronization of its own.
 */
package com.hp.eos.android.sandbox.app;

import com.hp.eos.android.model.Manifest;
import com.hp.eos.android.sandbox.AppSandbox;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class MobilityAppRegistry implements ManifestVersionMapping {
	private Map<String, AppSandbox> sandboxes = new HashMap<String, AppSandbox>();
	/**
	 * Returns true when no sandbox is registered for the manifest's app id, or when the versions
	 * differ. StringUtils.equals treats two null versions as equal, so null against null gives
	 * false.
	 */
	public boolean isAppChanged(Manifest manifest){
		String appId = manifest.getAppId();
		AppSandbox sandbox = sandboxes.get(appId);
		boolean retVal = true;
		if(sandbox != null){
			Manifest existed = sandbox.getManifest();
			if(StringUtils.equals(existed.getVersion(), manifest.getVersion())){
				retVal = false;
			}
		}
		return retVal;
	}
	
	public AppSandbox getAppSandbox(String appId){
		return sandboxes.get(appId);
	}
	
	public String getVersion(String appId){
		AppSandbox sandbox = sandboxes.get(appId);
		return sandbox == null ? null : sandbox.getAppVersion();
	}
	
	/**
	 * A later registration with the same app id replaces the earlier one and returns the replaced
	 * sandbox, or null if there was none.
	 */
	public AppSandbox register(AppSandbox sandbox){
		return sandboxes.put(sandbox.getAppId(), sandbox);
	}
	
	public void unregister(AppSandbox sandbox){
		unregister(sandbox.getAppId());
	}
	
	public void unregister(String appId){
		sandboxes.remove(appId);
	}
	
	public Iterable<AppSandbox> getAppSandboxes(){
		return sandboxes.values();
	}
	
	/**
	 * Splits on commas without trimming, so "a, b" tests " b" rather than "b". Matching ignores
	 * case, and the break keeps each sandbox from being added more than once.
	 */
	public List<AppSandbox> getAppSandboxes(String categories){
		List<AppSandbox> list = new ArrayList<AppSandbox>(sandboxes.size());
		final String[] categorynames = categories.split(",");
		
		for(AppSandbox appSandbox : sandboxes.values()){
			for(String categoryname : categorynames){
				if(appSandbox.getManifest().getCategory().equalsIgnoreCase(categoryname)){
					list.add(appSandbox);
					break;
				}
			}
		}
		
		return list;
	}
}
