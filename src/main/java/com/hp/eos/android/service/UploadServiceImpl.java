/*
 * Keeps posts in a local SQLite table and later uploads them in one batch as gzipped JSON.
 * asyncPostRoute inserts each row on a single-thread executor and then asks for an upload one hour
 * later, and system start asks for one five seconds later. The tasking flag lets only one timer be
 * pending at a time. syncUpload reads every row, groups the rows by route, posts them with the
 * session id, and on status 200 deletes the rows it read.
 */
package com.hp.eos.android.service;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.hp.eos.android.context.RuntimeContext;
import com.hp.eos.android.sandbox.GlobalSandbox;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.entity.ByteArrayEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadServiceImpl implements UploadService {

	private static final String TAG = UploadServiceImpl.class.getSimpleName();
	/**
	 * One worker thread runs the inserts one after another, so they never overlap each other.
	 */
	private static final ExecutorService SQL_POOL = Executors.newSingleThreadExecutor();
	private File sqlite;
	/**
	 * True while an upload timer is pending or running, and cleared in the task's finally block so
	 * later calls can schedule again.
	 */
	private boolean tasking;

	public UploadServiceImpl() {
		this.sqlite = new File(GlobalSandbox.sandbox().getRoot(), "upload.sqlite");
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(this.sqlite, null);
		try {
			// Version 0 marks a newly created file, so the table is created once and setting
			// version 1 stops it from being created again.
			if (db.getVersion() == 0) {
				db.execSQL("create table upload (route text, value text, id text)");
				db.setVersion(1);
			}
		} catch (SQLException e) {
			Log.w(TAG, e.getMessage());
		} finally {
			db.close();
		}
		RuntimeContext.addListener(new RuntimeContext.RuntimeContextListener() {

			@Override
			public void onSystemStart() {
				// The five-second delay after system start sends rows left over from earlier runs.
				asyncUpload(5);
			}

			@Override
			public void onSystemStop() {
			}
		});
	}

	@Override
	public synchronized void asyncUpload(double delay) {
		// While a task is pending, further calls are ignored even when they ask for a shorter
		// delay: with a 3600 s timer pending, asyncUpload(5) has no effect.
		if (!this.tasking) {
			this.tasking = true;
			final Timer timer = new Timer();
			TimerTask task = new TimerTask() {
				@Override
				public void run() {
					try {
						syncUpload();
					} finally {
						tasking = false;
						// Cancelling ends the Timer's thread after its single run.
						timer.cancel();
					}
				}
			};
			// The delay is in seconds: 5 becomes 5000 ms and 3600 becomes 3600000 ms (one hour),
			// with any fraction of a millisecond cut off.
			timer.schedule(task, (long) (delay * 1000));
		}
	}

	@Override
	public boolean asyncPostRoute(final String route, final String value, final String postId) {
		String localPostId = postId;
		// A null or empty postId is replaced by a random UUID, which is stored in the id column
		// and sent with the data.
		if (StringUtils.isEmpty(postId)) {
			localPostId = UUID.randomUUID().toString();
		}
		final String id = localPostId;
		final Runnable task = new Runnable() {
			@Override
			public void run() {
				SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(sqlite, null);
				try {
					db.execSQL("insert into upload (route,value,id) values(?, ?, ?)", new Object[] { route, value,
							id });
					// Each insert asks for an upload one hour later, unless a timer is already
					// pending.
					asyncUpload(3600);
				} catch (Exception e) {
					Log.e(TAG, "database error", e);
				} finally {
					if (db != null) {
						db.close();
					}
				}
			}
		};
		SQL_POOL.execute(task);
		// Returns true as soon as the task is queued, and insert failures are only logged.
		return true;
	}

	@SuppressWarnings("resource")
	private synchronized void syncUpload() {
        String server = (String) GlobalSandbox.sandbox().get("$server");
        // Without a server or a session id nothing is read or deleted, and the rows wait for the
        // next scheduled run.
        if (StringUtils.isEmpty(server)) {
            return;
		}
		String sessionId = (String) GlobalSandbox.sandbox().get("$sessionId");
        if (StringUtils.isEmpty(sessionId)) {
			return;
		}
		Cursor cursor = null;
        Map<String, JSONObject> routeValues = new HashMap<String, JSONObject>();
        int maxid = 0;
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(sqlite, null);
		try {
			cursor = db.rawQuery("select route,value,id,rowid from upload", null);
			while (cursor.moveToNext()) {
				try {
					String route = cursor.getString(0);
                    if (StringUtils.isEmpty(route)) {
                        continue;
					}
					String value = cursor.getString(1);
					String id = cursor.getString(2);
					int rowid = cursor.getInt(3);
					// maxid is recorded before the value is parsed, so a row whose value is not
					// valid JSON still counts and is deleted after a successful upload, even
					// though it is never sent.
					if (rowid > maxid) {
						maxid = rowid;
					}
					JSONObject json = new JSONObject();
					json.put("id", id);
					// A "log" row holds one JSON object, while rows for every other route hold a
					// JSON array.
					if (route.equalsIgnoreCase("log")) {
						json.put("data", new JSONObject(value));
					} else {
						json.put("data", new JSONArray(value));
					}
					// Rows are grouped per route: two "a" rows and one "log" row give
					// [{"route":"a","values":[{id,data},{id,data}]},{"route":"log","values":[{id,data}]}],
					// and because a HashMap is used the order of routes is not fixed.
					JSONObject br = routeValues.get(route);
				    if (br == null) {
				    	br = new JSONObject();
						br.put("route", route);
						br.put("values", new JSONArray());
						routeValues.put(route ,br);
					}
					JSONArray array = br.getJSONArray("values");
					array.put(json);
				} catch (JSONException e) {
					continue;
				}
			}
        } finally {
			if (cursor != null) {
				cursor.close();
			}
			if (db != null) {
				db.close();
			}
		}

		JSONArray array = new JSONArray();
		for (JSONObject json : routeValues.values()) {
			array.put(json);
		}

		String postData = array.toString();
		// The server value is joined directly in front of the path, so it needs its trailing slash
		// for the URL to form.
		String url = server + "upload/gzip?sessionId=" + sessionId;
		// Even with no rows, "[]" is gzipped and posted.
		HttpEntity bodyEntity = new ByteArrayEntity(compress(postData));
		HttpResponse response = HttpService.httpService.post(url, bodyEntity);
		if (response == null) {
			return;
		}
		StatusLine status = response.getStatusLine();
		if (status == null) {
			return;
		}
		int statusCode = status.getStatusCode();
		// 判断请求是否成功，200为成功状态
		if (statusCode == 200) {
			db = SQLiteDatabase.openOrCreateDatabase(sqlite, null);
            try {
                // Deleting up to maxid instead of deleting everything keeps rows added during the
                // upload: if rows 1 to 5 were sent and row 6 was inserted meanwhile, row 6
                // survives.
                db.execSQL("delete from upload where rowid <=" + maxid);
            } catch (SQLException e) {
                Log.e(TAG, e.getMessage());
            } finally {
                if (db != null) {
                    db.close();
                }
            }
		}
	}

	
	// 压缩字符串
	private static byte[] compress(String str) {
		// Empty input gives zero bytes, not a gzip header, and other input is encoded with the
		// platform default charset.
		if (str == null || str.length() == 0) {
			return new byte[0];
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		GZIPOutputStream os = null;
		try {
			os = new GZIPOutputStream(out);
			os.write(str.getBytes());
			os.finish();
			return out.toByteArray();
		} catch (IOException e) {
			// If the write fails, an empty array comes back, so the upload posts an empty body.
			return new byte[0];
		} finally {
			IOUtils.closeQuietly(os);
		}
	}



}
