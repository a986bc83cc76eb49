/*
 * Lets a Java method return several values to Lua at once.
 */
package com.hp.eos.luajava;

public class PackedArray {
    public final Object[] array;

    public PackedArray(Object... value) {
        array = value;
    }
}
