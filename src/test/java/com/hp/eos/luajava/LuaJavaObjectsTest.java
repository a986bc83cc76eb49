/*
 * Exercises how Java objects look from a page script: services from registryGetService, their
 * properties, methods with several results, failing calls, coroutine methods, page lifecycle
 * callbacks, watchers, and sandbox maps and lists. Each test opens l_lua in a fresh program, runs
 * a chunk with p.lua and reads globals, whose tables arrive as Lists holding Double numbers. Tests
 * that cross to another thread wait with await or runUntil, which pump the main looper until the
 * value appears.
 */
package com.hp.eos.luajava;

import android.os.Build;
import android.view.KeyEvent;
import android.view.View;

import com.hp.eos.android.service.dialog.BusyDialog;
import com.hp.marykay.Program;
import com.hp.marykay.ProgramRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Java objects as a page script of an app sees them (LuaJavaAPI.invoke/index/newindex, proxies). */
@RunWith(ProgramRunner.class)
public class LuaJavaObjectsTest {

	private static Program open() throws Exception {
		Program p = Program.start();
		p.open("l_lua");
		return p;
	}

	@Test
	public void servicesByNameShowTheirConstantTables() throws Exception {
		Program p = open();
		p.lua("local d = registryGetService('device')\n"
				+ "r = {type(d), d.model, d['os.name'], d.LANDSCAPE, d['device.model'] == nil, d == registryGetService('device'),"
				+ " registryGetService('nosuch') == nil}");
		assertEquals(Arrays.asList("userdata", Build.MODEL, "ANDROID", 1.0, true, true, true), p.global("r"));
	}

	@Test
	public void propertiesGoThroughGettersAndUiThreadSetters() throws Exception {
		Program p = open();
		// d.mine writes a key the service has no property for, and r shows it reads back as 5.
		p.lua("async(function() local d = registryGetService('device'); d.statusBarHidden = true; d.mine = 5; r = {d.mine} end)");
		p.await("r");
		assertEquals(Arrays.asList(5.0), p.global("r"));
		// The statusBarHidden setter is checked through its effect, the decor view's fullscreen
		// flag, and then read back through its getter.
		int flags = p.activity.getWindow().getDecorView().getSystemUiVisibility();
		assertTrue("fullscreen: " + flags, (flags & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);
		p.lua("hidden = registryGetService('device').statusBarHidden");
		assertEquals(true, p.global("hidden"));
	}

	@Test
	public void methodsGiveSeveralResultsImagesAndData() throws Exception {
		Program p = open();
		// getSize gives width, height and a flag as three results; getPNGData gives a userdata
		// whose length field is read.
		p.lua("local img = registryGetService('image'):load('img.png')\n"
				+ "size = {img:getSize()}\n"
				+ "local png = img:getPNGData()\n"
				+ "png8 = {type(png), png.length > 8, img.width, img.height}\n"
				+ "text = registryGetService('file'):load('data.txt'):tostring()\n"
				+ "md5 = {helper:md5_string('abc')}");
		assertEquals(Arrays.asList(3.0, 2.0, true), p.global("size"));
		assertEquals(Arrays.asList("userdata", true, 3.0, 2.0), p.global("png8"));
		assertEquals("hello data\n", p.global("text"));
		// md5_string yields the hex digest followed by true.
		assertEquals(Arrays.asList("900150983cd24fb0d6963f7d28e17f72", true), p.global("md5"));
	}

	@Test
	public void failingCallsGiveMessageAndFalse() throws Exception {
		Program p = open();
		// thrown passes nil so the Java method throws, arity passes one argument too many, and
		// missing calls an absent method under pcall.
		p.lua("thrown = {helper:md5String(nil)}\n"
				+ "arity = {helper:md5String('a', 'b')}\n"
				+ "missing = {pcall(function() return helper:nosuch() end)}");
		List<?> thrown = (List<?>) p.global("thrown");
		assertEquals(false, thrown.get(1));
		assertTrue((String) thrown.get(0), ((String) thrown.get(0)).contains("NullPointerException"));
		List<?> arity = (List<?>) p.global("arity");
		// The message lists every candidate name tried for md5String.
		assertTrue((String) arity.get(0), ((String) arity.get(0)).startsWith("Invalid method '[_COROUTINE_md5String, _LUA_md5String, md5String]'"));
		assertEquals(false, arity.get(1));
		// pcall gives false first, so an absent method raises a Lua error instead of returning a
		// message.
		assertEquals(false, ((List<?>) p.global("missing")).get(0));
	}

	@Test
	public void coroutineMethodsSuspendAndResumeFromTheWorker() throws Exception {
		final Program p = open();
		// startBusy suspends the animation coroutine, so seen copies r before r is set.
		p.lua("animation(function() local v, ok = helper:startBusy('0.5', 'Waiting'); r = {v == nil, ok} end); seen = r");
		assertNull(p.global("seen"));
		assertEquals(Arrays.asList(true, true), p.await("r"));
		p.runUntil(new Program.Condition() {
			public boolean holds(Program p) {
				return ShadowDialog.getLatestDialog() instanceof BusyDialog && ShadowDialog.getLatestDialog().isShowing();
			}
		}, 10000);
		// Called outside a coroutine, stopBusy still returns nil and true at once and hides the
		// busy dialog.
		p.lua("local v, ok = helper:stopBusy(); inline = {v == nil, ok}");
		assertEquals(Arrays.asList(true, true), p.global("inline"));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void pageTablesImplementTheLifecycleInterface() throws Exception {
		Program p = open();
		// The page is expected to have set created while it was opened.
		assertEquals(true, p.global("created"));
		// The back key must reach the page table, which then sets navBack.
		p.activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(true, p.await("navBack"));
	}

	@Test
	public void watchersCallBackUntilCleared() throws Exception {
		Program p = open();
		// st must hold exactly one entry, delivered for info itself between resume and clear;
		// pause after clear adds none.
		p.lua("local info = registryGetService('genericdownload'):add('l1', 'http://127.0.0.1:1/x', sandbox.appPath .. '/data.txt')\n"
				+ "st = {}; local w = info:addStatusWatcher(function(i, s) st[#st + 1] = {i == info, s} end)\n"
				+ "info:resume(); w:clear(); info:pause()");
		assertEquals(Arrays.asList(Arrays.asList(true, 4.0)), p.global("st"));
	}

	@Test
	public void eosMapsAndListsFromLua() throws Exception {
		Program p = open();
		// metadata already holds color from the test app, so after put the map has two keys,
		// checked both by size() and by the # operator.
		p.lua("local m = sandbox:getMap('metadata'); m:put('size', 2)\n"
				+ "local keys = m:keys()\n"
				+ "sandbox:getList('items'):add('a')\n"
				+ "r = {m:get('color'), keys:size(), #keys, m:tostring(), sandbox:getList('items'):get(0), sandbox:getMap('metadata') == m}");
		List<?> r = (List<?>) p.global("r");
		assertEquals("red", r.get(0));
		assertEquals(2.0, r.get(1));
		assertEquals(2.0, r.get(2));
		// Map order is not fixed, so either key order of the JSON text is accepted.
		assertTrue((String) r.get(3), r.get(3).equals("{\"color\":\"red\",\"size\":2}") || r.get(3).equals("{\"size\":2,\"color\":\"red\"}"));
		// The list item reads back, and a second getMap gives an object equal to m.
		assertEquals(Arrays.asList("a", true), r.subList(4, 6));
	}
}
