/*
 * Hosts the page runtime in one activity, from boot to the back key. At start it reads
 * app.properties and may show an environment chooser. It then starts RuntimeContext with itself as
 * listener. When onSystemStart arrives, the splash is replaced by a RootLayout and the bootstrap
 * app is pushed. Navigation state is a stack of application models, each holding a stack of page
 * models, kept by the shared ApplicationModelManager. Each navigation method changes those stacks
 * and mirrors the change in one fragment transaction, with every fragment tagged by its
 * PageModel.toString(). Rotation, shake, push payload and foreground changes become events sent to
 * GlobalSandbox on new threads.
 */
package com.hp.eos.android.activity;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.hp.eos.android.conf.Storage;
import com.hp.eos.android.conf.SystemConfig;
import com.hp.eos.android.context.RuntimeContext;
import com.hp.eos.android.context.model.Action;
import com.hp.eos.android.context.model.ApplicationModel;
import com.hp.eos.android.context.model.ApplicationModelManager;
import com.hp.eos.android.context.model.PageModel;
import com.hp.eos.android.data.EOSMap;
import com.hp.eos.android.event.ShakeListener;
import com.hp.eos.android.event.notification.HandleAppProcessesEvent;
import com.hp.eos.android.event.notification.PushNotificationEvent;
import com.hp.eos.android.event.notification.ShakeEvent;
import com.hp.eos.android.event.notification.WillRotateDirectionEvent;
import com.hp.eos.android.exception.InitializeException;
import com.hp.eos.android.fragment.NormalFragment;
import com.hp.eos.android.sandbox.GlobalSandbox;
import com.hp.eos.android.service.DeviceService;
import com.hp.eos.android.service.DeviceServiceImpl;
import com.hp.eos.android.service.ESRegistry;
import com.hp.eos.android.service.IService;
import com.hp.eos.android.service.LUA_BeaconService;
import com.hp.eos.android.service.LUA_ContactsServiceImpl;
import com.hp.eos.android.service.LUA_DeviceInfoService;
import com.hp.eos.android.service.LUA_DocumentPreviewServiceImpl;
import com.hp.eos.android.service.LUA_EmailServiceImpl;
import com.hp.eos.android.service.LUA_FileService;
import com.hp.eos.android.service.LUA_ImageServiceImpl;
import com.hp.eos.android.service.LUA_LocalNotificationService;
import com.hp.eos.android.service.LUA_LocationServiceImpl;
import com.hp.eos.android.service.LUA_MP3Service;
import com.hp.eos.android.service.LUA_PhotoServiceImpl;
import com.hp.eos.android.service.LUA_PresentationService;
import com.hp.eos.android.service.LUA_ZBarService;
import com.hp.eos.android.service.dialog.DialogHolder;
import com.hp.eos.android.utils.CLog;
import com.hp.eos.android.utils.PerfHelper;
import com.hp.eos.android.utils.ThreadPool;
import com.hp.eos.android.utils.WidgetFactory;
import com.hp.eos.android.view.ProgressMonitor;
import com.hp.eos.android.view.RootLayout;
import com.hp.eos.android.widget.WebViewWidget;
import com.hp.eos.luajava.LuaState;
import com.hp.eos.prepkg.reader.PrepkgFileManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Stack;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

/**
 * 主容器。<br/>
 * 
 * 所有的流程控制，如前进，返回，横竖屏切换等。
 */
@SuppressLint("NewApi")
public class PageContainerActivity extends FragmentActivity implements PageContainer,
	RuntimeContext.RuntimeContextListener,
	RuntimeContext.InitializeListener,
	ProgressMonitor,
	GlobalSandbox.GlobalRootPath {
	/**
	 * Values of the cached root check; systemRootState starts at the "unknown" value -1, so only
	 * the first call to isRootSystem touches the file system.
	 */
	private static final int kSystemRootStateUnknow = -1;
	private static final int kSystemRootStateDisable = 0;
	private static final int kSystemRootStateEnable = 1;
	/**
	 * Static, so the cached answer is shared by every instance and survives activity recreation
	 * within the process.
	 */
	private static int systemRootState = kSystemRootStateUnknow;

    /**
     * 返回时间
     */
	private Date lastBackClickTime = new Date();
	@SuppressWarnings("unused")
	private String TAG = this.getClass().getSimpleName();
	/**
	 * Process-wide singleton; onKeyDown also reaches it through
	 * ApplicationModelManager.getInstance(), so both names refer to the same stacks.
	 */
	private ApplicationModelManager modelManager = ApplicationModelManager.getInstance();

	/**
	 * Created in initLuaPages on the UI thread, so it posts to the main looper; it stays null
	 * until the first page set-up has run.
	 */
	public static Handler utilsHandler;
	/**
	 * Assigned in initLuaPages and also used as the lock for every navigation method. Calling
	 * push, pop or the other pop methods before it is set makes synchronized throw
	 * NullPointerException.
	 */
	public FragmentManager fragmentManger;
	//上一个界面
	NormalFragment oldFragment;

	//动画效果
	int[] anims_in = {};
	/**
	 * Parallel to anims_in: an action type indexes both arrays to pick an enter/exit pair. Both
	 * are empty until initLuaPages, so push skips animations before then.
	 */
	int[] anims_out = {};

	/**
	 * Holds the environment chooser from askForEnv; onSystemStop dismisses it if it is still
	 * showing.
	 */
	public Dialog dialog;

	/**
	 * Id given to the RootLayout; addFragment adds every page fragment into the view with this id,
	 * so root must be in place first.
	 */
	public static final int ROOT_ID = 19099990;

	/**
	 * 根布局
	 */
	public RootLayout root;

	public static final String USERID_KEY = "userid_key";

	/**
	 * 摇一摇监听
	 */
	public ShakeListener mShakeListener = null;

	/**
	 * 获取资源ID
	 * @param source
	 * @return
	 */
	public int getId(String source){
		// Resolves an animation resource by name in this package; getIdentifier returns 0 when no
		// such resource exists.
		int id  = getResources().getIdentifier(source, "anim", getPackageName());
		return id;
	}

	/**
	 * Cleared by pop, popApp and popAndPushApp. pop(true) and popPage set it to the app id
	 * followed by the page id, e.g. app "mail" and page "inbox" give "mailinbox".
	 */
	public String current = "";

	/**
	 * 屏幕方向变化时分发旋转事件
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Each event is dispatched on a fresh thread so the UI thread doesn't wait for handlers.
		// Any landscape orientation is reported as "left", and other orientation values send no
		// event.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			new Thread(){
				public void run() {
					WillRotateDirectionEvent be = new WillRotateDirectionEvent("left");
					GlobalSandbox.sandbox().dispatchEvent(be);
				};
			}.start();

		} else if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
			new Thread(){
				public void run() {
					WillRotateDirectionEvent be = new WillRotateDirectionEvent("portrait");
					GlobalSandbox.sandbox().dispatchEvent(be);
				};
			}.start();
		}

		// The base call runs after the threads start, so handlers may run before or after the
		// framework finishes its own handling.
		super.onConfigurationChanged(newConfig);
	}

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The window feature must be requested before any content view is set; setContentView
		// happens later, inside initFrameWork.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
		super.onCreate(savedInstanceState);

		initFrameWork();
	}

	/**
	 * Looks for an executable named su in five common binary directories. The first hit stores
	 * "enabled"; if nothing is found or an exception occurs, "disabled" is stored. Later calls
	 * return the stored state.
	 */
	public static boolean isRootSystem() {
		if (systemRootState == kSystemRootStateEnable) {
			return true;
		} else if (systemRootState == kSystemRootStateDisable) {
			return false;
		}

		String[] kSuSearchPaths = { "/system/bin/", "/system/xbin/", "/system/sbin/", "/sbin/", "/vendor/bin/" };

		try {
			for (int i = 0; i < kSuSearchPaths.length; i++) {
				File file = new File(kSuSearchPaths[i] + "su");
				if (file != null && file.exists()) {
					systemRootState = kSystemRootStateEnable;
					return true;
				}
			}
		} catch (Exception e) {

		}
		systemRootState = kSystemRootStateDisable;
		return false;
	}

	/**
	 * 初始化框架
	 */
	public void initFrameWork() {
		// System proxy settings are handed to LuaState; a missing port becomes 0. A port that
		// isn't a number throws NumberFormatException here, because this parse is outside the try
		// below.
		String proxyHost = System.getProperty("http.proxyHost");
		String proxyPort = System.getProperty("http.proxyPort");

		LuaState.setProxy(proxyHost, (proxyPort == null ? 0 : Integer.parseInt(proxyPort)));

		try {
			Class<?> SystemProperties = Class.forName("android.os.SystemProperties");

			Method method = SystemProperties.getMethod("get", new Class[] { String.class });

			ArrayList<String> servers = new ArrayList<String>();

			String[] names = new String[] { "net.dns1", "net.dns2", "net.dns3", "net.dns4" };

			for (String name : names) {
				String value = (String) method.invoke(null, name);

				if (value != null && !"".equals(value) && !servers.contains(value)) {
					servers.add(value);
				}
			}
			if(servers.size()>0) LuaState.setDNSServers(StringUtils.join(servers, ","));
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		// RuntimeContext must be initialised before loadSystemConfig and askForEnv, since both
		// call RuntimeContext.getString for their messages.
		RuntimeContext.init(getApplicationContext());

		// This activity serves as both current and root activity until another activity replaces
		// the current one.
		RuntimeContext.setCurrentActivity(this);
		RuntimeContext.setRootActivity(this);
		DialogHolder.init();
		getWindow().setFormat(PixelFormat.RGB_565);

		// A plain splash container; it stays on screen until initLuaPages swaps in the RootLayout.
		RelativeLayout container = new RelativeLayout(this);

		setContentView(container);

		setBackground(container);

		beginInitEnv();
		// Records the start-up orientation in a static so other code can compare against it.
		SystemConfig.DEFAULT_CONFIG_ORIENTATION = getResources().getConfiguration().orientation;
		SystemConfig config;
		try {
			// A load failure shows the fatal error dialog and stops set-up here, so no listener is
			// added and no battery receiver is registered.
			config = loadSystemConfig(getAssets());
		} catch (InitializeException e) {
			onInitializeException(e);
			return;
		}

		// Registered before start so no callback is missed; onSystemStart removes it again.
		RuntimeContext.addListener(this);

		// config is null when runtime mode is on. In that case the start happens later, from the
		// chooser buttons in askForEnv.
		if (config != null)
			RuntimeContext.start(getApplicationContext(), this, this);
		
		batteryLevel();
	}

	/**
	 * Walks the tree depth-first and prints every path. listFiles returns null for a non-directory
	 * or on an I/O error, which makes the for-each throw NullPointerException.
	 */
	public void getLibsInfo(File file){
		System.out.println("file====="+file.getAbsolutePath());
		for(File f:file.listFiles()){
			if(f.isDirectory()){
				getLibsInfo(f);
			}else{
				System.out.println("file=====1"+f.getAbsolutePath());
			}
		}
	}


	/**
	 * 初始化环境前调用，子类可覆盖。
	 */
	public void beginInitEnv(){

	}

	/**
	 * 加载系统配置
	 * @param assetManager
	 * @throws InitializeException
	 */
	private SystemConfig loadSystemConfig(AssetManager assetManager) throws InitializeException {
		// A missing file or a parse error becomes an InitializeException with a localised message.
		// The stream is closed on every path.
		Properties props = new Properties();
		InputStream is = null;
		try {
			is = assetManager.open("app.properties");

			props.load(is);
		} catch (Exception e) {
			Log.e(TAG, "Unable to load the SystemConfig from the app.properties.", e);
			throw new InitializeException(RuntimeContext.getString("boot_error_property_notfound"));
		} finally {
			IOUtils.closeQuietly(is);
		}

		SystemConfig r = null;

		// Only the exact value "on" enables the chooser. A missing key defaults to "off", and then
		// the "default" environment is loaded directly.
		if (props.getProperty("runtime", "off").equals("on")) {
			List<String> envs = new ArrayList<String>();

			// Guarantees a default choice. With runtime.test=Test Server and no runtime.default,
			// envs becomes ["default=Default", "test=Test Server"], though the set order of the
			// loop can vary. A plain "runtime." key gives an empty name and is skipped.
			if (!props.containsKey("runtime.default")) {
				envs.add("default=Default");
			}

			/*
			 *	runtime为on时采用弹出窗口的方式选择当前环境。
			 */
			for (Object propKey : props.keySet()) {
				String key = (String) propKey;

				if (key.startsWith("runtime.")) {
					String env = key.substring("runtime.".length());

					if (StringUtils.isNotEmpty(env)) {
						envs.add(env + "=" + props.getProperty(key));
					}
				}
			}

			// Shows the dialog and returns at once, so r stays null and the caller does not start
			// the runtime itself.
			askForEnv(props, envs);
		} else {
			r = SystemConfig.load("default", props);
		}

		return r;
	}

	/**
	 * 弹出式窗口
	 * @param props
	 * @param envs
	 */
	public void askForEnv(final Properties props, final List<String> envs) {
		// Each entry is "id=label". The button shows the text after the first '=', and a click
		// loads the environment named before it. The click then asks whether to wipe that
		// environment's storage, and either answer starts the runtime.
		dialog = new Dialog(this);
		dialog.setTitle(RuntimeContext.getString("boot_dialog_choise_title"));

		LinearLayout root = new LinearLayout(this);
		root.setPadding(10, 10, 10, 10);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		for (final String env : envs) {
			Button button = new Button(this);
			button.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			button.setText(StringUtils.substringAfter(env, "="));
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					final SystemConfig config;

					try {
						// substringBefore/After split at the first '=', so "test=A=B" loads
						// environment "test" and shows "A=B". A load failure ends in the fatal
						// error dialog.
						config = SystemConfig.load(StringUtils.substringBefore(env, "="), props);
					} catch (InitializeException e) {
						onInitializeException(e);
						return;
					}

					final DialogInterface.OnClickListener doStart = new Dialog.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							RuntimeContext.start(getApplicationContext(), PageContainerActivity.this, PageContainerActivity.this);
						}
					};

					final AlertDialog askForClean = new AlertDialog.Builder(PageContainerActivity.this)
					.setTitle(RuntimeContext.getString("boot_dialog_clean_title"))
					.setPositiveButton(RuntimeContext.getString("boot_dialog_clean_lable_sure"), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Wipes the storage home of the chosen configuration under the root
							// picked by getRootFile; an IOException is ignored and the start goes
							// ahead anyway.
							File rootBase = getRootFile();
							File root = new File(rootBase, config.getStorageHome());

							try {
								FileUtils.deleteDirectory(root);
							} catch (IOException e) {
							}

							doStart.onClick(dialog, which);
						}
					}).setNegativeButton(RuntimeContext.getString("boot_dialog_clean_lable_cancel"), doStart).create();

					// Not cancelable, so the user must pick wipe or keep; the chooser is dismissed
					// first so only one dialog is shown.
					askForClean.setCancelable(false);

					PageContainerActivity.this.dialog.dismiss();

					askForClean.show();
				}
			});

			root.addView(button);
		}

		dialog.setContentView(root);
		// Not cancelable, so the runtime can only be started through one of the buttons.
		dialog.setCancelable(false);
		dialog.show();
	}

    /**
     * 背景设置
     * @param container
     */
	protected void setBackground(RelativeLayout container) {
		// Drawables are looked up by name; a missing "splash" resource gives id 0, which clears
		// the background.
		container.setBackgroundResource(getResources().getIdentifier("splash", "drawable", getPackageName()));

		ImageView logo = new ImageView(container.getContext());
		logo.setBackgroundResource(getResources().getIdentifier("logo", "drawable", getPackageName()));

		RelativeLayout.LayoutParams logoParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		logoParam.addRule(RelativeLayout.CENTER_IN_PARENT);

		RelativeLayout.LayoutParams logoHorizontalParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		logoHorizontalParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
	}

    /**
     * get rootFile;
     * 1：优先使用已保存的当前版本根路径；
     * 2：非SD卡存储时使用内置空间，剩余空间足够则直接返回；
     * 3：否则在挂载的存储设备中查找剩余空间足够的路径，作为该App的根路径
     * @return
     */
	@Override
	public File getRootFile() {
		// The key includes the app version, so each version keeps its own saved root; for version
		// "2.1" the key ends in "2.1". A saved path is reused only if it still exists and is
		// writable.
		String rootBasePath = PerfHelper.getStringData("current_version_root_path_key" + SystemConfig.CURRENT.getAppVersion());
		File rootBase = null;
		if (!StringUtils.isEmpty(rootBasePath)) {
			File currentFile = new File(rootBasePath);
			if(currentFile.exists() && currentFile.canWrite()){
				rootBase = currentFile;
				return rootBase;
			}
		}

		// The configured minimum is in megabytes; e.g. 100 becomes 104857600 bytes. Free space
		// must be strictly greater than this.
		long limte=SystemConfig.CURRENT.getStorageMinLimit()* 1024L * 1024;
		File externalFile = getExternalFilesDir("");

		// Debug builds use the top of external storage instead of the app-specific external
		// directory.
		if(SystemConfig.isDebug)
			externalFile = Environment.getExternalStorageDirectory();

		// Internal storage is tried first when external storage is unmounted, the external
		// directory is missing, or storage is not SDCARD. If free space there is too small or
		// unknown, the search falls through to mounted devices even when SDCARD was not
		// configured.
		if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) || !externalFile.exists() || SystemConfig.CURRENT.getStorage()!=Storage.SDCARD){
			rootBase=getFilesDir();
			Map<String,Object> fileInfo = DeviceServiceImpl.getFileInfo(rootBase);
			if(fileInfo!=null && fileInfo.containsKey("freeSpace")){
				long freeSpace=(long) fileInfo.get("freeSpace");
				if(freeSpace>limte)
					return rootBase;
			}
		}

		// First pass: only the first writable mount that contains externalFile is checked. With
		// enough room, externalFile itself is returned rather than the mount root. The loop then
		// stops whatever the outcome.
		ArrayList<String> devMountList = DeviceServiceImpl.getExtSDCardPaths();
		int count=devMountList.size();

		/**
		 * 优先存储于默认目录所在的设备
		 */
		for(int i=0;i<count;i++){
			String path = devMountList.get(i);
			File file = new File(path);
			if(file.isDirectory() && file.canWrite()){
				if(externalFile.getAbsolutePath().startsWith(file.getAbsolutePath())){
					Map<String,Object> fileInfo = DeviceServiceImpl.getFileInfo(file);

					if(fileInfo!=null && fileInfo.containsKey("freeSpace")){
						long freeSpace=(long) fileInfo.get("freeSpace");
						if(freeSpace>limte){
							rootBase = externalFile;
							return rootBase;
						}
					}
					break;
				}
			}
		}

		//默认目录空间不足时，取其他剩余空间足够的设备.
		for(int i=0;i<count;i++){
			String path = devMountList.get(i);
			File file = new File(path);
			if(file.isDirectory() && file.canWrite()){
				if(externalFile.getAbsolutePath().startsWith(file.getAbsolutePath())){
					continue;
				}
				Map<String,Object> fileInfo = DeviceServiceImpl.getFileInfo(file);
				if(fileInfo!=null && fileInfo.containsKey("freeSpace")){
					long freeSpace=(long) fileInfo.get("freeSpace");
					if(freeSpace>limte){
						rootBase=file;
						return rootBase;
					}
				}
			}
		}

		// If the internal branch set rootBase but found too little space, that internal directory
		// is returned; otherwise the fallback is externalFile, whatever its free space.
		if (rootBase == null){
			//没有可用的sd卡(默认目录不可用，外部sd卡不可用)返回默认路径
			rootBase = externalFile;
		}

		return rootBase;
	}


	@Override
	public void beforeInitialize() {

	}

	@Override
	public void onInitialize() throws InitializeException {
		// Called through InitializeListener. The order is: the environment hook, core service
		// registration, the optional weixin service, the widget and global-service hooks, then
		// resources. Any hook may abort start-up by throwing InitializeException.
		GlobalSandbox sandbox = GlobalSandbox.sandbox();

		initialEnvironment(sandbox);

		// 注册核心服务
		ESRegistry.getInstance().registerService("documentpreview", LUA_DocumentPreviewServiceImpl.class, getApplicationContext());
		ESRegistry.getInstance().registerService("location", LUA_LocationServiceImpl.class, getApplicationContext());
		ESRegistry.getInstance().registerService("email", LUA_EmailServiceImpl.class, getApplicationContext());
		ESRegistry.getInstance().registerService("contacts", LUA_ContactsServiceImpl.class, getApplicationContext());
		ESRegistry.getInstance().registerService("photo", LUA_PhotoServiceImpl.class, getApplicationContext());
		ESRegistry.getInstance().registerService("image", LUA_ImageServiceImpl.class, getApplicationContext());
		ESRegistry.getInstance().registerService("file", LUA_FileService.class, getApplicationContext());
		ESRegistry.getInstance().registerService("localnotification", LUA_LocalNotificationService.class, getApplicationContext());
		ESRegistry.getInstance().registerService("screen", LUA_PresentationService.class, getApplicationContext());
		ESRegistry.getInstance().registerService("beacon", LUA_BeaconService.class, getApplicationContext());
		ESRegistry.getInstance().registerService("zbar", LUA_ZBarService.class, getApplicationContext());
		ESRegistry.getInstance().registerService("mp3", LUA_MP3Service.class, getApplicationContext());

		// The base getWeixinID returns null, so the weixin service is registered only by
		// subclasses that override it.
		String wxid = getWeixinID();
		if (wxid != null) {
			try {
				@SuppressWarnings("unchecked")
				Class<IService> weixinServiceCls = (Class<IService>) Class.forName("com.hp.eos.android.service.LUA_WeixinService");
				ESRegistry.getInstance().registerService("weixin", weixinServiceCls, getApplicationContext(), wxid);
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}

		}

		registerWidgets();

		registerGlobalServices(sandbox);

		installResources();
	}

	@Override
	public void onInitializeException(InitializeException e) {
		// May be called off the UI thread, so the dialog is built on it. Confirming finishes the
		// activity and ends the process with exit code 0.
		final String message = e.getLocalizedMessage();

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder alert = new AlertDialog.Builder(PageContainerActivity.this);
				// The dialog from create() is discarded. show() builds a new one from the same
				// builder, which keeps the non-cancelable setting.
				alert.setCancelable(false).create();

				alert.setTitle("Error");
				alert.setMessage(message);
				alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						PageContainerActivity.this.finish();
						System.exit(0);
					}
				});
				alert.show();
			}
		});
	}

	@Override
	public void beforeInstallBuiltInApps() {

	}

	@Override
	public void doInstallBuiltInApps(final GlobalSandbox sandbox, AssetManager assetManager, EOSMap info, ProgressMonitor monitor) throws InitializeException {
		// The prepackaged file manager is used when available. If it is missing or any IOException
		// occurs, including one from replaceOldApps, installation falls back to the apps zip. On
		// success a per-version "appsbuildin" flag and the root path are saved.
		boolean isAllInstall = true;
		try {
			RuntimeContext.replaceOldApps(sandbox.getAppsRoot());
			PrepkgFileManager prepkgFileManager = RuntimeContext.getPrepkgFileManager();
			if (prepkgFileManager != null) {
				CLog.d("doInstallBuiltInApps", "init with apps.so");
				prepkgFileManager.writeApps(sandbox.getAppsRoot());
			}else {
				isAllInstall = false;
			}
		} catch (IOException e) {
			isAllInstall = false;
			e.printStackTrace();
		}
		if (isAllInstall) {
			RuntimeContext.getSystemDatabase().save("appsbuildin" + RuntimeContext.getSystemConfig().getAppVersion(), "true");
			PerfHelper.setInfo("current_root_path_key", sandbox.getRootBase().getAbsolutePath());
		}else {
			CLog.d("doInstallBuiltInApps", "init with apps.zip");
			doInstallZipFile(sandbox, assetManager, info, monitor);
		}
	}

	public void doInstallZipFile(final GlobalSandbox sandbox, AssetManager assetManager, EOSMap info, ProgressMonitor monitor) throws InitializeException {
		// Zip installation needs an active, connected network, presumably because
		// RuntimeContext.doInstallBuiltInApps is given an API URL. Without one it fails before the
		// zip is opened.
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
		if (activeNetInfo == null || !activeNetInfo.isConnected()) {
			Log.e(TAG, "Unable to connect to the server side.");
			throw new InitializeException("Available data network not found.");
		}

		Map<String, String> manifestJsons = new HashMap<String, String>();

		ZipInputStream zipInputStream = null;
		try {
			zipInputStream = RuntimeContext.openAppsZip(assetManager);
			ZipEntry entry;

			// Keeps the text of apps.list and every *.manifest entry, keyed by the full entry
			// name, e.g. "mail/app.manifest". IOUtils.toString reads only to the end of the
			// current entry; other entries are skipped.
			while ((entry = zipInputStream.getNextEntry()) != null) {
				if (entry.getName().equals("apps.list") || entry.getName().endsWith(".manifest")) {
					manifestJsons.put(entry.getName(), IOUtils.toString(zipInputStream));
				}
				zipInputStream.closeEntry();
			}
		} catch (IOException e) {
			Log.e(TAG, "Unable to get apps.list and manifest files from the apps.zip", e);
			throw new InitializeException(RuntimeContext.getString("boot_error_install_lua_fail"));
		} finally {
			IOUtils.closeQuietly(zipInputStream);
		}

		String appsListJson = manifestJsons.get("apps.list");

		// apps.list must be at the zip root under exactly that name; a copy in a subfolder has a
		// different key and is not found.
		if (appsListJson == null) {
			Log.e(TAG, "Unable to find the apps.list from the apps.zip");
			throw new InitializeException(RuntimeContext.getString("boot_error_install_lua_fail"));
		}

		String apiUrl = RuntimeContext.getCalculateApiUrl(sandbox);
		File appsRoot = sandbox.getAppsRoot();

		RuntimeContext.doInstallBuiltInApps(apiUrl, info, assetManager, appsListJson, manifestJsons, appsRoot, monitor);
	}

	@Override
	public void afterInstallBuiltInApps() {

	}

	/**
	 * ProgressMonitor methods here do nothing; perform always reports 0 progress.
	 */
	@Override
	public void init(long maxValue) {

	}

	@Override
	public void init(long maxValue, long initValue) {

	}

	@Override
	public long perform(long step) {
		return 0;
	}

	@Override
	public void done() {

	}

	@Override
	public void cancel() {

	}

	@Override
	public void onSystemStart() {
		// Removing the listener first keeps a later start cycle from calling back into this
		// activity. Page set-up replaces the content view and creates fragments, so it is posted
		// to the UI thread.
		RuntimeContext.removeListener(this);
		// 在UI线程初始化页面

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				initLuaPages();
			}
		});
	}

	@Override
	public void onSystemStop() {
		// Dismisses the chooser if it is still open, then finishes (which clears the app stack)
		// and ends the process.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}

		finish();
		System.exit(0);
	}

	/**
	 * Override points for subclasses; the base versions return null or do nothing, which disables
	 * weixin and adds no widgets, services or resources.
	 */
	protected String getWeixinID() {
		return null;
	}

	protected void initialEnvironment(GlobalSandbox sandbox) throws InitializeException {

	}

	protected void registerWidgets() throws InitializeException {

	}

	protected void registerGlobalServices(GlobalSandbox sandbox) throws InitializeException {
		SystemConfig config = SystemConfig.CURRENT;
	}

	protected void installResources() throws InitializeException {

	}

	BroadcastReceiver batteryLevelReceiver;

	private void batteryLevel() {
		// ACTION_BATTERY_CHANGED is sticky, so the current state arrives right after registration.
		// The receiver unregisters itself on the first delivery, making this a one-time reading.
		// For example, level 45 with scale 50 gives "90"; missing values give "-1".
		batteryLevelReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				context.unregisterReceiver(this);
				int rawlevel = intent.getIntExtra("level", -1);
				int scale = intent.getIntExtra("scale", -1);
				int level = -1;
				if (rawlevel >= 0 && scale > 0) {
					level = (rawlevel * 100) / scale;
				}
				//获取当前电量
				LUA_DeviceInfoService.batteryLevel = level + "";
			}
		};

		IntentFilter batteryLevelFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		registerReceiver(batteryLevelReceiver, batteryLevelFilter);
	}

	/**
	 * 初始化主容器
	 */
	public void initLuaPages() {

		// 清空缓存
		ThreadPool.executeBack(new Runnable() {
			@Override
			public void run() {
				// The leftover temp app folder is deleted on a background thread so start-up isn't
				// delayed; a failed delete is only printed.
				File tempApp = new File(GlobalSandbox.sandbox().getRoot(), "/.tempApp");
				if (tempApp.exists()) {
					try {
						FileUtils.deleteDirectory(tempApp);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		});

		//设置fragment动画
		anims_in = new int[] { getId("eos_fragment_in_alpha"), getId("eos_in_from_right"), getId("eos_in_from_left") };
		anims_out = new int[] { getId("eos_fragment_out_alpha"), getId("eos_out_from_right"), getId("eos_out_from_left") };

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		fragmentManger = getSupportFragmentManager();

		// The RootLayout replaces the splash and gets ROOT_ID, which addFragment needs as the
		// container for every page fragment.
		root = new RootLayout(this);
		setContentView(root);
		root.setId(ROOT_ID);

		//初始化app
		bootApp();

		// 将push参数设置为全局参数
		Serializable value = getIntent().getSerializableExtra("body");
		if (value != null) {
			GlobalSandbox.sandbox().put("notification_data", value);
			new Thread() {
				public void run() {
					PushNotificationEvent be = new PushNotificationEvent(value + "");
					GlobalSandbox.sandbox().dispatchEvent(be);
				};
			}.start();
		}

        utilsHandler = new Handler();

        // onResume sends the same event; both sends go through OnForegroundOrBackgroundEvent.
        OnForegroundOrBackgroundEvent("OnForeground");
	}

	/**
	 * 引导EOS核心APP。
	 */
	private void bootApp() {
		// Only the application id is set, from boot(); the page id and other fields keep whatever
		// defaults Action gives them.
		Action action = new Action();
		action.setApplicationId(boot());
		push(action);
	}

	/**
	 * fragment进出栈操作
	 */
	@Override
	public void push(Action action) {
		// All navigation methods lock on the fragment manager, so model stack changes and their
		// transactions don't interleave, e.g. with the back-key task on the thread pool.
		synchronized (fragmentManger){
			FragmentTransaction transaction = fragmentManger.beginTransaction();
			int type = action.getType();

			// A type outside the animation array range gives no animation rather than an error.
			if (type >= 0 && type < anims_in.length)
				transaction.setCustomAnimations(anims_in[type], anims_out[type]);

			ApplicationModel currentAppModel = modelManager.currentApp();
			PageModel pageModel = new PageModel(action.getPageId());
			pageModel.setAppContext(action.getAppContext());

			boolean isPage = false;

			// 目标app与当前app相同，则为同一app内的页面跳转
			if (currentAppModel != null
					&& StringUtils.isNotEmpty(currentAppModel.getId())
					&& StringUtils.isNotEmpty(action.getApplicationId())
					&& currentAppModel.getId().equals(action.getApplicationId())) {
				isPage = true;
			}

			// 未指定app时视为当前app内的页面跳转
			if (StringUtils.isEmpty(action.getApplicationId())) {
				isPage = true;
			}

			//访问app资源过程中，为防止错误情况的发生。验证app是否有效
			String targetAppId = isPage ? currentAppModel.getId() : action.getApplicationId();
			if (GlobalSandbox.sandbox().getAppSandbox(targetAppId) == null) {
				Log.e(TAG, "there is no app named " + targetAppId);
				return;
			}

			Stack<PageModel> popPageModels = new Stack<PageModel>();

			if (isPage) {
				// 需要结束当前页面时将其出栈
				if (action.isFinish())
					popPageModels.add(currentAppModel.getPageModels().pop());

				pageModel.setAppModel(currentAppModel);

				modelManager.pushPage(pageModel);
			} else {
				// 需要结束当前app时将其出栈
				if (action.isFinish())
					modelManager.popApp();

				// 将该page放入新的app队列中
				ApplicationModel appModel = new ApplicationModel(action.getApplicationId());
				pageModel.setAppModel(appModel);

				modelManager.pushApp(pageModel);
			}

			//页面加载、页面布局
			WidgetFactory.fillPageModel(pageModel);

			//结束了上一个app时，移除其所有页面的fragment
			if (!isPage && action.isFinish()) {
				// Only fragments are removed here; the popped app model keeps its page stack.
				for (PageModel p : currentAppModel.getPageModels()) {
					removeFragment(p.toString(), transaction);
				}
			}

			//结束了上一个页面时，移除其fragment
			if(action.isFinish() & isPage){
				for(PageModel p : popPageModels){
					removeFragment(p.toString(), transaction);
				}
			}

			//当前页面添加
			addFragment(pageModel.toString(), transaction);
			// Allows committing after the state is saved; such a change may be lost if the
			// activity is later restored.
			transaction.commitAllowingStateLoss();
		}
	}

    /**
     * 页面添加操作。
     * 未有，则添加。
     * 已有。则显示
     * @param tag
     * @param transaction
     */
	public void addFragment(String tag, FragmentTransaction transaction) {
		// The previous page is detached, after setBackend, only if it is still in the manager, has
		// another tag and is attached. A detached fragment with this tag is reattached. An
		// attached one is left as is, and oldFragment is not changed. A new fragment is added into
		// ROOT_ID.
		NormalFragment result = (NormalFragment) fragmentManger.findFragmentByTag(tag);
		if (oldFragment != null && fragmentManger.findFragmentByTag(oldFragment.getTag()) != null && !tag.equals(oldFragment.getTag()) && !oldFragment.isDetached()) {
            // 隐藏上一个页面
			oldFragment.setBackend();
			transaction.detach(oldFragment);
		}

		if (result != null) {
            // 已有，则重新显示
			if (result.isDetached()){
				oldFragment = result;
				transaction.attach(result);
			}
		} else {
			result = new NormalFragment();
			oldFragment = result;
			result.initLayout(null);
			transaction.add(ROOT_ID, result, tag);
		}
	}


    /**
     * fragment移除
     * @param tag
     * @param transaction
     */
	public void removeFragment(String tag, FragmentTransaction transaction) {
		// oldFragment is cleared when it is the one removed, so addFragment won't try to detach it
		// later. setBackend runs only for attached fragments; detached ones already got it when
		// they were hidden.
		Fragment result = fragmentManger.findFragmentByTag(tag);
		if (result != null){
            if(oldFragment == result) oldFragment = null;
            if(!result.isDetached()) ((NormalFragment) result).setBackend();
			transaction.remove(result);
		}
	}

	/**
	 * Unlike addFragment, this does not touch oldFragment, so a later addFragment may still treat
	 * the hidden fragment as the previous page.
	 */
	public void hideFragment(String tag, FragmentTransaction transaction) {
		Fragment result = fragmentManger.findFragmentByTag(tag);
		if (result != null && !result.isDetached()) {
            ((NormalFragment) result).setBackend();
            transaction.detach(result);
        }
	}

    /**
     * 后退一个页面
     */
	@Override
	public void pop() {
        // Every pop uses animation pair 0. With no apps on the stack nothing changes and an empty
        // transaction is committed.
        current = "";
		synchronized (fragmentManger) {
			FragmentTransaction transaction = fragmentManger.beginTransaction();
			transaction.setCustomAnimations(anims_in[0], anims_out[0]);

			// With one app and one page, the page and app are popped and the activity finishes
			// without removing the fragment. With more pages, the top fragment is removed and the
			// next page is shown.
			if (modelManager.appCount() == 1) {
				ApplicationModel currentAppModel = modelManager.currentApp();

				//app的第一个fragment
				if (currentAppModel.getPageModels().size() == 1) {
					currentAppModel.getPageModels().pop();
					modelManager.popApp();

					//结束Activity
					finish();

				} else if (currentAppModel.getPageModels().size() > 1) {

					//同一个app，pop出栈一个fragment
					PageModel currentPageModel = currentAppModel.getPageModels().pop();
					PageModel nextPageModel = currentAppModel.getPageModels().peek();

					removeFragment(currentPageModel.toString(), transaction);

					// A page whose isTab() is true is not re-added or reattached here.
					if (!nextPageModel.isTab())
						addFragment(nextPageModel.toString(), transaction);
				}
			} else if (modelManager.appCount() > 1) {

                //同一个App里面
				ApplicationModel currentAppModel = modelManager.currentApp();
				if (currentAppModel.getPageModels().size() > 1) {
					PageModel currentPageModel = currentAppModel.getPageModels().pop();
					PageModel nextPageModel = currentAppModel.getPageModels().peek();

					removeFragment(currentPageModel.toString(), transaction);

					if (!nextPageModel.isTab())
						addFragment(nextPageModel.toString(), transaction);
				} else {
					// 切换app
					PageModel currentPageModel = currentAppModel.getPageModels().pop();
					modelManager.popApp();

					ApplicationModel nextAppModel = modelManager.currentApp();
					PageModel nextPageModel = nextAppModel.getPageModels().peek();

					removeFragment(currentPageModel.toString(), transaction);

					if (!nextPageModel.isTab())
						addFragment(nextPageModel.toString(), transaction);
				}
			}

			transaction.commitAllowingStateLoss();
		}
	}

	@Override
	public void popAndPushApp(Action action) {
		/**
		 * 出栈到popToAppId指定的app后，再压入新页面
		 */
		synchronized (fragmentManger){
			// The action's app context must hold "popToAppId"; if it is absent, toString throws
			// NullPointerException.
			String popToAppId = action.getAppContext().get("popToAppId").toString();
			String appId = action.getApplicationId();

			boolean hasApp = false;
			Stack<ApplicationModel> apps = modelManager.appModels();
			for(ApplicationModel model : apps){
				if(model.getId().equals(popToAppId)){
					hasApp = true;
					break;
				}
			}

			if(!hasApp){
				Log.e(TAG, "There is no " + popToAppId +" app. ");
				return;
			} else {
				current = "";
				FragmentTransaction transaction = fragmentManger.beginTransaction();
				// The action type indexes the arrays directly. Unlike push there is no range
				// check, so it must be 0 to 2 once initLuaPages has run.
				transaction.setCustomAnimations(anims_in[action.getType()], anims_out[action.getType()]);

	    		// Apps above the target are emptied page by page, with each fragment removed, then
	    		// popped. The target was found above, so the loop ends when it reaches the top.
	    		while (!modelManager.currentApp().getId().equals(popToAppId)) {

	    			if (modelManager.appCount() > 1) {
	    				ApplicationModel currentAppModel = modelManager.currentApp();

	    				while (currentAppModel.getPageModels().size() != 0) {
	    					PageModel currentPageModel = currentAppModel.getPageModels().pop();
	    					removeFragment(currentPageModel.toString(), transaction);
	    				}

	    				modelManager.popApp();
	    			}

	    		}

	    		// 将该page放入新的app队列中
	    		PageModel pageModel = new PageModel(action.getPageId());
	    		pageModel.setAppContext(action.getAppContext());
				// If the new page belongs to the target app, it goes onto that app's stack;
				// otherwise a new app model is pushed above the target.
				if (popToAppId.equals(appId)) {
					// pop stack is equal this app stack

					modelManager.pushPage(pageModel);
				} else {
					ApplicationModel appModel = new ApplicationModel(action.getApplicationId());
		    		pageModel.setAppModel(appModel);

					modelManager.pushApp(pageModel);
				}
				WidgetFactory.fillPageModel(pageModel);
	    		addFragment(pageModel.toString(), transaction);

	        	transaction.commitAllowingStateLoss();
			}
		}
	}
    /**
     * 出栈到指定的app，未指定时出栈当前app
     */
	@Override
	public void popApp(Action action) {
		// A named app unwinds the stack down to it. Without a name, only the current app is
		// popped, and only when another app remains. Either way the top page of the resulting
		// current app is then shown.
		synchronized (fragmentManger){
			current = "";
			//	存在当前app时才处理
			if(modelManager.currentApp() != null) {
				FragmentTransaction transaction = fragmentManger.beginTransaction();

				// Same direct type indexing as popAndPushApp; the type must be a valid index.
				transaction.setCustomAnimations(anims_in[action.getType()], anims_out[action.getType()]);

				String appId = action.getApplicationId();
				if(!StringUtils.isEmpty(appId)){
					boolean hasApp = false;
					Stack<ApplicationModel> apps = modelManager.appModels();
					for(ApplicationModel model : apps){
						if(model.getId().equals(appId)){
							hasApp = true;
							break;
						}
					}

					if(!hasApp){
						Log.e(TAG, "There is no " + appId +" app. ");
						return;
					}

					while (!modelManager.currentApp().getId().equals(appId)) {
						if (modelManager.appCount() > 1) {
							ApplicationModel currentAppModel = modelManager.currentApp();

							while (currentAppModel.getPageModels().size() != 0) {
								PageModel currentPageModel = currentAppModel.getPageModels().pop();
								removeFragment(currentPageModel.toString(), transaction);
							}

							modelManager.popApp();
						}
					}
				} else {

					if (modelManager.appCount() > 1) {
						ApplicationModel currentAppModel = modelManager.currentApp();

						while (currentAppModel.getPageModels().size() != 0) {
							PageModel currentPageModel = currentAppModel.getPageModels().pop();
							removeFragment(currentPageModel.toString(), transaction);
						}
						modelManager.popApp();
					}
				}

				// Re-adds or reattaches the surviving top page, which is what makes it visible
				// again after the removals above.
				Stack<PageModel> pageModels = modelManager.currentApp().getPageModels();
				addFragment(pageModels.peek().toString(), transaction);
	        	transaction.commitAllowingStateLoss();
			}
		}
	}

    /**
     * 同一个App中的页面关闭。
     * @param toTop
     *          true：直接跳转至第一个页面；
     *          false：正常操作，返回上一个页面.
     */
    public void pop(boolean toTop){
		// Pops every page but the bottom one and removes their fragments, then shows the bottom
		// page. E.g. [home, list, detail] pops detail and list, shows home, and sets current to
		// the app id plus "home".
		if (toTop) {
			synchronized (fragmentManger){
				FragmentTransaction transaction = fragmentManger.beginTransaction();
				transaction.setCustomAnimations(anims_in[0], anims_out[0]);

				Stack<PageModel> pageModels = modelManager.currentApp().getPageModels();
				Stack<PageModel> pageModels_pop = new Stack<PageModel>();

				while (pageModels.size() > 1) {
					pageModels_pop.add(pageModels.pop());
				}

				PageModel topPageModel = pageModels.peek();
				for(PageModel pageModel : pageModels_pop){
					if(pageModel == topPageModel)
						continue;
					removeFragment(pageModel.toString(), transaction);
				}

				current = topPageModel.getAppModel().getId() + topPageModel.getId();
				addFragment(topPageModel.toString(), transaction);
				transaction.commitAllowingStateLoss();
			}
		} else {
			pop();
		}
	}

    /**
     * 同一个App中的页面关闭
     * @param action
     *               page为期望需要前往的Page。
     */
	@Override
	public void popPage(Action action) {
		// Pops from the top until the top page has the requested id, so with [home, list, detail]
		// and target "list" only detail is removed. The existence check runs first, so an unknown
		// id changes nothing.
		synchronized (fragmentManger){
			FragmentTransaction transaction = fragmentManger.beginTransaction();
			transaction.setCustomAnimations(anims_in[action.getType()], anims_out[action.getType()]);

			Stack<PageModel> pageModels = modelManager.currentApp().getPageModels();
			String toTop = action.getPageId();

			boolean hasPage = false;
			for(PageModel model : pageModels){
				if(model.getId().equals(toTop)){
					hasPage = true;
					break;
				}
			}

			if(!hasPage){
				Log.e(TAG, "There is no this page. ");
				return;
			}

			Stack<PageModel> pageModels_pop = new Stack<PageModel>();
			PageModel page = pageModels.peek();

			while (!page.getId().equals(toTop)) {
				PageModel page_1 = pageModels.pop();
				pageModels_pop.add(page_1);
				page = pageModels.peek();
			}

			PageModel topPageModel = pageModels.peek();
			for(PageModel pageModel : pageModels_pop){
				if(pageModel == topPageModel)
					continue;
				removeFragment(pageModel.toString(), transaction);
			}

			current = topPageModel.getAppModel().getId() + topPageModel.getId();
			addFragment(topPageModel.toString(), transaction);

			transaction.commitAllowingStateLoss();
    	}
	}


	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void finish() {

		// The model stacks live in a singleton, so they are cleared here to keep pages from
		// outliving the activity.
		modelManager.appModels().clear();

		super.finish();
	}
	/**
	 * 重新显示到前台时回调方法
	 */
	@Override
	protected void onResume() {
		CLog.d("frag_controll", "onResume...");
		super.onResume();
		// Reapplies the stored status bar setting through the static device service instance each
		// time the activity returns.
		DeviceService.deviceService.resumeStatusBarModel();
        OnForegroundOrBackgroundEvent("OnForeground");

		// Created once per activity. After a shake, detection stops, the event is dispatched on a
		// new thread, and detection restarts 2000 ms later so one shake gives one event. The
		// Handler binds to the thread running onShake, which needs a Looper.
		if (mShakeListener == null) {
			// 开启震动感应
			mShakeListener = new ShakeListener(this);
			mShakeListener.setOnShakeListener(new ShakeListener.OnShakeListener() {
				@Override
				public void onShake() {
					mShakeListener.stop();
					new Thread(){
						public void run() {
							if (GlobalSandbox.sandbox() != null) {
								ShakeEvent be = new ShakeEvent("Shake");
								GlobalSandbox.sandbox().dispatchEvent(be);
							}
						};
					}.start();
					new Handler().postDelayed(new Runnable() {
						public void run() {
							mShakeListener.start();
						}
					}, 2000);
				}
			});
		}

	}
	@Override
	protected void onStop() {
		CLog.d("frag_controll", "onStop...");
		// Sends the background event only when no process named after the package has foreground
		// importance; moving to another activity of this app sends nothing.
		if (!isAppOnForeground()) {
			//app 进入后台
			CLog.d(TAG, "The app is on background...");
			OnForegroundOrBackgroundEvent("OnBackground");
		}
		super.onStop();
	}

	/**
	 * Each event goes out on a new thread and is dropped when the global sandbox does not exist
	 * yet.
	 */
	private void OnForegroundOrBackgroundEvent(String eventKey){
        final HandleAppProcessesEvent event = new HandleAppProcessesEvent(eventKey);
        new Thread() {
            @Override
            public void run() {
                // 分发前后台切换事件
                if (GlobalSandbox.sandbox() != null) {
                    GlobalSandbox.sandbox().dispatchEvent(event);
                }
            }
        }.start();
    }

	/**
	 * Only the process whose name equals the package name counts; a null process list is treated
	 * as background.
	 */
	private boolean isAppOnForeground() {
		ActivityManager activityManager = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
		String packageName = getApplicationContext().getPackageName();


		List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager
				.getRunningAppProcesses();
		if (appProcesses == null)
			return false;

		for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
			// The name of the process that this object is associated with.
			if (appProcess.processName.equals(packageName)
					&& appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
				return true;
			}
		}
		return false;
	}
    /**
     * 获取启动app的id。
     * @return
     */
	public String boot(){
		// Falls back to "Bootstrap" when no configuration has been loaded.
		return SystemConfig.CURRENT == null ? "Bootstrap" : SystemConfig.CURRENT.getAppBootstrap();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first key-down is handled here; repeats go to the base class. An open
		// full-screen web video is closed first. On the last page of the last app, a second press
		// within 3000 ms stops the runtime. Because lastBackClickTime starts at construction, a
		// press within 3 s of creation stops it at once.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			if (WebViewWidget.xCustomView != null && WebViewWidget.videoWebChromeclient != null) {
				WebViewWidget.videoWebChromeclient.onHideCustomView();
				return true;
			} else {
				if (ApplicationModelManager.getInstance().appModels().size() == 1 && ApplicationModelManager.getInstance().appModels().peek().getPageModels().size() == 1) {
					Date now = new Date();
					if (now.getTime() - lastBackClickTime.getTime() > 3000)
					{
						lastBackClickTime = now;
						Toast.makeText(this, RuntimeContext.getString("exit_toast"), Toast.LENGTH_SHORT).show();
					}
					else
					{
						ApplicationModelManager.getInstance().clear();
						RuntimeContext.stop();
					}
				} else {
					// Otherwise the top page's own back handling runs on a background thread, and
					// true is returned so the base class never finishes the activity.
					ThreadPool.executeBack(new Runnable() {
						@Override
						public void run() {
							ApplicationModel currentAppModel = modelManager.currentApp();
							if (currentAppModel == null) {
								Log.e(TAG, "modelManager.currentApp() is null");
								return;
							}

							// The fragment is looked up by the top page model's tag; a page
							// without a fragment is silently ignored.
							NormalFragment result = (NormalFragment) fragmentManger.findFragmentByTag(currentAppModel.getPageModels().peek().toString());

							if(result != null){
								result.getPagePanel().onNavBack();
							}
						}
					});
				}
				return true;
			}
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	protected void onDestroy() {

		CLog.d("frag_controll", "onDestroy...");
		// Stops sensor listening and drops the listener, so the next onResume of a new instance
		// creates a fresh one.
		if (mShakeListener != null) {
			mShakeListener.stop();
			mShakeListener = null;

		}

		super.onDestroy();
	}

	public PageActivityIntentCallback pageActivityIntentCallback;
	public interface PageActivityIntentCallback{
		void onResult(int requestCode, int resultCode, Intent data);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cleared before the call, so a callback that starts the next request keeps its new one.
		PageActivityIntentCallback callback = pageActivityIntentCallback;
		pageActivityIntentCallback = null;
		if(callback != null)
			callback.onResult(requestCode, resultCode, data);

		Log.d(TAG, "unregist a callback:" + callback);
	}


    /**
     * PageActivityIntentCallBack
     * @param intent
     * @param requestCode
     * @param pageActivityIntentCallBack
     */
	public void startActivityForResult(Intent intent, int requestCode, PageActivityIntentCallback pageActivityIntentCallBack) {
		// There is a single callback slot. Each call replaces the earlier callback, and
		// onActivityResult clears it.
		this.pageActivityIntentCallback = pageActivityIntentCallBack;
		Log.d(TAG, "regist a callback:" + pageActivityIntentCallBack);
		super.startActivityForResult(intent, requestCode);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// The base class handles fragment delivery first, then the runtime gets the same results
		// for its own pending requests.
		RuntimeContext.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
}
