/*
 * Turns each navigation request into an Action built from the AppContext and runs it on the UI
 * thread against the root PageContainerActivity. The Action fields that are set select the
 * behavior. An app id without a page opens an app, a page id alone targets the current app, and
 * the finish flag replaces the current screen instead of stacking on it. The Action is built on
 * the caller's thread. Apart from pushApp, the root activity is looked up only inside the posted
 * Runnable.
 */
package com.hp.eos.android.service;

import android.util.Log;

import com.hp.eos.android.activity.PageContainer;
import com.hp.eos.android.activity.PageContainerActivity;
import com.hp.eos.android.context.RuntimeContext;
import com.hp.eos.android.context.model.Action;
import com.hp.eos.android.data.AppContext;

class AppSwitchServiceImpl implements AppSwitchService {
	private String TAG = this.getClass().getName();

	@Override
	public void switchApp(final AppContext context) {
		// Unlike pushApp, no page id is set and finish is true, so the app's default page replaces
		// the current screen.
		final Action action = new Action();
		action.setApplicationId(context.getAppId());
		action.setFinish(true);
		action.setAppContext(context);
		RuntimeContext.runOnUiThread(new Runnable(){
			public void run(){
				RuntimeContext.getRootActivity().push(action);
			}
		});
	}

	@Override
	public void pushApp(final AppContext context) {
		final Action action = new Action();
		action.setApplicationId(context.getAppId());
		action.setPageId(context.getPageId());
		action.setAppContext(context);
		// Both branches resolve to the root activity. It is read on the calling thread, so the
		// Runnable pushes to the activity that was root when pushApp was called.
		PageContainer container = (context.getSandbox() != null) ? 
				(((RuntimeContext.getRootActivity() instanceof PageContainer) ? (PageContainer) RuntimeContext.getRootActivity()
									: RuntimeContext.getRootActivity()) )
				: RuntimeContext.getRootActivity();
		
		RuntimeContext.runOnUiThread(new Runnable(){
			public void run(){
				container.push(action);
			}
		});
	}

	/**
	 * Only a page id is set, so the page is pushed onto the current app.
	 */
	@Override
	public void pushPage(final AppContext context) {
		final Action action = new Action();
		action.setPageId(context.getPageId());
		action.setAppContext(context);
		RuntimeContext.runOnUiThread(new Runnable(){
			public void run(){
				RuntimeContext.getRootActivity().push(action);
			}
		});
	}

	@Override
	public void popApp(final AppContext context) {
		final Action action = new Action();
		action.setApplicationId(context.getAppId());
		action.setPageId(context.getPageId());
		action.setAppContext(context);
		RuntimeContext.runOnUiThread(new Runnable(){
			public void run(){
				RuntimeContext.getRootActivity().popApp(action);
			}
		});
		
	}

	@Override
	public void popPage(final AppContext context) {
		RuntimeContext.runOnUiThread(new Runnable(){
			public void run(){
				PageContainerActivity containerActivity = RuntimeContext.getRootActivity();
				Action action;
				// isToTop takes precedence over a page id. With neither set, exactly one page is
				// popped.
				if(context.isToTop()){
					containerActivity.pop(context.isToTop());
				}else if(context.getPageId() != null){
					action = new Action();
					action.setApplicationId(context.getAppId());
					action.setPageId(context.getPageId());
					action.setAppContext(context);
					containerActivity.popPage(action);
				}else{
					containerActivity.pop();
				}
			}
		});
	}

	@Override
	public void switchPage(final AppContext context) {
		final Action action = new Action();
		action.setPageId(context.getPageId());
		// Same as pushPage except finish is true, so the new page replaces the current one.
		action.setFinish(true);
		action.setAppContext(context);
		RuntimeContext.runOnUiThread(new Runnable(){
			public void run(){
				RuntimeContext.getRootActivity().push(action);
			}
		});
	}

	/**
	 * 从当前app中pop，直到返回到另一app，这个另一app需要的pageId作为下一个activity。
	 */
	@Override
	public void popAndPushApp(AppContext context) {
		final Action action = new Action();
		action.setPageId(context.getPageId());
		action.setApplicationId(context.getAppId());
		action.setAppContext(context);
		
		// context must contain popToAppId
		if(!context.containsKey("popToAppId")) Log.e(TAG, "need popToAppId");
		else RuntimeContext.runOnUiThread(new Runnable(){
			public void run(){
				RuntimeContext.getRootActivity().popAndPushApp(action);
			}
		});
	}

}
