/*
 * Stand-in for net.sourceforge.zbar.Symbol of the ZBar Android SDK (the served build needs
 * Android-only native libraries). One decoded barcode: its symbology number and its text, as
 * ImageScanner found them with com.google.zxing:core.
 */
package net.sourceforge.zbar;

import com.google.zxing.BarcodeFormat;

public class Symbol {

	/** No symbology: a setting given for NONE applies to every symbology. */
	public static final int NONE = 0;

	static final int EAN8 = 8;
	static final int UPCE = 9;
	static final int UPCA = 12;
	static final int EAN13 = 13;
	static final int I25 = 25;
	static final int DATABAR = 34;
	static final int DATABAR_EXP = 35;
	static final int CODABAR = 38;
	static final int CODE39 = 39;
	static final int PDF417 = 57;
	static final int QRCODE = 64;
	static final int CODE93 = 93;
	static final int CODE128 = 128;

	private final int type;

	private final String data;

	Symbol(int type, String data) {
		this.type = type;
		this.data = data;
	}

	public int getType() {
		return type;
	}

	public String getData() {
		return data;
	}

	/**
	 * Symbology number of a zxing format; NONE for formats that have no ZBar symbology.
	 */
	static int typeOf(BarcodeFormat format) {
		switch (format) {
		case EAN_8:
			return EAN8;
		case UPC_E:
			return UPCE;
		case UPC_A:
			return UPCA;
		case EAN_13:
			return EAN13;
		case ITF:
			return I25;
		case RSS_14:
			return DATABAR;
		case RSS_EXPANDED:
			return DATABAR_EXP;
		case CODABAR:
			return CODABAR;
		case CODE_39:
			return CODE39;
		case PDF_417:
			return PDF417;
		case QR_CODE:
			return QRCODE;
		case CODE_93:
			return CODE93;
		case CODE_128:
			return CODE128;
		default:
			return NONE;
		}
	}
}
