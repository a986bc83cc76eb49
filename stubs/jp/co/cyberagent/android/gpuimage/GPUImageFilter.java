/*
 * Stand-in for GPUImage 1.x (jp.co.cyberagent.android.gpuimage), which no package registry serves
 * under these names: only the members this app calls. Filters do their pixel work on the CPU with
 * android.graphics (ColorMatrix, Canvas) instead of OpenGL.
 */
package jp.co.cyberagent.android.gpuimage;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

/**
 * A filter that leaves the picture as it is. Subclasses either give a colour matrix or do their
 * own pixel work in apply.
 */
public class GPUImageFilter {

    /**
     * The colour transform of this filter, or null for none.
     */
    protected ColorMatrix getColorMatrix() {
        return null;
    }

    /**
     * Returns a new mutable ARGB_8888 bitmap: the source with this filter applied.
     */
    protected Bitmap apply(Bitmap source) {
        Bitmap result = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        ColorMatrix matrix = getColorMatrix();
        if (matrix != null) {
            paint.setColorFilter(new ColorMatrixColorFilter(matrix));
        }
        canvas.drawBitmap(source, 0, 0, paint);
        return result;
    }
}
