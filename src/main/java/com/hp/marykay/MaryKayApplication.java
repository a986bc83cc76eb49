/*
 * Starts the EOS application, then installs the app's crash handler with the application context.
 */
package com.hp.marykay;

import com.hp.eos.android.EOSApplication;

public class MaryKayApplication extends EOSApplication {
	@Override
	public void onCreate() {
		super.onCreate();
//    保存异常捕获
		CrashException crashException = CrashException.getInstance();
		crashException.init(getApplicationContext());
	}
}
