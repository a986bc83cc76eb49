/*
 * Installs bundled app resources from other installed packages that share this app's user id. Each
 * such package carries a plugin_res.zip asset. installPlugin reads apps.list from that zip and
 * sends it, with the sandbox's device info, to a remote calculation that picks a skin per app. It
 * then copies only the zip entries named by the chosen skins' manifests into the sandbox apps
 * root. On success it records the version in default shared preferences, which isPluginInstalled
 * later compares against. The asset is opened twice per install: once to collect the text files,
 * once to copy entries.
 */
package com.hp.eos.android.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.AssetManager;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.hp.eos.android.context.RuntimeContext;
import com.hp.eos.android.data.EOSMap;
import com.hp.eos.android.exception.InitializeException;
import com.hp.eos.android.sandbox.GlobalSandbox;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class PluginUtils {

	private static final String TAG = PluginUtils.class.getSimpleName();
	
	/**
	 * Lists installed packages that share this app's sharedUserId, excluding this app itself. Any
	 * failure ends the scan and returns what was collected so far, possibly an empty list. The
	 * shared user id is declared in the manifest.
	 */
	public static ArrayList<PackageInfo> getPluginPackageInfos() {
		Context context = RuntimeContext.getContext();
		ArrayList<PackageInfo> packageInfos = new ArrayList<PackageInfo>();
		PackageManager packageManager = context.getPackageManager();
		
		try {
			PackageInfo myPackageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
			List<PackageInfo> pis = packageManager.getInstalledPackages(0);
            if (pis != null) {
                for (PackageInfo pi : pis) {
                    if (myPackageInfo.sharedUserId.equals(pi.sharedUserId)) {
                        // only check EOS platform plugins
                        if ( !context.getPackageName().equals(pi.packageName) ) {
                            packageInfos.add(pi);
                        }
                    }
                }
            }
		} catch (Exception e) {
			Log.e(TAG, "getPluginPackageInfos -- " + e.toString());
		}
		return packageInfos;
	}
	
	/**
	 * Only the first key that the JSONObject iterator yields is recorded, as app id mapped to its
	 * version string; any later keys are ignored.
	 */
	public static void setPluginInstalled(String packageName) {
		try {
			String appsList = getAppsList(packageName);
			JSONObject appsListObject = new JSONObject(appsList);
			Iterator<String> appIds = appsListObject.keys();
			while (appIds.hasNext()) {
				String appId = appIds.next();
				String builtInVersion = appsListObject.optString(appId);
				Context context = RuntimeContext.getContext();
				SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putString(appId, builtInVersion);
				// commit writes synchronously, so an isPluginInstalled call made right after sees
				// the new value.
				editor.commit();
				break; // only support one apps
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * True only when a version is stored for the first app id and OSUtils.compareVersion(builtIn,
	 * stored) returns zero or less; a JSON parse failure yields false.
	 */
	public static boolean isPluginInstalled(String packageName) {
		try {
			String appsList = getAppsList(packageName);
			JSONObject appsListObject = new JSONObject(appsList);
			Iterator<String> appIds = appsListObject.keys();
			while (appIds.hasNext()) {
				String appId = appIds.next();
				String builtInVersion = appsListObject.optString(appId);
				Context context = RuntimeContext.getContext();
				SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
				String installedVersion = sharedPreferences.getString(appId, "");
				Log.d(TAG, "appId = " + appId + "; version = " + builtInVersion + "; installed = " + installedVersion);
				// getString defaults to "", so an empty value means this app id was never
				// recorded.
				if (!TextUtils.isEmpty(installedVersion)) {
					if (OSUtils.compareVersion(builtInVersion, installedVersion) <= 0) {
						return true;
					}
				}
				break; // only support one apps
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Returns a map keyed by the directory prefix that app entries use inside the zip, with the
	 * chosen skin name as each value. The API URL and the $deviceInfo map come from the global
	 * sandbox. Returns null when the calculation throws InitializeException.
	 */
	public static HashMap<String, String> calculateSkins(String appsList) {
		
		EOSMap deviceInfo = GlobalSandbox.sandbox().getMap("$deviceInfo");
		String apiUrl = RuntimeContext.getCalculateApiUrl(GlobalSandbox.sandbox());
		try {
			Map<String, String> skins = RuntimeContext.calculateSkins(apiUrl, deviceInfo, appsList);
			// The copy is a HashMap because the public unzip casts its map argument to HashMap.
			return new HashMap<String, String>(skins);
		} catch (InitializeException e) {
			Log.e(TAG, "calculateSkins -- " + e.toString());
		}
		return null;
	}
	
	public static boolean installPlugin(String packageName) {
		boolean result = false;
		
		// The trailing separator is kept so path names a directory for unzip's mkdirs check.
		String path = GlobalSandbox.sandbox().getAppsRoot().getAbsolutePath() + File.separator;
		
		String appsList = getAppsList(packageName);
		
		HashMap<String, String> skins = calculateSkins(appsList);
		if (skins == null) {
			Log.e(TAG, "Unable to get the best skins from the server side.");
			result = false;
		} else {
			result = unzip(packageName, path, skins);
			
			// The installed version is written only after a successful copy, so a failed install
			// does not make isPluginInstalled report true.
			if (result) {
				setPluginInstalled(packageName);
			}
		}
		return result;
	}
	
	/**
	 * Returns null when the asset has no apps.list entry, and also when the asset or package could
	 * not be read, since retreiveManifests then returns an empty or partial map.
	 */
	public static String getAppsList(String packageName) {
		Log.d(TAG, "getAppList");
		
		HashMap<String, String> manifests = retreiveManifests(packageName, RES_ZIP);
		
		String appsList = manifests.get("apps.list");
		if (appsList == null) {
			Log.e(TAG, "Unable to find the apps.list from the apps.zip");
		}
		
		return appsList;
	}

	/**
	 * Reads the named asset from another package's context as a zip stream. It collects the text
	 * of apps.list and of every entry ending in .manifest, keyed by full entry name. On failure it
	 * logs and returns whatever was read before the error.
	 */
	private static HashMap<String, String> retreiveManifests(String packageName, String assetName) {
		HashMap<String, String> resultMap = new HashMap<String, String>();
		
		InputStream inputStream = null;
		ZipInputStream zipInputStream = null;
		ZipEntry entry = null;
		
		try {
			Context context = RuntimeContext.getContext().createPackageContext(packageName, 0);
			AssetManager assetManager = context.getAssets();
			inputStream = assetManager.open(assetName);
			zipInputStream = new ZipInputStream(inputStream);
			
			while ((entry = zipInputStream.getNextEntry()) != null) {
				
				if (entry.getName().equals("apps.list") || entry.getName().endsWith(".manifest")) {

					// IOUtils.toString stops at the end of the current entry because
					// ZipInputStream reports end of stream there; the text is decoded with the
					// platform default charset.
					resultMap.put(entry.getName(), IOUtils.toString(zipInputStream));
				}
				
				zipInputStream.closeEntry();
			}
		} catch (IOException e) {
			Log.e(TAG, "Unable to get apps.list and manifest files from the asset " + assetName, e);
		} catch (NameNotFoundException e) {
			Log.e(TAG, "Unable to get apps.list and manifest files from package " + packageName, e);
		} finally {
			if (zipInputStream != null) {
				IOUtils.closeQuietly(zipInputStream);
			}
		}
		
		return resultMap;
	}

	private static final int DEFAULT_BUFFER_SIZE = 4096; // 4k

	private static final String RES_ZIP = "plugin_res.zip";
	
	public static boolean unzip(String packageName, String path, Map<String, String> skins) {
		Log.d(TAG, "unzip");
		
		boolean result = false;
		
		try {
			File pathTo = new File(path);
			if (!pathTo.exists() || !pathTo.isDirectory()) {
				if (!pathTo.mkdirs()) {
					Log.e(TAG, pathTo.getAbsolutePath() + " cannot create.");
				}
			}
			
			// skins must be a HashMap at runtime or this cast throws ClassCastException, which the
			// IOException handler does not catch.
			unzip(packageName, (HashMap)skins, path, RES_ZIP);
			
			result = true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * In the first pass, each manifest line "destination<TAB>entryName" maps the zip entry
	 * key/entryName to the destination key/destination. For example, with skin app1 set to phone,
	 * the line "www/index.html\tab12" in app1/phone.manifest maps entry app1/ab12 to
	 * app1/www/index.html. In the second pass, the mapped entries are streamed to those paths
	 * under appsRoot.
	 */
	private static void unzip(String packageName, HashMap<String, String> skins, String appsRoot, String assetName) throws IOException {
		
		HashMap<String, String> manifests = retreiveManifests(packageName, assetName);

		Map<String, String[]> fileMapping = new HashMap<String, String[]>();

		// MULTILINE makes ^ and $ match at each line; the greedy (.+) means the last tab on a line
		// splits destination from entry name, and the entry name must be word characters only.
		Pattern liner = Pattern.compile("^(.+)\\t(\\w+)$",
				Pattern.MULTILINE);

		int fileCount = 0;
		for (Entry<String, String> skin : skins.entrySet()) {
			String key = skin.getKey();
			key += '/';
			
			String manifestKey = key + skin.getValue() + ".manifest";
			// remove, not get, so a manifest that one app has used cannot be picked again.
			String manifestStr = manifests.remove(manifestKey);

			if (TextUtils.isEmpty(manifestStr)) {

				// If the chosen skin's manifest is missing or empty, app1/default.manifest is
				// tried next; the app is skipped if the skin already was default or the fallback
				// is also missing.
				if (skin.getValue().equals("default")) {
					continue;
				}
				
				manifestKey = key + "default" + ".manifest";
				manifestStr = manifests.remove(manifestKey);

				if (TextUtils.isEmpty(manifestStr)) {
					continue;
				}
			}

			Matcher matcher = liner.matcher(manifestStr);
			while (matcher.find()) {
				String k = key + matcher.group(2);
				String v = key + matcher.group(1);

				// Several destinations may name the same zip entry, so the array is grown by one
				// per extra destination; fileCount counts destinations, not distinct entries.
				String[] v2 = fileMapping.remove(k);
				if (v2 == null) {
					v2 = new String[] { v };
					fileMapping.put(k, v2);
				} else {
					String[] v3 = new String[v2.length + 1];
					for (int i = 0; i < v2.length; ++i) {
						v3[i] = v2[i];
					}
					v3[v2.length] = v;
					fileMapping.put(k, v3);
				}
				fileCount++;
			}
		}

		Log.d(TAG, "Installing the built in mobility apps: " + fileCount + " files.");
		
		InputStream inputStream = null;
		ZipInputStream zipInputStream = null;
		ZipEntry entry = null;
		
		try {
			Context context = RuntimeContext.getContext().createPackageContext(packageName, 0);
			AssetManager assetManager = context.getAssets();
			inputStream = assetManager.open(assetName);
			zipInputStream = new ZipInputStream(inputStream);
			
			// Caches parent directories already checked, so exists and mkdirs run once per folder
			// instead of once per file.
			Set<String> folders = new HashSet<String>();
			while ((entry = zipInputStream.getNextEntry()) != null) {

				String key = entry.getName();
				// Removing the mapping means a later entry with the same name is not written
				// again; entries with no mapping are skipped.
				String[] v2 = fileMapping.remove(key);
				
				if (v2 != null) {
					// found!!
					OutputStream[] streams = new OutputStream[v2.length];
					for (int i = 0; i < v2.length; ++i) {
						String v = v2[i];
						
						File save = new File(appsRoot, v);

						String parent = save.getParent();

						if (!folders.contains(parent)) {
							folders.add(parent);
							File saveParent = save.getParentFile();
							if (!saveParent.exists()) {
								saveParent.mkdirs();
							}
						}

						// A destination that cannot be opened stays null and is skipped, while the
						// other copies of the entry are still written.
						try {
							streams[i] = new FileOutputStream(save);
						}
						catch (Exception e) {
							Log.w(TAG, "Unable to create " + v, e);
						}
					}

					try {
					int n;
					byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
					// Each buffer is decompressed once and fanned out to every open destination; a
					// write failure closes and drops only that one stream.
					while (-1 != (n = zipInputStream.read(buffer))) {
						for (int i = 0; i < streams.length; ++i) {
							OutputStream stream = streams[i];
							if (stream != null) {
								try {
									stream.write(buffer, 0, n);
								} catch (Exception e) {
									IOUtils.closeQuietly(stream);
									streams[i] = null;
								}
							}
						}
					}

					} finally {
					// Runs even if reading the entry throws, so no destination file handle is left
					// open.
					for (OutputStream os : streams) {
						if (os != null) {
							IOUtils.closeQuietly(os);
						}
					}
					}
				}

				zipInputStream.closeEntry();
			}
		} catch (IOException e) {
			Log.e(TAG, "Unable to get apps.list and manifest files from the apps.zip", e);
			// Rethrown so the public unzip returns false; NameNotFoundException is only logged,
			// and the install then counts as successful with nothing copied.
			throw e;
		} catch (NameNotFoundException e) {
			Log.e(TAG, "Unable to get apps.list and manifest files from the package " + packageName, e);
		} finally {
			if (zipInputStream != null) {
				IOUtils.closeQuietly(zipInputStream);
			}
		}
	}
}
