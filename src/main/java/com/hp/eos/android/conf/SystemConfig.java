/*
 * Builds the app's startup settings from a Properties object for one environment name. load first
 * copies environment-specific keys over their plain keys, then the private constructor reads each
 * setting with defaults and throws ConfigurationException when app.name or server.http is empty.
 * load turns that into an InitializeException and stores a successful result in the static CURRENT
 * field. The Properties object is changed in place and kept, so both get methods see the merged
 * values.
 */
package com.hp.eos.android.conf;

import android.util.Log;

import com.hp.eos.android.context.RuntimeContext;
import com.hp.eos.android.exception.InitializeException;

import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

/**
 * 应用启动配置
 */
public class SystemConfig {

	private static final String TAG = SystemConfig.class.getSimpleName();

	public static int DEFAULT_CONFIG_ORIENTATION = 0;

	/**
	 * Assigned by load after a successful build; a failed load leaves the previous value in place.
	 */
	public static SystemConfig CURRENT = null;

	public final static String DEFAULT_SYSTEM_DATABASE = "eos.sqlite";

	public static boolean isDebug = false;

	/**
	 * 当前环境
	 */
	private String env;

	/**
	 * 应用名称
	 */
	private String appName;
	/**
	 * 图片放置的文件夹
	 */
	private String imagesavedir;

	private String appVersion;

	private String appBootstrap;

	private String serverHttp;

	private String serverHttps;

	private Storage storage;
	private String storageHome;
	private boolean storageProdMode;
	private long storageMinLimit;
	private String[] storageRequiredApps;

	private int httpTimeout;
	private String httpUserAgent;
	private String httpProxyHost;
	private int httpProxyPort;

	private String databaseSystem;

	private Properties properties;

	/**
	 * Copies every property prefixed with "%env." over its unprefixed key, then builds the config.
	 */
	public static SystemConfig load(String env, Properties properties) throws InitializeException {
		String prefix = "%" + env + ".";
		// Iterates over an array copy of the keys because setProperty adds keys to the same table,
		// which would break a live keySet iteration. With env "dev", "%dev.server.http" is copied
		// to "server.http"; the prefixed key stays too.
		for (Object propKey : properties.keySet().toArray()) {
			String key = (String) propKey;
			if (key.startsWith(prefix)) {
				String newKey = key.substring(prefix.length());
				properties.setProperty(newKey, properties.getProperty(key));
			}
		}
		SystemConfig config;
		try {
			config = new SystemConfig(env, properties);
		} catch (ConfigurationException e) {
			Log.e(TAG, "Unable to load the SystemConfig from the app.properties.", e);
			// The missing key name reaches only the log; the thrown exception carries the text
			// RuntimeContext.getString returns for "boot_error_property_notfound".
			throw new InitializeException(RuntimeContext.getString("boot_error_property_notfound"));
		}
		CURRENT = config;
		return config;
	}

	private SystemConfig(String env, Properties properties) throws ConfigurationException {
		this.env = env;
		this.appName = properties.getProperty("app.name");
		if (StringUtils.isEmpty(appName))
			throw new ConfigurationException("app.name");

		if (properties.containsKey("storage.imagesavedir")) {
			this.imagesavedir = properties.getProperty("storage.imagesavedir");
		}

		// Falls back to "mkdownload" both when the key is absent and when it is present but empty.
		if (StringUtils.isEmpty(imagesavedir)) {
			imagesavedir = "mkdownload";
		}

		// getProperty's default applies only to an absent key, so an empty app.version stays
		// empty, while app.bootstrap gets a second emptiness check below.
		this.appVersion = properties.getProperty("app.version", "0.0.0");
		this.appBootstrap = properties.getProperty("app.bootstrap", "Bootstrap");

		if (StringUtils.isEmpty(appBootstrap))
			appBootstrap = "Bootstrap";

		this.serverHttp = properties.getProperty("server.http");
		if (StringUtils.isEmpty(serverHttp))
			throw new ConfigurationException("server.http");

		this.serverHttps = properties.getProperty("server.https");
		if (StringUtils.isEmpty(serverHttps))
			serverHttps = serverHttp;

		// Matching is case-insensitive via toUpperCase and defaults to AUTO; a name that is no
		// Storage constant makes valueOf throw IllegalArgumentException, which load does not
		// catch.
		String storage = properties.getProperty("storage", Storage.AUTO.toString()).toUpperCase();
		this.storage = Storage.valueOf(storage);
		this.storageHome = properties.getProperty("storage.home", appName);
		this.storageProdMode = "prod".equalsIgnoreCase(properties.getProperty("storage.mode"));
		// NumberUtils returns the default, 300 here or 10000 and 8080 below, for both missing and
		// unparsable text.
		this.storageMinLimit = NumberUtils.toLong(properties.getProperty("storage.minlimit"), 300);
		// split returns null for a missing key and drops empty pieces, so "a,,b" gives {"a","b"};
		// a null or empty result falls back to Bootstrap and framework.
		this.storageRequiredApps = StringUtils.split(properties.getProperty("storage.requiredApps"), ",");
		if (storageRequiredApps == null || storageRequiredApps.length == 0) {
			this.storageRequiredApps = new String[] { "Bootstrap", "framework" };
		}

		this.httpTimeout = NumberUtils.toInt(properties.getProperty("http.timeout"), 10000);
		this.httpUserAgent = properties.getProperty("http.userAgent", "EOS Client");
		this.httpProxyHost = properties.getProperty("http.proxyHost", "");
		this.httpProxyPort = NumberUtils.toInt(properties.getProperty("http.proxyPort"), 8080);

		this.databaseSystem = properties.getProperty("database.system");
		if (StringUtils.isEmpty(databaseSystem)) {
			databaseSystem = DEFAULT_SYSTEM_DATABASE;
		}

		this.properties = properties;
	}

	public String getImagesavedir() {
		return imagesavedir;
	}

	public String getEnv() {
		return env;
	}

	public String getAppName() {
		return appName;
	}

	public String getAppVersion() {
		return appVersion;
	}

	public String getAppBootstrap() {
		return appBootstrap;
	}

	public String getServerHttp() {
		return serverHttp;
	}

	public String getServerHttps() {
		return serverHttps;
	}

	public Storage getStorage() {
		return storage;
	}

	public String getStorageHome() {
		return storageHome;
	}

	public boolean isStorageProdMode() {
		return storageProdMode;
	}

	public String[] getStorageRequiredApps() {
		return storageRequiredApps;
	}

	public int getHttpTimeout() {
		return httpTimeout;
	}

	/**
	 * Appends the version, so the defaults give "EOS Client/0.0.0".
	 */
	public String getHttpUserAgent() {
		return httpUserAgent + "/" + appVersion;
	}

	public String getHttpProxyHost() {
		return httpProxyHost;
	}

	/**
	 * The proxy host and port are the only settings with setters and can change after load.
	 */
	public void setHttpProxyHost(String httpProxyHost) {
		this.httpProxyHost = httpProxyHost;
	}

	public int getHttpProxyPort() {
		return httpProxyPort;
	}

	public void setHttpProxyPort(int httpProxyPort) {
		this.httpProxyPort = httpProxyPort;
	}

	public String getSystemDatabase() {
		return databaseSystem;
	}

	/**
	 * Returns null for an absent key; lookup covers every loaded key, not just the typed ones.
	 */
	public String get(String name) {
		return properties.getProperty(name);
	}

	public long getStorageMinLimit() {
		return storageMinLimit;
	}

	public String get(String name, String defaultValue) {
		return properties.getProperty(name, defaultValue);
	}

}
