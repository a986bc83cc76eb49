/*
 * Holds the current photo-editing state in a single shared instance: the image file, filter type,
 * mask path and the display names. It turns that state into bitmaps with GPUImage. init must run
 * before get() is used, or get() returns null. Calling init again reuses the existing instance,
 * swapping the view, context and listener but keeping the earlier image, filter and mask until
 * reset runs. Setters return this so calls can be chained, and setting a mask path also notifies
 * the listener.
 */
package com.hp.marykay.scenecamera.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.hp.marykay.scenecamera.view.ZoomImageView;

import java.io.File;

import jp.co.cyberagent.android.gpuimage.GPUImage;

public class PicProcessor {

    private Context context;
    private ZoomImageView gpuImageView;
    private File imageFile;
    private String maskFilePath;
    private Filters.Type filterType;
    private String maskName;
    private String filterName;
    private OnChangeListener listener;

    private static PicProcessor instance;

    public static PicProcessor get() {
        return instance;
    }

    public static void init(Context context, ZoomImageView gpuImageView, OnChangeListener listener) {
        if (instance == null) {
            instance = new PicProcessor();
        }
        instance.gpuImageView = gpuImageView;
        instance.context = context;
        instance.listener = listener;
    }

    /**
     * Clears the image, filter and mask path but not maskName or filterName, which keep their last
     * values.
     */
    public void reset() {
        filterType = null;
        imageFile = null;
        maskFilePath = null;
    }

    private void getImage() {
        Bitmap bm = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
    }

    /**
     * Decodes the full image file, applies the filter if one is set (otherwise GPUImage's own
     * default), and shows the result in gpuImageView. deleteImage then frees GPUImage's copy of
     * the source.
     */
    public void render() {
        if (imageFile != null) {
            GPUImage mGPUImage = new GPUImage(context);
            if (filterType != null)
                mGPUImage.setFilter(Filters.get(filterType));
            mGPUImage.setImage(BitmapFactory.decodeFile(imageFile.getAbsolutePath()));
            gpuImageView.setImageBitmap(mGPUImage.getBitmapWithFilterApplied());
            mGPUImage.deleteImage();
            System.gc();
        } else {
            Log.w("scenecamera", "Imagefile does not exist. Not render.");
        }
    }

    /**
     * Gives the same filtered result as render without touching the view. It returns null and logs
     * a warning when no image file is set.
     */
    public Bitmap getBitmap() {
        System.gc();
        Bitmap bitmap = null;

        if (imageFile != null) {
            GPUImage mGPUImage = new GPUImage(context);
            if (filterType != null)
                mGPUImage.setFilter(Filters.get(filterType));

            bitmap = mGPUImage.getBitmapWithFilterApplied(BitmapFactory.decodeFile(imageFile.getAbsolutePath()));
        } else {
            Log.w("scenecamera", "Imagefile does not exist. Not render.");
        }
        return bitmap;
    }

    public Bitmap getMaskBitmap() {
        // Forces the mask to exactly 1280×1280 whatever its original shape, with filtering off, so
        // non-square masks are stretched.
        return maskFilePath != null ? Bitmap.createScaledBitmap(BitmapFactory.decodeFile(maskFilePath), 1280, 1280, false) : null;
    }

    public PicProcessor setImageFile(File imageFile){
        this.imageFile = imageFile;
        return this;
    }

    public PicProcessor setMaskFilePath(String maskFilePath) {
        this.maskFilePath = maskFilePath;
        // The listener is told about every change, including a reset to null through this setter.
        // reset itself does not notify it.
        if(listener!=null)
            listener.onMaskSet(maskFilePath);
        return this;
    }

    public PicProcessor setFilterType(Filters.Type filterType) {
        this.filterType = filterType;
        return this;
    }

    public PicProcessor setMaskName(String maskName){
        this.maskName = maskName;
        return this;
    }

    public String getMaskName() {
        return maskName;
    }

    public String getFilterName() {
        return filterName;
    }

    public PicProcessor setFilterName(String filterName) {
        this.filterName = filterName;
        return this;
    }

    public interface OnChangeListener{
        public void onMaskSet(String path);
    }

}
