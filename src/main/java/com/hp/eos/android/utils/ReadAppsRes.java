/*
 * Indexes a packed data.bat file in an apps directory and returns single file contents by path.
 * The header is a big-endian int count, then per file a short path length, UTF-8 path bytes, an
 * int length and an int offset. One shared instance is kept: the first appsPath given wins.
 */
package com.hp.eos.android.utils;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.HashMap;

public class ReadAppsRes {
	HashMap<String,FileInfo> files = new HashMap<String, FileInfo>();
	/**
	 * Stays open for the instance's lifetime; all reads share its file pointer.
	 */
	RandomAccessFile dataFile;
	public String appsPath;
	private ReadAppsRes(String appsPath){
		this.appsPath=appsPath;
		 readHead();
	}
	public static ReadAppsRes mRead;
	/**
	 * Later calls return the existing instance and ignore their argument.
	 */
	public static ReadAppsRes getReadAppsRes(String appsPath ){
		if(mRead==null){
			mRead=new ReadAppsRes(appsPath);
		}
		return mRead;
	}
	/***
	 * 已经准备好appsPath 本次生命周期中 可以调用这个
	 * @return
	 */
	public static ReadAppsRes getReadAppsRes(){
		// Null until the path-taking overload has been called once.
		return mRead;
	}
	public byte[] getByte(File file){
		// The key is appsPath + "/" + entry path, so the File must have been built that way for
		// getPath to match.
		return getBytes(file.getPath());
	}
	
	public byte[] getBytes(String fileNameAll){
	    try{
	        FileInfo info = files.get(fileNameAll);
	        if( info == null )
	            return null;
	        byte[] buf = new byte[info.fileLength];
	        // Seek and read run under one lock, so concurrent callers cannot move the shared
	        // pointer between them.
	        synchronized (dataFile) {
	        	dataFile.seek(info.fileOffset);
				dataFile.read(buf);
			}
	        return buf;
	    }catch(Exception e){
	    	e.printStackTrace();
	    }
	    return null;
	}
	
	
	
	public static class FileInfo{
	    short filePathSize;
	    String filePath;
	    int fileLength;
	    int fileOffset;
	    
	    @Override
		public String toString() {
			return "FileInfo [filePath=" + filePath + ", filePathSize="
					+ filePathSize + ", fileLength=" + fileLength
					+ ", fileOffset=" + fileOffset + "]";
		}
	}
	/**
	 * 手机沙盒 apps/data.bat
	 */
    public void readHead() {
        try {
            this.dataFile = new RandomAccessFile(
                    new File(appsPath, "data.bat"), "r");
            byte[] buf;
            // Example: count 1, then path size 9, "a/b/c.png", length 100, offset 80 gives key
            // appsPath/a/b/c.png, and getBytes reads 100 bytes at offset 80. On a read error,
            // entries parsed so far remain in the index.
            int fileCount = this.dataFile.readInt();
            for (int f = 0; f < fileCount; f++) {
                FileInfo info = new FileInfo();
                info.filePathSize = this.dataFile.readShort();
                buf = new byte[info.filePathSize];
                this.dataFile.read(buf);
                String path = new String(buf, "utf-8");
                info.filePath = path;
                info.fileLength = this.dataFile.readInt();
                info.fileOffset = this.dataFile.readInt();
                files.put(appsPath+"/"+path, info);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
