/*
 * Wraps an image that already exists as a file on disk, reading it for Base64 and copying it for
 * writeToFile; with no in-memory bitmap, recycle has nothing to free.
 */
package com.hp.eos.android.data;

import java.io.File;
import java.io.IOException;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;

/**
 * 文件路径包装起来的图片
 * 
 */
public class FileImageWrapper extends LuaImage {

	private final static String TAG = FileImageWrapper.class.getName();

	private File imageFile;

	/**
	 * An empty or null path leaves imageFile null, which makes every read and write return null.
	 */
	public FileImageWrapper(String imagePath) {
		if (StringUtils.isEmpty(imagePath)) {
			this.imageFile = null;
		} else {
			this.imageFile = new File(imagePath);
		}
	}

	@Override
	public String getBase64String() {
		String base64String = null;
		if (this.imageFile != null && this.imageFile.exists()) {
            try {
                base64String = new String(Base64.encodeBase64(FileUtils.readFileToByteArray(imageFile)));
            } catch (IOException e) {

            }
		}
		return base64String;
	}

	@Override
	public String writeToFile(String path) {
		String filePath = null;
		// A missing source gives null, and a failed copy also gives null, so a null result covers
		// both.
		if (this.imageFile == null || !this.imageFile.exists()) {
			filePath = null;
		} else {
            try {
                FileUtils.copyFile(this.imageFile, new File(path));
                filePath = path;
            } catch (IOException e) {
            }
		}
		return filePath;
	}

	@Override
	public void recycle() {
	}

	@Override
	public File getImageFile() {
		return this.imageFile;
	}

}
