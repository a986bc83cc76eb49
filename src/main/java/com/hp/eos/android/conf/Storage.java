package com.hp.eos.android.conf;

/**
 * 存储位置配置（app.properties中的storage项）
 */
public enum Storage {
	/**
	 * 优先使用内置存储，空间不足时再选外部存储
	 */
	AUTO,
	/**
	 * 优先使用SD卡
	 */
	SDCARD
}
