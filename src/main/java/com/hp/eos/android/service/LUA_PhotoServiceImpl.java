/*
 * Reads JPEG and PNG entries from the device media store and hands them to Lua callbacks, either
 * as a flat list or grouped by parent folder. getAllImagesByContentProvider does all the querying,
 * optionally restricted to a path prefix. load runs it on an AsyncTask after a storage permission
 * check and groups the rows with getCamera. The folder getters query DCIM, Downloads or Pictures
 * inside the permission callback and pass the list straight to the callback. The isloading flag,
 * shared with the inner task, blocks a second load until the first has delivered its result, and
 * getFiles walks the file system directly.
 */
package com.hp.eos.android.service;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import com.hp.eos.android.context.PermissionHelper;
import com.hp.eos.android.context.RuntimeContext;
import com.hp.eos.android.data.LuaImage;
import com.hp.eos.luajava.LuaFunction;
import com.hp.eos.luajava.LuaState;
import com.hp.eos.luajava.LuaTableCompatibleState;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class LUA_PhotoServiceImpl  implements IService, LuaTableCompatibleState {
	private String TAG=getClass().getName();
	LuaState state;
	
	@Override
	public boolean singleton() {
		return true;
	}
	@Override
	public void setCurrentState(LuaState state) {this.state=state;}

	/**
	 * True from the moment a LoadThread is constructed until its onPostExecute runs; load returns
	 * at once while it is set, so a request made meanwhile is dropped and its callback is never
	 * called.
	 */
	boolean isloading=false;
	public void load(final Object callback)
	{ 
		if(isloading)return;
		// The task starts only in the success callback; if permission is denied nothing runs,
		// isloading stays false and the callback is never invoked.
		PermissionHelper helper = new PermissionHelper();
		helper.checkPermission(RuntimeContext.getCurrentActivity(), new PermissionHelper.PermissionHelperListener(){
			@Override
			public void getPermissionSuccess(int permission) {
				new LoadThread(callback).execute();
			}
			@Override
			public void getPermissionFail(int permission) {}
		}, PermissionHelper.STORAGE);
	}
	@SuppressLint("UseValueOf")
	public class LoadThread extends AsyncTask<String, String, ArrayList<HashMap<String,Object>>>{
		Object callback;
		public LoadThread(Object callback){
			isloading=true;
			this.callback=callback;
		}
		/**
		 * Groups images by their order value, the parent folder name. Sorting first puts equal
		 * names next to each other, so one linear pass can close a group whenever the name
		 * changes. For orders b, a, b the sort gives a, b, b and the result is two maps: name a
		 * with size 1, then name b with size 2. An empty list gives an empty result.
		 */
		public ArrayList<HashMap<String,Object>> getCamera(ArrayList<LuaImage> items) {
			Collections.sort(items, new Comparator<LuaImage>() {
				@Override
				public int compare(LuaImage o1, LuaImage o2) {
					// Compare case-insensitively first, with null treated as empty, then fall back
					// to the exact string so names that differ only in case still sort in a fixed
					// order and form separate groups.
					String s1=o1.order==null?"":o1.order.toLowerCase();
					String s2=o2.order==null?"":o2.order.toLowerCase();
					int c=s1.compareTo(s2);
					return c!=0 ? c : String.valueOf(o1.order).compareTo(String.valueOf(o2.order));
				}});
			 
			ArrayList<HashMap<String,Object>> mImages =  new ArrayList<HashMap<String,Object>>() ;
			int count=items.size();
			HashMap<String,Object> info;
			ArrayList<LuaImage> item ;
			if(count>0){
				info =  new HashMap<String,Object>() ;
				item=new ArrayList<LuaImage>();item.add(items.get(0));
				// name and type both carry the folder name; photos holds the same list that later
				// items are appended to, so size can only be filled in once the group is complete.
				info.put("name", items.get(0).order);
				info.put("type", items.get(0).order);
				info.put("photos", item);
				for(int i=1;i<count;i++){
					if(items.get(i-1).order.equals(items.get(i).order)){
						item.add(items.get(i));
					}else{
						// save 
						info.put("size", item.size());
						mImages.add(info);
						info =  new HashMap<String,Object>() ;
						// create new
						item=new ArrayList<LuaImage>();
						item.add(items.get(i));
						info.put("name", items.get(i).order);
						info.put("type", items.get(i).order);
						info.put("photos", item);
					}
				}
				// save 
				info.put("size", item.size());
				mImages.add(info);
			}
			 
			return 	mImages;
		}

		@Override
		protected ArrayList<HashMap<String,Object>> doInBackground(String... params) {
			// A null path means no folder restriction, so every matching image in the store is
			// returned.
			ArrayList<LuaImage> item= getAllImagesByContentProvider(null);
			return getCamera(item);
		}

		@Override
		protected void onPostExecute(ArrayList<HashMap<String,Object>> result) {
			isloading=false;
			if(callback!=null && callback instanceof LuaFunction){
				LuaFunction funs=(LuaFunction) callback;
				funs.executeWithoutReturnValue(result);
			}
		}
	}
	/**
	 * Runs the query on the calling thread, passes the flat list to the callback if it is a
	 * LuaFunction, and also returns it.
	 */
	public ArrayList<LuaImage> getAllPhoto(Object callback){
		ArrayList<LuaImage> photos=getAllImagesByContentProvider(null);
		if(callback!=null && callback instanceof LuaFunction){
			LuaFunction funs=(LuaFunction) callback;
			funs.executeWithoutReturnValue(photos);
		}
		return photos;
	}
    /**
     * Queries external images whose MIME type is one of five JPEG or PNG spellings, newest
     * modification first. A non-null path adds a prefix match on the stored file path.
     */
    public ArrayList<LuaImage>  getAllImagesByContentProvider(String path) 
    { 
        Uri mImageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI; 
        ContentResolver mContentResolver = RuntimeContext.getCurrentActivity().getContentResolver(); 
   
        ArrayList<LuaImage>  list=new ArrayList<LuaImage>();

        // From API 17 width and height come straight from the media store columns; older versions
        // build each image from its file path through LuaImage.initByPath instead.
        if (android.os.Build.VERSION.SDK_INT >= 17) {
    		String[] projImage = { MediaStore.Images.Media._ID 
            		   , MediaStore.Images.Media.DISPLAY_NAME 
            		   , MediaStore.Images.Media.DATA 
            		   , MediaStore.Images.Media.SIZE 
            		   ,MediaStore.Images.Media.HEIGHT
            		   ,MediaStore.Images.Media.WIDTH};
            String whereClause = MediaStore.Images.Media.DATA+" like ? and (mime_type=? or mime_type =? or mime_type =? or mime_type =? or mime_type =?)";
            String[] whereArgs = { path + "%" , "image/jpg", "image/jpeg", "image/png", "image/JPG", "image/JPEG" };
            String sortOrder = MediaStore.Images.Media.DATE_MODIFIED+ " desc";	            
            // Without a path the LIKE clause is dropped, and the argument array must shrink with
            // it so the five MIME arguments still line up with the five placeholders.
            if(path==null){
            	whereClause="mime_type=? or mime_type =? or mime_type =? or mime_type =? or mime_type =?";
            	whereArgs =new String[] {  "image/jpg", "image/jpeg", "image/png", "image/JPG", "image/JPEG" };	
	        }
	        Cursor cur = mContentResolver.query(mImageUri, projImage, whereClause, whereArgs, sortOrder) ; 
	        
	        if(cur!=null && cur.moveToFirst()){ 
	            do { 
	            	LuaImage info=new  LuaImage();
	            	info._id=cur.getString(cur.getColumnIndex(MediaStore.Images.Media._ID));
	            	info.size=cur.getLong(cur.getColumnIndex(MediaStore.Images.Media.SIZE));
            		info.height=cur.getInt(cur.getColumnIndex(MediaStore.Images.Media.HEIGHT));
            		info.width=cur.getInt(cur.getColumnIndex(MediaStore.Images.Media.WIDTH));
            		info.path=cur.getString(cur.getColumnIndex(MediaStore.Images.Media.DATA));
            		File imageFile = new File(info.path); 
            		// order becomes the name of the directory holding the file, which getCamera
            		// uses as the grouping key.
            		info.order=imageFile.getParentFile().getName();
            		info.fileNmae=imageFile.getName();
	            	list.add(info); 
	            } while (cur.moveToNext()); 
	        }
	        if(cur!=null) cur.close(); 
		}else{
    		String[] projImage = { MediaStore.Images.Media._ID 
            		   , MediaStore.Images.Media.DISPLAY_NAME 
            		   , MediaStore.Images.Media.DATA 
            		   , MediaStore.Images.Media.SIZE };
            String whereClause = MediaStore.Images.Media.DATA+" like ? and (mime_type=? or mime_type =? or mime_type =? or mime_type =? or mime_type =?)";
            String[] whereArgs = { path+"%", "image/jpg", "image/jpeg", "image/png", "image/JPG", "image/JPEG" };
            String sortOrder = MediaStore.Images.Media.DATE_MODIFIED+ " desc";	            
            if(path==null){
            	whereClause="mime_type=? or mime_type =? or mime_type =? or mime_type =? or mime_type =?";
            	whereArgs =new String[] {  "image/jpg", "image/jpeg", "image/png", "image/JPG", "image/JPEG" };	
	        }
	        Cursor cur = mContentResolver.query(mImageUri, projImage, whereClause, whereArgs, sortOrder) ; 
	        BitmapFactory.Options options = new BitmapFactory.Options();
	        options.inJustDecodeBounds = true; 
	        
	        if(cur!=null && cur.moveToFirst()){ 
	            do { 
	            	LuaImage info=LuaImage.initByPath(cur.getString(cur.getColumnIndex(MediaStore.Images.Media.DATA)));
	            	info._id=cur.getString(cur.getColumnIndex(MediaStore.Images.Media._ID));
	            	list.add(info); 
	            } while (cur.moveToNext()); 
	        }
	        if(cur!=null) cur.close(); 
		}
        
        return list;
    }
    /**
     * Always returns null: the list reaches the caller only through the callback, after storage
     * permission is granted and the DCIM directory exists; otherwise the callback is never called.
     */
    public ArrayList<LuaImage>  getCameraPhoto(final Object callback) { 
    		PermissionHelper helper = new PermissionHelper();
    		helper.checkPermission(RuntimeContext.getCurrentActivity(), new PermissionHelper.PermissionHelperListener(){
			@Override
			public void getPermissionSuccess(int permission) {
				 File directory =Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
	    		 if(directory!=null && directory.exists()){
	    	    	ArrayList<LuaImage> photos =getAllImagesByContentProvider(directory.getAbsolutePath());
	    	    	if(callback!=null && callback instanceof LuaFunction){
	    				LuaFunction funs=(LuaFunction) callback;
	    				funs.executeWithoutReturnValue(photos);
	    			} 
	    		 }
			}
			@Override
			public void getPermissionFail(int permission) {}
    		}, PermissionHelper.STORAGE);
    		return null;
	}
    /**
     * Same flow as getCameraPhoto, limited to the public Downloads directory.
     */
    public ArrayList<LuaImage>  getDownloadPhoto(final Object callback) { 
    		PermissionHelper helper = new PermissionHelper();
    		helper.checkPermission(RuntimeContext.getCurrentActivity(), new PermissionHelper.PermissionHelperListener(){
			@Override
			public void getPermissionSuccess(int permission) {
				 File directory =Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
	    		 if(directory!=null && directory.exists()){
	    	    	ArrayList<LuaImage> photos =getAllImagesByContentProvider(directory.getAbsolutePath());
	    	    	if(callback!=null && callback instanceof LuaFunction){
	    				LuaFunction funs=(LuaFunction) callback;
	    				funs.executeWithoutReturnValue(photos);
	    			} 
	    		 }
			}
			@Override
			public void getPermissionFail(int permission) {}
    		}, PermissionHelper.STORAGE);
		return null; 
 	}
    /**
     * Same flow as getCameraPhoto, limited to the public Pictures directory.
     */
    public ArrayList<LuaImage>  getPicturePhoto(final Object callback) { 
    		PermissionHelper helper = new PermissionHelper();
    		helper.checkPermission(RuntimeContext.getCurrentActivity(), new PermissionHelper.PermissionHelperListener(){
			@Override
			public void getPermissionSuccess(int permission) {
				 File directory =Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
	    		 if(directory!=null && directory.exists()){
	    	    	ArrayList<LuaImage> photos =getAllImagesByContentProvider(directory.getAbsolutePath());
	    	    	if(callback!=null && callback instanceof LuaFunction){
	    				LuaFunction funs=(LuaFunction) callback;
	    				funs.executeWithoutReturnValue(photos);
	    			} 
	    		 }
			}
			@Override
			public void getPermissionFail(int permission) {}
    		}, PermissionHelper.STORAGE);
		return null;
 	}
 	/**
 	 * Recursively adds to photos the absolute path of each file whose lower-cased name ends in
 	 * jpg, png or jpeg, descending into every directory that is not hidden. When listFiles returns
 	 * null, as for a plain file or an unreadable folder, nothing is added.
 	 */
 	public void getFiles(File f,ArrayList<String> photos) {
		if (f.listFiles() != null) {
			for (File file : f.listFiles()) {
				if (file.isDirectory()) {
					// 跳过隐藏目录
					if (!file.isHidden()) {
						getFiles(file,photos);
					}
				} else {
					String path = file.getName().toLowerCase();
					if (path.endsWith("jpg") || path.endsWith("png") || path.endsWith("jpeg")) {
						photos.add(file.getAbsolutePath());
					}
				}
			}
		}
	}
}
