/*
 * Stand-in for GPUImage 1.x (jp.co.cyberagent.android.gpuimage), which no package registry serves
 * under these names: only the members this app calls. Filters do their pixel work on the CPU with
 * android.graphics (ColorMatrix, Canvas) instead of OpenGL.
 */
package jp.co.cyberagent.android.gpuimage;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Applies a filter to a picture. Without setFilter the picture comes back unchanged.
 */
public class GPUImage {

    private GPUImageFilter filter = new GPUImageFilter();
    private Bitmap image;

    public GPUImage(Context context) {
    }

    public void setFilter(GPUImageFilter filter) {
        this.filter = filter;
    }

    public void setImage(Bitmap bitmap) {
        this.image = bitmap;
    }

    /**
     * The picture given to setImage, filtered, as a new mutable bitmap; null without a picture.
     */
    public Bitmap getBitmapWithFilterApplied() {
        return getBitmapWithFilterApplied(image);
    }

    /**
     * The given picture, filtered, as a new mutable bitmap; the picture itself is left as it is.
     */
    public Bitmap getBitmapWithFilterApplied(Bitmap bitmap) {
        return bitmap == null ? null : filter.apply(bitmap);
    }

    /**
     * Lets go of the picture given to setImage.
     */
    public void deleteImage() {
        image = null;
    }
}
