package com.hp.eos.android.service.download;

import com.hp.eos.android.sandbox.AppSandbox;
import com.hp.eos.android.service.DownloadManagementService;
import com.hp.eos.android.utils.OSUtils;
import com.hp.eos.luajava.LuaState;
import com.hp.eos.luajava.LuaTableCompatibleState;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 下载服务 (对应ES中的es.download): downloads files over HTTP in the background, one DownloadTask
 * per URL with progress, pause, resume, stop and watchers. The status numbers Lua sees are those
 * of DownloadManagementService (StatusUnknown .. StatusComplete in this service's table).
 */
public class DownloadServiceImpl extends DownloadManagementService implements LuaTableCompatibleState {

	/**
	 * Three transfers run at a time; further ones wait their turn.
	 */
	private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(3);

	private final Map<String, DownloadTask> tasks = new LinkedHashMap<String, DownloadTask>();

	private LuaState state;

	@Override
	public void setCurrentState(LuaState state) {
		this.state = state;
	}

	/**
	 * Downloads url to path, a path in the calling app's data folder (taken as is when there is no
	 * app sandbox), and returns the task. A URL that already has a task gets that task back,
	 * resumed unless it is running or complete. null when url or path is missing.
	 */
	public DownloadTask download(String url, String path) {
		if (url == null || path == null) {
			return null;
		}
		DownloadTask task;
		synchronized (tasks) {
			task = tasks.get(url);
			if (task == null) {
				AppSandbox sandbox = OSUtils.getSandbox(state);
				File file = sandbox != null ? sandbox.getDataFile(path) : new File(path);
				task = new DownloadTask(url, file, EXECUTOR);
				tasks.put(url, task);
			}
		}
		task.resume();
		return task;
	}

	/**
	 * The task of url, or null when it was never downloaded by this service.
	 */
	public DownloadTask get(String url) {
		synchronized (tasks) {
			return tasks.get(url);
		}
	}

	/**
	 * Every task, in the order they were created.
	 */
	public List<DownloadTask> list() {
		synchronized (tasks) {
			return new ArrayList<DownloadTask>(tasks.values());
		}
	}
}
