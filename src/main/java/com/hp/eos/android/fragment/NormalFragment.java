/*
 * Hosts the current app's top page as a fragment. The first view creation builds a page panel from
 * the peeked page model and wraps its view in a frame that feeds touches to a fling detector;
 * later calls reuse that frame. Flings become the page sandbox's swipe lifecycle calls. onResume,
 * onStop and setBackend send the panel onFront and onBackend through the isPause, isStoped and
 * canBackend flags. Results of activities started here go to one stored callback.
 */
package com.hp.eos.android.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.hp.eos.android.activity.PageContainerActivity;
import com.hp.eos.android.context.RuntimeContext;
import com.hp.eos.android.context.model.ApplicationModelManager;
import com.hp.eos.android.context.model.PageModel;
import com.hp.eos.android.event.LuaErrorException;
import com.hp.eos.android.page.PagePanel;
import com.hp.eos.android.sandbox.AppSandbox;
import com.hp.eos.android.sandbox.GlobalSandbox;
import com.hp.eos.android.utils.WidgetFactory;

public class NormalFragment extends Fragment {
	private String TAG = getClass().getName();
	private ApplicationModelManager modelManager = ApplicationModelManager.getInstance();
	FrameLayout mContainer;
	RelativeLayout mParent;
	private PagePanel pagePanel;
	/**
	 * 用来记录activity的onpause 或 onresume 的状态。 true表示 为onpause false表示为onresume
	 */
	private boolean isPause = true;

	private PageContainerActivity.PageActivityIntentCallback pageActivityIntentCallBack;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return initLayout(savedInstanceState);
	}

	/**
	 * With a cached container, it detaches the container from any previous parent before returning
	 * it, since Android refuses to add a view that already has a parent. With no current app it
	 * returns an empty placeholder and leaves mContainer null, so the next call tries to build the
	 * page again.
	 */
	public View initLayout(Bundle savedInstanceState) {
		Activity mcontext = RuntimeContext.getRootActivity();
		mParent = (RelativeLayout) mcontext
				.findViewById(19099990);
		if (mContainer == null) {
			if(modelManager.currentApp() == null){
				return new View(LayoutInflater.from(mcontext).getContext());
			}
			PageModel pageModel = modelManager.currentApp().getPageModels().peek();
			System.currentTimeMillis();
			// On restore too, the page is rebuilt from the peeked page model and its app sandbox.
			AppSandbox appSandbox = GlobalSandbox.sandbox().getAppSandbox(
					pageModel.getAppModel().getId());
			pagePanel = WidgetFactory.createPage(
					pageModel, appSandbox);

			pagePanel.setContext(pageModel.getAppContext());
			pagePanel.setActivity(mcontext);
			// The detector must exist before the container is built, because the container's
			// intercept hook calls it on every touch.
			gestureDetector = new GestureDetector(mcontext,
					onGestureListener);
			mContainer = new GesturechangeFrameLayout(
					LayoutInflater.from(mcontext).getContext());
			mContainer.addView(pagePanel.getView());
			// onCreated is sent only after the panel's view is attached to the container.
			pagePanel.onCreated();
		} else {
			ViewGroup nsl = (ViewGroup) mContainer.getParent();
			if (nsl != null) {
				nsl.removeView(mContainer);
			}
		}

		return mContainer;
	}

	private GestureDetector gestureDetector;

	public class GesturechangeFrameLayout extends FrameLayout {

		public GesturechangeFrameLayout(Context context) {
			super(context);
		}

		@Override
		public boolean onInterceptTouchEvent(MotionEvent ev) {
			// Every intercepted event goes to the detector, but the default result is returned, so
			// children still receive touches as usual.
			gestureDetector.onTouchEvent(ev);
			return super.onInterceptTouchEvent(ev);
		}

	}

	final int RIGHT = 0;
	final int LEFT = 1;
	final int TOP = 2;
	final int BOTTOM = 4;

	/**
	 * Maps a direction code from onFling to the matching swipe call on the page sandbox; a code
	 * outside the four constants does nothing.
	 */
	public void doResult(int action) {
		switch (action) {
		case RIGHT:
			// 对应轻扫模型中的各种方法
			try {
				pagePanel.getPageSandbox().lifecycle.onSwipeRight();
			} catch (LuaErrorException e) {
			}
			break;
		case LEFT:
			try {
				pagePanel.getPageSandbox().lifecycle.onSwipeLeft();
			} catch (LuaErrorException e) {
			}
			break;
		case TOP:
			try {
				pagePanel.getPageSandbox().lifecycle.onSwipeUp();
			} catch (LuaErrorException e) {
			}
			break;
		case BOTTOM:
			try {
				pagePanel.getPageSandbox().lifecycle.onSwipeDown();
			} catch (LuaErrorException e) {
			}
			break;
		}
	}

	private GestureDetector.OnGestureListener onGestureListener = new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			float x = e2.getX() - e1.getX(); // 判断左右滑动
			float y = e2.getY() - e1.getY();// 判断上下滑动
			
			//区分类型并相应处理
			if(Math.abs(x) > Math.abs(y)){
				if(x > 0){
					doResult(RIGHT);
				}else if(x < 0){
					doResult(LEFT);
				}
			}else{
				if(y > 0){
					doResult(BOTTOM);
				}else if(y < 0){
					doResult(TOP);
				}
			}
			return true;
		}
	};

	/**
	 * 用来判断是不是应该调用逻辑层的onbackend
	 */
	private boolean canBackend;
	/**
	 * Set by onStop and cleared by onResume or setBackend, so setBackend can tell whether the stop
	 * has already happened.
	 */
	boolean isStoped = false;

	@Override
	public void onResume() {
		super.onResume();
		isStoped = false;
		if (pagePanel != null) {
			if (isPause) {
				isPause = false;
				pagePanel.onFront();
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		if (pagePanel != null) {
			pagePanel.onConfigurationChanged();
		}
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Requests onBackend for the stop. If onStop already ran, the panel gets onBackend here at
	 * once and both flags reset; otherwise canBackend stays true and onStop sends it. Either way
	 * onBackend is skipped while isPause is already true.
	 */
	public void setBackend() {
		canBackend = true;
		if (isStoped) {
			if (canBackend) {
				if (pagePanel != null) {
					if (!isPause) {
						pagePanel.onBackend();
						isPause = true;
					}

				}
				canBackend = false;
			}
			isStoped = false;
		}

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The panel is destroyed before its view tree is detached and stripped of images.
		if (pagePanel != null) {
			pagePanel.onDestroy();
		}
		if (mContainer != null) {
			ViewGroup nsl = (ViewGroup) mContainer.getParent();
			if (nsl != null) {
				nsl.removeView(mContainer);
			}
			removeAllImage(mContainer);
			// With the container cleared, a later initLayout builds a new page instead of reusing
			// this one.
			mContainer = null;
		}
		System.gc();
	}

	@Override
	public void onStop() {
		isStoped = true;
		super.onStop();
		// onBackend is sent only if setBackend asked for it before this stop; the request is then
		// consumed.
		if (canBackend) {
			if (pagePanel != null) {
				if (!isPause) {
					pagePanel.onBackend();
					isPause = true;
				}
			}
			canBackend = false;
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	/**
	 * 递归清除视图中的图片和背景
	 */
	public void removeAllImage(View view) {
		if (view != null) {
			if (view instanceof ViewGroup) {
				int i = ((ViewGroup) view).getChildCount();
				int j = 0;
				while (j < i) {
					View child = ((ViewGroup) view).getChildAt(j);
					// Groups are only recursed into and keep their own backgrounds; only leaf
					// views lose their bitmap and background.
					if (child instanceof ViewGroup) {
						removeAllImage(child);
					} else {
						if (child instanceof ImageView) {
							((ImageView) child).setImageBitmap(null);
						}
						child.setBackgroundDrawable(null);
					}
					j++;
				}
			} else {
				if (view instanceof ImageView) {
					((ImageView) view).setImageBitmap(null);
				}
				view.setBackgroundDrawable(null);
			}

		}

	}

	public PagePanel getPagePanel() {
		return pagePanel;
	}

	public void setPagePanel(PagePanel pagePanel) {
		this.pagePanel = pagePanel;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cleared before the call, so a callback that starts the next request keeps its new one.
		PageContainerActivity.PageActivityIntentCallback callBack = pageActivityIntentCallBack;
		pageActivityIntentCallBack = null;
		if (callBack != null) {
			callBack.onResult(requestCode, resultCode, data);
		}
		Log.d(TAG, "unregist a callback:" + callBack);
	}

	public void startActivityForResult(Intent intent, int requestCode,
			PageContainerActivity.PageActivityIntentCallback pageActivityIntentCallBack) {
		// Only one callback is held, so a second request made before the first result replaces the
		// earlier callback, and the earlier one is never called.
		this.pageActivityIntentCallBack = pageActivityIntentCallBack;
		Log.d(TAG, "regist a callback:" + pageActivityIntentCallBack);
		super.startActivityForResult(intent, requestCode);
	}
}
