/*
 * Contract for objects exposing integer Lua reference ids and a __gc hook.
 */
package com.hp.eos.luajava;

public interface ILuaReference {

    int getEnvRef();

    int getRef();

    void setRef(int ref);

    void __gc();
}
