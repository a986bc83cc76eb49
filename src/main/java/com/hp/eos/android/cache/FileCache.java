/*
 * Reads file contents through a native memory LRU cache keyed by normalized absolute path and
 * checked against the file's last-modified time. On a miss it reads from disk, or falls back to
 * the prepackaged resource store from RuntimeContext, and puts the bytes into the cache. Paths
 * under the global apps root are split into an app id (first segment) and an in-app path (the
 * rest) to address prepackaged resources. unpackageFile writes such a resource out into the app
 * sandbox as a real file.
 */
package com.hp.eos.android.cache;

import android.util.Log;

import com.hp.eos.android.context.RuntimeContext;
import com.hp.eos.android.jni.CMemoryBlockLruCache;
import com.hp.eos.android.sandbox.AppSandbox;
import com.hp.eos.android.sandbox.GlobalSandbox;
import com.hp.eos.prepkg.reader.PrepkgFileManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;

public final class FileCache {
    private static final String TAG = FileCache.class.getSimpleName();
    
    /**
     * Capacity is 10<<20 = 10,485,760 bytes.
     */
    private final static CMemoryBlockLruCache  jniCache = new CMemoryBlockLruCache(10<<20);
    
    public static InputStream getStream(String path, long timestamp){
    	return jniCache==null ? null : jniCache.getStream(path, timestamp);
    }
    public static File unpackageFile(File file, AppSandbox sandbox) {
        try {
            PrepkgFileManager pfm = RuntimeContext.getPrepkgFileManager();
            // E.g. apps root /data/apps and file /data/apps/app1/img/a.png: the replace leaves
            // "app1/img/a.png", indexOf gives 4, and the substring is "img/a.png". For a file
            // outside the root, only the leading slash is dropped.
            String filePath = file.getAbsoluteFile().getAbsolutePath().replace(GlobalSandbox.sandbox().getAppsRoot().getAbsolutePath() + "/", "");
            int iLoc = filePath.indexOf("/");
            filePath = filePath.substring(iLoc + 1, filePath.length());
            // The resource is resolved only when the store exists and reports the path present for
            // this sandbox's app id.
            if(pfm != null && RuntimeContext.getPrepkgFileManager().isExists(sandbox.getAppId(),filePath)) {
                byte[] data = pfm.resolve(sandbox.getAppId(), filePath);
                if(data != null) {
                    File resultFile = new File(sandbox.getAppPath(), filePath);
                    // Missing parent directories are created first so the FileOutputStream can be
                    // opened.
                    if(!resultFile.getParentFile().exists()) resultFile.getParentFile().mkdirs();
                    FileOutputStream fos = new FileOutputStream(resultFile);
                    try {
                        fos.write(data);
                        fos.flush();
                    } finally {
                        // Closing in finally releases the stream even when the write throws; that
                        // IOException is then caught below.
                        fos.close();
                    }
                    // The extracted file replaces the argument; when the resource is absent,
                    // resolves to null, or an IOException occurs, the original file is returned.
                    file = resultFile;
                }
            }
        }catch (IOException e){
            e.printStackTrace();
        }
        return file;
    }
    public static byte[] readLibRes(File file) throws IOException {
        if(RuntimeContext.getPrepkgFileManager() == null) {
            return null;
        }
        String filePath = file.getAbsoluteFile().getAbsolutePath().replace(GlobalSandbox.sandbox().getAppsRoot().getAbsolutePath() + "/", "");
        int iLoc = filePath.indexOf("/");
        // The first segment becomes the app id, e.g. "app1" for "app1/img/a.png", while the
        // remainder is the path inside that app.
        String appId  = filePath.substring(0, iLoc);
        filePath = filePath.substring(iLoc + 1, filePath.length());
        return RuntimeContext.getPrepkgFileManager().resolve(appId, filePath);
    }

    /**
     * Unlike readLibRes, the app id comes from the caller rather than from the path, and any
     * exception from the store is swallowed and reported as false.
     */
    public static boolean isExist(File file, String appId){
        boolean isExist = false;
        String filePath = file.getAbsoluteFile().getAbsolutePath().replace(GlobalSandbox.sandbox().getAppsRoot().getAbsolutePath() + "/", "");
        int iLoc = filePath.indexOf("/");
        filePath = filePath.substring(iLoc + 1, filePath.length());
        try {
            if(RuntimeContext.getPrepkgFileManager() != null) isExist = RuntimeContext.getPrepkgFileManager().isExists(appId, filePath);
        }catch(Exception e){
            e.printStackTrace();
        }
        return isExist;
    }

    /**
     * Order is cache, then disk, then prepackaged resource. A disk hit returns an open stream and,
     * for files under 1<<20 = 1,048,576 bytes, also reads the whole file again to cache it. A
     * resource hit is wrapped in a ByteArrayInputStream and cached under the same size limit. The
     * caller owns and must close the returned stream.
     */
    public static InputStream readFileStream(File file){
    	InputStream retinput = null;
    	
        try {
            String path = FilenameUtils.normalize(file.getAbsolutePath());
            // File.lastModified returns 0 for a missing file, so prepackaged resources get cached
            // under timestamp 0.
            long timestamp = file.lastModified();
            
            retinput = getStream(path, timestamp);

            if(retinput == null) {
                if(file !=null && file.exists() && file.isFile()) {  
                    retinput = FileUtils.openInputStream(file);
                    if (file.length() < 1<<20)
                    {
                        put(path, timestamp, FileUtils.readFileToByteArray(file));
                    }
                }
            	// Reached when the file is missing or not a regular file, because then no disk
            	// stream was opened.
            	if(retinput == null) {
                    byte[] data = readLibRes(file);
                    if(data != null) {
                    	ByteArrayInputStream b = new ByteArrayInputStream(data);
                    	retinput = b;

                        if (data.length < (1<<20)){
                            put(path, timestamp, data);
                        }
                    }
                }
            }
            else
            {
            	Log.d("loadimage", "[filecache]\thit "+file.getAbsolutePath());
            }
        } catch (IOException e) {
            Log.w(TAG, e.getLocalizedMessage());
            retinput = null;
        }
        return retinput;
    }

    public static byte[] get(String path, long timestamp){
    	return jniCache==null ? null : jniCache.get(path, timestamp);
    }
    
    public static void put(String path, long timestamp, byte[] data){
    	if(jniCache!=null){
			jniCache.put(path, data, timestamp);
		}
    }
    
    /**
     * Same lookup order as readFileStream but returns bytes. Unlike readFileStream, no 1 MB limit
     * applies before caching. A null file returns null.
     */
    public static byte[] readFile(File file) {
        byte[] retbytes = null;
        if(file==null) return retbytes;
        try {
            //load from jni extension cache
            String path = FilenameUtils.normalize(file.getAbsolutePath());
            long timestamp = file.lastModified();
            
            retbytes = get(path, timestamp);

            if(retbytes == null) {
                if(file !=null && file.exists() && file.isFile()) {
                    retbytes = FileUtils.readFileToByteArray(file);
                    put(path, timestamp, retbytes);
                }
            }
            // Runs only when neither the cache nor a regular file on disk supplied data.
            if(retbytes == null) {
                byte[] data = readLibRes(file);
                if(data != null) {
                    retbytes = data;
                    put(path, timestamp, retbytes);
                }
            }
        } catch (IOException e) {
            Log.w(TAG, e.getLocalizedMessage());
            retbytes = null;
        }
        return retbytes;
    }

    public static byte[] readFile(String path) {
    	// A null or empty path returns null instead of building a File from it.
    	if(StringUtils.isEmpty(path)) return null;
        return readFile(new File(path));
    }
}
