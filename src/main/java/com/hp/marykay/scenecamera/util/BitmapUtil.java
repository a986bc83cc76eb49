package com.hp.marykay.scenecamera.util;

import android.graphics.BitmapFactory;

import com.hp.marykay.utils.BitmapUtils;

/**
 * Bitmap helpers of the scene camera.
 */
public class BitmapUtil {

    /**
     * The sample size that keeps a decode within minSideLength and maxNumOfPixels (-1 for no
     * limit); the app's BitmapUtils does the computation.
     */
    public static int computeSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
        return BitmapUtils.computeSampleSize(options, minSideLength, maxNumOfPixels);
    }
}
