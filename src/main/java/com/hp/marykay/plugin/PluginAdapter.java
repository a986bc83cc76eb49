/*
 * Lists the plugin packages returned by PluginUtils, showing each one's label and whether it is
 * installed. Tapping a row that is not installed asks for confirmation. On confirm, it installs
 * the plugin on a background thread behind a busy dialog. Back on the UI thread it ends the busy
 * state and, on success, reloads the list. The workingPackageName field lets only one install run
 * at a time: it is set when an install starts and cleared when it finishes.
 */
package com.hp.marykay.plugin;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.hp.eos.android.context.RuntimeContext;
import com.hp.eos.android.service.dialog.DialogService;
import com.hp.eos.android.utils.OSUtils;
import com.hp.eos.android.utils.PluginUtils;
import com.hp.marykay.R;

import java.util.ArrayList;

public class PluginAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<PackageInfo> packageInfos = new ArrayList<PackageInfo>();
	/**
	 * Package being installed, or null when none is running; a confirm while it is set is ignored.
	 */
	private String workingPackageName = null;
	/**
	 * Caches a row's child views in the row's tag so a recycled convertView is rebound without
	 * rebuilding its layout.
	 */
	private static class AdapterViewHolder {
		private TextView tvName;
		private ImageView ivInstall;
		private TextView tvInstall;
	}
	public PluginAdapter(Context context) {
		this.context = context;
		reset();
	}
	@Override
	public int getCount() {
		return packageInfos.size();
	}
	@Override
	public Object getItem(int position) {
		return packageInfos.get(position);
	}
	@Override
	public long getItemId(int position) {
		return position;
	}
	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		// 如果还没有ConvertView先为该View添加显示内容
		if (convertView == null) {
			RelativeLayout rlContainer = new RelativeLayout(context);
			AdapterViewHolder holder = new AdapterViewHolder();
			// --------------------- 名称文本域 -----------------------
			TextView tvName = new TextView(context);
			// Lets the status text anchor below this view through RelativeLayout.BELOW.
			tvName.setId(7310);
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			tvName.setLayoutParams(layoutParams);
			// 显示大小，单位sp
			tvName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			// 显示颜色
			tvName.setTextColor(0xFFBABABA);
			holder.tvName = tvName;
			rlContainer.addView(tvName);
			// --------------------- 图标域 -----------------------
			ImageView ivInstall = new ImageView(context);
			ivInstall.setId(7311);
			RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			rlParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			rlParams.addRule(RelativeLayout.CENTER_VERTICAL);
			rlParams.rightMargin = OSUtils.dip2pix(5);
			ivInstall.setLayoutParams(rlParams);
			// 默认的图标
			ivInstall.setImageResource(R.drawable.pin1);
			holder.ivInstall = ivInstall;
			rlContainer.addView(ivInstall);
			// ---------------------- 安装状态 ---------------------
			TextView tvInstall = new TextView(context);
			RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			layoutParams2.addRule(RelativeLayout.BELOW, tvName.getId());
			layoutParams2.topMargin = OSUtils.dip2pix(3);
			tvInstall.setLayoutParams(layoutParams2);
			tvInstall.setText("未安装");
			// 显示大小，单位sp
			tvInstall.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
			// 显示颜色
			tvInstall.setTextColor(0xFFFFFFFF);
			holder.tvInstall = tvInstall;
			rlContainer.addView(tvInstall);
			convertView = rlContainer;
			convertView.setTag(holder);
		}
		PackageInfo packageInfo = packageInfos.get(position);
		AdapterViewHolder holder = (AdapterViewHolder)convertView.getTag();
		holder.tvName.setText(packageInfo.applicationInfo.loadLabel(context.getPackageManager()));
		// Stores the PackageInfo on the name view so the confirm handler reads the package from
		// the row itself rather than from a captured position.
		holder.tvName.setTag(getItem(position));
		boolean installed = PluginUtils.isPluginInstalled(packageInfos.get(position).packageName);
		// Cleared first so an installed row does not keep the install listener left by the plugin
		// it showed before recycling.
		convertView.setOnClickListener(null);
		if (!installed) {
			( (AdapterViewHolder)convertView.getTag()).tvInstall.setText("未安装");
			( (AdapterViewHolder)convertView.getTag()).ivInstall.setImageResource(R.drawable.pin1);
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setMessage("是否确认安装？");
					builder.setNegativeButton("取消", null);
					builder.setPositiveButton("确认", new android.content.DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Blocks a second install, for example from another row, while one is
							// still running.
							if (workingPackageName != null) {
								return;
							}
							// 安装用户选择插件
							AdapterViewHolder holder = (AdapterViewHolder)v.getTag();
							final PackageInfo packageInfo= (PackageInfo)holder.tvName.getTag();
							workingPackageName = packageInfo.packageName;
							DialogService.dialogService.startBusy(null, "正在安装");
							new Thread(new Runnable() {
								@Override
								public void run() {
									// Reads the shared field, which stays unchanged until the
									// UI-thread callback below clears it.
									final boolean result = PluginUtils.installPlugin(workingPackageName);
									RuntimeContext.getRootActivity().runOnUiThread(new Runnable() {

										@Override
										public void run() {
											DialogService.dialogService.stopBusy();
											// Cleared whether or not the install succeeded, so a
											// later confirm can start a new one.
											workingPackageName = null;
											if (result) {
												// Only success reloads the list; after a failure the
												// row still shows as not installed.
												reset();
											}
										}});
								}
							}).start();
						}
					});
					builder.show();
				}
			});
		} else {
			holder.tvInstall.setText("已安装");
			holder.ivInstall.setImageResource(R.drawable.pin2);
		}
		return convertView;
	}
	/**
	 * Replaces the list with a fresh snapshot from PluginUtils and asks the ListView to redraw;
	 * the constructor calls it so the adapter is filled from the start.
	 */
	private void reset() {
		packageInfos = PluginUtils.getPluginPackageInfos();
		notifyDataSetChanged();
	}
}
