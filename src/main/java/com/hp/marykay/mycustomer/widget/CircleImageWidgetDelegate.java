package com.hp.marykay.mycustomer.widget;

import android.graphics.Bitmap;

import com.hp.eos.android.data.LuaImage;
import com.hp.eos.android.delegate.Delegate;

/**
 * Circle image operations exposed to the page scripts: the shown image and the part of it inside
 * the circle.
 */
public interface CircleImageWidgetDelegate extends Delegate {

	public Bitmap getImage();

	public LuaImage _LUA_getImage();

	public void setSrc(Object src);

	public Object getSrc();

	public void setScale(String scale);

	public String getScale();

	public String getImageBase64String();

	public void setImage(LuaImage image);

	public String getPlaceholder();

	/**
	 * @return the path of a new file holding the part of the image inside the circle
	 */
	public String getSelectedImagePath();

	public LuaImage getSelectedImage();

	public String getSelectedImageBase64String();

	/**
	 * Turns the image by the given degrees (an Integer).
	 */
	public void setRotate(Object degrees);

	/**
	 * Puts the image back where it started.
	 */
	public void reSet();
}
