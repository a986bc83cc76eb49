/*
 * Exposes a bridge object whose public methods a Lua state calls to reach native services. Most
 * methods forward straight to shared singleton services (base, dialog, network, app switching,
 * native activity, device, camera), wrapping raw Lua maps in an AppContext where the service
 * expects one. The LuaState given to setCurrentState is used only to read the Lua global named
 * sandbox, which decides whether unzip and download place files inside an app's data directory.
 * Modal presentation, photo capture and cropping find the topmost page sandbox of the current app.
 * They hand UI work to the UI thread or to activity-result callbacks and report back through the
 * Lua onsuccess and oncancel functions.
 */
package com.hp.eos.android.utils;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;

import com.hp.eos.android.activity.PageContainerActivity;
import com.hp.eos.android.context.RuntimeContext;
import com.hp.eos.android.context.model.ApplicationModelManager;
import com.hp.eos.android.context.model.PageModel;
import com.hp.eos.android.data.AppContext;
import com.hp.eos.android.data.LuaImage;
import com.hp.eos.android.delegate.UIThread;
import com.hp.eos.android.model.ViewModel;
import com.hp.eos.android.model.data.ModelData;
import com.hp.eos.android.model.data.ModelDataFactory;
import com.hp.eos.android.sandbox.AppSandbox;
import com.hp.eos.android.sandbox.DefaultSandbox;
import com.hp.eos.android.sandbox.GlobalSandbox;
import com.hp.eos.android.sandbox.PageSandbox;
import com.hp.eos.android.service.AppSwitchService;
import com.hp.eos.android.service.BaseService;
import com.hp.eos.android.service.CameraService;
import com.hp.eos.android.service.DeviceService;
import com.hp.eos.android.service.ESRegistry;
import com.hp.eos.android.service.HttpService;
import com.hp.eos.android.service.ImageCropService;
import com.hp.eos.android.service.NativeActivityService;
import com.hp.eos.android.service.NetworkService;
import com.hp.eos.android.service.appmanagement.AppManagementService;
import com.hp.eos.android.service.dialog.DialogService;
import com.hp.eos.android.widget.ViewWidget;
import com.hp.eos.luajava.LuaFunction;
import com.hp.eos.luajava.LuaState;
import com.hp.eos.luajava.LuaTableCompatibleState;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;

public class LuaHelper implements  LuaTableCompatibleState {
    private static final String       TAG                  = LuaHelper.class.getSimpleName();
    /**
     * Lua state assigned through setCurrentState and null until then; while it is null, getSandbox
     * yields null and unzip and download use the given path as a plain file path.
     */
    private              LuaState     state;

    /**
     * Each service field captures the singleton instance that exists when this helper is
     * constructed, so an existing helper does not see a later reassignment of a static instance.
     */
    private BaseService            baseService            = BaseService.baseService;
    private DialogService          dialogService          = DialogService.dialogService;
    private NetworkService         networkService         = NetworkService.networkService;
    private AppSwitchService       appSwitchService       = AppSwitchService.appSwitchService;
    private NativeActivityService  nativeActivityService  = NativeActivityService.nativeActivityService;
    private DeviceService          deviceService          = DeviceService.deviceService;
    private CameraService          cameraService          = CameraService.cameraService;
    /**
     * Request code passed to startActivityForResult for the crop intent and checked again in its
     * result callback, so results for other requests are ignored.
     */
    private int                    EDIT_PICTURE = 927;
    /**
     * Orientation saved when auto rotation is unlocked and used later to restore a fixed
     * orientation; 0 means nothing has been saved yet and matches neither portrait nor landscape.
     */
    public  int                    currentState = 0;



    @Override
    public void setCurrentState(LuaState state) {
        this.state = state;
    }

    protected void finalize() throws Throwable {
    	super.finalize();
	}
	
    public String dump(Object obj) {
        return baseService.dump(obj);
    }

    public boolean isNull(Object object) {
        return object == null;
    }

    /**
     * Each app and page navigation method wraps the raw Lua table in a fresh AppContext and
     * forwards it to the app switch service unchanged.
     */
    public void switchApp(Map<String, Object> context) {
        appSwitchService.switchApp(new AppContext(context));
    }

    public void popAndPushApp(Map<String, Object> context) {
        appSwitchService.popAndPushApp(new AppContext(context));
    }

    public void pushApp(Map<String, Object> context) {
        appSwitchService.pushApp(new AppContext(context));
    }

    public void switchPage(Map<String, Object> context) {
        appSwitchService.switchPage(new AppContext(context));
    }

    public void pushPage(Map<String, Object> context) {
        appSwitchService.pushPage(new AppContext(context));
    }

    public void popApp(Map<String, Object> context) {
        appSwitchService.popApp(new AppContext(context));
    }

    public void popPage(Map<String, Object> context) {
        appSwitchService.popPage(new AppContext(context));
    }

    /**
     * Takes the app of the last page model of the current app, looks up that app's sandbox and
     * returns its last page sandbox, which is treated as the topmost page.
     */
    public PageSandbox getTopPageSandbox() {
        PageModel currentPageModel = ApplicationModelManager.getInstance().currentApp().getPageModels().lastElement();
        List<PageSandbox> ps = GlobalSandbox.sandbox().getAppSandbox(currentPageModel.getAppModel().getId()).getPageSandboxs();
        // A null or empty page list yields null rather than an index error.
        return ps == null || ps.size() < 1 ? null : ps.get(ps.size() - 1);
    }


    /**
     * Presents a modal either from a model description under the key model, which is built into a
     * widget bound to a page sandbox, or from a ready widget under the key widget. The model entry
     * wins when both are present, and nothing happens when neither applies.
     */
    public void presentModal(Map<String, Object> context) {
        final DefaultSandbox sandbox = new AppContext(context).getSandbox();

        PageSandbox pageSandbox = null;
        // When the caller's sandbox is not a page sandbox, the topmost page of the current app is
        // used so the new widget still belongs to a page.
        if (!(sandbox instanceof PageSandbox)) {
            pageSandbox = getTopPageSandbox();
        } else {
            pageSandbox = (PageSandbox) sandbox;
        }

        if(context.get("model") instanceof Map) {
            final ModelData data = ModelDataFactory.parse((Map<String, ?>) context.get("model"));
            // Parsing and widget creation may each yield null, and then the request is dropped
            // without presenting anything.
            if(data != null) {
                ViewModel model_ = (ViewModel) WidgetFactory.createModel(data);
                if(model_ != null) {
                    final ViewWidget<ViewModel> widget = (ViewWidget) WidgetFactory
                        .createWidget(model_, pageSandbox);
                    widget.setHidden(false);

                    // The widget is built on the calling thread; only the presentation itself is
                    // posted to the UI thread.
                    RuntimeContext.runOnUiThread(new Runnable() {
                        public void run() {
                            nativeActivityService.presentModal(widget, true);
                        }
                    });
                }
            }
        } else if(context.get("widget") instanceof ViewWidget) {
            final ViewWidget<ViewModel> widget = (ViewWidget) context
                    .get("widget");
            widget.setHidden(false);

            RuntimeContext.runOnUiThread(new Runnable() {
                public void run() {
                    nativeActivityService.presentModal(widget, true);
                }
            });
        }
    }
    
    public void dismissModal() {
        RuntimeContext.runOnUiThread(new Runnable() {

            public void run() {
                nativeActivityService.dismissModal();
            }
        });
    }


    /**
     * Expects context to be a Map; its name entry goes through String.valueOf, so a missing name
     * becomes the text null, and the activity is pushed on behalf of the topmost page sandbox.
     */
    public void pushActivity(Object context) {
        AppContext appContext = new AppContext((Map) context);

        nativeActivityService.pushActivity(
                getTopPageSandbox(), String.valueOf(appContext.get("name")), appContext);
    }

    public void scanApps() {
        // The app management service is looked up in the registry under the key appmanagement on
        // each call; the cast fails if another type is registered there.
        AppManagementService appService = (AppManagementService) ESRegistry.getInstance().getService("appmanagement");
        appService.scan();
    }

    public void _COROUTINE_startBusy(String ycenter, String title) {
        dialogService.startBusy(ycenter, title);
    }

    public void _COROUTINE_stopBusy() {
        dialogService.stopBusy();
    }

    public void _COROUTINE_stopAllBusy() {
        dialogService.stopAllBusy();
    }

    public boolean asyncPost(String route, String value, String postId) {
        return networkService.asyncPost(route, value, postId);
    }
    
    public String curl(String method, Object headers, String url, String body) {
        return networkService.curl(method, headers, url, body);
    }
    
    public Object tojson(String str) {
        return baseService.tojson(str);
    }

    public String tostring(Object obj) {
        return baseService.tostring(obj);
    }

    public String urlencode(String str) {
        return networkService.urlencode(str);
    }

    public String urldecode(String str) {
        return networkService.urldecode(str);
    }

    public void registerPush() {
    }

    public boolean _COROUTINE_installApp(String urlString, String appId, String existVersion) {
        AppManagementService appService = (AppManagementService) ESRegistry.getInstance().getService("appmanagement");
        return appService._COROUTINE_installApp(urlString, appId, existVersion);
    }

    public void setProgress(float progress) {
        dialogService.setProgress(progress);
    }


    /**
     * Downloads the archive at url into the global temp root under a file named by the hex MD5 of
     * the url, and reuses that cached file on later calls unless restart deletes it first. Returns
     * the absolute target path on success, or null when path is null, no archive is obtained, or
     * unzipping throws IOException.
     */
    public String unzip(String url, String path, boolean restart) {
        String result = null;
        if (path != null) {
            // Example: the same url always maps to the same 32-character hex name, so repeated
            // calls without restart share one cached archive.
            File tempFile = new File(GlobalSandbox.sandbox().getTempRoot(), new String(Hex.encodeHex(DigestUtils.md5(url))));
            if (restart) {
                FileUtils.deleteQuietly(tempFile);
            }
            if (!tempFile.exists()) {
                // The file returned by the HTTP service replaces the cached name; null here, for
                // offline or empty url, skips unzipping.
                tempFile = download(url);
            }
            if (tempFile != null) {
                // Resolved from the Lua global on each call, so the target follows whichever app
                // sandbox the state currently holds.
                AppSandbox sandbox = OSUtils.getSandbox(state);
                if (sandbox != null) {
                    path = sandbox.getDataFile(path).getAbsolutePath();
                }

                try {
                    ZipUtil.unzip(tempFile, path);
                    Log.d(TAG, tempFile.getAbsolutePath() + "<<<==================unzip================>>>" + path);
                    result = path;
                } catch (IOException e) {
                    Log.w(TAG, "Unable to unzip the resource: " + tempFile.getAbsolutePath() + " to " + path, e);
                }
            }
        }

        return result;
    }

    /**
     * Resolves path inside the app's data directory when a sandbox global is set, or uses it as
     * given otherwise, and downloads with a progress monitor from the dialog service. Returns the
     * path exactly as passed in, not the resolved absolute one, or null for a null path or a
     * failed download.
     */
    public String download(String url, String path) {
        if (path == null) {
            return null;
        }

        File tempFile = null;
        AppSandbox sandbox = OSUtils.getSandbox(state);
        if (sandbox != null) {
            tempFile = sandbox.getDataFile(path);
        } else {
            tempFile = new File(path);
        }

        boolean succeed = HttpService.httpService.download(url, tempFile, dialogService.createProgressMonitor());
        if (!succeed) {
            path = null;
        }

        return path;
    }

    /**
     * Like download(url, path) but never resolves against a sandbox; the path is used directly as
     * the destination file.
     */
    public String downloadToAbsolutePath(String url, String path) {
        if (path == null) {
            return null;
        }

        File tempFile = new File(path);

        boolean succeed = HttpService.httpService.download(url, tempFile, dialogService.createProgressMonitor());
        if (!succeed) {
            path = null;
        }

        return path;
    }


    /**
     * Used by unzip: returns null without any network call when url is null or empty or the HTTP
     * service reports no connection; otherwise the service chooses the destination file.
     */
    private File download(String url) {
        if (StringUtils.isEmpty(url) || (!HttpService.httpService.isConnected())) {
            return null;
        }

        return HttpService.httpService.download(url, dialogService.createProgressMonitor());
    }

    public void reset(boolean withStorage) {
        GlobalSandbox.sandbox().reset(withStorage);
    }

    public void sendEmail(Object mailObject) {
        deviceService.sendEmail(mailObject);
    }

    public void phonecall(String num) {
        deviceService.phonecall(num);
    }

    public void phonesms(Object smsObject) {
        deviceService.phonesms(smsObject);
    }

    public Object load(String key, String scope) {
        return baseService.load(key, scope);
    }

    public void save(String key, Object value, String scope) {
        baseService.save(key, value, scope);
    }

    public void save(String key, Object value, String scope, Double timeout) {
        baseService.save(key, value, scope, timeout);
    }

    public String md5String(String content) {
        return baseService.md5String(content);
    }

    public String fileMd5(String filePath) {
        return baseService.fileMd5(filePath);
    }

    public boolean isWLAN() {
        return deviceService.isWLAN();
    }

    @UIThread
    public void navigateURL(String url) {
        toURL(url);
    }

    /**
     * Opens the url with an ACTION_VIEW intent started from the root activity, so the system picks
     * the app that handles it.
     */
    @UIThread
    public void toURL(String url) {
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        RuntimeContext.getRootActivity().startActivity(intent);
    }

    public void exit(int code) {
        RuntimeContext.stop();
    }

    /**
     * Takes a photo through the camera service, then crops it with an implementation loaded by
     * reflection: the class is found by name, its public static imageCropService field supplies
     * the instance, and its crop method gets the photo path, topmost page sandbox, original param
     * map and a callback. Any exception during lookup or invocation is printed and reported
     * through oncancel.
     */
    public void advancedTakePhoto(final Map<String,Object> param){
        final LuaFunction onsuccess = (LuaFunction) param.get("onsuccess");
        final LuaFunction oncancel  = (LuaFunction)param.get("oncancel");
        cameraService.takePhoto(getTopPageSandbox(),new CameraService.OnCapture() {
            @Override
            public void onSuccess(final String path) {
                // A null or missing photo file ends the flow without calling either Lua callback.
                if(path != null && new File(path).exists()) {
                    try {
                        Class<?> imageCropServiceClass = Class.forName("com.hp.marykay.lua.ImageCropServiceImpl");
                        Field imageCropService = imageCropServiceClass.getField("imageCropService");

                        // get(null) reads a static field; if the field is not static, the
                        // exception falls to the catch below and oncancel runs.
                        Object imageCropServiceImpl = imageCropService.get(null);

                        final Method method = imageCropServiceClass.getMethod("crop", String.class, PageSandbox.class, Map.class, ImageCropService.OnCrop.class);
                        method.invoke(imageCropServiceImpl, path, getTopPageSandbox(),
                                param, new ImageCropService.OnCrop() {
                                    @Override
                                    public void onSuccess(String bitmapDesc) {
                                        // An empty crop result is reported as a cancel; a
                                        // non-empty path whose file does not exist calls neither
                                        // callback.
                                        if(StringUtils.isNotEmpty(bitmapDesc)) {
                                            File file = new File(bitmapDesc);
                                            if(file.exists()) {
                                                LuaImage wrapper = LuaImage.initByPath(bitmapDesc);
                                                // The original photo is deleted only when it lies
                                                // under the global temp root, so photos stored
                                                // elsewhere are kept.
                                                if (path.startsWith(GlobalSandbox.sandbox().getTempRoot().getAbsolutePath())) {
                                                    FileUtils.deleteQuietly(new File(path));
                                                }
                                                onsuccess.executeWithoutReturnValue(wrapper);
                                            }
                                        }else {
                                            oncancel.executeWithoutReturnValue();
                                        }
                                    }
                                });
                    } catch (Exception e) {
                        e.printStackTrace();
                        oncancel.executeWithoutReturnValue();
                    }
                }
            }

            @Override
            public void oncancel() {
                oncancel.executeWithoutReturnValue();
            }
        });
    }

    public void takePhoto(Map<String,Object> param) {
        takeSystemPhoto(param);
    }

    /**
     * Reads options from the Lua table: allowsCrop must be Boolean true to crop, so the string
     * true does not count; onsuccess and oncancel are Lua functions; camera, when present, selects
     * the camera-service overload that takes a flag.
     */
    private void takeSystemPhoto(final Map<String,Object> param) {
        final boolean allowsEditing = Boolean.TRUE.equals(param.get("allowsCrop"));
        final LuaFunction onsuccess = (LuaFunction) param.get("onsuccess");
        final LuaFunction oncancel  = (LuaFunction)param.get("oncancel");
        final Object iscamera  = param.get("camera");
        CameraService.OnCapture ocp=new CameraService.OnCapture() {
            @Override
            public void onSuccess(final String path) {
                if(path != null && new File(path).exists()) {
                    try {
                        // Without cropping, the captured file is wrapped directly and handed to
                        // onsuccess.
                        if(!allowsEditing) {
                            File file = new File(path);
                            if(file.exists()) {
                                LuaImage wrapper = LuaImage.initByPath(path);
                                onsuccess.executeWithoutReturnValue(wrapper);
                            }
                        }else{
                            // Uses the system crop intent with return-data set, so the cropped
                            // image comes back as a Bitmap extra rather than as a file.
                            Intent intent = new Intent("com.android.camera.action.CROP");
                            intent.setDataAndType(Uri.fromFile(new File(path)), "image/*");
                            intent.putExtra("crop", "true");
                            intent.putExtra("return-data", true);
                            RuntimeContext.getRootActivity().startActivityForResult(intent,EDIT_PICTURE, new PageContainerActivity.PageActivityIntentCallback() {
                                @Override
                                public void onResult(int requestCode, int resultCode, Intent data) {
                                    // Only an OK result for EDIT_PICTURE is handled; any other
                                    // result calls no Lua callback.
                                    if(resultCode==Activity.RESULT_OK&&requestCode == EDIT_PICTURE){
                                        // The returned bitmap is written as JPEG at quality 100 to
                                        // a file in the temp root named by the current millisecond
                                        // time, and that file is what onsuccess receives.
                                        String tempFile = GlobalSandbox.sandbox().getTempRoot().getAbsolutePath() + File.separator + System.currentTimeMillis() + ".jpg";
                                        Bitmap bitmap = (Bitmap)data.getParcelableExtra("data");
                                        try {
                                            FileOutputStream out = new FileOutputStream(tempFile);
                                            try {
                                                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                                            } finally {
                                                // Closing in finally releases the stream even when
                                                // compress throws.
                                                out.close();
                                            }
                                            LuaImage wrapper = LuaImage.initByPath(tempFile);
                                            onsuccess.executeWithoutReturnValue(wrapper);
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }

                                    }
                                }
                            });


                        }

                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }
            @Override
            public void oncancel() {
                oncancel.executeWithoutReturnValue();
            }
        };

        if(iscamera!=null){
            // camera is parsed from its string form, so Boolean true and the string true in any
            // case both give true, and any other value gives false.
            boolean camera=Boolean.parseBoolean(""+iscamera);
            cameraService.takePhoto(getTopPageSandbox(),ocp,camera);
        }else{
            cameraService.takePhoto(getTopPageSandbox(),ocp);
        }

    }

    /**
     * Passing 1 saves the current configuration orientation and lets the sensor rotate the screen;
     * any other value locks back to the saved orientation. Example: unlocking while in portrait
     * stores ORIENTATION_PORTRAIT, so a later call with 0 requests SCREEN_ORIENTATION_PORTRAIT;
     * before any unlock currentState is 0 and such a call changes nothing.
     */
    public void setScreenAutoRotation(float Lockorientation) {
        if(Lockorientation==1){
            currentState = RuntimeContext.getRootActivity().getResources().getConfiguration().orientation;
            RuntimeContext.getRootActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }else if(currentState==Configuration.ORIENTATION_PORTRAIT) {
            RuntimeContext.getRootActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }else if(currentState==Configuration.ORIENTATION_LANDSCAPE){
            RuntimeContext.getRootActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }
}
