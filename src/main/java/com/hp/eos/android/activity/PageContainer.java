package com.hp.eos.android.activity;

import com.hp.eos.android.context.model.Action;

/**
 * 页面容器
 */
public interface PageContainer {

	/**
	 * push page into application
	 * 
	 * @param actionNode
	 */
	void push(Action actionNode);

	/**
	 * 结束当前应用
	 * 
	 */
	void popAndPushApp(Action action);

	/**
	 * pop
	 * 
	 */
	void pop();

	/**
	 * end scope application
	 * 
	 */
	void popApp(Action action);

	/**
	 * pop page
	 * 
	 */
	void popPage(Action action);
}
