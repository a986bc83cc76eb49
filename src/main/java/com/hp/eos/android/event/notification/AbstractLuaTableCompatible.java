/*
 * Maps Lua table reads and writes onto Java accessors found by reflection: index turns a key into
 * a getter call and newindex turns an assignment into a setter call. Both search the runtime class
 * and then each superclass up to Object. In each class they try the name prefixed with _LUA_
 * before the plain name, so a _LUA_ variant in a subclass wins. Setter arguments that come from
 * Lua as Double are narrowed to float, int or long when the parameter needs it, and setters marked
 * UIThread run later on the UI thread.
 */
package com.hp.eos.android.event.notification;

import android.util.Log;

import com.hp.eos.android.context.RuntimeContext;
import com.hp.eos.android.delegate.UIThread;
import com.hp.eos.luajava.LuaTableCompatibleIndex;
import com.hp.eos.luajava.LuaTableCompatibleNewIndex;

import java.lang.reflect.Method;

import org.apache.commons.lang.StringUtils;

public class AbstractLuaTableCompatible implements LuaTableCompatibleIndex, LuaTableCompatibleNewIndex {
    
    /**
     * Instance field named after the runtime subclass, so log lines show the concrete class.
     */
    protected final String TAG = getClass().getName();
    
    @Override
    public boolean newindex(Object key, Object value) {
        boolean ret = false;
        if (key instanceof String) {
            final String keyStr = (String) key;
            
            if (StringUtils.isNotEmpty(keyStr)) {
                // For key "title" the candidates are _LUA_setTitle then setTitle; only methods
                // with those names and one parameter are tried.
                final String setterName = "set" + StringUtils.capitalize(keyStr);

	    	    final String[] possiblityNames = new String[] { "_LUA_" + setterName, setterName };
	    	      
	    	    Class<?> clazz = getClass();
	
	            //CHECKSTYLE:OFF
	            do {
	                final Method[] methods = clazz.getDeclaredMethods();
	                for (String name : possiblityNames) {
	                    for (Method method : methods) {
	                        if (method.getName().equals(name)) {
	                            Class<?>[] parameters = method.getParameterTypes();
	                            if (parameters.length == 1) {
	                                // The first method that accepts the value ends the search in
	                                // every loop below; a false return, meaning a Double that
	                                // could not be converted, moves on to the next candidate.
	                                if (invokeMethod(this, method, parameters[0], value)) {
	                                    ret = true;
	                                    break;
	                                }
	                            }
	                        }
	                    }
	                    
	                    if (ret) {
	                        break;
	                    }
	                }
	                
	                if (ret) {
	                    break;
	                }
	                
	                clazz = clazz.getSuperclass();
	            } while (clazz != Object.class);
	            //CHECKSTYLE:ON
            }
        }
        // False for non-string or empty keys and when no candidate accepted the value.
        return ret;
    }

    @Override
    public Object index(Object key) {
        // IGNORE_VALUE is returned for non-string or empty keys and when no getter yields any
        // other value.
        Object value = LuaTableCompatibleIndex.IGNORE_VALUE;
        if (key instanceof String) {
            final String keyStr = (String) key;
            
            if (StringUtils.isNotEmpty(keyStr)) {
                final String setterName = "get" + StringUtils.capitalize(keyStr);

                final String[] possiblityNames = new String[] { "_LUA_" + setterName, setterName };
                  
                Class<?> clazz = getClass();
        
                //CHECKSTYLE:OFF
                do {
                    final Method[] methods = clazz.getDeclaredMethods();
                    for (String name : possiblityNames) {
                        for (Method method : methods) {
                            if (method.getName().equals(name)) {
                                // Candidates of any arity are invoked with no arguments. A failing
                                // call gives IGNORE_VALUE and the search continues, while any
                                // other result, null included, is returned at once.
                                value = invokeGetMethod(this, method);
                                
                                if (value != LuaTableCompatibleIndex.IGNORE_VALUE) {
                                    return value;
                                }
                            }
                        }
                    }
                    
                    clazz = clazz.getSuperclass();
                } while (clazz != Object.class);
                //CHECKSTYLE:ON
            }
        }
        return value;
    }
    
    private Object invokeGetMethod(Object target, Method method) {
        Object result = LuaTableCompatibleIndex.IGNORE_VALUE;
        
        try {
            // A void getter is only logged; invoke then yields null, which index returns as the
            // value.
            if (method.getReturnType() == void.class) {
                Log.e(TAG, String.format("expect none-void return on get method => \"%s\"", method));
            }
            method.setAccessible(true);
            result = method.invoke(target);
        } catch (Exception e) {
            Log.w(TAG, String.format("Unable to invoke \"%s\"", method), e);
        }
        
        return result;
    }
    
    private boolean invokeMethod(Object target, final Method method, Class<?> parameter, Object value) {
        final long start = System.currentTimeMillis();
        
        // Only Double values are converted, e.g. 3.7 for an int parameter becomes 3 because
        // intValue truncates. A double parameter takes the Double unboxed, and other mismatched
        // types pass unchanged to invoke.
        if (value != null && parameter != double.class && !parameter.isAssignableFrom(value.getClass())) {
            if (value instanceof Double) {
                if (parameter.isAssignableFrom(Float.class) || parameter.isAssignableFrom(float.class)) {
                    value = ((Double) value).floatValue();
                } else if (parameter.isAssignableFrom(Integer.class) || parameter.isAssignableFrom(int.class)) {
                    value = ((Double) value).intValue();
                } else if (parameter.isAssignableFrom(Long.class) || parameter.isAssignableFrom(long.class)) {
                    value = ((Double) value).longValue();
                } else {
                    return false;
                }
            }
        }
        
        // UIThread is honoured on the method itself, or on a method with the same signature
        // declared by an interface the runtime class implements directly.
        boolean uithread = method.isAnnotationPresent(UIThread.class);
        
        if (!uithread) {
            try {
                for (Class<?> intfClass : target.getClass().getInterfaces()) {
                    try {
                        Method m = intfClass.getDeclaredMethod(method.getName(), method.getParameterTypes());
                        if (m.isAnnotationPresent(UIThread.class)) {
                            uithread = true;
                            break;
                        }
                    } catch (Exception e) {
                        // ignore
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // ignore
            }
        }
        
        // The UI-thread call is queued and true is returned before it runs, so a failure there is
        // only logged.
        if (uithread) {
            final Object fvalue = value;
            RuntimeContext.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    try {
                        method.setAccessible(true);
                        method.invoke(target, fvalue);
                    } catch (Exception e) {
                        Log.w(TAG, String.format("Unable to invoke \"%s\" in UI thread", method), e);
                    }
                }
            });
        } else {
            try {
                method.setAccessible(true);
                method.invoke(target, value);
            } catch (Exception e) {
                Log.w(TAG, String.format("Unable to invoke \"%s\" in non-UI thread", method), e);
            }
        }
        
        // True whenever the value was passed on, even if the non-UI call threw and the exception
        // was logged.
        return true;
    }
}
