package com.hp.eos.android.sandbox;

import android.util.Log;

import com.hp.eos.android.cache.FileCache;
import com.hp.eos.android.context.model.PageModel;
import com.hp.eos.android.event.PageLifecycle;
import com.hp.eos.android.model.ScriptModel;
import com.hp.eos.android.page.PagePanel;
import com.hp.eos.android.utils.ThreadPool;
import com.hp.eos.luajava.LuaFunction;
import com.hp.eos.luajava.LuaState;
import com.hp.eos.luajava.proxy.LuaProxyBuilder;

import java.io.File;

/**
 * The Lua environment of one page: a table in the app's Lua state whose missing keys are looked up
 * in the app's globals. The page's scripts run in it, so the functions they define (onCreated,
 * onFronted, ...) are the page's lifecycle callbacks, and the page's widgets are published in it
 * by their ids.
 */
public class PageSandbox extends DefaultSandbox {

    /**
     * The Lua registry index.
     */
    private static final int LUA_REGISTRYINDEX = -1001000;

    private final AppSandbox appSandbox;
    private final PageModel pageModel;
    private PagePanel page;

    /**
     * Registry reference of the environment table, -2 (LUA_NOREF) when there is none.
     */
    public int envRef = -2;

    /**
     * The page callbacks, calling the functions of the environment table.
     */
    public PageLifecycle lifecycle;

    public PageSandbox(AppSandbox appSandbox, PageModel pageModel) {
        this.appSandbox = appSandbox;
        this.pageModel = pageModel;

        // env = setmetatable({}, {__index = _G})
        LuaState L = appSandbox.getLua();
        L.lock();
        L.getGlobal("setmetatable");
        L.newTable();
        L.newTable();
        L.getGlobal("_G");
        L.setField(-2, "__index");
        L.pcall(2, 1, 0);
        envRef = L.Lref(LUA_REGISTRYINDEX);
        L.unlock();

        lifecycle = (PageLifecycle) LuaProxyBuilder.buildProxy(PageLifecycle.class, L, envRef);
    }

    /**
     * Runs the page's scripts, in their order, in the page environment. A script that cannot be
     * read is skipped.
     */
    public void loadScripts() {
        for (ScriptModel script : pageModel.getScripts()) {
            String src = script.getSrc();
            AppSandbox.TLoadData loadData = appSandbox.readFileByType(src, false);
            byte[] data = loadData.isBytes ? loadData.loadBytes : FileCache.readFile(loadData.loadFile);
            if (data == null) {
                Log.w(TAG, "Unable to load the script " + src + " of page " + pageModel.getId());
                continue;
            }
            appSandbox.runLuaDataDirect(data, src, envRef);
        }
    }

    /**
     * Sets a value of the page environment; null removes it.
     */
    public void pushGlobalObject(String name, Object value) {
        LuaState L = getState();
        L.lock();
        L.rawGetI(LUA_REGISTRYINDEX, envRef);
        L.pushObject(value);
        L.setField(-2, name);
        L.pop(1);
        L.unlock();
    }

    /**
     * Runs a Lua chunk in the page environment.
     */
    public void runLuaBufferDirect(String buffer, String name) {
        appSandbox.runLuaBufferDirect(buffer, name, envRef);
    }

    /**
     * Calls the function later, on a background thread.
     */
    public void execute(final LuaFunction function, final Object... args) {
        ThreadPool.executeBack(new Runnable() {
            @Override
            public void run() {
                function.executeWithoutReturnValue(args);
            }
        });
    }

    /**
     * Calls the function now, on the calling thread.
     */
    public void executeDirect(LuaFunction function, Object... args) {
        function.executeWithoutReturnValue(args);
    }

    public LuaState getState() {
        return appSandbox.getLua();
    }

    @Override
    public AppSandbox getAppSandbox() {
        return appSandbox;
    }

    public String getPageId() {
        return pageModel.getId();
    }

    public PagePanel getPage() {
        return page;
    }

    public void setPage(PagePanel page) {
        this.page = page;
    }

    public File resolveFile(String uri) {
        return appSandbox.resolveFile(uri);
    }

    public File getFile(String path) {
        return appSandbox.getFile(path);
    }

    public File getFolder(String path) {
        return appSandbox.getFolder(path);
    }

    public File getDataFile(String path) {
        return appSandbox.getDataFile(path);
    }

    @Override
    public String getDataPath() {
        return appSandbox.getDataPath();
    }

    /**
     * Releases the environment and leaves the app's page list.
     */
    @Override
    public void destroy() {
        if (envRef != -2) {
            LuaState L = getState();
            L.lock();
            L.LunRef(LUA_REGISTRYINDEX, envRef);
            L.unlock();
            envRef = -2;
        }
        appSandbox.removePageSandbox(this);
        super.destroy();
    }

    @Override
    public String toString() {
        return String.format("<PageSandbox app=%s page=%s>", appSandbox.getAppId(), getPageId());
    }
}
