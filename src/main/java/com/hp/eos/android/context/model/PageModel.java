/*
 * Describes one page instance: its page ID, owning application model, data passed in from the
 * previous page, layout, scripts, events, metadata and, for tabbed pages, the tab items and the
 * selected one. Identity is split in two: equals and hashCode compare the owning app model and the
 * page ID, so two instances of the same page in the same app are equal, while the random UUID
 * tells instances apart and appears in toString.
 */
package com.hp.eos.android.context.model;

import com.hp.eos.android.data.AppContext;
import com.hp.eos.android.model.ScriptModel;
import com.hp.eos.android.model.ViewModel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * 页面描述信息对象
 */
public class PageModel implements Serializable {
	private static final long serialVersionUID = 8562020893784259589L;

	public static final String KEY = "PAGE_MODEL";

	// 上个界面传递过来的数据
	private AppContext appContext;

	// 该页面的ID
	private String id;

	private List<TabPageItemModel> tabs;

	private boolean tab;

	private int selectedTab;

	private ApplicationModel appModel;
	
	// 每个页面实例独一无二的标识
	private String uuid;
    private Map<String, String> metadatas;
	private Map<String, String> events;// 绑定的事件,前端通过事件来拦截
	private List<ScriptModel> scripts;

	private ViewModel layout;
	private MetroTabPageModel metroTabPageModel;

	/**
	 * Each construction draws a new random UUID; the app model, app context, layout and tab model
	 * start as null and are set afterwards.
	 */
	public PageModel(String id) {
		this.uuid = UUID.randomUUID().toString();
		this.id = id;
		this.metadatas = new HashMap<String, String>();
		this.events = new HashMap<String,String>(2);
		this.scripts = new ArrayList<ScriptModel>(2);
		this.tabs = new ArrayList<TabPageItemModel>(4);
	}

	public AppContext getAppContext() {
		return appContext;
	}

	public void setAppContext(AppContext appContext) {
		this.appContext = appContext;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	

	@Override
	public String toString() {
		// Gives appId:pageId:uuid and reads the app model's ID, so the app model must be set
		// before calling it.
		return this.appModel.getId() + ":" + this.id + ":" + this.uuid;
	}

	public ApplicationModel getAppModel() {
		return appModel;
	}

	public void setAppModel(ApplicationModel appModel) {
		this.appModel = appModel;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Uses the same two fields as equals, so equal pages hash alike; the UUID is left out.
		result = prime * result + ((appModel == null) ? 0 : appModel.hashCode());
		return prime * result + ((this.id == null) ? 0 : this.id.hashCode());
	}

	/**
	 * 相等判断是根据所属应用和自己的ID是否相等的
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		PageModel other = (PageModel) obj;
		if (appModel == null) {
			if (other.appModel != null)
				return false;
		} else if (!appModel.equals(other.appModel))
			return false;
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		return true;
	}

	public Map<String, String> getEvents() {
		return events;
	}

	public void setEvents(Map<String, String> events) {
		this.events = events;
	}

	public List<ScriptModel> getScripts() {
		return scripts;
	}

	public void setScripts(List<ScriptModel> scripts) {
		this.scripts = scripts;
	}
	// 页面配置部分

	public boolean isTab() {
		return tab;
	}

	public void setTab(boolean tab) {
		this.tab = tab;
	}

	public int getSelectedTab() {
		return selectedTab;
	}

	public void setSelectedTab(int selectedTab) {
		this.selectedTab = selectedTab;
	}

	public List<TabPageItemModel> getTabs() {
		return tabs;
	}

	public void setTabs(List<TabPageItemModel> tabs) {
		this.tabs = tabs;
	}

	public void setLayout(ViewModel layout) {
		this.layout = layout;
	}

	public ViewModel getLayout() {
		return layout;
	}

	public MetroTabPageModel getMetroTabPageModel() {
		return metroTabPageModel;
	}

	public void setMetroTabPageModel(MetroTabPageModel metroTabPageModel) {
		this.metroTabPageModel = metroTabPageModel;
	}

    public Map<String, String> getMetadatas() {
        return metadatas;
    }

    public void setMetadatas(Map<String, String> metadatas) {
        this.metadatas = metadatas;
    }

}
