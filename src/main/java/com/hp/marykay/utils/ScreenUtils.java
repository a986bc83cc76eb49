/*
 * Converts between dp and pixels by scaling with the display's densityDpi against the 160 dpi
 * baseline.
 */
package com.hp.marykay.utils;

import android.content.Context;
import android.util.DisplayMetrics;

public final class ScreenUtils {

	private static final String TAG = ScreenUtils.class.getSimpleName();

	// px = dp * (dpi / 160)
	public static float convertDpToPixel(Context context, float value) {

		int dpi = context.getResources().getDisplayMetrics().densityDpi;

		return (value * ((float) dpi / DisplayMetrics.DENSITY_DEFAULT));
	}

	public static float convertPixelsToDp(Context context, float value) {

		// Example: at 480 dpi the factor is 3, so 1080 pixels become 360 dp.
		int dpi = context.getResources().getDisplayMetrics().densityDpi;

		return (value / ((float) dpi / DisplayMetrics.DENSITY_DEFAULT));
	}

}
