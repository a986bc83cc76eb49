/*
 * Stand-in for net.sourceforge.zbar.ImageScanner of the ZBar Android SDK (the served build needs
 * Android-only native libraries). Scans a greyscale Image for barcodes with com.google.zxing:core:
 * rows when the x density is above 0, columns (the picture turned by 90 degrees) when the y density
 * is above 0, restricted to the enabled symbologies and to the image's crop rectangle.
 */
package net.sourceforge.zbar;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ImageScanner {

	/** Symbology names as written in configuration strings. */
	private static final Map<String, Integer> NAMES = new LinkedHashMap<String, Integer>();

	static {
		NAMES.put("ean8", Symbol.EAN8);
		NAMES.put("upce", Symbol.UPCE);
		NAMES.put("upca", Symbol.UPCA);
		NAMES.put("ean13", Symbol.EAN13);
		NAMES.put("i25", Symbol.I25);
		NAMES.put("databar", Symbol.DATABAR);
		NAMES.put("databar-exp", Symbol.DATABAR_EXP);
		NAMES.put("codabar", Symbol.CODABAR);
		NAMES.put("code39", Symbol.CODE39);
		NAMES.put("pdf417", Symbol.PDF417);
		NAMES.put("qrcode", Symbol.QRCODE);
		NAMES.put("code93", Symbol.CODE93);
		NAMES.put("code128", Symbol.CODE128);
	}

	private final Map<Integer, Boolean> enabled = new LinkedHashMap<Integer, Boolean>();

	private int xDensity = 1;

	private int yDensity = 1;

	private List<Symbol> results = Collections.emptyList();

	public ImageScanner() {
		for (Integer type : NAMES.values()) {
			enabled.put(type, Boolean.TRUE);
		}
	}

	/**
	 * Sets one configuration value for a symbology (NONE: all of them). Returns 0 when applied,
	 * 1 for a symbology or setting this scanner does not know.
	 */
	public int setConfig(int symbology, int config, int value) {
		if (config == Config.ENABLE) {
			if (symbology == Symbol.NONE) {
				for (Integer type : NAMES.values()) {
					enabled.put(type, value != 0);
				}
			} else if (enabled.containsKey(symbology)) {
				enabled.put(symbology, value != 0);
			} else {
				return 1;
			}
			return 0;
		} else if (config == Config.X_DENSITY) {
			xDensity = value;
			return 0;
		} else if (config == Config.Y_DENSITY) {
			yDensity = value;
			return 0;
		}
		return 1;
	}

	/**
	 * Applies a setting written as "[symbology.]setting[=value]", e.g. "qrcode.enable=0",
	 * "disable", "ean13.enable" or "x-density=2". A missing value means 1; "disable" is
	 * "enable" with the value inverted. Returns 0 when applied, 1 otherwise.
	 */
	public int parseConfig(String config) {
		if (config == null) {
			return 1;
		}
		String text = config.trim();
		int value = 1;
		int eq = text.indexOf('=');
		if (eq >= 0) {
			try {
				value = Integer.parseInt(text.substring(eq + 1).trim());
			} catch (NumberFormatException e) {
				return 1;
			}
			text = text.substring(0, eq).trim();
		}
		int symbology = Symbol.NONE;
		int dot = text.lastIndexOf('.');
		if (dot >= 0) {
			Integer type = NAMES.get(text.substring(0, dot).toLowerCase());
			if (type == null) {
				return 1;
			}
			symbology = type;
			text = text.substring(dot + 1);
		}
		String name = text.toLowerCase();
		if ("enable".equals(name)) {
			return setConfig(symbology, Config.ENABLE, value);
		} else if ("disable".equals(name)) {
			return setConfig(symbology, Config.ENABLE, value == 0 ? 1 : 0);
		} else if ("x-density".equals(name)) {
			return setConfig(symbology, Config.X_DENSITY, value);
		} else if ("y-density".equals(name)) {
			return setConfig(symbology, Config.Y_DENSITY, value);
		}
		return 1;
	}

	/**
	 * Scans the image and keeps what it found for getResults. Returns the number of symbols found,
	 * or -1 when the image has no data or is not 8-bit greyscale.
	 */
	public int scanImage(Image image) {
		List<Symbol> found = new ArrayList<Symbol>();
		results = found;
		byte[] data = image.getData();
		int width = image.getWidth();
		int height = image.getHeight();
		String format = image.getFormat();
		if (data == null || !("Y800".equals(format) || "GREY".equals(format)) || data.length < width * height) {
			return -1;
		}
		int cropX = image.getCropX();
		int cropY = image.getCropY();
		int cropWidth = image.getCropWidth();
		int cropHeight = image.getCropHeight();
		List<BarcodeFormat> formats = enabledFormats();
		if (cropWidth == 0 || cropHeight == 0 || formats.isEmpty()) {
			return 0;
		}
		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
		// every line is scanned, not only a band around the middle
		hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
		if (xDensity > 0) {
			decode(new PlanarYUVLuminanceSource(data, width, height, cropX, cropY, cropWidth, cropHeight, false), hints, found);
		}
		if (yDensity > 0) {
			// the crop turned clockwise, so that columns become rows
			byte[] turned = new byte[cropWidth * cropHeight];
			for (int y = 0; y < cropHeight; y++) {
				for (int x = 0; x < cropWidth; x++) {
					turned[x * cropHeight + (cropHeight - 1 - y)] = data[(cropY + y) * width + cropX + x];
				}
			}
			decode(new PlanarYUVLuminanceSource(turned, cropHeight, cropWidth, 0, 0, cropHeight, cropWidth, false), hints, found);
		}
		return found.size();
	}

	public SymbolSet getResults() {
		return new SymbolSet(new ArrayList<Symbol>(results));
	}

	public void destroy() {
		results = Collections.emptyList();
	}

	private List<BarcodeFormat> enabledFormats() {
		List<BarcodeFormat> formats = new ArrayList<BarcodeFormat>();
		for (BarcodeFormat format : BarcodeFormat.values()) {
			int type = Symbol.typeOf(format);
			if (type != Symbol.NONE && Boolean.TRUE.equals(enabled.get(type))) {
				formats.add(format);
			}
		}
		return formats;
	}

	/**
	 * Adds every symbol of the source that is not in found yet (same symbology and text).
	 */
	private static void decode(LuminanceSource source, Map<DecodeHintType, Object> hints, List<Symbol> found) {
		BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
		Result[] decoded;
		try {
			decoded = new GenericMultipleBarcodeReader(new MultiFormatReader()).decodeMultiple(bitmap, hints);
		} catch (NotFoundException e) {
			return;
		}
		for (Result result : decoded) {
			int type = Symbol.typeOf(result.getBarcodeFormat());
			if (type == Symbol.NONE) {
				continue;
			}
			boolean known = false;
			for (Symbol symbol : found) {
				if (symbol.getType() == type && symbol.getData().equals(result.getText())) {
					known = true;
					break;
				}
			}
			if (!known) {
				found.add(new Symbol(type, result.getText()));
			}
		}
	}
}
