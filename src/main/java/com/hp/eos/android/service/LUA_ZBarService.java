/*
 * Gives Lua scripts barcode scanning through a ZbarView, either live from the camera or from a
 * still image. scan stores a Lua callback, registers this object as the view's listener, asks for
 * camera permission, and then starts the preview on the UI thread; scanSuccess later passes each
 * result back to that callback. setOverlay builds a widget from a Lua table in the topmost page
 * sandbox, lays it out at screen size and installs its native view as the camera overlay.
 * scanImage works without the camera by turning a bitmap into one grey byte per pixel and handing
 * it to the view's decoder. Crop and config calls are forwarded directly to the view.
 */
package com.hp.eos.android.service;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.view.ViewGroup;

import com.hp.eos.android.adapter.ERect;
import com.hp.eos.android.context.PermissionHelper;
import com.hp.eos.android.context.RuntimeContext;
import com.hp.eos.android.context.model.ApplicationModelManager;
import com.hp.eos.android.context.model.PageModel;
import com.hp.eos.android.data.LuaImage;
import com.hp.eos.android.event.notification.AbstractLuaTableCompatible;
import com.hp.eos.android.model.data.ModelDataFactory;
import com.hp.eos.android.sandbox.AppSandbox;
import com.hp.eos.android.sandbox.GlobalSandbox;
import com.hp.eos.android.sandbox.PageSandbox;
import com.hp.eos.android.sandbox.meta.ScreenScale;
import com.hp.eos.android.service.zbar.ZbarView;
import com.hp.eos.android.utils.WidgetFactory;
import com.hp.eos.android.widget.AbstractUIWidget;
import com.hp.eos.luajava.LuaFunction;
import com.hp.eos.luajava.LuaState;
import com.hp.eos.luajava.LuaTable;
import com.hp.eos.luajava.LuaTableCompatible;
import com.hp.eos.luajava.LuaTableCompatibleState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sourceforge.zbar.Symbol;
import net.sourceforge.zbar.SymbolSet;

public class LUA_ZBarService extends AbstractLuaTableCompatible implements IService, LuaTableCompatible,
		LuaTableCompatibleState, ZbarView.ScanListener {

	/**
	 * Created once in the constructor and kept for the service's lifetime, so overlay, crop and
	 * config settings carry over between scans.
	 */
	private ZbarView zbarView;
	/**
	 * Replaced by each scan call; only the latest callback receives results.
	 */
	private LuaFunction callBack;
	private LuaState state;
	private PageSandbox pageSandbox;

	public LUA_ZBarService() {
		zbarView = new ZbarView();
	}

	@Override
	public boolean singleton() {
		return true;
	}

	@Override
	public void setCurrentState(LuaState state) {
		this.state = state;
	}

	@Override
	public LuaTable toLuaTable() {
		return null;
	}

	@SuppressWarnings("unchecked")
	public void setOverlay(Object object) {
		try {
			if (object == null || !(object instanceof Map)) {
				return;
			}
			createView((Map<String, Object>) object);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public PageSandbox getTopPageSandbox() {
		// The top page is the last page model of the current app; its app id selects the app
		// sandbox, and the last page sandbox in that app is returned, or null when the app has
		// none.
		PageModel top = ApplicationModelManager.getInstance().currentApp().getPageModels().lastElement();
		AppSandbox s = GlobalSandbox.sandbox().getAppSandbox(top.getAppModel().getId());
		List<PageSandbox> ps = s.getPageSandboxs();
		if (ps == null || ps.size() < 1) {
			return null;
		} else {
			return ps.get(ps.size() - 1);
		}
	}

	public void cancel() {
		zbarView.cancle();
	}

	public void take() {

	}

	public void addConfig(String config) {
		zbarView.addConfig(config);
	}

	public void removeAllConfig() {
		zbarView.removeAllConfig();
	}

	public void setGbk(boolean b) {

	}

	public void setScanCrop(float x, float y, float width, float height) {
		// Converts origin and size into edges, e.g. (10, 20, 100, 50) becomes left 10, top 20,
		// right 110, bottom 70.
		zbarView.setCropRect(new RectF(x, y, x + width, y + height));
	}

	public List<Map<String, Object>> scanImage(Object object) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		// The argument must be a LuaImage; its bitmap's width and height are passed to the decoder
		// together with the grey bytes.
		LuaImage image = (LuaImage) object;
		int width = image.getImage().getWidth();
		int height = image.getImage().getHeight();
		SymbolSet syms = zbarView.decoder(toGrey(image.getImage()), width, height);
		// A null symbol set yields an empty list; otherwise each symbol becomes one map holding
		// its data and its type.
		if (syms != null) {
			for (Symbol mSym : syms) {
				HashMap<String, Object> item = new HashMap<String, Object>();
				item.put("data", mSym.getData());
				item.put("type", mSym.getType());
				list.add(item);
			}
		}

		return list;
	}

	/**
	 * One byte of luminance per pixel (Y800), as the decoder takes it; transparent pixels count as
	 * white.
	 */
	private static byte[] toGrey(Bitmap bitmap) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		byte[] grey = new byte[pixels.length];
		for (int i = 0; i < pixels.length; i++) {
			int p = pixels[i];
			int alpha = (p >>> 24) & 0xff;
			// Weights are per mille, e.g. opaque pure red 0xFFFF0000 gives 255*299/1000 = 76.
			int luma = (((p >> 16) & 0xff) * 299 + ((p >> 8) & 0xff) * 587 + (p & 0xff) * 114) / 1000;
			// Blends the luma toward 255 by transparency: alpha 255 keeps it (76 stays 76), alpha
			// 0 gives 255*255/255 = 255, and half-transparent black (alpha 128) gives 255*127/255
			// = 127.
			grey[i] = (byte) ((luma * alpha + 255 * (255 - alpha)) / 255);
		}
		return grey;
	}

	public void scan(LuaFunction lua_callback) {
		this.callBack = lua_callback;
		// The view reports results to this object, which forwards them to callBack in scanSuccess.
		zbarView.setListener(this);

		PermissionHelper helper = new PermissionHelper();
		// Denied permission leaves getPermissionFail empty, so no scan starts and the callback is
		// never called.
		helper.checkPermission(RuntimeContext.getCurrentActivity(), new PermissionHelper.PermissionHelperListener() {

			@Override
			public void getPermissionSuccess(int requestCode) {
				// The camera preview and its dialog belong to the UI thread; scripts call from
				// their own thread.
				RuntimeContext.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						zbarView.scan();
					}
				});
			}

			@Override
			public void getPermissionFail(int requestCode) {

			}
		}, PermissionHelper.CAMERA.intValue());

	}

	public void createView(final Map<String, Object> map) {

		final PageSandbox pagesandbox = getTopPageSandbox();
		// Builds the widget model from the Lua table, attached to the top page sandbox, which is
		// also used to find the screen scale.
		final AbstractUIWidget<?> w = (AbstractUIWidget<?>) WidgetFactory.createWidget(ModelDataFactory.parse(map),
				pagesandbox);
		Resources resources = RuntimeContext.getRootActivity().getResources();
		ScreenScale ss = pagesandbox.getAppSandbox().scale;

		// The content area is the full screen size converted from pixels to the app's reference
		// units, and the widget is measured against it.
		final ERect contentRect = new ERect(0f, 0f, ss.getRefLength(resources.getDisplayMetrics().widthPixels),
				ss.getRefLength(resources.getDisplayMetrics().heightPixels));

		if (w != null) {
			// Off the main thread, the view work is posted to the UI thread; on it, the same steps
			// run straight away.
			if (!RuntimeContext.isMainThread()) {
				RuntimeContext.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						w.suspendLayout();
						w.setDataProvider(map);
						w.resumeLayout();
						ERect rect = w.measureRect(contentRect.getSize());
						w.setCurrentRect(rect);
						w.createView();
						w.reloadRect();
						// An Android view can have only one parent, so the overlay is detached
						// from any earlier parent before the scanner view takes it.
						if (w.innerView().getParent() != null) {
							ViewGroup p = (ViewGroup) w.innerView().getParent();
							p.removeView(w.innerView());
						}
						zbarView.setOverlayView(w.innerView());
					}
				});
			} else {
				w.suspendLayout();
				w.setDataProvider(map);
				w.resumeLayout();
				ERect rect = w.measureRect(contentRect.getSize());
				w.setCurrentRect(rect);
				w.createView();
				w.reloadRect();
				if (w.innerView().getParent() != null) {
					ViewGroup p = (ViewGroup) w.innerView().getParent();
					p.removeView(w.innerView());
				}
				zbarView.setOverlayView(w.innerView());
			}

		}
	}

	@Override
	public void scanSuccess(Object result) {
		if (callBack != null && callBack instanceof LuaFunction) {
			// The service itself is passed as the first argument, ahead of the scan result.
			callBack.executeWithoutReturnValue(this, result);
		}
	}

	@Override
	public void scanFail() {

	}

}
