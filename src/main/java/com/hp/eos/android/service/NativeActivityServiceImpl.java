/*
 * Keeps a map from ids to Activity classes and starts the registered activity for a page, along
 * with a single modal dialog holding a widget's view. pushActivity hands the page sandbox to the
 * target class through its static pageSandbox field and passes params either as an Intent extra
 * named "param" or through the static params field. presentModal lays the widget out at the app
 * window size, puts its view in a full-screen Dialog, and tears the widget down when that dialog
 * is dismissed. Only one modal exists at a time: opening another first dismisses the current one.
 */
package com.hp.eos.android.service;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.ViewGroup;

import com.hp.eos.android.adapter.ERect;
import com.hp.eos.android.adapter.ESize;
import com.hp.eos.android.context.RuntimeContext;
import com.hp.eos.android.model.ViewModel;
import com.hp.eos.android.sandbox.PageSandbox;
import com.hp.eos.android.widget.ViewWidget;
import com.hp.eos.luajava.LuaFunction;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

public class NativeActivityServiceImpl implements NativeActivityService {

	private final Map<String, Class<? extends Activity>> map = new HashMap<String, Class<? extends Activity>>();
	private Dialog modalDialog;

	/**
	 * Carries params that do not travel in the Intent: tables holding a LuaFunction under
	 * "success", and every params value when the first start attempt fails.
	 */
	public static Object params;

	@Override
	public void regist(String id, Class<? extends Activity> activityClass) {
		// A repeated id replaces the class registered before it.
		map.put(id, activityClass);
	}

	public Class<? extends Activity> classByName(String id) {
		return map.get(id);
	}

	@Override
	public void pushActivity(PageSandbox pageSandbox, String activity, Object params) {
		Class<? extends Activity> activityClass = classByName(activity);
		Intent intent = new Intent(RuntimeContext.getRootActivity(), activityClass);
		try {
			// The field is set as a static field (null target); if the class has no public
			// pageSandbox field, or the set fails, the error is ignored and the start goes ahead.
			Field field = activityClass.getField("pageSandbox");
			field.set(null, pageSandbox);
		} catch (IllegalArgumentException | SecurityException | IllegalAccessException | NoSuchFieldException e) {
		}
		if (params instanceof Serializable) {
			// A HashMap whose "success" entry is a LuaFunction is kept in the static field rather
			// than the Intent; other Serializable values go in as "param", and any other non-null
			// value goes in as its toString.
			if (params instanceof HashMap) {
				Object callback = ((HashMap)params).get("success");
				if(callback instanceof LuaFunction){
					NativeActivityServiceImpl.params = params;
				}else{
					intent.putExtra("param", (Serializable) params);
				}
			} else {
				intent.putExtra("param", (Serializable) params);
			}
		} else if (params != null) {
			intent.putExtra("param", params.toString());
		}
		try{
			RuntimeContext.startActivity(intent);
		}catch(Exception e){
			// The retry uses a fresh Intent with no extras, so the activity can read params only
			// from the static field.
			final Intent fallbackIntent = new Intent(RuntimeContext.getRootActivity(), activityClass);
			NativeActivityServiceImpl.params = params;
			RuntimeContext.startActivity(fallbackIntent);
			e.printStackTrace();
		}
	}

	@Override
	public void presentModal(ViewWidget<ViewModel> widget) {
		// Defaults to a modal that the back key cannot cancel.
		presentModal(widget, true);
	}

	@Override
	public void presentModal(final ViewWidget<ViewModel> widget, boolean disableBack) {
		// An earlier modal is dismissed first, which also fires its dismiss listener and destroys
		// its widget.
		if (modalDialog != null) {
			if (modalDialog.isShowing()) {
				modalDialog.dismiss();
			}
			modalDialog = null;
		}

		// The app window size is converted to reference units, and the widget is measured against
		// it and placed at the origin.
		ESize size = widget.getPageSandbox().getAppSandbox().scale.getRefSize(DeviceService.deviceService
				.getAppWindowSize());
		ERect rect = widget.measureRect(size);
		widget.setCurrentRect(new ERect(0, 0, rect.width, rect.height));
		widget.createView();
		widget.reloadRect();
		widget.reLayoutChildren();
		widget.onFront();

		// The dialog style is looked up by the name "fulltransparent" in the app's own resources.
		Dialog dialog = new Dialog(
				RuntimeContext.getRootActivity(),
				RuntimeContext.getContext().getResources()
						.getIdentifier("fulltransparent", "style", RuntimeContext.getContext().getPackageName()));

		if (widget.innerView().getParent() != null) {
			ViewGroup p = (ViewGroup) widget.innerView().getParent();
			p.removeView(widget.innerView());
		}

		dialog.setContentView(widget.innerView());
		modalDialog = dialog;
		// ColorDrawable(0) makes the window background fully transparent, so only the widget's own
		// view is drawn.
		modalDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		if (disableBack) {
			modalDialog.setCancelable(false);
		} else {
			modalDialog.setCancelable(true);
			// When back is allowed, cancelling goes through dismissModal, so cleanup still runs
			// through the dismiss listener.
			modalDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					Log.d("presentModal", "onCancel");
					dismissModal();
				}
			});
		}

		// Each dismissal, whether from dismissModal, back or a later presentModal, sends the
		// widget onBackend and then onDestroy.
		modalDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				Log.d("presentModal", "onDismiss");
				if (widget != null) {
					widget.onBackend();
					widget.onDestroy();
				}
			}
		});
		modalDialog.show();

	}

	@Override
	public void dismissModal() {
		// Safe to call when no modal is open or it is already hidden.
		if (modalDialog != null && modalDialog.isShowing()) {
			modalDialog.dismiss();
		}
	}
}
