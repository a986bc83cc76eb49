/*
 * Loads key=value translation strings for the device locale into a LuaTable that Lua reads as this
 * service. onLoad reads the app path and library paths from the Lua registry, then fillLocale
 * merges each library's locale file before the app's, so app keys overwrite library keys.
 * setCurrentState must be called before onLoad, and toLuaTable returns null until onLoad runs.
 */
package com.hp.eos.android.service;

import android.util.Log;

import com.hp.eos.luajava.LuaState;
import com.hp.eos.luajava.LuaTable;
import com.hp.eos.luajava.LuaTableCompatible;
import com.hp.eos.luajava.LuaTableCompatibleState;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.IOUtils;

public class LUA_LocaleService implements IService,
			LuaTableCompatible, LuaTableCompatibleState,OnLoad {

	private LuaState state;
	
	private LuaTable table;
	
	@Override
	public boolean singleton() {
		return false;
	}
	
	@Override
	public void setCurrentState(LuaState state) {
		this.state = state;
	}
	
	@Override
	public LuaTable toLuaTable() {
		return table;
	}


	public void fillLocale(String appPathString) {
		File appPath = new File(appPathString);
		File localePath = new File(appPath, "locale");
		File[] files = localePath.listFiles();
		File targetLocale = null;
		// Tries the most specific name first and drops trailing parts: a default of en_US checks
		// en_US, then en, comparing file names without extension and ignoring case.
		String lanconf = Locale.getDefault().toString();
		ArrayList<String> lans = new ArrayList<String>(Arrays.asList(lanconf.split("_")));

		while (targetLocale == null && lans.size() > 0 && files!=null) {
			StringBuilder sb1 = new StringBuilder(lans.get(0));
			for (int i = 1; i < lans.size(); i++) {
				sb1.append("_");
				sb1.append(lans.get(i));
			}

			for (File f : files) {
				String tmpName = f.getName();
				if(tmpName.contains(".")){
					tmpName = f.getName().substring(0, f.getName().lastIndexOf("."));
				}
				if (tmpName.equalsIgnoreCase(sb1.toString())) {
					targetLocale = f;
					break;
				}
			}
			lans.remove(lans.size() - 1);
		}

		// Without a match, or when the locale folder is missing and listFiles gives null, en.loc
		// is used.
		if (targetLocale == null) {
			targetLocale = new File(localePath, "en.loc");
		}

		if (targetLocale.exists()) {
			FileReader fr = null;
			BufferedReader buffer = null;
			try {
				fr = new FileReader(targetLocale);
				buffer = new BufferedReader(fr);
				String line;
				while ((line = buffer.readLine()) != null) {
					line = line.trim();
					if (line.startsWith("#") || line.length() == 0) {
						continue;
					}
					// Lines without = are skipped; only the first = splits, so a=b=c stores key a
					// with value b=c.
					int idx = line.indexOf('=');

					if (idx >= 0) {
						String key = line.substring(0, idx);
						String value = line.substring(idx + 1);
						table.map.put(key, value);
					}
				}
			} catch (IOException ex) {
				ex.printStackTrace();
			}finally{
				IOUtils.closeQuietly(buffer);
				IOUtils.closeQuietly(fr);
			}
		}else{
			Log.w("LocaleService", "not found en.loc");
		}
	
	}

	@Override
	public void onLoad() {
		table = new LuaTable();
		if(this.state!=null){
			
			// The state is locked only while the registry fields are read and popped, which leaves
			// the stack as it was; file reading happens after unlock.
			this.state.lock();
			
			// -1001000 is the Lua registry pseudo-index
			this.state.getField(-1001000, "appPath");
			String appPath = this.state.toString(-1);
			this.state.pop(1);
			
			this.state.getField(-1001000, "libraryPaths");
			List<String> libraryPaths = (List<String>)this.state.toObject(-1);
			this.state.pop(1);
			
			this.state.unlock();
			
			if(libraryPaths!=null){
				for(String localPath : libraryPaths){
					this.fillLocale(localPath);
				}
			}
			
			this.fillLocale(appPath);
		}
	}

}
