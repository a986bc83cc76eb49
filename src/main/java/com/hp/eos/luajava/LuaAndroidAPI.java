/*
 * Static bridge functions called from Lua; most take a raw state pointer, wrap it in a LuaState,
 * read their arguments from its stack and return how many values they pushed back. Asset loading
 * goes through FileCache first, and text measurement converts between reference and actual lengths
 * through the sandbox ScreenScale. alert and confirm build dialogs on the UI thread and hold the
 * root state with incrRef until a button is pressed. They then run any Lua callbacks, resume a
 * waiting coroutine if one was passed, and release the state with decrRef. Lua errors are
 * forwarded to the framework app's error tracer.
 */
package com.hp.eos.luajava;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.TypedValue;
import android.widget.TextView;

import com.hp.eos.android.cache.FileCache;
import com.hp.eos.android.context.RuntimeContext;
import com.hp.eos.android.event.LuaErrorException;
import com.hp.eos.android.sandbox.AppSandbox;
import com.hp.eos.android.sandbox.meta.ScreenScale;
import com.hp.eos.android.service.ESRegistry;
import com.hp.eos.android.service.IService;
import com.hp.eos.android.service.appmanagement.AppManagementService;
import com.hp.eos.android.utils.OSUtils;
import com.hp.eos.luajava.proxy.LuaProxyBuilder;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

public final class LuaAndroidAPI {
    private static final String TAG = LuaAndroidAPI.class.getSimpleName();

    private LuaAndroidAPI() {
    }

    /**
     * Looks in FileCache under key (fileName, 0) first; on a miss it reads the file from the app
     * assets and stores the bytes there. A failed open or read leaves data null, and null is
     * returned without anything being cached.
     */
    public static byte[] loadAsset(final String fileName) {
        byte[] data = FileCache.get(fileName, 0);

        if (data == null) {
            AssetManager am = RuntimeContext.getAssetManager();
            InputStream in = null;
            try {
                in = am.open(fileName);
                data = IOUtils.toByteArray(in);
                FileCache.put(fileName, 0, data);
            } catch (IOException e) {
            } finally {
                // closeQuietly also copes with the null stream left when am.open throws.
                IOUtils.closeQuietly(in);
            }
        }

        return data;
    }

    public static byte[] loadFile(final String fileName) {
        return FileCache.readFile(fileName);
    }

    /**
     * Looks up the service for the url in arg 1 using this state, and pushes it as the single
     * result.
     */
    public static int registryGetService(long luaState) {
        LuaState L = new LuaState(luaState);
        String url = L.toString(1);
        IService s = ESRegistry.getInstance().getService(url, L);

        L.pushObject(s);

        return 1;
    }

    /**
     * Width in pixels of the widest laid-out line; 0 for a layout with no lines.
     */
    private static float getMaxLineWidth(StaticLayout layout) {
        float ret = 0.0f;
        int count = layout.getLineCount();
        for (int i = 0; i < count; ++i) {
            if (layout.getLineWidth(i) > ret) {
                ret = layout.getLineWidth(i);
            }
        }

        return ret;
    }

    /**
     * Measures text for Lua. Args are the text, font size and wrap width, with optional extra line
     * spacing as arg 5. It pushes width and height in reference units. With fewer than three args
     * it pushes one error string instead.
     */
    public static int space(long luaState) {
        LuaState L = new LuaState(luaState);
        if (L.getTop() < 3) {
            L.pushString("space required at least 3 parameters.");
            return 1;
        }

        String strText = L.toString(1);
        double fontSize = L.toNumber(2);
        // Null text measures as width 0, with the requested font size as its height.
        if (strText == null) {
            L.pushNumber(0);
            L.pushNumber(fontSize);
            return 2;
        }
        double width = L.toNumber(3);
        // A non-positive width means there is no wrapping limit.
        if (width <= 0.0) {
            width = Integer.MAX_VALUE;
        }

        // calculate the size with current DPI
        TextView tv = new TextView(RuntimeContext.getRootActivity());
        ScreenScale scale = OSUtils.getSandbox(L).getAppSandbox().scale;
        // The requested size is scaled by 10/11 before it is converted to actual pixels, so a size
        // of 22 is laid out as 20.
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, scale.getFontSize((float) fontSize * (10.0f / 11.0f)));

        TextPaint mPaint = tv.getPaint();
        mPaint.setAntiAlias(true);

        mPaint.setTypeface(Typeface.DEFAULT);

        float space = 0;
        if (L.getTop() >= 5) {
            // Extra line spacing is given in reference units and converted like a font size. It
            // goes to StaticLayout as spacingAdd, truncated to int.
            space = scale.getFontSize((float) L.toNumber(5));
        }

        StaticLayout layout = new StaticLayout(strText, mPaint, scale.getActualLength((float) width), Layout.Alignment.ALIGN_NORMAL, 1.0f, (int) space, false);

        // Pixel results are converted back to reference units for Lua.
        L.pushNumber(scale.getRefLength(getMaxLineWidth(layout)));
        // The pushed width now sits on the stack too, so this is true for four or more args. With
        // exactly four, space is 0 and the subtraction changes nothing. Otherwise one spacing
        // amount is taken off the laid-out height.
        if (L.getTop() >= 5) {
            L.pushNumber(scale.getRefLength(layout.getHeight() - space));
        } else {
            L.pushNumber(scale.getRefLength(layout.getHeight()));
        }

        return 2;
    }

    /**
     * Sends the error message on top of L, tagged with the calling sandbox's app id, to the
     * framework app's Lua traceException through a proxy. Without a framework sandbox the error is
     * dropped, and a LuaErrorException from the tracer is swallowed. Pushes nothing.
     */
    public static int LuaError(LuaState L) {
        AppSandbox sandbox = OSUtils.getSandbox(L);
        String errorInfo = L.toString(-1);
        final AppManagementService appManagement = (AppManagementService) ESRegistry.getInstance().getService("appmanagement");
        AppSandbox frameworkSandbox = appManagement.getAppSandbox("framework");

        if (frameworkSandbox != null) {
            ILuaError errorTrace = (ILuaError) LuaProxyBuilder.buildProxy(ILuaError.class, frameworkSandbox.getLua(), 2);
            try {
                errorTrace.traceException(sandbox.getAppId(), errorInfo);
            } catch (LuaErrorException e) {
            }
        }

        return 0;
    }

    /**
     * Entry point for Lua callers that pass a raw state pointer.
     */
    public static int LuaError(long luaState) {
        LuaState L = new LuaState(luaState);
        return LuaError(L);
    }

    /**
     * Shows a one-button dialog. With one arg it is the message; with two they are title and
     * message; with three or more, title, message and button label, and arg 4 may be a Lua
     * function run on press. It returns at once with nothing pushed, and a nonzero coroutine makes
     * the press resume this state with no values.
     */
    public static int alert(final long luaState, final int coroutine) {
        final LuaState co = new LuaState(luaState);
        String title;
        String message;
        String ok;

        // With no args it pushes an error string and false instead.
        if (co.getTop() == 0) {
            co.pushString("alert required at least 1 or 3 parameters.");
            co.pushBoolean(false);
            return 2;
        } else if (co.getTop() == 1) {
            title = "Alert";
            message = co.toString(1);
            ok = "OK";
        } else if (co.getTop() == 2) {
            title = co.toString(1);
            message = co.toString(2);
            ok = "OK";
        } else {
            title = co.toString(1);
            message = co.toString(2);
            ok = co.toString(3);
        }
        // The incrRef below is paired with the decrRef in the click handler. They must stay
        // balanced, one pair per dialog shown.
        final LuaState L = co.rootState();
        /* prevent current state collected when alert is not ok */
        L.incrRef();

        // Read on the calling thread, since the dialog code runs later on the UI thread.
        Object ofunc = co.toObject(4);

        RuntimeContext.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                AlertDialog.Builder alert = new AlertDialog.Builder(RuntimeContext.getRootActivity());
                // Back presses and outside taps cannot dismiss the dialog, so the click handler is
                // the only path that releases the references.
                alert.setCancelable(false).create();
                alert.setTitle(title);
                alert.setMessage(message);
                alert.setPositiveButton(ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        if (ofunc instanceof LuaFunction) {
                            ((LuaFunction) ofunc).executeWithoutReturnValue();
                        }
                        // The callback reference is released whether or not it was a function.
                        OSUtils.unref(ofunc);

                        if (coroutine != 0) {
                            co.resumeForCoroutine(null, 0);
                        }

                        /*
                         * release the holder of current state and hope the gc
                         * is executable
                         */
                        L.decrRef();
                    }

                });
                alert.show();
            }
        });
        return 0;
    }

    /**
     * Runs the function in arg 1 right away with the remaining args, then releases its reference.
     * A missing or nil first arg is ignored; a non-function one gets an error string and false.
     */
    public static int animation(long luaState) {
        final LuaState L = new LuaState(luaState);

        if (L.getTop() < 1) {
            return 0;
        }

        Object ofunc = L.toObject(1);
        if (ofunc == null) {
            return 0;
        }
        if (!(ofunc instanceof LuaFunction)) {
            L.pushString("animation requires function as the first parameter.");
            L.pushBoolean(false);
            return 2;
        }
        // Sized top-1 so that args 2..top fill slots 0..top-2. With one arg the array is empty.
        Object[] args = new Object[L.getTop() - 1];
        if (L.getTop() > 1) {
            for (int i = 2; i <= L.getTop(); ++i) {
                args[i - 2] = L.toObject(i);
            }
        }

        ((LuaFunction) ofunc).executeWithoutReturnValue(args);
        OSUtils.unref(ofunc);
        return 0;
    }

    /**
     * Same steps as animation: runs the arg-1 function synchronously with the remaining args, then
     * unrefs it.
     */
    public static int busy(long luaState) {
        final LuaState L = new LuaState(luaState);
        if (L.getTop() < 1) {
            return 0;
        }

        Object ofunc = L.toObject(1);
        if (ofunc == null) {
            return 0;
        }
        if (!(ofunc instanceof LuaFunction)) {
            L.pushString("busy requires function as the first parameter.");
            L.pushBoolean(false);
            return 2;
        }
        Object[] args = new Object[L.getTop() - 1];
        if (L.getTop() > 1) {
            for (int i = 2; i <= L.getTop(); ++i) {
                args[i - 2] = L.toObject(i);
            }
        }

        ((LuaFunction) ofunc).executeWithoutReturnValue(args);
        OSUtils.unref(ofunc);
        return 0;
    }

    /**
     * Values pushed to a waiting coroutine: 1 for the OK button, 0 for Cancel.
     */
    private static final int CONFIRM_OK = 1;
    private static final int CONFIRM_CANCEL = 0;

    /**
     * Shows a two-button dialog. With one to three args only arg 1 is used, as the message, with
     * default title and labels. With four or more, the args are title, message, OK label and
     * Cancel label, then optional OK and Cancel functions.
     */
    public static int confirm(final long luaState, final int coroutine) {
        final LuaState co = new LuaState(luaState);
        String title;
        String message;
        String ok;
        String cancel;

        final Object ook;
        final Object ocancel;

        if (co.getTop() > 0 && co.getTop() < 4) {
            message = co.toString(1);
            title = "Confirm";
            ok = "OK";
            cancel = "Cancel";
            ook = null;
            ocancel = null;
        } else if (co.getTop() < 4) {
            co.pushString("confirm required at least 4 parameters.");
            co.pushBoolean(false);
            return 2;
        } else {
            title = co.toString(1);
            message = co.toString(2);
            ok = co.toString(3);
            cancel = co.toString(4);
            ook = co.toObject(5);
            ocancel = co.toObject(6);
        }

        final LuaState L = co.rootState();
        /* prevent current state collected when alert is not ok */
        L.incrRef();

        RuntimeContext.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                AlertDialog.Builder confirm = new AlertDialog.Builder(RuntimeContext.getRootActivity());
                confirm.setCancelable(false).create();
                confirm.setTitle(title);
                confirm.setMessage(message);

                confirm.setPositiveButton(ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (ook instanceof LuaFunction) {
                            ((LuaFunction) ook).executeWithoutReturnValue();
                        }
                        // Both callback refs are released on either button, since the dialog's
                        // other button can no longer be pressed.
                        OSUtils.unref(ook);
                        OSUtils.unref(ocancel);

                        if (coroutine != 0) {
                            // resume the waiting coroutine with the result
                            co.lock();
                            co.pushNumber(CONFIRM_OK);
                            co.resumeForCoroutine(null, 1);
                            co.unlock();
                        }

                        /*
                         * release the holder of current state and hope the gc
                         * is executable
                         */
                        L.decrRef();
                    }

                });
                confirm.setNegativeButton(cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (ocancel instanceof LuaFunction) {
                            ((LuaFunction) ocancel).executeWithoutReturnValue();
                        }
                        OSUtils.unref(ook);
                        OSUtils.unref(ocancel);

                        if (coroutine != 0) {
                            // resume the waiting coroutine with the result
                            co.lock();
                            co.pushNumber(CONFIRM_CANCEL);
                            co.resumeForCoroutine(null, 1);
                            co.unlock();
                        }
                        /*
                         * release the holder of current state and hope the gc
                         * is executable
                         */
                        L.decrRef();
                    }

                });

                confirm.show();

            }
        });
        return 0;
    }
}
