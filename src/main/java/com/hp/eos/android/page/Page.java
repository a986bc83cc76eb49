/*
 * Page hosts one scripted page: it wraps an EOSLayout as its view and, on first creation, builds a
 * root ViewWidget from the page model's layout, registers it in the page sandbox and sizes it.
 * Sizes come from the app window size converted through the app sandbox's scale, then pass through
 * reloadSize. Status bar settings are read from the page metadata into mCurrentStatusBarStatus,
 * pushed to the device service in onFront, and kept in step by onChange, which also adjusts the
 * parent group's top padding and resizes the root. The orientation recorded at construction
 * decides whether onCreated and onConfigurationChanged recompute the content size.
 */
package com.hp.eos.android.page;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.hp.eos.android.adapter.ERect;
import com.hp.eos.android.adapter.ESize;
import com.hp.eos.android.context.RuntimeContext;
import com.hp.eos.android.context.model.PageModel;
import com.hp.eos.android.event.LuaErrorException;
import com.hp.eos.android.model.StatusBarModel;
import com.hp.eos.android.model.ViewModel;
import com.hp.eos.android.sandbox.PageSandbox;
import com.hp.eos.android.service.DeviceService;
import com.hp.eos.android.service.DeviceServiceImpl;
import com.hp.eos.android.view.EOSLayout;
import com.hp.eos.android.widget.ViewWidget;

import java.util.Map;

public class Page extends AbstractPagePanel implements DeviceService.OnStatusBarChangeListener {
    protected ViewWidget<ViewModel> rootWidget;
    private ESize contentSize;
    public StatusBarModel mCurrentStatusBarStatus;
    public ViewGroup group;

    private EOSLayout root;

    /**
     * Orientation seen at construction and updated only in onConfigurationChanged; compared
     * against the current configuration to decide whether contentSize must be recomputed from the
     * window.
     */
    private int orientation;

    public Page(PageModel model, PageSandbox pageSandbox) {
        super(model, pageSandbox);

        mCurrentStatusBarStatus = new StatusBarModel();

        this.root = new EOSLayout(RuntimeContext.getContext());
        orientation = root.getResources().getConfiguration().orientation;

    }

    @Override
    public void setContentSize(ESize contentSize) {
        this.contentSize = contentSize;
        // Before creation rootWidget may not exist, so the size is only stored and picked up later
        // by onCreated or onConfigurationChanged.
        if (created) {
            reloadSize(contentSize);
        }

    }

    /**
     * Measures the root widget against the reference size and places it at origin 0,0 with the
     * measured width and height before re-laying it out; rootWidget must already be non-null.
     */
    public void reloadSize(ESize contentSize) {
        ERect scaleRect = rootWidget.measureRect(contentSize);

        rootWidget.setCurrentRect(new ERect(0, 0, scaleRect.width, scaleRect.height));
        rootWidget.reloadRect();
    }

    @Override
    public void onCreated() {
        if (!created) {
            Log.d(TAG, "page:create - " + this);
            // Scripts are loaded before the root widget is built and pushed into the sandbox as a
            // global.
            if (pageSandbox != null) {
                pageSandbox.loadScripts();
            }

            // root must already be attached to a parent ViewGroup here, because group is padded
            // below and again in onChange.
            this.group = (ViewGroup) root.getParent();
            if (rootWidget == null) {
                ViewModel rootModel = pageModel.getLayout();
                if (rootModel == null) {
                    rootModel = new ViewModel();
                }
                Map<String, String> metadata = pageModel.getMetadatas();
                String statusBarHidden = metadata.get("statusBarHidden");
                String statusBarStyle = metadata.get("statusBarStyle");
                String statusBarTransparent = metadata.get("statusBarTransparent");

                // Boolean.valueOf(String) is true only for "true" in any case, so a missing key
                // means the bar is not hidden.
                mCurrentStatusBarStatus.isHidden = Boolean.valueOf(statusBarHidden);

                if (statusBarStyle != null) {

                    // Any non-null value other than StatusBarStyleDefault maps to light content; a
                    // missing key leaves the model's existing style.
                    if ("StatusBarStyleDefault".equals(statusBarStyle)) {
                        mCurrentStatusBarStatus.style = "style.default";
                    } else {
                        mCurrentStatusBarStatus.style = "style.lightcontent";

                    }
                }

                // With a transparent or hidden bar the sandbox gets statusBarEnable and no padding
                // is added; otherwise the parent is padded by the bar height so content starts
                // below it, and isTransparent keeps its default.
                if (Boolean.valueOf(statusBarTransparent) || mCurrentStatusBarStatus.isHidden) {

                    pageSandbox.put("statusBarEnable", true);
                    mCurrentStatusBarStatus.isTransparent = Boolean.valueOf(statusBarTransparent);

                } else {
                    group.setPadding(0, DeviceServiceImpl.getstatusBarHeight(), 0, 0);

                }

                rootWidget = new ViewWidget<ViewModel>(rootModel, root, pageSandbox);
                // Scripts reach the root widget under the layout's itemId, or under "_root" when
                // the layout has none.
                if (rootModel.itemId != null) {
                    pageSandbox.pushGlobalObject(rootModel.itemId, rootWidget);

                } else {
                    pageSandbox.pushGlobalObject("_root", rootWidget);

                }

                // The window size depends on the hidden and transparent flags just set, so this
                // must come after the metadata is applied.
                contentSize = pageSandbox.getAppSandbox().scale
                        .getRefSize(DeviceService.deviceService.getAppWindowSize(mCurrentStatusBarStatus.isHidden, mCurrentStatusBarStatus.isTransparent));

                reloadSize(contentSize);

                rootWidget.createView();
            }
            // Registered as the status bar listener on every uncreated call, even when rootWidget
            // already existed.
            DeviceService.deviceService.setStatusBarModelListener(this);
            if (rootWidget != null) {
                if (pageSandbox != null) {

                    long start = System.currentTimeMillis();
                    // A script error in the onCreated hook is caught and dropped, so sizing and
                    // the created flag below still happen.
                    try {
                        pageSandbox.lifecycle.onCreated(context);
                    } catch (LuaErrorException e) {
                    }

                }

                // With the orientation unchanged the size is recomputed from the window; otherwise
                // the stored contentSize, for example one given through setContentSize, is used.
                if (orientation == root.getResources().getConfiguration().orientation) {
                    contentSize = pageSandbox.getAppSandbox().scale.getRefSize(DeviceService.deviceService.getAppWindowSize(mCurrentStatusBarStatus.isHidden, mCurrentStatusBarStatus.isTransparent));
                }
                reloadSize(contentSize);
                // Set only when a root widget exists, so later calls skip all setup and
                // setContentSize resizes at once from here on.
                created = true;
            }
        }
    }

    @Override
    public void onConfigurationChanged() {
        // On a real rotation the size is recomputed with the no-argument getAppWindowSize and the
        // new orientation stored; the root is resized in both cases.
        if (orientation != root.getResources().getConfiguration().orientation) {
            contentSize = pageSandbox.getAppSandbox().scale.getRefSize(DeviceService.deviceService.getAppWindowSize());
            orientation = root.getResources().getConfiguration().orientation;
        }
        reloadSize(contentSize);
    }

    public boolean isFront() {
        return front;
    }

    @Override
    public void onFront() {
        if (!front) {
            Log.d(TAG, "page:front - " + this);

            // Each time this page comes to the front its own status bar state is handed to the
            // device service.
            if (rootWidget != null) {
                // 是否显示状态条
                DeviceService.deviceService.setStatusBarModel(mCurrentStatusBarStatus, this);

                rootWidget.onFront();
            }

            super.onFront();

            // front is set only after super.onFront, and the guard above makes repeated calls
            // no-ops until onBackend clears it.
            front = true;
        }
    }

    @Override
    public void onBackend() {
        if (isFront()) {
            Log.d(TAG, "page:backend - " + this);

            if (rootWidget != null) {

                rootWidget.onBackend();
            }

            super.onBackend();

            front = false;
        }
    }

    @Override
    public void onDestroy() {
        // Widgets are torn down only for created pages, but super.onDestroy runs in every case.
        if (isCreated()) {
            Log.d(TAG, "page:destory - " + this);

            if (rootWidget != null) {

                rootWidget.onDestroy();
            }
        }

        super.onDestroy();
    }

    @Override
    public View getView() {
        return root;
    }

    @Override
    public String toString() {
        return "<" + Page.class.getName() + " model=" + pageModel + ">";
    }

    @Override
    public void onChange(StatusBarModel model) {
        // Each branch acts only when the top padding differs from its target: 0 for hidden or
        // transparent, the bar height for visible and opaque. Example: going from visible opaque
        // to transparent drops the padding from the bar height to 0 and recomputes contentSize
        // from the window.
        if (model.isHidden) {// 隐藏状态条
            if (group.getPaddingTop() != 0) {
                group.setPadding(0, 0, 0, 0);

                contentSize = pageSandbox.getAppSandbox().scale.getRefSize(DeviceService.deviceService.getAppWindowSize());
                reloadSize(contentSize);
            }

        } else {// 显示状态条
            if (!model.isTransparent) {// 非透明
                if (group.getPaddingTop() != DeviceServiceImpl.getstatusBarHeight()) {
                    group.setPadding(0, DeviceServiceImpl.getstatusBarHeight(), 0, 0);

                    contentSize = pageSandbox.getAppSandbox().scale.getRefSize(DeviceService.deviceService.getAppWindowSize());
                    reloadSize(contentSize);
                }

            } else {// 透明
                if (group.getPaddingTop() != 0) {
                    group.setPadding(0, 0, 0, 0);

                    contentSize = pageSandbox.getAppSandbox().scale.getRefSize(DeviceService.deviceService.getAppWindowSize());
                    reloadSize(contentSize);
                }
            }

        }
        // The stored flags are updated even when no padding change was needed; the style is not
        // copied.
        mCurrentStatusBarStatus.isHidden = model.isHidden;
        mCurrentStatusBarStatus.isTransparent = model.isTransparent;
    }
}
