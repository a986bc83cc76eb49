/*
 * Converts lengths between reference units and actual pixels using a default scale factor, and
 * scales font sizes with a separate factor. parse reads "scale" and "scale.font" from properties
 * and reuses the default scale as the image scale. createScale passes three explicit factors. Both
 * paths go through the private constructor, which replaces NaN factors.
 */
package com.hp.eos.android.sandbox.meta;

import com.hp.eos.android.adapter.ERect;
import com.hp.eos.android.adapter.ESize;

import java.util.Properties;

import org.apache.commons.lang.math.NumberUtils;

public class ScreenScale {
	private final float defaultScale;
	private final float fontScale;
	private final float imageScale;
	
	private static final float DEFAULT_SCALE_VALUE = 1.0f;
	
	public static ScreenScale parse(Properties properties){
		// A missing or unparsable "scale" becomes 1.0. A missing or unparsable "scale.font"
		// becomes the scale just read.
		float scale = NumberUtils.toFloat(properties.getProperty("scale"), DEFAULT_SCALE_VALUE);
		float scaleFont = NumberUtils.toFloat(properties.getProperty("scale.font"), scale);
		return new ScreenScale(scale, scaleFont, scale);
	}
	
	public static ScreenScale createScale(float defaultScale, float fontScale, float imageScale){
		return new ScreenScale(defaultScale, fontScale, imageScale);
	}
	
	/**
	 * A NaN font or image factor falls back to the defaultScale argument as passed, not to the
	 * field set just above.
	 */
	private ScreenScale(float defaultScale, float fontScale, float imageScale){
		if(Float.isNaN(defaultScale)){
			this.defaultScale = DEFAULT_SCALE_VALUE;
		}else{
			this.defaultScale = defaultScale;
		}
		
		if(Float.isNaN(fontScale)){
			this.fontScale = defaultScale;
		}else{
			this.fontScale = fontScale;
		}
		
		if(Float.isNaN(imageScale)){
			this.imageScale = defaultScale;
		}else{
			this.imageScale = imageScale;
		}
	}
	
	public float getDefaultScale(){
		return defaultScale;
	}
	
	public float getFontScale(){
		return fontScale;
	}
	
	public float getImageScale(){
		return this.imageScale;
	}
	
	/**
	 * Rounds half up by adding 0.5 before taking the floor. With a scale of 1.5, a length of 10
	 * gives 15, and a length of 3 gives 4.5 + 0.5, so floor(5.0) = 5.
	 */
	public int getActualLength(float length){
		float fv = length * defaultScale;
		return (int)Math.floor(fv + 0.5);
	}
	
	/**
	 * The inverse of getActualLength, without rounding. With a scale of 1.5, an actual length of
	 * 15 gives 10.0.
	 */
	public float getRefLength(float length){
		return length / defaultScale;
	}
	
	public ESize getActualSize(ESize refSize){
		return new ESize(getActualLength(refSize.width), getActualLength(refSize.height));
	}
	
	public ESize getRefSize(ESize actualSize){
		return new ESize(getRefLength(actualSize.width), getRefLength(actualSize.height));
	}
	
	public ERect getActualRect(ERect refRect){
		ERect actualRect = new ERect(getActualLength(refRect.x), getActualLength(refRect.y), 
				getActualLength(refRect.width), getActualLength(refRect.height));
		
		return actualRect;
	}
	
	public ERect getRefRect(ERect actualRect){
		ERect refRect = new ERect(getRefLength(actualRect.x), getRefLength(actualRect.y), 
				getRefLength(actualRect.width), getRefLength(actualRect.height));
		
		return refRect;
	}
	
	/**
	 * Multiplies the argument by fontScale. With a fontScale of 2, an input of 12 gives 24.
	 */
	public float getFontSize(float actualFontSize){
		return fontScale * actualFontSize;
	}
}
