package com.hp.eos.android.service;

import com.hp.eos.android.view.ProgressMonitor;

import java.io.File;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * Http访问服务 (对应ES中的es.http)
 * </p>
 * 
 */
public interface HttpService {
    /**
     * Implicitly public, static and final: one shared HttpServiceImpl, created when the interface
     * is first initialized. DeviceServiceImpl.isWLAN delegates its Wi-Fi check to this same
     * instance.
     */
    HttpService httpService = new HttpServiceImpl();

    /**
     * 判断当前是否已连接网络
     * 
     * @return
     */
    boolean isConnected();

    /**
     * 判断当前是否为WIFI连接
     * 
     * @return
     */
    boolean isWifi();

    /**
     * 判断当前是否为移动网络连接
     * 
     * @return
     */
    boolean isMobile();

    /**
     * Sets the SSLSocketFactory who be used to Https Connection.
     * @param factory A custom SSLSocketFactory
     */
    void setSSLCustomFactory(SSLSocketFactory factory);

    /**
     * GET请求
     * 
     * @param url
     *            请求的URL
     * @param defaultHeaders
     *            Request Headers
     * @return HttpResponse
     */
    HttpResponse get(String url, List<NameValuePair> defaultHeaders);

    /**
     * GET请求
     * 
     * @param url
     *            请求的URL
     * @return HttpResponse
     */
    HttpResponse get(String url);

    /**
     * GET请求
     * 
     * @param url
     *            请求的URL
     * @param params
     *            CGI参数
     * @param defaultHeaders
     *            Request Headers
     * @return HttpResponse
     */
    HttpResponse get(String url, List<NameValuePair> params, List<NameValuePair> defaultHeaders);

    /**
     * GET请求，结果转为String
     * 
     * @param url
     *            请求的URL
     * @param defaultHeaders
     *            Request Headers
     * @return 请求得到的字符串结果
     */
    String getAsString(String url, List<NameValuePair> defaultHeaders);

    /**
     * GET请求，结果转为String
     * 
     * @param url
     *            请求的URL
     * @return 请求得到的字符串结果
     */
    String getAsString(String url);

    /**
     * GET请求，结果转为String
     * 
     * @param url
     *            请求的URL
     * @param params
     *            CGI参数
     * @param defaultHeaders
     *            Request Headers
     * @return 请求得到的字符串结果
     */
    String getAsString(String url, List<NameValuePair> params, List<NameValuePair> defaultHeaders);

    /**
     * POST请求
     * 
     * @param url
     *            请求的URL
     * @param params
     *            CGI参数
     * @return HttpResponse
     */
    HttpResponse post(String url, List<NameValuePair> params);

    /**
     * POST请求
     * 
     * @param url
     *            请求的URL
     * @param params
     *            CGI参数
     * @param defaultHeaders
     *            Request Headers
     * @return HttpResponse
     */
    HttpResponse post(String url, List<NameValuePair> params, List<NameValuePair> defaultHeaders);

    /**
     * POST请求
     * 
     * @param url
     *            请求的URL
     * @param params
     *            CGI参数
     * @param defaultHeaders
     *            Request Headers
     * @param extraParams
     * @return HttpResponse
     */
    HttpResponse post(String url, List<NameValuePair> params, List<NameValuePair> defaultHeaders,
            List<NameValuePair> extraParams);

    /**
     * POST请求
     * 
     * @param url
     *            请求的URL
     * @param entity
     *            org.apache.http.HttpEntity
     * @return HttpResponse
     */
    HttpResponse post(String url, HttpEntity entity);
    
    /**
     * POST请求
     * 
     * @param url
     *            请求的URL
     * @param entity
     *            org.apache.http.HttpEntity
     * @param defaultHeaders
     *            Request Headers
     * @return HttpResponse
     */
    HttpResponse post(String url, HttpEntity entity, List<NameValuePair> defaultHeaders);

    /**
     * POST请求
     * 
     * @param url
     *            请求的URL
     * @param entity
     *            org.apache.http.HttpEntity
     * @param defaultHeaders
     *            Request Headers
     * @param extraParams
     * @return HttpResponse
     */
    HttpResponse post(String url, HttpEntity entity, List<NameValuePair> defaultHeaders,
            List<NameValuePair> extraParams);

    /**
     * POST请求，结果转为字符串
     * 
     * @param url
     *            请求的URL
     * @param params
     *            CGI参数
     * @return 请求得到的字符串结果
     */
    String postAsString(String url, List<NameValuePair> params);

    /**
     * POST请求，结果转为字符串
     * 
     * @param url
     *            请求的URL
     * @param params
     *            CGI参数
     * @return 请求得到的字符串结果
     */
    String postAsString(String url, List<NameValuePair> params, List<NameValuePair> extraParams);

    /**
     * POST请求，结果转为字符串
     * 
     * @param url
     *            请求的URL
     * @param params
     *            CGI参数
     * @return 请求得到的字符串结果
     */
    String postAsString(String url, List<NameValuePair> params, List<NameValuePair> defaultHeaders,
            List<NameValuePair> extraParams);

    /**
     * POST请求，结果转为字符串
     * 
     * @param url
     *            请求的URL
     * @param entity
     *            org.apache.http.HttpEntity
     * @return 请求得到的字符串结果
     */
    String postAsString(String url, HttpEntity entity);

    /**
     * POST请求，结果转为字符串
     * 
     * @param url
     *            请求的URL
     * @param entity
     *            org.apache.http.HttpEntity
     * @return 请求得到的字符串结果
     */
    String postAsString(String url, HttpEntity entity, List<NameValuePair> extraParams);

    /**
     * POST请求，结果转为字符串
     * 
     * @param url
     *            请求的URL
     * @param entity
     *            org.apache.http.HttpEntity
     * @return 请求得到的字符串结果
     */
    String postAsString(String url, HttpEntity entity, List<NameValuePair> defaultHeaders,
            List<NameValuePair> extraParams);

    /**
     * 下载文件到目标文件
     * 
     * @param url
     *            下载文件URL
     * @param targetFile
     *            目标文件
     * @param progressMonitor
     *            下载进度回调
     * @return 下载是否成功
     */
    public boolean download(String url, final File targetFile, ProgressMonitor progressMonitor);

    /**
     * 下载文件到目标文件
     * 
     * @param url
     *            下载文件URL
     * @param targetFile
     *            目标文件
     * @param threadCount
     *            下载线程数
     * @param progressMonitor
     *            下载进度回调
     * @return 下载是否成功
     */
    public boolean download(String url, final File targetFile, int threadCount, ProgressMonitor progressMonitor);

    /**
     * 下载文件，不指定存放路径
     * 
     * @param url
     *            下载链接
     * @param progressMonitor
     *            下载进度回调
     * @return 下载文件
     */
    public File download(String url, ProgressMonitor progressMonitor);

    /**
     * 下载文件，不指定存放路径
     * 
     * @param url
     *            下载链接
     * @param isSingleThread
     *            单、多线程下载
     * @param progressMonitor
     *            下载进度回调
     * @return 下载文件
     */
    public File download(String url, boolean isSingleThread, ProgressMonitor progressMonitor);

    /**
     * 下载文件，不指定存放路径
     * 
     * @param url
     *            下载链接
     * @param threadCount
     *            下载线程数
     * @param progressMonitor
     *            下载进度回调
     * @return 下载文件
     */
    public File download(String url, int threadCount, ProgressMonitor progressMonitor);

    /**
     * 下载文件，不指定存放路径
     * 
     * @param url
     *            下载链接
     * @param threadCount
     *            下载线程数
     * @param isNewDownload
     *            是否重新下载
     * @param progressMonitor
     *            下载进度回调
     * @return 下载文件
     */
    public File download(String url, int threadCount, boolean isNewDownload, ProgressMonitor progressMonitor);

}
