/*
 * Holds process-wide static state for the runtime: the application Context, the root and current
 * activities, the system config and database, and a lazily built prepkg file manager. start asks
 * for the phone permission. On success it runs the private init on a new thread, which registers
 * services, builds the GlobalSandbox and moves data left under an earlier root. Unless a saved
 * flag for this app version says the built-in apps are installed, it installs them through the
 * InitializeListener, then scans apps and notifies each RuntimeContextListener. Permission results
 * reach onRequestPermissionsResult, which dispatches to listeners kept per request code by
 * addPermissListener.
 */
package com.hp.eos.android.context;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.util.SimpleArrayMap;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;

import com.hp.eos.android.activity.PageContainerActivity;
import com.hp.eos.android.adapter.ESize;
import com.hp.eos.android.conf.SystemConfig;
import com.hp.eos.android.data.EOSMap;
import com.hp.eos.android.database.SystemDatabase;
import com.hp.eos.android.database.SystemDatabaseImpl;
import com.hp.eos.android.exception.InitializeException;
import com.hp.eos.android.sandbox.GlobalSandbox;
import com.hp.eos.android.service.DeviceService;
import com.hp.eos.android.service.ESRegistry;
import com.hp.eos.android.service.HttpService;
import com.hp.eos.android.service.LUA_DeviceInfoService;
import com.hp.eos.android.service.LUA_LocaleService;
import com.hp.eos.android.service.appmanagement.AppManagementServiceImpl;
import com.hp.eos.android.service.download.DownloadServiceImpl;
import com.hp.eos.android.utils.PerfHelper;
import com.hp.eos.android.utils.SysInfo;
import com.hp.eos.android.view.ProgressMonitor;
import com.hp.eos.luajava.LuaState;
import com.hp.eos.prepkg.reader.PrepkgFileManager;
import com.hp.eos.prepkg.reader.model.DeviceInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.NullArgumentException;
import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The runtime context information for an application. It provides the unify
 * shared context information for the application's Activities.
 *
 */
public class RuntimeContext {

    private static final String TAG = RuntimeContext.class.getSimpleName();
    /**
     * PerfHelper key for the sandbox root base path recorded after a complete built-in install;
     * init compares it with the current root to decide whether old data must be moved over.
     */
    public static final String CURRENT_ROOT_PATH_KEY = "current_root_path_key";
    /**
     * Prefix of a PerfHelper key with the app version appended, e.g. version 2.1 gives
     * "current_version_root_path_key2.1"; an empty value for the running version forces a
     * reinstall of built-in apps.
     */
    public static final String CURRENT_VERSION_ROOT_PATH_KEY = "current_version_root_path_key";
    /**
     * 4096-byte chunk used when copying each zip entry to its target files.
     */
    private static final int DEFAULT_BUFFER_SIZE = 1024 * 4;

    /**
     * Compares the calling thread's Looper with the main Looper; a thread with no Looper gets null
     * here and so counts as not main.
     */
    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * reInstall the cache model when set <tt>true</tt>
     */
    public static final boolean reInstallCacheModel = true;
    /**
     * Built on first successful call of getPrepkgFileManager; it stays null while libapps.so is
     * absent, so each later call checks again.
     */
    private static PrepkgFileManager mgr;
    /**
     * Set by either init overload; getAppContext, getString, getBitmapCacheSize and
     * getAssetManager dereference it, so one of them must run first.
     */
    private static Context context;
    /**
     * Assigned only inside the private init, so it is null until the background start thread
     * reaches that step.
     */
    private static SystemConfig systemConfig;
    private static SystemDatabase systemDatabase;
    /**
     * Guarded by synchronizing on the list itself in addListener, removeListener and the start
     * thread.
     */
    private static final List<RuntimeContextListener> ALL_LISTENERS = new ArrayList<RuntimeContextListener>(6);
    /**
     * Written and read only while holding the ALL_LISTENERS lock, so addListener sees a consistent
     * pair of list contents and flag.
     */
    private static boolean started;
    /**
     * getContext prefers this activity, runOnUiThread posts through it from background threads,
     * and startActivity and alert use it directly.
     */
    private static PageContainerActivity rootActivity;
    private static Activity currentActivity;
    private static Thread mainThread;

    /**
     * Also makes the root the current activity, so any other activity on top must call
     * setCurrentActivity after this.
     */
    public static void setRootActivity(PageContainerActivity activity) {
        rootActivity = activity;
        setCurrentActivity(activity);
    }

    public static PageContainerActivity getRootActivity() {
        return rootActivity;
    }

    public static void setCurrentActivity(Activity activity) {
        currentActivity = activity;
    }

    public static Activity getCurrentActivity() {
        return currentActivity;
    }

    /**
     * Register a <tt>RuntimeContextListener</tt> to listen the life cycle
     * events for the runtime context.
     *
     * @param listener
     */
    public static void addListener(RuntimeContextListener listener) {
        // Adding and reading the flag in one locked block means a listener added during one start
        // run gets onSystemStart exactly once: either it is in the start thread's copy, or started
        // is already true and it is called right here.
        boolean alreadyStarted;
        synchronized (ALL_LISTENERS) {
            ALL_LISTENERS.add(listener);
            alreadyStarted = started;
        }
        // Invoked outside the lock, on the caller's thread, so other threads are not blocked while
        // the listener runs.
        if (alreadyStarted) {
            listener.onSystemStart();
        }
    }

    /**
     * Unregister a <tt>RuntimeContextListener</tt> to listen the life cycle
     * events for the runtime context.
     *
     * @param listener
     */
    public static void removeListener(RuntimeContextListener listener) {
        // A listener already in the start thread's copy may still get onSystemStart after it is
        // removed here.
        synchronized (ALL_LISTENERS) {
            ALL_LISTENERS.remove(listener);
        }
    }

    /**
     * Start the runtime context. Invoke this method when system start; the
     * initialization runs on a background thread once the phone permission
     * is granted.
     *
     * @param context
     * @param progressMonitor
     * @param initializeListener
     */
    public static void start(final Context context, final ProgressMonitor progressMonitor,
                             final InitializeListener initializeListener) {
        // The current activity must be set before start; the denial path finishes it. The request
        // code is 100 + 100 * Math.random() truncated to int, so it falls in 100..199; e.g. 0.537
        // gives 153.7, then 153.
        new PermissionHelper().checkPermission(getCurrentActivity(), new PermissionHelper.PermissionHelperListener() {
            @Override
            public void getPermissionSuccess(int requestType) {
                // Records the thread that delivers the permission success callback.
                mainThread = Thread.currentThread();
                // The init steps run off the calling thread. An InitializeException goes to the
                // listener's onInitializeException; started stays false and no listener gets
                // onSystemStart.
                new Thread() {
                    public void run() {
                        try {
                            initializeListener.beforeInitialize();
                            LuaState.hello();
                            // onInitialize runs only when init returns normally; it may also throw
                            // InitializeException, which goes to the same handler.
                            RuntimeContext.init(context, initializeListener, progressMonitor);
                            initializeListener.onInitialize();
                            List<RuntimeContextListener> copy;
                            synchronized (ALL_LISTENERS) {
                                // Listeners are notified from a copy taken under the lock, so
                                // addListener or removeListener inside a callback does not change
                                // the list being iterated.
                                started = true;
                                copy = new ArrayList<RuntimeContextListener>(ALL_LISTENERS);
                            }
                            for (RuntimeContextListener l : copy) {
                                // Runs on the background init thread, not the UI thread; UI work
                                // here needs runOnUiThread.
                                l.onSystemStart();
                            }
                        } catch (InitializeException e) {
                            e.printStackTrace();
                            initializeListener.onInitializeException(e);
                        }
                    }
                }.start();
            }

            @Override
            public void getPermissionFail(int requestType) {
                // On denial the current activity is finished and initialization never starts.
                getCurrentActivity().finish();
            }
        }, PermissionHelper.PHONE.intValue(), (int) (100 + (100 - 0) * Math.random()));

    }

    /**
     * getMemoryClass is in megabytes; half of it is converted to bytes with integer division, e.g.
     * 256 gives 128 * 1024 * 1024 = 134217728, and 33 gives 16 MB.
     */
    public static int getBitmapCacheSize() {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        int maxSize = am.getMemoryClass();
        return (maxSize / 2) * 1024 * 1024;
    }

    /**
     * Notifies every registered listener whether or not start completed, finishes the root
     * activity if any, then ends the process with status 0, so callers get no return.
     */
    public static void stop() {
        for (RuntimeContextListener l : ALL_LISTENERS) {
            l.onSystemStop();
        }
        if (rootActivity != null) {
            rootActivity.finish();
        }

        ALL_LISTENERS.clear();
        System.exit(0);
    }

    /**
     * Initial the context for the Runtime Context.
     *
     * @param context must not be null.
     */
    public static void init(Context context) {
        // Only stores the context; services, config, database and sandbox are set up solely by the
        // private init reached through start.
        if (context == null) {
            throw new NullArgumentException("context");
        }
        RuntimeContext.context = context;
    }

    /**
     * Initial the sandbox support for the context.
     *
     * @param context
     * @param initializeListener
     * @param progressMonitor
     * @throws InitializeException
     */
    private static void init(Context context, InitializeListener initializeListener, ProgressMonitor progressMonitor)
            throws InitializeException {
        if (context == null) {
            throw new NullArgumentException("context");
        }

        // The four services are registered under fixed names before the sandbox exists; only the
        // "device" service receives the context.
        ESRegistry.getInstance().registerService("device", LUA_DeviceInfoService.class, context);

        ESRegistry.getInstance().registerService("locale", LUA_LocaleService.class);

        String registryDownload = "download";
        ESRegistry.getInstance().registerService(registryDownload, DownloadServiceImpl.class);

        String registryAppMgr = "appmanagement";
        ESRegistry.getInstance().registerService(registryAppMgr, AppManagementServiceImpl.class);

        RuntimeContext.context = context;
        SystemConfig config = SystemConfig.CURRENT;
        systemConfig = config;
        // The sandbox takes the root activity as it is now, so setRootActivity must run before
        // start to pass a non-null activity.
        GlobalSandbox sandbox = GlobalSandbox.initial(config, context, rootActivity);
        EOSMap deviceInfo = createDeviceInfo(context, config, sandbox);
        // The database sits on the sandbox and must exist before loadString below and before the
        // install path saves its flag.
        systemDatabase = new SystemDatabaseImpl(sandbox);
        AssetManager am = context.getAssets();

        // If a root path was recorded and differs from the current root base, the old root's data
        // directory is moved into the current root. The directory is ".data" in prod mode and
        // "data" otherwise; the old one sits under the storage home. Failures are only printed and
        // init continues.
        String curRootKeyPath = PerfHelper.getStringData(CURRENT_ROOT_PATH_KEY);
        if (!StringUtils.isEmpty(curRootKeyPath) && !curRootKeyPath.equals(sandbox.getRootBase().getAbsolutePath())) {
            File dataPath = new File(curRootKeyPath, config.getStorageHome() + (config.isStorageProdMode() ? "/.data" : "/data"));
            if (dataPath.exists()) {
                File installDataDir = new File(sandbox.getRoot(), config.isStorageProdMode() ? "/.data" : "/data");
                // The existing target is deleted first because commons-io moveDirectory refuses a
                // destination that already exists.
                if (installDataDir.exists()) {
                    try {
                        FileUtils.deleteDirectory(installDataDir);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                try {
                    FileUtils.moveDirectory(dataPath, installDataDir);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // use database save install info
        boolean needSkipInstall = Boolean.valueOf(systemDatabase.loadString("appsbuildin"
                + systemConfig.getAppVersion()));
        // The database flag is parsed with Boolean.valueOf, so only "true" (any case) skips the
        // install; null or anything else installs. Even with the flag set, a missing per-version
        // root path forces a reinstall, e.g. for version 2.1 both "appsbuildin2.1" = "true" and a
        // value under "current_version_root_path_key2.1" are needed to skip.
        String oldRootPath = PerfHelper.getStringData(CURRENT_VERSION_ROOT_PATH_KEY + SystemConfig.CURRENT.getAppVersion());
        if (StringUtils.isEmpty(oldRootPath)) {
            needSkipInstall = false;
            Log.d(TAG, "Reinstall buildin apps when app version changed.");
        }
        // The per-version root path is stored before installing, so after a failed install the
        // next run depends on the database flag alone.
        if (!needSkipInstall) {

            // mark current root path as the old root path
            PerfHelper.setInfo(CURRENT_VERSION_ROOT_PATH_KEY + systemConfig.getAppVersion(), sandbox.getRootBase().getAbsolutePath());

            // An InitializeException from the install propagates out of init, so scanApps is
            // reached on this path only after a successful install.
            installBuiltInApps(sandbox, am, deviceInfo, initializeListener, progressMonitor);
            Log.d(TAG, "Start to scan apps from the storage.");
            sandbox.scanApps();
        } else {
            Log.d(TAG, "Start to scan apps from the storage.");
            sandbox.scanApps();
        }
    }

    /**
     * The library is looked for in the "lib" directory beside the app's files directory. This
     * requires the root activity and DeviceService.deviceService to be set. The window size is
     * cast to int and then to short, so a width of 1080.0 becomes 1080.
     */
    public static PrepkgFileManager getPrepkgFileManager() throws IOException {
        if (mgr == null) {
            File dir = getRootActivity().getFilesDir().getParentFile();
            File libDir = new File(dir, "lib");
            File soFile = new File(libDir, "libapps.so");
            if (!soFile.exists())
                return null;

            ESize screenSize = DeviceService.deviceService.getAppWindowSize();
            DeviceInfo devInfo = new DeviceInfo((short) (int) screenSize.width, (short) (int) screenSize.height);
            mgr = new PrepkgFileManager(devInfo, soFile);
        }
        return mgr;
    }

    /**
     * Fill the <tt>EOSMap</tt> instance for the device information.
     *
     * @param context
     * @param config
     * @param sandbox
     * @return
     */
    private static EOSMap createDeviceInfo(Context context, SystemConfig config, GlobalSandbox sandbox) {
        // The device id is used when non-empty; a null or empty id falls back to
        // Settings.Secure.ANDROID_ID. Resolutions are stored as strings, and calculateSkins reads
        // these same keys back with toString.
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Values are written into the map the sandbox returns for "$deviceInfo", and that same map
        // is returned to the caller.
        EOSMap deviceInfo = sandbox.getMap("$deviceInfo");

        deviceInfo.put_value("device.uuid", StringUtils.isEmpty(tm.getDeviceId()) ? Settings.Secure.getString(
                context.getContentResolver(), Settings.Secure.ANDROID_ID) : tm.getDeviceId());
        deviceInfo.put_value("device.model", android.os.Build.MODEL);
        deviceInfo.put_value("device.type", "Mobile");
        deviceInfo.put_value("device.manufacturer", android.os.Build.MANUFACTURER);
        deviceInfo.put_value("device.networkType", SysInfo.getNetName(tm.getNetworkType()));
        deviceInfo.put_value("device.resolutionWidth", "" + dm.widthPixels);
        deviceInfo.put_value("device.resolutionHeight", "" + dm.heightPixels);
        deviceInfo.put_value("os.name", "ANDROID");
        deviceInfo.put_value("os.version", android.os.Build.VERSION.RELEASE);
        deviceInfo.put_value("framework.name", config.getAppName());
        deviceInfo.put_value("framework.version", config.getAppVersion());
        deviceInfo.put_value("name", android.os.Build.MODEL);
        deviceInfo.put_value("bundleidentifier", context.getPackageName());
        return deviceInfo;
    }

    /**
     * Install the built in mobility apps to the local storage.
     *
     * @param sandbox
     * @param am
     * @param deviceInfo
     * @param initializeListener
     * @param progressMonitor
     * @throws InitializeException
     */
    private static void installBuiltInApps(GlobalSandbox sandbox, AssetManager am, EOSMap deviceInfo,
                                           InitializeListener initializeListener, ProgressMonitor progressMonitor)
            throws InitializeException {
        // The three callbacks run in order on the init thread; an exception from
        // doInstallBuiltInApps skips afterInstallBuiltInApps.
        Log.d(TAG, "Start to install built in mobility apps.");
        initializeListener.beforeInstallBuiltInApps();
        initializeListener.doInstallBuiltInApps(sandbox, am, deviceInfo, progressMonitor);
        initializeListener.afterInstallBuiltInApps();
    }

    /**
     * Resolves a string resource by name in the app package; an unknown name yields id 0, for
     * which Context.getString throws Resources.NotFoundException.
     */
    public static String getString(String field) {
        int resId = context.getResources().getIdentifier(field, "string", context.getPackageName());
        return context.getString(resId);
    }

    /**
     * The values are format arguments applied to the resolved resource string.
     */
    public static String getString(String field, Object[] values) {
        int resId = context.getResources().getIdentifier(field, "string", context.getPackageName());
        return context.getString(resId, values);
    }

    /**
     * Asks the server for a skin per app, reads each app's manifest to map zip entry names to
     * target files, then replaces the apps root and copies every mapped entry out of the apps zip.
     * On full success it saves the install flag and root path that init reads on the next run.
     */
    @Deprecated
    public static void doInstallBuiltInApps(String calculateApiUrl, EOSMap deviceInfo, AssetManager am,
                                            String appsListKey, Map<String, String> manifest, File appsRoot, ProgressMonitor progressMonitor)
            throws InitializeException {
        // A null result becomes an InitializeException; a 403 reply may already have thrown a more
        // specific one from handleForbidden.
        Map<String, String> skins = calculateSkins(calculateApiUrl, deviceInfo, appsListKey);
        if (skins == null) {
            Log.e(TAG, "Unable to get the best skins from the server side.");
            throw new InitializeException(getString("boot_error_connect_fail"));
        }

        // a mapping from file name inside apps.zip to all the file names
        // relative to the apps root dir
        Map<String, String[]> fileMapping = new HashMap<String, String[]>();
        // Each manifest line is "<relative path>\t<word>", and MULTILINE lets ^ and $ match per
        // line. For app "mail", the line "img/logo.png\tab12" maps zip entry "mail/ab12" to target
        // "mail/img/logo.png".
        final Pattern pattern = Pattern.compile("^(.+)\\t(\\w+)$", Pattern.MULTILINE);
        int totalNum = 0;
        // Keys are app prefixes and values skin names, so the manifest key is
        // "<app>/<skin>.manifest". A missing or empty one falls back to "<app>/default.manifest",
        // and the app is skipped if neither exists. Used entries are removed from the caller's
        // map.
        for (Map.Entry<String, String> entry : skins.entrySet()) {
            String prefix = entry.getKey() + '/';
            String manifestKey = prefix + entry.getValue() + ".manifest";
            String manifestValue = manifest.remove(manifestKey);

            if (StringUtils.isEmpty(manifestValue)) {
                if (entry.getValue().equals("default")) {
                    continue;
                }

                // get default skin's value, if can't find the current skin's
                // manifest value
                manifestKey = prefix + "default.manifest";
                manifestValue = manifest.remove(manifestKey);
                if (StringUtils.isEmpty(manifestValue)) {
                    continue;
                }
            }

            Matcher m = pattern.matcher(manifestValue);
            while (m.find()) {
                String fileInZip = prefix + m.group(2);
                String fileOfSkin = prefix + m.group(1);
                // One zip entry may feed several target files, so its array grows by one per extra
                // reference. totalNum counts target files, not entries, to match
                // progressMonitor.perform.
                String[] skinFiles = fileMapping.remove(fileInZip);
                if (skinFiles == null) {
                    fileMapping.put(fileInZip, new String[] {fileOfSkin});
                } else {
                    String[] newSkinFiles = new String[skinFiles.length + 1];
                    for (int i = 0; i < skinFiles.length; i++) {
                        newSkinFiles[i] = skinFiles[i];
                    }
                    newSkinFiles[skinFiles.length] = fileOfSkin;
                    fileMapping.put(fileInZip, newSkinFiles);
                }
                totalNum++;
            }
        }

        // The old apps directory is moved aside before extraction so stale files do not mix with
        // the new ones.
        replaceOldApps(appsRoot);
        Log.d(TAG, "Installing the built in mobility apps: " + totalNum + " files.");
        ZipInputStream zin = null;
        try {
            // Stays true unless a write to some opened output fails; a file that could not be
            // opened leaves its slot null without clearing it. The flag gates saving the install
            // marker below.
            boolean zinClosed = true;
            zin = openAppsZip(am);
            ZipEntry zipEntry;
            OutputStream[] outs;
            // Remembers directories already checked so exists/mkdirs runs once per parent
            // directory.
            Set<String> parentCache = new HashSet<String>();
            if (progressMonitor != null)
                progressMonitor.init(totalNum);

            // Entries with no mapping are skipped; closeEntry moves to the next entry either way.
            while ((zipEntry = zin.getNextEntry()) != null) {
                String zipEntryName = zipEntry.getName();
                String[] skinFiles = fileMapping.remove(zipEntryName);
                if (skinFiles != null) {
                    outs = new OutputStream[skinFiles.length];
                    for (int k = 0; k < skinFiles.length; k++) {
                        String skinFile = skinFiles[k];
                        File file = new File(appsRoot, skinFile);
                        String parentPath = file.getParent();
                        if (!parentCache.contains(parentPath)) {
                            parentCache.add(parentPath);
                            File parent = file.getParentFile();
                            if (!parent.exists()) {
                                parent.mkdirs();
                            }
                        }
                        try {
                            outs[k] = new FileOutputStream(file);
                        } catch (Exception e) {
                            Log.w(TAG, "Unable to create " + skinFile, e);
                        }
                    }
                    byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
                    int length;
                    try {
                        // Each chunk read from the current entry is written to every still-open
                        // target, so all copies of one entry are filled in a single pass.
                        while (-1 != (length = zin.read(buffer))) {
                            for (int k = 0; k < outs.length; k++) {
                                OutputStream out = outs[k];
                                if (out != null) {
                                    try {
                                        out.write(buffer, 0, length);
                                    } catch (Exception e) {
                                        IOUtils.closeQuietly(out);
                                        outs[k] = null;
                                        zinClosed = false;
                                    }
                                }
                            }
                        }
                    } finally {
                        // closeQuietly accepts null, so slots that never opened or were dropped
                        // after a failure are fine here.
                        for (OutputStream out : outs) {
                            IOUtils.closeQuietly(out);
                        }
                    }
                    if (progressMonitor != null)
                        progressMonitor.perform(skinFiles.length);
                }
                zin.closeEntry();
            }
            // Marks the built-in apps installed for this version and records the sandbox root
            // base, which init later compares for data migration.
            if (zinClosed) {
                systemDatabase.save("appsbuildin" + systemConfig.getAppVersion(), "true");
                PerfHelper.setInfo(CURRENT_ROOT_PATH_KEY, GlobalSandbox.sandbox().getRootBase().getAbsolutePath());
            }
            if (progressMonitor != null)
                progressMonitor.done();
        } catch (IOException e) {
            Log.e(TAG, "Unable to get apps.list and manifest files from the apps.zip", e);
            if (progressMonitor != null)
                progressMonitor.cancel();
            throw new InitializeException(getString("boot_error_install_lua_fail"));
        } finally {
            // Runs on success and failure; closeQuietly also handles a null zin when openAppsZip
            // threw.
            IOUtils.closeQuietly(zin);
        }

    }

    /**
     * Renames an existing apps directory to ".tempApp" beside it and recreates it empty. If the
     * rename fails the directory still exists, mkdirs is skipped and old files stay in place. A
     * missing directory is left alone.
     */
    public static void replaceOldApps(File appFile) {

        File rootFile = appFile.getParentFile();
        File tempAppfile = new File(rootFile, "/.tempApp");
        if (appFile.exists()) {
            appFile.renameTo(tempAppfile);
            if (!appFile.exists()) {
                appFile.mkdirs();
            }
        }
    }

    /**
     * Tries the environment-specific asset first, e.g. env "test" opens "apps_test.zip". Any
     * failure falls back to "apps.zip", and an IOException from that second open propagates. The
     * caller must close the returned stream.
     */
    public static ZipInputStream openAppsZip(AssetManager am) throws IOException {
        InputStream appsZip = null;
        try {
            appsZip = am.open("apps_" + SystemConfig.CURRENT.getEnv() + ".zip", AssetManager.ACCESS_BUFFER);
        } catch (Exception e) {
            // ignore: use release version
            IOUtils.closeQuietly(appsZip);
            appsZip = am.open("apps.zip", AssetManager.ACCESS_BUFFER);
        }
        return new ZipInputStream(appsZip);
    }

    /**
     * Runs only when the apps root ends in "/.apps" and a sibling "apps" directory exists. Each
     * per-user sqlite.db is copied to the matching ".apps" directory, e.g. root/apps/u1/sqlite.db
     * to root/.apps/u1/sqlite.db. Then "apps" and "buildin" are deleted and "data" and "tmp" are
     * renamed to dot-names; every failure is ignored.
     */
    public static void migrateOldData(GlobalSandbox sandbox) {
        File appsZipRoot = sandbox.getAppsRoot();
        if (appsZipRoot.getAbsolutePath().endsWith("/.apps")) {
            File root = appsZipRoot.getParentFile();
            File multiUserAppsZipRoot = new File(root, "apps");
            if (multiUserAppsZipRoot.exists()) {
                File[] uapps = multiUserAppsZipRoot.listFiles();
                if (uapps != null) {
                    for (File uappDir : uapps) {
                        File appDir = new File(uappDir.getAbsolutePath().replace("/apps/", "/.apps/"));
                        if (appDir.exists()) {
                            File uSQLdb = new File(uappDir, "sqlite.db");
                            if (uSQLdb.exists()) {
                                File sqlitedb = new File(appDir, "sqlite.db");
                                try {
                                    FileUtils.copyFile(uSQLdb, sqlitedb);
                                } catch (IOException e) {
                                    // ignore
                                }
                            }
                        }
                    }
                }
                try {
                    FileUtils.deleteDirectory(multiUserAppsZipRoot);
                } catch (IOException e) {
                    // ignore
                }
                try {
                    FileUtils.deleteDirectory(new File(root, "buildin"));
                } catch (IOException e) {
                    // ignore
                }
                new File(root, "data").renameTo(new File(root, ".data"));
                new File(root, "tmp").renameTo(new File(root, ".tmp"));
            }
        }
    }

    public static String getCalculateApiUrl(GlobalSandbox sandbox) {
        // The "$server" value is concatenated with no separator, so it must already end with the
        // path separator for the endpoint name to form a proper path.
        String serverUrl = sandbox.get("$server").toString();
        String calculateApiUrl = serverUrl + "mobilityappskins";
        return calculateApiUrl;
    }

    /**
     * Posts the device fields as form parameters, with a fixed seed of "0" and the app list key.
     * It returns a map from each top-level JSON key to its string value. Every failure returns
     * null: no response, no status, a non-200 status, no entity, an unreadable or empty body, or
     * bad JSON. Only a 403 can throw.
     */
    public static Map<String, String> calculateSkins(String calculateApiUrl, EOSMap deviceInfo, String appsListKey)
            throws InitializeException {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // Each key read here must be present in deviceInfo; createDeviceInfo writes all seven.
        params.add(new BasicNameValuePair("dev.type", deviceInfo.get("device.type").toString()));
        params.add(new BasicNameValuePair("dev.resWidth", deviceInfo.get("device.resolutionWidth").toString()));
        params.add(new BasicNameValuePair("dev.resHeight", deviceInfo.get("device.resolutionHeight").toString()));
        params.add(new BasicNameValuePair("os.name", deviceInfo.get("os.name").toString()));
        params.add(new BasicNameValuePair("os.version", deviceInfo.get("os.version").toString()));
        params.add(new BasicNameValuePair("app.name", deviceInfo.get("framework.name").toString()));
        params.add(new BasicNameValuePair("app.version", deviceInfo.get("framework.version").toString()));
        params.add(new BasicNameValuePair("app.seed", "0"));
        params.add(new BasicNameValuePair("mobilityApps", appsListKey));
        HttpResponse response = HttpService.httpService.post(calculateApiUrl, params);
        if (response == null) {
            Log.d(TAG, "Unable to get the response from server.");
            return null;
        }

        StatusLine status = response.getStatusLine();
        if (status == null) {
            Log.d(TAG, "Unable to get the response status.");
            return null;
        }
        int statusCode = status.getStatusCode();
        if (statusCode != 200) {
            Log.d(TAG, "Get invalid status code " + statusCode + " " + status.getReasonPhrase());
            // handleForbidden throws for any readable body, so this falls through to return null
            // only when the 403 body is missing or unreadable.
            if (statusCode == 403) {
                handleForbidden(response);
            }
            return null;
        }

        HttpEntity entity = response.getEntity();
        if (entity == null) {
            Log.d(TAG, "Unable to get the response entry.");
            return null;
        }

        String responseText;
        try {
            responseText = EntityUtils.toString(entity);
        } catch (Exception e) {
            Log.w(TAG, "Unable to get the response body as text.", e);
            return null;
        }

        if (StringUtils.isEmpty(responseText)) {
            Log.w(TAG, "The server side returns the empty string as the response body.");
            return null;
        }

        Map<String, String> bestSkins;
        try {
            JSONObject bestSkinsObj = new JSONObject(responseText);
            bestSkins = new HashMap<String, String>();
            Iterator<String> keys = bestSkinsObj.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                bestSkins.put(key, bestSkinsObj.getString(key));
            }
        } catch (JSONException e) {
            Log.w(TAG, "Unable to parse the response body to JSON object.", e);
            return null;
        }

        return bestSkins;
    }

    /**
     * Maps the server's refusal code to a localized message and always throws once the body is
     * read. For example, {"code":"1-2","updateUrl":u} gives boot_error_invalid_updateapp formatted
     * with u, and without updateUrl gives boot_error_refusal_invalid_app. Codes 3-1 to 3-3 share
     * one message; missing, unknown or unparseable codes give boot_error_refusal_unknow.
     */
    private static void handleForbidden(HttpResponse response) throws InitializeException {
        HttpEntity entity = response.getEntity();
        if (entity == null) {
            Log.d(TAG, "Unable to get the response entry.");
            return;
        }

        String responseText;
        try {
            responseText = EntityUtils.toString(entity);
        } catch (Exception e) {
            Log.w(TAG, "Unable to get the response body as text.", e);
            return;
        }

        try {
            JSONObject json = new JSONObject(responseText);
            String code = json.optString("code");
            if (StringUtils.isEmpty(code)) {
                throw new InitializeException(getString("boot_error_refusal_unknow"));
            }
            if (code.equals("1-1")) {
                throw new InitializeException(getString("boot_error_refusal_unknow_app"));
            } else if (code.equals("1-2")) {
                String updateUrl = json.optString("updateUrl");
                if (StringUtils.isEmpty(updateUrl)) {
                    throw new InitializeException(getString("boot_error_refusal_invalid_app"));
                }
                throw new InitializeException(getString("boot_error_invalid_updateapp", new String[] {updateUrl}));
            } else if (code.equals("2-1")) {
                throw new InitializeException(getString("boot_error_refusal_phone_disabled"));
            } else if (code.equals("2-2")) {
                throw new InitializeException(getString("boot_error_refusal_phone_session_timeout"));
            } else if (code.equals("3-1") || code.equals("3-2") || code.equals("3-3")) {
                throw new InitializeException(getString("boot_error_refusal_unknow_user"));
            } else {
                throw new InitializeException(getString("boot_error_refusal_unknow"));
            }
        } catch (JSONException e) {
            Log.w(TAG, "Unable to parse the response body to JSON object.", e);
            throw new InitializeException(getString("boot_error_refusal_unknow"));
        }
    }

    /**
     * The <tt>RuntimeContextListener</tt> interface defines event listener
     * hooker for life cycle for the runtime context.
     *
     */
    public interface RuntimeContextListener {
        /**
         * When system start.
         */
        void onSystemStart();

        /**
         * When system stop.
         */
        void onSystemStop();
    }

    /**
     * Get the application resource context for the system;
     *
     * @return
     */
    public static Context getAppContext() {
        // Requires context to be set by an init; the application context is taken from it on each
        // call.
        return context.getApplicationContext();
    }

    /**
     * Get the activity context for the system.
     *
     * @return
     */
    public static Context getContext() {
        // Prefers the root activity so callers get an activity context; before setRootActivity
        // this is the stored context, which is null until an init runs.
        return rootActivity != null ? rootActivity : context;
    }

    public static SystemConfig getSystemConfig() {
        return systemConfig;
    }

    public static SystemDatabase getSystemDatabase() {
        return systemDatabase;
    }

    public static AssetManager getAssetManager() {
        return context.getAssets();
    }


    public static void alert(String msg, final String message, final String buttonText) {
        // The dialog uses msg as its title, cannot be cancelled, and its single button only
        // dismisses it. Exceptions from show, such as a finished root activity, are printed and
        // swallowed.
        AlertDialog.Builder builder = new AlertDialog.Builder(getRootActivity());
        builder.setCancelable(false);
        builder.create();
        builder.setTitle(msg);
        builder.setMessage(message);
        builder.setPositiveButton(buttonText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        try {
            builder.show();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Initializing interface event callbacks while starting the system.
     *
     */
    public interface InitializeListener {

        /**
         * Before RuntimeContext system is inited
         */
        void beforeInitialize();

        /**
         * Called on the init thread after init returns; throwing routes to onInitializeException
         * and listeners never get onSystemStart.
         */
        void onInitialize() throws InitializeException;

        /**
         * Notified once exception is thrown while initializing the
         * RuntimeContext
         *
         * @param e
         */
        void onInitializeException(InitializeException e);

        /**
         * Callback while right startting the process to install the build in
         * mobility apps.
         */
        void beforeInstallBuiltInApps();

        /**
         * Invoked by installBuiltInApps with the sandbox, assets and device map; throwing aborts
         * init before scanApps.
         */
        void doInstallBuiltInApps(GlobalSandbox sandbox, AssetManager am, EOSMap deviceInfo, ProgressMonitor monitor)
                throws InitializeException;

        /**
         * Callback while built in mobility apps install
         */
        void afterInstallBuiltInApps();

    }

    /**
     * On the main thread the runnable runs now and true is returned. Otherwise it is posted
     * through the root activity and false is returned, even when no root activity exists and
     * nothing is posted. A null runnable returns true without doing anything. Exceptions thrown by
     * the runnable are logged and swallowed on both paths.
     */
    public static boolean runOnUiThread(final Runnable runnable) {
        boolean runnableIsMainThread = true;
        if (runnable != null) {
            if (isMainThread()) {
                try {
                    runnable.run();
                } catch (Exception e) {
                    Log.e(TAG, "isMainThread runOnUiThread " + e.toString());
                    e.printStackTrace();
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    e.printStackTrace(new PrintStream(baos));
                }
            } else {
                if (rootActivity != null) {
                    rootActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                runnable.run();
                            } catch (Exception e) {
                                Log.e(TAG, "rootActivity runOnUiThread " + e.toString());
                                e.printStackTrace();
                                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                e.printStackTrace(new PrintStream(baos));
                            }
                        }
                    });
                }
                runnableIsMainThread = false;
            }
        }
        return runnableIsMainThread;
    }

    public static void startActivity(Intent intent) {
        // Requires the root activity to be set.
        rootActivity.startActivity(intent);
    }


    /**
     * Maps each request code to its listeners, keyed 0, 1, 2 in the order addPermissListener added
     * them.
     */
    public static SimpleArrayMap<Integer, SparseArray<PermissionHelper.PermissionHelperListener>> PERMISS_LISTENERS = new SimpleArrayMap<Integer, SparseArray<PermissionHelper.PermissionHelperListener>>();

    public static void onRequestPermissionsResult(int requestCode, @NonNull String permissions[],
                                                  @NonNull int[] grantResults) {
        // Only the first grant result decides the outcome, and every listener for the code gets
        // the same callback.
        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {// 申请成功
            // Taken out before the dispatch, so a listener that asks again and draws the same
            // random code keeps the listener it adds for its own result.
            SparseArray<PermissionHelper.PermissionHelperListener> listenerSparseArray = PERMISS_LISTENERS.remove(requestCode);
            if (listenerSparseArray != null) {
                for (int i = 0, size = listenerSparseArray.size(); i < size; i++) {
                    PermissionHelper.PermissionHelperListener listener = listenerSparseArray.get(i);
                    listener.getPermissionSuccess(requestCode);
                }
                // The array is already detached from the map, so clearing it cannot affect
                // listeners registered during the callbacks.
                listenerSparseArray.clear();
            }


        } else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {// 申请失败
            // Same dispatch for a denial; a result that is neither granted nor denied leaves the
            // listeners registered.
            SparseArray<PermissionHelper.PermissionHelperListener> listenerSparseArray = PERMISS_LISTENERS.remove(requestCode);
            if (listenerSparseArray != null) {
                for (int i = 0, size = listenerSparseArray.size(); i < size; i++) {
                    PermissionHelper.PermissionHelperListener listener = listenerSparseArray.get(i);
                    listener.getPermissionFail(requestCode);
                }
                listenerSparseArray.clear();
            }
        }
    }

    public static void addPermissListener(int requestCode, PermissionHelper.PermissionHelperListener listener) {
        SparseArray<PermissionHelper.PermissionHelperListener> listenerSparseArray = PERMISS_LISTENERS.get(requestCode);
        if (listenerSparseArray == null) {
            listenerSparseArray = new SparseArray<PermissionHelper.PermissionHelperListener>();
            PERMISS_LISTENERS.put(requestCode, listenerSparseArray);
        }
        // Using the current size as key keeps indices contiguous, which the dispatch loop's get(i)
        // relies on; e.g. two registrations for code 153 get keys 0 and 1.
        listenerSparseArray.put(listenerSparseArray.size(), listener);
    }

}
