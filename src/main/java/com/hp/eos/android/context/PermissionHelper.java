/*
 * Checks and requests Android runtime permissions by group, judging each group by one
 * representative permission. checkPermission maps a group id such as STORAGE through
 * permission_group to a Manifest group name and through permissions to that permission. It checks
 * that permission for the given Activity or Fragment, then either calls the listener's success
 * method at once or requests the permission and registers the listener with RuntimeContext under
 * the request code. The static hasSelfPermissions instead checks a list of permission names,
 * skipping any whose minimum API level in MIN_SDK_PERMISSIONS is above the device's.
 */
package com.hp.eos.android.context;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.PermissionChecker;
import android.support.v4.util.SimpleArrayMap;

/**
 * Android6.0 以上手机权限帮助类
 */
public class PermissionHelper {


    /**
     * All group ids derive from this string's hashCode plus 1 to 9, so they are nine consecutive
     * distinct ints; changing TAG changes every id.
     */
    public final static String TAG = "P";

    //权限组名称
    public final static Integer STORAGE = TAG.hashCode() + 1;
    public final static Integer LOCATION = TAG.hashCode() + 2;
    public final static Integer CAMERA = TAG.hashCode() + 3;
    public final static Integer CONTACTS = TAG.hashCode() + 4;
    public final static Integer MICROPHONE = TAG.hashCode() + 5;
    public final static Integer PHONE = TAG.hashCode() + 6;
    public final static Integer SENSORS = TAG.hashCode() + 7;
    public final static Integer SMS = TAG.hashCode() + 8;
    public final static Integer CALENDAR = TAG.hashCode() + 9;

    /**
     * 权限组ID与权限组名称的对应关系
     */
    public static SimpleArrayMap<Integer, String> permission_group = new SimpleArrayMap<>();

    /**
     * Maps a Manifest group name to the single permission checked and requested for the whole
     * group; both maps are public and mutable.
     */
    public static SimpleArrayMap<String, String> permissions = new SimpleArrayMap<>();

    static {
        //拼装权限组集合
        permission_group.put(STORAGE, Manifest.permission_group.STORAGE);
        permission_group.put(LOCATION, Manifest.permission_group.LOCATION);
        permission_group.put(CAMERA, Manifest.permission_group.CAMERA);
        permission_group.put(CONTACTS, Manifest.permission_group.CONTACTS);
        permission_group.put(MICROPHONE, Manifest.permission_group.MICROPHONE);
        permission_group.put(PHONE, Manifest.permission_group.PHONE);
        permission_group.put(SENSORS, Manifest.permission_group.SENSORS);
        permission_group.put(SMS, Manifest.permission_group.SMS);
        permission_group.put(CALENDAR, Manifest.permission_group.CALENDAR);
        //每个权限组只检查和申请其中一个代表权限
        permissions.put(Manifest.permission_group.STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        permissions.put(Manifest.permission_group.LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        permissions.put(Manifest.permission_group.CAMERA, Manifest.permission.CAMERA);
        permissions.put(Manifest.permission_group.CONTACTS, Manifest.permission.READ_CONTACTS);
        permissions.put(Manifest.permission_group.MICROPHONE, Manifest.permission.RECORD_AUDIO);
        permissions.put(Manifest.permission_group.PHONE, Manifest.permission.READ_PHONE_STATE);
        permissions.put(Manifest.permission_group.SENSORS, Manifest.permission.BODY_SENSORS);
        permissions.put(Manifest.permission_group.SMS, Manifest.permission.READ_SMS);
        permissions.put(Manifest.permission_group.CALENDAR, Manifest.permission.READ_CALENDAR);
    }

    /**
     * 部分权限所需的最低SDK版本
     */
    private static final SimpleArrayMap<String, Integer> MIN_SDK_PERMISSIONS;

    static {
        // A permission not listed here counts as existing on every API level; listed ones exist
        // only from the given level up.
        MIN_SDK_PERMISSIONS = new SimpleArrayMap<>(8);
        MIN_SDK_PERMISSIONS.put("com.android.voicemail.permission.ADD_VOICEMAIL", 14);
        MIN_SDK_PERMISSIONS.put("android.permission.BODY_SENSORS", 20);
        MIN_SDK_PERMISSIONS.put("android.permission.READ_CALL_LOG", 16);
        MIN_SDK_PERMISSIONS.put("android.permission.READ_EXTERNAL_STORAGE", 16);
        MIN_SDK_PERMISSIONS.put("android.permission.USE_SIP", 9);
        MIN_SDK_PERMISSIONS.put("android.permission.WRITE_CALL_LOG", 16);
        MIN_SDK_PERMISSIONS.put("android.permission.SYSTEM_ALERT_WINDOW", 23);
        MIN_SDK_PERMISSIONS.put("android.permission.WRITE_SETTINGS", 23);
    }

    /**
     * 根据Activity或者fragment 获取相应手机权限接口，Android 6.0使用
     *
     * @param obj      Activity或Fragment 实例
     * @param listener 回调接口
     * @param premID   权限组合，参考PermissionHelper
     */
    public void checkPermission(@NonNull Object obj, @NonNull PermissionHelperListener listener, int premID) {

        //随机生成选项码，用于区分不同的手机权限请求
        int optionRequestCode = (int) (Math.random() * 100 + 100);
        // The code drawn above is an int from 100 to 199, e.g. a random value of 0.537 gives 153.7
        // and then 153; the same code goes to the system request, the RuntimeContext registration
        // and the listener, so it ties a later result to this call.
        Activity mContext;
        // Types are tried as Activity, support Fragment, then framework Fragment; any other object
        // leads to no request and no listener call.
        if (obj instanceof Activity) {

            mContext = (Activity) obj;

            // Looks up the group name for premID and then its representative permission, and
            // checks only that one.
            int hasWriteContactsPermission =
                    ActivityCompat.checkSelfPermission(mContext, permissions.get(permission_group.get(premID)));
            // When not granted, the listener is not called here but parked in RuntimeContext under
            // the request code; when granted, success fires synchronously with the same code,
            // before this method returns.
            if (hasWriteContactsPermission != PackageManager.PERMISSION_GRANTED) {
                //权限没有获取到
                ActivityCompat.requestPermissions(mContext,
                        new String[]{permissions.get(permission_group.get(premID))},
                        optionRequestCode);
                RuntimeContext.addPermissListener(optionRequestCode, listener);
            } else {
                //拥有了权限，直接调用回调函数
                listener.getPermissionSuccess(optionRequestCode);
            }
        } else if (obj instanceof Fragment) {

            // The check uses the host Activity, but the request goes through the fragment so the
            // fragment receives onRequestPermissionsResult.
            mContext = ((Fragment) obj).getActivity();
            int hasWriteContactsPermission =
                    ActivityCompat.checkSelfPermission(mContext, permissions.get(permission_group.get(premID)));
            if (hasWriteContactsPermission != PackageManager.PERMISSION_GRANTED) {
                //权限没有获取到
                ((Fragment) obj).requestPermissions(new String[]{permissions.get(permission_group.get(premID))},
                        optionRequestCode);
                RuntimeContext.addPermissListener(optionRequestCode, listener);
            } else {
                //拥有了权限，直接调用回调函数
                listener.getPermissionSuccess(optionRequestCode);
            }
        } else if (obj instanceof android.app.Fragment) {
            mContext = ((android.app.Fragment) obj).getActivity();
            // android.app.Fragment.requestPermissions exists only from API 23, so below that the
            // permission is reported as granted without any check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                int hasWriteContactsPermission =
                        ContextCompat.checkSelfPermission(mContext, permissions.get(permission_group.get(premID)));
                if (hasWriteContactsPermission != PackageManager.PERMISSION_GRANTED) {
                    //权限没有获取到
                    ((android.app.Fragment) obj).requestPermissions(new String[]{permissions.get(permission_group.get(premID))},
                            optionRequestCode);
                    RuntimeContext.addPermissListener(optionRequestCode, listener);
                } else {
                    //拥有了权限，直接调用回调函数
                    listener.getPermissionSuccess(optionRequestCode);
                }
            }else {
                listener.getPermissionSuccess(optionRequestCode);
            }
        }

    }

    /**
     * 根据Activity或者fragment 获取相应手机权限接口，Android 6.0使用
     *
     * @param obj               Activity或Fragment 实例
     * @param listener          回调接口
     * @param premID            权限组合，参考PermissionHelper
     * @param optionRequestCode 指定请求码
     */
    public void checkPermission(@NonNull Object obj, @NonNull PermissionHelperListener listener, int premID, int optionRequestCode) {

        // Same flow as the other overload, but with a caller-chosen request code, so the caller
        // can match results and must keep codes apart across pending requests.
        Activity mContext;
        if (obj instanceof Activity) {

            mContext = (Activity) obj;

            int hasWriteContactsPermission =
                    ActivityCompat.checkSelfPermission(mContext, permissions.get(permission_group.get(premID)));
            if (hasWriteContactsPermission != PackageManager.PERMISSION_GRANTED) {
                //权限没有获取到
                ActivityCompat.requestPermissions(mContext,
                        new String[]{permissions.get(permission_group.get(premID))},
                        optionRequestCode);
                RuntimeContext.addPermissListener(optionRequestCode, listener);
            } else {
                //拥有了权限，直接调用回调函数
                listener.getPermissionSuccess(optionRequestCode);
            }
        } else if (obj instanceof Fragment) {
            mContext = ((Fragment) obj).getActivity();
            int hasWriteContactsPermission =
                    ActivityCompat.checkSelfPermission(mContext, permissions.get(permission_group.get(premID)));
            if (hasWriteContactsPermission != PackageManager.PERMISSION_GRANTED) {
                //权限没有获取到
                ((Fragment) obj).requestPermissions(new String[]{permissions.get(permission_group.get(premID))},
                        optionRequestCode);
                RuntimeContext.addPermissListener(optionRequestCode, listener);
            } else {
                //拥有了权限，直接调用回调函数
                listener.getPermissionSuccess(optionRequestCode);
            }
        } else if (obj instanceof android.app.Fragment) {
            mContext = ((android.app.Fragment) obj).getActivity();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                int hasWriteContactsPermission =
                        ContextCompat.checkSelfPermission(mContext, permissions.get(permission_group.get(premID)));
                if (hasWriteContactsPermission != PackageManager.PERMISSION_GRANTED) {
                    //权限没有获取到
                    ((android.app.Fragment) obj).requestPermissions(new String[]{permissions.get(permission_group.get(premID))},
                            optionRequestCode);
                    RuntimeContext.addPermissListener(optionRequestCode, listener);
                } else {
                    //拥有了权限，直接调用回调函数
                    listener.getPermissionSuccess(optionRequestCode);
                }
            }else {
                listener.getPermissionSuccess(optionRequestCode);
            }
        }

    }

    /**
     * 运行时权限监听
     */
    public interface PermissionHelperListener {
        /**
         * 成功取得权限
         *
         * @param requestCode 请求码
         */
        void getPermissionSuccess(int requestCode);

        /**
         * 权限不够
         *
         * @param requestCode 请求码
         */
        void getPermissionFail(int requestCode);
    }


    /**
     * With no entry the permission exists; otherwise the device level must reach the minimum, e.g.
     * BODY_SENSORS needs 20, so on API 19 it does not exist.
     */
    private static boolean permissionExists(String permission) {
        Integer minVersion = MIN_SDK_PERMISSIONS.get(permission);
        return minVersion == null || Build.VERSION.SDK_INT >= minVersion;
    }

    /**
     * Skipped permissions count as held, an empty list returns true, and the first permission not
     * held ends the loop with false.
     */
    public static boolean hasSelfPermissions(Context context, String... permissions) {
        for (String permission : permissions) {
            if (!permissionExists(permission)) {
                continue;
            }
            if (!hasSelfPermission(context, permission)) {
                return false;
            }
        }
        return true;
    }

    /**
     * PermissionChecker also reports a permission whose app-op is denied as not granted; any
     * RuntimeException from the check is treated as not granted too.
     */
    private static boolean hasSelfPermission(Context context, String permission) {
        try {
            return PermissionChecker.checkSelfPermission(context, permission) == PermissionChecker.PERMISSION_GRANTED;
        } catch (RuntimeException t) {
            return false;
        }
    }

}
