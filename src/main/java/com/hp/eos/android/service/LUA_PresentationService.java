/*
 * Shows a widget tree described by a Lua map on a secondary display through an Android
 * Presentation dialog. show, on the UI thread, finds the top page sandbox, derives a reference
 * size from the second display's real size, builds the view with addChildMap and hands it to
 * showPresentation. Presentations are tracked per display id, so showing on a display first
 * dismisses the one already there, and hide dismisses the one on the display shown last.
 * displayrect is shared state that show must set before addChildMap measures the widget against
 * it.
 */
package com.hp.eos.android.service;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Presentation;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.hp.eos.android.adapter.ERect;
import com.hp.eos.android.adapter.ESize;
import com.hp.eos.android.context.RuntimeContext;
import com.hp.eos.android.context.model.ApplicationModelManager;
import com.hp.eos.android.context.model.PageModel;
import com.hp.eos.android.delegate.UIThread;
import com.hp.eos.android.model.data.ModelDataFactory;
import com.hp.eos.android.sandbox.GlobalSandbox;
import com.hp.eos.android.sandbox.PageSandbox;
import com.hp.eos.android.utils.WidgetFactory;
import com.hp.eos.android.widget.AbstractUIWidget;
import com.hp.eos.luajava.LuaState;
import com.hp.eos.luajava.LuaTableCompatibleState;

import java.util.List;
import java.util.Map;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
public class LUA_PresentationService implements IService, LuaTableCompatibleState {
 
	private final String TAG = "PresentationService";

	
	/**
	 * Keyed by display id; holds at most one presentation per display because showPresentation
	 * hides the old one before storing the new one.
	 */
	private final SparseArray<UiPresentation> mActivePresentations = new SparseArray<UiPresentation>();

	@SuppressLint("NewApi")
	private  DisplayManager mDisplayManager;

	private  Display current_Display;
	ESize displayrect;
	/**
	 * Takes the DisplayManager from the root activity, so that activity must exist when the
	 * service is created.
	 */
	public  LUA_PresentationService(){
		mDisplayManager =(DisplayManager) RuntimeContext
				.getRootActivity().getSystemService(Context.DISPLAY_SERVICE);
	}
	
	private LuaState L;
	public void setCurrentState(LuaState state){
		L=state;
	}
	private PageSandbox pageSandbox;
	/**
	 * Goes from the current app's last page model to its app sandbox and returns the last page
	 * sandbox there, or null when that list is null or empty.
	 */
	public PageSandbox getTopPageSandbox() {
		PageModel _currentPageModel = ApplicationModelManager.getInstance().currentApp().getPageModels().lastElement();
		List<PageSandbox> ps= GlobalSandbox.sandbox().getAppSandbox(_currentPageModel.getAppModel().getId()).getPageSandboxs();
		if(ps!=null && ps.size()>=1){
			return ps.get(ps.size()-1);
		}
		return null;
	}
	public boolean singleton() {
		return true;
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	public Display[] updateContents() {
		String category= getDisplayCategory();
		Display[] displays = mDisplayManager.getDisplays(category);

		Log.d(TAG, "There are currently " + displays.length + " displays connected.");
		for (Display display : displays) {
			Log.d(TAG, "  " + display);
		}
		return displays;
	}
	// null lists every display, not only presentation displays
	private  String getDisplayCategory(){
		return null;
	}
	@SuppressLint("NewApi")
	private final DisplayManager.DisplayListener mDisplayListener =  new DisplayManager.DisplayListener() {
		@Override
		public void onDisplayAdded(int displayId) {
			Log.d(TAG, "Display #" + displayId + " added.");			
		}

		@Override
		public void onDisplayChanged(int displayId) {
			Log.d(TAG, "Display #" + displayId + " changed.");
		}

		@Override
		public void onDisplayRemoved(int displayId) {
			Log.d(TAG, "Display #" + displayId + " removed.");
		}
	};
	private void showPresentation(Display display, View obj) {
		final int displayId = display.getDisplayId();

		Log.d(TAG, "Showing presentation photo #"
				+  " on display #" + displayId + ".");

		// Dismissing first keeps the map and the screen in step when show is called again for the
		// same display.
		hidePresentation(display);
		UiPresentation presentation = new UiPresentation(RuntimeContext
				.getRootActivity(), display, obj);
		presentation.show();
		presentation.setOnDismissListener(mOnDismissListener);
		// Remembered so hide can dismiss it later.
		current_Display=display;
		mActivePresentations.put(displayId, presentation);
	}

	private void hidePresentation(Display display) {
		final int displayId = display.getDisplayId();
		UiPresentation presentation = mActivePresentations.get(displayId);
		if (presentation != null) {
			Log.d(TAG, "Dismissing presentation on display #" + displayId + ".");
			presentation.dismiss();
			mActivePresentations.delete(displayId);
		}
	}

	private final DialogInterface.OnDismissListener mOnDismissListener = new DialogInterface.OnDismissListener() {
		@Override
		public void onDismiss(DialogInterface dialog) {
			UiPresentation presentation = (UiPresentation) dialog;
			final int displayId = presentation.getDisplay().getDisplayId();
			Log.d(TAG, "Presentation on display #" + displayId
					+ " was dismissed.");
			// The identity check stops the dismiss of a replaced presentation from deleting the
			// newer entry stored under the same display id.
			if (mActivePresentations.get(displayId) == presentation)
				mActivePresentations.delete(displayId);

		}
	};
	public void show(final Object obj){
		RuntimeContext.getRootActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				pageSandbox=getTopPageSandbox();
				ESize device=DeviceService.deviceService.getAppWindowSize();
				displayrect=pageSandbox.getAppSandbox().scale.getRefSize(device);
				Display[] ds=updateContents();
				// With a second display, height becomes its real pixel height and width is scaled
				// to keep the app window's aspect ratio; for a 1080 by 1920 window and a 1920 by
				// 1080 display, width is 1080*1080/1920, about 607, and height is 1080.
				if(ds.length>1){
					Point outsize=new Point();
					ds[1].getRealSize(outsize);
					displayrect.width=device.width*outsize.y/device.height;
					displayrect.height=outsize.y;
				}
				displayrect=pageSandbox.getAppSandbox().scale.getRefSize(displayrect);
				View view=addChildMap((Map<String,Object>) obj);
				// With only one display the view is still built but never shown.
				if(ds.length>1 && view!=null)
					showPresentation(ds[1], view);
			}
		});

	}
	@UIThread
	public void hide(){
		RuntimeContext.getRootActivity().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				// Does nothing if no presentation has been shown yet.
				if(current_Display!=null){
					hidePresentation(current_Display);
				}
			}
		});
	}
	@SuppressLint({ "NewApi" })
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	private final class UiPresentation extends Presentation {
		
		View  root_view;

		public UiPresentation(Context context, Display display,View obj) {
			super(context, display);
			root_view=obj;
		}

		@SuppressLint("NewApi")
		@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			getContext().getResources();
			FrameLayout root=new FrameLayout(getContext());
			// The widget view must already carry FrameLayout layout parameters; they are reused
			// with centre gravity so the view sits in the middle of the display.
			FrameLayout.LayoutParams flp=(android.widget.FrameLayout.LayoutParams) root_view.getLayoutParams();
			flp.gravity=Gravity.CENTER;
			root_view.setLayoutParams(flp);
			root.addView(root_view);
		
			setContentView(root);
			
 			Display display = getDisplay();
			final int displayId = display.getDisplayId();
			
 
			GradientDrawable gradientBackground = new GradientDrawable();
			gradientBackground.setShape(GradientDrawable.RECTANGLE);
			gradientBackground.setGradientType(GradientDrawable.RADIAL_GRADIENT);
			Point p=new Point();
			getDisplay().getSize(p);

		}

	}


	
	
	/**
	 * Parses the map into model data, creates a widget in the top page sandbox, measures it
	 * against displayrect, then creates and lays out its view and returns the inner view; returns
	 * null for a null map or when no widget is created.
	 */
	public View addChildMap(Map<String,Object> map){
		if(map!=null){
			pageSandbox=getTopPageSandbox();

			AbstractUIWidget<?> w= WidgetFactory.createWidget(ModelDataFactory.parse(map), pageSandbox);
			if(w!=null){
				ERect rect=w.measureRect(displayrect );
				w.currentRect=rect;
				w.createView();
				w.reloadRect();
				return w.innerView();
			}
		}
		return null;
	}
}
