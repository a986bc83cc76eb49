package com.hp.eos.android.sandbox;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.hp.eos.android.cache.FileCache;
import com.hp.eos.android.conf.SystemConfig;
import com.hp.eos.android.context.RuntimeContext;
import com.hp.eos.android.event.notification.BaseEvent;
import com.hp.eos.android.event.notification.EventDispatcher;
import com.hp.eos.android.model.Manifest;
import com.hp.eos.android.sandbox.app.MobilityAppRegistry;
import com.hp.eos.android.service.HttpService;
import com.hp.eos.android.utils.ZipUtil;
import com.hp.eos.android.view.ProgressMonitor;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

/**
 * The process-wide sandbox. It owns the storage root and its apps, data and temp folders, the
 * installed apps (one AppSandbox each) and the global values shared by all apps, such as
 * "$server", "$sessionId" and "$deviceInfo".
 *
 * Layout under the root base: &lt;storage.home&gt;/apps/&lt;appId&gt;, data/&lt;appId&gt;, tmp and the system
 * database; in prod mode the three folders are .apps, .data and .tmp.
 */
public class GlobalSandbox extends DefaultSandbox {

    /**
     * The descriptor every app folder holds, read into a Manifest.
     */
    public static final String MANIFEST_FILE = "manifest.json";

    /**
     * The app whose lua/initialize_default.lua runs before every other app's initialize.lua.
     */
    private static final String FRAMEWORK_APP_ID = "framework";

    private static GlobalSandbox sandbox;

    private final SystemConfig config;
    private final File rootBase;
    private final File root;
    private final File appsRoot;
    private final File dataRoot;
    private final File tempRoot;

    private final MobilityAppRegistry registry = new MobilityAppRegistry();
    private final EventDispatcher eventDispatcher = new EventDispatcher();

    /**
     * Gives the folder under which the storage home is created.
     */
    public interface GlobalRootPath {
        File getRootFile();
    }

    /**
     * Creates the global sandbox for the config and makes it the one sandbox() returns.
     */
    public static GlobalSandbox initial(SystemConfig config, Context context, GlobalRootPath rootPath) {
        sandbox = new GlobalSandbox(config, rootPath.getRootFile());
        return sandbox;
    }

    /**
     * Null before initial.
     */
    public static GlobalSandbox sandbox() {
        return sandbox;
    }

    private GlobalSandbox(SystemConfig config, File rootBase) {
        this.config = config;
        this.rootBase = rootBase;
        this.root = new File(rootBase, config.getStorageHome());
        boolean prod = config.isStorageProdMode();
        this.appsRoot = new File(root, prod ? ".apps" : "apps");
        this.dataRoot = new File(root, prod ? ".data" : "data");
        this.tempRoot = new File(root, prod ? ".tmp" : "tmp");

        // an older layout (apps, data, tmp) is moved to the prod folders before they are created
        RuntimeContext.migrateOldData(this);

        appsRoot.mkdirs();
        dataRoot.mkdirs();
        tempRoot.mkdirs();

        put("$server", config.getServerHttp());
    }

    public File getRootBase() {
        return rootBase;
    }

    public File getRoot() {
        return root;
    }

    public File getAppsRoot() {
        return appsRoot;
    }

    public File getTempRoot() {
        return tempRoot;
    }

    public File getAppFolder(String appId) {
        return new File(appsRoot, appId);
    }

    @Override
    public AppSandbox getAppSandbox() {
        return null;
    }

    @Override
    public String getDataPath() {
        return dataRoot.getAbsolutePath();
    }

    public AppSandbox getAppSandbox(String appId) {
        return registry.getAppSandbox(appId);
    }

    /**
     * The first open page of the app with this page id, or null.
     */
    public PageSandbox getPageSandbox(String appId, String pageId) {
        AppSandbox appSandbox = registry.getAppSandbox(appId);
        if (appSandbox != null) {
            for (PageSandbox pageSandbox : appSandbox.getPageSandboxs()) {
                if (StringUtils.equals(pageSandbox.getPageId(), pageId)) {
                    return pageSandbox;
                }
            }
        }
        return null;
    }

    /**
     * The apps whose category is in the comma-separated list.
     */
    public List<AppSandbox> listApps(String categories) {
        return registry.getAppSandboxes(categories);
    }

    /**
     * Registers every app folder under the apps root, the framework app first, and drops the apps
     * whose folder is gone. An app whose version did not change keeps its sandbox.
     */
    public synchronized void scanApps() {
        List<String> appIds = new ArrayList<String>();
        File[] folders = appsRoot.listFiles();
        if (folders != null) {
            for (File folder : folders) {
                if (folder.isDirectory()) {
                    appIds.add(folder.getName());
                }
            }
        }
        if (appIds.remove(FRAMEWORK_APP_ID)) {
            appIds.add(0, FRAMEWORK_APP_ID);
        }

        List<AppSandbox> gone = new ArrayList<AppSandbox>();
        for (AppSandbox appSandbox : registry.getAppSandboxes()) {
            if (!appIds.contains(appSandbox.getAppId())) {
                gone.add(appSandbox);
            }
        }
        for (AppSandbox appSandbox : gone) {
            registry.unregister(appSandbox);
            appSandbox.destroy();
        }

        for (String appId : appIds) {
            scanApp(appId);
        }
    }

    /**
     * Reads the app's manifest and, when the app is new or its version changed, creates its
     * sandbox, runs its install and patch callbacks and registers it. Returns null when the folder
     * holds no readable manifest.
     */
    public synchronized AppSandbox scanApp(String appId) {
        File appFolder = getAppFolder(appId);
        byte[] data = FileCache.readFile(new File(appFolder, MANIFEST_FILE));
        if (data == null) {
            Log.w(TAG, "No manifest in " + appFolder);
            return null;
        }

        Manifest manifest;
        try {
            manifest = new Manifest(new JSONObject(new String(data, "UTF-8")));
        } catch (Exception e) {
            Log.w(TAG, "Unable to read the manifest of " + appId, e);
            return null;
        }

        if (!registry.isAppChanged(manifest)) {
            return registry.getAppSandbox(manifest.getAppId());
        }

        AppSandbox appSandbox = new AppSandbox(this, manifest, appFolder, new File(dataRoot, manifest.getAppId()));
        AppSandbox old = registry.register(appSandbox);
        if (old != null) {
            old.destroy();
        }
        try {
            appSandbox.installApp();
            appSandbox.patchApp();
        } catch (IOException e) {
            Log.w(TAG, "Unable to run the install callbacks of " + appId, e);
        }
        appSandbox.load();
        return appSandbox;
    }

    /**
     * Unpacks an app package (a zip of the app folder's content) into the app's folder, replacing
     * what was there. When another version was installed, it is recorded for the app's onPatched.
     */
    public synchronized boolean installFile(String path, String appId) {
        File appFolder = getAppFolder(appId);
        String oldVersion = registry.getVersion(appId);
        try {
            FileUtils.deleteDirectory(appFolder);
            ZipUtil.unzip(path, appFolder.getAbsolutePath());
        } catch (IOException e) {
            Log.w(TAG, "Unable to install " + path + " as " + appId, e);
            return false;
        }
        if (oldVersion != null) {
            RuntimeContext.getSystemDatabase().save(appId, oldVersion, "$patchfrom");
        }
        return true;
    }

    /**
     * Downloads an app package and installs and registers it. version names the version the
     * package replaces, given to the app's onPatched.
     */
    public boolean installURL(String url, String appId, String version) {
        File file = HttpService.httpService.download(url, (ProgressMonitor) null);
        if (file == null) {
            return false;
        }
        boolean installed = installFile(file.getAbsolutePath(), appId);
        FileUtils.deleteQuietly(file);
        if (installed) {
            if (StringUtils.isNotEmpty(version)) {
                RuntimeContext.getSystemDatabase().save(appId, version, "$patchfrom");
            }
            scanApp(appId);
        }
        return installed;
    }

    /**
     * Removes an installed app and its folder. The required apps (storage.requiredApps) are not
     * removed. Returns false when nothing was removed.
     */
    public synchronized boolean removeApp(String appId) {
        if (ArrayUtils.contains(config.getStorageRequiredApps(), appId)) {
            return false;
        }
        AppSandbox appSandbox = registry.getAppSandbox(appId);
        if (appSandbox != null) {
            registry.unregister(appId);
            appSandbox.destroy();
        }
        File appFolder = getAppFolder(appId);
        boolean removed = appFolder.exists() && FileUtils.deleteQuietly(appFolder);
        RuntimeContext.getSystemDatabase().delete(appId, "$installed");
        return removed || appSandbox != null;
    }

    /**
     * Removes every app but the required ones and, with storage, empties the apps' data folders.
     * The built-in apps are installed again on the next start.
     */
    public synchronized void reset(boolean withStorage) {
        File[] folders = appsRoot.listFiles();
        if (folders != null) {
            for (File folder : folders) {
                removeApp(folder.getName());
            }
        }
        if (withStorage) {
            File[] dataFolders = dataRoot.listFiles();
            if (dataFolders != null) {
                for (File folder : dataFolders) {
                    try {
                        FileUtils.cleanDirectory(folder);
                    } catch (Exception e) {
                        Log.w(TAG, "Unable to clean " + folder, e);
                    }
                }
            }
        }
        RuntimeContext.getSystemDatabase().delete("appsbuildin" + config.getAppVersion(), "");
        scanApps();
    }

    /**
     * Opens, creating it if needed, a database file in the storage root.
     */
    public SQLiteDatabase openOrCreateDatabase(String name) {
        return SQLiteDatabase.openOrCreateDatabase(new File(root, name), null);
    }

    /**
     * Scripts bind event handlers through it: eventDispatcher:bind(key, function(e) ... end).
     */
    public EventDispatcher getEventDispatcher() {
        return eventDispatcher;
    }

    /**
     * Returns the number of actions that got the event.
     */
    public int dispatchEvent(BaseEvent event) {
        return eventDispatcher.dispatchEvent(event);
    }

    public String getSessionId() {
        return (String) get("$sessionId");
    }

    public String getSecureCode() {
        return (String) get("$secureCode");
    }

    public String getUserSN() {
        return (String) get("$userSN");
    }

    @Override
    public String toString() {
        return String.format("<GlobalSandbox root=%s>", root);
    }
}
