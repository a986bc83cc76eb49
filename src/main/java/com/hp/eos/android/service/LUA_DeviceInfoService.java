/*
 * Gives Lua scripts device facts and phone features. toLuaTable gathers a fresh snapshot of
 * package, locale, identifiers, screen sizes and status bar support on each call. The remaining
 * public methods wrap clipboard, sound, vibration, flashlight, SMS, calls, URLs, installed apps,
 * fonts, orientation and status bar control, most of the latter delegating to
 * DeviceService.deviceService. The constructor fetches the clipboard manager once on the UI
 * thread, and the pasteboard getter and setter share it. Fonts live in the static TYPE_FACES map
 * shared by every instance. The status bar height and font paths go through the sandbox of the
 * topmost page.
 */
package com.hp.eos.android.service;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.hp.eos.android.context.RuntimeContext;
import com.hp.eos.android.context.model.ApplicationModelManager;
import com.hp.eos.android.context.model.PageModel;
import com.hp.eos.android.delegate.UIThread;
import com.hp.eos.android.event.notification.AbstractLuaTableCompatible;
import com.hp.eos.android.sandbox.AppSandbox;
import com.hp.eos.android.sandbox.GlobalSandbox;
import com.hp.eos.android.sandbox.PageSandbox;
import com.hp.eos.android.utils.ColorUtils;
import com.hp.eos.android.utils.JSONUtil;
import com.hp.eos.luajava.LuaFunction;
import com.hp.eos.luajava.LuaState;
import com.hp.eos.luajava.LuaTable;
import com.hp.eos.luajava.LuaTableCompatible;
import com.hp.eos.luajava.LuaTableCompatibleState;

import java.io.File;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class LUA_DeviceInfoService extends AbstractLuaTableCompatible implements IService, LuaTableCompatible, LuaTableCompatibleState
{

    /**
     * Orientation codes that toLuaTable exports and setScreenOrientation accepts: 0 is portrait, 1
     * is landscape.
     */
    public static final int LANDSCAPE=1;
    public static final int PORTRAIT=0;

    Object clipManager;
    TelephonyManager tm;
    private LuaState L;

    public boolean flashlight = false;
    /**
     * Static, so a font loaded through any instance is visible to all; keyed by the name given to
     * loadFont.
     */
    public static HashMap<String, Typeface> TYPE_FACES = new HashMap<String, Typeface>();
    MediaPlayer mp;
    private Camera torchCamera;

    /**
     * Static value returned as-is by _LUA_getBatteryLevel; it starts as an empty string.
     */
    public static String batteryLevel = "";

    public LUA_DeviceInfoService(Context context)
    {

        // The clipboard manager is fetched on the UI thread, so clipManager stays null until that
        // runnable has run. Until then neither instanceof test in the pasteboard methods matches,
        // and they do nothing. Above API 11 the android.content manager is used, otherwise the
        // older android.text one.
        RuntimeContext.getCurrentActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {

                if (Build.VERSION.SDK_INT > 11)
                {
                    clipManager = (ClipboardManager) RuntimeContext.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                }
                else
                {
                    clipManager = (android.text.ClipboardManager) RuntimeContext.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                }
            }
        });
        tm = (TelephonyManager) RuntimeContext.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
    }

    public String getNetworkType()
    {

        ConnectivityManager connManager = (ConnectivityManager) RuntimeContext.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkinfo = connManager.getActiveNetworkInfo();

        // Empty string rather than null when there is no active network; otherwise the type name,
        // such as WIFI or MOBILE.
        String networkType = "";

        if (networkinfo != null)
        {
            networkType = networkinfo.getTypeName();
        }
        return networkType;
    }

    public String getPasteboardText()
    {
        // Null when there is no clip, when the text is empty, or when the manager is not fetched
        // yet, so callers never see an empty string.
        String msg = null;
        if (clipManager instanceof ClipboardManager)
        {
            CharSequence ch = ((ClipboardManager) clipManager).getText();
            if (ch != null && !"".equals(ch.toString()))
            {
                msg = ch.toString();
            }
        }
        else if (clipManager instanceof android.text.ClipboardManager)
        {
            CharSequence ch = ((android.text.ClipboardManager) clipManager).getText();
            if (ch != null && !"".equals(ch.toString()))
            {
                msg = ch.toString();
            }
        }
        return msg;
    }

    public void setPasteboardText(final String str)
    {
        // The write is posted to the UI thread, so a read right after this call can still return
        // the previous text.
        RuntimeContext.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (clipManager instanceof ClipboardManager)
                {
                    ((ClipboardManager) clipManager).setText(str);
                }
                else if (clipManager instanceof android.text.ClipboardManager)
                {
                    ((android.text.ClipboardManager) clipManager).setText(str);
                }
            }
        });

    }


    /**
     * 获取物理高度
     */
    @SuppressWarnings("deprecation")
    public int getScreentHeight()
    {
        WindowManager w = RuntimeContext.getCurrentActivity().getWindowManager();
        Display d = w.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        d.getMetrics(metrics);

        // heightPixels from getMetrics can leave out system decorations such as a navigation bar.
        // Newer platforms therefore overwrite it with the full panel height: getRawHeight by
        // reflection on API 14 to 16, and getRealSize on 17 and later. A reflection failure keeps
        // the value already found. For example, a 1920-pixel panel with a 144-pixel navigation bar
        // may give 1776 from getMetrics but 1920 from getRealSize.
        int heightPixels = metrics.heightPixels;

        if (Build.VERSION.SDK_INT >= 14 && Build.VERSION.SDK_INT < 17)
        {
            try
            {
                heightPixels = (Integer) Display.class.getMethod("getRawHeight").invoke(d);
            }
            catch (Exception ignored)
            {
            }
            ;
        }

        if (Build.VERSION.SDK_INT >= 17)
        {
            try
            {
                Point realSize = new Point();
                Display.class.getMethod("getRealSize", Point.class).invoke(d, realSize);
                heightPixels = realSize.y;
            }
            catch (Exception ignored)
            {
            }
            ;
        }


        return heightPixels;
    }

    @Override
    public LuaTable toLuaTable()
    {
        // A new table is built on every call, so entries such as networkType and realHeight
        // reflect the moment of the call.
        LuaTable table = new LuaTable();
        Context context = RuntimeContext.getAppContext();

        try
        {
            table.map.put("networkType", getNetworkType());

            // If the package lookup fails, only the two framework entries are skipped. networkType
            // is already stored, and every later key is still filled.
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            table.map.put("framework.name", pi.packageName);
            table.map.put("framework.version", pi.versionName);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }

        Locale locale = context.getResources().getConfiguration().locale;
        table.map.put("locale", locale.getLanguage());
        table.map.put("macaddress", getLocalMacAddress(context));
        // identifier is the telephony device id and may be null. uuid uses the same id but falls
        // back to Settings.Secure.ANDROID_ID when it is null or empty.
        table.map.put("identifier", tm.getDeviceId());
        table.map.put("os.name", "ANDROID");
        table.map.put("os.version", Build.VERSION.RELEASE);
        table.map.put("retina", "false");
        table.map.put("uuid", getMyUUID(context));
        table.map.put("type", "Mobile");
        table.map.put("model", Build.MODEL);
        table.map.put("modelId", Build.MODEL);
        table.map.put("manufacturer", Build.MANUFACTURER);

        //平台分辨率高度
        table.map.put("resolutionHeight", context.getResources().getDisplayMetrics().heightPixels);
        //平台分辨率宽度
        table.map.put("resolutionWidth", context.getResources().getDisplayMetrics().widthPixels);
        //ua标识
        String ua = System.getProperty("http.agent");
        // The "ua:" prefix is kept even when the http.agent property is null, which gives
        // "ua:null".
        table.map.put("userAgent", "ua:" + ua);


        //物理分辨率高度
        table.map.put("realHeight", getScreentHeight());

        //屏幕方向:横屏
        table.map.put("LANDSCAPE", LANDSCAPE);
        //屏幕方向:竖屏
        table.map.put("PORTRAIT", PORTRAIT);

        //手机名称
        table.map.put("name", Build.MODEL);
        //包名
        table.map.put("bundleidentifier", context.getPackageName());


        table.map.put("StatusBarStyleDefault", "style.default");
        table.map.put("StatusBarStyleLightContent", "style.lightcontent");

        boolean statusBarStyleSupport = false;
        // Status bar style switching is reported as supported from API 23, and a status bar
        // background from API 21.
        if (Build.VERSION.SDK_INT >= 23)
        {
            statusBarStyleSupport = true;
        }
        table.map.put("statusBarStyleSupport", statusBarStyleSupport);

        boolean statusBarBackgroundAvailable = false;
        if (Build.VERSION.SDK_INT >= 21)
        {
            statusBarBackgroundAvailable = true;
        }
        table.map.put("statusBarBackgroundAvailable", statusBarBackgroundAvailable);


        return table;
    }

    @Override
    public void setCurrentState(LuaState state)
    {
        this.L = state;
    }

    @Override
    public boolean singleton()
    {
        return true;
    }


    /**
     * 播放声音
     *
     * @param uri
     */
    public void playSoundFile(String uri)
    {
        try
        {

            // Any previous player is stopped and released first, so a new call cuts off the sound
            // already playing.
            if (mp != null)
            {
                if (mp.isPlaying())
                {
                    mp.stop();
                }

                mp.reset();
                mp.release();
                mp = null;
            }

            mp = new MediaPlayer();

            // 注册一个完成事件
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
            {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer)
                {
                    // The listeners release whatever player the field mp holds, not their
                    // argument, then clear it so the next call starts fresh.
                    if (mp != null)
                    {
                        if (mp.isPlaying())
                        {
                            mp.stop();
                        }

                        mp.reset();
                        mp.release();
                        mp = null;
                    }
                }
            });

            // 注册准备好事件
            mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
            {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer)
                {
                    mp.start();
                }
            });

            // 注册出错事件
            mp.setOnErrorListener(new MediaPlayer.OnErrorListener()
            {
                @Override
                public boolean onError(MediaPlayer mediaPlayer, int i, int i1)
                {
                    if (mp != null)
                    {
                        if (mp.isPlaying())
                        {
                            mp.stop();
                        }

                        mp.reset();
                        mp.release();
                        mp = null;
                    }
                    // Returning false makes MediaPlayer also call the completion listener. By then
                    // mp is already null, so that listener does nothing.
                    return false;
                }
            });

            mp.setDataSource(uri);
            // An exception from setDataSource or prepare, such as a bad path, is printed and
            // swallowed. The unplayed player stays in mp until the next call releases it.
            mp.prepare();
        }
        catch (Exception ignored)
        {
            ignored.printStackTrace();
        }
    }

    /**
     * 震动
     */
    public void vibrate()
    {
        Vibrator vibrator = (Vibrator) RuntimeContext.getRootActivity().getSystemService(Context.VIBRATOR_SERVICE);
        // Vibrates once for 100 ms.
        vibrator.vibrate(100);
    }

    public boolean _LUA_getWlan()
    {
        // True when the active network, of any type rather than only Wi-Fi, reports available;
        // false when there is none.
        return isNetworkConnected(RuntimeContext.getRootActivity());
    }

    public String _LUA_getBatteryLevel()
    {
        return LUA_DeviceInfoService.batteryLevel;
    }

    public void _LUA_setFlashlight(boolean isFlashliget)
    {
        flashlight = isFlashliget;
        // The camera is opened lazily on the first switch-on and held while the torch is lit.
        // Switching off applies FLASH_MODE_OFF, releases the camera and clears the field, so the
        // next switch-on opens it again. A switch-off with nothing open still opens the camera
        // just to release it.
        if (torchCamera == null)
        {
            torchCamera = Camera.open();
        }
        Camera camera = torchCamera;
        Camera.Parameters mParameters;
        mParameters = camera.getParameters();
        if (flashlight)
        {
            mParameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
        }
        else
        {
            mParameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        }

        camera.setParameters(mParameters);
        if (!flashlight)
        {
            camera.release();
            torchCamera = null;
        }
    }

    public boolean _LUA_getFlashlight()
    {
        return flashlight;
    }


    @UIThread
    public void _LUA_setStatusBarHidden(boolean isStatusBarHidden) {
        DeviceService.deviceService.setStatusbarHidden(isStatusBarHidden);
    }

    public void _LUA_setStatusBarStyle(String style) {
        DeviceService.deviceService.setStatusBarStyle(style);
    }

    public String _LUA_getStatusBarStyle() {
        return DeviceService.deviceService.getStatusBarStyle();
    }

    public Object _LUA_getStatusBarHeight() {
        // Null unless the top page sandbox holds a statusBarEnable value whose string is "true" in
        // any letter case, as Boolean.valueOf requires. The pixel height from DeviceServiceImpl is
        // then passed through the app sandbox's scale.getRefLength.
        Float ret=null;
        if(getTopPageSandbox().get("statusBarEnable") != null
                && Boolean.valueOf(getTopPageSandbox().get("statusBarEnable").toString())) {
            AppSandbox sandbox = getTopPageSandbox().getAppSandbox();
            ret = sandbox.scale.getRefLength(DeviceServiceImpl.getstatusBarHeight());
        }
        return ret;
    }

    public PageSandbox getTopPageSandbox() {
        // The top page is the current app's last page model. Its app id selects the app sandbox,
        // whose last page sandbox is returned; the result is null when that sandbox has no pages.
        PageModel currentPageModel = ApplicationModelManager.getInstance().currentApp().getPageModels().lastElement();
        List<PageSandbox> ps = GlobalSandbox.sandbox().getAppSandbox(currentPageModel.getAppModel().getId()).getPageSandboxs();
        return (ps != null && ps.size() >= 1) ? ps.get(ps.size()-1) : null;
    }
    public boolean _LUA_getStatusBarHidden() {
        return DeviceService.deviceService.getStatusbarHidden();
    }
    public void _LUA_setStatusBarBackgroundColor(Object color) {
        DeviceService.deviceService.setStatusBarBackgroundColor(ColorUtils.getColorFromObject(color,1.0F,Color.BLACK));
    }

    private String getMyUUID(Context context)
    {
        return StringUtils.isEmpty(tm.getDeviceId()) ? Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID) : tm.getDeviceId();
    }


    /**
     * 获取Mac地址 需要权限 android.permission.ACCESS_WIFI_STATE
     *
     * @param context
     * @return
     */
    public String getLocalMacAddress(Context context)
    {
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi.getConnectionInfo();
        return info.getMacAddress();
    }


    /**
     * 判断网络是否连接可用
     *
     * @param context
     * @return
     */
    public boolean isNetworkConnected(Context context)
    {
        if (context != null)
        {
            ConnectivityManager mConnectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
            if (mNetworkInfo != null)
            {
                return mNetworkInfo.isAvailable();
            }
        }
        return false;
    }


    /**
     * 打开短信界面并指定收信人
     *
     * @param sms
     */
    public void sms(Object sms)
    {
        Intent intent;
        if (sms instanceof Map)
        {
            // Accepts either a Map or a JSON string with message and numbers keys. numbers is
            // converted with toString and appended to smsto:, so
            // {"message":"hi","numbers":"5551234"} opens an SMS composer for 5551234 with the body
            // hi. A missing key, or any other argument type, does nothing.
            String msg = (String) ((Map) sms).get("message");
            Object numbers = ((Map) sms).get("numbers");


            if (msg != null && numbers != null)
            {
                intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + numbers.toString()));
                intent.putExtra("sms_body", msg);
                RuntimeContext.startActivity(intent);
            }
        }
        else if (sms instanceof String)
        {
            Map<String, Object> jsonObject = JSONUtil.toHashMap((String) sms);

            String msg = (String) jsonObject.get("message");
            Object numbers = jsonObject.get("numbers");


            if (msg != null && numbers != null)
            {
                intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + numbers.toString()));
                intent.putExtra("sms_body", msg);
                RuntimeContext.startActivity(intent);
            }
        }
    }

    /**
     * 拨打电话
     *
     * @param num
     */
    public void call(String num)
    {
        if (null != num)
        {
            // Dashes and spaces are stripped, so "555-123 4567" becomes tel:5551234567.
            // ACTION_CALL places the call directly rather than opening the dialer.
            num = num.replace("-", "").replace(" ", "");
        }

        Intent intent = new Intent(Intent.ACTION_CALL,
                Uri.parse("tel:" + num));
        RuntimeContext.startActivity(intent);
    }


    /**
     * 判断URL格式是否合法
     *
     * @param url
     * @return
     */
    public boolean canOpenURL(String url)
    {
        try
        {
            new URL(url);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;

        }
        return true;
    }


    /**
     * 打开指定的网页
     *
     * @param url
     */
    public boolean openURL(String url)
    {
        Intent intent;
        try
        {
            // Uses the same parse check as canOpenURL before viewing. Any exception thrown while
            // starting the activity also gives false.
            new URL(url);
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            RuntimeContext.startActivity(intent);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
        return true;
    }


    /**
     * 判断某APP是否安装
     *
     * @param packageName
     * @return
     */
    public boolean hasApp(String packageName)
    {
        Intent intent = null;
        PackageManager pm = RuntimeContext.getAppContext().getPackageManager();
        try
        {
            // An app counts as installed only if it has a launch intent, so an installed package
            // with no launcher activity gives false.
            intent = pm.getLaunchIntentForPackage(packageName);
            if (null != intent)
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        catch (Exception e)
        {
        }

        return false;
    }

    /**
     * 打开某APP
     *
     * @param packageName
     * @return
     */
    public boolean openApp(String packageName)
    {
        Intent intent = null;
        PackageManager pm = RuntimeContext.getAppContext().getPackageManager();
        try
        {
            // The same launch-intent lookup as hasApp; true only when an intent was found and
            // handed to startActivity without an exception.
            intent = pm.getLaunchIntentForPackage(packageName);
            if (null != intent)
            {
                RuntimeContext.startActivity(intent);
                return true;
            }
        }
        catch (Exception e)
        {
        }
        return false;
    }

    /**
     * 指纹识别，暂不支持，始终返回 false
     *
     * @param message
     * @param callback
     * @return
     */
    public boolean auth(String message, LuaFunction callback)
    {


        return false;
    }


    /**
     * 根据字体文件和字体名称加载字体
     *
     * @param path     字体文件路径
     * @param fontName 指定的新字体名称
     */
    public void loadFont(String path, String fontName)
    {

        // Any typeface already stored under fontName is dropped first, so if createFromFile throws
        // for a bad file, the name is left with no entry. The path is resolved through the top
        // page's app sandbox, and the raw path is used when that gives null.
        Typeface typeFace = LUA_DeviceInfoService.TYPE_FACES.get(fontName);
        if (typeFace != null)
        {
            LUA_DeviceInfoService.TYPE_FACES.remove(fontName);
        }


        File fontFile = getTopPageSandbox().getAppSandbox().resolveFile(path);
        typeFace = Typeface.createFromFile(fontFile != null ? fontFile.getAbsolutePath() : path);


        if (typeFace != null)
        {
            LUA_DeviceInfoService.TYPE_FACES.put(fontName, typeFace);
        }

    }

    /**
     * 删除指定的字体
     *
     * @param fontName 字体名称
     */
    public void unLoadFont(String fontName)
    {
        // Removing a name that was never loaded has no effect.
        Typeface typeFace = LUA_DeviceInfoService.TYPE_FACES.get(fontName);
        if (typeFace != null)
        {
            LUA_DeviceInfoService.TYPE_FACES.remove(fontName);
        }

    }


    public boolean setScreenOrientation(float currentOrientation)
    {
        boolean result = true;

        // The float is compared with the int codes, so only exactly 0 or 1 matches. For example,
        // 0.5 returns false and leaves the orientation unchanged.
        if (currentOrientation == PORTRAIT) {
            RuntimeContext.getRootActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if (currentOrientation == LANDSCAPE) {
            RuntimeContext.getRootActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            result = false;
        }

        return result;
    }

    public List getDiskInfos() {
        return DeviceServiceImpl.getDiskInfos();
    }
}
