package com.hp.marykay.utils;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

/**
 * All static fields hold their defaults until determinTabletDevice and getScreenType run.
 */
public final class DeviceUtils {

	private static final String TAG = DeviceUtils.class.getSimpleName();

	public static boolean isTablet = false;

	/**
	 * The logical density of the display. This is a scaling factor for the
	 * Density Independent Pixel unit, where one DIP is one pixel on an
	 * approximately 160 dpi screen (for example a 240x320, 1.5"x2" screen), .75
	 * on a 120dpi screen, 1 on a 160dpi screen etc.
	 */
	public static float screenScaledDensity = 0f;

	/**
	 * The scaling factor for fonts displayed on the display.
	 */
	public static float fontScaledDensity = 0f;

	public static int screenWidth_pix = 0;
	public static int screenHeight_pix = 0;
	public static float screenWidth_dp = 0f;
	public static float screenHeight_dp = 0f;

	/**
	 * Any device without a telephony radio counts as a tablet, and cellular tablets count as
	 * phones. isTablet is only ever set to true, never reset.
	 */
	public static void determinTabletDevice(Context context) {

		TelephonyManager manager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			Log.d(TAG, "It's Tablet!");
			isTablet = true;
		}
		else
			Log.d(TAG, "It's Phone!");

	}

	/**
	 * Returns nothing and fills the static screen fields from the default display.
	 */
	public static void getScreenType(Context context) {

		DisplayMetrics dm = new DisplayMetrics();
		WindowManager manager = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);

		manager.getDefaultDisplay().getMetrics(dm);

		screenScaledDensity = dm.density;
		fontScaledDensity = dm.scaledDensity;
		screenWidth_pix = dm.widthPixels;
		screenHeight_pix = dm.heightPixels;

		Log.d(TAG, "screen width pixels = " + screenWidth_pix
				+ " height pixels = " + screenHeight_pix);

		Log.d(TAG, "densityDpi=" + dm.densityDpi + ", density="+screenScaledDensity+", scaledDensity="+fontScaledDensity);
		
		// Uses densityDpi rather than dm.density. Example: 1080 px at 480 dpi gives 360 dp.
		screenWidth_dp  = ScreenUtils.convertPixelsToDp(context, screenWidth_pix);
		screenHeight_dp = ScreenUtils.convertPixelsToDp(context, screenHeight_pix);

		Log.d(TAG, "screen width dp = " + screenWidth_dp
				+ " height dp = " + screenHeight_dp);
	}

}
