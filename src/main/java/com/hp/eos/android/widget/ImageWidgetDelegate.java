package com.hp.eos.android.widget;

import android.graphics.Bitmap;

import com.hp.eos.android.data.LuaImage;
import com.hp.eos.android.delegate.Delegate;
import com.hp.eos.android.delegate.UIThread;

/**
 * Image operations scripts can call; changing the source or the scale reloads the view, so those
 * run on the UI thread.
 */
public interface ImageWidgetDelegate extends Delegate {

	public Bitmap getImage();

	public LuaImage _LUA_getImage();

	@UIThread
	public void setSrc(Object src);

	@UIThread
	public void setScale(String scale);

	public String getImageBase64String();

	public void setImage(LuaImage image);

	public Object getSrc();

	public String getScale();

	public String getPlaceholder();
}
