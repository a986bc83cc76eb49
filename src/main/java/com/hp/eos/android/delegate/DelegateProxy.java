/*
 * Handles every call made on a proxy built by DelegateFactory. The handler answers release and
 * getTarget itself. Methods whose interface declaration carries UIThread are queued to
 * RuntimeContext.runOnUiThread and return a default value at once. All other calls go to the
 * target on the calling thread. After release the target is dropped, so every later call only logs
 * a warning and returns the default value for its return type.
 */
package com.hp.eos.android.delegate;

import android.util.Log;

import com.hp.eos.android.context.RuntimeContext;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.reflect.MethodUtils;

class DelegateProxy implements InvocationHandler {

    private static final String TAG = DelegateProxy.class.getSimpleName();
    /**
     * Looked up once so that invoke can recognise the two Delegate methods by Method.equals, which
     * compares declaring class, name and parameter types.
     */
    private static final Method RELEASE_METHOD = 
        MethodUtils.getAccessibleMethod(Delegate.class, "release", new Class<?>[0]);
    private static final Method GET_TARGET_METHOD = 
        MethodUtils.getAccessibleMethod(Delegate.class, "getTarget", new Class<?>[0]);
    
    private Delegate target;
    private List<Class<?>> interfaces;
    
    public DelegateProxy(Delegate target) {
        this.target = target;
        this.interfaces = new ArrayList<Class<?>>();
    }
    
    /**
     * DelegateFactory calls this before getInterfaces; the array is a snapshot, so interfaces
     * registered afterwards do not reach an existing proxy.
     */
    public void register(Class<?> intf) {
        this.interfaces.add(intf);
    }
    
    public Class<?>[] getInterfaces() {
        return interfaces.toArray(new Class<?>[interfaces.size()]);
    }

    @Override
    public Object invoke(Object proxy, final Method method, final Object[] args) throws Throwable {
        try {
            final Object result;
            if(target == null) {
            	Log.w(TAG, String.format("Unable to invoke %s on released proxy.", method.getName()));
            	result = defaultValue(method);
            } else if (method.equals(RELEASE_METHOD)) {
                release();
                result = defaultValue(method);
            } else if (method.equals(GET_TARGET_METHOD)){
                result = target;
            } else if (method.isAnnotationPresent(UIThread.class)) {
                
                // The proxy passes the interface's Method, so UIThread must sit on the interface
                // declaration; the returned value is only logged and the caller gets the default
                // value.
                RuntimeContext.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            final Object returned = method.invoke(target, args);
                            if (method.getReturnType() != void.class) {
                                Log.w(TAG, String.format("Run \"%s\" in UI thread, and get: %s", method, returned));
                            }
                        } catch (Exception e) {
                            Log.w(TAG, e);
                        }
                    }
                });
                result = defaultValue(method);
            } else {
                try {
                    result = method.invoke(target, args);
                } catch (InvocationTargetException e) {
                    // Unwraps the reflection wrapper so callers see the target's own exception.
                    throw e.getCause();
                }
            }
    
            return result;
        } catch (Throwable t) {
            Log.w(TAG, t);
            throw t;
        }
    }

    /**
     * Gives null for object and void returns, false for boolean, and the zero of any other
     * primitive read from a new one-element array, e.g. int gives 0 and long gives 0L.
     */
    private Object defaultValue(final Method method) {
        Object value = null;
        final Class<?> returnType = method.getReturnType();
        if (!returnType.isPrimitive() || returnType.equals(void.class)) {
            value = null;
        } else if (returnType.equals(boolean.class)) {
            value = false;
        } else {
            try {
                // zero value boxed in the wrapper type of the primitive
                value = Array.get(Array.newInstance(returnType, 1), 0);
            } catch (ClassCastException e) {
                Log.e(TAG, "Unable to generate the default value for " + returnType);
                
                throw e;
            }
        }
        return value;
    }
    
    private synchronized void release() {
        target.release();
        interfaces.clear();
        interfaces = null;
        target = null;
    }
}
