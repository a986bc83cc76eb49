/*
 * Hosts the app on the EOS page-container framework. Before start-up it swaps in the app's own
 * busy and progress dialog classes, records the installed version so that a launcher shortcut is
 * added after an install or upgrade, and paints a scaled splash image behind the window. It also
 * registers the app's widgets, native activities and named services. The start-up hooks
 * onInitialize, beforeInstallBuiltInApps, afterInstallBuiltInApps and onSystemStart post their
 * work to the UI thread and share one lazily created waiting dialog. The init, perform, done and
 * cancel callbacks drive that dialog's percent bar. onSystemStart dismisses the dialog, refreshes
 * the release-note file and clears the splash after a delay.
 */
package com.hp.marykay;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.hp.eos.android.activity.PageContainerActivity;
import com.hp.eos.android.adapter.ESize;
import com.hp.eos.android.conf.SystemConfig;
import com.hp.eos.android.context.RuntimeContext;
import com.hp.eos.android.data.EOSMap;
import com.hp.eos.android.exception.InitializeException;
import com.hp.eos.android.sandbox.GlobalSandbox;
import com.hp.eos.android.sandbox.meta.ScreenScale;
import com.hp.eos.android.service.DeviceService;
import com.hp.eos.android.service.ESRegistry;
import com.hp.eos.android.service.NativeActivityService;
import com.hp.eos.android.service.dialog.DialogFactory;
import com.hp.eos.android.service.dialog.DialogService;
import com.hp.eos.android.utils.BitmapUtils;
import com.hp.eos.android.utils.WidgetFactory;
import com.hp.marykay.beautycontest.service.BeautyContestServiceImpl;
import com.hp.marykay.channel.view.AdvertisementModel;
import com.hp.marykay.channel.view.AdvertisementWidget;
import com.hp.marykay.channel.view.ManagementModel;
import com.hp.marykay.channel.view.ManagementWidget;
import com.hp.marykay.channel.view.ScoreViewModel;
import com.hp.marykay.channel.view.ScoreViewWidget;
import com.hp.marykay.channel.view.VideoListModel;
import com.hp.marykay.channel.view.VideoListWidget;
import com.hp.marykay.channel.widget.VideoPlayerActivity;
import com.hp.marykay.contact.ContactModel;
import com.hp.marykay.contact.ContactWidget;
import com.hp.marykay.dialog.MarykayBusyDialog;
import com.hp.marykay.dialog.MarykayProgressDialog;
import com.hp.marykay.mycustomer.model.CalendarAllModel;
import com.hp.marykay.mycustomer.model.CalendarModel;
import com.hp.marykay.mycustomer.model.CircleImageModel;
import com.hp.marykay.mycustomer.model.ColumnarModel;
import com.hp.marykay.mycustomer.model.MoveUpModel;
import com.hp.marykay.mycustomer.model.TableModel;
import com.hp.marykay.mycustomer.service.GenericDownloadServiceImpl;
import com.hp.marykay.mycustomer.view.GestureModel;
import com.hp.marykay.mycustomer.view.GestureView;
import com.hp.marykay.mycustomer.widget.CalendarAllWidget;
import com.hp.marykay.mycustomer.widget.CalendarDateWidget;
import com.hp.marykay.mycustomer.widget.CircleImageWidget;
import com.hp.marykay.mycustomer.widget.ColumnarWidget;
import com.hp.marykay.mycustomer.widget.MoveUpWidget;
import com.hp.marykay.mycustomer.widget.TableWidget;
import com.hp.marykay.omniture.OmnitureService_c;
import com.hp.marykay.plugin.PluginManageM;
import com.hp.marykay.plugin.PluginManageWidget;
import com.hp.marykay.scenecamera.SceneCameraModel;
import com.hp.marykay.scenecamera.SceneCameraWidget;
import com.hp.marykay.seminarcontest.view.ProgressBarModel;
import com.hp.marykay.seminarcontest.view.ProgressBarSmallModel;
import com.hp.marykay.seminarcontest.view.ProgressBarSmallWidget;
import com.hp.marykay.seminarcontest.view.ProgressBarWidget;
import com.hp.marykay.service.Ipay88Service;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class MaryKayActivity extends PageContainerActivity {

    /**
     * 提示进度设计
     */
    private class WaitingDialog extends MarykayProgressDialog{
        /**
         * Alias of the base dialog's bar, taken after the layout is inflated; the progress
         * callbacks at the end of the activity read and set it directly.
         */
        private ProgressBar percentBar;

        /**
         * Builds the dialog with the given theme and the default progress layout, then keeps a
         * handle to the bar so callers need not reach into the base class.
         */
        public WaitingDialog(Context context, int theme, int layout) {
            super(context, theme);
            initLayout(R.layout.default_progress_dialog);
            this.percentBar = this.bar;
        }

        public void setMessage(String msg){
            // Intentionally empty: this dialog does not display the message text.
        }
    }

    private static final String TAG = MaryKayActivity.class.getSimpleName();
    /**
     * Splash bitmap decoded in setBackground, kept so onSystemStart can recycle it once the window
     * background no longer uses it.
     */
    Bitmap bitmap;

    @Override
    public String boot() {
        return "Bootstrap";
    }

    /**
     * Every PackageManager lookup in this class goes through here, so the fixed fallback name is
     * used whenever getPackageName returns null.
     */
    private String getBuildPackageName() {
    	String packageName = getPackageName();
    	if (packageName == null || packageName == "") {
    		packageName = "com.hp.marykay";
    	}
    	Log.i(TAG, "package name: " + packageName);
        return packageName;
    }
    
    @SuppressLint("NewApi")
    @TargetApi(11)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Both dialog classes are replaced before super.onCreate, so the framework creates the
        // app's own busy and progress dialogs. The shortcut check in bootInit also runs before the
        // container starts.
        DialogFactory.BUSY_DIALOG = MarykayBusyDialog.class;
        DialogFactory.PROGRESS_DIALOG = MarykayProgressDialog.class;
        bootInit();
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Compares the stored "lastVersion" with the installed versionName and adds a shortcut on
     * first run (no stored value) or when they differ. The current value is always written back.
     * For example, stored "1.0" and installed "1.1" adds a shortcut and saves "1.1", and the next
     * launch sees equal values and adds none. If the lookup fails, null is stored, which
     * SharedPreferences treats as removing the key, so the next launch adds the shortcut again.
     */
    public void bootInit(){
        String currentVersionString = null;
        try {
            currentVersionString = this.getPackageManager().getPackageInfo(getBuildPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sp.edit();
        String lastVersion = sp.getString("lastVersion", null);
        if(lastVersion == null){
            addShortcut();
        }
        else if(!lastVersion.equals(currentVersionString)){
            addShortcut();
        }
        editor.putString("lastVersion",currentVersionString);
        // commit writes synchronously, so the saved version is on disk before the container
        // starts.
        editor.commit();
    }


    /**
     * Sends the launcher's install-shortcut broadcast carrying the app name, the icon resource and
     * a launch intent; whether a shortcut actually appears is up to the launcher receiving it.
     */
    private void addShortcut(){
        // 启动的Intent
        Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME,
                getString(R.string.app_name));// 快捷方式名称

        Intent.ShortcutIconResource icon = Intent.ShortcutIconResource.fromContext(getApplicationContext(),
                R.drawable.icon);// 快捷方式图标ShortcutIconResource
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);

        shortcut.putExtra("duplicate", false);// 不允许重复创建快捷方式

        // 所点击的快捷方式被执行的操作
        Intent intent = new Intent(Intent.ACTION_MAIN);

        // The launch intent names this activity class with MAIN and LAUNCHER, so tapping the
        // shortcut starts the app like its icon would, resetting the task if needed.
        intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        intent.addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setClass(this, this.getClass());

        shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
        sendBroadcast(shortcut);
    }

    @Override
    protected void setBackground(RelativeLayout root) {
        // The background goes on the window's decor view, so the splash sits behind all container
        // content.
        final ViewGroup container = (ViewGroup) this.getWindow().getDecorView();
        try {
            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.splash);
            int w = (int) DeviceService.deviceService.getAppWindowSize().width;
            // Width scale against a 320-wide reference. A 720 px window gives 2.25, and the same
            // factor is passed for all three arguments of createScale.
            float scale_value = w / 320f;
            ScreenScale m_scale = ScreenScale.createScale(scale_value, scale_value, scale_value);
            ESize contentSize = m_scale.getRefSize(DeviceService.deviceService.getAppWindowSize());
            Drawable imageDrawable = BitmapUtils.scaleImage(bitmap, null, "fitWidth", (int)contentSize.width, (int)contentSize.height, m_scale);
            container.setBackgroundDrawable(imageDrawable);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels a still-visible waiting dialog on destroy so its window is not left attached to
        // the finished activity.
        if (waitingDialog != null && waitingDialog.isShowing()) {
            waitingDialog.cancel();
        }
    }

    private WaitingDialog waitingDialog;

    /**
     * Creates and shows the dialog on first use only and returns the same instance after that.
     * After onSystemStart dismisses it, later progress callbacks update a dialog that is no longer
     * shown. Must be called on the UI thread, which is why every caller posts through
     * runOnUiThread.
     */
    protected WaitingDialog getWaitingDialog() {
        if (waitingDialog == null) {
            Resources resources = getResources();

            int theme = DialogFactory.getTheme(resources, DialogFactory.DIALOG_THEME);
            int layout = DialogFactory.getLayout(resources, DialogFactory.BUSY_DIALOG_LAYOUT);
            waitingDialog = new WaitingDialog(this, theme, layout);
            waitingDialog.show();
        }
        return waitingDialog;
    }

    @Override
    public void onInitialize() throws InitializeException {
        // Dialogs must be touched on the UI thread, so the busy dialog is posted there.
        // super.onInitialize runs at once and does not wait for the post.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DialogService.dialogService.startBusy("","");
            }
        });
        super.onInitialize();
    }

    @Override
    public void beforeInstallBuiltInApps() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DialogService.dialogService.startBusy("", "");
                // Calling getWaitingDialog here creates and shows the waiting dialog; the
                // setMessage call itself changes nothing.
                getWaitingDialog().setMessage(RuntimeContext.getContext().getString(R.string.dialog_waiting));
            }
        });
    }

    @Override
    public void afterInstallBuiltInApps() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getWaitingDialog().setMessage(RuntimeContext.getContext().getString(R.string.dialog_initialize));
            }
        });
    }

    @Override
    protected void initialEnvironment(GlobalSandbox sandbox) throws InitializeException {

        // Publishes the app version into the sandbox's "$deviceInfo" map under "app.version", or
        // "UNKNOWN" if the package cannot be found; flag 1 is GET_ACTIVITIES.
        EOSMap deviceInfo = sandbox.getMap("$deviceInfo");

        try {
            deviceInfo.put_value("app.version", this.getPackageManager().getPackageInfo(getBuildPackageName(), 1).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, "Unable to find the package name for this activity.", e);
            deviceInfo.put_value("app.version", "UNKNOWN");
        }
    }

    @Override
    protected void registerWidgets() throws InitializeException {
        // Each call binds a tag name to a model and widget class pair in the widget factory.
        WidgetFactory.register("contestprogress", ProgressBarModel.class,ProgressBarWidget.class);
        WidgetFactory.register("contestprogresssmall", ProgressBarSmallModel.class, ProgressBarSmallWidget.class);
        WidgetFactory.register("scoreview", ScoreViewModel.class, ScoreViewWidget.class);
        WidgetFactory.register("advertisement", AdvertisementModel.class, AdvertisementWidget.class);
        WidgetFactory.register("videolist", VideoListModel.class, VideoListWidget.class);
        WidgetFactory.register("channel.management", ManagementModel.class, ManagementWidget.class);
        // Native activities are registered in a separate registry, so "circleimage" names both the
        // PhotoActivity screen and a widget without clashing.
        NativeActivityService.nativeActivityService.regist("mediaplayer", VideoPlayerActivity.class);
        NativeActivityService.nativeActivityService.regist("circleimage", PhotoActivity.class);
        WidgetFactory.register("bundlemanager", PluginManageM.class, PluginManageWidget.class);
        WidgetFactory.register("contact",ContactModel.class,ContactWidget.class);
        WidgetFactory.register("moveup",MoveUpModel.class,MoveUpWidget.class);
        WidgetFactory.register("circleimage", CircleImageModel.class, CircleImageWidget.class);
        WidgetFactory.register("chartview", ColumnarModel.class, ColumnarWidget.class);
        WidgetFactory.register("linedatepicker", CalendarModel.class,CalendarDateWidget.class);
        WidgetFactory.register("linetimepicker", CalendarAllModel.class,CalendarAllWidget.class);
        WidgetFactory.register("gestureView", GestureModel.class, GestureView.class);
        WidgetFactory.register("gridtable", TableModel.class, TableWidget.class);
        WidgetFactory.register("scenecamera", SceneCameraModel.class, SceneCameraWidget.class);
    }

    @Override
    protected void registerGlobalServices(GlobalSandbox sandbox) throws InitializeException {
        SystemConfig config = SystemConfig.CURRENT;

        // Services are registered by name. omniture and beautycontest receive the Application,
        // ipay88 receives this activity, and genericdownload receives no context.
        ESRegistry.getInstance().registerService("omniture", OmnitureService_c.class, getApplication());
        ESRegistry.getInstance().registerService("beautycontest", BeautyContestServiceImpl.class, getApplication());
        ESRegistry.getInstance().registerService("ipay88", Ipay88Service.class, this);
        ESRegistry.getInstance().registerService("genericdownload", GenericDownloadServiceImpl.class);
    }


    @Override
    public void onSystemStart(){
        // The base start-up runs first; the release-note and splash work is then posted to the UI
        // thread.
        super.onSystemStart();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String currentAppVersion = null, appVersion = null;

                try {
                    PackageManager pm = MaryKayActivity.this.getPackageManager();
                    String buildPackage = getBuildPackageName();
                    PackageInfo pi = pm.getPackageInfo(buildPackage, PackageManager.GET_ACTIVITIES);
                    currentAppVersion = pi.versionName;

                    Log.i(TAG, pi.toString());

                } catch (PackageManager.NameNotFoundException e) {
                    Log.w(TAG, "Unable to find the package name for this activity.", e);
                }

                // The version last seen at start-up, kept in the system database under the
                // "$global" scope.
                appVersion = RuntimeContext.getSystemDatabase().loadString("appVersion", "$global");


                File releaseNote = new File(GlobalSandbox.sandbox().getTempRoot(), "releasenote.json");

                // The release note is recopied when the file is missing or the version changed.
                // "release_note" is set only on a version change, while "release_page" is always
                // set. For example, stored "1.0" and installed "1.1" sets both keys and copies the
                // file; the same version with the file deleted only copies it. A failed package
                // lookup leaves currentAppVersion null, so the version check is skipped.
                boolean reRelease = false;
                if ( !releaseNote.exists() ) {
                    reRelease = true;
                }

                if ( currentAppVersion != null && !currentAppVersion.equals(appVersion) ) {
                    reRelease = true;
                    GlobalSandbox.sandbox().put_value("release_note", releaseNote.getAbsolutePath());
                    RuntimeContext.getSystemDatabase().save("appVersion", currentAppVersion, "$global");
                }

                GlobalSandbox.sandbox().put_value("release_page", releaseNote.getAbsolutePath());

                if ( reRelease ) {

                    InputStream inputStream = null;
                    try {
                        inputStream = MaryKayActivity.this.getAssets().open("releasenote.json", AssetManager.ACCESS_BUFFER);
                        // Copies the bundled asset into the sandbox temp root. On an I/O error the
                        // partial file is deleted so the next start sees it as missing and tries
                        // again.
                        FileUtils.copyInputStreamToFile(inputStream, releaseNote);
                    } catch (IOException e) {
                        Log.w(TAG, "Unable to copy releasenote.json.", e);
                        FileUtils.deleteQuietly(releaseNote);
                    } finally {
                        IOUtils.closeQuietly(inputStream);
                    }
                }

                // Start-up is finished, so the shared waiting dialog is dismissed here.
                getWaitingDialog().dismiss();

                final ViewGroup container = (ViewGroup) MaryKayActivity.this.getWindow().getDecorView();

                // After 5000 ms the splash background is removed and only then recycled, so the
                // view never draws a recycled bitmap. The isRecycled check keeps a second recycle
                // from happening.
                container.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        container.setBackgroundDrawable(null);
                        if (bitmap != null && !bitmap.isRecycled()){
                            bitmap.recycle();
                        }

                    }
                },5000);
            }
        });
    }

    @Override
    public void init(final long maxValue) {
        // Starts the bar at zero.
        init(maxValue, 0);
    }

    @Override
    public void init(final long maxValue, final long initValue) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WaitingDialog dialog = getWaitingDialog();
                dialog.percentBar.setVisibility(View.VISIBLE);
                // The long values are cast to int, so values above Integer.MAX_VALUE wrap around.
                dialog.percentBar.setMax((int) maxValue);
                dialog.percentBar.setProgress((int) initValue);
            }
        });
    }

    @Override
    public long perform(final long step) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WaitingDialog dialog = getWaitingDialog();
                // Adds the step to the current progress on the UI thread; ProgressBar clamps the
                // result to max. For example, max 10, progress 8 and step 5 gives 10. The return
                // value is 0 no matter the step.
                dialog.percentBar.setProgress(dialog.percentBar.getProgress() + (int) step);
            }
        });

        return 0;
    }

    @Override
    public void done() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WaitingDialog dialog = getWaitingDialog();
                // Fills the bar to its max and then hides it.
                dialog.percentBar.setProgress(dialog.percentBar.getMax());
                dialog.percentBar.setVisibility(View.INVISIBLE);
            }
        });
    }

    @Override
    public void cancel() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WaitingDialog dialog = getWaitingDialog();
                // Hides the bar and resets it to zero so a later init starts clean.
                dialog.percentBar.setVisibility(View.INVISIBLE);
                dialog.percentBar.setProgress(0);
            }
        });
    }
}
