package com.hp.marykay.scenecamera;

import com.hp.eos.android.delegate.Delegate;
import com.hp.eos.luajava.LuaFunction;

/**
 * Scene camera operations exposed to the page scripts.
 */
public interface SceneCameraWidgetDelegate extends Delegate {

	public void init();

	/**
	 * @param onShare called when the user shares a saved picture
	 */
	public void setOnShare(LuaFunction onShare);

	/**
	 * Steps back from the photo to the camera.
	 * 
	 * @return true when the camera handled the step
	 */
	public boolean goBack();

	/**
	 * @param list maps with the keys name, path and thumbnail
	 */
	public void setSceneList(Object list);

	public void setDec29IssueFix1(boolean dec29IssueFix1);

	/**
	 * Goes back to the camera for another shot.
	 */
	public void continueShoot();
}
