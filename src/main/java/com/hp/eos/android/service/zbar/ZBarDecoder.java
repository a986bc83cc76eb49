package com.hp.eos.android.service.zbar;

import android.graphics.RectF;

import net.sourceforge.zbar.Config;
import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;
import net.sourceforge.zbar.SymbolSet;

public class ZBarDecoder{
	
	ImageScanner scanner = new ImageScanner();
	
	static{
		// Runs once, on first use of the class, before any scanner is created. iconv comes with a
		// native ZBar build; the scanner in use here needs none, so its absence is not an error.
		try {
			System.loadLibrary("iconv");
		} catch (UnsatisfiedLinkError e) {
		}
	}
	
	public void destory(){
		scanner.destroy();
	}
	
	public ZBarDecoder(){
		scanner.setConfig(Symbol.NONE, Config.X_DENSITY, 3);
		scanner.setConfig(Symbol.NONE, Config.Y_DENSITY, 3);
	}
	
	public void setConfig(String config){
		scanner.parseConfig(config);
	}
	
	/**
	 * Expects width × height grayscale bytes, and the crop is truncated to whole pixels. Returns
	 * null when no symbol is found.
	 */
	public SymbolSet decoder(byte[] data,int width,int height,RectF cropRect){
		Image barcode = new Image(width, height, "Y800");
		if(cropRect!=null) barcode.setCrop((int)cropRect.left, (int)cropRect.top, (int)cropRect.width(), (int)cropRect.height());
		barcode.setData(data);
		SymbolSet result = null;
        int ok = scanner.scanImage(barcode);
        if(ok!=0){
        	result = scanner.getResults();
        }
        return result;
	}
}
