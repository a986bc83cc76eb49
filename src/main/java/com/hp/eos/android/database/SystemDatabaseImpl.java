/*
 * Stores typed values in an SQLite table named eosdata, keyed by scope and key, and keeps an
 * in-memory map in front of it for entries that never expire. save stores strings and Doubles in
 * the text column and stores byte arrays, Maps and Lists (as JSON bytes) in the blob column, along
 * with a type tag. It then inserts a new row or updates the existing one. load reads the row back,
 * rebuilds the value from its tag, and skips rows whose expiry time has passed. Both methods share
 * the precompiled statements under one lock. The constructor creates or migrates the schema to
 * version 2 before compiling those statements.
 */
package com.hp.eos.android.database;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.hp.eos.android.conf.SystemConfig;
import com.hp.eos.android.context.RuntimeContext;
import com.hp.eos.android.sandbox.GlobalSandbox;
import com.hp.eos.android.utils.JSONUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SystemDatabaseImpl implements SystemDatabase {

	private static final String TAG = SystemDatabaseImpl.class.getSimpleName();

	private final SQLiteDatabase database;

	/**
	 * Compiled once in the constructor and rebound on every write; bindings are positional, so the
	 * bind order in save must follow the column order in each SQL string.
	 */
	private final SQLiteStatement insertStmt;
	private final SQLiteStatement insertDataStmt;
	private final SQLiteStatement updateStmt;
	private final SQLiteStatement updateDataStmt;
	private final SQLiteStatement deleteStmt;

	/**
	 * Keys are scope + "||" + key, so scope "a" with key "b" gives "a||b"; only entries with
	 * expired 0 are put here, and it is a synchronized map because load reads it before taking
	 * dbLock.
	 */
	private final Map<String, Object> cache;

	/**
	 * Serializes queries and the binding and execution of the shared statements, which would
	 * otherwise be rebound mid-use by concurrent callers.
	 */
	private ReentrantLock dbLock;

	/** 字符串类型 */
	private static final String STRING_TYPE = "string";

	/** 数字类型 */
	private static final String NUMBER_TYPE = "number";

	/** JSON 类型 */
	private static final String JSON_TYPE = "json";

	/** 图片类型 */
	private static final String IMAGE_TYPE = "image";

	/** 二进制类型 */
	private static final String DATA_TYPE = "data";

	/** 空值 */
	private static final String NULL_VALUE = "__NULL__";

	public SystemDatabaseImpl(GlobalSandbox globalSandbox) {
		// Default file name, used only when no SystemConfig is current.
		String name = "eos.sqlite";
		if (null != SystemConfig.CURRENT) {
			name = SystemConfig.CURRENT.getSystemDatabase();
		}
		this.database = globalSandbox.openOrCreateDatabase(name);
		// Create db if version is 0
		if(database.getVersion() == 0){
			try{
				database.execSQL("create table eosdata (scope text, key text, value text, data blob, type text, expired number)");
			} catch(SQLException e){
				Log.i(TAG, e.getMessage());
			}
			database.setVersion(2);
		} else if(database.getVersion() == 1){
			try{
				database.execSQL("alter table eosdata add expired number default 0");
				database.execSQL("alter table eosdata add data blob");
				database.execSQL("alter table eosdata add type text");
			} catch(SQLException e){
				Log.i(TAG, e.getMessage());
			}
			database.setVersion(2);
		}
		this.insertStmt = this.database.compileStatement("insert into eosdata (value, type, expired, key, scope) values(?, ?, ?, ?, ?)");
		this.insertDataStmt = this.database.compileStatement("insert into eosdata (data, type, expired, key, scope) values(?, ?, ?, ?, ?)");
		this.updateStmt = this.database.compileStatement("update eosdata set value=?,data=null,type=?,expired=? where key=? and scope=?");
		this.updateDataStmt = this.database.compileStatement("update eosdata set value=null,data=?,type=?,expired=? where key=? and scope=?");
		this.deleteStmt = this.database.compileStatement("delete from eosdata where scope = ? and key = ?");
		this.cache = Collections.synchronizedMap(new HashMap<String, Object>());
		this.dbLock = new ReentrantLock();

		// Closing on system stop means the compiled statements and queries here cannot be used
		// after that event.
		RuntimeContext.addListener(new RuntimeContext.RuntimeContextListener() {
			@Override
			public void onSystemStart() {
			}

			@Override
			public void onSystemStop() {
				database.close();
			}
		});
	}

	@Override
	public String loadString(String key, String scope) {
		Object data = load(key, scope);
		// Returns null when the stored value is not a String, for example a Double or a Map.
		if (data instanceof String) {
			return (String) data;
		}
		return null;
	}

	@Override
	public String loadString(String key) {
		// The empty scope is the default scope also used by the two-argument save.
		return loadString(key, "");
	}

	@Override
	public Object load(String key, String scope) {

		String scopeKey = scope + "||" + key;
		// A cache hit returns without the lock or an expiry check, which holds only because
		// entries that can expire are never cached.
		Object cahcedData = cache.get(scopeKey);
		if (cahcedData != null) {
			return cahcedData;
		}

		try {
			dbLock.lock();
			Cursor cur = null;
			try{
				cur = this.database.rawQuery("select value,data,type,expired from eosdata where key=? and scope=?", new String[] {key, scope});
				if(cur.moveToNext()){
					String value = cur.getString(0);
					byte[] data = cur.getBlob(1);
					String dataType = cur.getString(2);
					double expired = cur.getDouble(3);
					// expired is in seconds since the epoch, and 0 means never; a row with expired
					// 100 is returned only while the clock reads under 100 seconds.
					if(expired == 0 || expired > System.currentTimeMillis() / 1000){
						// A JSON blob that starts with neither "{" nor "[" matches no branch, and
						// null is returned.
						if(DATA_TYPE.equals(dataType) && data != null){
							if (expired == 0) cache.put(scopeKey, data);
							return data;
						} else if(NUMBER_TYPE.equals(dataType) && value != null){
							double doubleValue = Double.valueOf(value);
							if (expired == 0) cache.put(scopeKey, doubleValue);
							return doubleValue;
						} else if(JSON_TYPE.equals(dataType) && data != null){
							String jsonString = new String(data);
							if(jsonString.startsWith("{")){
								JSONObject result = new JSONObject(jsonString);
								Map<String, Object> map = JSONUtil.toHashMap(result);
								if (expired == 0) cache.put(scopeKey, map);
								return map;
							} else if(jsonString.startsWith("[")){
								JSONArray arraylist = new JSONArray(jsonString);
								List<Object> list = JSONUtil.toArrayList(arraylist);
								if (expired == 0) cache.put(scopeKey, list);
								return list;
							}
						} else if(value != null){
							if (expired == 0) cache.put(scopeKey, value);
							return value;
						}
					} else {
						// An expired row is only logged; it stays in the table until it is
						// overwritten or deleted.
						System.out.println(String.format("%s-%s expired", scope, key));
					}
				}
			} finally {
				if (cur != null) cur.close();
				dbLock.unlock();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return null;
	}

	@Override
	public void save(String key, Object value) {
		save(key, value, "", null);
	}

	@Override
	public void save(String key, Object value, String scope) {
		save(key, value, scope, null);
	}

	@Override
	public void save(String key, Object value, String scope, Double expired) {
		// null or an empty string deletes the entry instead of storing it.
		if (value == null || "".equals(value)) {
			delete(key, scope);
			return;
		}
		String stringValue = null;
		byte[] byteArrayValue = null;
		String dataType = null;
		try{
			// A value of any other type leaves both stringValue and dataType null.
			if (value instanceof String) {
				stringValue = (String) value;
				dataType = STRING_TYPE;
			} else if (value instanceof byte[]) {
				byteArrayValue = (byte[]) value;
				dataType = DATA_TYPE;
			} else if (value instanceof Map<?, ?>) {
				JSONObject temp = JSONUtil.fromJavaMap((Map) value);
				byteArrayValue = temp.toString().getBytes();
				dataType = JSON_TYPE;
			} else if (value instanceof List<?>) {
				JSONArray temp = JSONUtil.fromJavaList((List) value);
				byteArrayValue = temp.toString().getBytes();
				dataType = JSON_TYPE;
			} else if (value instanceof Double) {
				stringValue = value.toString();
				dataType = NUMBER_TYPE;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}

		dbLock.lock();
		Cursor cur = null;
		try{
			// The existence check and the write run under the same lock, so another save cannot
			// insert the same key between them.
			cur = this.database.rawQuery("select value,data,type,expired from eosdata where key=? and scope=?", new String[] { key, scope });
			// A null expiry becomes 0, which means never expires.
			expired = (expired == null ? 0 : expired);
			if (!cur.moveToNext()) {
				if(byteArrayValue != null){
					insertDataStmt.bindBlob(1, byteArrayValue);
					insertDataStmt.bindString(2, dataType);
					insertDataStmt.bindDouble(3, expired);
					insertDataStmt.bindString(4, key);
					insertDataStmt.bindString(5, scope);
					insertDataStmt.executeInsert();
				} else {
					insertStmt.bindString(1, stringValue);
					insertStmt.bindString(2, dataType);
					insertStmt.bindDouble(3, expired);
					insertStmt.bindString(4, key);
					insertStmt.bindString(5, scope);
					insertStmt.executeInsert();
				}
			} else {
				// The update statements null the other column, so a key changed from a String to a
				// Map does not keep its old text.
				if(byteArrayValue != null){
					updateDataStmt.bindBlob(1, byteArrayValue);
					updateDataStmt.bindString(2, dataType);
					updateDataStmt.bindDouble(3, expired);
					updateDataStmt.bindString(4, key);
					updateDataStmt.bindString(5, scope);
					updateDataStmt.executeInsert();
				} else {
					updateStmt.bindString(1, stringValue);
					updateStmt.bindString(2, dataType);
					updateStmt.bindDouble(3, expired);
					updateStmt.bindString(4, key);
					updateStmt.bindString(5, scope);
					updateStmt.executeInsert();
				}
			}
			// A non-expiring value is cached as the caller's own object; an expiring one is
			// removed so that load checks its row.
			if (expired == 0) {
				cache.put(scope + "||" + key, value);
			} else {
				cache.remove(scope + "||" + key);
			}
		} finally {
			if (cur != null) cur.close();
			dbLock.unlock();
		}
	}

	@Override
	public void delete(String key, String scope) {
		// The cache is cleared first; deleting a key with no row leaves the table unchanged.
		cache.remove(scope + "||" + key);
		try {
			dbLock.lock();
			deleteStmt.bindString(1, scope);
			deleteStmt.bindString(2, key);
			deleteStmt.execute();
		} catch (Exception e) {
			e.printStackTrace();
		} finally{
			dbLock.unlock();
		}
	}
}
