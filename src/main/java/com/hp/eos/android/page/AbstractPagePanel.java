/*
 * Base page panel that holds a page's model, activity, title, icons and context. It forwards each
 * lifecycle call to the page sandbox's script lifecycle, but only when a sandbox is set. Lua
 * errors from those callbacks are caught and dropped, so the panel's own lifecycle keeps going.
 * setContext must run before onCreated, because onCreated passes the stored context to the
 * scripts.
 */
package com.hp.eos.android.page;

import android.app.Activity;
import android.graphics.Bitmap;

import com.hp.eos.android.context.model.PageModel;
import com.hp.eos.android.data.AppContext;
import com.hp.eos.android.event.LuaErrorException;
import com.hp.eos.android.sandbox.PageSandbox;

public abstract class AbstractPagePanel implements PagePanel {
    /**
     * Uses the runtime subclass name, so each subclass gets its own tag.
     */
    protected final String TAG = this.getClass().getSimpleName();
    protected boolean created = false;
    protected boolean front = false;
    protected PageModel pageModel;
    protected Activity activity;
    protected boolean main;
    protected PageSandbox pageSandbox;
    protected AppContext context;
    protected String title;
    protected Bitmap iconNormal;
    protected Bitmap iconHighlight;
    public boolean isCreated() {
        return created;
    }

	@Override
	public void setActivity(Activity activity)
	{
		this.activity = activity;
	}

    public AbstractPagePanel() {
    }

    public AbstractPagePanel(PageModel pageModel, PageSandbox pageSandbox) {
        this();
        this.pageModel = pageModel;
        this.pageSandbox = pageSandbox;
    }

    public boolean isMain() {
        return main;
    }

    @Override
    public void setMain(boolean main) {
        this.main = main;
    }

    @Override
    public PageSandbox getPageSandbox() {
        return pageSandbox;
    }

    @Override
    public void onCreated() {
        if (pageSandbox != null) {
            // Scripts are loaded before the created callback is sent; with no sandbox, neither
            // step runs.
            pageSandbox.loadScripts();
            try {
                pageSandbox.lifecycle.onCreated(context);
            } catch (LuaErrorException e) {

            }
        }
    }

    @Override
    public void onDestroy() {
        pageModel = null;

        // Each icon is recycled only if it is not already recycled, then cleared so that a second
        // onDestroy skips it.
        if (iconNormal != null && !iconNormal.isRecycled()) {
        	iconNormal.recycle();
        	iconNormal = null;
        }
        if (iconHighlight != null && !iconHighlight.isRecycled()) {
        	iconHighlight.recycle();
        	iconHighlight = null;
        }

        if (pageSandbox != null) {
            try {
                // The script destroy callback runs before the sandbox itself is destroyed. The
                // field is cleared afterwards, so later lifecycle calls do nothing.
                pageSandbox.lifecycle.onDestroy();
            } catch (LuaErrorException e) {

            }
            pageSandbox.destroy();
            pageSandbox = null;
        }
    }

    @Override
    public void onFront() {
        if (pageSandbox != null) {
            try {
                pageSandbox.lifecycle.onFronted();
            } catch (LuaErrorException e) {

            }
        }
    }

    @Override
    public void setContext(AppContext context) {
        this.context = context;
    }

    @Override
    public void onBackend() {
        if (pageSandbox != null) {
            try {
                // Moving to the back sends the same idle callback as onIdle.
                pageSandbox.lifecycle.onIdle();
            } catch (LuaErrorException e) {

            }
        }
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public boolean onNavBack() {
        if (pageSandbox != null) {
            try {
                // Returns the script's answer; with no sandbox, or after a Lua error, the result
                // is false.
                return pageSandbox.lifecycle.onNavBack();
            } catch (LuaErrorException e) {

            }
        }

        return false;
    }

    @Override
    public void onIdle() {
        if (pageSandbox != null) {
            try {
                pageSandbox.lifecycle.onIdle();
            } catch (LuaErrorException e) {

            }
        }
    }

	@Override
	public PageModel getModel()
	{
		return pageModel;
	}
	
	@Override
	public Activity getActivity()
	{
		return activity;
	}

}
