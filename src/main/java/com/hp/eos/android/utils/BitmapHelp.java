/*
 * Lazily creates one shared xUtils BitmapUtils; later calls return it and ignore their context.
 */
package com.hp.eos.android.utils;

import android.content.Context;

public class BitmapHelp {
	
	private static com.lidroid.xutils.BitmapUtils bitmapUtils;

	private BitmapHelp() {
	}

	public static com.lidroid.xutils.BitmapUtils getBitmapUtils(Context appContext) {
		if (bitmapUtils == null) {
			bitmapUtils = new com.lidroid.xutils.BitmapUtils(appContext);
		}
		return bitmapUtils;
	}
}
