/*
 * Bridges device features to the script runtime: it starts call, SMS and email activities through
 * RuntimeContext, measures screen and content areas, lists writable storage mounts, and drives the
 * root activity's status bar. The status bar setters first write their field into the shared
 * mCurrentStatusbarModel and then change the window, so the model holds the last requested state.
 * getAppWindowSize(), the getters and resumeStatusBarModel() read that model back.
 * setStatusBarBackgroundTransparent and setStatusbarHidden notify statusBarChangeListener once
 * they have applied the change. setStatusBarModel installs the listener and replays all four
 * setters. The storage helpers are static and merge Environment's primary directory with mount
 * points parsed from the output of the "mount" command.
 */
package com.hp.eos.android.service;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;

import com.hp.eos.android.adapter.ESize;
import com.hp.eos.android.context.RuntimeContext;
import com.hp.eos.android.model.StatusBarModel;
import com.hp.eos.android.utils.JSONUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * DeviceService 的实现类
 * 
 */
public class DeviceServiceImpl implements DeviceService {

    public boolean hasNavigationbar;

    /*
     * 当前状态栏参数改变监听器
     */
    public OnStatusBarChangeListener statusBarChangeListener;

    /*
     * 当前状态栏参数模型
     */
    public StatusBarModel mCurrentStatusbarModel = new StatusBarModel();

    /**
     * ACTION_CALL places the call directly instead of opening the dialer, so on Android the app
     * needs call permission. The number is appended to "tel:" without validation or encoding.
     */
    @Override
    public void phonecall(String number) {
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number));
        RuntimeContext.startActivity(intent);
    }

    /**
     * Accepts either a Map or a JSON string, both read through the keys "message" and "numbers".
     * Nothing is sent when either key is missing or when sms is of any other type. numbers can be
     * any object, and its toString() text goes into the smsto: URI as is, so "13800000000" yields
     * "smsto:13800000000".
     */
    @SuppressWarnings("unchecked")
    @Override
    public void phonesms(Object sms) {
        if (sms instanceof Map) {
            String content = (String) ((Map) sms).get("message");
            Object numbers = ((Map) sms).get("numbers");
            if (content != null && numbers != null) {
                Intent sendIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + numbers.toString()));
                sendIntent.putExtra("sms_body", content);
                RuntimeContext.startActivity(sendIntent);
            }
        } else if (sms instanceof String) {
            // The JSON text is turned into a map by JSONUtil and then handled exactly like the Map
            // branch above.
            Map<String, Object> smsMap = JSONUtil.toHashMap((String) sms);
            String content = (String) smsMap.get("message");
            Object numbers = smsMap.get("numbers");
            if (content != null && numbers != null) {
                Intent sendIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + numbers.toString()));
                sendIntent.putExtra("sms_body", content);
                RuntimeContext.startActivity(sendIntent);
            }
        }

    }

    @Override
    public boolean isWLAN() {
        // Delegates to the shared HttpService instance declared on that interface.
        return HttpService.httpService.isWifi();
    }

    /**
     * The physical diagonal comes from pixels divided by dpi on each axis. For example, 1080x1920
     * at 480 dpi gives 2.25 and 4.0 inches, and sqrt(5.0625 + 16) is about 4.59 inches. The dpi
     * values are floats, so these divisions are not truncated.
     */
    @Override
    public ESize getAppWindowSize() {
        Resources resources = RuntimeContext.getContext().getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();

        double x = Math.pow(metrics.widthPixels / metrics.xdpi, 2);

        double y = Math.pow(metrics.heightPixels / metrics.ydpi, 2);

        double screenInches = Math.sqrt(x + y);// 屏幕尺寸;

        ESize displayMetrics = new ESize(metrics.widthPixels, metrics.heightPixels);
        boolean Orientation = resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        // Only a landscape screen whose diagonal exceeds 6 inches keeps the full pixel height.
        // Every other case subtracts the status bar height, unless the current model marks the bar
        // as hidden or transparent. If getstatusBarHeight() fails it returns 0, and the full
        // height is then reported as well.
        if (screenInches > 6.0 && Orientation) {
            // 横屏大屏设备不扣除状态栏高度
        } else {

            int statusBarHeight = 0;
            if (!mCurrentStatusbarModel.isHidden && !mCurrentStatusbarModel.isTransparent) {
                statusBarHeight = getstatusBarHeight();
            }
            displayMetrics = new ESize(displayMetrics.width, displayMetrics.height - statusBarHeight);
        }

        return displayMetrics;
    }
    
    /**
     * Performs the same computation as getAppWindowSize(), but takes the hidden and transparent
     * decision from the arguments instead of mCurrentStatusbarModel. This lets a caller measure
     * for a status bar state that has not been applied yet.
     */
    @Override
    public ESize getAppWindowSize(boolean isHidden, boolean isTransparent) {
        Resources resources = RuntimeContext.getContext().getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();

        double x = Math.pow(metrics.widthPixels / metrics.xdpi, 2);

        double y = Math.pow(metrics.heightPixels / metrics.ydpi, 2);

        double screenInches = Math.sqrt(x + y);// 屏幕尺寸;

        ESize displayMetrics = new ESize(metrics.widthPixels, metrics.heightPixels);
        boolean Orientation = resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        if (screenInches > 6.0 && Orientation) {
            // 横屏大屏设备不扣除状态栏高度
        } else {

            int statusBarHeight = 0;
            if (!isHidden && !isTransparent) {
                statusBarHeight = getstatusBarHeight();
            }
            displayMetrics = new ESize(displayMetrics.width, displayMetrics.height - statusBarHeight);
        }

        return displayMetrics;
    }
    

    /**
     * Looks up the platform-internal dimen id status_bar_height by reflection and resolves it to
     * pixels through the root activity's resources. Any exception, including a missing class or
     * field or a missing root activity, is swallowed and leaves the result at 0. Callers therefore
     * cannot tell a failure apart from a zero-height bar.
     */
    public static int getstatusBarHeight() {
        int statusBarHeight = 0;
        try {
            Class<?> c = Class.forName("com.android.internal.R$dimen");
            Object obj = c.newInstance();
            Field field = c.getField("status_bar_height");
            int x = Integer.parseInt(field.get(obj).toString());
            statusBarHeight = RuntimeContext.getRootActivity().getResources().getDimensionPixelSize(x);
        } catch (Exception e) {

        }
        return statusBarHeight;
    }

    @SuppressLint("NewApi")
    public static boolean checkDeviceHasNavigationBar(Context activity) {
        boolean hasMenuKey;
        // 通过判断设备是否有返回键、菜单键(不是虚拟键,是手机屏幕外的按键)来确定是否有navigation bar
        hasMenuKey = ViewConfiguration.get(activity).hasPermanentMenuKey();
        boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
        return !hasMenuKey && !hasBackKey;
    }

    /**
     * Returns the raw DisplayMetrics size with no status bar deduction, unlike the two
     * getAppWindowSize variants.
     */
    @Override
    public ESize getPhoneWindowSize() {
        DisplayMetrics metrics = RuntimeContext.getContext().getResources().getDisplayMetrics();
        return new ESize(metrics.widthPixels, metrics.heightPixels);
    }

    /**
     * 获取标签栏大小
     * 
     * @return
     */
    @Override
    public ESize getTabSize() {
        // The tab bar is given the app window's width and one ninth of its height. For example, a
        // 1848-pixel-high window yields about 205. getAppWindowSize() builds a new ESize on every
        // call, so changing its height here does not affect other callers.
        ESize windowSize = getAppWindowSize();
        windowSize.height = windowSize.height / 9;
        return windowSize;
    }

    /**
     * 获取内容页大小
     * 
     * @return
     */
    @Override
    public ESize getViewSize() {
        // The content height is the app window height minus the tab height, so together the two
        // fill the app window. For example, 1848 minus about 205 leaves about 1643. The window
        // size is computed twice, once here and once inside getTabSize(), and each time from the
        // current metrics and model.
        ESize windowSize = getAppWindowSize();
        windowSize.height = windowSize.height - getTabSize().height;
        return windowSize;
    }

    /**
     * 发送邮件
     * 
     * @param eml
     */
    @SuppressWarnings("unchecked")
    @Override
    public void sendEmail(Object eml) {
        // Reads the optional keys address, subject, content, cc and bcc. Each address key holds a
        // single string, which is wrapped in a one-element array as the mail extras expect. Input
        // that is not a Map returns without doing anything.
        if (eml instanceof Map) {
            String recipient = ((String) ((Map<String, Object>) eml).get("address"));// 收件人
            String subject = ((String) ((Map<String, Object>) eml).get("subject"));// 主题
            String content = ((String) ((Map<String, Object>) eml).get("content"));// 内容
            String kind = ((String) ((Map<String, Object>) eml).get("cc"));// 抄送
            String bcc = ((String) ((Map<String, Object>) eml).get("bcc"));// 密送

            Intent email = new Intent(android.content.Intent.ACTION_SEND);
            email.setType("plain/text");// 设置邮件格式
            if (recipient != null) {
                String[] emailReciver = { recipient };
                email.putExtra(android.content.Intent.EXTRA_EMAIL, emailReciver);// 设置邮件地址
            }
            if (subject != null) {
                // The subject is always sent with the fixed text 关于 placed before it.
                email.putExtra(android.content.Intent.EXTRA_SUBJECT, "关于" + subject);// 设置邮件主题
            }
            if (content != null) {
                email.putExtra(android.content.Intent.EXTRA_TEXT, content);// 设置邮件内容
            }
            if (kind != null) {
                String[] emailKing = { kind };
                email.putExtra(android.content.Intent.EXTRA_CC, emailKing);
            }
            if (bcc != null) {
                String[] emailBcc = { bcc };
                email.putExtra(android.content.Intent.EXTRA_BCC, emailBcc);
            }
            // The send intent is wrapped in a chooser, so the user picks the mail app.
            RuntimeContext.startActivity(Intent.createChooser(email, ""));
        } else {
            return;
        }

    }

    /**
     * 获取存储信息
     * 
     * @return
     */
    public static List getDiskInfos() {
        List list = new ArrayList();
        ArrayList<String> deviceMountList = getExtSDCardPaths();
        for (String s : deviceMountList) {
            File file = new File(s);
            if (file.isDirectory() && file.canWrite()) {
                Map map = getFileInfo(file);
                list.add(map);
            }
        }
        return list;
    }

    /**
     * 获取存储信息
     * 
     * @return
     */
    public static Map getFileInfo(File path) {
        // Multiplies StatFs block counts by block size to get byte totals. From API 18 the
        // long-returning methods are used, because the older int variants can overflow on large
        // volumes. For example, 2,621,440 free blocks of 4096 bytes give 10,737,418,240 bytes,
        // which is 10240 MB. freeSpace and totalSpace are stored in bytes, and deviceName holds
        // the absolute path.
        Map disk = new HashMap();
        StatFs fs = new StatFs(path.getPath());
        long count = 0;
        if (Build.VERSION.SDK_INT >= 18) {
            count = fs.getAvailableBlocksLong();
        } else {
            count = fs.getAvailableBlocks();
        }

        long total = 0;
        if (Build.VERSION.SDK_INT >= 18) {
            total = fs.getBlockCountLong();
        } else {
            total = fs.getBlockCount();
        }

        long size = 0;

        if (Build.VERSION.SDK_INT >= 18) {
            size = fs.getBlockSizeLong();
        } else {
            size = fs.getBlockSize();
        }

        long freeSize = size * count;
        long totalSize = size * total;
        String freeStr = Long.toString(freeSize / 1024 / 1024) + "MB" + "/" + Long.toString(totalSize / 1024 / 1024)
                + "MB"; // 可用/总计
        disk.put("freeSpace", freeSize);
        disk.put("totalSpace", totalSize);
        disk.put("deviceName", path.getAbsolutePath());
        disk.put("format", "");
        return disk;
    }

    /**
     * 获取外部存储地址
     * 
     * @return
     */
    public static ArrayList<String> getExtSDCardPaths() {
        // The primary external storage directory is listed first, and only when its state is
        // MEDIA_MOUNTED and it is a writable directory.
        ArrayList<String> pathList = new ArrayList<String>();
        String sdcardstate = Environment.getExternalStorageState();
        File file = Environment.getExternalStorageDirectory();
        if (sdcardstate.equals(Environment.MEDIA_MOUNTED) && file.exists() && file.isDirectory() && file.canWrite()) {
            pathList.add(file.getAbsolutePath());
        }

        Process proc = null;
        try {
            Runtime runtime = Runtime.getRuntime();
            // Runs the shell "mount" command and scans its output line by line. On an IOException
            // the error is logged and the paths collected so far are returned. The process is
            // destroyed in the finally block on both the normal and the failure path.
            proc = runtime.exec("mount");
            InputStream is = proc.getInputStream();
            InputStreamReader isr = new InputStreamReader(is);
            String line;
            BufferedReader br = new BufferedReader(isr);
            while ((line = br.readLine()) != null) {
                // A line is kept only when it mentions fat, fuse or storage and none of the
                // excluded words below. These are plain substring matches anywhere in the line,
                // including the device and option columns.
                if (!(line.contains("fat") || line.contains("fuse") || line.contains("storage"))) {
                    continue;
                }
                if (line.contains("secure"))
                    continue;
                if (line.contains("asec"))
                    continue;
                if (line.contains("firmware"))
                    continue;
                if (line.contains("shell"))
                    continue;
                if (line.contains("obb"))
                    continue;
                if (line.contains("legacy"))
                    continue;
                if (line.contains("data"))
                    continue;

                // The line is split on single spaces and the second field is taken as the mount
                // point. For example, "/dev/fuse /storage/sdcard1 fuse rw 0 0" yields
                // "/storage/sdcard1". That path must also contain a slash, contain no "data" or
                // "Data", and be a writable directory.
                String[] parts = line.split(" ");
                int length = parts.length;
                int Markindex = 1; // 盘符索引，index为1
                if (Markindex < length) {
                    String mount = parts[Markindex];
                    if (mount.contains("/") && !mount.contains("data") && !mount.contains("Data")) {
                        File root = new File(mount);
                        if (root.exists() && root.isDirectory() && root.canWrite()) {
                            // A mount equal to the primary directory is skipped, because that path
                            // was already added at the start.
                            boolean equalsToPrimarySD = mount.equals(file.getAbsolutePath());
                            if (!equalsToPrimarySD) {
                                pathList.add(mount);
                            }
                        }
                    }
                }
            }
            br.close();
        } catch (IOException e) {
            Log.e("DiskInfo", e.getMessage());
        } finally {
            if (proc != null) {
                proc.destroy();
            }
        }
        return pathList;
    }

    /**
     * Records the flag in the model, then applies it by API level. From 21 it draws system bar
     * backgrounds with a transparent colour. On 19 and 20 it uses the translucent status flag, and
     * below 19 it uses layout-in-screen. Turning transparency off clears only the flag added for
     * that level. The listener receives the live model object itself, not a copy.
     */
    @Override
    public void setStatusBarBackgroundTransparent(boolean isTransparent) {

        mCurrentStatusbarModel.isTransparent = isTransparent;

        Window window = RuntimeContext.getRootActivity().getWindow();
        if (isTransparent) {
            if (Build.VERSION.SDK_INT >= 21) {
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(Color.TRANSPARENT);
            } else if (Build.VERSION.SDK_INT >= 19) {
                window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            } else {
                window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
            }
        } else {
            if (Build.VERSION.SDK_INT >= 21) {
                window.clearFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            } else if (Build.VERSION.SDK_INT >= 19) {
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            } else {
                window.clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
            }
        }

        if (statusBarChangeListener != null) {
            statusBarChangeListener.onChange(mCurrentStatusbarModel);
        }

    }

    /**
     * A color of -1 clears FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS. Any other value sets that flag and
     * paints both the status bar and the navigation bar. Below API 21 only the model changes. This
     * setter does not notify the listener.
     */
    @Override
    public void setStatusBarBackgroundColor(int color) {
        mCurrentStatusbarModel.backgroundColor = color;

        if (Build.VERSION.SDK_INT >= 21) {

            Window w = RuntimeContext.getRootActivity().getWindow();
            if (color == -1) {
                w.clearFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            } else {
                w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                w.setStatusBarColor(color);
                w.setNavigationBarColor(color);
            }

        }
    }

    /**
     * Changes the window only on API 23 and above. "style.default" sets the light-status-bar flag,
     * and any other value, including null, clears it. The read-modify-write keeps the other
     * visibility flags. The style is saved in the model at every API level, and setStatusbarHidden
     * reads it back from there. No listener is notified.
     */
    @Override
    public void setStatusBarStyle(String style) {
        mCurrentStatusbarModel.style = style;

        Window window = RuntimeContext.getRootActivity().getWindow();
        if (Build.VERSION.SDK_INT >= 23) {
            if ("style.default".equals(style)) {
                window.getDecorView().setSystemUiVisibility(
                        window.getDecorView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

            } else {
                window.getDecorView().setSystemUiVisibility(
                        window.getDecorView().getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }
        }
    }

    @Override
    public String getStatusBarStyle() {
        return mCurrentStatusbarModel.style;
    }

    /**
     * The listener is replaced even when the models are equal and nothing else happens. The fields
     * are copied into the existing model object, so references already handed to listeners stay
     * current. setStatusbarHidden runs last because it overwrites the whole system UI visibility
     * and re-derives the light flag from the copied style. The listener fires twice, once from the
     * transparency setter and once from the hidden setter.
     */
    @Override
    public void setStatusBarModel(StatusBarModel model, OnStatusBarChangeListener statusBarChangeListener) {

        this.statusBarChangeListener = statusBarChangeListener;

        if (!mCurrentStatusbarModel.equals(model)) {
            mCurrentStatusbarModel.isHidden = model.isHidden;
            mCurrentStatusbarModel.style = model.style;
            mCurrentStatusbarModel.backgroundColor = model.backgroundColor;
            mCurrentStatusbarModel.isTransparent = model.isTransparent;

            setStatusBarBackgroundColor(model.backgroundColor);
            setStatusBarBackgroundTransparent(model.isTransparent);
            setStatusBarStyle(model.style);
            setStatusbarHidden(model.isHidden);
        }
    }

    /**
     * Reapplies the stored model to the root window in the same order as setStatusBarModel,
     * without changing the model. The listener is notified twice.
     */
    @Override
    public void resumeStatusBarModel() {
        setStatusBarBackgroundColor(mCurrentStatusbarModel.backgroundColor);
        setStatusBarBackgroundTransparent(mCurrentStatusbarModel.isTransparent);
        setStatusBarStyle(mCurrentStatusbarModel.style);
        setStatusbarHidden(mCurrentStatusbarModel.isHidden);
    }

    @Override
    public void setStatusBarModelListener(OnStatusBarChangeListener changeListener) {
        statusBarChangeListener = changeListener;
    }

    /**
     * Toggles only the hide-navigation flag and keeps the other flags. A later setStatusbarHidden
     * call writes an absolute visibility value, which drops this flag.
     */
    public void setNavigationHidden(boolean isHide) {
        Window window = RuntimeContext.getRootActivity().getWindow();
        if (isHide) {
            window.getDecorView().setSystemUiVisibility(
                    window.getDecorView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        } else {
            window.getDecorView().setSystemUiVisibility(
                    window.getDecorView().getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    }

    /**
     * The visibility is written as an absolute value starting from DEFAULT_SYSTEM_UI_FLAG, so any
     * flags set earlier are replaced. When the bar is hidden, the fullscreen flag is added. When
     * it is visible on API 23 and above, the light-status-bar flag is added back if the stored
     * style is "style.default", which keeps setStatusBarStyle's effect.
     */
    @Override
    public void setStatusbarHidden(boolean isHidden) {

        mCurrentStatusbarModel.isHidden = isHidden;

        Window window = RuntimeContext.getRootActivity().getWindow();
        if(mCurrentStatusbarModel.isHidden){
            window.getDecorView().setSystemUiVisibility(DEFAULT_SYSTEM_UI_FLAG | View.SYSTEM_UI_FLAG_FULLSCREEN);
        }else{
            int sysuiFlag = DEFAULT_SYSTEM_UI_FLAG;
            if (Build.VERSION.SDK_INT >= 23) {
                if("style.default".equals(mCurrentStatusbarModel.style)){
                    sysuiFlag = sysuiFlag | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                }
            }
            window.getDecorView().setSystemUiVisibility(sysuiFlag);
        }
        
        if (statusBarChangeListener != null) {
            statusBarChangeListener.onChange(mCurrentStatusbarModel);
        }

    }
    
    @Override
    public boolean getStatusbarHidden(){
        return mCurrentStatusbarModel.isHidden;
    }
    
    @Override
    public boolean getStatusBarBackgroundTransparent(){
        return mCurrentStatusbarModel.isTransparent;
    }

}
