/*
 * Carries the parameters of a navigation from one page to another: target application and page
 * IDs, the data handed to the next page, whether the current page is closed, and an animation type
 * that an animationType entry in the carried data can override.
 */
package com.hp.eos.android.context.model;

import com.hp.eos.android.data.AppContext;

import java.io.Serializable;

/**
 * 跳转方法参数
 */
public class Action implements Serializable {
	private static final long serialVersionUID = 7517439601139297759L;
	/**
	 * 删除当前页面
	 */
	private boolean finish;
	/**
	 * 传递给下一页的参数。
	 */
	private AppContext appContext;
	/**
	 * 跳转到的应用ID
	 */
	private String applicationId;
	/**
	 * 跳转到的页面ID
	 */
	private String pageId;
	/**
	 * 动画的类型
	 */
	private int animType;
	
	public AppContext getAppContext() {
		return appContext;
	}
	
	public void setAppContext(AppContext appContext) {
		this.appContext = appContext;
	}

	public String getApplicationId() {
		return applicationId;
	}

	public void setApplicationId(String applicationId) {
		this.applicationId = applicationId;
	}

	public String getPageId() {
		return pageId;
	}

	public void setPageId(String pageId) {
		this.pageId = pageId;
	}

	public boolean isFinish() {
		return finish;
	}

	public void setFinish(boolean finish) {
		this.finish = finish;
	}
	
	/**
	 * 获得动画类型，参数中带有animationType时以参数为准
	 * @return
	 */
	public int getType(){
		// An animationType entry wins and is stored back into animType; it is parsed as a float
		// and truncated, so "2.7" gives 2, and a non-numeric value throws NumberFormatException.
		if (this.appContext != null && this.appContext.containsKey("animationType")) {
			this.animType = (int) Float.parseFloat(this.appContext.get("animationType").toString());
		}
		return this.animType;
	}
	
	/**
	 * 设置控件级别动画类型
	 * @param type
	 */
	public void setType(int type){
		this.animType = type;
	}
	
}
