package com.hp.eos.android.widget;

import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.hp.eos.android.R;
import com.hp.eos.android.page.TabPageItem;
import com.hp.eos.android.sandbox.GlobalSandbox;
import com.hp.eos.android.view.CustomLinearLayout;
import com.hp.eos.view.refreshable.PullToRefreshScrollView;
import com.hp.marykay.Program;
import com.hp.marykay.ProgramRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

import static com.hp.eos.android.widget.BasicWidgetsTest.find;
import static com.hp.eos.android.widget.BasicWidgetsTest.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Toolbar, scrollview with pull to refresh, webview, video and tabwebview of a page. */
@RunWith(ProgramRunner.class)
public class MoreWidgetsTest {

	@Test
	public void toolbarButtonRunsOnclickAndItemsChange() throws Exception {
		Program p = Program.start().open("w_more");
		ViewGroup bar = (ViewGroup) view(p, "tb");
		// The bar starts with three children; adding one and removing index 1 leaves three again,
		// with the new button last.
		assertEquals(3, bar.getChildCount());
		TextView button = (TextView) bar.getChildAt(0);
		assertEquals("Tb", button.getText().toString());
		button.performClick();
		assertEquals(true, p.await("tbClicked"));
		p.lua("tb:addChild({qName = 'button', label = 'Added'}); tb:removeChildAt(1)");
		assertEquals(3, bar.getChildCount());
		assertEquals("Added", ((TextView) bar.getChildAt(2)).getText().toString());
	}

	@Test
	public void scrollviewScrollsAndTellsLua() throws Exception {
		Program p = Program.start().open("w_more");
		ScrollView scroll = find(view(p, "sv"), ScrollView.class);
		// A scroll made directly on the Android view is reported to Lua as scrolledY, a double.
		scroll.scrollTo(0, 50);
		Program.idle();
		assertEquals(50.0, p.await("scrolledY"));
		p.lua("sv:setContentOffset(0, 120)");
		// setContentOffset moves the view at once, with no animation to wait for, and
		// getContentOffset returns both coordinates as Lua numbers.
		assertEquals(120, scroll.getScrollY());
		p.lua("x, y = sv:getContentOffset()");
		assertEquals(120.0, p.global("y"));
	}

	static void touch(View v, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// Down time and event time are both now, and the last argument, 0, is the meta state.
		MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
		v.dispatchTouchEvent(e);
		// dispatchTouchEvent handles the event before returning, so it goes back to the pool right
		// afterwards.
		e.recycle();
		Program.idle();
	}

	@Test
	public void scrollviewPullToRefresh() throws Exception {
		Program p = Program.start().open("w_more");
		PullToRefreshScrollView pull = find(view(p, "sv"), PullToRefreshScrollView.class);
		assertTrue(Program.tree(pull), Program.tree(pull).contains("\"pull\""));
		touch(pull, MotionEvent.ACTION_DOWN, 100, 10);
		touch(pull, MotionEvent.ACTION_MOVE, 100, 30);
		touch(pull, MotionEvent.ACTION_MOVE, 100, 60);
		// The moves to 30 and 60 do not pull far enough to arm the refresh, so no arm-state change
		// has reached Lua yet.
		assertEquals(null, p.global("armedStates"));
		touch(pull, MotionEvent.ACTION_MOVE, 100, 150);
		// Each arm-state change appends its boolean and a space, and pulling to 150 arms the
		// refresh once.
		assertEquals("true ", p.await("armedStates"));
		assertTrue(pull.getScrollY() < 0);
		touch(pull, MotionEvent.ACTION_UP, 100, 150);
		assertEquals(true, p.await("refreshed"));
		p.lua("sv:closeDragDown()");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		pull.computeScroll(); // the next frame
		// Closing the header adds 'false' after the earlier 'true'.
		assertEquals("true false ", p.global("armedStates"));
		assertEquals(0, pull.getScrollY());
	}

	@Test
	public void webviewLoadsSourceAndRunsLuaUrlsAndSchemes() throws Exception {
		Program p = Program.start().open("w_more");
		WebView web = find(view(p, "wv"), WebView.class);
		// The widget's source is loaded from the app's own folder, so the URL ends with the page's
		// path.
		assertTrue(shadowOf(web).getLastLoadedUrl(), shadowOf(web).getLastLoadedUrl().endsWith("/w_more/page.html"));
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "lua:///{\"func\":\"fromWeb\",\"arg\":\"hi\"}");
		assertEquals("hi", p.await("webArg"));
		p.lua("webArg = nil");
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "lua:///{\"func\":\"fromWeb\",\"arg\":\"C:\\\\users\"}");
		assertEquals("C:\\users", p.await("webArg"));
		// a page from elsewhere runs no Lua, one from the app's server does
		p.lua("webArg = nil");
		web.loadUrl("http://www.example.com/");
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "lua:///{\"func\":\"fromWeb\",\"arg\":\"away\"}"));
		Program.idle();
		assertNull(p.global("webArg"));
		// A page from the '$server' root may call Lua.
		web.loadUrl(GlobalSandbox.sandbox().get("$server") + "page.html");
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "lua:///{\"func\":\"fromWeb\",\"arg\":\"server\"}");
		assertEquals("server", p.await("webArg"));
		p.lua("wv:setOnPageFinished(function() pageDone = (pageDone or 0) + 1 end)");
		// onPageFinished is fired by hand, and the clock is moved 2 s before the check that the
		// handler ran exactly once.
		shadowOf(web).getWebViewClient().onPageFinished(web, "file:///page.html");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(1.0, p.global("pageDone"));
		p.lua("wv:setSchemeHandler('app', function(w, url) schemeUrl = url end)");
		// A registered scheme makes the client take over the URL (it returns true) and passes the
		// whole URL to the handler.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "app://do?x=1"));
		assertEquals("app://do?x=1", p.await("schemeUrl"));
		p.lua("wv:execute('go()')");
		// execute wraps the script in a try/catch javascript: URL, so a script error stays inside
		// the page.
		assertEquals("javascript:try{go();}catch(err){;}", shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void videoPlaysToTheEnd() throws Exception {
		String url = "http://127.0.0.1:18089/clip.mp4";
		// The clip's URL is registered with ShadowMediaPlayer as 3000 ms long with no prepare
		// delay, before the page creates its player.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(3000, 0));
		Program p = Program.start().open("w_more");
		VideoWidget video = (VideoWidget) p.global("vid");
		p.lua("vid:play()");
		// the device hands the widget its surface
		video.onSurfaceTextureAvailable(new SurfaceTexture(0), 160, 90);
		assertEquals(true, p.await("prepared"));
		// the full-screen bar's button pauses and plays, showing the action a tap takes
		CustomLinearLayout bar = find(video.innerView(), CustomLinearLayout.class);
		ImageView button = (ImageView) bar.findViewById(R.id.video_play);
		button.performClick();
		// The icon shows the action the next tap takes: after a pause tap it shows play, and after
		// a play tap it shows pause.
		assertEquals(R.drawable.vc_play_normal, shadowOf(button.getDrawable()).getCreatedFromResId());
		button.performClick();
		assertEquals(R.drawable.vc_pause_normal, shadowOf(button.getDrawable()).getCreatedFromResId());
		p.lua("d = vid.duration");
		// duration is given in seconds, so 3000 ms reads as 3.0.
		assertEquals(3.0, p.global("d"));
		// a paused then stopped video plays again from the start
		p.lua("prepared = nil; vid:pause(); vid:stop(); vid:play()");
		assertEquals(true, p.await("prepared"));
		// Moving the clock 4 s, past the 3 s clip, lets playback end, and the completion reason
		// reaches Lua.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertEquals("completion", p.await("finished"));
		// the bar has hidden itself; playing the ended video again shows it and restarts its timer
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(View.GONE, bar.getVisibility());
		p.lua("replay = vid:play()");
		// play on an ended video returns nothing to Lua.
		assertNull(p.global("replay"));
		assertEquals(View.VISIBLE, bar.getVisibility());
	}

	@Test
	public void tabwebviewSwitchesPagesOnTap() throws Exception {
		Program p = Program.start().open("w_more");
		ViewGroup tabs = (ViewGroup) view(p, "tw");
		String tree = Program.tree(tabs);
		// Only the selected tab's page is in the tree: at first tab one, not tab two.
		assertTrue(tree, tree.contains("\"tab one\"") && !tree.contains("\"tab two\""));
		// find returns the first TabPageItem; its parent holds the tab items, where index 1
		// switches to the second page and index 2 runs a Lua action.
		TabPageItem second = find(tabs, TabPageItem.class);
		((ViewGroup) second.getParent()).getChildAt(1).performClick();
		Program.idle();
		tree = Program.tree(tabs);
		assertTrue(tree, tree.contains("\"tab two\"") && !tree.contains("\"tab one\""));
		((ViewGroup) second.getParent()).getChildAt(2).performClick();
		assertEquals(true, p.await("acted"));
		// Tapping the action item leaves the shown page unchanged.
		assertTrue(Program.tree(tabs).contains("\"tab two\""));
	}
}
