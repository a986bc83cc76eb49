/*
 * Obtains an image file path for a page, either from a camera or from the gallery, after a runtime
 * permission check. Requests are started through PageContainerActivity.startActivityForResult with
 * a callback, and the request codes TAKE_PICTURE and SELECT_PICTURE tell the results apart.
 * takePhoto offers the choice in a dialog, the three-argument takePhoto picks directly, and
 * advancedTakePhoto adapts the result to Lua functions. When a permission is refused, neither
 * OnCapture method is called.
 */
package com.hp.eos.android.service;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.hp.eos.android.activity.CameraActivity;
import com.hp.eos.android.activity.PageContainerActivity;
import com.hp.eos.android.context.PermissionHelper;
import com.hp.eos.android.context.RuntimeContext;
import com.hp.eos.android.data.LuaImage;
import com.hp.eos.android.sandbox.GlobalSandbox;
import com.hp.eos.android.sandbox.PageSandbox;
import com.hp.eos.android.utils.LuaHelper;
import com.hp.eos.luajava.LuaFunction;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.apache.commons.io.FileUtils;

public class CameraServiceImpl implements CameraService,IService {

	private String TAG = getClass().getName();
	/**
	 * These request codes are compared in the result callbacks, so a result is accepted only for
	 * the request that started it.
	 */
	private int TAKE_PICTURE = 1;
	private int SELECT_PICTURE = 2;
	
	/**
	 * Converts availMem from bytes to whole MiB by dividing by 1048576. For example, 157286400
	 * bytes gives 150.
	 */
	private long getAvailMemory(Context context) {// 获取android当前可用内存大小

		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		am.getMemoryInfo(mi);

		return mi.availMem / (1024*1024);// 将获取的内存大小规格化
	
	}
	public void takePhotoFromCamera(final PageSandbox pageSandbox ,final OnCapture capture){
		new PermissionHelper().checkPermission(RuntimeContext.getCurrentActivity(),
		new PermissionHelper.PermissionHelperListener() {
			public void getPermissionSuccess(int permission) {
				Intent intent;
				// Below 100 MiB of free memory the in-app CameraActivity is used. Otherwise the
				// system capture intent is used.
				if(getAvailMemory(RuntimeContext.getRootActivity()) < 100){
					intent = new Intent(pageSandbox.getPage().getActivity(), CameraActivity.class);
				}else{
					intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE); 
					intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
					intent.putExtra("orientation", 180);
				}
				
				// The picture goes to a time-stamped .jpg under the app's external files "tmppic"
				// folder, created if absent. Passing its Uri as EXTRA_OUTPUT makes the camera
				// write to that path.
				String fileName = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date())+ ".jpg";
				File temp = new File(RuntimeContext.getCurrentActivity().getExternalFilesDir("").getAbsolutePath()+"/tmppic");
				if(!temp.exists()) temp.mkdirs();
				final String tmpPicPath = temp + File.separator + fileName;
				Uri imageUri = Uri.fromFile(new File(tmpPicPath));
				intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
				((PageContainerActivity) pageSandbox.getPage().getActivity()).startActivityForResult(
						intent,
						TAKE_PICTURE,
						new PageContainerActivity.PageActivityIntentCallback(){
							public void onResult(int requestCode, int resultCode, Intent data) {
								if (resultCode == Activity.RESULT_OK){
									if(requestCode == TAKE_PICTURE){
										// On RESULT_OK the precomputed path is reported without
										// checking that the file exists.
										capture.onSuccess(tmpPicPath);
									}
								} else {
									// Any result other than RESULT_OK is reported as a
									// cancellation.
									if(requestCode == TAKE_PICTURE) capture.oncancel();
								}
							}
						});
				
			}
			public void getPermissionFail(int permission) {
				// 申请失败
			}
		}, PermissionHelper.CAMERA);
	}
	
	public void takePhotoFromPicture(final PageSandbox pageSandbox, final OnCapture capture) {
		new PermissionHelper().checkPermission(RuntimeContext.getCurrentActivity(),
		new PermissionHelper.PermissionHelperListener() {

			public void getPermissionSuccess(int permission) {
				Intent intent = new Intent(); 
		        intent.setType("image/*");                                        
		        intent.setAction(Intent.ACTION_GET_CONTENT); 
				((PageContainerActivity) pageSandbox.getPage().getActivity()).startActivityForResult(
						intent,
						SELECT_PICTURE,
						new PageContainerActivity.PageActivityIntentCallback(){
							public void onResult(int requestCode, int resultCode, Intent data) {
								if (resultCode == Activity.RESULT_OK){
									if(requestCode == SELECT_PICTURE){
										getImagePath(data,capture);
									}
								} else {
									if(requestCode == SELECT_PICTURE) capture.oncancel();
								}
							}
						});
			}
			public void getPermissionFail(int permission) {
				// 申请失败
			}
		}, PermissionHelper.STORAGE);
	}
	
	/**
	 * Derives a MediaStore id from the Uri path. If the last path segment contains ":", the id is
	 * the text after the last colon. Otherwise it is the text after the last slash, so
	 * "/external/images/media/42" gives "42". The id is looked up in the DATA column, and the raw
	 * Uri path is used when the cursor is null or yields nothing. A null Uri calls neither
	 * callback, and an exception inside the try reports cancel.
	 */
	public void getImagePath(Intent data , OnCapture capture) {   //从相册获取图片
		Uri selectedImageUri = data.getData();
		try {
			String selectedImagePath = "";
			if(selectedImageUri != null){
				String wholeID = selectedImageUri.getPath();
				String split[] = wholeID.split("/");
				String id;
				if(split[split.length - 1].contains(":")){
					id = wholeID.substring(wholeID.lastIndexOf(":")+1, wholeID.length());
				}else{
					id = wholeID.substring(wholeID.lastIndexOf("/")+1, wholeID.length());
				}
				// 查询条件  
	            String[] projection = { MediaStore.Images.Media.DATA };  
	            String selection = MediaStore.Images.Media._ID + "=?";  
	            // 获取内部存储和外部存储的内容URI  
	            // 查询  
				Cursor cursor = RuntimeContext.getRootActivity().getContentResolver().query(getUri(), projection, selection, new String[]{id}, null); 
				if(cursor!=null){
					int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
					if (cursor.moveToFirst()) {
						selectedImagePath = cursor.getString(columnIndex);
					}
					cursor.close();
				}else{
					selectedImagePath = wholeID;
				}
				if ("".equals(selectedImagePath)) {
					selectedImagePath = wholeID;
				}
				capture.onSuccess(selectedImagePath);
			}
		} catch (Exception e) {
			e.printStackTrace();
			capture.oncancel();
		}
	}
	
	/**
	 * Queries the internal image store when external storage is not mounted, and the external
	 * store otherwise.
	 */
	private Uri getUri() {  

        if (!Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {  

            return MediaStore.Images.Media.INTERNAL_CONTENT_URI;  

        } else {  

            return MediaStore.Images.Media.EXTERNAL_CONTENT_URI;  

        }  

    }  
	/**
	 * Item 0 opens the camera, item 1 the gallery, and item 2 cancels. Because the dialog is not
	 * cancelable, picking one of these items is the only way to close it. The dialog is built on
	 * the calling thread but shown on the UI thread.
	 */
	public void takePhoto(final PageSandbox pageSandbox, final OnCapture capture){
		final AlertDialog.Builder alert = new AlertDialog.Builder(RuntimeContext.getRootActivity()).setTitle(RuntimeContext.getString("csni_alert_choise_title"));
		alert.setItems(new String[]{RuntimeContext.getString("csni_alert_choise_1")
									,RuntimeContext.getString("csni_alert_choise_2")
									,RuntimeContext.getString("csni_alert_choise_cancel")},
						new DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								if(which == 0) CameraServiceImpl.this.takePhotoFromCamera(pageSandbox,capture);
								if(which == 1) CameraServiceImpl.this.takePhotoFromPicture(pageSandbox,capture);
								if(which == 2) capture.oncancel();
							}
						});
		alert.setCancelable(false);
		RuntimeContext.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				alert.show();
			}
		});
	}
	
	/**
	 * Expects "onsuccess" and "oncancel" to be LuaFunction values, since both are cast without
	 * checks. The flow goes through the shared cameraService and the choice dialog, with the top
	 * page's sandbox.
	 */
	public void advancedTakePhoto(Map<String,Object> param){
		final Object onsuccess = param.get("onsuccess");
		final Object oncancel = param.get("oncancel");
		cameraService.takePhoto(new LuaHelper().getTopPageSandbox(), new OnCapture(){
			@Override
			public void onSuccess(String path) {
				// Only an existing file proceeds. A LuaImage is created first, the file is deleted
				// if it lies under the global sandbox temp root, and then the path is passed to
				// Lua. An exception skips the Lua call.
				if(path != null && new File(path).exists()){
					try {
						LuaImage.create(path);
						if(path.startsWith(GlobalSandbox.sandbox().getTempRoot().getAbsolutePath())){
							FileUtils.deleteQuietly(new File(path));//删除临时文件
						}
						((LuaFunction)onsuccess).executeWithoutReturnValue(path);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			
			@Override
			public void oncancel() {
				((LuaFunction)oncancel).executeWithoutReturnValue();
			}
		});
	}
	 /**
     * 
     * @return true 如果该类仅能有一个实例， 否则 返回 false
     */
    @Override
    public boolean singleton()
    {
        // Reports that a single instance of this service is used.
        return true;
    }
	@Override
	public void takePhoto(PageSandbox pageSandbox, OnCapture capture,
			boolean iscamera) {
		// Picks the source directly from the flag, with no dialog.
		if(iscamera) this.takePhotoFromCamera(pageSandbox, capture);
		else this.takePhotoFromPicture(pageSandbox, capture);
	}
}
