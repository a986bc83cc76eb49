package com.hp.eos.android.delegate;

import java.lang.reflect.Proxy;

/**
 * Creates a proxy for a delegate object; methods annotated with UIThread are run in the UI thread.
 */
public final class DelegateFactory {

    private static final String TAG = DelegateFactory.class.getName();

    /**
     * Wraps the target in a proxy implementing all of its Delegate sub-interfaces.
     */
    public static Delegate create(Delegate target) {
        // A null target yields null. The loop walks the class and every superclass below Object,
        // registering each directly implemented interface that extends Delegate.
        if (target != null) {
            Class<?> clazz = target.getClass();
            DelegateProxy handler = new DelegateProxy(target);
            //CHECKSTYLE:OFF
            do {
                for (Class<?> intf : clazz.getInterfaces()) {
                    if (Delegate.class.isAssignableFrom(intf)) {
                        // Delegate itself is skipped, so the target must implement a Delegate
                        // sub-interface or the proxy implements no Delegate type.
                        if (intf != Delegate.class) {
                            handler.register(intf);
                        }
                    }
                }
                
                clazz = clazz.getSuperclass();
            } while (clazz != Object.class && clazz != null);
            //CHECKSTYLE:ON
            
            return (Delegate) Proxy.newProxyInstance(
                target.getClass().getClassLoader(), handler.getInterfaces(), handler);
        }
        return null;
    }
}
