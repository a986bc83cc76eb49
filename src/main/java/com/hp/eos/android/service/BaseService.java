/*
 * Helper operations for scripts: JSON conversion, key-value storage scoped by app id or name, and
 * MD5 hashing. The constant baseService holds one shared BaseServiceImpl.
 */
package com.hp.eos.android.service;

public interface BaseService {
	public static final BaseService baseService = new BaseServiceImpl();
	String dump(Object obj);

	Object tojson(String str);

	String tostring(Object tbl);

	String unzip(String str, String str1, boolean indexfirst);

	Object load(String key, String appid);

	void save(String key, Object value, String appid);
	
	void save(String key, Object value, String name, Double hour);
	
	String fileMd5(String filename);
	
	String md5String(String content);
}
