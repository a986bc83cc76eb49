package com.hp.eos.android.sandbox;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.hp.eos.android.activity.PageContainerActivity;
import com.hp.eos.android.cache.FileCache;
import com.hp.eos.android.context.RuntimeContext;
import com.hp.eos.android.data.EOSCollectionHelper;
import com.hp.eos.android.data.EOSMap;
import com.hp.eos.android.data.LuaImage;
import com.hp.eos.android.event.AppLifecycle;
import com.hp.eos.android.event.LuaErrorException;
import com.hp.eos.android.image.DrawableLoadListener;
import com.hp.eos.android.image.ImageLoader;
import com.hp.eos.android.model.Manifest;
import com.hp.eos.android.sandbox.meta.ScreenScale;
import com.hp.eos.android.service.ESRegistry;
import com.hp.eos.android.service.appmanagement.AppManagementService;
import com.hp.eos.android.utils.BitmapUtils;
import com.hp.eos.android.utils.LuaHelper;
import com.hp.eos.android.utils.RealtimeDrawable;
import com.hp.eos.android.utils.ThreadPool;
import com.hp.eos.luajava.LuaFunction;
import com.hp.eos.luajava.LuaJavaClosure;
import com.hp.eos.luajava.LuaState;
import com.hp.eos.luajava.LuaTable;
import com.hp.eos.luajava.proxy.LuaProxyBuilder;
import com.hp.eos.prepkg.reader.PrepkgFileManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.NullArgumentException;
import org.apache.commons.lang.StringUtils;

/**
 * Per-app sandbox that owns one LuaState, the app and data folders, and the page sandboxes opened
 * inside the app.
 */
public class AppSandbox extends DefaultSandbox implements AppSandboxDelegate {
    private final GlobalSandbox globalSandbox;
    private final Manifest manifest;

    /**
     * Root of the app's bundled files; getRawFile never returns a file whose canonical path lies
     * outside it.
     */
    private final File appPath;
    /**
     * Root of the app's writable data; getDataFile keeps its results inside it in the same way as
     * getRawFile does for appPath.
     */
    private final File dataPath;
    /**
     * Registered through addPageSandbox and removePageSandbox, and cleared by destroy without
     * destroying the entries.
     */
    private final List<PageSandbox> pageSandboxs;

    /**
     * Set to true only by ensureInitialized, once initialize.lua resolved and ran without
     * throwing.
     */
    private boolean initialized;
    private boolean luaInitialized;
    /**
     * Null means "not read yet"; isInstalled fills it from the system database on first use and
     * then returns the cached value.
     */
    private Boolean installed;
    /**
     * Only ever changes from false to true, through load().
     */
    private boolean loaded;

    /**
     * One Lua state per app; its reference count is raised in the constructor and lowered in
     * destroy.
     */
    private final LuaState lua;
    private AppLifecycle appLifecycle;

    /**
     * Search pattern built by loadLuaPath and appended to package.path; empty until loadLuaPath
     * runs.
     */
    private String luaPath;
    private final LuaHelper helper;
    /**
     * Absolute folder of each library named in the manifest; rebuilt on every loadLuaPath call and
     * also published to the Lua registry.
     */
    public final ArrayList<String> libraryPaths = new ArrayList<String>();
    /**
     * Always assigned in the constructor, either from the Lua skin spec or from the skin.spec
     * file.
     */
    public ScreenScale scale;

    /**
     * Setup order matters: the Lua globals and registry values exist before any script runs,
     * package.path is extended before the manifest scripts can require modules, and the scale is
     * chosen last because it may need the initialize scripts.
     */
    public AppSandbox(GlobalSandbox sandbox, Manifest manifest, File appPath,
            File dataPath) {
        if (sandbox == null)
            throw new NullArgumentException("sandbox");
        if (manifest == null)
            throw new NullArgumentException("manifest");
        if (appPath == null)
            throw new NullArgumentException("appPath");
        if (dataPath == null)
            throw new NullArgumentException("dataPath");

        this.globalSandbox = sandbox;
        this.manifest = manifest;
        this.appPath = appPath;
        // mkdirs creates any missing folders and its result is ignored; later lookups deal with a
        // folder that still does not exist.
        this.appPath.mkdirs();
        this.dataPath = dataPath;
        this.dataPath.mkdirs();

        this.pageSandboxs = new ArrayList<PageSandbox>(4);

        // Each manifest metadata value is converted with EOSCollectionHelper.toEOS; entries whose
        // converted value is null are skipped rather than stored.
        EOSMap metadata = this.getMap("metadata");
        for (String key : manifest.getMetadata().keySet()) {
            Object value = manifest.getMetadata().get(key);
            Object eosvalue = EOSCollectionHelper.toEOS(value);
            if (eosvalue != null) {
                metadata.put_value(key, eosvalue);
            }
        }

        // init lua environment
        lua = new LuaState();
        // Balanced by decrRef in destroy.
        lua.incrRef();

        // Pushes the global table and stores it as _GA, so the original globals stay reachable
        // even if _G is later replaced.
        lua.getGlobal("_G");
        lua.setGlobal("_GA");

        // _S and ThreadTable both start as fresh empty Lua tables.
        lua.newTable();
        lua.setGlobal("_S");

        lua.newTable();
        lua.setGlobal("ThreadTable");

        // Registry entries are set before the AppLifecycle proxy is built, so lifecycle calls
        // already see the app's paths and id.
        lua.pushRegistyObject("appPath", getAppPath());
        lua.pushRegistyObject("dataPath", getDataPath());
        lua.pushRegistyObject("appId", this.manifest.getAppId());
        appLifecycle = (AppLifecycle) LuaProxyBuilder.buildProxy(AppLifecycle.class, lua, 2);

        // Saves package.path as _package_path before loadLuaPath appends the app's own entries to
        // it.
        lua.runBuffer("_package_path = package.path", null);
        luaPath = "";
        helper = new LuaHelper();
        // Exposes the helper and this sandbox as Lua globals, so scripts can call back into the
        // Java object.
        lua.pushGlobalObject("helper", helper);
        lua.pushGlobalObject("sandbox", this);
        loadLuaPath();
        // run lua_initialize scripts
        for (String script : manifest.getScripts()) {
            runLuaBufferDirect(script);
        }

        // Scale source order: Lua _skin_spec after initialization, then Lua skin_spec, then the
        // skin.spec properties file. Exceptions in either Lua call are printed and the next source
        // is tried.
        Map<Object, Object> scaleInfo = null;
        ScreenScale m_scale = null;
        try {
            // If initialization throws, the exception is caught here and _skin_spec is not called,
            // so resolution goes on with skin_spec.
            ensureInitialized();
            scaleInfo = appLifecycle._skin_spec();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (scaleInfo == null) {
            try {
                scaleInfo = appLifecycle.skin_spec();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        try {
            // Values are read through toString, so numbers and numeric strings both parse.
            // Example: {scale=1.5, "scale.font"=1.2} gives scale 1.5, font 1.2 and original 1.5,
            // because a missing key falls back to "scale". A bad number leaves m_scale null.
            if (scaleInfo != null && scaleInfo.containsKey("scale")) {
                float scale_value = Float.parseFloat(scaleInfo.get("scale")
                        .toString());
                float scale_font_value = scale_value;
                if (scaleInfo.get("scale.font") != null) {
                    scale_font_value = Float.parseFloat(scaleInfo.get(
                            "scale.font").toString());
                }
                float scale_original_value = scale_value;
                if (scaleInfo.get("scale.original") != null) {
                    scale_original_value = Float.parseFloat(scaleInfo.get(
                            "scale.original").toString());
                }
                m_scale = ScreenScale.createScale(scale_value,
                        scale_font_value, scale_original_value);
            }
        } catch (Exception e) {
        }
        if (m_scale != null) {
            this.scale = m_scale;
        } else {
            // Used when the Lua spec is missing, has no "scale" key or failed to parse.
            this.scale = parseScreenScale(appPath);
        }
    }

    /**
     * Loads appPath/skin.spec as a Properties file. A missing or unreadable file is ignored, so
     * ScreenScale.parse gets empty Properties; closeQuietly accepts the null stream left by a
     * failed open.
     */
    private ScreenScale parseScreenScale(File appPath) {
        InputStream inputStream = null;
        Properties properties = new Properties();
        try {

            inputStream = FileUtils
                    .openInputStream(new File(appPath, "skin.spec"));
            properties.load(inputStream);
        } catch (Exception e) {

        } finally {
            IOUtils.closeQuietly(inputStream);
        }
        return ScreenScale.parse(properties);
    }

    /**
     * Builds the Lua search pattern from the builtin assets, the app's lua folder and each
     * library's lua folder, in that order. Example: app /x/app with library folder /x/lib gives
     * "/android_assets/builtin/?.lua;/x/app/lua/?.lua;/x/lib/lua/?.lua;". Each call appends to
     * package.path again rather than replacing the earlier entries.
     */
    public void loadLuaPath() {

        List<String> paths = new ArrayList<String>();
        paths.add(appPath.getAbsolutePath() + "/lua");
        libraryPaths.clear();
        for (String library : this.manifest.getLibraries()) {
            // Library folders come from the global sandbox by library id, so libraries are looked
            // up as other installed apps' folders.
            File folder = globalSandbox.getAppFolder(library);
            paths.add(folder.getAbsolutePath() + "/lua");
            libraryPaths.add(folder.getAbsolutePath());
        }
        // With no libraries, the registry entry is set to null instead of an empty list.
        if (libraryPaths.size() == 0) {
            this.lua.pushRegistyObject("libraryPaths", null);
        } else {
            this.lua.pushRegistyObject("libraryPaths", libraryPaths);
        }

        // update package.path
        StringBuilder pathBuilder = new StringBuilder();
        pathBuilder.append("/android_assets/builtin/?.lua;");
        for (String path : paths) {
            pathBuilder.append(path).append("/?.lua;");
        }
        this.luaPath = pathBuilder.toString();

        // The builder always starts with the builtin entry, so this check always passes.
        if (this.luaPath.length() > 0) {
            LuaState L = this.lua;
            // The lock keeps other threads off the shared Lua stack while package is on top. The
            // stack goes [package, path] to [package, path..";"..luaPath], and setField and pop
            // leave it as it started.
            L.lock();
            L.getGlobal("package");
            L.getField(-1, "path");
            // If package.path is nil, the nil is popped and the new pattern becomes the whole
            // path, with no leading ";".
            if (!L.isNil(-1)) {
                L.pushString(";");
                L.pushString(this.luaPath);
                L.concat(3);
            } else {
                L.pop(1);
                L.pushString(this.luaPath);
            }
            L.setField(-2, "path");
            L.pop(1);
            L.unlock();
        }
    }

    @Override
    public String toString() {
        return String.format("<AppSandbox id=%s>", this.manifest.getAppId());
    }

    @Override
    public String getScopeId() {
        return this.manifest.getAppId();
    }

    /**
     * Assigns null to the named Lua global, which Lua treats as removing it.
     */
    public void pushAsNil(String name) {
        this.lua.pushGlobalObject(name, null);
    }

    @Override
    public String getAppId() {
        return this.getManifest().getAppId();
    }

    @Override
    public String getAppVersion() {
        return this.getManifest().getVersion();
    }

    /**
     * The script's result is not inspected; the method always reports 1.
     */
    @Override
    public int eval(String script) {
        runLuaBufferDirect(script);
        return 1;
    }

    /**
     * Runs a global Lua function in a new coroutine. The function gets a Java closure as its first
     * argument, followed by the list elements. Returns false only when the global is not a
     * function, and true once the coroutine was resumed. The callback is released on every path,
     * including after it is first invoked from Lua.
     */
    @Override
    public boolean call(String func, Object arguments, final LuaFunction callback) {
        LuaState L = this.lua;
        boolean succ = true;
        L.lock();
        // Type code 6 is LUA_TFUNCTION in the Lua C API.
        L.getGlobal(func);
        // 6 is the Lua function type
        if (L.type(-1) == 6) {
            final LuaState co = L.newThread();
            // newThread pushed the coroutine on L. Popping it leaves the function on top, so xmove
            // moves the function onto the coroutine's stack.
            L.pop(1);
            L.xmove(co, 1);
            if (!co.isNil(-1)) {
                // When Lua calls this closure, all values it passes are sent to the callback as an
                // argument array. With none, the callback runs without arguments. The callback is
                // unref'd after its first call, so later calls from Lua must not reach it.
                co.pushJavaClosure(new LuaJavaClosure() {
                    @Override
                    public int closeure(LuaState L) {
                        if (callback == null) {
                            return 0;
                        }
                        int count = L.getTop();
                        if (count > 0) {
                            ArrayList<Object> list = new ArrayList<Object>(
                                    count);
                            for (int i = 1; i <= count; i++) {
                                Object obj = L.toObject(i);
                                list.add(obj);
                            }
                            callback.executeWithReturnValuesArrayArguments(
                                    false, list.toArray());
                        } else {
                            callback.executeWithoutReturnValue();
                        }
                        callback.unref();

                        return 0;
                    }
                });
                // A null or non-List argument means the Lua function gets only the closure.
                if (arguments != null && arguments instanceof List<?>) {
                    List<Object> args = (List<Object>) arguments;
                    for (Object arg : args) {
                        co.pushObject(arg);
                    }
                    // The count covers the closure plus the arguments. Example: arguments [a, b]
                    // gives a coroutine stack of function, closure, a, b, and resumes with 3.
                    co.resumeForCoroutine(L, args.size() + 1);
                } else {
                    co.resumeForCoroutine(L, 1);
                }
            } else {
                // Unref'd here so the caller's callback reference is released even though nothing
                // ran.
                if (callback != null) {
                    callback.unref();
                }
            }
        } else {
            if (callback != null) {
                callback.unref();
            }
            // Pops the non-function value left by getGlobal, so the shared stack stays balanced.
            L.pop(1);
            succ = false;
        }

        L.unlock();
        return succ;
    }

    public void runLuaBufferDirect(String buffer) {
        lua.runBuffer(buffer, null);
    }

    /**
     * The name and env values are passed straight to LuaState.runBuffer; their meaning is decided
     * there.
     */
    public void runLuaBufferDirect(String buffer, String name, int env) {
        lua.runBuffer(buffer, name, env);
    }

    public void runLuaDataDirect(byte[] buffer, String name, int env) {
        lua.runData(buffer, name, env);
    }

    @Override
    public GlobalSandbox getGlobalSandbox() {
        return this.globalSandbox;
    }

    @Override
    public AppSandbox getAppSandbox() {
        return this;
    }

    @Override
    public void destroy() {
        // Balances incrRef from the constructor. Page sandboxes are only dropped from the list
        // here; their own teardown is handled elsewhere.
        lua.decrRef();
        this.pageSandboxs.clear();
        super.destroy();
    }

    public Manifest getManifest() {
        return manifest;
    }

    // path relative to app.path
    public File getRawFile(String path) {
        File ret = new File(appPath, path);
        try {
            if (isWithin(ret, appPath)) {
                return ret;
            }
        } catch (IOException e) {
            Log.e(TAG, e.getLocalizedMessage());
        }
        return null;
    }

    /**
     * Compares canonical paths, so ".." and symlinks are resolved first. The separator is appended
     * so that /a/app2 does not count as inside /a/app.
     */
    private static boolean isWithin(File file, File base) throws IOException {
        String basePath = base.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        return filePath.equals(basePath)
                || filePath.startsWith(basePath + File.separator);
    }

    /**
     * Creates the folder under appPath if it is missing; a mkdirs failure still returns the File.
     * Returns null only when a non-directory already sits at that path.
     */
    public File getFolder(String path) {
        File folder = new File(appPath, path);

        if (!folder.exists()) {
            folder.mkdirs();
        } else if (!folder.isDirectory()) {
            folder = null;
        }

        return folder;
    }

    /**
     * Looks for a locale-specific variant before the plain file. Example: "/img/logo.png" with
     * locale zh_CN tries logo.zh_CN.png, then logo.zh.png, then logo.en.png, then other fallbacks.
     * Paths whose last dot is at index 0 or missing skip the locale search.
     */
    public File getFile(String path) {
        File file = null;
        int index = path.lastIndexOf('.');

        if (index > 0) {
            String baseName = path.substring(0, index) + ".";
            String extName = "." + path.substring(index + 1);

            String locale = Locale.getDefault().toString();

            while (true) {
                file = getRawFile(baseName + locale + extName);
                // A candidate counts if it is on disk or FileCache reports it for this app id.
                if (file != null && (file.exists()
                        || FileCache.isExist(file, getAppId()))) {
                    return file;
                }

                // Shortens the locale one "_" section at a time. Once none is left, "en" is tried
                // as the last candidate and the loop ends.
                int pos = locale.lastIndexOf('_');
                if (pos == -1) {
                    if (locale != "en") {
                        locale = "en";
                        continue;
                    }

                    break;
                }

                locale = locale.substring(0, pos);
            }
        }

        // An absolute path under the global root base that exists on disk is returned as is,
        // without the app-folder check.
        if (path.startsWith(GlobalSandbox.sandbox().getRootBase()
                .getAbsolutePath())) {
            file = new File(path);
            if (file.exists()) {
                return file;
            }
        }

        // The last fallback may return a file that does not exist, or null if the path escapes the
        // app folder; callers check for existence.
        return getRawFile(path);
    }

    /**
     * 解析URI，返回本地文件，不含外部包和网络数据
     * 
     * @param uri
     *            本地文件路径，可以是相对路径
     * @return File instance of local file
     */
    public File resolveRawFile(String uri) {

        File file = null;
        if (uri.startsWith("app://")) {
            // the uri is a resource inside an application
            // the next word after app:// is an application id

            String host = getHost(uri, "app://");
            String path = getPath(uri, "app://" + host);
            if (host.equals(this.manifest.getAppId()) || "".equals(host)) {
                file = getFile(path);

            } else {
                // another scope
                AppSandbox another = globalSandbox.getAppSandbox(host);

                if (another != null) {
                    file = another.getRawFile(path);
                }
            }

        } else {
            file = getRawFile(uri);
        }

        return file;
    }

    @Override
    public String _LUA_resolveFile(String path) {
        if (StringUtils.isEmpty(path)) {
            return null;
        }
        String query = "";
        if (path.contains("?")) {
            query = path.substring(path.indexOf("?"));
        }
        File file = getNativePath(path);
        if (file != null) {
            String absolutePath = file.getAbsolutePath();
            return absolutePath + query;
        }
        return null;

    }

    /**
     * Same resolution as _LUA_resolveFile but returns the File and drops any query. Null or empty
     * input gives null.
     */
    public File resolveFile(String uri) {
        if (StringUtils.isEmpty(uri)) {
            return null;
        }
        File file = getNativePath(uri);
        return file;
    }

    /**
     * Creates the folder under dataPath if it is missing. Returns null only when a non-directory
     * already sits at that path.
     */
    public File getDataFolder(String path) {
        File folder = new File(dataPath, path);

        if (!folder.exists()) {
            folder.mkdirs();
        } else if (!folder.isDirectory()) {
            folder = null;
        }

        return folder;
    }

    /**
     * Null or empty paths give null, as do paths whose canonical form leaves dataPath or cannot be
     * computed.
     */
    public File getDataFile(String path) {
        File ret = null;
        if (path == null || path.length() == 0) {
            ret = null;
        } else {
            ret = new File(dataPath, path);

            try {
                if (isWithin(ret, dataPath)) {
                    return ret;
                }
            } catch (IOException e) {
                Log.e(TAG, e.getLocalizedMessage());
            }
            ret = null;
        }

        return ret;
    }

    public String getHost(String uri, String pro) {
        String host = uri.replaceFirst(pro, "");
        return host.substring(0, host.indexOf("/"));
    }

    public String getPath(String uri, String host) {
        if (uri.contains("?")) {
            uri = uri.split("\\?")[0];
        }
        String path = uri.replaceFirst(host, "");
        return path;
    }

    /**
     * 解析URI，返回本地文件
     * 
     * @param uri
     *            本地文件地址，可以是相对路径
     * @return File instance of local file
     */
    public File getNativePath(String uri) {
        File file = null;

        if (uri.startsWith("app://")) {
            // the uri is a resource inside an application
            // the next word after app:// is an application id

            String host = getHost(uri, "app://");
            String path = getPath(uri, "app://" + host);

            if (host.equals(this.manifest.getAppId()) || "".equals(host)) {
                file = getFile(path);

                // A resolved file that is not on disk is handed to FileCache.unpackageFile, and
                // the file it returns replaces the result.
                if (file != null && !file.exists()) {
                    file = FileCache.unpackageFile(file, this);
                }

            } else {
                // another scope
                AppSandbox another = globalSandbox.getAppSandbox(host);

                if (another != null) {
                    file = another.getFile(path);

                    if (file != null && !file.exists()) {
                        file = FileCache.unpackageFile(file, another);
                    }
                }
            }
        } else if (uri.startsWith("data://")) {
            // uri starts with data will search in data folder

            String host = getHost(uri, "data://");
            String path = getPath(uri, "data://" + host);

            if (host.equals(this.manifest.getAppId()) || "".equals(host)) {
                file = getDataFile(path);

            } else {
                // another scope
                AppSandbox another = globalSandbox.getAppSandbox(host);

                if (another != null) {
                    file = another.getDataFile(path);
                }
            }
        }

        if (file == null) {
            // 字符后面跟"://"会被认为是系统资源
            String[] temp = uri.split("://");

            if (temp.length > 1) {
                // start from / to fit og 'app://appid/1222..lua'
                uri = temp[1].substring(temp[1].indexOf("/"), temp[1].length());
                file = getFile(uri);

                if (file != null && !file.exists()) {
                    file = FileCache.unpackageFile(file, this);
                }
            }
        }
        // Plain relative paths, and anything still unresolved, are looked up in this app with the
        // same unpacking step.
        if (file == null) {
            file = getFile(uri);

            if (file != null && !file.exists()) {
                file = FileCache.unpackageFile(file, this);
            }
        }

        return file;
    }

    /**
     * 加载APP内的图片资源
     * 
     * @param uri
     *            文件路径
     * @return 图片对象
     */
    @Deprecated
    public Bitmap loadImage(String uri) {
        Bitmap bitmap = null;

        if (StringUtils.isEmpty(uri)) {
            return null;
        }

        File file = this.getNativePath(uri);
        bitmap = BitmapUtils.loadImage(file);

        return bitmap;
    }

    // 加载APP内图片
    private static boolean loadImage(final TLoadData tdata,
            final DrawableLoadListener loadListener) {
        if (tdata.isBytes) {
            ThreadPool.executeBack(new Runnable() {
                public void run() {
                    RealtimeDrawable rd = new RealtimeDrawable(
                            BitmapFactory.decodeByteArray(tdata.loadBytes, 0,
                                    tdata.loadBytes.length));
                    rd.setCurrentLoadPath(tdata.uri);
                    // 这一步是为了加载图像的时候尽快度一遍位图，以防止在主线程中decodeByteArray
                    rd.getBitmap();
                    RuntimeContext.runOnUiThread(new Runnable() {
                        public void run() {
                            loadListener.onSucceed(rd);
                        }
                    });
                }
            });
        } else {
            final File file = tdata.loadFile;
            if (file == null || !file.exists() || !file.isFile()
                    || loadListener == null) {
                if (loadListener != null) {
                    loadListener.onFailed();
                    return false;
                }
                return false;
            }
            ThreadPool.executeBack(new Runnable() {
                public void run() {
                    RealtimeDrawable rd = new RealtimeDrawable(file);
                    rd.getBitmap();
                    rd.setCurrentLoadPath(tdata.uri);
                    RuntimeContext.runOnUiThread(new Runnable() {
                        public void run() {
                            loadListener.onSucceed(rd);
                        }
                    });
                }
            });
        }
        return true;
    }

    // 加载lua Image对象
    public static boolean loadImage(final LuaImage image,
            final DrawableLoadListener loadListener) {
        if (image == null || loadListener == null) {
            if (loadListener != null) {
                loadListener.onFailed();
                return false;
            }
            return false;
        }

        // Always queues the work after the null checks; decoding happens in
        // RealtimeDrawable.getBitmap off the UI thread.
        ThreadPool.executeBack(new Runnable() {
            public void run() {
                RealtimeDrawable rd = new RealtimeDrawable(image);
                // 这一步是为了加载图像的时候尽快度一遍位图，以防止在主线程中解析图像耗时
                rd.getBitmap();
                RuntimeContext.runOnUiThread(new Runnable() {
                    public void run() {
                        loadListener.onSucceed(rd);
                    }
                });
            }
        });
        return true;
    }

    /**
     * Result of readFileByType: either loadFile with isBytes false, or loadBytes with isBytes
     * true. uri keeps the original request; loadFile may be null when nothing was found.
     */
    public static class TLoadData {
        public String uri;
        public File loadFile;
        public byte[] loadBytes;
        public boolean isBytes = false;
    }

    /**
     * Checks ImageLoader's cache kept in the "imageCache" entry of the data folder.
     */
    public boolean isloadImage(String url) {
        final File cache = this.getDataFile("imageCache");
        return ImageLoader.isLoad(url, cache);
    }

    public boolean loadFile(String uri, final DrawableLoadListener loadListener) {
        if (StringUtils.isEmpty(uri) || loadListener == null) {
            if (loadListener != null)
                loadListener.onFailed();
            return false;
        }
        boolean started = false;
        if (uri.startsWith("http://") || uri.startsWith("https://")) {
            final File cache = this.getDataFile("imageCache");
            ImageLoader.loadDrawable(uri, cache,
                    new ImageLoader.DrawableCallBack() {
                        public void onLoaded(final RealtimeDrawable drawable) {
                            PageContainerActivity.utilsHandler.post(new Runnable() {
                                public void run() {
                                    if (drawable == null) {
                                        loadListener.onFailed();
                                    } else {
                                        loadListener.onSucceed(drawable);
                                    }
                                }
                            });
                        }
                    });
            started = true;
        } else if (uri.startsWith("data") && !uri.startsWith("data://")) {
            ThreadPool.executeBack(new Runnable() {
                public void run() {
                    final Bitmap bitmap = BitmapUtils.loadDataImage(uri);
                    RuntimeContext.runOnUiThread(new Runnable() {
                        public void run() {
                            if (bitmap == null) {
                                loadListener.onFailed();
                            } else {
                                RealtimeDrawable realtimeDrawable = new RealtimeDrawable(
                                        bitmap);
                                realtimeDrawable.setCurrentLoadPath(uri);
                                loadListener.onSucceed(realtimeDrawable);
                            }
                        }
                    });
                }
            });
            started = true;
        } else {
            // isUnpack false keeps packaged resources in memory as bytes instead of writing them
            // into the app folder.
            TLoadData tdata = this.readFileByType(uri, false);
            started = loadImage(tdata, loadListener);
        }
        return started;
    }

    /**
     * Routes exactly like loadFile: network, data prefix or local resource, with the same listener
     * behaviour and return value.
     */
    public boolean loadImage(String uri, final DrawableLoadListener loadListener) {
        if (StringUtils.isEmpty(uri) || loadListener == null) {
            if (loadListener != null)
                loadListener.onFailed();
            return false;
        }
        boolean started = false;
        if (uri.startsWith("http://") || uri.startsWith("https://")) {
            final File cache = this.getDataFile("imageCache");
            ImageLoader.loadDrawable(uri, cache,
                    new ImageLoader.DrawableCallBack() {
                        public void onLoaded(final RealtimeDrawable drawable) {
                            PageContainerActivity.utilsHandler.post(new Runnable() {
                                public void run() {
                                    if (drawable == null) {
                                        loadListener.onFailed();
                                    } else {
                                        loadListener.onSucceed(drawable);
                                    }
                                }
                            });
                        }
                    });
            started = true;
        } else if (uri.startsWith("data") && !uri.startsWith("data://")) {
            ThreadPool.executeBack(new Runnable() {
                public void run() {
                    final Bitmap bitmap = BitmapUtils.loadDataImage(uri);
                    RuntimeContext.runOnUiThread(new Runnable() {
                        public void run() {
                            if (bitmap == null) {
                                loadListener.onFailed();
                            } else {
                                RealtimeDrawable realtimeDrawable = new RealtimeDrawable(
                                        bitmap);
                                realtimeDrawable.setCurrentLoadPath(uri);
                                loadListener.onSucceed(realtimeDrawable);
                            }
                        }
                    });
                }
            });
            started = true;
        } else {
            TLoadData tdata = this.readFileByType(uri, false);
            started = loadImage(tdata, loadListener);
        }
        return started;
    }

    @Override
    @Deprecated
    public String getAppPath() {
        return appPath.getAbsolutePath();
    }

    @Override
    @Deprecated
    public String getDataPath() {
        return dataPath.getAbsolutePath();
    }

    /**
     * Returns the sandbox's own Lua state, which is shared with every caller.
     */
    public LuaState getLua() {
        return lua;
    }

    @Override
    public String getLoadModel() {
        return manifest.getLoadModel();
    }

    public String getLuaPath() {
        return this.luaPath;
    }

    public boolean isLuaInitialized() {
        return luaInitialized;
    }

    public void setLuaInitialized(boolean luaInitialized) {
        this.luaInitialized = luaInitialized;
    }

    /**
     * Goes through getFile, so locale variants are preferred. Example: "home" with locale zh_CN
     * tries home.zh_CN.json first.
     */
    public File getPageDefinition(String pageId) {
        return this.getFile(pageId + ".json");
    }

    public void addPageSandbox(PageSandbox sandbox) {
        this.pageSandboxs.add(sandbox);
    }

    public void removePageSandbox(PageSandbox pageSandbox) {
        this.pageSandboxs.remove(pageSandbox);
    }

    /**
     * Returns the internal list itself, so changes made by callers show up in this sandbox.
     */
    public List<PageSandbox> getPageSandboxs() {
        return this.pageSandboxs;
    }

    @Override
    public float getScale() {
        return scale.getDefaultScale();
    }

    @Override
    public float getFontScale() {
        return scale.getFontScale();
    }

    /**
     * Adds the app's fields to the table built by the superclass; "scale" is added only when a
     * scale is set.
     */
    @Override
    public LuaTable toLuaTable() {
        LuaTable table = super.toLuaTable();

        table.map.put("appId", this.getAppId());
        table.map.put("appVersion", this.getAppVersion());
        table.map.put("appPath", this.getAppPath());
        table.map.put("dataPath", this.getDataPath());
        table.map.put("scopeId", this.getScopeId());
        table.map.put("loadModel", this.getLoadModel());
        table.map.put("name", this.manifest.getName());
        if (scale != null) {
            table.map.put("scale", scale.getDefaultScale());
        }
        return table;
    }

    /**
     * Reads "$installed" for this app id once. BooleanUtils.toBoolean maps null or unrecognised
     * text to false and "true", "yes" or "on" to true.
     */
    public boolean isInstalled() {
        if (this.installed == null) {
            String installed = RuntimeContext.getSystemDatabase().loadString(
                    this.manifest.getAppId(), "$installed");
            this.installed = BooleanUtils.toBoolean(installed);
        }
        return this.installed;
    }

    /**
     * Runs the framework app's lua/initialize_default.lua, or this app's copy when this app is
     * "framework", then this app's initialize.lua. initialized becomes true only after
     * initialize.lua resolved and ran without throwing; until then each call runs the default
     * script again.
     */
    public boolean ensureInitialized() throws IOException {
        if (!this.initialized) {

            AppSandbox frameworkSandbox;
            if (this.manifest.getAppId().equals("framework")) {
                frameworkSandbox = this;
            } else {
                frameworkSandbox = ((AppManagementService) ESRegistry
                        .getInstance().getService("appmanagement"))
                        .getAppSandbox("framework");
            }
            // The framework sandbox may be missing from the app management service, in which case
            // the default script is skipped.
            if (frameworkSandbox != null) {

                File scriptFile = frameworkSandbox
                        .getRawFile("lua/initialize_default.lua");
                // getRawFile only returns null for paths outside the app folder; it does not check
                // that the file exists.
                if (scriptFile != null) {
                    lua.runFileAtPath(scriptFile.getAbsolutePath());
                }
            }

            File scriptFile = this.getRawFile("initialize.lua");
            if (scriptFile != null) {
                lua.runFileAtPath(scriptFile.getAbsolutePath());
                this.initialized = true;
            }
        }
        return this.initialized;
    }

    /**
     * Calls the Lua onInstalled hook, then saves "$installed" as "true" for this app. On a
     * LuaErrorException the error is printed and nothing is saved, so a later run tries again.
     */
    public void installApp() throws IOException {
        if (!this.isInstalled()) {
            try {
                this.appLifecycle.onInstalled();
                RuntimeContext.getSystemDatabase().save(this.manifest.getAppId(),
                        Boolean.TRUE.toString(), "$installed");
            } catch (LuaErrorException e) {
                System.out.println(String.format("[%s] %s",
                        this.manifest.getAppId(), e.getMessage()));
            }
        }
    }

    /**
     * A non-empty "$patchfrom" value triggers the Lua onPatched hook with that value, and the
     * entry is then cleared by saving null. A Lua error leaves the entry in place, so the hook
     * runs again next time.
     */
    public void patchApp() throws IOException {
        String patchfrom = RuntimeContext.getSystemDatabase().loadString(
                this.manifest.getAppId(), "$patchfrom");
        if (StringUtils.isNotEmpty(patchfrom)) {
            try {
                this.appLifecycle.onPatched(patchfrom);
                RuntimeContext.getSystemDatabase().save(this.manifest.getAppId(),
                        null, "$patchfrom");
            } catch (LuaErrorException e) {
                System.out.println(String.format("[%s] %s",
                        this.manifest.getAppId(), e.getMessage()));
            }
        }
    }

    public boolean isLoaded() {
        return this.loaded;
    }

    public void load() {
        if (!this.loaded) {
            this.loaded = true;
        }
    }

    public TLoadData readFileByType(String uri, boolean isUnpack) {
        TLoadData tload = new TLoadData();
        tload.uri = uri;
        File file = null;
        if (uri.startsWith("app://")) {
            String host = this.getHost(uri, "app://");
            String path = this.getPath(uri, "app://" + host);

            if (host.equals(this.manifest.getAppId()) || "".equals(host)) {
                file = getFile(path);
                // If getFile gave a non-null file that is not on disk and the package has no
                // bytes, loadFile stays null, and the later fallbacks are skipped because file is
                // non-null.
                if (file == null || !file.exists()) {
                    try {
                        PrepkgFileManager pfm = RuntimeContext
                                .getPrepkgFileManager();
                        if (pfm != null) {
                            byte[] bytes = pfm.resolve(this.getAppId(),
                                    path.substring(1, path.length()));
                            if (bytes != null) {
                                if (isUnpack) {
                                    File appFile = getRawFile(
                                            path.substring(1, path.length()));
                                    // Null means the path escapes the app folder; the result is
                                    // returned with nothing set.
                                    if (appFile == null) {
                                        return tload;
                                    }
                                    if (!appFile.getParentFile().exists()) {
                                        appFile.getParentFile().mkdirs();
                                    }
                                    // The stream is closed in finally even if write fails. The
                                    // IOException is then caught below and printed, and the result
                                    // has nothing set.
                                    FileOutputStream fileOutputStream = new FileOutputStream(
                                            appFile);
                                    try {
                                        fileOutputStream.write(bytes);
                                        fileOutputStream.flush();
                                    } finally {
                                        fileOutputStream.close();
                                    }
                                    tload.loadFile = appFile;
                                    tload.isBytes = false;
                                } else {
                                    tload.loadBytes = bytes;
                                    tload.isBytes = true;
                                }
                                return tload;
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    tload.loadFile = file;
                    tload.isBytes = false;
                }
            } else {
                // Same lookup for another app id, using that sandbox's files and its own package
                // entries. An unknown id leaves file null, so the fallbacks below apply.
                AppSandbox another = globalSandbox.getAppSandbox(host);
                if (another != null) {
                    file = another.getFile(path);
                    if (file == null || !file.exists()) {
                        try {
                            PrepkgFileManager pfm = RuntimeContext
                                    .getPrepkgFileManager();
                            if (pfm != null) {
                                byte[] bytes = pfm.resolve(another.getAppId(),
                                        path.substring(1, path.length()));
                                if (bytes != null) {
                                    if (isUnpack) {
                                        File appFile = another.getRawFile(path
                                                        .substring(1,
                                                                path.length()));
                                        if (appFile == null) {
                                            return tload;
                                        }
                                        if (!appFile.getParentFile().exists()) {
                                            appFile.getParentFile().mkdirs();
                                        }
                                        FileOutputStream fileOutputStream = new FileOutputStream(
                                                appFile);
                                        try {
                                            fileOutputStream.write(bytes);
                                            fileOutputStream.flush();
                                        } finally {
                                            fileOutputStream.close();
                                        }
                                        tload.loadFile = appFile;
                                        tload.isBytes = false;
                                    } else {
                                        tload.loadBytes = bytes;
                                        tload.isBytes = true;
                                    }
                                    return tload;
                                }
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } else {
                        tload.loadFile = file;
                        tload.isBytes = false;
                    }

                }
            }
        } else if (uri.startsWith("data://")) {
            String host = this.getHost(uri, "data://");
            String path = this.getPath(uri, "data://" + host);
            if (host.equals(this.manifest.getAppId()) || "".equals(host)) {
                file = this.getDataFile(path);
                tload.loadFile = file;
                tload.isBytes = false;
            } else {
                AppSandbox another = globalSandbox.getAppSandbox(host);
                if (another != null) {
                    file = another.getDataFile(path);
                    tload.loadFile = file;
                    tload.isBytes = false;
                }
            }
        }
        if (file == null) {
            String[] temp = uri.split("://");
            if (temp.length > 1) {
                uri = temp[1].substring(temp[1].indexOf("/"), temp[1].length());
                file = getFile(uri);
                tload.loadFile = file;
                tload.isBytes = false;
            }
        }
        // Plain relative paths. Here the package key is the URI as given, with no leading
        // character removed, so "img/a.png" is looked up unchanged.
        if (file == null) {
            file = getFile(uri);
            tload.loadFile = file;
            if (file == null || !file.exists()) {
                try {
                    PrepkgFileManager pfm = RuntimeContext
                            .getPrepkgFileManager();
                    if (pfm != null) {
                        byte[] bytes = pfm.resolve(this.getAppId(), uri);
                        if (bytes != null) {
                            if (isUnpack) {
                                File appFile = getRawFile(uri);
                                if (appFile == null) {
                                    return tload;
                                }
                                if (!appFile.getParentFile().exists()) {
                                    appFile.getParentFile().mkdirs();
                                }
                                FileOutputStream fileOutputStream = new FileOutputStream(
                                        appFile);
                                try {
                                    fileOutputStream.write(bytes);
                                    fileOutputStream.flush();
                                } finally {
                                    fileOutputStream.close();
                                }
                                tload.loadFile = appFile;
                                tload.isBytes = false;
                            } else {
                                tload.loadBytes = bytes;
                                tload.isBytes = true;
                            }
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return tload;

    }
}
