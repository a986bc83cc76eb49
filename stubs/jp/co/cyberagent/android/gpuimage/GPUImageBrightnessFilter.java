/*
 * Stand-in for GPUImage 1.x (jp.co.cyberagent.android.gpuimage), which no package registry serves
 * under these names: only the members this app calls. Filters do their pixel work on the CPU with
 * android.graphics (ColorMatrix, Canvas) instead of OpenGL.
 */
package jp.co.cyberagent.android.gpuimage;

import android.graphics.ColorMatrix;

/**
 * Adds brightness (-1.0 to 1.0 of full scale) to red, green and blue.
 */
public class GPUImageBrightnessFilter extends GPUImageFilter {

    private final float brightness;

    public GPUImageBrightnessFilter(float brightness) {
        this.brightness = brightness;
    }

    @Override
    protected ColorMatrix getColorMatrix() {
        float shift = brightness * 255f;
        return new ColorMatrix(new float[] {
                1, 0, 0, 0, shift,
                0, 1, 0, 0, shift,
                0, 0, 1, 0, shift,
                0, 0, 0, 1, 0 });
    }
}
