/*
 * Maps each Filters.Type constant to a GPUImage filter for photo rendering. Each call to get
 * builds a new filter instance. Most constants use a GPUImageRGBFilter that multiplies the red,
 * green and blue channels by fixed factors. One constant uses sepia, one raises brightness, and
 * one chains a Gaussian blur with a brightness step.
 */
package com.hp.marykay.scenecamera.util;

import jp.co.cyberagent.android.gpuimage.GPUImageBrightnessFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.GPUImageGaussianBlurFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageRGBFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSepiaFilter;

public class Filters {

    /**
     * Precondition: type must not be null, since a Java switch on a null enum throws
     * NullPointerException.
     */
    public static GPUImageFilter get(Type type) {
        GPUImageFilter filter = null;

        switch (type) {
            case 原图:
                // Multipliers of 1.0 on all three channels leave colours unchanged; the default
                // branch builds the same filter.
                filter = new GPUImageRGBFilter(1.0f, 1.0f, 1.0f);
                break;
            case 典雅:
                filter = new GPUImageRGBFilter(1.3f, 1.1f, 0.8f);
                break;
            case 清凉:
                filter = new GPUImageRGBFilter(1.148f, 1.259f, 0.804f);
                break;
            case 甜美:
                filter = new GPUImageRGBFilter(1.489f, 1.392f, 1.478f);
                break;
            case 蓝调:
                filter = new GPUImageRGBFilter(0.8f, 1.2f, 1.3f);
                break;
            case 岁月:
                filter = new GPUImageSepiaFilter();
                break;
            case 复古:
                filter = new GPUImageRGBFilter(1.0f, 1.3f, 1.4f);
                break;
            case 亮白:
                filter = new GPUImageBrightnessFilter(0.09f);
                break;
            case 美肤:
                // Filters in a group run in the order they are added, so the blur (radius 1.185)
                // is applied before the brightness offset of 0.13.
                GPUImageFilterGroup g = new GPUImageFilterGroup();
                g.addFilter(new GPUImageGaussianBlurFilter(1.185f));
                g.addFilter(new GPUImageBrightnessFilter(0.13f));
                filter = g;
                break;
            default:
                filter = new GPUImageRGBFilter(1.0f, 1.0f, 1.0f);
                break;
        }

        return filter;
    }

    public enum Type {
        原图,
        亮白,
        美肤,
        蓝调,
        岁月,
        复古,
        典雅,
        清凉,
        甜美
    }

}
