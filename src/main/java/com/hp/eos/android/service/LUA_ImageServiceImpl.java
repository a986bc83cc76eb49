/*
 * Resolves an image path through the Lua state's sandbox and returns a LuaImage, decoding
 * in-memory bytes to a Bitmap or passing a file path on. setCurrentState must run before load.
 */
package com.hp.eos.android.service;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.hp.eos.android.data.LuaImage;
import com.hp.eos.android.sandbox.AppSandbox;
import com.hp.eos.android.sandbox.DefaultSandbox;
import com.hp.eos.android.utils.OSUtils;
import com.hp.eos.luajava.LuaState;
import com.hp.eos.luajava.LuaTableCompatibleState;

public class LUA_ImageServiceImpl implements IService,LuaTableCompatibleState {
	
	private LuaState state;
	
	private DefaultSandbox defaultSandbox;
	
	@Override
	public boolean singleton() {
		return true;
	}

	public LuaImage load(Object path) {
		if (path == null) {
			return null;
		}
		AppSandbox appSandbox = OSUtils.getSandbox(state);
		AppSandbox.TLoadData sbox = appSandbox.readFileByType(path.toString(), false);
		if (sbox.isBytes) {
			Bitmap bitmap = BitmapFactory.decodeByteArray(sbox.loadBytes, 0, sbox.loadBytes.length);
			return LuaImage.create(bitmap);
		} else {
			// When the sandbox gives no existing file, the miss is logged and the caller's raw
			// path is still handed to LuaImage, so a non-null path never yields null here.
			if (sbox.loadFile != null && sbox.loadFile.exists()) {
				return LuaImage.initByPath(sbox.loadFile.getAbsoluteFile().toString());
			} else {
				Log.e("ImageService", "Image nofound");
				return LuaImage.initByPath(path.toString());
			}
		}
	}

	@Override
	public void setCurrentState(LuaState state) {
		this.state = state;
	}

}
