/*
 * Drives the global functions of a page script through a started program with the l_lua test app
 * in front. Each test runs a Lua chunk with p.lua, pumps the main looper with runUntil or await
 * until the expected globals appear, and reads them back as Java values. Lua numbers arrive as
 * Double and tables as List or Map, so expectations are written as 3.0 and Arrays.asList. Calls
 * with bad arguments are expected to give back a message followed by false. The error test swaps
 * System.out for a tee and restores it in finally.
 */
package com.hp.eos.luajava;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.hp.marykay.Program;
import com.hp.marykay.ProgramRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The global functions a page script of an app calls (LuaJavaAPI, LuaAndroidAPI). */
@RunWith(ProgramRunner.class)
public class LuaGlobalsTest {

	/**
	 * Each test needs a fresh program with l_lua pushed and in front, because p.lua and p.global
	 * act on the page in front.
	 */
	private static Program open() throws Exception {
		Program p = Program.start();
		p.open("l_lua");
		return p;
	}

	@Test
	public void intervalFiresItsRepeatsAndClearIntervalStopsIt() throws Exception {
		final Program p = open();
		// three is capped at three repeats, t clears itself from inside its own callback on the
		// second run, bad calls clearInterval with a number, and quick fires once after half a
		// millisecond.
		p.lua("n = 0; m = 0; three = setInterval(function() n = n + 1 end, 0.02, 3)\n"
				+ "t = setInterval(function() m = m + 1; if m == 2 then clearInterval(t) end end, 0.02)\n"
				+ "bad = {clearInterval(5)}\n"
				+ "quick = setInterval(function() soon = true end, 0.0005, 1)");
		p.runUntil(new Program.Condition() {
			public boolean holds(Program p) {
				return Double.valueOf(3).equals(p.global("n")) && Double.valueOf(2).equals(p.global("m")) && Boolean.TRUE.equals(p.global("soon"));
			}
		}, 10000);
		// Sleeping and idling again after the condition holds gives any extra firing time to
		// happen, so the equality checks below prove the repeat limit and the clear really stopped
		// both timers.
		Thread.sleep(150);
		Program.idle();
		assertEquals(3.0, p.global("n"));
		assertEquals(2.0, p.global("m"));
		// Wrapping a call in braces collects all its results, so {clearInterval(5)} becomes the
		// list of message and false.
		assertEquals(Arrays.asList("clearInterval requires timer as the first parameter.", false), p.global("bad"));
	}

	@Test
	public void jsonRoundTrip() throws Exception {
		Program p = open();
		// The table mixes integer, fractional, string and boolean values and an empty nested
		// table.
		p.lua("s = jsonEncode({name = 'x', list = {1, 2.5, 'three', true}, inner = {a = {}}})\n"
				+ "back = jsonDecode(s)\n"
				+ "local v, message = jsonDecode('5'); scalar = {v == nil, message}\n"
				+ "fn = {jsonEncode(print)}");
		Map<?, ?> back = (Map<?, ?>) p.global("back");
		assertEquals("x", back.get("name"));
		assertEquals(Arrays.asList(1.0, 2.5, "three", true), back.get("list"));
		// The empty table survives the round trip as an empty map under key a.
		assertEquals(((Map<?, ?>) p.global("back")).get("inner").toString(), "{a={}}");
		// A bare scalar is rejected: decode gives nil plus a message naming the input.
		assertEquals(Arrays.asList(true, "invalid json format. - 5"), p.global("scalar"));
		assertEquals(Arrays.asList("unsupported encode type", false), p.global("fn"));
	}

	@Test
	public void asyncRunsTheFunctionLaterWithItsArguments() throws Exception {
		Program p = open();
		// order shows that async returns before its function runs: 'caller' is added first, then
		// 'async' .. 2 gives 'async2'.
		p.lua("order = {}; async(function(a, b) order[#order + 1] = a .. b end, 'async', 2); order[#order + 1] = 'caller'");
		p.runUntil(new Program.Condition() {
			public boolean holds(Program p) {
				return ((List<?>) p.global("order")).size() == 2;
			}
		}, 10000);
		assertEquals(Arrays.asList("caller", "async2"), p.global("order"));
	}

	/**
	 * Clicks a button of the latest dialog and idles so the coroutine waiting on it resumes before
	 * the next check.
	 */
	private static void press(int button) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		Program.idle();
	}

	@Test
	public void alertAndConfirmSuspendTheCoroutineUntilAButtonIsPressed() throws Exception {
		final Program p = open();
		// alert and confirm run inside async because they suspend the coroutine; alerted and
		// answer can only be set after each dialog is answered.
		p.lua("async(function()\n"
				+ "  alert('Title', 'Saved', 'Go'); alerted = true\n"
				+ "  answer = confirm('Sure', 'Delete it?', 'Yes', 'No', nil, function() cancelled = true end)\n"
				+ "end)");
		p.runUntil(new Program.Condition() {
			public boolean holds(Program p) {
				return Program.dialogText() != null && Program.dialogText().contains("Saved");
			}
		}, 10000);
		// Still unset while the alert shows, which proves the coroutine is suspended.
		assertNull(p.global("alerted"));
		press(DialogInterface.BUTTON_POSITIVE);
		p.runUntil(new Program.Condition() {
			public boolean holds(Program p) {
				return Program.dialogText() != null && Program.dialogText().contains("Delete it?");
			}
		}, 10000);
		assertEquals(true, p.global("alerted"));
		assertNull(p.global("answer"));
		press(DialogInterface.BUTTON_NEGATIVE);
		// The negative button makes confirm return 0, and the function passed as its sixth
		// argument runs as well.
		assertEquals(0.0, p.await("answer"));
		assertEquals(true, p.global("cancelled"));
	}

	@Test
	public void spaceMeasuresTextInReferenceUnits() throws Exception {
		Program p = open();
		// The second string breaks after 'one', so its widest line is shorter and it has two
		// lines, which the checks below test as w1 > w2 and h2 > 1.5 * h1.
		p.lua("w1, h1 = space('one two three', 20, 0)\n"
				+ "w2, h2 = space('one\\ntwo three', 20, 0)\n"
				+ "few = {space('x', 20)}");
		double w1 = (Double) p.global("w1"), h1 = (Double) p.global("h1");
		double w2 = (Double) p.global("w2"), h2 = (Double) p.global("h2");
		// sizes is the failure message, so a failing check shows both measured boxes.
		String sizes = w1 + "x" + h1 + ", " + w2 + "x" + h2;
		assertTrue(sizes, w1 > w2 && w2 > 0);
		assertTrue(sizes, h2 > 1.5 * h1);
		// With only two arguments space gives back the message alone, without a trailing false.
		assertEquals(Arrays.asList("space required at least 3 parameters."), p.global("few"));
	}

	@Test
	public void animationAndBusyCallTheFunctionAtOnce() throws Exception {
		Program p = open();
		// after is built on the same line as the calls, so both globals must already be set when
		// animation and busy return.
		p.lua("animation(function(a, b) anim = a .. b end, 'x', 1); busy(function(a) b = a end, 'y'); after = {anim, b}\n"
				+ "bad = {animation(5)}");
		assertEquals(Arrays.asList("x1", "y"), p.global("after"));
		assertEquals(Arrays.asList("animation requires function as the first parameter.", false), p.global("bad"));
	}

	@Test
	public void requireFindsModulesInTheAppAndItsLibraries() throws Exception {
		Program p = open();
		// again checks that a second require gives back the same module table.
		p.lua("mod = require('l_mod').name; again = require('l_mod') == require('l_mod')\n"
				+ "lib = require('initialize_default')");
		assertEquals("l_mod", p.global("mod"));
		assertEquals(true, p.global("again"));
		// loads must be 1.0 after three require calls of l_mod, so the module body is expected to
		// run only once.
		assertEquals(1.0, p.global("loads"));
		assertEquals(true, p.global("lib"));
	}

	/** Writes to both streams. */
	private static class Tee extends OutputStream {
		final ByteArrayOutputStream copy = new ByteArrayOutputStream();
		final PrintStream out;

		Tee(PrintStream out) {
			this.out = out;
		}

		/**
		 * Synchronized so bytes from writers on different threads are copied and forwarded in the
		 * same order.
		 */
		@Override
		public synchronized void write(int b) {
			copy.write(b);
			out.write(b);
		}
	}

	@Test
	public void errorsAreReportedToTheFrameworkApp() throws Exception {
		PrintStream out = System.out;
		final Tee tee = new Tee(out);
		// Autoflush makes each println reach the tee at once, so the search below sees it.
		System.setOut(new PrintStream(tee, true));
		try {
			Program p = open();
			// The page error is raised at once, the timer error later from a one-shot interval;
			// both reports must carry the app id and the chunk name test.
			p.lua("error('page failed')");
			p.lua("once = setInterval(function() error('timer failed') end, 0.01, 1)");
			p.runUntil(new Program.Condition() {
				public boolean holds(Program p) {
					return tee.copy.toString().contains("Lua error in l_lua: test:1 timer failed");
				}
			}, 10000);
			assertTrue(tee.copy.toString().contains("Lua error in l_lua: test:1 page failed"));
		} finally {
			// Restored in finally so a failed assertion does not leave System.out redirected for
			// later tests.
			System.setOut(out);
		}
	}
}
