/*
 * Wraps an in-memory Android bitmap as an image, backed lazily by a PNG temp file. getImageFile
 * writes the bitmap out on first use and caches the file; getBase64String and the copy branch of
 * writeToFile read that cached file. recycle frees the bitmap, after which only an already cached
 * file can still be used.
 */
package com.hp.eos.android.data;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;

/**
 * 内存中的图片
 *
 */
public class BitmapImageWrapper extends LuaImage {

    private final static String TAG = BitmapImageWrapper.class.getName();

    private Bitmap bitmap;

    /**
     * Stays null until getImageFile has written the bitmap to a temp file.
     */
    private File imageFile;

    public BitmapImageWrapper(Bitmap bitmap) {
        this.bitmap = bitmap;
        this.imageFile = this.imageFile;
    }

    @Override
    public String getBase64String() {
        // Calling this can create the temp file as a side effect; any read error leaves the result
        // null.
        String base64String = null;
        File imageFile = this.getImageFile();
        if (imageFile != null) {
            try {
                base64String = new String(Base64.encodeBase64(FileUtils.readFileToByteArray(imageFile)));
            } catch (IOException e) {

            }
        }
        return base64String;
    }

    @Override
    public String writeToFile(String path) {
        String imagePath = null;

        if (StringUtils.isEmpty(path)) {
            imagePath = null;
        } else if (this.imageFile != null && (this.bitmap == null || path.toLowerCase().endsWith(".png"))) {
            try {
                FileUtils.copyFile(this.imageFile, new File(path));
                imagePath = path;
            } catch (IOException e) {
            }

        } else if (this.bitmap == null) {
            imagePath = null;
        } else {
            OutputStream os = null;
            try {
                os = new FileOutputStream(path);

                // 根据扩展名保存为PNG或JPEG格式文件
                if (path.toLowerCase().endsWith(".png")) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
                } else {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 75, os);
                }
                imagePath = path;
            } catch (IOException e) {
                Log.w(TAG, e.getMessage());
            } finally {
                if (os != null) {
                    try {
                        os.close();
                    } catch (IOException e) {
                    }

                }
            }
        }

        return imagePath;
    }

    @Override
    public File getImageFile() {
        if (this.imageFile == null && this.bitmap != null) {
            File tmpImage = null;
            try {
                tmpImage = File.createTempFile("image", "cache");

                OutputStream os = null;
                try {
                    os = new FileOutputStream(tmpImage);
                    this.bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
                } finally {
                    if (os != null) {
                        try {
                            os.close();
                        } catch (IOException e) {

                        }
                    }
                }
                this.imageFile = tmpImage;
            } catch (IOException e) {
                Log.w(TAG, e.getMessage());
            }

        }
        return this.imageFile;
    }

    @Override
    public void recycle() {
        if (this.bitmap != null && !bitmap.isRecycled()) {
            this.bitmap.recycle();
            // With the field nulled, writeToFile and getImageFile can only use a file cached
            // before this call, or return null.
            this.bitmap = null;
        }

    }

}
