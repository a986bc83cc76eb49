/*
 * A string-keyed map of data handed from one page to the next, with typed getters for a few known
 * keys.
 */
package com.hp.eos.android.data;

import com.hp.eos.android.sandbox.DefaultSandbox;

import java.util.HashMap;
import java.util.Map;

/**
 * 页面之间跳转多带的数据包
 * 
 */
public class AppContext extends HashMap<String, Object> {

	private static final long serialVersionUID = 1L;

	/**
	 * Copies the entries of datas into the new map; a null datas throws NullPointerException from
	 * HashMap.putAll.
	 */
	public AppContext(Map<String, Object> datas) {
		super();
		this.putAll(datas);
	}



	/**
	 * 获取应用ID
	 * @return
	 */
	public String getAppId() {
		// Returns null both when appId is absent and when it holds a non-String value such as a
		// number; the other getters follow the same rule.
		Object obj = this.get("appId");
		String appId = null;
		if (obj instanceof String) {
			appId = (String) obj;
		}
		return appId;
	}

	/**
	 * 获取页面ID
	 * @return
	 */
	public String getPageId() {
		Object obj = this.get("pageId");
		String pageId = null;
		if (obj instanceof String) {
			pageId = (String) obj;
		}
		return pageId;
	}
	
	
	public DefaultSandbox getSandbox() {
		Object obj = this.get("sandbox");
		DefaultSandbox sandbox = null;
		if (obj instanceof DefaultSandbox) {
			sandbox = (DefaultSandbox) obj;
		}
		return sandbox;
	}
	
	/**
	 * 跳转后是否将应用级别的页面跳到最顶
	 * @return
	 */
	public boolean isToTop(){
		Object obj = this.get("toTop");
		boolean isToTop = false;
		if(obj instanceof Boolean){
			isToTop = ((Boolean)obj).booleanValue();
		}
		return isToTop;
	}
	
	
}
