package com.hp.eos.android.database;

/**
 * 系统数据库：按作用域（scope）保存键值。默认作用域为空字符串。
 */
public interface SystemDatabase {

	String loadString(String key, String scope);

	String loadString(String key);

	/**
	 * Returns the value as saved (String, Double, byte[], Map or List), or null when the key is
	 * missing or expired.
	 */
	Object load(String key, String scope);

	void save(String key, Object value);

	void save(String key, Object value, String scope);

	/**
	 * A null or empty value deletes the key. expired is the expiry time in seconds since the epoch,
	 * null or 0 for never.
	 */
	void save(String key, Object value, String scope, Double expired);

	void delete(String key, String scope);
}
