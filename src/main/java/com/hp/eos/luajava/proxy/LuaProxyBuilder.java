package com.hp.eos.luajava.proxy;

import com.hp.eos.luajava.LuaState;

import java.lang.reflect.Proxy;

/**
 * @explain LuaObject和Java类的代理创建
 */
public class LuaProxyBuilder {

    /**
     * @param iface   接口类
     * @param refLua  持有ref的lua环境
     * @param ref     lua对象ref引用
     * @return        java代理对象
     */
    public static Object buildProxy(Class<?> iface, LuaState refLua, int ref){
        if (refLua == null || !refLua.isValid()) {
            throw new RuntimeException("state is null or not valid!");
        }
        return Proxy.newProxyInstance(iface.getClassLoader(), new Class<?>[]{iface}, new LuaProxyObject(refLua, ref));
    }
}
