/*
 * Turns loosely typed color values into packed ARGB ints and can replace the alpha byte with one
 * scaled from a 0-to-1 opacity.
 */
package com.hp.eos.android.utils;

import android.graphics.Color;
import android.util.Log;

import java.math.BigDecimal;

import org.apache.commons.lang.StringUtils;

public final class ColorUtils {
    private static final String TAG = ColorUtils.class.getSimpleName();

    public static final float DEFAULT_ALPHA = Float.NaN;

    /**
     * Strings go to Color.parseColor first, then are read as a decimal number, so "16711680"
     * becomes 0xFFFF0000. Doubles and Integers are forced opaque. Any other type, and a blank or
     * unparseable string, yields defaultColor.
     */
    public static int getColorFromObject(Object value, int defaultColor) {
        int color = defaultColor;

        if (value instanceof String) {
            String s = ((String) value).trim();
            if (StringUtils.isNotEmpty(s)) {
                try {
                    color = Color.parseColor(s);
                } catch (IllegalArgumentException e) {
                    Log.w(TAG, "Unknown color: " + s);
                    try {
                        BigDecimal bigDecimal = new BigDecimal(s);
                        int s1 = bigDecimal.intValue();
                        color = 0xFF000000 | s1;
                    } catch (IllegalArgumentException e1) {
                        Log.w(TAG, "Unknown color: " + s);
                    }
                }
            }
        } else if (value instanceof Double) {
            color = 0xFF000000 | ((Double) value).intValue();
        } else if (value instanceof Integer) {
            color = 0xFF000000 | ((Integer) value).intValue();
        }

        return color;
    }

    /**
     * DEFAULT_ALPHA is NaN and keeps the parsed alpha; any other value replaces it.
     */
    public static int getColorFromObject(Object value, float alpha, int defaultColor) {
        int color = getColorFromObject(value, defaultColor);

        if(!Float.isNaN(alpha)) {
            color = mergeColor(color, alpha);
        }

        return color;
    }

    private static int mergeColor(int color, float alpha) {
        return (toNativeAlpha(alpha) << 24) | (0x00FFFFFF & color);
    }

    /**
     * The result is clamped to 0 to 255: 0.5 gives 128, and 1 or more gives 255 rather than 256.
     */
    public static int toNativeAlpha(final float html5Alpha) {
        return  (html5Alpha >= 1.0f) ?  0xff : ((html5Alpha <= 0.0f) ? 0x00 : (((int) (html5Alpha * 256))));
    }
}
