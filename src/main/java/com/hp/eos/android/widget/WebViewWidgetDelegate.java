package com.hp.eos.android.widget;

import com.hp.eos.android.delegate.Delegate;
import com.hp.eos.luajava.LuaFunction;

import java.util.Map;

/**
 * Web view operations scripts can call: loading, running JavaScript, URL scheme handlers and
 * messages.
 */
public interface WebViewWidgetDelegate extends Delegate {

	/**
	 * URLs with this scheme are handed to the function instead of being loaded.
	 */
	public void setSchemeHandler(String scheme, LuaFunction handler);

	public void execute(String js);

	public void loadURL(String url);

	public void showMessage(Map<String, Object> arg);

	public void loadHTML(Object data, String baseFolder);
}
