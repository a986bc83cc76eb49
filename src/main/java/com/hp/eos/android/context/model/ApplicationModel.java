/*
 * Names an application by id and holds the stack of pages it has open. Equality and hash use only
 * the id, so the page stack plays no part in them.
 */
package com.hp.eos.android.context.model;

import java.io.Serializable;
import java.util.Stack;

/**
 * 应用描述信息对象，持有该应用打开的页面栈
 */
public class ApplicationModel implements Serializable {
	private static final long serialVersionUID = 3155394466613581462L;

	// 应用ID
	private String id;

	// 页面栈，栈顶为当前页面
	private Stack<PageModel> pageModels;

	public ApplicationModel(String id) {
		this.id = id;
		// Each model starts with an empty stack, and getPageModels returns this same stack, so
		// callers push and pop on it directly.
		this.pageModels = new Stack<PageModel>();
	}

	public String getId() {
		return id;
	}

	/**
	 * Changing the id also changes the hash, so a model must not be re-identified while it sits in
	 * a hash-based collection.
	 */
	public void setId(String id) {
		this.id = id;
	}

	public Stack<PageModel> getPageModels() {
		return pageModels;
	}

	/**
	 * Two models of the same application id are equal, so PageModel equality follows the app id.
	 */
	@Override
	public int hashCode() {
		return (id == null) ? 0 : id.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ApplicationModel other = (ApplicationModel) obj;
		if (id == null) {
			// Two null ids count as equal, which matches the hash of 0 given for a null id.
			return other.id == null;
		}
		return id.equals(other.id);
	}

	@Override
	public String toString() {
		return "ApplicationModel(" + id + ")";
	}
}
