/*
 * Hosts a camera page inside the app's widget framework by handing nearly all work to a
 * CameraFragment built in the constructor around the inflated scenecamera layout. The first
 * onFront call passes the page sandbox, flag and context to the fragment, then asks for storage
 * permission and, only after that succeeds, camera permission; only then is the fragment's UI
 * built on the widget's view. The delegate setters forward share callbacks and the scene list,
 * turned into Mask objects, to that same fragment, and back and continue-shoot calls go through
 * fragment.goBack.
 */
package com.hp.marykay.scenecamera;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.hp.eos.android.context.PermissionHelper;
import com.hp.eos.android.context.RuntimeContext;
import com.hp.eos.android.sandbox.AppSandbox;
import com.hp.eos.android.sandbox.PageSandbox;
import com.hp.eos.android.service.ESRegistry;
import com.hp.eos.android.service.appmanagement.AppManagementService;
import com.hp.eos.android.widget.AbstractUIWidget;
import com.hp.eos.luajava.LuaFunction;
import com.hp.marykay.R;
import com.hp.marykay.scenecamera.fragment.CameraFragment;
import com.hp.marykay.scenecamera.model.Mask;
import com.hp.marykay.scenecamera.util.SizeUtil;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class SceneCameraWidget extends AbstractUIWidget<SceneCameraModel> implements SceneCameraWidgetDelegate {
	private View view;
	private CameraFragment cameraFrament;
	public LuaFunction onShare;

	private boolean isInited = false;
	private Context context;
	private SizeUtil sizeUtil;

	private boolean dec29IssueFix1;

	/**
	 * Inflated with a null parent, so the layout's root layout params are not applied until the
	 * framework attaches innerView.
	 */
	@SuppressLint("InflateParams")
	public SceneCameraWidget(SceneCameraModel model, PageSandbox pageSandbox) {
		super(model, pageSandbox);

		// 实例化自定义的layout布局
		this.context = RuntimeContext.getContext();
		sizeUtil = SizeUtil.getInstance(this.context);

		LayoutInflater factory = LayoutInflater.from(this.context);
		this.view = factory.inflate(R.layout.scenecamera, null);
		cameraFrament = new CameraFragment();
	}

	@Override
	public View innerView() {
		return view;
	}

	@Override
	public void init() {
	}

	@Override
	public void onFront() {
		super.onFront();

		// isInited turns true only inside the camera-permission success callback, so if either
		// permission is refused a later onFront starts the whole request chain again.
		if (!isInited) {
			cameraFrament.setPageSandbox(getPageSandbox());
			// The flag reaches the fragment only here, so setDec29IssueFix1 must be called before
			// the onFront that completes initialisation to have any effect.
			cameraFrament.setDec29IssueFix1(this.dec29IssueFix1);
			cameraFrament.setContext(context);
			PermissionHelper permissionHelper = new PermissionHelper();
			permissionHelper.checkPermission(RuntimeContext.getCurrentActivity(), new PermissionHelper.PermissionHelperListener() {

				@Override
				public void getPermissionSuccess(int permissionType) {
					// Camera permission is requested only after storage is granted; the two
					// requests are nested rather than made together.
					new PermissionHelper().checkPermission(RuntimeContext.getCurrentActivity(),
							new PermissionHelper.PermissionHelperListener() {
								@Override
								public void getPermissionSuccess(int permissionType) {

									// 关联widget的view
									cameraFrament.setRoot(view);

									// 页面view初始化
									cameraFrament.calcViewSize();
									cameraFrament.initUIForCamera((ViewGroup) view);
									view.invalidate();

									isInited = true;
								}

								@Override
								public void getPermissionFail(int permissionType) {
								}
							}, PermissionHelper.CAMERA);

				}

				@Override
				public void getPermissionFail(int permissionType) {
				}
			}, PermissionHelper.STORAGE);

		}
	}

	@Override
	public void setOnShare(LuaFunction onShare) {
		cameraFrament.setOnShare(onShare);
	}

	@Override
	public boolean goBack() {
		return cameraFrament.goBack(false);
	}

	@Override
	public void setSceneList(Object list) {
		// Input that is not a List is ignored, leaving the fragment's current masks unchanged.
		if (list instanceof List<?>) {
			List<Mask> masks = new LinkedList<Mask>();
			// Relative paths in each entry are resolved against the "scenecamera" app sandbox, so
			// the fragment receives absolute file paths.
			AppSandbox sandbox = ((AppManagementService) ESRegistry.getInstance().getService("appmanagement"))
					.getAppSandbox("scenecamera");
			for (Object item : (List<?>) list) {
				@SuppressWarnings("unchecked")
				Map<String, String> map = (Map<String, String>) item;
				Mask mask = new Mask();
				mask.setName(map.get("name"));
				mask.setPath(sandbox.resolveFile(map.get("path")).getAbsolutePath());
				mask.setThumbnail(sandbox.resolveFile(map.get("thumbnail")).getAbsolutePath());
				masks.add(mask);
			}
			cameraFrament.setMasks(masks);
		}
	}

	@Override
	public void setDec29IssueFix1(boolean dec29IssueFix1) {
		this.dec29IssueFix1 = dec29IssueFix1;
	}

	@Override
	public void continueShoot() {
		cameraFrament.goBack(true);
	}
}
