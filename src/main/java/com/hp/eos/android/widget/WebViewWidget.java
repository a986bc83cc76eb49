package com.hp.eos.android.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Picture;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.hp.eos.android.conf.SystemConfig;
import com.hp.eos.android.context.RuntimeContext;
import com.hp.eos.android.data.LuaImage;
import com.hp.eos.android.delegate.DelegateFactory;
import com.hp.eos.android.model.WebViewModel;
import com.hp.eos.android.sandbox.GlobalSandbox;
import com.hp.eos.android.sandbox.PageSandbox;
import com.hp.eos.android.service.HttpServiceImpl;
import com.hp.eos.android.service.NetworkService;
import com.hp.eos.android.service.dialog.DialogService;
import com.hp.eos.android.utils.ColorUtils;
import com.hp.eos.android.utils.MimeTypeUtils;
import com.hp.eos.android.utils.OSUtils;
import com.hp.eos.luajava.LuaFunction;

import java.io.File;
import java.io.FileOutputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * WebView Widget.
 */
public class WebViewWidget extends AbstractUIWidget<WebViewModel> implements WebViewWidgetDelegate {

    /**
     * Name of the file under the sandbox temp root that every content snapshot overwrites.
     */
    public static final String SNAP = "snap";
    private WebSettings webSettings;
    public WebView webView;
    private FrameLayout mainView;
    private ProgressBar bar;
    private AlertDialog alert;
    private String initSrc;
    /**
     * Zero-length array used only as a monitor; it guards genImage between the thread asking for a
     * snapshot and the UI thread producing it.
     */
    private Object[] imageLock = new Object[0];
    /**
     * True while a snapshot requested from a non-UI thread is still pending; cleared by the
     * UI-thread task under imageLock.
     */
    private boolean genImage = false;
    private NetworkService networkService = NetworkService.networkService;
    /**
     * Maps a URL scheme to the Lua function that handles it; setSchemeHandler unrefs a replaced
     * function and onDestroy unrefs all remaining ones.
     */
    private HashMap<String, LuaFunction> schemeHandlerMap = new HashMap<String, LuaFunction>();

    /**
     * Constructor;
     *
     * @param webViewModel WebViewModel
     * @param pageSandbox  PageSandbox
     */
    public WebViewWidget(WebViewModel webViewModel, PageSandbox pageSandbox) {
        super(webViewModel, pageSandbox);
    }

    /**
     * Uses the outermost of up to two parent activities as the context for the WebView and its
     * clients. The 5-pixel-high progress bar sits over the top of the WebView and has a max of 100
     * to match the 0–100 values from onProgressChanged. The configured user agent is put in front
     * of the WebView's default one. Plugin, zoom and form-data settings are only switched on or
     * off here when the model asks for them.
     */
    @SuppressWarnings("deprecation")
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreateView(Context context) {
        Activity activity = (Activity) context;
        if (activity.getParent() != null) {
            context = activity.getParent();
            if (activity.getParent().getParent() != null) {
                context = activity.getParent().getParent();
            }
        }
        webView = new WebView(context);
        mainView = new FrameLayout(context);
        bar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        mainView.addView(webView);
        FrameLayout.LayoutParams bar_layout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,
                5);
        mainView.addView(bar, bar_layout);
        bar.setMax(100);
        webSettings = webView.getSettings();

        // append UA
        if (SystemConfig.CURRENT != null) {
            String ua = webSettings.getUserAgentString();
            webSettings.setUserAgentString(SystemConfig.CURRENT.getHttpUserAgent() + " " + ua);
        }

        webSettings.setJavaScriptEnabled(true);
        if (Build.VERSION.SDK_INT >= 21)
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

        if (model.isEnablePlugin()) {
            webSettings.setPluginState(WebSettings.PluginState.ON);
        }

        if (model.isZoomable()) {
            webSettings.setSupportZoom(true);
            webSettings.setBuiltInZoomControls(true);
        }


        if (model.isDisableFormData()) {
            webSettings.setSaveFormData(false);
            webView.clearFormData();
        }
        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(false);
        webView.setFocusable(true);
        webView.requestFocus();
        webView.setWebViewClient(new TheWebViewClient(context));
        webView.setWebChromeClient(videoWebChromeclient = new VideoWebChromeClient());
    }

    /**
     * Applies opacity only when the live model differs from stableModel, then records the new
     * value so a repeated reload does nothing.
     */
    @Override
    protected void onReload() {
        super.onReload();
        if (stableModel.opaque != model.opaque) {
            stableModel.opaque = model.opaque;
            applyOpaque();
        }
    }

    public void _LUA_setOpaque(boolean opaque) {
        model.setOpaque(opaque);
        reload();
    }

    /**
     * Opaque pages get white unless the model has a background colour; a backgroundAlpha that is
     * not NaN is mixed into that colour. Non-opaque pages get a transparent WebView so the views
     * behind show through.
     */
    public void applyOpaque() {
        if (model.isOpaque()) {
            //default set white background;
            int color = Color.parseColor("#FFFFFF");
            if (model.backgroundColor != null) {
                if (!Float.isNaN(model.backgroundAlpha))
                    color = ColorUtils.getColorFromObject(model.backgroundColor, model.backgroundAlpha, getDefaultBackgroundColor());
                else
                    color = ColorUtils.getColorFromObject(model.backgroundColor, getDefaultBackgroundColor());
            }
            webView.setBackgroundColor(color);
        } else {
            webView.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    @Override
    public View innerView() {
        return mainView;
    }

    /**
     * Changes bar visibility at once, unlike setShowBusy, which only updates the model for the
     * next page start.
     */
    public void _LUA_Busyhidden(boolean isHidden) {
        model.setBusyhidden(isHidden);
        if (isHidden) {
            bar.setVisibility(View.GONE);
        } else {
            bar.setVisibility(View.VISIBLE);
        }
    }


    /**
     * If both src and srcPackage are set, both loads are started, and the package's index.html is
     * requested second.
     */
    @Override
    public void onCreated() {
        super.onCreated();
        if (model.getSrc() != null) {
            loadURL(model.getSrc());
            initSrc = model.getSrc();
        }
        if (model.getSrcPackage() != null) {
            String packageIndexHtml = pageSandbox.getDataPath() + "/" + model.getSrcPackage() + "/index.html";
            loadURL(packageIndexHtml);
        }
    }


    /**
     * Replacing a handler unrefs the old Lua function first so its reference is released; a null
     * func is stored as well, and containsKey in shouldOverrideUrlLoading still matches it.
     */
    @Override
    public void setSchemeHandler(String schemeName, LuaFunction func) {
        if (schemeHandlerMap.get(schemeName) != null) {
            OSUtils.unref(schemeHandlerMap.get(schemeName));
        }
        schemeHandlerMap.put(schemeName, func);
    }

    /**
     * Wraps the script in try/catch inside a javascript: URL so a script error is swallowed in the
     * page instead of surfacing.
     */
    @Override
    public void execute(String js) {
        Log.d(TAG, "js:----------------------------" + js);
        webView.loadUrl("javascript:try{" + js + ";}catch(err){;}");
    }

    /**
     * Tells the page it went to the background by calling its global onBackend function, if the
     * page defines one.
     */
    @Override
    public void onBackend() {
        super.onBackend();
        execute("try{onBackend();}catch(e){;}");
    }

    /**
     * Empty on purpose so the base widget does not paint a background; applyOpaque sets the
     * WebView colour instead.
     */
    @Override
    protected void applyBackground(View view) {

    }


    public void processLua(String lua) {
        Log.i("i", "进来了----------------2" + lua);
        if (lua == null) {
            return;
        }
        lua = lua.replace("lua:///", "");
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(lua);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        StringBuilder buf = new StringBuilder();
        String luahead = (String) jsonObject.opt("head");
        if (luahead != null) {
            buf.append(luahead.toString());
            buf.append("\n");
        }
        String luafunc = (String) jsonObject.opt("func");
        if (luafunc == null) {
            Log.i("i", "进来了----------------4" + lua);
            return;
        }
        buf.append(luafunc);

        Log.i("i", "------------------" + buf.toString());
        Object arg = jsonObject.opt("arg");
        if (arg instanceof String) {
            String argstr = (String) arg;
            if (argstr.length() != 0) {

                int i;
                int from = 0;
                // Each pass finds a backslash-u followed by four hex digits and replaces every
                // copy of that six-character escape with its character; a backslash-u without four
                // hex digits is stepped over by moving from past it.
                while ((i = argstr.indexOf("\\u", from)) != -1) {
                    if (i + 6 > argstr.length() || !argstr.substring(i + 2, i + 6).matches("[0-9a-fA-F]{4}")) {
                        from = i + 2;
                        continue;
                    }
                    String letterCode = argstr.substring(i, i + 6);//example:\u8fd9\u5220

                    argstr = argstr.replace(letterCode, decodeUnicode(letterCode));
                }
                // The argument goes in through a Lua global rather than being pasted into the
                // source, so quotes or brackets in it cannot change the generated code.
                String tempKey = "webview_process_arg";
                pageSandbox.pushGlobalObject(tempKey, argstr);
                buf.append("(" + tempKey + ")");          //add bracket
                Log.d(TAG, "exe lua with arg:" + buf.toString() + "============>:" + argstr);
                pageSandbox.runLuaBufferDirect(buf.toString(), null);
            } else {
                buf.append("()");  //add bracket
                Log.d(TAG, "exe lua no arg:" + buf.toString());
                OSUtils.execute(buf.toString(), pageSandbox);
            }
        } else {
            Log.d(TAG, "Unknown Type: " + arg);

            buf.append("()");  //add bracket
            Log.d(TAG, buf.toString());
            pageSandbox.runLuaBufferDirect(buf.toString(), null);
        }

        // optString returns an empty string when sent is absent, so no JavaScript callback is
        // scheduled in that case.
        final String sentJs = jsonObject.optString("sent");
        if (StringUtils.isNotEmpty(sentJs)) {
            RuntimeContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    execute(sentJs + "()");
                }
            });
        }
    }

    /**
     * A missing URL or a destroyed WebView hides the bar (unless busy display is off) and loads
     * nothing. The first URL ever given is kept in initSrc. A null from parseUrl means the URL
     * could not be resolved and an alert was already shown.
     */
    @Override
    public void loadURL(String url) {
        if (StringUtils.isEmpty(url) || webView == null) {
            if (!model.isBusyhidden())
                bar.setVisibility(View.GONE);
            return;
        }
        if (initSrc == null) {
            initSrc = url;
        }
        String parsedUrl = parseUrl(webView.getUrl(), url);
        if (parsedUrl != null) {
            webView.loadUrl(parsedUrl);
        }

    }


    private String parseUrl(String preUrl, String url) {
        String secureCode = StringUtils.trimToEmpty(GlobalSandbox.sandbox().getSecureCode());
        String userSN = StringUtils.trimToEmpty(GlobalSandbox.sandbox().getUserSN());
        url = url.replace("${SECURE_CODE}", secureCode);
        url = url.replace("${USER_SN}", userSN);

        if (!URLUtil.isValidUrl(url)) {
            String decodedUrl = Uri.decode(url);
            String urlNoParam = decodedUrl;
            int t = decodedUrl.indexOf('?');
            if (t > 0) {
                urlNoParam = decodedUrl.substring(0, t);
            }

            File f = this.pageSandbox.resolveFile(urlNoParam);

            boolean fileNotFound = false;
            if (f == null || !f.exists()) {
                fileNotFound = true;
                if (!urlNoParam.startsWith("app://")) {
                    f = pageSandbox.getDataFile(urlNoParam);
                    if (f == null || !f.exists()) {
                        f = new File(urlNoParam);
                        fileNotFound = !f.exists();
                    } else {
                        fileNotFound = false;
                    }
                }

            }
            if (fileNotFound && StringUtils.isNotEmpty(preUrl)) {
                try {
                    URL baseUrl = new URL(preUrl);
                    URL turi = new URL(baseUrl, url);
                    url = turi.toString();
                } catch (MalformedURLException e) {
                    DialogService.dialogService.alertAsync("page not found", url, "ok");
                    url = null;
                }
            } else {
                Uri uri = Uri.fromFile(f);
                if (t > 0) {
                    url = uri.toString() + decodedUrl.substring(t);
                } else {
                    url = uri.toString();
                }
            }
        }
        return url;
    }

    /**
     * Clears the static fullscreen fields, blanks and frees the page, then destroys the WebView
     * and nulls it; loadURL and getContentSnapshot check for the null, so calls after destruction
     * return early.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        for (LuaFunction func : schemeHandlerMap.values()) {
            func.unref();
        }
        xCustomView = null;
        videoWebChromeclient = null;
        webView.loadUrl("about:blank");
        webView.freeMemory();
        mainView.setVisibility(View.GONE);
        webView.destroy();
        webView = null;
    }

    @Override
    public void release() {
    }

    private String decodeUnicode(String theString) {
        char aChar;
        StringBuilder unicodeStr = new StringBuilder();
        for (int x = 0; x > -1; ) {
            int multiIdx = theString.indexOf("\\\\u", x + 2);
            String unicode = multiIdx == -1 ? theString.substring(x + 2, theString.length()) :
                    theString.substring(x + 2, multiIdx);
            aChar = (char) (Integer.parseInt(unicode, 16));
            unicodeStr.append(String.valueOf(aChar));
            x = multiIdx;
        }
        return unicodeStr.toString();
    }

    /**
     * Gives keyboard focus back to the WebView each time the page returns to the front.
     */
    @Override
    public void onFront() {
        super.onFront();
        webView.requestFocus();
    }


    /**
     * Shows a non-cancelable dialog that closes itself after expireTime milliseconds, 1000 by
     * default. A zero or non-numeric expireTime keeps the default, since NumberUtils.toFloat
     * returns 0 for text it cannot parse: "2500" closes after 2.5 s, "abc" after 1 s. The value is
     * cut to an int before scheduling.
     */
    @Override
    public void showMessage(Map<String, Object> arg) {
        String title = null;
        String message = null;
        float expireTime = 1000f;

        if (arg.get("title") != null)
            title = arg.get("title").toString();
        if (arg.get("message") != null)
            message = arg.get("message").toString();
        if (arg.get("expireTime") != null && NumberUtils.toFloat(arg.get("expireTime").toString()) != 0f)
            expireTime = NumberUtils.toFloat(arg.get("expireTime").toString());

        final AlertDialog alertView = new AlertDialog.Builder(webView.getContext()).create();
        alertView.setTitle(title);
        alertView.setMessage(message);
        alertView.setCancelable(false);
        alertView.show();

        webView.postDelayed(new Runnable() {
            @Override
            public void run() {
                alertView.dismiss();
            }
        }, (int) expireTime);
    }

    /**
     * Accepts any object from Lua, but onPageFinished in the client calls it only when it is a
     * LuaFunction.
     */
    private Object onPageFinished;

    public void _LUA_setOnPageFinished(Object fn) {
        onPageFinished = fn;
    }

    /**
     * The base URL is the sandbox folder with a trailing slash, so relative links and images in
     * the HTML resolve inside that folder. Non-string data is ignored, and any failure is only
     * printed.
     */
    @Override
    public void loadHTML(Object data, String baseFolder) {
        try {
            if (data instanceof String) {
                String baseURL = "file://" + pageSandbox.getFolder(baseFolder).getAbsolutePath() + "/";
                webView.loadDataWithBaseURL(baseURL, (String) data, "text/html", "utf-8", null);
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    /**
     * Applies only the keys present, in a fixed order: src first (which starts a load), then form
     * data, plugins, zoom and busy display, and srcPackage last, which starts a second load when
     * given. showBusy is skipped until the WebView exists.
     */
    @Override
    public void setData(Object data) {
        if (data instanceof Map) {

            @SuppressWarnings("unchecked")
            Map<String, Object> map = (Map<String, Object>) data;
            String src = (String) map.get("src");
            if (src != null)
                setSrc(src);
            Object disableFormData = map.get("disableFormData");
            if (disableFormData != null)
                setDisableFormData(disableFormData);
            Object enablePlugin = map.get("enablePlugin");
            if (enablePlugin != null)
                setEnablePlugin(enablePlugin);

            Object zoomable = map.get("zoomable");
            if (zoomable != null)
                setZoomable(zoomable);

            Object showBusy = map.get("showBusy");
            if (showBusy != null)
                if (webView != null) {
                    setShowBusy(showBusy);
                }

            String srcPackage = (String) map.get("srcPackage");
            if (srcPackage != null) {
                setSrcPackage(srcPackage);
            }
        }
    }

    /**
     * Keeps the context chosen in onCreateView so external links can start activities from it.
     */
    private final class TheWebViewClient extends WebViewClient {
        private Context context;

        public TheWebViewClient(Context context) {
            this.context = context;
        }

        /**
         * Returns true for URLs it handles itself, so the WebView does not load them; false lets
         * normal loading go on. The scheme comes from java.net.URI, falling back to the text
         * before "://" when URI parsing fails. Registered scheme handlers are checked first, so a
         * handler for "lua" or "external" takes precedence over the built-in branches. Any
         * exception in this method leaves the URL to normal loading.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String urlStr) {
            try {
                if (webView == null) {
                    bar.setVisibility(View.GONE);
                }
                Log.d(TAG, "shouldOverrideUrlLoading url:" + "---------" + urlStr);
                String url = networkService.urldecode(urlStr);
                boolean consumed = false;
                String scheme = null;
                try {
                    URI uri = new URI(url);
                    scheme = uri.getScheme();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    try {
                        String[] tmp = url.split("://");
                        scheme = tmp[0];
                    } catch (Exception exx) {
                        exx.printStackTrace();
                    }
                }

                if (schemeHandlerMap.containsKey(scheme)) {
                    consumed = true;
                    Log.d(TAG, "execute url:" + scheme + "---------" + urlStr);
                    // The handler receives a delegate for this widget and the raw, still-encoded
                    // URL.
                    schemeHandlerMap.get(scheme).executeWithoutReturnValue(DelegateFactory.create(WebViewWidget.this), urlStr);
                } else if (url.startsWith("about:")) {
                    consumed = true;
                } else if (url.startsWith("lua:///")) {
                    consumed = true;
                    // Only the app's own pages run Lua: local ones and those of its server.
                    String page = view.getUrl();
                    if (!URLUtil.isNetworkUrl(page) || HttpServiceImpl.isServerUrl(page)) {
                        processLua(url);
                    }
                } else if (url.startsWith("external:")) {
                    url = url.substring("external:".length());
                    url = parseUrl(view.getUrl(), url);
                    if (url != null && URLUtil.isValidUrl(url)) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        String extension = MimeTypeUtils.getMimeType(url);
                        if (extension != null) {
                            intent.setDataAndType(Uri.parse(url), extension);
                        } else {
                            intent.setData(Uri.parse(url));
                        }
                        try {
                            context.startActivity(intent);
                        } catch (Exception ex) {
                            Log.w("Unable to open the url by using external program: " + url, ex);
                            view.loadUrl(url);
                        }
                    }
                    consumed = true;
                }
                return consumed;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        /**
         * Shows the progress bar at the start of each page load unless busy display is off.
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

            if (!model.isBusyhidden() && webView != null) {
                bar.setVisibility(View.VISIBLE);
            }
            if (webView == null && !model.isBusyhidden()) {
                bar.setVisibility(View.GONE);
            }
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // The Lua callback runs once per finished load, a second later so the page can draw.
            view.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (onPageFinished != null && onPageFinished instanceof LuaFunction) {
                        ((LuaFunction) onPageFinished).executeWithoutReturnValue();
                    }
                }
            }, 1000);

            // Hides the bar straight away, while the Lua callback waits for its delay.
            if (!model.isBusyhidden()) {
                bar.setVisibility(View.GONE);
            }

        }

        /**
         * On a load error, hides the bar and shows the sandbox's error/no-connection.html page
         * when that file exists.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode,
                                    String description, String failingUrl) {
            if (!model.isBusyhidden()) {
                bar.setVisibility(View.GONE);
            }
            String noConnectHtml = pageSandbox.resolveFile("error/no-connection.html").getAbsolutePath();
            if (noConnectHtml != null) {
                File noConnnectio = new File(noConnectHtml);
                if (noConnnectio.exists())
                    loadURL(noConnectHtml);

            }
        }
    }

    /**
     * Reuses the single alert dialog held by the widget, showing it with the new text.
     */
    private void setCoverMessage(String message) {
        alert.setMessage(message);
        alert.show();
    }

    private void hideCoverMessage() {
        alert.dismiss();
    }

    public String getSrc() {
        return model.getSrc();
    }


    public String getSrcPackage() {
        return model.getSrcPackage();
    }

    /**
     * Stores the package name and loads <data path>/<package>/index.html through loadURL.
     */
    public void setSrcPackage(String src) {
        model.setSrcPackage(src);
        String packageIndexHtml = pageSandbox.getDataPath() + "/" + model.getSrcPackage() + "/index.html";
        loadURL(packageIndexHtml);
    }

    public void setSrc(String src) {
        model.setSrc(src);
        loadURL(model.getSrc());
    }

    public boolean getDisableFormData() {
        return model.isDisableFormData();
    }

    /**
     * Accepts a Boolean or text that BooleanUtils.toBoolean reads ("true", "yes", "on" give true).
     * A false value only updates the model; WebView settings switched on earlier stay as they are,
     * which also holds for setEnablePlugin and setZoomable.
     */
    public void setDisableFormData(Object o) {
        if (o == null) {
            return;
        }
        boolean b = o instanceof Boolean ? (Boolean) o : BooleanUtils.toBoolean(o.toString());
        model.setDisableFormData(b);
        if (model.isDisableFormData()) {
            webSettings.setSaveFormData(false);
            webView.clearFormData();
        }
    }

    public boolean getEnablePlugin() {
        return model.isEnablePlugin();
    }

    public void setEnablePlugin(Object value) {
        if (value == null) {
            return;
        }
        boolean b = value instanceof Boolean ? (Boolean) value : BooleanUtils.toBoolean(value.toString());
        model.setEnablePlugin(b);

        if (model.isEnablePlugin())
            webSettings.setPluginState(WebSettings.PluginState.ON);
    }

    public boolean getZoomable() {
        return model.isZoomable();
    }

    public void setZoomable(Object value) {
        if (value == null) {
            return;
        }
        boolean b = value instanceof Boolean ? (Boolean) value : BooleanUtils.toBoolean(value.toString());
        model.setZoomable(b);

        if (model.isZoomable()) {
            webSettings.setSupportZoom(true);
            webSettings.setBuiltInZoomControls(true);
        }

    }


    public boolean getShowBusy() {
        return !model.isBusyhidden();
    }

    /**
     * Only stores the inverse in the model as busyhidden; the bar's current visibility is left
     * alone until the next page start or finish.
     */
    public void setShowBusy(Object value) {
        if (value == null) {
            return;
        }
        boolean b = value instanceof Boolean ? (Boolean) value : BooleanUtils.toBoolean(value.toString());
        model.setBusyhidden(!b);
    }


    /**
     * WebChromeClient.
     *
     */
    public class VideoWebChromeClient extends WebChromeClient {

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            ((Activity) webView.getContext())
                    .setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            mainView.setVisibility(View.GONE);
            if (xCustomView != null) {
                callback.onCustomViewHidden();
            } else {
                ((ViewGroup) webView.getRootView()).addView(view);
                xCustomView = view;
                xCustomViewCallback = callback;
            }
        }

        @Override
        public void onShowCustomView(View view, int requestedOrientation,
                                     CustomViewCallback callback) {
            ((Activity) webView.getContext())
                    .setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            mainView.setVisibility(View.GONE);
            if (xCustomView != null) {
                callback.onCustomViewHidden();
            } else {
                ((ViewGroup) webView.getRootView()).addView(view);
                xCustomView = view;
                xCustomViewCallback = callback;
            }

        }

        /**
         * Nothing happens when no custom view is showing; otherwise portrait is forced back, the
         * page is told the view closed, and the frame is shown again.
         */
        @Override
        public void onHideCustomView() {
            if (xCustomView == null)// not full screen
                ;
            else {
                // Hide the custom view.
                ((Activity) webView.getContext())
                        .setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                xCustomViewCallback.onCustomViewHidden();
                ((ViewGroup) webView.getRootView()).removeView(xCustomView);
                xCustomView = null;
                mainView.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Progress arrives as 0–100, which matches the bar's max set in onCreateView.
         */
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            bar.setProgress(newProgress);
        }
    }

    /**
     * Static, so every WebViewWidget shares these two fields; onDestroy of any instance clears
     * both.
     */
    public static VideoWebChromeClient videoWebChromeclient;
    public static View xCustomView;
    private WebChromeClient.CustomViewCallback xCustomViewCallback;

    /**
     * Drawing must happen on the UI thread. From another thread the work is posted there and this
     * thread waits on imageLock in 1-second slices until the task clears genImage; wait releases
     * the lock, which lets the task enter its synchronized block. An interrupt triggers notifyAll
     * and the loop keeps waiting while the flag is still set. Returns null when the WebView is
     * gone or drawing failed.
     */
    @Override
    public LuaImage getContentSnapshot() {
        LuaImage img = null;
        if (webView == null) {
            return null;
        } else if (RuntimeContext.isMainThread()) {
            img = getContentSnapshotInner();
        } else {
            final LuaImage[] store = new LuaImage[1];
            synchronized (imageLock) {
                genImage = true;
                RuntimeContext.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        store[0] = getContentSnapshotInner();
                        synchronized (imageLock) {
                            genImage = false;
                            imageLock.notifyAll();
                        }
                    }
                });

                while (genImage) {
                    try {
                        imageLock.wait(1000);
                    } catch (InterruptedException e) {
                        imageLock.notifyAll();
                    }
                }
            }
            img = store[0];
        }
        return img;
    }

    /**
     * Draws the captured page picture into an RGB_565 bitmap, which has no alpha channel. When the
     * picture has no size, the whole window of the root activity is drawn instead. The bitmap is
     * saved as PNG to the shared snap file, replacing the last snapshot; PNG is lossless, so the
     * quality value 80 has no effect. Any failure is printed and null is returned.
     */
    private LuaImage getContentSnapshotInner() {
        LuaImage img = null;
        try {
            Picture p = webView.capturePicture();
            Bitmap bitmap;
            if (p.getWidth() > 0 && p.getHeight() > 0) {
                bitmap = Bitmap.createBitmap(p.getWidth(), p.getHeight(), Bitmap.Config.RGB_565);
                Canvas canvas = new Canvas(bitmap);
                canvas.drawPicture(p);
                ///进行一次叠绘
                p.draw(canvas);
            } else {
                View cv = RuntimeContext.getRootActivity().getWindow().getDecorView();
                bitmap = Bitmap.createBitmap(cv.getWidth(), cv.getHeight(), Bitmap.Config.RGB_565);
                Canvas canvas = new Canvas(bitmap);
                cv.draw(canvas);
            }

            File f = new File(GlobalSandbox.sandbox().getTempRoot(), SNAP);
            try {
                if (f.exists()) {
                    f.delete();
                }
                FileOutputStream out = new FileOutputStream(f);
                try {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 80, out);
                } finally {
                    out.close();
                }
                img = LuaImage.create(f.getAbsolutePath());

            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        return img;
    }

    @Override
    public void onRemove() {
        super.onRemove();
    }


}
