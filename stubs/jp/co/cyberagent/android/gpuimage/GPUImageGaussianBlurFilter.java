/*
 * Stand-in for GPUImage 1.x (jp.co.cyberagent.android.gpuimage), which no package registry serves
 * under these names: only the members this app calls. Filters do their pixel work on the CPU with
 * android.graphics (ColorMatrix, Canvas) instead of OpenGL.
 */
package jp.co.cyberagent.android.gpuimage;

import android.graphics.Bitmap;

/**
 * Blurs with a 9-tap Gaussian, first across and then down; blurSize is the spacing of the taps in
 * pixels.
 */
public class GPUImageGaussianBlurFilter extends GPUImageFilter {

    private static final float[] WEIGHTS = { 0.05f, 0.09f, 0.12f, 0.15f, 0.18f, 0.15f, 0.12f, 0.09f, 0.05f };

    private final float blurSize;

    public GPUImageGaussianBlurFilter(float blurSize) {
        this.blurSize = blurSize;
    }

    @Override
    protected Bitmap apply(Bitmap source) {
        int width = source.getWidth();
        int height = source.getHeight();
        int[] pixels = new int[width * height];
        source.getPixels(pixels, 0, width, 0, 0, width, height);
        int[] pass = new int[pixels.length];
        blur(pixels, pass, width, height, 1, width);
        blur(pass, pixels, height, width, width, 1);
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, width, 0, 0, width, height);
        return result;
    }

    /**
     * Blurs every line of length pixels along step; lines start lineStep apart. Taps beyond the
     * edge take the edge pixel.
     */
    private void blur(int[] in, int[] out, int length, int lines, int step, int lineStep) {
        int[] offsets = new int[WEIGHTS.length];
        for (int t = 0; t < WEIGHTS.length; t++) {
            offsets[t] = Math.round((t - WEIGHTS.length / 2) * blurSize);
        }
        for (int line = 0; line < lines; line++) {
            int base = line * lineStep;
            for (int i = 0; i < length; i++) {
                float a = 0, r = 0, g = 0, b = 0;
                for (int t = 0; t < WEIGHTS.length; t++) {
                    int j = Math.min(length - 1, Math.max(0, i + offsets[t]));
                    int c = in[base + j * step];
                    float w = WEIGHTS[t];
                    a += w * (c >>> 24);
                    r += w * ((c >> 16) & 0xff);
                    g += w * ((c >> 8) & 0xff);
                    b += w * (c & 0xff);
                }
                out[base + i * step] = (Math.round(a) << 24) | (Math.round(r) << 16) | (Math.round(g) << 8) | Math.round(b);
            }
        }
    }
}
