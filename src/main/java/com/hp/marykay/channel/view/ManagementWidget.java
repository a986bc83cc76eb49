/*
 * Shows a page's video downloads as a two-group expandable list: group 0 lists the tasks in
 * progress (`downloading`) and group 1 lists the finished ones (`downloaded`). Tasks come from Lua
 * through `setTasks`, or from a "task" entry in the app sandbox when the page comes to the front.
 * Each new task is reported to Lua through the `ILuaFunction` proxy. `DownloadTaskListenerImpl`
 * pushes progress and status changes to Lua and moves finished tasks into group 1. List changes
 * are posted to the UI thread, and rows write their play and delete actions back to the same two
 * lists, to the files under the page's "video" data directory and to Lua.
 */
package com.hp.marykay.channel.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.hp.eos.android.context.RuntimeContext;
import com.hp.eos.android.image.DrawableLoadListener;
import com.hp.eos.android.sandbox.PageSandbox;
import com.hp.eos.android.service.NativeActivityService;
import com.hp.eos.android.utils.BitmapUtils;
import com.hp.eos.android.utils.OSUtils;
import com.hp.eos.android.utils.RealtimeDrawable;
import com.hp.eos.android.widget.AbstractUIWidget;
import com.hp.eos.luajava.proxy.LuaProxyBuilder;
import com.hp.marykay.R;
import com.hp.marykay.channel.utils.DownloadTask;
import com.hp.marykay.channel.utils.DownloadTaskListener;
import com.hp.marykay.channel.utils.VideoDownloadTask;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

/**
 * Acts as the widget that hosts the list, and as the delegate that receives the task list from the
 * page.
 */
public class ManagementWidget extends AbstractUIWidget<ManagementModel> implements ManagementWidgetDelegate {
	
	/**
	 * 下载中
	 */
	public List<VideoDownloadTask> downloading = new ArrayList<VideoDownloadTask>();
	
	/**
	 * 下载完成
	 */
	public List<VideoDownloadTask> downloaded = new ArrayList<VideoDownloadTask>();
	
	
	public ExpandableListView listView;
	public BaseExpandableListAdapter expandableListAdapter;
	/**
	 * Its calls are routed into the page's Lua state, so Lua keeps its own record of each task's
	 * progress and status.
	 */
	private ILuaFunction sub;
	
	/**
	 * Shown in a row until the task's icon loads. It stays null until `onCreated` runs.
	 */
	private Bitmap placeholder;
	
	public ManagementWidget(ManagementModel model,
			PageSandbox pageSandbox) {
		super(model, pageSandbox);
		// The proxy is bound to this page's Lua state and environment, so the `ILuaFunction`
		// methods reach that page's Lua code.
		sub = (ILuaFunction) LuaProxyBuilder.buildProxy(ILuaFunction.class, pageSandbox.getState(), getPageSandbox().envRef);
		//创建内部控件
		listView = new ExpandableListView(RuntimeContext.getContext());
		listView.setGroupIndicator(null);
		listView.setCacheColorHint(0);
		listView.setDividerHeight(0);
		listView.setBackgroundColor(Color.TRANSPARENT);
		// Extends the base adapter below, which fixes the group count at 2 and takes child counts
		// from the two lists; only row building is overridden here.
		expandableListAdapter = new DefalutBaseExpandableListAdapter() {

			@Override
			public View getGroupView(final int groupPosition,final boolean isExpanded,
					View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = new RelativeLayout(RuntimeContext.getContext());
				}
				RelativeLayout conv = (RelativeLayout)convertView;
				// Recycled headers are emptied and rebuilt each time, so views from an earlier
				// bind never pile up.
				conv.removeAllViews();
				conv.setBackgroundResource(R.drawable.share_background_repeat);
				convertView.setPadding(0, 0, 0, 0);
				// Each header is one twelfth of the list's current height; if the list has not
				// been laid out yet, that height is 0.
				convertView.setLayoutParams(new AbsListView.LayoutParams(
						AbsListView.LayoutParams.MATCH_PARENT,
						listView.getHeight() / 12));
				
				View bar = new View(RuntimeContext.getContext());
				// The fixed id lets the title be placed with RIGHT_OF this bar.
				bar.setId(10000);
				bar.setBackgroundColor(Color.parseColor("#f4f4f4"));
				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(OSUtils.dip2pix(3.0f), RelativeLayout.LayoutParams.MATCH_PARENT);
				conv.addView(bar, layoutParams);
				
				TextView textView = new TextView(RuntimeContext.getContext());
				textView.setText(groupPosition == 0 ? textView.getContext().getString(R.string.mw_lable_loading) : textView.getContext().getString(R.string.mw_lable_loaded));
				textView.setTextColor(Color.parseColor("#222222"));
				textView.setTextSize(17f);
				RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				layoutParams2.addRule(RelativeLayout.CENTER_VERTICAL);
				layoutParams2.addRule(RelativeLayout.RIGHT_OF, bar.getId()); 
				conv.addView(textView, layoutParams2);
				
				convertView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// `isExpanded` is captured when the row is bound. Each toggle makes the
						// list rebind the header, which refreshes this value.
						if(isExpanded) {
							listView.collapseGroup(groupPosition);
						} else {
							listView.expandGroup(groupPosition);
						}
						
					}
				});
				
				return conv;
			}

			@Override
			public View getChildView(int groupPosition, int childPosition,
					boolean isLastChild, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = android.view.View.inflate(RuntimeContext
							.getContext(), R.layout.channel_download_item, null);
				}
				// Rows alternate background colours by child position: even positions white, odd
				// positions grey.
				convertView.setBackgroundColor(Color.parseColor(childPosition % 2 == 0 ? "#ffffff" : "#f4f4f4"));
				final ProgressBar progressBar = (ProgressBar) convertView
						.findViewById(R.id.progressBar);
				final TextView progressTextView = (TextView) convertView
						.findViewById(R.id.progressText);
				final ImageView imageView = (ImageView) convertView
						.findViewById(R.id.viewimage);
				TextView timeView = (TextView) convertView
						.findViewById(R.id.time);
				TextView titleView = (TextView) convertView
						.findViewById(R.id.title);
				TextView sizeView = (TextView) convertView
						.findViewById(R.id.size);
				ImageView ctrl = (ImageView) convertView.findViewById(R.id.btn_ctrl);
				ImageView del = (ImageView) convertView.findViewById(R.id.btn_delete);
				// The percentage text is hidden in both groups, although it is still filled in
				// below.
				progressTextView.setVisibility(View.GONE);
				del.setBackgroundResource(R.drawable.channel_delete);
				final VideoDownloadTask showingTask;
				if (groupPosition == 0) {
					// Assumes `childPosition` is inside `downloading`; both lists are changed only
					// on the UI thread, so the adapter's count and this lookup agree.
					showingTask = downloading.get(childPosition);
					//保存 task 上的 View
					VideoDownloadTask lastVideoDownloadTask = (VideoDownloadTask) convertView
							.getTag();
					// A recycled row may still be held by the task it showed before. Clearing that
					// link stops the listener from drawing the old task's progress into a row that
					// now shows a different task.
					if (lastVideoDownloadTask != null) {
						lastVideoDownloadTask.setView(null);
					}
					showingTask.setView(convertView);
					convertView.setTag(showingTask);
					// Duration is read as seconds and shown in minutes, rounded to one decimal:
					// "125" gives 125/60 = 2.083, round(20.83) = 21, so 2.1.
					float time = showingTask.getDuration() == null ? 0f : (Float.parseFloat(showingTask.getDuration())/60f);
					time = ((float)Math.round(time*10)) / 10;
					timeView.setText(convertView.getContext().getString(R.string.mw_lable_loading_process,String.valueOf(time)));
					imageView.setImageBitmap(placeholder);
					getPageSandbox().getAppSandbox().loadImage(showingTask.getIcon(), new DrawableLoadListener() {
						
						@Override
						public void onSucceed(RealtimeDrawable bitmap) {
							imageView.setImageDrawable(bitmap);
						}
						
						@Override
						public void onFailed() {
							
						}
					});
					titleView.setText(showingTask.getTitle());
					sizeView.setText("大小:" + showingTask.getSize() + " M");
					progressBar.setMax(100);
					//进度设置
					if (showingTask.getTotalSize() > 0){
						int p = (int)(100f * showingTask.getCurrentSize() / showingTask.getTotalSize());
						progressBar.setProgress(p);
						progressTextView.setText(p+"%");
					} else {
						// Without a total, the listed size is taken as megabytes: a size of "50"
						// with 26214400 bytes done gives 26214400 / (50·1024·1024) = 50%.
						float sz = showingTask.getSize() == null ? showingTask.getTotalSize() : Float.parseFloat(showingTask.getSize());
						int p = (int)(100f * showingTask.getCurrentSize() / (1024f * sz * 1024f));
						progressBar.setProgress(p);
						progressTextView.setText(p+"%");
					}
					// The button shows "stop" while the task runs and "download" in any other
					// state. Tapping it stops or resumes the task, and `notifyDataSetChanged`
					// rebinds the row so the icon matches the new state.
					ctrl.setBackgroundResource(showingTask.getState() == DownloadTask.State.RUNNING ? R.drawable.channel_stop : R.drawable.channel_down);
					final VideoDownloadTask task = showingTask;
					ctrl.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							if(task.getState() == DownloadTask.State.RUNNING) {
								task.stop();
							} else if(task.getState() == DownloadTask.State.STOP) {
								task.start();
							}
							expandableListAdapter.notifyDataSetChanged();
						}
					});
					del.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							AlertDialog.Builder conform = new AlertDialog.Builder(RuntimeContext.getRootActivity());
							conform.setMessage("是否确定删除视频?");
							conform.create();
							conform.setPositiveButton("确定", new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// The task is stopped before its partial file is removed, and
									// then Lua is told to drop its record.
									task.stop();
									downloading.remove(task);
									FileUtils.deleteQuietly(new File(task.getDest() + ".part"));
									sub.deleteTask(task.getId());
									expandableListAdapter.notifyDataSetChanged();
								}
							});
							conform.setNegativeButton("取消", new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									
								}
							});
							conform.setCancelable(true).show();
						}
					});
				}
				else if (groupPosition == 1) {
					// Finished rows detach the row's earlier task but do not attach themselves,
					// since finished tasks get no more progress updates.
					showingTask = downloaded.get(childPosition);
					//保存 task 上的 View
					VideoDownloadTask lastVideoDownloadTask = (VideoDownloadTask) convertView
							.getTag();
					if (lastVideoDownloadTask != null) {
						lastVideoDownloadTask.setView(null);
					}
					convertView.setTag(showingTask);
					imageView.setImageBitmap(placeholder);
					getPageSandbox().getAppSandbox().loadImage(showingTask.getIcon(), new DrawableLoadListener() {
						
						@Override
						public void onSucceed(RealtimeDrawable bitmap) {
							imageView.setImageDrawable(bitmap);
						}
						
						@Override
						public void onFailed() {
							
						}
					});
					titleView.setText(showingTask.getTitle());
					float time = showingTask.getDuration() == null ? 0f : (Float.parseFloat(showingTask.getDuration())/60f);
					time = ((float)Math.round(time*10)) / 10;
					timeView.setText("时长:" + time  + " 分钟");
					sizeView.setText("大小:" + showingTask.getSize() + " M");
					
					//进度设置
					progressBar.setMax(127);
					progressBar.setProgress(127);
					progressTextView.setText("100%");
					
					ctrl.setBackgroundResource(R.drawable.channel_play);
					final VideoDownloadTask task = showingTask;
					ctrl.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							//调用播放
							Map<String, Object> map = new HashMap<String, Object>();
                             map.put("id", task.getId());
                             map.put("title", task.getTitle());
                             map.put("dbpath", getPageSandbox().getDataFile("sqlite.db"));
                             map.put("isdown", "1");
                             // 视频文件放到 video 目录下
                             map.put("filepath", getPageSandbox().getDataFile("video" + File.separator + task.getId() + ".mp4").getAbsolutePath());
							Map<String, Object> paramMap = new HashMap<String, Object>();
							paramMap.put("param", new JSONObject(map).toString());
							paramMap.put("name", "mediaplayer");
							NativeActivityService.nativeActivityService.pushActivity(getPageSandbox(), "mediaplayer", paramMap);
						}
					});
					del.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							AlertDialog.Builder conform = new AlertDialog.Builder(RuntimeContext.getRootActivity());
							conform.setMessage("是否确定删除视频?");
							conform.create();
							conform.setPositiveButton("确定", new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Removes the finished entry, its video file and the Lua
									// record; deleteQuietly does not throw if the file is already
									// gone.
									downloaded.remove(task);
									File videoFile = getPageSandbox().getDataFile("video" + File.separator + task.getId() + ".mp4");
									FileUtils.deleteQuietly(videoFile);
									sub.deleteTask(task.getId());
									expandableListAdapter.notifyDataSetChanged();
								}
							});
							conform.setNegativeButton("取消", new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									
								}
							});
							conform.setCancelable(true).show();
						}
					});
				}
				return convertView;
			}

			@Override
			public boolean hasStableIds() {				
				// Overrides the base adapter's false.
				return true;
			}

			@Override
			public boolean isChildSelectable(int arg0, int arg1) {
				return true;
			}
		};
		listView.setAdapter(expandableListAdapter);
	}
	
	/**
	 * Methods on this proxy are forwarded to Lua functions of the same names.
	 */
	private interface ILuaFunction {
		public void addTask(String value);
		public void deleteTask(String value);
		public void updateProgress(String id, int progress);
		public void updateStatus(String id, int status);
	}
	
	@Override
	protected void onCreated() {
		super.onCreated();
		// Loaded from the page's files each time the widget is created.
		placeholder = BitmapUtils.loadDataImage(getPageSandbox().getFile("images/video.png").getAbsolutePath());
	}
	
	@Override
	public View innerView() {		
		return listView;
	}
	
	@Override
	@SuppressWarnings({ "unchecked" })
	public boolean setTasks(Object tasks) {
		if (tasks == null)
			return false;
		if (tasks instanceof List<?>) {
			parseTasks((List<Object>)tasks);
		}
		return true;
	}
	
	@SuppressWarnings({ "unchecked" })
	private void parseTasks(List<Object> tasks) {
		// Each entry must be a map holding "vid", "icon", "size", "duration" and "title". Lua
		// numbers may arrive as doubles, so values are parsed as doubles before comparing or
		// truncating: a status of 2 counts as finished, and a vid of "42.0" becomes "42".
		for (Object every : tasks) {
			Map<String, Object> map = (Map<String, Object>)every;
			Object status = map.get("status");
			if (status != null && new Double(status.toString()).doubleValue() == 2.0){
				// Finished entries are built without a URL, destination or listener, because they
				// are only listed and played.
				VideoDownloadTask downloadTask = new VideoDownloadTask();
				downloadTask.setId(""+(int)Double.parseDouble(map.get("vid").toString()));
				downloadTask.setIcon(map.get("icon").toString());
				downloadTask.setSize(map.get("size").toString());
				downloadTask.setDuration(map.get("duration").toString());
				downloadTask.setTitle(map.get("title").toString());
				downloaded.add(downloadTask);
			} else {
				// Every other entry is re-created as a download but not started; the user resumes
				// it with the row's button.
				addDownloadingTask(map, false);
			}
		}
	}

	/**
	 * Receives state changes from a download task. Only the RUNNING, FINISHED and STOP states
	 * cause any action.
	 */
	public class DownloadTaskListenerImpl extends DownloadTaskListener {
		@Override
		public void onUpdate(final DownloadTask downloadTask) {
			// View and list changes are posted to the UI thread, where the list view reads the
			// lists; Lua calls are made in this thread.
			if (downloadTask.getState() == DownloadTask.State.RUNNING) {
				// 更新视图
				RuntimeContext.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						ProgressBar progressBar = null;
						TextView progressTextView = null;
						// A task with no bound row is off screen, so only the Lua progress below
						// is updated.
						boolean isChangeUI = downloadTask.getView() != null;
						if (isChangeUI)
							progressBar = (ProgressBar) downloadTask.getView().
									findViewById(R.id.progressBar);
						if (isChangeUI)
							progressTextView = (TextView) downloadTask
									.getView().findViewById(R.id.progressText);
						if (isChangeUI){
							// 如果总大小为 0 时的异常处理
							if (downloadTask.getTotalSize() != 0){
								int value = (int)(downloadTask.getCurrentSize() * 100f
										/ downloadTask.getTotalSize());
								progressBar.setMax(100);
								progressBar.setProgress(value);
								progressTextView.setText(value + "%");
							} else {
								progressBar.setMax(100);
								progressBar.setProgress(0);
								progressTextView.setText("计算中...");
							}
						}
					}
				});
				if(getPageSandbox() != null) {
					// Integer percentage, e.g. 30 of 120 bytes gives 25. Lua is called only when
					// this differs from the task's last progress value.
					long progress = downloadTask.getTotalSize() != 0 ? (downloadTask.getCurrentSize() * 100/downloadTask.getTotalSize()) : 0;
					if(downloadTask.getLastProgress() != progress) {
						sub.updateProgress(((VideoDownloadTask)downloadTask).getId(), (int)progress);
					}
				}
			} else if (downloadTask.getState() == DownloadTask.State.FINISHED) {
				if(getPageSandbox() != null) {
					// Sends the ordinal of AsyncTask.Status.FINISHED, which is 2 — the status that
					// `parseTasks` treats as finished when the list is reloaded.
					sub.updateStatus(((VideoDownloadTask)downloadTask).getId(), AsyncTask.Status.FINISHED.ordinal());
					sub.updateProgress(((VideoDownloadTask)downloadTask).getId(), 100);
				}
				RuntimeContext.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The move between lists happens on the UI thread so that it never races
						// the adapter's reads. Group 1 is then expanded to show the finished task.
						downloading.remove(downloadTask);
						downloaded.add((VideoDownloadTask) downloadTask);
						expandableListAdapter.notifyDataSetChanged();
						listView.expandGroup(1);
					}
				});
			} else if(downloadTask.getState() == DownloadTask.State.STOP) {
				RuntimeContext.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						expandableListAdapter.notifyDataSetChanged();
					}
				});
			}
		}
	}

	@Override
	@SuppressWarnings({ "unchecked" })
	public void onFront() {
		super.onFront();
		// The "task" entry is removed once read, so the same request is not added again on a later
		// `onFront`.
		Map<String, Object> task = (Map<String, Object>) getPageSandbox().getAppSandbox().get("task");
		getPageSandbox().getAppSandbox().remove("task");
		Log.d(TAG, "download page front, get a task:"+task);
		if (task != null) {
			// Maps the incoming fields to the keys `addDownloadingTask` expects: imageurl to icon,
			// length to duration and id to vid. The id is truncated to a whole number.
			Map<String, Object> tsk = new HashMap<String, Object>();
			tsk.put("icon", task.get("imageurl"));
			tsk.put("duration", task.get("length"));
			tsk.put("size", task.get("size"));
			tsk.put("vid", ((int)Double.parseDouble(task.get("id").toString())) + "");
			tsk.put("title", task.get("title"));
			tsk.put("url", task.get("url"));
			addDownloadingTask(tsk, true);
		}
		// After a 500 ms pause on a background thread, both groups are expanded and the list is
		// refreshed on the UI thread.
		new Thread() {
			@Override
			public void run() {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				RuntimeContext.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						listView.expandGroup(0);
						listView.expandGroup(1);
						expandableListAdapter.notifyDataSetChanged();
					}
				});
			}
		}.start();
	}
	
	/**
	 * Adds a task to `downloading` unless either list already holds its vid. A new task is also
	 * registered with Lua, and it is started only when `run` is true.
	 */
	private void addDownloadingTask(final Map<String,Object> task, boolean run) {
		File dir = getPageSandbox().getDataFile("video");
		// Downloads are written under the page's "video" data directory; the directory is created
		// on first use.
		if(!dir.exists()) {
			dir.mkdirs();
		}
		String vid = "" + (int)Double.parseDouble(task.get("vid").toString());
		boolean exists = false;
		for (VideoDownloadTask every : downloading) {
			String id = every.getId();
			if (id != null && id.equals(vid)) {
				exists = true;
				break;
			}
		}
		if(!exists) {
			for(VideoDownloadTask every : downloaded) {
				String id = every.getId();
				if (id != null && id.equals(vid)) {
					exists = true;
					break;
				}
			}
		}
		if(!exists) {
			//保存文件成 vid 命名	
			String dest = dir.getAbsolutePath() + File.separator + vid + ".mp4";
			VideoDownloadTask downloadTask = new VideoDownloadTask((String)task.get("url"), dest, new DownloadTaskListenerImpl());
			downloadTask.setId(vid);
			downloadTask.setIcon(task.get("icon").toString());
			downloadTask.setSize(task.get("size").toString());
			downloadTask.setDuration(task.get("duration").toString());
			downloadTask.setTitle(task.get("title").toString());
			downloading.add(downloadTask);
			sub.addTask(downloadTask.getId());
			if(run) {
				downloadTask.start();
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Running downloads are stopped when the widget is destroyed; both lists are then cleared.
		for(VideoDownloadTask downloadTask : downloading) {
			downloadTask.stop();
		}
		downloading.clear();
		downloaded.clear();
	}
	
	
	/**
	 * Base adapter with two groups and child counts taken from the two lists; the row-building
	 * methods here return placeholders and are overridden.
	 */
	private class DefalutBaseExpandableListAdapter extends BaseExpandableListAdapter {

		public boolean hasStableIds() {
			return false;
		}

		public Object getChild(int arg0, int arg1) {			
			return null;
		}

		public long getChildId(int arg0, int arg1) {			
			return 0;
		}

		public View getChildView(int arg0, int arg1, boolean arg2, View arg3,
				ViewGroup arg4) {
			return null;
		}

		public int getChildrenCount(int groupPosition) {
			if(groupPosition == 0) {
				return downloading.size();
			} else if(groupPosition == 1) {
				return downloaded.size();
			}
			return 0;
		}

		public Object getGroup(int arg0) {			
			return null;
		}

		public int getGroupCount() {			
			return 2;
		}

		public long getGroupId(int arg0) {			
			return 0;
		}

		public View getGroupView(int arg0, boolean arg1, View arg2, ViewGroup arg3) {			
			return null;
		}

		public boolean isChildSelectable(int arg0, int arg1) {			
			return false;
		}
		
	}
}
