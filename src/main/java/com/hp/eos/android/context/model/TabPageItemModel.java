/*
 * Describes one tab: its button label, image, name and badge, what runs on a click, and the
 * parameters it was created with. It also holds its own stack of applications, whose top entry is
 * the one the tab shows.
 */
package com.hp.eos.android.context.model;

import java.io.Serializable;
import java.util.Map;
import java.util.Stack;

/**
 * 标签页描述信息对象，每个标签页持有自己的应用栈
 */
public class TabPageItemModel implements Serializable {
	private static final long serialVersionUID = -2960237563328113745L;

	private String label;
	private String image;
	// 点击标签时执行的脚本或函数
	private Object onclick;
	private String name;
	private String badge;
	// 创建标签页时的原始参数
	private Map<String, Object> map;

	/**
	 * Starts empty, and getAppModels returns the live stack, so callers push and pop on it
	 * directly. NormalActivity peeks it to find the selected tab's current app.
	 */
	private Stack<ApplicationModel> appModels = new Stack<ApplicationModel>();

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public Object getOnclick() {
		return onclick;
	}

	public void setOnclick(Object onclick) {
		this.onclick = onclick;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setBadge(String badge) {
		this.badge = badge;
	}

	public void setMap(Map<String, Object> map) {
		this.map = map;
	}

	public Stack<ApplicationModel> getAppModels() {
		return appModels;
	}
}
