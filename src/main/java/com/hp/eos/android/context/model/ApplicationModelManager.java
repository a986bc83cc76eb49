/*
 * Keeps one process-wide stack of application models, each owning its own stack of page models, so
 * navigation is tracked as apps on top of apps and pages within the current app. pushApp must come
 * first, since pushPage adds to the app on top and throws when there is none. popApp removes an
 * app without touching its pages. addTabModel builds a tab with its own application and first page
 * and attaches it to a page, not to this stack.
 */
package com.hp.eos.android.context.model;

import com.hp.eos.android.context.RuntimeContext;
import com.hp.eos.android.utils.WidgetFactory;

import java.util.Map;
import java.util.Stack;

/**
 * App模型的入栈和出栈
 * 
 */
public class ApplicationModelManager {

	private String TAG = getClass().getSimpleName();

	private final static ApplicationModelManager instance = new ApplicationModelManager();
	private Stack<ApplicationModel> appStack = new Stack<ApplicationModel>();

	private ApplicationModelManager() {

	}
	public void clear(){
		this.appStack.clear();
	}

	public static ApplicationModelManager getInstance() {
		return instance;
	}
	

	public int appCount() {
		return this.appStack.size();
	}

	/**
	 * Returns the live stack rather than a copy, so a caller's changes alter the manager's state.
	 */
	public Stack<ApplicationModel> appModels() {
		return this.appStack;
	}

	public ApplicationModel currentApp() {

		if (this.appStack.size() == 0) {
			return null;
		}
		return this.appStack.peek();
	}

	/**
	 * The page must already belong to an application model; that model becomes the current app and
	 * the page its top page.
	 */
	public void pushApp(PageModel pageModel) {
		if (pageModel == null) {
			throw new NullPointerException(RuntimeContext.getString("amm_page_model_error"));
		}
		ApplicationModel am = pageModel.getAppModel();
		if (am == null)
			throw new NullPointerException(RuntimeContext.getString("amm_page_model_error"));

		this.appStack.push(am);

		am.getPageModels().push(pageModel);

	}

	public void pushPage(PageModel pageModel) {
		int appStackSize = this.appStack.size();
		if (appStackSize == 0) {
			throw new RuntimeException(RuntimeContext.getString("amm_appsize_error"));
		}
		
		if (pageModel == null) {
			throw new NullPointerException(RuntimeContext.getString("amm_page_model_error"));
		}

		ApplicationModel am = this.appStack.peek();
		am.getPageModels().push(pageModel);
		
		pageModel.setAppModel(am);
	}

	public ApplicationModel popApp() {
		ApplicationModel am = this.currentApp();
		if (am != null) {
			this.appStack.pop();
		}

		return am;

	}

	/**
	 * Returns null when there is no current app or its page stack is empty; the app stays on the
	 * stack even after its last page is popped.
	 */
	public PageModel popPage() {
		PageModel pm = null;

		ApplicationModel am = this.currentApp();
		if (am != null) {
			Stack<PageModel> pms = am.getPageModels();
			if (pms.size() != 0)
				pm = pms.pop();
		}

		return pm;
	}
	public TabPageItemModel addTabModel(PageModel pageModel,Map<String, Object> map){
		TabPageItemModel tm = new TabPageItemModel();
		tm.setLabel((String)map.get("label"));
	    tm.setImage((String)map.get("image"));
	    tm.setOnclick(map.get("onclick"));
	    tm.setName((String)map.get("name"));
	    tm.setBadge((String)map.get("badge"));
	    tm.setMap(map);
	    
	    // 创建该标签页对应的ApplicationModel
		ApplicationModel appModel = new ApplicationModel((String)map.get("appId"));
        // 创建该标签页的首个PageModel
        PageModel index = new PageModel((String) map.get("page"));
        appModel.getPageModels().push(index);
        index.setAppModel(appModel);
        // 未指定appId时沿用所在页面的应用ID
        if(appModel.getId() == null){
            appModel.setId(pageModel.getAppModel().getId());
        }
        tm.getAppModels().add(appModel);
            
        pageModel.getTabs().add(tm);
        // The page is only filled when the map gave a page ID.
        if(index.getId() != null){
            WidgetFactory.fillPageModel(index);
        }
        
        return tm;
	}
	

}
