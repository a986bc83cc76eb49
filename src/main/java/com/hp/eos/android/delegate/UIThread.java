package com.hp.eos.android.delegate;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method that must run on the UI thread. DelegateProxy and AbstractLuaTableCompatible look
 * for it at run time and post such calls to the UI thread.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface UIThread {
}
