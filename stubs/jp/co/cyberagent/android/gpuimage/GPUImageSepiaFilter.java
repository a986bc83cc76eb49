/*
 * Stand-in for GPUImage 1.x (jp.co.cyberagent.android.gpuimage), which no package registry serves
 * under these names: only the members this app calls. Filters do their pixel work on the CPU with
 * android.graphics (ColorMatrix, Canvas) instead of OpenGL.
 */
package jp.co.cyberagent.android.gpuimage;

import android.graphics.ColorMatrix;

/**
 * Old-photo brown tones: each channel is a weighted sum of red, green and blue.
 */
public class GPUImageSepiaFilter extends GPUImageFilter {

    @Override
    protected ColorMatrix getColorMatrix() {
        return new ColorMatrix(new float[] {
                0.3588f, 0.7044f, 0.1368f, 0, 0,
                0.2990f, 0.5870f, 0.1140f, 0, 0,
                0.2392f, 0.4696f, 0.0912f, 0, 0,
                0, 0, 0, 1, 0 });
    }
}
