/*
 * Collects static helpers used by the Lua bridge: loose boolean parsing, numeric version
 * comparison, dip-to-pixel conversion and a URL hash that ignores the session's secure code and
 * session id. It also dispatches a Lua script given as a function or a source string and reads the
 * current app sandbox from a Lua global.
 */
package com.hp.eos.android.utils;

import android.util.DisplayMetrics;

import com.hp.eos.android.context.RuntimeContext;
import com.hp.eos.android.sandbox.AppSandbox;
import com.hp.eos.android.sandbox.GlobalSandbox;
import com.hp.eos.android.sandbox.PageSandbox;
import com.hp.eos.luajava.LuaFunction;
import com.hp.eos.luajava.LuaState;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;

public class OSUtils {
    /**
     * Only Boolean true or a string equal to true ignoring case gives true; null and every other
     * type give false.
     */
    public static boolean getBooleanFromObject(Object value) {
        if (value instanceof String) {
            return ((String)value).equalsIgnoreCase("true");
        } else if (value instanceof Boolean) {
            return ((Boolean)value).booleanValue();
        }

        return false;
    }

    /**
     * Compares parts separated by dot or dash as integers, pair by pair, and when all shared parts
     * are equal the version with more parts wins. Example: 1-10 against 1.9 gives 1 because 10 >
     * 9, 1.2.0 against 1.2 gives 1, and a non-numeric part throws NumberFormatException.
     */
    public static int compareVersion(String version1, String version2) {
        String[] list1 = version1.split("\\.|\\-");
        String[] list2 = version2.split("\\.|\\-");
        int count = Math.min(list1.length, list2.length);
        for(int index = 0; index < count; index++) {
            String v1 = list1[index];
            String v2 = list2[index];
            int iv1 = Integer.parseInt(v1);
            int iv2 = Integer.parseInt(v2);
            if(iv1 > iv2) {
                return 1;
            }
            if(iv1 < iv2) {
                return -1;
            }
        }

        return list1.length > list2.length ? 1 : (list1.length < list2.length ? -1 : 0);
    }

    public static int dip2pix(float dip) {
        DisplayMetrics dm = RuntimeContext.getContext().getResources().getDisplayMetrics();
        // Scales by densityDpi / 160 and truncates toward zero; for example, at 480 dpi, 10 dip
        // gives 30 pixels.
        return (int)(((float)dm.densityDpi) / 160 * dip);
    }

    /**
     * Removes every occurrence of the secure code and the session id before hashing, so the same
     * resource requested in different sessions gets the same hex MD5 of the trimmed URL.
     */
    public static String getHash(String urlString) {
        String secureCode = GlobalSandbox.sandbox().getSecureCode();
        if (secureCode != null) {
            urlString = urlString.replace(secureCode, "");
        }
        String sessionId = GlobalSandbox.sandbox().getSessionId();
        if (sessionId != null) {
            urlString = urlString.replace(sessionId, "");
        }

        return new String(Hex.encodeHex(DigestUtils.md5(urlString.trim())));
    }

    /**
     * A string script is run as Lua source without the args; any other type, including null, is
     * ignored.
     */
    public static void execute(Object script, PageSandbox sandbox, Object... args) {
        if (script instanceof LuaFunction) {
            sandbox.execute((LuaFunction)script, args);
        } else if (script instanceof String) {
            sandbox.runLuaBufferDirect((String)script, null);
        }
    }

    /**
     * Same dispatch as execute, but functions go through the sandbox's direct execution path.
     */
    public static void executeDirect(Object script, PageSandbox sandbox, Object... args) {
        if(script != null) {
            if (script instanceof LuaFunction) {
                sandbox.executeDirect((LuaFunction)script, args);
            } else if (script instanceof String) {
                sandbox.runLuaBufferDirect((String)script, null);
            }
        }
    }

    /**
     * Null and values that are not Lua functions are ignored.
     */
    public static void unref(Object func) {
        if (func == null || !(func instanceof LuaFunction)) {
            return;
        }

        ((LuaFunction)func).unref();
    }

    /**
     * Reads the global sandbox under the state's lock and pops it, so the Lua stack is left as it
     * was found. Returns null for a null state or when the global is not an AppSandbox.
     */
    public static AppSandbox getSandbox(LuaState state) {
        if (state != null) {
            state.lock();
            state.getGlobal("sandbox");
            Object sandbox = state.toObject(-1);
            state.pop(1);
            state.unlock();

            if (sandbox instanceof AppSandbox) {
                return (AppSandbox) sandbox;
            }
        }

        return null;
    }
}
