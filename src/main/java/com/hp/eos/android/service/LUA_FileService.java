/*
 * Loads a file through the sandbox bound to the current Lua state and wraps its bytes as LuaData.
 * The sandbox either hands back bytes directly or a file, which is then read fully into memory.
 */
package com.hp.eos.android.service;

import com.hp.eos.android.data.LuaData;
import com.hp.eos.android.event.notification.AbstractLuaTableCompatible;
import com.hp.eos.android.sandbox.AppSandbox;
import com.hp.eos.android.utils.OSUtils;
import com.hp.eos.luajava.LuaState;
import com.hp.eos.luajava.LuaTableCompatibleState;

import org.apache.commons.io.FileUtils;

/**
 * 通过沙箱读取文件内容
 *
 */
public class LUA_FileService extends AbstractLuaTableCompatible implements IService,LuaTableCompatibleState {

	private LuaState state;
	
	@Override
	public boolean singleton() {
		return false;
	}

	/**
	 * Returns null for a null path or when any step throws; setCurrentState must run first.
	 */
	public LuaData load(Object path) {
		LuaData data = null;
		if(path!=null){
			try {
				AppSandbox appSandbox = OSUtils.getSandbox(state);
				AppSandbox.TLoadData sbox = appSandbox.readFileByType(path.toString(), false);
				if (sbox.isBytes) {
					data = new LuaData(sbox.loadBytes);
				} else {
					data = new LuaData(FileUtils.readFileToByteArray(sbox.loadFile));
				}
			}catch (Exception e) {
			}
		}
		return data;
	}

	@Override
	public void setCurrentState(LuaState state) {
		this.state = state;
	}

}
