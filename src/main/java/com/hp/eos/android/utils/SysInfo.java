/*
 * Turns a TelephonyManager network type code into a short name through one static switch that
 * keeps no state.
 */
package com.hp.eos.android.utils;

import android.telephony.TelephonyManager;

/**
 * Names of system values.
 */
public class SysInfo {

	/**
	 * The name of a TelephonyManager network type, e.g. "LTE" for NETWORK_TYPE_LTE; "UNKNOWN" for a
	 * type not listed.
	 */
	public static String getNetName(int networkType) {
		// Each case maps one platform constant to its name with the NETWORK_TYPE_ prefix dropped,
		// so NETWORK_TYPE_EVDO_0 gives "EVDO_0".
		switch (networkType) {
		case TelephonyManager.NETWORK_TYPE_GPRS:
			return "GPRS";
		case TelephonyManager.NETWORK_TYPE_EDGE:
			return "EDGE";
		case TelephonyManager.NETWORK_TYPE_UMTS:
			return "UMTS";
		case TelephonyManager.NETWORK_TYPE_CDMA:
			return "CDMA";
		case TelephonyManager.NETWORK_TYPE_EVDO_0:
			return "EVDO_0";
		case TelephonyManager.NETWORK_TYPE_EVDO_A:
			return "EVDO_A";
		case TelephonyManager.NETWORK_TYPE_1xRTT:
			return "1xRTT";
		case TelephonyManager.NETWORK_TYPE_HSDPA:
			return "HSDPA";
		case TelephonyManager.NETWORK_TYPE_HSUPA:
			return "HSUPA";
		case TelephonyManager.NETWORK_TYPE_HSPA:
			return "HSPA";
		case TelephonyManager.NETWORK_TYPE_IDEN:
			return "IDEN";
		case TelephonyManager.NETWORK_TYPE_EVDO_B:
			return "EVDO_B";
		case TelephonyManager.NETWORK_TYPE_LTE:
			return "LTE";
		case TelephonyManager.NETWORK_TYPE_EHRPD:
			return "EHRPD";
		case TelephonyManager.NETWORK_TYPE_HSPAP:
			return "HSPAP";
		// Any other code lands here, including NETWORK_TYPE_UNKNOWN itself, which has no case of
		// its own.
		default:
			return "UNKNOWN";
		}
	}
}
