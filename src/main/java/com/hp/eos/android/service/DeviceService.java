package com.hp.eos.android.service;

import com.hp.eos.android.adapter.ESize;
import com.hp.eos.android.model.StatusBarModel;

/**
 * 设备相关的服务 (对应ES中的es.device)
 * </p>
 * 
 */
public interface DeviceService {
    /**
     * Interface fields are implicitly public, static and final, so this is one shared
     * DeviceServiceImpl. It is created when the interface is first initialized, and every caller
     * reaching it through DeviceService.deviceService sees the same status bar model and listener.
     */
    DeviceService deviceService = new DeviceServiceImpl();

    /**
     * 拨打电话.
     * 
     * @param number
     */
    public void phonecall(String number);

    /**
     * 发送短信.
     * 
     * @param sms
     *            sms信息，包含内容，联系人等.
     */
    public void phonesms(Object sms);

    /**
     * 判断当前是否是WIFI环境
     * 
     * @return
     */
    public boolean isWLAN();

    /**
     * 获取当前App窗口大小
     * 
     * @return
     */
    public ESize getAppWindowSize();

    /**
     * Same size calculation as getAppWindowSize(), but the hidden and transparent flags come from
     * the arguments instead of the stored status bar model. This lets a caller size a layout for a
     * status bar state that has not been applied yet.
     */
    public ESize getAppWindowSize(boolean isHidden, boolean isTransparent);
    
    /**
     * 获取手机窗口大小
     * 
     * @return
     */
    public ESize getPhoneWindowSize();

    /**
     * 获取标签栏大小
     * 
     * @return
     */
    public ESize getTabSize();

    /**
     * 获取内容页大小
     * 
     * @return
     */
    public ESize getViewSize();

    /**
     * 发送邮件.
     * 
     * @param eml
     *            邮件内容，包括收件人，主题，抄送等信息.
     */
    public void sendEmail(Object eml);

    /**
     * 设置状态栏背景色
     * 
     * @param color
     *            背景色 使用Color工具类
     */
    public void setStatusBarBackgroundColor(int color);

    /**
     * 设置状态栏透明度
     * 
     * @param isTransparent
     *            true透明效果 false取消透明效果
     */
    public void setStatusBarBackgroundTransparent(boolean isTransparent);

    /**
     * 设置状态栏风格(仅支持API 23及以上)
     * 
     * @param style
     *            风格名称 style.default黑色图标, 其他风格白色图标
     */
    public void setStatusBarStyle(String style);
    
    /**
     * 获取状态栏风格
     * 
     * @return
     */
    public String getStatusBarStyle();

    /**
     * 设置状态栏参数(包含隐藏， 透明， 风格)
     * 
     */
    public void setStatusBarModel(StatusBarModel model, OnStatusBarChangeListener statusBarChangeListener);

    /**
     * 设置状态栏参数的监听器
     * 
     * @param changeListener
     *            设置后将在状态栏参数发生改变时回调该监听器
     */
    public void setStatusBarModelListener(OnStatusBarChangeListener changeListener);
    
    /**
     * 还原状态栏参数
     */
    public void resumeStatusBarModel();

    /**
     * 设置状态栏隐藏或显示
     * 
     * @param isHidden
     *            true 状态栏隐藏, false 状态栏显示
     */
    public void setStatusbarHidden(boolean isHidden);
    
    /**
     * 获取状态栏隐藏情况
     * @return true 状态栏隐藏, false 状态栏显示
     */
    public boolean getStatusbarHidden();
    
    /**
     * 获取状态栏透明情况
     * 
     * @return
     */
    public boolean getStatusBarBackgroundTransparent();

    /**
     * 状态栏参数改变监听
     * 
     */
    public interface OnStatusBarChangeListener {
        /**
         * 状态栏参数改变时回调
         * 
         * @param model
         */
        public void onChange(StatusBarModel model);
    }

    /**
     * Base bitmask that setStatusbarHidden passes to setSystemUiVisibility. That call replaces the
     * previous flags instead of OR-ing with them, so anything not derived from this value is
     * dropped.
     */
    public static final int DEFAULT_SYSTEM_UI_FLAG = 1280;
}
