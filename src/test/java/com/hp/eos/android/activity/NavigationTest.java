/*
 * Exercises navigation in the test apps f_nav, f_nav2 and f_tabs: pushes, pops and switches
 * through the Lua helper, the back key, the two exit paths, swipes, and tab pages read from page
 * JSON. appStack lists the app ids held by ApplicationModelManager, oldest first, and appGlobal
 * reads a global out of one app's Lua state, which is how the pages' own logs are checked. Exit
 * paths run under ExitGuard so that System.exit throws instead of ending the test JVM.
 */
package com.hp.eos.android.activity;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.hp.eos.android.context.RuntimeContext;
import com.hp.eos.android.context.model.ApplicationModel;
import com.hp.eos.android.context.model.ApplicationModelManager;
import com.hp.eos.android.context.model.PageModel;
import com.hp.eos.android.context.model.TabPageItemModel;
import com.hp.eos.android.sandbox.GlobalSandbox;
import com.hp.eos.luajava.LuaState;
import com.hp.marykay.Program;
import com.hp.marykay.ProgramRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** Moving between pages and apps, back key, exit, swipes and tabs. */
@RunWith(ProgramRunner.class)
public class NavigationTest {

	/**
	 * Refuses System.exit and keeps its status: RuntimeContext.stop() ends in System.exit(0), which
	 * would end the test JVM; everything before that call runs as in the program.
	 */
	static class ExitGuard extends SecurityManager {
		/**
		 * Null until an exit is attempted; volatile because the exit may be called on another
		 * thread than the one asserting it.
		 */
		volatile Integer status;

		/**
		 * Lets every other permission through, including the one System.setSecurityManager(null)
		 * needs to remove the guard again.
		 */
		@Override
		public void checkPermission(Permission perm) {
		}

		@Override
		public void checkPermission(Permission perm, Object context) {
		}

		@Override
		public void checkExit(int status) {
			this.status = status;
			// Throwing makes System.exit end abruptly, so the caller unwinds with a
			// SecurityException and the JVM keeps running.
			throw new SecurityException("exit " + status);
		}
	}

	private static List<String> appStack() {
		List<String> ids = new ArrayList<String>();
		// The order is oldest first: after opening f_nav2 then f_nav the list reads Bootstrap,
		// f_nav2, f_nav.
		for (ApplicationModel app : ApplicationModelManager.getInstance().appModels()) {
			ids.add(app.getId());
		}
		return ids;
	}

	private static void back(Program p) {
		p.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		p.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void helperPushesPopsAndSwitchesPagesAndApps() throws Exception {
		// Leaves f_nav on top of f_nav2, above Bootstrap.
		Program p = Program.start().open("f_nav2").open("f_nav");
		p.lua("helper:pushPage({pageId = 'second'})");
		p.awaitFront("f_nav/second");
		p.lua("helper:switchPage({pageId = 'third'})");
		p.awaitFront("f_nav/third");
		p.lua("helper:popPage({})");
		p.awaitFront("f_nav/index");
		p.lua("helper:pushApp({appId = 'f_nav2'})");
		p.awaitFront("f_nav2/index");
		p.lua("helper:popApp({})");
		p.awaitFront("f_nav/index");
		assertEquals(Arrays.asList("Bootstrap", "f_nav2", "f_nav"), appStack());
		p.lua("helper:switchApp({appId = 'f_nav2'})");
		p.awaitFront("f_nav2/index");
		// switchApp replaced the top f_nav with f_nav2 instead of pushing, so f_nav2 now appears
		// twice.
		assertEquals(Arrays.asList("Bootstrap", "f_nav2", "f_nav2"), appStack());
		// Pops everything above Bootstrap, then pushes f_nav opened at its page "second".
		p.lua("helper:popAndPushApp({popToAppId = 'Bootstrap', appId = 'f_nav', pageId = 'second'})");
		p.awaitFront("f_nav/second");
		assertEquals(Arrays.asList("Bootstrap", "f_nav"), appStack());
	}

	@Test
	public void backKeyAsksThePageAndTwiceOnTheLastPageExits() throws Exception {
		Program p = Program.start();
		long started = System.currentTimeMillis();
		p.open("f_nav");
		p.lua("helper:pushPage({pageId = 'second'})");
		p.awaitFront("f_nav/second");
		back(p);
		p.awaitFront("f_nav/index");
		back(p);
		p.awaitFront("Bootstrap/index");
		// Each page's back handler appends to f_nav's global log; "second" answers first because
		// it was on top.
		assertEquals(Arrays.asList("back second", "back index"), appGlobal("f_nav", "log"));

		// on the last page of the last app: the first press (3 s after the start at least) only
		// tells how to leave, a second one within 3 s stops the program
		Thread.sleep(Math.max(0, started + 3100 - System.currentTimeMillis()));
		// Example: if the steps above took 1.2 s, the sleep was 1.9 s, so this press lands past
		// the 3 s mark and only shows the exit toast.
		back(p);
		assertEquals(RuntimeContext.getString("exit_toast"), ShadowToast.getTextOfLatestToast());
		assertFalse(p.activity.isFinishing());
		ExitGuard guard = new ExitGuard();
		System.setSecurityManager(guard);
		try {
			// This second press falls within 3 s of the first, so the program stops and its
			// System.exit(0) surfaces as the guard's SecurityException; fail is reached only if no
			// exit was attempted.
			back(p);
			fail("the program did not stop");
		} catch (SecurityException expected) {
		} finally {
			// Removed in finally so later tests run without the guard even if this one fails.
			System.setSecurityManager(null);
		}
		assertEquals(Integer.valueOf(0), guard.status);
		assertTrue(p.activity.isFinishing());
		assertTrue(appStack().isEmpty());
	}

	@Test
	public void helperExitStopsTheProgram() throws Exception {
		Program p = Program.start();
		ExitGuard guard = new ExitGuard();
		System.setSecurityManager(guard);
		try {
			p.lua("helper:exit(0)");
		} finally {
			System.setSecurityManager(null);
		}
		// The recorded status shows the exit was reached with code 0.
		assertEquals(Integer.valueOf(0), guard.status);
		assertTrue(p.activity.isFinishing());
	}

	@Test
	public void swipesReachThePage() throws Exception {
		Program p = Program.start().open("f_nav");
		// Two horizontal swipes of 280 px and two vertical of 350 px, each lasting 20 ms; their
		// order matches the expected log.
		swipe(p, 300, 200, 20, 200);
		swipe(p, 20, 200, 300, 200);
		swipe(p, 150, 400, 150, 50);
		swipe(p, 150, 50, 150, 400);
		assertEquals(Arrays.asList("swipe left", "swipe right", "swipe up", "swipe down"), p.global("log"));
	}

	private static void swipe(Program p, float x0, float y0, float x1, float y1) {
		long t = SystemClock.uptimeMillis();
		// All three events share downTime t, so the page sees them as one gesture.
		p.activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
		p.activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, (y0 + y1) / 2, 0));
		p.activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x1, y1, 0));
		// Lets the queued handling finish before the next gesture starts.
		Program.idle();
	}

	@Test
	public void tabsComeFromThePageJson() throws Exception {
		Program p = Program.start().open("f_tabs");
		PageModel tab = p.page().getModel();
		assertTrue(tab.isTab());
		assertEquals(1, tab.getSelectedTab());
		assertEquals(Arrays.asList("One f_tabs/one one.lua", "Two f_tabs/two two.lua"), tabs(tab));

		p.lua("helper:pushPage({pageId = 'metro'})");
		p.awaitFront("f_tabs/metro");
		PageModel metro = p.page().getModel();
		assertTrue(metro.isTab());
		assertEquals(0, metro.getSelectedTab());
		assertEquals(Arrays.asList("A f_tabs/one one.lua", "B f_tabs/two two.lua"), tabs(metro));
		assertEquals(16f, metro.getMetroTabPageModel().getControls().getActiveFontSize(), 0);
		assertEquals("#888888", metro.getMetroTabPageModel().getControls().getInactiveFontColor());
	}

	/** "label appId/pageId script" of each tab */
	private static List<String> tabs(PageModel page) {
		List<String> tabs = new ArrayList<String>();
		for (TabPageItemModel tab : page.getTabs()) {
			// Only the first page of the first app in each tab is described.
			PageModel first = tab.getAppModels().peek().getPageModels().peek();
			tabs.add(tab.getLabel() + " " + first.getAppModel().getId() + "/" + first.getId() + " " + first.getScripts().get(0).getSrc());
		}
		return tabs;
	}

	/** a global of the app's Lua state */
	private static Object appGlobal(String appId, String name) {
		LuaState L = GlobalSandbox.sandbox().getAppSandbox(appId).getLua();
		// The lock keeps other users of this Lua state from interleaving; getGlobal pushes the
		// value and pop(1) restores the stack.
		L.lock();
		try {
			L.getGlobal(name);
			Object value = L.toObject(-1);
			L.pop(1);
			return value;
		} finally {
			L.unlock();
		}
	}
}
