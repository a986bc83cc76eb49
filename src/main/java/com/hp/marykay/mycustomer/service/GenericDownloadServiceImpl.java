package com.hp.marykay.mycustomer.service;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.hp.eos.android.sandbox.GlobalSandbox;
import com.hp.eos.android.service.IService;
import com.hp.eos.luajava.LuaTable;
import com.hp.eos.luajava.LuaTableCompatible;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Downloads of any file by id (Lua "genericdownload"). Each entry is a row of the download table,
 * so entries survive a restart; Lua gets GenericDownloadInfo objects to start, pause and watch
 * them.
 */
public class GenericDownloadServiceImpl implements IService, LuaTableCompatible, GenericRedirectListener {

	/**
	 * Ordinals are what Lua sees and what the table stores, in the order of the framework's
	 * download statuses.
	 */
	public static enum DownloadStatus {
		DownloadStatusUnknown, //未知
		DownloadStatusStop, //停止
		DownloadStatusPause, //暂停
		DownloadStatusRunning, //执行
		DownloadStatusComplete //完成
	}

	/**
	 * One connection is shared by every thread that has the database open; the last close closes
	 * it.
	 */
	private static SQLiteDatabase database;
	private static int openCount;

	/**
	 * One entry object per id, so watchers added through any lookup see the same downloads.
	 */
	private final Map<String, GenericDownloadInfo> infos = new HashMap<String, GenericDownloadInfo>();

	public static synchronized SQLiteDatabase openDatabase() {
		if (database == null) {
			File sqlite = new File(GlobalSandbox.sandbox().getRoot(), "genericdownload.sqlite");
			database = SQLiteDatabase.openOrCreateDatabase(sqlite, null);
			// Version 0 means the file was just created.
			if (database.getVersion() == 0) {
				database.execSQL("create table download (infoId text primary key, url text, path text, status integer, progress integer)");
				database.setVersion(1);
			}
		}
		openCount++;
		return database;
	}

	public static synchronized void closeDatabase(SQLiteDatabase db) {
		if (db == database && --openCount == 0) {
			database.close();
			database = null;
		}
	}

	@Override
	public boolean singleton() {
		return true;
	}

	@Override
	public LuaTable toLuaTable() {
		LuaTable table = new LuaTable();
		for (DownloadStatus status : DownloadStatus.values()) {
			// DownloadStatusPause becomes key "StatusPause" with value 2.
			table.map.put(status.toString().substring("Download".length()), status.ordinal());
		}
		return table;
	}

	/**
	 * Adds a stopped download of url into path under infoId; call resume on the result to start
	 * it. An id that already exists gives its entry unchanged.
	 */
	public synchronized GenericDownloadInfo add(String infoId, String url, String path) {
		GenericDownloadInfo info = get(infoId);
		if (info == null) {
			SQLiteDatabase db = openDatabase();
			try {
				db.execSQL("insert into download (infoId, url, path, status, progress) values (?, ?, ?, ?, ?)",
						new Object[] { infoId, url, path, DownloadStatus.DownloadStatusStop.ordinal(), 0 });
			} finally {
				closeDatabase(db);
			}
			info = createInfo(infoId, url, path, DownloadStatus.DownloadStatusStop, 0);
		}
		return info;
	}

	/**
	 * @return the entry of infoId, or null when there is none
	 */
	public synchronized GenericDownloadInfo get(String infoId) {
		GenericDownloadInfo info = infos.get(infoId);
		if (info == null) {
			List<GenericDownloadInfo> found = query("select infoId, url, path, status, progress from download where infoId=?", new String[] { infoId });
			if (!found.isEmpty()) {
				info = found.get(0);
			}
		}
		return info;
	}

	/**
	 * @return every entry, in the order they were added
	 */
	public synchronized List<GenericDownloadInfo> list() {
		return query("select infoId, url, path, status, progress from download order by rowid", null);
	}

	/**
	 * Stops the download of infoId and forgets the entry. The files stay where they are.
	 */
	public synchronized void remove(String infoId) {
		GenericDownloadInfo info = get(infoId);
		if (info != null) {
			info.stop();
			infos.remove(infoId);
			SQLiteDatabase db = openDatabase();
			try {
				db.execSQL("delete from download where infoId=?", new Object[] { infoId });
			} finally {
				closeDatabase(db);
			}
		}
	}

	/**
	 * Keeps the URL a download was redirected to, so the entry starts from there after a restart.
	 */
	@Override
	public void redirect(GenericDownloadInfo info, String location) {
		SQLiteDatabase db = openDatabase();
		try {
			db.execSQL("update download set url=? where infoId=?", new Object[] { location, info.getInfoId() });
		} finally {
			closeDatabase(db);
		}
	}

	/**
	 * Rows already loaded keep their loaded object.
	 */
	private List<GenericDownloadInfo> query(String sql, String[] args) {
		List<GenericDownloadInfo> result = new ArrayList<GenericDownloadInfo>();
		SQLiteDatabase db = openDatabase();
		Cursor cursor = null;
		try {
			cursor = db.rawQuery(sql, args);
			while (cursor.moveToNext()) {
				String infoId = cursor.getString(0);
				GenericDownloadInfo info = infos.get(infoId);
				if (info == null) {
					DownloadStatus status = DownloadStatus.values()[cursor.getInt(3)];
					// No transfer outlives the process, so a row left running is paused.
					if (status == DownloadStatus.DownloadStatusRunning) {
						status = DownloadStatus.DownloadStatusPause;
					}
					info = createInfo(infoId, cursor.getString(1), cursor.getString(2), status, cursor.getInt(4));
				}
				result.add(info);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			closeDatabase(db);
		}
		return result;
	}

	private GenericDownloadInfo createInfo(String infoId, String url, String path, DownloadStatus status, int progress) {
		GenericDownloadInfo info = new GenericDownloadInfo();
		// The id must be set before the URL, which is keyed by it.
		info.setInfoId(infoId);
		info.setUrl(url);
		info.setPath(path);
		info.setStatus(status);
		info.setProgress(progress);
		info.addRedirectListener(this);
		infos.put(infoId, info);
		return info;
	}
}
