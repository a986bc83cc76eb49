/*
 * Reads image records from Android's MediaStore and shapes them for callers. load takes the DCIM
 * images returned by the photo service and groups them into one map per folder. getFirstImage
 * finds the most recently modified image under DCIM. The no-argument getFirstImage runs a storage
 * permission check on a worker thread and blocks the caller until a permission callback has
 * written the shared first field. It then returns that field, while the path-taking overload does
 * the actual query. getCamera sorts images by their order field and folds runs of equal values
 * into group maps.
 */
package com.hp.marykay.scenecamera.util;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import com.hp.eos.android.context.PermissionHelper;
import com.hp.eos.android.context.RuntimeContext;
import com.hp.eos.android.data.LuaImage;
import com.hp.eos.android.service.ESRegistry;
import com.hp.eos.android.service.LUA_PhotoServiceImpl;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class AlbumUtil {

    /**
     * Result slot written by the permission-success callback on the worker thread and read by
     * getFirstImage after its wait ends. It is never cleared, so after a denied permission the
     * caller gets whatever an earlier call left here, or null.
     */
    LuaImage first;

    /**
     * Groups the camera photos, found by the photo service's query of the DCIM folder as its
     * getCameraPhoto runs it, into one map per folder name, in the shape built by getCamera.
     */
    public List<HashMap<String, Object>> load() {
        File directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        // The images come from getAllImagesByContentProvider given the absolute DCIM path.
        // getCamera then sorts that list in place and groups it.
        List<HashMap<String, Object>> result = getCamera(photoService.getAllImagesByContentProvider(directory.getAbsolutePath()));
        return result;
    }

    /**
     * Initialised when the object is constructed, by looking up the "photo" service in the
     * registry and casting it, so load depends on that service being registered before an
     * AlbumUtil is created.
     */
    private LUA_PhotoServiceImpl photoService = (LUA_PhotoServiceImpl) ESRegistry.getInstance().getService("photo");

    public LuaImage getFirstImage() {

        // A one-element array lets the anonymous callbacks set the flag from inside their own
        // classes. Every read and write happens while holding this object's monitor.
        final boolean[] done = {false};
        new Thread() {

            @Override
            public void run() {
                // The permission check runs on a new thread rather than the caller's, because the
                // caller is about to block in wait and could not service the check itself.
                new PermissionHelper().checkPermission(RuntimeContext.getCurrentActivity(), new PermissionHelper.PermissionHelperListener() {

                    @Override
                    public void getPermissionSuccess(int requestCode) {
                        File file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
                        String path = file.getAbsolutePath();
                        // Queries the path-taking overload before signalling, so first is already
                        // set when the waiting thread wakes.
                        first = getFirstImage(path);

                        synchronized (AlbumUtil.this) {
                            done[0] = true;
                            AlbumUtil.this.notifyAll();
                        }
                    }

                    @Override
                    public void getPermissionFail(int requestCode) {

                        // A denial still signals completion; without it the caller would wait
                        // forever.
                        synchronized (AlbumUtil.this) {
                            done[0] = true;
                            AlbumUtil.this.notifyAll();
                        }
                    }
                }, PermissionHelper.STORAGE);

            }
        }.start();

        // block until the permission callback has finished
        synchronized (this) {
            // The while loop rechecks the flag, so a spurious wakeup or a notify that came before
            // the wait cannot end or hang the wait wrongly.
            try {
                while (!done[0]) this.wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // If the wait was interrupted, this can return before the callback has run, giving null or
        // a stale value.
        return first;
    }

    /**
     * Returns the newest image (sorted by DATE_MODIFIED descending) whose file path starts with
     * path and whose MIME type is one of the five listed. It returns null when the resolver gives
     * no cursor or no row matches.
     */
    public LuaImage getFirstImage(String path) {
        Uri mImageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        ContentResolver mContentResolver = RuntimeContext.getRootActivity().getContentResolver();
        List<LuaImage> mImages = new ArrayList<LuaImage>();
        LuaImage singleImage = null;
        // From API 17 up, width and height are read straight from MediaStore columns. Older
        // releases build the image from its file through LuaImage.initByPath instead.
        if (Build.VERSION.SDK_INT >= 17) {
            String[] projection = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.DATA, MediaStore.Images.Media.SIZE, MediaStore.Images.ImageColumns.HEIGHT, MediaStore.Images.ImageColumns.WIDTH};
            String selection = MediaStore.Images.Media.DATA + " like ? and ("
                    + MediaStore.Images.Media.MIME_TYPE + "=? or " + MediaStore.Images.Media.MIME_TYPE + " =? or "
                    + MediaStore.Images.Media.MIME_TYPE + " =? or " + MediaStore.Images.Media.MIME_TYPE + " =? or "
                    + MediaStore.Images.Media.MIME_TYPE + " =?)";
            // The LIKE argument turns path into a prefix match. For example,
            // "/storage/emulated/0/DCIM%" matches every file below that folder. The MIME list
            // covers both lower- and upper-case spellings.
            String[] selectionArgs = new String[]{ path + "%", "image/jpg", "image/jpeg", "image/png", "image/JPG", "image/JPEG" };
            String sort = MediaStore.Images.Media.DATE_MODIFIED + " desc";
            // A null path drops the folder condition and its argument, so the query spans all
            // external images of the listed types.
            if (path == null) {
                selection = MediaStore.Images.Media.MIME_TYPE + "=? or "
                        + MediaStore.Images.Media.MIME_TYPE + " =? or "
                        + MediaStore.Images.Media.MIME_TYPE + " =? or "
                        + MediaStore.Images.Media.MIME_TYPE + " =? or "
                        + MediaStore.Images.Media.MIME_TYPE + " =?";
                selectionArgs = new String[]{ "image/jpg", "image/jpeg", "image/png", "image/JPG", "image/JPEG" };
            }

            Cursor cursor = mContentResolver.query(mImageUri, projection, selection, selectionArgs, sort);

            if (cursor == null)
                return null;
            if (cursor.moveToFirst())
                do {
                    LuaImage image = null;
                    try {
                        image = new LuaImage();
                        image._id = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media._ID));
                        image.size = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.SIZE));
                        image.height = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.ImageColumns.HEIGHT));
                        image.width = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.ImageColumns.WIDTH));
                        String file = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                        image.path = file;
                        File f = new File(file);
                        // The order field holds the parent folder name. For
                        // /storage/emulated/0/DCIM/Camera/IMG_1.jpg, order is "Camera" and
                        // fileNmae is "IMG_1.jpg".
                        image.order = f.getParentFile().getName();

                        image.fileNmae = f.getName();

                        singleImage = image;
                        // Only the first row is needed; because of the descending sort it is the
                        // newest match.
                        break;
                    } finally {
                        if (cursor != null) cursor.close();
                    }
                }
                while (cursor.moveToNext());
            cursor.close();

        } else {
            String[] projection = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.DATA, MediaStore.Images.Media.SIZE};
            String selection = MediaStore.Images.Media.DATA + " like ? and ("
                    + MediaStore.Images.Media.MIME_TYPE + "=? or " + MediaStore.Images.Media.MIME_TYPE + " =? or "
                    + MediaStore.Images.Media.MIME_TYPE + " =? or " + MediaStore.Images.Media.MIME_TYPE + " =? or "
                    + MediaStore.Images.Media.MIME_TYPE + " =?)";
            String[] selectionArgs = new String[]{ path + "%", "image/jpg", "image/jpeg", "image/png", "image/JPG", "image/JPEG" };
            String sort = MediaStore.Images.Media.DATE_MODIFIED + " desc";
            if (path == null) {
                selection =  MediaStore.Images.Media.MIME_TYPE + "=? or "
                        + MediaStore.Images.Media.MIME_TYPE + " =? or "
                        + MediaStore.Images.Media.MIME_TYPE + " =? or "
                        + MediaStore.Images.Media.MIME_TYPE + " =? or "
                        + MediaStore.Images.Media.MIME_TYPE + " =?";
                selectionArgs = new String[]{ "image/jpg", "image/jpeg", "image/png", "image/JPG", "image/JPEG" };
            }

            Cursor cursor = mContentResolver.query(mImageUri, projection, selection, selectionArgs, sort);
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;

            if (cursor == null)
                return null;
            if (cursor.moveToFirst())
                do {
                    LuaImage image = null;
                    try {
                        String file = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                        // The image's details come from initByPath reading the file itself,
                        // because this projection holds no width or height columns.
                        image = LuaImage.initByPath(file);
                        image._id = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media._ID));

                        mImages.add(image);
                        break;
                    } finally {
                        if (cursor != null) cursor.close();
                    }
                } while (cursor.moveToNext());
            cursor.close();
            singleImage = mImages.isEmpty() ? null : mImages.get(0);
        }

        return singleImage;
    }

    /**
     * Precondition: the images arrive without regard to folder; sorting first is what makes
     * same-folder images adjacent for the single grouping pass. An empty list yields an empty
     * result, because map stays null and the final block is skipped.
     */
    private List<HashMap<String,Object>> getCamera(ArrayList<LuaImage> imgs){
        Collections.sort(imgs, new Comparator<LuaImage>() {
            @Override
            public int compare(LuaImage lhs, LuaImage rhs) {
                String o1;
                if (lhs.order == null) {
                    o1 = "";
                }else{
                    o1 = lhs.order.toLowerCase();
                }
                String o2;
                if (rhs.order == null) {
                    o2 = "";
                }else{
                    o2 = rhs.order.toLowerCase();
                }

                // Orders by order ignoring case, with a null order treated as empty. Ties are
                // broken case-sensitively through String.valueOf, so "Camera" sorts before
                // "camera" (uppercase letters compare lower).
                int c = o1.compareTo(o2);
                return c != 0 ? c : String.valueOf(lhs.order).compareTo(String.valueOf(rhs.order));
            }
        });
        List<HashMap<String,Object>> mImages = new ArrayList<HashMap<String, Object>>();
        HashMap<String,Object> map = null;
        ArrayList<LuaImage> tmp = null;
        int length = imgs.size();
        // Each group map holds the folder name under both "name" and "type", the image list under
        // "photos", and, once the group is closed, its count under "size".
        if(length > 0){
            map = new HashMap<String, Object>();
            tmp = new ArrayList<LuaImage>();
            tmp.add(imgs.get(0));
            map.put("name", imgs.get(0).order);
            map.put("type",imgs.get(0).order);
            map.put("photos", tmp);
        }
        for(int i = 1;i < length;i ++){
            // Grouping compares case-sensitively. For sorted orders [Camera, camera, Screenshots],
            // this gives three groups of one image each, not two.
            if(imgs.get(i - 1).order.equals(imgs.get(i).order)){
                tmp.add(imgs.get(i));
            }else{
                // set num
                map.put("size",tmp.size());
                // add last map to mImages
                mImages.add(map);
                // create a new map
                map = new HashMap<String, Object>();
                tmp = new ArrayList<LuaImage>();
                tmp.add(imgs.get(i));
                // putting name and type
                map.put("name",imgs.get(i).order);
                map.put("type",imgs.get(i).order);
                map.put("photos",tmp);
            }
        }

        // The loop only closes a group when the next image differs, so the last group is closed
        // and added here.
        if (map != null) {
            // set num
            map.put("size",tmp.size());
            // add last map to mImages
            mImages.add(map);
        }

        return mImages;
    }




}
