/*
 * Exposes picture, browser, clipboard and memory helpers to Lua script code, and holds two Lua
 * callbacks that scripts set through the setters at the end. selectPicture either passes its
 * arguments and the select callback to SelectPictureActivity through that class's static fields
 * and starts it, or, for a delete, shows a confirmation dialog on the UI thread and reports the
 * file name through the delete callback. The delete callback must be set before any delete action,
 * because both the missing-file branch and the confirm button invoke it. saveFileName is shared
 * instance state that each selectPicture call overwrites.
 */
package com.hp.marykay.beautycontest.service;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.hp.eos.android.context.RuntimeContext;
import com.hp.eos.android.event.notification.AbstractLuaTableCompatible;
import com.hp.eos.android.service.IService;
import com.hp.eos.luajava.LuaFunction;
import com.hp.marykay.R;
import com.hp.marykay.beautycontest.SelectPictureActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class BeautyContestServiceImpl extends AbstractLuaTableCompatible implements IService{
	private static final String TAG = BeautyContestServiceImpl.class.getSimpleName();
	private static final String ACTIONTYPE_SELECT = "select";
	private static final String ACTIONTYPE_DELETE = "delete";
	
	private Context context;
	
	private LuaFunction callback_selectPicture;
	private LuaFunction callback_deletePicture;
	/**
	 * Name from the most recent selectPicture call; the confirm button reads this field when
	 * clicked instead of capturing the name when the dialog opens.
	 */
	private String saveFileName;
	
	public BeautyContestServiceImpl(Context context) {
		this.context = context;
	}

	@Override
	public boolean singleton() {
		return true;
	}
	
	/**
	 * Removes up to three files named relative to savePath and skips any that do not exist; the
	 * results of delete are ignored, so a file that cannot be removed is left without notice.
	 */
	public void deletepictures(String savePath, String beforepic, String beautifypic, String shortpic){
		//金色真颜
		File pathfile = new File(savePath+File.separatorChar+beforepic);
		if (pathfile.exists()){
			pathfile.delete();
		}
		//金色艺容
		File path2file = new File(savePath+File.separatorChar+beautifypic);
		if (path2file.exists()){
			path2file.delete();
		}
		//金品签名
		File path3file = new File(savePath+File.separatorChar+shortpic);
		if (path3file.exists()){
			path3file.delete();
		}
		
	}

	/**
	 * 
	 * @param savePath 文件保存目录
	 * @param saveFileName	保存文件名
	 * @param isCut		是否裁剪
	 * @param actionType 动作类型：delete,select
	 */
	public void selectPicture(String savePath, String saveFileName, boolean isCut, String actionType){
		this.saveFileName = saveFileName;
		
		Log.d(TAG, savePath+", "+saveFileName+","+isCut+","+actionType);
		final Activity rootActivity = RuntimeContext.getRootActivity();
		// An actionType other than select or delete does nothing beyond storing saveFileName.
		if ( ACTIONTYPE_SELECT.equals(actionType)) {
			//选择
			Intent intent = new Intent(context, SelectPictureActivity.class);
			// The values travel through static fields rather than Intent extras, so they must be
			// set before startActivity, and a second call replaces the values of a picker that is
			// still open.
			SelectPictureActivity.mSavePath = savePath;
			SelectPictureActivity.mSaveFileName = saveFileName;
			SelectPictureActivity.mIsCut = isCut;
			SelectPictureActivity.mCallback_selectPicture = this.callback_selectPicture;
			rootActivity.startActivity(intent);
		}else if( ACTIONTYPE_DELETE.equals(actionType) ){
			//删除
			String filename = savePath+File.separatorChar+saveFileName;
			final File saveFile = new File(filename);
			
			//判断文件是否存在
			if ( saveFile.exists() ) {
				// The existence check runs on the caller's thread, but the dialog must be built
				// and shown on the UI thread.
				rootActivity.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						//提示是否删除
						Dialog dialog = deleteConfirmFileDialog(rootActivity, saveFile);
						dialog.show();
					}
				});
			}else{
				// When the file is already gone, the callback fires at once with the name, just as
				// after a confirmed delete.
				callback_deletePicture.executeWithReturnValue(saveFileName);
			}
		}
	}
	
	public void openUrl(String url) {
		Log.d(TAG, "url:"+url);
		Uri uri = Uri.parse(url);
		
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(uri);
		// context need not be an Activity, and starting an activity from a non-Activity context
		// requires FLAG_ACTIVITY_NEW_TASK.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	@SuppressLint("NewApi")
	public void copyClipboard(String content) {
		//获取剪贴板管理器：
		ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		// 创建普通字符型ClipData  
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			// ClipData arrived in API 11 (HONEYCOMB); older devices use the deprecated setText
			// instead.
			ClipData mClipData = ClipData.newPlainText("data", content);  
			// 将ClipData内容放到系统剪贴板里。  
		    cm.setPrimaryClip(mClipData);  
		} else {
			cm.setText(content);
		}  
	}
	
	private Dialog deleteConfirmFileDialog(Context context, final File targetFile) {
		// setCancelable(false) blocks the back key and outside taps, so only the two buttons close
		// the dialog.
		Dialog dialog = new AlertDialog.Builder(context)
				.setTitle(context.getString(R.string.bcs_alert_dialog_title))
				.setPositiveButton(context
						.getString(R.string.bcs_alert_dialog_lable_sure),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								// 确定后删除文件
								boolean deletefile = targetFile.delete();

								// 如果删除不成功，则返回
								if (!deletefile) {
									// A failed delete closes the dialog without calling the script
									// back.
									return;
								}

								// Reports the current field value, which a later selectPicture
								// call may have changed while the dialog was open.
								callback_deletePicture.executeWithReturnValue(saveFileName);
							}
						})
				.setNeutralButton(
						context.getString(R.string.bcs_alert_dialog_lable_cancel),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
							}
						})
				.setCancelable(false)
				.create();

		return dialog;
	}
	
	
	public boolean isLowMemory(){
		Log.d("getTotalMemory()", String.valueOf((int) getTotalMemory()));
		// /proc/meminfo reports MemTotal in kB, so the limit 512 * 1024 kB is 512 MB; for example,
		// 524288 counts as low. A failed read gives 0, which also counts as low.
		return (int) getTotalMemory() <= 512 * 1024;
	}

	/**
	 * Reads the first line of /proc/meminfo, for example "MemTotal:   1938104 kB", splits it on
	 * whitespace into ["MemTotal:", "1938104", "kB"] and returns the second field. An IOException
	 * leaves the result at 0.
	 */
	private long getTotalMemory() {
		String path = "/proc/meminfo";
		String firstLine = "";
		long memory = 0;
		try {
			FileReader fileReader = new FileReader(path);
			BufferedReader reader = new BufferedReader(fileReader, 8192);
			firstLine = reader.readLine();// 读取meminfo第一行，系统总内存大小
			String[] fields = firstLine.split("\\s+");
			for (String num : fields) {
				Log.i(firstLine, num + "\t");
			}
			memory = Integer.valueOf(fields[1]).intValue();
			reader.close();
		} catch (IOException e) {
		}
		return memory;
	}

	/* getter and setter method */
	public LuaFunction getCallback_selectPicture() {
		return callback_selectPicture;
	}

	/**
	 * Set this before a select action: selectPicture copies the current value into
	 * SelectPictureActivity at launch, so a later set does not reach a picker that has already
	 * started.
	 */
	public void setCallback_selectPicture(LuaFunction callback_selectPicture) {
		this.callback_selectPicture = callback_selectPicture;
	}
	public LuaFunction getCallback_deletePicture() {
		return callback_deletePicture;
	}
	public void setCallback_deletePicture(LuaFunction callback_deletePicture) {
		this.callback_deletePicture = callback_deletePicture;
	}
}
