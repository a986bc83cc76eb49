package com.hp.marykay;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.hp.eos.android.context.model.Action;
import com.hp.eos.android.fragment.NormalFragment;
import com.hp.eos.android.page.Page;
import com.hp.eos.android.sandbox.GlobalSandbox;
import com.hp.eos.android.sandbox.PageSandbox;
import com.hp.eos.luajava.LuaState;

import org.apache.commons.io.FileUtils;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Properties;

import appserver.AppServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the program as Android would: the app server stand-in on the port that app.properties
 * names, MaryKayActivity launched, the phone permission answered as a user would, the main
 * looper run until the first page is in front.
 */
public class Program {

	public static final File SERVED_APPS = new File("target/served-apps");
	public static final File TEST_APPS = new File("src/test/apps");
	public static AppServer server;

	public ActivityController<MaryKayActivity> controller;
	public MaryKayActivity activity;

	/** the stand-in server, serving the repo's apps/ plus the given app folders */
	public static synchronized void serve(File... extraApps) throws IOException {
		FileUtils.deleteQuietly(SERVED_APPS);
		FileUtils.copyDirectory(new File("apps"), SERVED_APPS);
		for (File app : extraApps) {
			FileUtils.copyDirectory(app, new File(SERVED_APPS, app.getName()));
		}
		if (server == null) {
			Properties props = new Properties();
			InputStream in = RuntimeEnvironment.getApplication().getAssets().open("app.properties");
			props.load(in);
			in.close();
			int port = Integer.parseInt(props.getProperty("server.http").replaceAll(".*:(\\d+)/.*", "$1"));
			server = ProgramRunner.server(port, SERVED_APPS, props.getProperty("app.name"));
		}
	}

	/** launches the activity; grant answers the phone permission prompt */
	public Program launch(boolean grant) {
		controller = Robolectric.buildActivity(MaryKayActivity.class).setup();
		activity = controller.get();
		PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
		if (asked != null) {
			if (grant) {
				shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
			}
			answer(activity, asked, grant);
		}
		return this;
	}

	/** starts the program and runs it until the first page is in front */
	public static Program start() throws Exception {
		serve();
		return new Program().launch(true).waitForPage();
	}

	/** runs the main looper until a page is in front */
	public Program waitForPage() throws InterruptedException {
		runUntil(new Condition() {
			public boolean holds(Program p) {
				return p.page() != null && p.page().isFront();
			}
		}, 60000);
		return this;
	}

	/**
	 * Puts the test app src/test/apps/&lt;appId&gt; into the started program's apps folder, scans
	 * it as helper.scanApps() does, pushes its index page and runs until that page is in front.
	 */
	public Program open(final String appId) throws Exception {
		FileUtils.copyDirectory(new File(TEST_APPS, appId), GlobalSandbox.sandbox().getAppFolder(appId));
		GlobalSandbox.sandbox().scanApps();
		Action action = new Action();
		action.setApplicationId(appId);
		activity.push(action);
		runUntil(new Condition() {
			public boolean holds(Program p) {
				return p.page() != null && p.page().isFront() && appId.equals(p.pageSandbox().getAppSandbox().getAppId());
			}
		}, 60000);
		return this;
	}

	public PageSandbox pageSandbox() {
		return page().getPageSandbox();
	}

	/** runs Lua in the environment of the page in front */
	public void lua(String script) {
		pageSandbox().runLuaBufferDirect(script, "test");
		idle();
	}

	/** the value of a variable of the page in front, as Java sees Lua values */
	public Object global(String name) {
		PageSandbox ps = pageSandbox();
		LuaState L = ps.getState();
		L.lock();
		try {
			L.rawGetI(-1001000, ps.envRef);
			L.getField(-1, name);
			Object value = L.toObject(-1);
			L.pop(2);
			return value;
		} finally {
			L.unlock();
		}
	}

	/** runs the main looper until the variable of the page in front is set */
	public Object await(final String name) throws InterruptedException {
		runUntil(new Condition() {
			public boolean holds(Program p) {
				return p.global(name) != null;
			}
		}, 30000);
		return global(name);
	}

	public interface Condition {
		boolean holds(Program p);
	}

	/** runs the main looper until the condition holds; fails after timeout ms */
	public void runUntil(Condition c, long timeout) throws InterruptedException {
		long end = System.currentTimeMillis() + timeout;
		while (!c.holds(this)) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out; dialog: " + dialogText());
			}
			idle();
			Thread.sleep(20);
		}
		idle();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** the page in front, or null */
	public Page page() {
		if (activity.fragmentManger == null) {
			return null;
		}
		for (android.support.v4.app.Fragment f : activity.fragmentManger.getFragments()) {
			if (f instanceof NormalFragment && !f.isDetached() && ((NormalFragment) f).getPagePanel() instanceof Page) {
				return (Page) ((NormalFragment) f).getPagePanel();
			}
		}
		return null;
	}

	/** the text of the dialog in front, or null */
	public static String dialogText() {
		Dialog d = ShadowDialog.getLatestDialog();
		if (d == null || !d.isShowing()) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		if (d instanceof AlertDialog) {
			sb.append(shadowOf((AlertDialog) d).getMessage()).append('\n');
		}
		texts(d.getWindow().getDecorView(), sb);
		return sb.toString();
	}

	private static void texts(View v, StringBuilder sb) {
		if (v instanceof TextView && v.isShown()) {
			sb.append(((TextView) v).getText()).append('\n');
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				texts(((ViewGroup) v).getChildAt(i), sb);
			}
		}
	}

	/** the shown views under v, one line each: depth, class, id, text */
	public static String tree(View v) {
		StringBuilder sb = new StringBuilder();
		tree(v, "", sb);
		return sb.toString();
	}

	private static void tree(View v, String indent, StringBuilder sb) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		sb.append(indent).append(v.getClass().getSimpleName());
		if (v.getTag() != null) {
			sb.append(" tag=").append(v.getTag());
		}
		if (v instanceof TextView) {
			sb.append(" \"").append(((TextView) v).getText()).append('"');
		}
		sb.append(" [").append(v.getLeft()).append(',').append(v.getTop()).append(' ')
				.append(v.getWidth()).append('x').append(v.getHeight()).append("]\n");
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				tree(((ViewGroup) v).getChildAt(i), indent + "  ", sb);
			}
		}
	}

	/** draws the window into a PNG file */
	public void screenshot(File png) throws IOException {
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		png.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}

	/** runs the main looper until the page in front is "appId/pageId" */
	public Program awaitFront(final String appAndPage) throws InterruptedException {
		runUntil(new Condition() {
			public boolean holds(Program p) {
				return p.page() != null && p.page().isFront()
						&& appAndPage.equals(p.pageSandbox().getAppSandbox().getAppId() + "/" + p.pageSandbox().getPageId());
			}
		}, 30000);
		return this;
	}

	/** answers the permission prompt the program showed last, as a user would */
	public void answerPermission(boolean grant) {
		PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
		if (grant) {
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
		}
		answer(activity, asked, grant);
		idle();
	}

	/**
	 * The result as the system hands it over: through the activity's dispatch, which also ends the
	 * pending request (a new request made while one is pending is answered at once with nothing).
	 */
	private static void answer(Activity activity, PermissionsRequest asked, boolean grant) {
		int[] results = new int[asked.requestedPermissions.length];
		Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
		Intent data = new Intent(PackageManager.ACTION_REQUEST_PERMISSIONS)
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked.requestedPermissions)
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
		ReflectionHelpers.callInstanceMethod(Activity.class, activity, "dispatchRequestPermissionsResult",
				ClassParameter.from(int.class, asked.requestCode), ClassParameter.from(Intent.class, data));
	}
}
