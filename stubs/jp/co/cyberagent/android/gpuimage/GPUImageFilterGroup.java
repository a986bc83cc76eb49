/*
 * Stand-in for GPUImage 1.x (jp.co.cyberagent.android.gpuimage), which no package registry serves
 * under these names: only the members this app calls. Filters do their pixel work on the CPU with
 * android.graphics (ColorMatrix, Canvas) instead of OpenGL.
 */
package jp.co.cyberagent.android.gpuimage;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

/**
 * Applies its filters one after the other, in the order they were added.
 */
public class GPUImageFilterGroup extends GPUImageFilter {

    private final List<GPUImageFilter> filters = new ArrayList<GPUImageFilter>();

    public void addFilter(GPUImageFilter filter) {
        filters.add(filter);
    }

    @Override
    protected Bitmap apply(Bitmap source) {
        Bitmap result = super.apply(source);
        for (GPUImageFilter filter : filters) {
            Bitmap next = filter.apply(result);
            result.recycle();
            result = next;
        }
        return result;
    }
}
