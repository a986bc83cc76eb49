/*
 * Routes each call on a Java interface proxy to a same-named function in a Lua table held by a
 * registry reference. invoke pins the shared LuaState with incrRef and lock, runs the function on
 * a new Lua thread, and releases both in its finally block, so unlock and decrRef happen on every
 * path, including thrown Lua errors. Lookup tries the exact method name first, then its underscore
 * form. Void methods go through resumeForCoroutine and all others through pcall with one result.
 * The result is converted for the declared return type, and any LuaErrorException is thrown only
 * after that conversion.
 */
package com.hp.eos.luajava.proxy;

import com.hp.eos.android.event.LuaErrorException;
import com.hp.eos.luajava.LuaState;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

/**
 * @explain LuaObject调用函数的封装类
 */

public class LuaProxyObject implements InvocationHandler{

    /**
     * Owning state; it must still be valid on every call, which invoke checks before touching it.
     */
    private final LuaState state;
    /**
     * Registry reference of the Lua table, read with rawGetI on each call.
     */
    private final int env;

    /**
     * @param state  持有ref的lua环境
     * @param env    lua对象ref引用
     */
    public LuaProxyObject(LuaState state, int env){
        this.state = state;
        this.env = env;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        if (state == null || !state.isValid()) {
            throw new RuntimeException("state is null or not valid!");
        }

        LuaErrorException eLuaErrorException = null;
        String methodName = method.getName();
        Class<?> returnType = method.getReturnType();
        boolean hasProperty = false;

        state.incrRef();
        state.lock();
        try {

        System.out.println("invoke newThread " + methodName);

        LuaState luaThread = state.newThread();

        //获取Lua对象环境 (-1001000: Lua注册表索引)
        luaThread.rawGetI(-1001000, env);
        // Stack index of the fetched table on the thread, used by both name lookups.
        int table = luaThread.getTop();
        state.pop(1);
        //根据方法名获取属性
        luaThread.getField(table, methodName);
        hasProperty = luaThread.isFunction(-1);
        if (!hasProperty){
            luaThread.pop(1);

            StringBuilder sb = new StringBuilder();
            // Example: getUserName becomes get_user_name; a leading capital also gets an
            // underscore, so Run becomes _run.
            for(int i = 0; i<methodName.length(); i++){
                char ch = methodName.charAt(i);
                //如果是大写则转成下划线小写形式
                if(Character.isUpperCase(ch)){
                    sb.append('_').append(Character.toLowerCase(ch));
                } else {
                    sb.append(ch);
                }
            }
            luaThread.getField(table, sb.toString());
            hasProperty = luaThread.isFunction(-1);
            if (!hasProperty) {
                luaThread.pop(1);
            }
        }

        Object result = null;
        if(hasProperty){
            // Top is the function's slot; after pcall with one result the value replaces the
            // function there, so top2 >= top means a result exists.
            int top = luaThread.getTop();

            int argLen = 0;
            if (args != null) {
                for (Object arg : args) {
                    luaThread.pushObject(arg);
                }
                argLen = args.length;
            }

            if (returnType == Void.TYPE || returnType == Void.class) {
                //调用为无返回值方法
                int n = luaThread.resumeForCoroutine(state, argLen);
                if (n > 1) {
                    eLuaErrorException = new LuaErrorException(luaThread.toString(-1));
                }
            } else {
                int ok = luaThread.pcall(argLen, 1, 0);
                if (ok == 0) {
                    //返回真实的Lua对象
                    int top2 = luaThread.getTop();
                    if (top2 >= top) {
                        result = luaThread.toObject(top);
                    }
                    luaThread.unbindThreadTable();
                }
                else {
                    System.err.println("Lua Error: "+luaThread.toString(-1));
                    luaThread.unbindThreadTable();
                    eLuaErrorException = new LuaErrorException( luaThread.toString(-1));
                }
            }

        } else {
            eLuaErrorException = new LuaErrorException(String.format("Method (%s) Not Found", methodName));
            luaThread.unbindThreadTable();
        }

        // Proxy cannot hand back null for a primitive return type, so each primitive gets its zero
        // value when Lua gave nothing or failed.
        if(result == null){
            if(returnType==Boolean.TYPE){
                result = false;
            }else if(returnType==Integer.TYPE){
                result = 0;
            }else if(returnType==Long.TYPE){
                result = 0L;
            }else if(returnType==Float.TYPE){
                result = 0f;
            }else if(returnType==Double.TYPE){
                result = 0d;
            }else if(returnType==Short.TYPE){
                result = (short) 0;
            }else if(returnType==Byte.TYPE){
                result = (byte) 0;
            }else if(returnType==Character.TYPE){
                result = (char) 0;
            }
        }else{
            // A method declared to return String receives the text form of any non-string Lua
            // value.
            if(returnType==String.class && !(result instanceof String) && result != null) {
                result = result.toString();
            }
        }

        if (eLuaErrorException != null) {
            throw eLuaErrorException;
        }
        return result;
        } finally {
            state.unlock();
            state.decrRef();
        }
    }
}
