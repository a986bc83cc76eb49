/*
 * Converts layout sizes designed for a 320-pixel-wide screen into device pixels, and picks camera
 * preview and capture sizes from the lists the camera offers. getInstance creates one instance
 * from the first Context passed and reuses it for every later call. The scale is worked out on
 * first use and cached. getBestSize picks a preview size that matches the view's aspect ratio, and
 * getBestCaptureSize then picks the largest capture size with the same shape as that preview.
 */
package com.hp.marykay.scenecamera.util;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;

import java.util.List;

public class SizeUtil {

    private Double scale;
    private Context context;

    private static SizeUtil instance;

    public static SizeUtil getInstance(Context context) {
        if (instance == null) {
            instance = new SizeUtil(context);
        }
        return instance;
    }

    private SizeUtil(Context context) {
        this.context = context;
    }

    public int getScaledSize(int size) {
        return (int) (this.getScale() * size);
    }

    /**
     * On a 1080-pixel-wide screen the scale is 3.375, so getScaledSize(62) returns 209.
     */
    public Double getScale() {
        // scale relative to a screen width of 320
        if (scale == null) {
            int width = context.getResources().getDisplayMetrics().widthPixels;
            scale =(double) width / 320;
        }
        return scale;
    }

    /**
     * Compares w/h against each size's height/width, so a portrait view such as 720×1280 (0.5625)
     * matches a size listed as 1920×1080 (1080/1920 = 0.5625). Among sizes within 0.1 of that
     * ratio, it keeps the one whose height is closest to h. A null list returns null.
     */
    public static Camera.Size getBestSize(List<Camera.Size> sizes, int w, int h) {
        Camera.Size ideal = null;
        if(null != sizes){
	        double targetRatio = (double) w / h;
	        double minDiff = Double.MAX_VALUE;
	        int targetHeight = h;
	
	        for (Camera.Size size : sizes) {
	            Log.w("scenecamera", "size: w: " + size.width + " ,h: " + size.height);
	            double ratio = (double) size.height / size.width;
	            if (Math.abs(ratio - targetRatio) > 0.1)
	                continue;
	            if (Math.abs(size.height - targetHeight) < minDiff) {
	                ideal = size;
	                minDiff = Math.abs(size.height - targetHeight);
	            }
	        }
	        // If no size fits the ratio, a second pass ignores shape and simply takes the height
	        // closest to h.
	        if (ideal == null) {
	            minDiff = Double.MAX_VALUE;
	            for (Camera.Size size : sizes) {
	                Log.w("scenecamera", "asize: w: " + size.width + " ,h: " + size.height);
	                if (Math.abs(size.height - targetHeight) < minDiff) {
	                    ideal = size;
	                    minDiff = Math.abs(size.height - targetHeight);
	                }
	            }
	        }
            Log.w("scenecamera", "final preview size: w: " + ideal.width + " ,h: " + ideal.height);
        }
        return ideal;
    }

    /**
     * Keeps only sizes whose width/height is within 0.1 of the preview's ratio and returns the one
     * with the most pixels. If the list is null or none fit, it returns previewSize. previewSize
     * must not be null, because it is read for logging first.
     */
    public static Camera.Size getBestCaptureSize(List<Camera.Size> sizes, Camera.Size previewSize) {
        Camera.Size ideal = previewSize;
        Log.w("scenecamera", "cal capture size base on size: w: " + previewSize.width + " ,h: " + previewSize.height);
        if(null != sizes){
            int w = previewSize.width;
            int h = previewSize.height;
            ideal = previewSize;
            double targetRatio = (double) w / h;
            long idealMaxPxs = 0;

            for (Camera.Size size : sizes) {
                Log.w("scenecamera", "size: w: " + size.width + " ,h: " + size.height);
                double ratio = (double) size.width / size.height;
                if (Math.abs(ratio - targetRatio)> 0.1)
                    continue;
                long currentPxs = size.height * size.width;
                // For a 1920×1080 preview, a 4000×3000 size (ratio 1.333) is skipped, while
                // 3840×2160 (ratio 1.778, 8,294,400 pixels) wins over smaller 16:9 sizes.
                if (currentPxs > idealMaxPxs ) {
                    ideal = size;
                    idealMaxPxs = currentPxs;
                }
            }
            Log.w("scenecamera", "final capture size: w: " + ideal.width + " ,h: " + ideal.height);
        }
        return ideal;
    }

}
